package com.brirelia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {
	
	private int textColor = Color.BLACK;
	private float textSize = 20;

	public CustomProgressBar(Context context) {
		super(context);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected synchronized void onDraw(Canvas canvas) {
        // The text is drawn after the bar so that it sits on top.
        super.onDraw(canvas);
        
        // Get the text to display
        String text = String.format("%d of %d", getProgress(), getMax());

        // Initialize the paint for the text
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true); // Use anti-alias
        textPaint.setColor(textColor); // Set the text color
        textPaint.setTextSize(textSize); // Set the size

        // Get the width and height of the text
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // Determine the x, y coordinates for the text
        float x = getWidth() / 2 - bounds.centerX();
        float y = getHeight() / 2 - bounds.centerY();

        // Draw the text to the center
        canvas.drawText(text, x, y, textPaint);
    }

}
