/*
 * Binds labour entries from a cursor into labour_row, showing the contact name, the labour date
 * with its time, and the hours worked as stored text.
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

public class JobLabourAdapter extends SimpleCursorAdapter
{
	public JobLabourAdapter(Context context, Cursor c) 
	{
		// Empty mappings mean bindView reads the columns by name itself.
		super(context, R.layout.labour_row, c, new String[] {}, new int[] {});
	}		
	
	@Override
	public void bindView(View row, Context context, Cursor cursor) 
	{
		TextView name = (TextView) row.findViewById(R.id.name);
		if(name != null)
		{
			name.setText(cursor.getString(cursor.getColumnIndex("ContactName")));
		}

		TextView date = (TextView) row.findViewById(R.id.date);
		if(date != null)
		{
			// LabourDate is parsed by convertDate, and the one Date feeds both formatters.
			Date d = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("LabourDate")));
			date.setText(MainLibrary.formatDate(d) + " " + MainLibrary.formatTime(d));
		}

		TextView hours = (TextView) row.findViewById(R.id.hours);
		if(hours != null)
		{
			// Hours are shown as the column's string form, without formatting.
			hours.setText(cursor.getString(cursor.getColumnIndex("LabourHours")));
		}
	}
}
