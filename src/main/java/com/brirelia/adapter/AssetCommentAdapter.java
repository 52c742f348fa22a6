/*
 * Binds comment rows from a cursor into the comment_row layout, filling the contact name, the date
 * and time, and the comment text into whichever of those views the row has.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;

import java.util.Date;

public class AssetCommentAdapter extends SimpleCursorAdapter
{
	public AssetCommentAdapter(Context context, Cursor c) 
	{
		// With empty from and to arrays the base class maps no columns itself, so all binding
		// happens in bindView.
		super(context, R.layout.comment_row, c, new String[] {}, new int[] {});
	}		
	
	@Override
	public void bindView(View row, Context context, Cursor cursor) 
	{
		TextView contactname = (TextView) row.findViewById(R.id.contactname);
		if(contactname != null)
		{
			contactname.setText(cursor.getString(cursor.getColumnIndex("ContactName")));
		}

		TextView date = (TextView) row.findViewById(R.id.date);
		if(date != null)
		{
			// The CommentDate string is parsed by MainLibrary.convertDate and shown as the
			// formatted date, a space, then the formatted time.
			Date d = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("CommentDate")));
			
			date.setText(MainLibrary.formatDate(d) + " " + MainLibrary.formatTime(d));
		}

		TextView note = (TextView) row.findViewById(R.id.note);
		if(note != null)
		{
			note.setText(cursor.getString(cursor.getColumnIndex("Comment")));
		}
	}
}
