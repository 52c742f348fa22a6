package com.brirelia.widget;

import android.view.View;

/**
 * The ID is a row _id, not a list position; zero means cleared.
 */
public interface OnItemSelectedListener {
	/**
	 * the selected index of CustomSpinner will change, the
	 * corresponding handler fill fire!
	 * 
	 * @param v			View object or null
	 * @param selected	selected item ID
	 */
	public void OnItemSelect(View v, int selected);
}
