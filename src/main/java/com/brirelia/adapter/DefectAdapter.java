/*
 * Binds defect rows from a cursor into defect_row, numbering each row by its cursor position and
 * showing the name, the date and time, the location and the comment. The location and comment
 * views are hidden when their column is null or empty, so rows without them take less space.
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

public class DefectAdapter extends SimpleCursorAdapter
{
	public DefectAdapter(Context context, Cursor c) 
	{
		super(context, R.layout.defect_row, c, new String[] {}, new int[] {});
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) 
	{
		TextView index = (TextView) row.findViewById(R.id.index);
		if(index != null)
		{
			// Numbering starts at 1: cursor position 0 shows "1. ".
			index.setText(String.format("%d. ", cursor.getPosition() + 1));
		}

		TextView defectname = (TextView) row.findViewById(R.id.defectname);
		if(defectname != null)
		{
			defectname.setText(cursor.getString(cursor.getColumnIndex("DefectDesc")));
		}

		TextView date = (TextView) row.findViewById(R.id.date);
		if(date != null)
		{
			Date d = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("DefectDate")));
			
			date.setText(MainLibrary.formatDate(d) + " " + MainLibrary.formatTime(d));
		}

		TextView location = (TextView) row.findViewById(R.id.location);
		if(location != null)
		{
			String value = cursor.getString(cursor.getColumnIndex("Location"));
			
			// The check runs on the untrimmed value, so text made only of spaces still shows the
			// view, with empty text.
			if(value != null && value.length() > 0)
			{
				location.setVisibility(View.VISIBLE);
				location.setText(value.trim());
			}
			else
			{
				// Setting GONE here matters because rows are recycled; a view made visible for an
				// earlier row would otherwise stay visible.
				location.setVisibility(View.GONE);
			}
		}

		TextView note = (TextView) row.findViewById(R.id.note);
		if(note != null)
		{
			String value = cursor.getString(cursor.getColumnIndex("Comment"));
			
			if(value != null && value.length() > 0)
			{
				note.setVisibility(View.VISIBLE);
				
				note.setText(value.trim());
			}
			else
			{
				note.setVisibility(View.GONE);
			}
		}
	}
}
