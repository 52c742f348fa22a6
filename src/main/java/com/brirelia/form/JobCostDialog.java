/*
 * Shows a form for adding or editing one cost entry of a job, and builds the dialog again on each
 * call to show. show stores the job and cost ids, then initDialog inflates the layout and fills
 * the service and payment spinners from database cursors. It then either loads the stored cost,
 * when costID is above zero, or fills in defaults for a new one. The OK handler gathers the fields
 * into ContentValues, updates or creates the row, flags the job for upload and notifies the
 * optional listener before it dismisses. The photo path is held in photoFile, which the load,
 * take, clear and save steps all share.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomDatePicker;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.OnCustomEventListener;

import java.io.File;

public class JobCostDialog {

	private Dialog mDialog;
	private Context mContext = null;
	
	/**
	 * Nullable; when it is null the saved row gets no JobID and no job is flagged for upload.
	 */
	private Long jobID;
	/**
	 * Zero or below means a new cost; above zero it names the row to load and update.
	 */
	private int costID;
	private CustomDatePicker costDatePicker;
	private CustomSpinner serviceTypeCmb, paymentTypeCmb;
	private EditText markupEdit, totalEdit, descriptionEdit;
	private ImageView photoView;
	private CheckBox claimCB;
	/**
	 * Path of the current photo, or null when there is none; on save it is written to PhotoPath.
	 */
	private String photoFile;
	private OnCustomEventListener callback;
	
	public JobCostDialog(Context context) {
		mContext = context;
	}
	
	public void setOnEventChangedListener(OnCustomEventListener listener){
		callback = listener;
	}	
	
	/**
	 * Must run after show has set jobID and costID, because the costID branch decides between
	 * loading a row and filling defaults.
	 */
	private void initDialog() {
		mDialog = new Dialog(mContext, android.R.style.Theme_Light);
		mDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mDialog.setTitle("Job Cost");
		mDialog.setContentView(R.layout.jobcost_dialog);
		mDialog.setCancelable(true);
		
		costDatePicker = (CustomDatePicker)mDialog.findViewById(R.id.costdate);
		serviceTypeCmb = (CustomSpinner)mDialog.findViewById(R.id.servicetype);
		paymentTypeCmb = (CustomSpinner)mDialog.findViewById(R.id.paymenttype);
		markupEdit = (EditText)mDialog.findViewById(R.id.markupPercent);
		totalEdit = (EditText)mDialog.findViewById(R.id.total);
		descriptionEdit = (EditText)mDialog.findViewById(R.id.description);
		photoView = (ImageView)mDialog.findViewById(R.id.photo);
		claimCB = (CheckBox)mDialog.findViewById(R.id.claim);
		claimCB.setChecked(false);
		// photoFile belongs to this object rather than to the new dialog, so it is cleared here to
		// keep a photo from an earlier show out of this one.
		photoFile = null;
		
		Cursor cursor;

		cursor = Database.getInstance().servicetype().getExpenseService();
		// Registering the cursor with the activity hands its lifecycle to the activity while the
		// spinner reads from it.
		ApplicationLibrary.getInstance().getActivity().startManagingCursor(cursor);
		serviceTypeCmb.setSource(cursor, "ServiceTypeDesc");
        
		cursor = Database.getInstance().paymenttype().getAll();
		ApplicationLibrary.getInstance().getActivity().startManagingCursor(cursor);
		paymentTypeCmb.setSource(cursor, "PaymentTypeDesc");
		
		// Existing cost: each field is filled from its column, and a null CostDate, PhotoPath or
		// Claim leaves that field as it was created.
		if (costID>0) {
			cursor = Database.getInstance().jobcost().getCost(costID);
			if (cursor!=null) {
				if (!cursor.isNull(cursor.getColumnIndex("CostDate")))
					costDatePicker.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("CostDate"))));
				descriptionEdit.setText(cursor.getString(cursor.getColumnIndex("Description")));
				serviceTypeCmb.setSelection(cursor.getInt(cursor.getColumnIndex("ServiceTypeID")));
				paymentTypeCmb.setSelection(cursor.getInt(cursor.getColumnIndex("PaymentTypeID")));
				if (!cursor.isNull(cursor.getColumnIndex("PhotoPath")))
					loadPicture(cursor.getString(cursor.getColumnIndex("PhotoPath")));
				totalEdit.setText(cursor.getString(cursor.getColumnIndex("TotalIncGST")));
				markupEdit.setText(cursor.getString(cursor.getColumnIndex("MarkupPercent")));
				if (!cursor.isNull(cursor.getColumnIndex("Claim")))
					if (cursor.getInt(cursor.getColumnIndex("Claim")) == 1)
						claimCB.setChecked(true);
					else
						claimCB.setChecked(false);
				
				cursor.close();
			}
		}
		else {
			// New cost: the date is now, the markup comes from the DefaultMarkUp setting and the
			// total starts at 0.
			costDatePicker.setDate(MainLibrary.getCurrentDateTime());
			markupEdit.setText(Database.getInstance().setting().getSetting("DefaultMarkUp"));
			// At this point cursor still refers to the payment types, so moving to its first row
			// selects that type's _id.
			totalEdit.setText("0");
			// default to the first payment type
			if (cursor.moveToFirst())
				paymentTypeCmb.setSelection(cursor.getInt(cursor.getColumnIndex("_id")));
		}

		ImageButton takePhotoBtn = (ImageButton)mDialog.findViewById(R.id.btn_takephoto);
		takePhotoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhoto();
			}
		});
		
		ImageButton clearPhotoBtn = (ImageButton)mDialog.findViewById(R.id.btn_clearphoto);
		clearPhotoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing also deletes the file from storage; the stored PhotoPath is blanked
				// only when OK is pressed.
				if (photoFile != null) {
					File f = new File(photoFile);
					if (f.exists())
						f.delete();
				}
				photoFile = null;
				photoView.setImageBitmap(null);
			}
		});
		
		Button okBtn = (Button)mDialog.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty description blocks saving and keeps the dialog open with a message.
				if (descriptionEdit.getText().length()>0) {
					ContentValues values = new ContentValues();
					if (jobID != null)
						values.put("JobID", jobID.intValue());
					values.put("CostDate", MainLibrary.getStringDate(costDatePicker.getDate()));
					values.put("Description", descriptionEdit.getText().toString());			
					values.put("MarkupPercent", markupEdit.getText().toString());						
					values.put("PaymentTypeID", (int)paymentTypeCmb.getSelectedItemId());
					values.put("ServiceTypeID", (int)serviceTypeCmb.getSelectedItemId());		
					values.put("TotalIncGST", totalEdit.getText().toString());		
					// PhotoPath is put when a photo is set, and clearing the photo on an
					// existing cost blanks the stored path on update.
					if (photoFile != null)
						values.put("PhotoPath", photoFile);
					else if (costID>0)
						values.putNull("PhotoPath");
					if (claimCB.isChecked())
						values.put("Claim", 1);
					else
						values.put("Claim", 0);
					// When costID is above zero that row is updated; otherwise a new row is
					// created.
					if (costID>0)
						Database.getInstance().jobcost().update(costID, values);
					else
						Database.getInstance().jobcost().create(values);
					
					// Marks the job for upload after any save that has a job id.
					if (jobID != null)
						Database.getInstance().job().setUpload(jobID);
					
					if (callback != null)
						callback.OnEventChanged(v);
					mDialog.dismiss();					
				}
				else{
					ApplicationLibrary.getInstance().showMessage(mContext, "Description can not be blank.");
				}				
			}
		});

		Button cancelBtn = (Button)mDialog.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}
	
	/**
	 * The job id may be null. For example, show(7L, 0) opens a blank form for job 7, and show(7L,
	 * 15) edits cost 15.
	 */
	public void show(Long id, int costID) {
		jobID = id;
		this.costID = costID;
		initDialog();
		mDialog.show();
		mDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}
	
	private void takePhoto()
	{
		// Passes the current photoFile, which may be null, as the "filename" extra. Request code
		// 12 identifies the result, and mContext must be an Activity because it is cast to one.
		Intent myIntent = new Intent(mContext, CameraView.class);
		myIntent.putExtra("filename", photoFile);
		((Activity)mContext).startActivityForResult(myIntent, 12);
	}
	
	/**
	 * Stores the name even when it is null, and a null name leaves the image view unchanged.
	 * calculateSampleSize with 200 sets how far the bitmap is shrunk while it is decoded.
	 */
	public void loadPicture(String fileName) {
		photoFile = fileName;
		if (photoFile!=null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = MainLibrary.calculateSampleSize(200, photoFile);
			Bitmap mBitmap = BitmapFactory.decodeFile(photoFile, opt);
			photoView.setImageBitmap(mBitmap);
		}
	}
}
