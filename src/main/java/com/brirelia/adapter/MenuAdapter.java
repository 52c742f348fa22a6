/*
 * Shows a fixed array of menu labels, one menu_row per entry, drawing the entry at index selected
 * in white and the rest in light grey.
 */
package com.brirelia.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.R;

public class MenuAdapter extends BaseAdapter 
{
	private String[] mMenus;
	/**
	 * Public index of the highlighted entry, 0 at the start; a change shows once the rows are
	 * redrawn.
	 */
	public int selected;
	
	public MenuAdapter(String[] menus)	
	{
		mMenus = menus;
		selected = 0;
	}
	
	@Override
	public int getCount() 
	{
		return mMenus.length;
	}

	@Override
	public Object getItem(int position) 
	{
		// No item objects or ids are exposed; callers use the position in their own array.
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row;
		
		if (convertView == null)
		{
			row = ApplicationLibrary.getInstance().getActivity().getLayoutInflater().inflate(R.layout.menu_row, null);
		}
		else
		{
			row = convertView;
		}
		
		if(row != null)
		{
			TextView text = (TextView) row.findViewById(R.id.text);
			text.setText(mMenus[position]);
	
			// The background is set in both branches so a recycled row never keeps an old
			// highlight.
			if(selected == position)
			{
				row.setBackgroundColor(Color.WHITE);
			}
			else
			{
				row.setBackgroundColor(Color.LTGRAY);
			}
		}
		
		return row;
	}
}
