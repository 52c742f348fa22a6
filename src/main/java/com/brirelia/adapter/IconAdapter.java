/*
 * Supplies a menu grid from a MenuItem Vector: the count and items come straight from the vector,
 * and an item's id is its position. getView reuses the cell the grid passes in or inflates
 * icon_item through the library's current activity, then fills in the icon and the caption.
 */
package com.brirelia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.R;
import com.brirelia.object.MenuItem;

import java.util.Vector;

/**
 * Grid of menu tiles, each the item's icon with its caption under it.
 */
public class IconAdapter extends BaseAdapter 
{
	/**
	 * Assigned from the caller's vector and not copied, so the caller's later changes show the
	 * next time the grid asks for the count or views.
	 */
	private Vector<MenuItem> mMenus;
	
	public IconAdapter(Vector<MenuItem> menus)	
	{
		mMenus = menus;
	}
	
	@Override
	public int getCount() 
	{
		return mMenus.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mMenus.elementAt(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View cell;
		
		if (convertView == null)
		{
			// Inflated with no parent, so the grid's layout params are applied when the cell is
			// added rather than here.
			cell = ApplicationLibrary.getInstance().getActivity().getLayoutInflater().inflate(R.layout.icon_item, null);
		}
		else
		{
			cell = convertView;
		}
		
		MenuItem item = mMenus.elementAt(position);
		ImageView icon = (ImageView) cell.findViewById(R.id.image_icon);
		// A reused cell still holds its last image, so a null icon has to clear it explicitly.
		if (item.getIcon() != null)
			icon.setImageResource(item.getIcon());
		else
			icon.setImageDrawable(null);
		((TextView) cell.findViewById(R.id.caption)).setText(item.getCaption());
		
		return cell;
	}
}
