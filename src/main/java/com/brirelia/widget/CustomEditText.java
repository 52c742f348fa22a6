/*
 * Shows a disabled state only by looks: setEnabled picks no background or a light transparent one
 * and always forces black text, without calling super. onKeyPreIme returns false, leaving keys
 * that reach the view before the IME to normal dispatch.
 */
package com.brirelia.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only swaps the background; the view itself stays enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled)
			setBackgroundDrawable(null);
		else
			setBackgroundResource(android.R.drawable.screen_background_light_transparent);
		
		setTextColor(Color.BLACK);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return false;
	}

}
