package com.brirelia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The forms' tab container, declared in their layouts; ViewFlipper switches and animates the tabs,
 * and the index wraps here as on a device (the forms rely on it).
 */
public class CustomViewFlipper extends ViewFlipper {

	public CustomViewFlipper(Context context) {
		super(context);
	}

	public CustomViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * An index past the last child shows the first, one below 0 the last.
	 */
	@Override
	public void setDisplayedChild(int whichChild) {
		// This is not a modulo: any index past the end shows the first child and any negative one
		// the last. With 3 tabs, both 3 and 5 show tab 0, and -1 shows tab 2.
		if (whichChild >= getChildCount())
			whichChild = 0;
		else if (whichChild < 0)
			whichChild = getChildCount() - 1;
		super.setDisplayedChild(whichChild);
	}
}
