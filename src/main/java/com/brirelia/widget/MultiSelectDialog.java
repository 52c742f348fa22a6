/*
 * Shows a full-screen, light-themed dialog that lists cursor rows with checkboxes for choosing
 * several ids. A map keyed by each row's _id text holds the checked state. setSource fills the map
 * and preselects one id. Tapping a row flips its entry and redraws the list, and the inner
 * adapter's bindView reads the map to set each checkbox. OK and Cancel both dismiss the dialog and
 * tell the listener which was pressed. getSelection then collects the checked ids. setSource must
 * run before rows are tapped, because taps look up keys it created.
 */
package com.brirelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.R;

import java.util.HashMap;
import java.util.Map;

public class MultiSelectDialog {

	private Context mContext;

	OnCloseDialogListener callback;

	private Dialog mDialog;
	/**
	 * Keys are _id values as text, for example "7", and values are the checked state. The inner
	 * adapter reads the same map.
	 */
	HashMap<String, Boolean> map = new HashMap<String, Boolean>();
	ListView mList;

	private Cursor mCursor;
	private String mColumn;

	public MultiSelectDialog(Context context, String title) {
		mContext = context;
		this.mDialog = new Dialog(mContext, android.R.style.Theme_Light);
		this.mDialog.setTitle(title);
		this.mDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.mDialog.setCancelable(true);

		mDialog.setContentView(R.layout.multi_select_dialog);
		Button btn_ok = (Button) mDialog.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check the callback is not null, so the main activity will get
				// notify of this event
				if (callback != null) {
					callback.OnCloseDialog(v, true);
				}
				mDialog.dismiss();
			}
		});

		Button btn_cancel = (Button) mDialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.OnCloseDialog(v, false);
				}
				mDialog.dismiss();
			}
		});

		mList = (ListView) mDialog.findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				// String.valueOf of the long row id, for example 7 giving "7", matches the text
				// form of _id that setSource stored.
				Boolean checked = map.get(String.valueOf(rowId));

				map.put(String.valueOf(rowId), !checked);

				// invalidateViews rebinds the visible rows, so their checkboxes pick up the
				// flipped state.
				mList.invalidateViews();
			}
		});
	}

	public void setOnCloseDialogListener(OnCloseDialogListener handler) {
		callback = handler;
	}

	/**
	 * Makes two passes over the map: one counts the checked entries, the next fills an array of
	 * exactly that size. For example, {3: true, 7: false, 9: true} gives the ids 3 and 9 in
	 * HashMap iteration order, not list order.
	 */
	public int[] getSelection() {
		int count = 0;
		int[] ids;

		for (Map.Entry<String, Boolean> ent : map.entrySet()) {
			if (ent.getValue())
				count++;
		}

		ids = new int[count];
		int index = 0;

		for (Map.Entry<String, Boolean> ent : map.entrySet()) {
			if (ent.getValue()) {
				ids[index] = Integer.parseInt(ent.getKey());
				index++;
			}
		}

		return ids;
	}

	public void setSource(Cursor cursor, String displayColumn, int selectedId) {
		mCursor = cursor;
		mColumn = displayColumn;

		// Cleared so that ids from an earlier source don't carry over.
		map.clear();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Only a row whose _id equals selectedId starts checked; if no row matches, nothing is
			// checked.
			map.put(cursor.getString(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("_id")) == selectedId);
			cursor.moveToNext();
		}

		String[] fields = new String[1];
		int[] resources = new int[1];

		fields[0] = mColumn;
		resources[0] = R.id.title;

		CheckListIndexAdapter adapter = new CheckListIndexAdapter(mContext,
				R.layout.checklist_row, mCursor, fields, resources);
		mList.setAdapter(adapter);
	}

	public void show() {
		mDialog.show();
		mDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_menu_more);
	}

	/**
	 * A non-static inner class, so bindView can read the outer map.
	 */
	public class CheckListIndexAdapter extends SimpleCursorAdapter implements
			SectionIndexer {

		AlphabetIndexer alphaIndexer;
		String[] mFrom;
		int[] mTo;

		public CheckListIndexAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);

			this.mFrom = from;
			this.mTo = to;

			String alphabet = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			// Sections are built from the characters of alphabet, matched against the first
			// display column.
			alphaIndexer = new AlphabetIndexer(c, c.getColumnIndex(from[0]), alphabet);
		}

		@Override
		public int getPositionForSection(int section) {
			return alphaIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int pos) {

			return alphaIndexer.getSectionForPosition(pos);
		}

		@Override
		public Object[] getSections() {

			return alphaIndexer.getSections();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Copies each from-column into its target view by hand before setting the checkbox.
			for (int i = 0; i < mTo.length; i++) {
				TextView text = (TextView) view.findViewById(mTo[i]);
				if (text != null) {
					text.setText(cursor.getString(cursor
							.getColumnIndex(mFrom[i])));
				}
			}

			// The checked state comes from the map on every bind, so reused row views show the
			// current state of their own row.
			CheckBox chk = (CheckBox) view.findViewById(R.id.checkbox);
			if (chk != null)
				chk.setChecked(map
						.get(cursor.getString(cursor.getColumnIndex("_id"))));
		} 
	}
}
