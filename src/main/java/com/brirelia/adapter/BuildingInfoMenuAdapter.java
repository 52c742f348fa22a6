/*
 * Lists buildings from a cursor with alphabetic fast-scroll sections, copying each mapped column
 * into its matching view by index. Each row's info button carries the building _id and opens
 * BuildingForm for it through the application's current activity. The row background marks the
 * building whose _id equals selected. When asset totals are checked, it also colours buildings
 * green if TotalAsset is above zero.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.R;
import com.brirelia.form.BuildingForm;

public class BuildingInfoMenuAdapter extends SimpleCursorAdapter implements SectionIndexer 
{
	/**
	 * mFrom and mTo are parallel arrays: from[i] names the column shown in the view with id to[i].
	 */
	String[] mFrom;
	int[] mTo;
	private Context mContext;
	/**
	 * Indexes the first from column; the alphabet string gives 35 section labels, the digits 1 to
	 * 9 then A to Z.
	 */
	AlphabetIndexer alphaIndexer;
	/**
	 * Public so the owning screen can set the highlighted building _id; it is 0 until set, and a
	 * change shows only when rows are bound again.
	 */
	public long selected;
	boolean mCheckAssetTotal;

	public BuildingInfoMenuAdapter(Context context, int layout, Cursor c, String[] from, int[] to, boolean checkAssetTotal)	
	{
		super(context, layout, c, from, to);

		mContext = context;
		mFrom = from;
		mTo = to;
		alphaIndexer = new AlphabetIndexer(c, 
		                                c.getColumnIndex(mFrom[0]),
		                                "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" );
		selected = 0;
		mCheckAssetTotal = checkAssetTotal;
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
		for(int i = 0; i < mTo.length; i++)
		{
			textView = (TextView) row.findViewById(mTo[i]);
			if(textView != null)
			{
				textView.setText(cursor.getString(cursor.getColumnIndex(mFrom[i])));
			}
		}
		
		Button button = (Button) row.findViewById(R.id.btn_info);
		if(button != null)
		{
			// The _id is stored in the tag so the shared click handler reads the building of the
			// clicked row, even after the view is recycled for another row.
			button.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// setTag boxed the id as a Long, so converting it through toString and
					// Long.valueOf gets it back as a long.
					long code = Long.valueOf(v.getTag().toString());
					showBuildingInfo(code);
				}
			});
		}

		// Selection takes priority over asset colouring, so a selected row is blue-grey whatever
		// its TotalAsset.
		if(this.selected == cursor.getInt(cursor.getColumnIndex("_id")))
		{
			row.setBackgroundColor(Color.rgb(127, 162, 182));
		}
		else if(mCheckAssetTotal)
		{
			if(cursor.getInt(cursor.getColumnIndex("TotalAsset")) > 0)
			{
				row.setBackgroundColor(Color.GREEN);
			}
			else
			{
				row.setBackgroundColor(Color.LTGRAY);
			}
		}
		else
		{
			row.setBackgroundColor(Color.LTGRAY);
		}
	}
	
	private void showBuildingInfo(long buildingid)
	{
		Intent intent = new Intent(mContext, BuildingForm.class);
		intent.putExtra("_id", buildingid);
		// The form is started from ApplicationLibrary's activity with request code 16, so that
		// activity receives the result.
		ApplicationLibrary.getInstance().getActivity().startActivityForResult(intent, 16);
	}
}
