package com.brirelia.widget;

import android.view.View;

/**
 * Carries no data; the listener must ask the caller for any state.
 */
public interface OnCustomEventListener {
	/**
	 * fired when a custom event occurs
	 * 
	 * @param caller	View object or null
	 */
	public void OnEventChanged(View caller);
}
