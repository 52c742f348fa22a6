/*
 * Adds alphabetic fast-scroll sections to a plain column-mapped cursor adapter. It indexes the
 * column named by the index argument over the labels 1 to 9 then A to Z, and the three
 * SectionIndexer methods pass straight to the AlphabetIndexer.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

public class IndexAdapter extends SimpleCursorAdapter implements SectionIndexer 
{
	AlphabetIndexer alphaIndexer;

	public IndexAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String index)	
	{
		super(context, layout, c, from, to);

		// Sections match rows by their first character, so the cursor must be sorted on this
		// column for the section positions to be right.
		alphaIndexer = new AlphabetIndexer(c, 
		                                c.getColumnIndex(index),
		                                "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" );
	}
	
	@Override
	public int getPositionForSection(int section) 
	{
		return alphaIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) 
	{
		return alphaIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() 
	{
		return alphaIndexer.getSections();
	}
}
