package com.brirelia.widget;

import android.view.View;

/**
 * The value is the text typed in, or the description of the chosen item.
 */
public interface OnInputChangedListener {
	/**
	 * fired when a value is entered or chosen in MultiInputDialog
	 * 
	 * @param caller		View object or null
	 * @param inputValue	entered or selected value
	 */
	public void OnInputChanged(View caller, String inputValue);
}
