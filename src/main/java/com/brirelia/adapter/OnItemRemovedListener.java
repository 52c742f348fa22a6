/*
 * Single-method callback that receives the View passed when an item is reported removed.
 */
package com.brirelia.adapter;

import android.view.View;

public interface OnItemRemovedListener 
{
	public void OnItemRemoved(View view);
}
