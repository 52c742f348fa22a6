/*
 * Shows asset attribute rows from a cursor, grouped by the CategoryName column. The first row of
 * each category uses a header layout and the other rows use a plain layout. getItemViewType and
 * newView both pick the row kind with isNewGroup, which compares the current row with the one
 * before it and then moves the cursor back, so the cursor stays where the caller put it. bindView
 * fills whichever title, caption and value views the inflated layout has, and shows either a
 * checkbox or a text value depending on the field type.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brirelia.R;
import com.brirelia.database.Database;

public class AssetAttributeAdapter extends CursorAdapter
{
	/**
	 * Two view types let the list recycle header rows and plain rows separately; getViewTypeCount
	 * reports this count.
	 */
	private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT = 1;

    LayoutInflater mInflater;
	
    public AssetAttributeAdapter(Context context, Cursor c) 
	{
		super(context, c);

		mInflater = LayoutInflater.from(context);
	}		
    
    @Override
    public int getItemViewType(int position) 
    {
        // Row 0 has no previous row to compare with, so it always starts a group.
        if(position == 0) 
        {
            return VIEW_TYPE_GROUP_START;
        }

        final Cursor cursor = this.getCursor();
        // isNewGroup reads the row at the current cursor position, so the cursor is moved to this
        // position first.
        cursor.moveToPosition(position);
        
        if(this.isNewGroup(cursor, position)) 
        {
            return VIEW_TYPE_GROUP_START;
        } 
        else 
        {
            return VIEW_TYPE_GROUP_CONT;
        }
    }
		
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
    {
        View view = null;

        int position = cursor.getPosition();
        // CursorAdapter moves the cursor to the row before it calls newView, so the cursor
        // position identifies the row being created.
        boolean isnewgroup =  position == 0 || this.isNewGroup(cursor, position);  

        final int viewType = isnewgroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;

        if(viewType == VIEW_TYPE_GROUP_START) 
        {
            view = mInflater.inflate(R.layout.attribute_item_row_header, parent, false);

            final View header = view.findViewById(R.id.header_title);
            header.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                }
            });
        } 
        else
        {
            view = mInflater.inflate(R.layout.attribute_item_row, parent, false);
        }

        return view;
    }
    
    @Override
    public void bindView(View view, Context mContext, Cursor cursor) 
    {
		// Value is read once here and used by both the checkbox branch and the text branch.
		String value = cursor.getString(cursor.getColumnIndex("Value"));

		TextView title = (TextView) view.findViewById(R.id.header_title);
		if(title != null)
		{
			title.setText(cursor.getString(cursor.getColumnIndex("CategoryName")));
		}

		TextView caption = (TextView) view.findViewById(R.id.caption);
		if(caption != null)
		{
			caption.setText(cursor.getString(cursor.getColumnIndex("FieldName")));
		}

		CheckBox checkvalue = (CheckBox) view.findViewById(R.id.checkvalue);
		TextView value1 = (TextView) view.findViewById(R.id.value);
		
		// Field type 2 is shown as a checkbox that is checked only for the text TRUE in any letter
		// case; for example "true" checks it and "yes" leaves it unchecked.
		if(cursor.getInt(cursor.getColumnIndex("FieldTypeID")) == 2)
		{
			value1.setVisibility(View.GONE);
			checkvalue.setVisibility(View.VISIBLE);
			
			// A null value leaves the checkbox unchecked.
			checkvalue.setChecked(false);
			if(value != null)
			{
				if(value.equalsIgnoreCase("TRUE"))
				{
					checkvalue.setChecked(true);
				}
				else
				{
					checkvalue.setChecked(false);
				}
			}
		}
		else
		{
			value1.setVisibility(View.VISIBLE);
			checkvalue.setVisibility(View.GONE);

			int typeid = cursor.getInt(cursor.getColumnIndex("_id"));
			// When the asset type field value table has entries for this row's _id, the stored
			// value is replaced by its description from that table; otherwise the raw value is
			// shown.
			if(Database.getInstance().assettypefieldvalue().countItemByType(typeid) > 0)
			{
				String desc = Database.getInstance().assettypefieldvalue().getDescription(typeid,value);
				value1.setText(desc);
			}
			else
				value1.setText(value);
		}
	}
    
    /**
     * Returns true when this row's category differs, ignoring case, from the previous row's. A
     * null current category never starts a group, but a non-null one after a null one does. For
     * example, "Roof" after "roof" gives false and "Roof" after "Walls" gives true.
     * currentPosition must be at least 1; both callers handle row 0 before calling.
     */
    private boolean isNewGroup(Cursor cursor, int currentPosition) 
    {
        String currCategory = cursor.getString(cursor.getColumnIndex("CategoryName"));
        cursor.moveToPosition(currentPosition - 1);
        String prevCategory = cursor.getString(cursor.getColumnIndex("CategoryName"));
        // Moving back to the current row means later reads in the caller and in bindView see this
        // row, not the previous one.
        cursor.moveToPosition(currentPosition);

        boolean result = false;

        if(currCategory != null)
        {
            result = !currCategory.equalsIgnoreCase(prevCategory);
        }

        return result;
    }
    
    @Override
    public int getViewTypeCount() 
    {
        return VIEW_TYPE_COUNT;
    }
    
}
