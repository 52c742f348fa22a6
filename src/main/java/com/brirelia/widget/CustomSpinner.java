/*
 * Provides a horizontal control that acts like a spinner. A drop-down styled button opens a dialog
 * that lists rows from a cursor. Picking a row stores that row's _id and shows the text of the
 * display column on both the button and a hidden label. setSource must be called before a click
 * can show any rows. setSelection is the single place where the stored id, both labels and the
 * OnItemSelectedListener notification are updated. setEnabled(false) swaps both buttons for the
 * read-only label, which shows the same text.
 */
package com.brirelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.R;
import com.brirelia.adapter.IndexAdapter;

public class CustomSpinner extends LinearLayout implements
        View.OnClickListener {

	/**
	 * Receives the stored id from each setSelection call that asks for notification, which
	 * includes dialog picks and the clear button.
	 */
	private OnItemSelectedListener callback;

	/**
	 * setSelection searches this cursor to turn an _id into display text, and leaves its position
	 * on the matched row or past the last row.
	 */
	private Cursor mCursor;
	private String mColumn;
	/**
	 * Becomes the dialog title. It comes from styled attribute index 0 when the control is
	 * inflated from XML, and is empty in the code-only constructor.
	 */
	private String mCaption;
	/**
	 * Remembered so that setEnabled(true) shows the clear button only if showClearBtn(true) was
	 * the last call.
	 */
	private boolean mShowClearBtn = false;

	/**
	 * 0 is used as "nothing selected": the clear button sets 0, and the dialog skips
	 * pre-positioning for any value of 0 or below.
	 */
	private int selectedItemID;
	/**
	 * Feeds the dialog list, while mCursor resolves ids to text, so the list can offer different
	 * rows from those used for lookup.
	 */
	private Cursor mActiveCursor;

	/* UI components */
	private TextView mTextView;
	private Button mButton;
	private Button mClearButton;

	public CustomSpinner(Context context) {
		super(context);
		// The child views must exist first, because setSource and setSelection write to mButton
		// and mTextView.
		createChildControls(context);

		selectedItemID = 0;
        mCaption = "";
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		createChildControls(context);

		selectedItemID = 0;

		initParamter(attrs);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener handler) {
		callback = handler;
	}

	/**
	 * Passes the same cursor for both lookup and list.
	 */
	public void setSource(Cursor cursor, String displayColumn) {
		setSource(cursor, cursor, displayColumn);
	}

	public void setSource(Cursor cursor, Cursor activeCursor,
			String displayColumn) {
		mCursor = cursor;
		mActiveCursor = activeCursor;
		mColumn = displayColumn;
		// Resets the selection and blanks both labels without notifying the listener.
		selectedItemID = 0;
        mButton.setText("");
        mTextView.setText("");
	}

	public void setSelection(int id) {
		setSelection(id, true);
	}

	/**
	 * Scans mCursor from its first row and compares each _id with id. For example, setSelection(7)
	 * over rows with _id 3, 7, 9 stops at the second row and shows its display column. If no row
	 * matches, or mCursor is null, the labels go blank but selectedItemID still keeps 7.
	 */
	public void setSelection(int id, boolean notifyListener) {
		selectedItemID = id;
		String selectedText = "";

		if (mCursor != null) {
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				int itemID = mCursor.getInt(mCursor.getColumnIndex("_id"));
				if (itemID == selectedItemID) {
					selectedText = mCursor.getString(mCursor
							.getColumnIndex(mColumn));
					break;
				}
				mCursor.moveToNext();
			}
		}

		mButton.setText(selectedText);
		mTextView.setText(selectedText);

		// The listener fires even when no row matched, and it receives the stored id.
		if (notifyListener && callback != null)
			callback.OnItemSelect(this, selectedItemID);
	}

	public int getSelectedItemId() {
		return selectedItemID;
	}

	public String getSelectedItemText() {
		return mTextView.getText().toString();
	}

	private void initParamter(AttributeSet attrs) {
		TypedArray arr = getContext().obtainStyledAttributes(attrs,
				R.styleable.CustomSpinner);
		// Reads index 0 of the CustomSpinner styleable; TypedArray.getString returns null if the
		// attribute is not set in XML.
		mCaption = arr.getString(0);
		// The TypedArray must not be used after recycle, so the caption is copied out first.
		arr.recycle();
	}

	private void createChildControls(Context context) {
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		mButton = new Button(context);
		mButton.setSingleLine(true);
		mButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mButton.setEllipsize(null);
		mButton.setTextAppearance(context,
				android.R.style.TextAppearance_Large);
		mButton.setBackgroundResource(android.R.drawable.btn_dropdown);
		// onclick event
		mButton.setOnClickListener(this);
		// Width 0 with weight 1 makes the button take all the width the clear button leaves.
		addView(mButton, new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1));

		mTextView = new TextView(context);
		mTextView.setTypeface(null, Typeface.BOLD);
		mTextView.setTextAppearance(context,
				android.R.style.TextAppearance_Large);
		mTextView.setPadding(0, 10, 0, 10);
		mTextView.setVisibility(View.GONE);
		// Takes the same weighted slot as the button; setEnabled keeps only one of the two
		// visible.
		addView(mTextView, new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1));

		// Added visible, and hidden only by showClearBtn(false) or setEnabled(false).
		mClearButton = new Button(context);
		mClearButton.setText("Clear");
		mClearButton.setOnClickListener(this);
		addView(mClearButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
	}

	@Override
	public void onClick(View v) {
		if (v == mButton) {
			// A new dialog is built on every click, so the list reflects mActiveCursor as it is at
			// click time.
			final Dialog dialog = new Dialog(this.getContext());
			// requestWindowFeature must come before setContentView; the icon drawable itself is
			// applied after show below.
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			dialog.setTitle(mCaption);
			dialog.setContentView(R.layout.spinner);
			dialog.setCancelable(true);

			final ListView listView = (ListView) dialog.findViewById(R.id.list);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long rowId) {
					// The adapter's row id is narrowed to int; setSelection then looks it up in
					// mCursor and notifies the listener.
					int id = (int) rowId;
					setSelection(id);

					dialog.dismiss(); // dismiss the alertbox after chose
										// option
				}
			});

			// With no active cursor, the dialog opens with an empty list.
			if (mActiveCursor != null) {
				String[] fields = new String[1];
				int[] resources = new int[1];

				fields[0] = mColumn;
				resources[0] = R.id.title;

				IndexAdapter adapter = new IndexAdapter(this.getContext(),
						R.layout.item_row, mActiveCursor, fields, resources,
						mColumn);
				listView.setAdapter(adapter);

				// A linear search over the adapter ids finds the list position. For example,
				// selected id 9 among ids 3, 7, 9 gives position 2. If the id is not found, index
				// stays 0 and the list shows its top.
				if (selectedItemID > 0) {
					int index = 0;
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItemId(i) == selectedItemID) {
							index = i;
							break;
						}
					}

					listView.setSelection(index);
				}
			}

			dialog.show();
			dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.ic_menu_more);
		} 
		else if (v == mClearButton) {
			// Sets the stored id to 0 and notifies the listener with 0; the labels go blank unless
			// some row has _id 0.
			setSelection(0);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling swaps the button and clear button for the read-only label. Enabling restores
		// the button, and restores the clear button only if mShowClearBtn is set.
		mButton.setEnabled(enabled);
		mClearButton.setEnabled(enabled);
		if (enabled) {
			mButton.setVisibility(View.VISIBLE);
			if (mShowClearBtn)	mClearButton.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
		}
		else {
			mButton.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
		}
		// Called last so the LinearLayout's own enabled state matches its children's.
		super.setEnabled(enabled);
	}

	public void showClearBtn(boolean show) {
		if (show)
			mClearButton.setVisibility(View.VISIBLE);
		else
			mClearButton.setVisibility(View.GONE);
		// Recorded so that a later setEnabled(true) honours this choice.
		mShowClearBtn = show;
	}
}
