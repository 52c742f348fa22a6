/*
 * Binds site rows, showing each SiteName in the title and colouring the row green when its
 * TechnicianJob column is 1.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.R;

public class SiteAdapter extends SimpleCursorAdapter {

	public SiteAdapter(Context context, Cursor c) {
		super(context, R.layout.item_row, c, new String[] {}, new int[] {});
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// White is set first because recycled row views keep the colour of the site they last
		// showed. Without this, a green row could carry over to another site.
		view.setBackgroundColor(Color.WHITE);
		TextView title = (TextView) view.findViewById(R.id.title);
		if (title != null) {
			String name = cursor.getString(cursor.getColumnIndex("SiteName"));
			title.setText(name);
		}

		int technicianTag = cursor.getInt(cursor.getColumnIndex("TechnicianJob"));
		// Any other value, 0 included, leaves the row white.
		if (technicianTag == 1) {
			view.setBackgroundColor(Color.GREEN);
		}

	}

}
