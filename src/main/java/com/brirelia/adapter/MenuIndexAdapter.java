/*
 * Lists cursor rows with alphabetic fast-scroll sections on the first from column, copying each
 * from column into the view with the matching to id. The row whose _id equals selected is drawn
 * white and all others light grey.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class MenuIndexAdapter extends SimpleCursorAdapter implements SectionIndexer 
{
	String[] mFrom;
	int[] mTo;
	AlphabetIndexer alphaIndexer;
	/**
	 * Holds a row _id, not a list position; it is 0 until the owner sets it.
	 */
	public long selected;

	public MenuIndexAdapter(Context context, int layout, Cursor c, String[] from, int[] to)	
	{
		super(context, layout, c, from, to);

		mFrom = from;
		mTo = to;
		// The cursor must be sorted on the first from column for the sections to land on the right
		// positions.
		alphaIndexer = new AlphabetIndexer(c, 
		                                c.getColumnIndex(mFrom[0]),
		                                "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" );
		selected = 0;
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
	
	@Override
	public void bindView(View row, Context context, Cursor cursor) 
	{
		TextView textView;
		// from[i] goes into to[i]; the loop runs over to, so from needs at least as many entries.
		for(int i = 0; i < mTo.length; i++)
		{
			textView = (TextView) row.findViewById(mTo[i]);
			if(textView != null)
			{
				textView.setText(cursor.getString(cursor.getColumnIndex(mFrom[i])));
			}
		}

		// Compares the long selected with the int _id; both branches set a colour, so recycled
		// rows lose an old highlight.
		if(this.selected == cursor.getInt(cursor.getColumnIndex("_id")))
		{
			row.setBackgroundColor(Color.WHITE);
		}
		else
		{
			row.setBackgroundColor(Color.LTGRAY);
		}
	}
}
