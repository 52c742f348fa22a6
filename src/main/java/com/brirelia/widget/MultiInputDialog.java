/*
 * Builds a dialog for editing one attribute value of an asset or job type field. The constructor
 * picks the editor and builds it completely: a date picker, a text entry with number, text or
 * currency input rules, or a lookup list when the database holds predefined values for the field.
 * The caller then attaches an OnInputChangedListener, optionally sets a title, and calls show.
 * Every editor reports its result to the listener as a String: dates are formatted by
 * MainLibrary.formatDate, and lookup picks are resolved to text through the value table by row id.
 */
package com.brirelia.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.IndexAdapter;
import com.brirelia.database.Database;

import java.util.Calendar;

public class MultiInputDialog {
	/**
	 * ASSET selects the asset value tables; any other attribute type uses the job value tables.
	 */
	public static final int ATTRIBUTE_TYPE_ASSET		= 1;
	public static final int ATTRIBUTE_TYPE_JOB			= 2;
	
	/**
	 * The constructor sets this itself when predefined values exist, overriding the caller's input
	 * type.
	 */
	public static final int INPUTTYPE_LOOKUP			= -1;
	public static final int INPUTTYPE_NUMBER			= 0;
	public static final int INPUTTYPE_TEXT				= 1;
	public static final int INPUTTYPE_BOOLEAN			= 2;
	public static final int INPUTTYPE_DATETIME			= 3;
	public static final int INPUTTYPE_CURRENCY			= 4;
	public static final int INPUTTYPE_NUMERIC			= 5;
	
	private Dialog mDialog;
	/**
	 * Static, so each new instance replaces the context for all instances.
	 */
	private static Context mContext;
	private int mInputType;
	private OnInputChangedListener callback;
	private int mAttributeType; 
	private int mTypeFieldID;

	/**
	 * The callback is read when the date is set, so a listener attached after construction still
	 * receives the value.
	 */
	private android.app.DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			Calendar c = Calendar.getInstance();
			// DatePicker months are zero-based like Calendar's, so monthOfYear is passed straight
			// through.
			c.set(year, monthOfYear, dayOfMonth);
			String value = MainLibrary.formatDate(c.getTime());
			if (callback != null)
				callback.OnInputChanged(view, value);
		}
	};

	public MultiInputDialog(Context context, int attributeType, int typeFieldID, int inputType, String value) {
		mContext = context;
		mInputType = inputType;
		mAttributeType = attributeType;
		mTypeFieldID = typeFieldID;
		
		// fields with predefined values are edited as a lookup list
		if (mAttributeType == ATTRIBUTE_TYPE_ASSET) {
			// A count above zero means the field has predefined values, so it is edited as a list.
			if (Database.getInstance().assettypefieldvalue().countItemByType(mTypeFieldID) > 0) {
				mInputType = INPUTTYPE_LOOKUP;
			}
		}
		else {
			if (Database.getInstance().jobTypeFieldValue().countItemByType(mTypeFieldID) > 0) {
				mInputType = INPUTTYPE_LOOKUP;
			}
		}

		// Tests the adjusted input type, so a date field with predefined values opens the
		// lookup list instead of the date picker.
		if (mInputType == INPUTTYPE_DATETIME) {
			Calendar c = Calendar.getInstance();
			
			if (value != null && !value.equals("")) {
				// An empty or null value leaves the picker on today's date; otherwise the stored
				// text is converted by convertSQLDate and then by convertDate into a Date.
				c.setTime(MainLibrary.convertDate(MainLibrary.convertSQLDate(value)));
			}
			
			mDialog = new DatePickerDialog(context, mDateSetListener,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		} else {
			// The left-icon feature must be requested before setContentView, which happens in the
			// switch below.
			this.mDialog = new Dialog(mContext);
			this.mDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			this.mDialog.setCancelable(true);

			switch (mInputType) {
			case INPUTTYPE_NUMBER:
				mDialog.setContentView(R.layout.input_text_dialog);
				final EditText view = (EditText) mDialog
						.findViewById(R.id.inputvalue);
				if (view != null) {
					// setRawInputType changes only the keyboard shown, not which characters are
					// accepted.
					view.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				}
				view.setText(value);
				break;
			case INPUTTYPE_TEXT:
				mDialog.setContentView(R.layout.input_text_dialog);
				final EditText view2 = (EditText) mDialog
						.findViewById(R.id.inputvalue);
				if (view2 != null) {
					view2.setRawInputType(InputType.TYPE_CLASS_TEXT);
				}
				view2.setText(value);
				break;
			case INPUTTYPE_CURRENCY:
			case INPUTTYPE_NUMERIC:
				final Dialog mCurrencyDialog = mDialog;
				mDialog.setContentView(R.layout.input_text_dialog);
				final EditText cView = (EditText) mCurrencyDialog
						.findViewById(R.id.inputvalue);
				if (cView != null) {
					// DigitsKeyListener(true, true) accepts a sign and a decimal point;
					// CurrencyFilter then narrows what can be typed.
					cView.setKeyListener(new DigitsKeyListener(true, true));
					cView.setFilters(new InputFilter[] { new CurrencyFilter() });
				}
				cView.setText(value);

				break;
			case INPUTTYPE_LOOKUP:
				mDialog.setContentView(R.layout.spinner);
				
				Cursor cursor;
				if (mAttributeType == ATTRIBUTE_TYPE_ASSET) {
					cursor = Database.getInstance().assettypefieldvalue().getByFieldTypeID(mTypeFieldID);
				}
				else {
					cursor = Database.getInstance().jobTypeFieldValue().getByFieldTypeID(mTypeFieldID);
				}
				// Ties the cursor's lifecycle to the activity held by ApplicationLibrary.
				ApplicationLibrary.getInstance().getActivity().startManagingCursor(cursor);
				
				ListView listView = (ListView) mDialog
						.findViewById(R.id.list);
				String[] fields = new String[1];
				int[] resources = new int[1];
				fields[0] = "ValueDescription";
				resources[0] = R.id.title;
				listView.setAdapter(new IndexAdapter(mContext, R.layout.item_row, cursor, fields, resources, "ValueDescription"));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long rowId) {

						if (callback != null) {
							String selText;
							
							if (mAttributeType == ATTRIBUTE_TYPE_ASSET) {
								// The text passed to the listener comes from getValue for the row
								// id, not from the ValueDescription shown in the list.
								selText = Database.getInstance().assettypefieldvalue().getValue((int) rowId);
							}
							else {
								selText = Database.getInstance().jobTypeFieldValue().getValue((int) rowId);
							}
							
							callback.OnInputChanged(itemView, selText);
						}

						// The dialog closes whether or not a listener is attached.
						mDialog.dismiss();
					}
				});

				break;
			// INPUTTYPE_BOOLEAN and any unknown type get the plain text layout with its default
			// input settings.
			default:
				mDialog.setContentView(R.layout.input_text_dialog);
				break;
			}

			// Only the text layout has OK and Cancel buttons; the lookup list closes on a row tap.
			if (mInputType != INPUTTYPE_LOOKUP) {
				Button btn_ok = (Button) mDialog.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Check the callback is not null, so the main activity will get
						// notify of this event
						if (callback != null) {
							// The edit field is looked up when OK is pressed, so the text reported
							// is whatever was typed at that moment.
							EditText inputValue = (EditText) mDialog
									.findViewById(R.id.inputvalue);

							if (inputValue != null) {
								String value = inputValue.getText().toString();
								callback.OnInputChanged(v, value);
							}
						}

						mDialog.dismiss();
					}
				});

				Button btn_cancel = (Button) mDialog
						.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						mDialog.dismiss();
					}
				});
			}
		}
	}

	public void setOnInputChangedListener(OnInputChangedListener handler) {
		callback = handler;
	}

	public void setTitle(String title) {
		mDialog.setTitle(title);
	}

	/**
	 * The date picker is skipped here; for the other editors the icon is applied after show, and a
	 * text editor also gets focus and the soft keyboard.
	 */
	public void show() {
		mDialog.show();

		if (mInputType != INPUTTYPE_DATETIME) {
			mDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.ic_menu_more);
			if (mInputType != INPUTTYPE_LOOKUP) {
				final EditText numberEdit = (EditText)mDialog.findViewById(R.id.inputvalue); 
				numberEdit.requestFocus();
				// The keyboard request is posted 200 ms after show is called, not run at once.
				numberEdit.postDelayed(new Runnable() {
				  public void run() {
				    // The input method service is taken from the activity held by
				    // ApplicationLibrary, not from mContext.
				    InputMethodManager imm = (InputMethodManager)ApplicationLibrary.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.showSoftInput(numberEdit, 0);
				  }
				}, 200);
			}
		}
	}

}
