/*
 * Runs the sign-off screen for one job attendance. A contact from the job's issued-to company and
 * a staff user from its client company are each chosen in a spinner, and each signs through
 * CaptureSignature; the returned image path and the current date are kept. The attendance and job
 * IDs come from saved state or intent extras. onResume loads the stored row into the widgets and
 * takes a hash snapshot. Pause, instance-state saving and each signature result call saveState,
 * which updates or inserts the row and flags the job for upload when the data's hash differs from
 * that snapshot.
 */
package com.brirelia.form;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelia.CaptureSignature;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomDatePicker;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.OnItemSelectedListener;

import java.io.File;

public class SignoffForm extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	private Button mSaveBtn;
	private Long id;
	private Long jobID;
	/**
	 * Hash of getData() taken in loadState after the stored row is shown; saveState compares
	 * against it, and it stays 0 until loadState runs with a non-null id.
	 */
	private int hashCode;
	private GestureDetector detector;

	private CustomSpinner mIssuedToContact;
	private Button mTakeTechnicianSignature;
	private CustomDatePicker mTechnicianSignDate;
	private ImageView mTechnicianSignature;
	private String technicianSignatureFile;

	private CustomSpinner mStaff;
	private Button mTakeStaffSignature;
	private CustomDatePicker mStaffSignDate;
	private ImageView mStaffSignature;
	private String staffSignatureFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signoff_form);
		// The lock defaults to on; OrientationType 1 (the default) gives portrait and any other
		// value gives landscape.
		if (Database.getInstance().setting()
				.getBoolean("OrientationLock", true)) {
			if (Database.getInstance().setting()
					.getInt("OrientationType", 1) == 1) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("Sign Off");

		// The header's btn_back button is reused as the Save button.
		mSaveBtn = (Button) findViewById(R.id.btn_back);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setText("Save");
		mSaveBtn.setOnClickListener(this);

		// A restored ID wins over the intent extras; when it is present, jobID is taken from the
		// bundle instead of the intent.
		id = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("_id");
		jobID = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("Job" + "_id");
		if (id == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("_id")) {
					id = extras.getLong("_id");
				}
				if (extras.containsKey("Job" + "_id")) {
					jobID = extras.getLong("Job" + "_id");
				}
			}
		}
		mTakeTechnicianSignature = (Button) findViewById(R.id.taketechniciansignature);
		mTakeTechnicianSignature.setOnClickListener(this);
		mIssuedToContact = (CustomSpinner) findViewById(R.id.issuedtocontact);
		mIssuedToContact.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void OnItemSelect(View view, int selectedID) {
				// Choosing a real contact opens the signature capture straight away; ID 0 or
				// an unselected spinner does not.
				if (mIssuedToContact.getSelectedItemId() > 0) {
					takeTechnicianSignature();
				}
			}
		});
		mTechnicianSignature = (ImageView) findViewById(R.id.techniciansignature);
		mTechnicianSignDate = (CustomDatePicker) findViewById(R.id.techniciansignoffdate);
		// Both dates are read-only: they are filled only from the stored row or stamped with the
		// current time when a signature comes back.
		mTechnicianSignDate.setEnabled(false);

		mTakeStaffSignature = (Button) findViewById(R.id.takestaffsignature);
		mTakeStaffSignature.setOnClickListener(this);
		mStaff = (CustomSpinner) findViewById(R.id.staff);
		mStaff.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void OnItemSelect(View view, int selectedID) {
				if (mStaff.getSelectedItemId() > 0) {
					takeStaffSignature();
				}
			}
		});
		mStaffSignature = (ImageView) findViewById(R.id.staffsignature);
		mStaffSignDate = (CustomDatePicker) findViewById(R.id.staffsignoffdate);
		mStaffSignDate.setEnabled(false);
		// Both loaders read the job row through jobID, so they must run after jobID is resolved
		// above.
		setTechnician();
		setStaff();
		// The detector is fed from dispatchTouchEvent below.
		detector = new GestureDetector(this, this);
	}

	/**
	 * Lists every contact of the job's IssuedToCompanyID plus the active subset for the spinner;
	 * only the job cursor is closed here, the two lists go to the spinner.
	 */
	private void setTechnician() {
		Cursor job = Database.getInstance().job().getJob(jobID);
		Cursor list = Database
				.getInstance()
				.contact()
				.getByCompany(
						job.getInt(job.getColumnIndex("IssuedToCompanyID")));
		Cursor active = Database
				.getInstance()
				.contact()
				.getActiveByCompany(
						job.getInt(job.getColumnIndex("IssuedToCompanyID")));
		mIssuedToContact.setSource(list, active, "ContactName");
		job.close();
	}

	/**
	 * Lists users of the job's ClientCompanyID; the activity manages that cursor's lifecycle
	 * through startManagingCursor.
	 */
	private void setStaff() {
		Cursor job = Database.getInstance().job().getJob(jobID);
		Cursor users = Database
				.getInstance()
				.contact()
				.getUserByCompany(
						job.getInt(job.getColumnIndex("ClientCompanyID")));
		startManagingCursor(users);
		mStaff.setSource(users, "ContactName");
		job.close();
	}

	/**
	 * Builds the attendance row from the widgets: spinner IDs go in as selected, a cleared date
	 * becomes SQL NULL, and a signature path is null until one is captured or loaded.
	 */
	private ContentValues getData() {
		ContentValues values = new ContentValues();
		values.put("JobID", jobID);
		values.put("CompanyContactID",
				mIssuedToContact.getSelectedItemId());
		if (mTechnicianSignDate.isDateNull()) {
			values.putNull("SignOutDate");
		} else {
			values.put("SignOutDate",
					MainLibrary.getStringDate(mTechnicianSignDate.getDate()));
		}
		values.put("TechnicianSignaturePath",
				technicianSignatureFile);
		values.put("StaffSignoffID", mStaff.getSelectedItemId());
		if (mStaffSignDate.isDateNull()) {
			values.putNull("StaffSignoffDate");
		} else {
			values.put("StaffSignoffDate",
					MainLibrary.getStringDate(mStaffSignDate.getDate()));
		}
		values.put("StaffSignoffSignaturePath",
				staffSignatureFile);

		return values;
	}

	/**
	 * Does nothing for a new attendance (id null). Selection failures are swallowed so the dates
	 * and paths still load; the paths must be set before the bitmaps are decoded.
	 */
	private void loadState() {
		if (id != null) {
			Cursor attendance = Database.getInstance().jobAttendance()
					.getJobAttendance(id);
			if (attendance != null) {
				try {
					mIssuedToContact.setSelection(attendance.getInt(attendance
							.getColumnIndex("CompanyContactID")),
							false);
					mStaff.setSelection(attendance.getInt(attendance
							.getColumnIndex("StaffSignoffID")),
							false);
				} catch (Exception ex) {
				}
				if (!attendance.isNull(attendance
						.getColumnIndex("SignOutDate"))) {
					mTechnicianSignDate.setDate(MainLibrary.convertDate(attendance
							.getString(attendance
									.getColumnIndex("SignOutDate"))));
				} else {
					mTechnicianSignDate.clearDate();
				}
				technicianSignatureFile = attendance
						.getString(attendance
								.getColumnIndex("TechnicianSignaturePath"));
				if (!attendance.isNull(attendance
						.getColumnIndex("StaffSignoffDate"))) {
					mStaffSignDate.setDate(MainLibrary.convertDate(attendance
							.getString(attendance
									.getColumnIndex("StaffSignoffDate"))));
				} else {
					mStaffSignDate.clearDate();
				}
				staffSignatureFile = attendance
						.getString(attendance
								.getColumnIndex("StaffSignoffSignaturePath"));
				attendance.close();

				loadTechncianSignature();
				loadStaffSignature();
			}
			// Snapshot of the form as now shown, so an unchanged form hashes equal in saveState
			// and the job is not flagged again.
			hashCode = getData().hashCode();
		}
	}

	/**
	 * Writes only when at least one spinner has a positive ID, e.g. contact 5 with staff 0 saves,
	 * 0 and 0 does not. The first write inserts with SupplierCompanyID copied from the job's
	 * IssuedToCompanyID and keeps the new id, so later writes update that row instead of inserting
	 * again.
	 */
	private void saveState() {
		if (mIssuedToContact.getSelectedItemId() > 0
				|| mStaff.getSelectedItemId() > 0) {
			ContentValues values = getData();

			if (id != null) {
				Database.getInstance().jobAttendance().update(id, values);
			} else {
				Cursor jobcursor = Database.getInstance().job().getJob(jobID);
				values.put(
						"SupplierCompanyID",
						jobcursor.getInt(jobcursor
								.getColumnIndex("IssuedToCompanyID")));
				jobcursor.close();
				id = Database.getInstance().jobAttendance().create(values);
			}
			// On the insert path the values carry a SupplierCompanyID key that getData never adds.
			if (values.hashCode() != hashCode) {
				Database.getInstance().job().setUpload(jobID);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving before writing the bundle lets an attendance created in this call put its new id
		// in the bundle.
		saveState();
		outState.putSerializable("_id", id);
		if (jobID != null) {
			outState.putSerializable("Job" + "_id", jobID);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		id = (Long) savedInstance.getSerializable("_id");
		// A jobID already set in onCreate is kept; the bundle only fills it when missing.
		if (jobID == null) {
			jobID = (Long) savedInstance.getSerializable("Job"
					+ "_id");
		}
		loadState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume also resets the hash snapshot, so only edits since the last
		// load count as changes.
		loadState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveState();
	}

	private void takeTechnicianSignature() {
		Intent cameraIntent = new Intent(this, CaptureSignature.class);
		cameraIntent.putExtra("SignName", "Technician");
		// Request code 21 is matched in onActivityResult as the technician signature; 22 is used
		// for staff.
		startActivityForResult(cameraIntent, 21);
	}

	private void loadTechncianSignature() {
		if (technicianSignatureFile != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size comes from MainLibrary.calculateSampleSize for this file, so the
			// decoder can load a reduced bitmap.
			options.inSampleSize = MainLibrary.calculateSampleSize(200,
					technicianSignatureFile);
			Bitmap bitmap = BitmapFactory.decodeFile(technicianSignatureFile,
					options);
			mTechnicianSignature.setImageBitmap(bitmap);
		}
	}

	private void takeStaffSignature() {
		Intent cameraIntent = new Intent(this, CaptureSignature.class);
		cameraIntent.putExtra("SignName", "Staff");
		startActivityForResult(cameraIntent, 22);
	}

	private void loadStaffSignature() {
		if (staffSignatureFile != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = MainLibrary.calculateSampleSize(200,
					staffSignatureFile);
			Bitmap bitmap = BitmapFactory.decodeFile(staffSignatureFile, options);
			mStaffSignature.setImageBitmap(bitmap);
		}
	}

	/**
	 * Save writes nothing itself: finish() leads to onPause, which calls saveState. StaffSigned is
	 * true when the staff spinner's ID is positive.
	 */
	public void onClick(View v) {
		if (v == mSaveBtn) {
			Intent intent = new Intent();
			intent.putExtra("StaffSigned",
					(mStaff.getSelectedItemId() > 0));
			setResult(RESULT_OK, intent);
			finish();
		} else if (v == mTakeTechnicianSignature) {
			takeTechnicianSignature();
		} else if (v == mTakeStaffSignature) {
			takeStaffSignature();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 21:
			if (resultCode == RESULT_OK) {
				// The result is used only if the returned file exists; the path is then stored,
				// the date stamped, the image shown and the row saved at once.
				if (new File(data.getStringExtra("filename")).exists()) {
					technicianSignatureFile = data.getStringExtra("filename");
					mTechnicianSignDate
							.setDate(MainLibrary.getCurrentDateTime());
					loadTechncianSignature();
					saveState();
				}
			}
			break;

		case 22:
			if (resultCode == RESULT_OK) {
				// Same handling as the technician case, for the staff path, date and image.
				if (new File(data.getStringExtra("filename")).exists()) {
					staffSignatureFile = data.getStringExtra("filename");
					mStaffSignDate.setDate(MainLibrary.getCurrentDateTime());
					loadStaffSignature();
					saveState();
				}
			}
			break;
		}
	}

	/**
	 * Every touch goes to the detector first; the return value comes from normal dispatch, so the
	 * detector never consumes an event.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Each gesture callback below returns false or does nothing, so the detector has no effect on
	 * the screen.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

}
