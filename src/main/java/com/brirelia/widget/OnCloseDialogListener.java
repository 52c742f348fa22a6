package com.brirelia.widget;

import android.view.View;

/**
 * Reports whether the dialog closed with OK or with Cancel.
 */
public interface OnCloseDialogListener {
	/**
	 * when close MultiSelectDialog this handle will be fired
	 * 
	 * @param caller	View object or null
	 * @param selected	selected ok or cancel
	 */
	public void OnCloseDialog(View caller, Boolean selected);
}
