/*
 * Edits an optional date and time through two buttons, each opening the platform picker seeded
 * from mDate. The picked fields are merged back into mDate, and updateDateDisplay refreshes every
 * label. Emptiness lives in its own flag: clearing only sets the flag, so getDate still returns
 * the last value, and callers must check isDateNull. Disabling swaps the buttons for a bold
 * read-only TextView that shows the full date and time.
 */
package com.brirelia.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brirelia.MainLibrary;

import java.util.Calendar;
import java.util.Date;

public class CustomDatePicker extends LinearLayout implements View.OnClickListener {
	
	private Date mDate;
	/**
	 * When true the labels are blank whatever mDate holds.
	 */
	private Boolean mDateIsEmpty;
	private Button mDateButton;
	private Button mTimeButton;
	private Button mClearButton;
	private TextView mTextView;
	/**
	 * Remembered so that re-enabling restores the Clear button only if the caller has not hidden
	 * it.
	 */
	private boolean mShowClearBtn = true;
	
	
	public CustomDatePicker(Context context) {
		super(context);
		
		createChildControls(context);		
		mDate = MainLibrary.getCurrentDateTime();
		mDateIsEmpty = true;
	}

	public CustomDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		createChildControls(context);		
		mDate = MainLibrary.getCurrentDateTime();
		mDateIsEmpty = true;
	}
	
	private void createChildControls(Context context){
		
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Date button
		mDateButton = new Button(context);
		mDateButton.setOnClickListener(this);
		// Date and time buttons split the row evenly by weight.
		addView(mDateButton,new LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.5));
		
		// Time button
		mTimeButton = new Button(context);
		mTimeButton.setOnClickListener(this);
		addView(mTimeButton,new LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.5));
		
		// Text display in disabled mode
		mTextView = new TextView(context);
		mTextView.setTypeface(null, Typeface.BOLD);
		mTextView.setPadding(0, 10, 0, 10);
		mTextView.setVisibility(View.GONE);
		// Hidden until setEnabled(false) switches to text mode.
		addView(mTextView,new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		
		// Clear button
		mClearButton = new Button(context);
		mClearButton.setText("Clear");
		mClearButton.setOnClickListener(this);
		addView(mClearButton,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		
	}
	
	/**
	 * Hiding takes effect at once, and the saved flag stops setEnabled(true) from showing the
	 * button again.
	 */
	public void setShowClearBtn(boolean show){
		if (show)
			mClearButton.setVisibility(View.VISIBLE);
		else
			mClearButton.setVisibility(View.GONE);
		
		mShowClearBtn = show;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		mDateButton.setEnabled(enabled);
		mTimeButton.setEnabled(enabled);
		mClearButton.setEnabled(enabled);
		
		if (enabled){
			mDateButton.setVisibility(View.VISIBLE);
			mTimeButton.setVisibility(View.VISIBLE);
			
			if (mShowClearBtn)
				mClearButton.setVisibility(View.VISIBLE);
			
			mTextView.setVisibility(View.GONE);
		} else {
			// Change to text mode textview
			mDateButton.setVisibility(View.GONE);
			mTimeButton.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
		}
		
		super.setEnabled(enabled);
	}
	
	public void onClick(View view) {
		if (view == mDateButton){
			// No date set yet, so start from the current date
			if (mDate == null) mDate = MainLibrary.getCurrentDateTime();

			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			DatePickerDialog dialog = new DatePickerDialog(getContext(), mDateSetListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			
		} else if (view == mTimeButton){
			// If date is empty then use the current date
			if (mDateIsEmpty) mDate = MainLibrary.getCurrentDateTime();

			TimePickerDialog dialog = new TimePickerDialog(getContext(), mTimeSetListener,
                    mDate.getHours(), mDate.getMinutes(), false);
			dialog.show();
		} else if (view == mClearButton){
			clearDate();
		}
		
	}
	
	/**
	 * Date selected listener.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	
            	Date time = mDate;
            	
            	Calendar cal = Calendar.getInstance();
				// The hour and minute of the old value are kept. Seconds and milliseconds are left
				// from the current time, since this set call does not touch them.
				cal.set(year, monthOfYear, dayOfMonth, time.getHours(), time.getMinutes());
            	
                mDate = cal.getTime();
                mDateIsEmpty = false;
                updateDateDisplay();
            }
        };

    /**
     * Time selected listener.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	
            	Date time = mDate;
            	
            	// getYear and getMonth round-trip through the same deprecated constructor, so the
            	// date part is kept and seconds become 0.
            	mDate = new Date(time.getYear(), time.getMonth(), 
            			time.getDate(), hourOfDay, minute);
            	
            	mDateIsEmpty = false;
                updateDateDisplay();
            }
        };
        
    /**
     * mDate is kept; only the flag and the labels change.
     */
    public void clearDate(){
    	mDateIsEmpty = true;
    	updateDateDisplay();
    }
	        
	public void setDate(Date date){
		mDate = date;
		// A null date marks the picker empty; the date button later starts again from the current
		// time.
		mDateIsEmpty = date == null;
		updateDateDisplay();
	}
	
	public Date getDate(){
		return mDate;
	}
	
	public Boolean isDateNull(){		
		return mDateIsEmpty;
	}
	
	/**
     * Updates the date and time in the TextViews
     */
    private void updateDateDisplay() {
    	
    	if (mDateIsEmpty){
    		mDateButton.setText("");
        	mTimeButton.setText("");
        	mTextView.setText("");
    	} else {
	    	mDateButton.setText(MainLibrary.formatDate(mDate));
	    	mTimeButton.setText(MainLibrary.formatTime(mDate));
	        mTextView.setText(MainLibrary.formatDateTime(mDate));
    	}
    }

	
}
