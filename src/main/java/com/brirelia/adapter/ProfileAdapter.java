/*
 * Binds profile rows from a cursor into a row layout, showing each profile's name with an icon and
 * a remove button. A placeholder row whose _id is -1 gets a different icon and no remove button.
 * The empty column and view arrays passed to the base class mean it maps nothing, so bindView does
 * all the binding. Clicking remove deletes that profile through SysDatabase and then notifies the
 * registered listener, if one is set.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.R;
import com.brirelia.database.SysDatabase;

public class ProfileAdapter extends SimpleCursorAdapter {

	private Bitmap mIconItem;
	private Bitmap mIconAdd;

	public ProfileAdapter(Context context, Cursor c) {
		super(context, R.layout.profile_item_row, c, new String[] {}, new int[] {});
		// Both icons are decoded once per adapter, and every bound row shares these two bitmaps.
		mIconItem = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_upload);
		mIconAdd = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tick);
	}

	public void setOnItemRemovedListener(OnItemRemovedListener callback) {
		this.callback = callback;
	}

	public OnItemRemovedListener callback;

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView ivicon = (ImageView) view.findViewById(R.id.icon);
		ImageView ivremove = (ImageView) view.findViewById(R.id.btn_remove);
		// A row with id -1 gets the "add" icon and no remove button
		long id = cursor.getInt(cursor.getColumnIndex("_id"));		
		if (id == -1) {
			ivicon.setImageBitmap(mIconAdd);
			ivremove.setVisibility(View.GONE);
		} else {
			ivicon.setImageBitmap(mIconItem);
			ivremove.setVisibility(View.VISIBLE);
		}
		// The row's _id is stored on the button because the cursor moves on to other rows after
		// binding. The click handler reads the id from the view's tag instead of from the cursor.
		ivremove.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
		ivremove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds a Long, so it round-trips through text: 7L becomes "7", which
				// becomes 7.
				long row = Long.valueOf(v.getTag().toString());
				SysDatabase.getInstance().profile().delete(row);
				// The delete runs even when no listener is set. The listener, if present, is told
				// only after the delete call returns.
				if (callback != null)
					callback.OnItemRemoved(v);
			}
		});
		TextView title = (TextView) view.findViewById(R.id.title);
		if (title != null) {
			String name = cursor.getString(cursor.getColumnIndex("ProfileName"));
			title.setText(name);
		}
	}

}
