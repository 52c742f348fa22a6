/*
 * Edits one job defect record on two pages, a detail form and a photo grid. onCreate wires the
 * buttons, the page menu, the photo grid and the inspection radio buttons, then reads the defect
 * id and an optional job asset id from saved state or the launching intent. It also sets both risk
 * pickers to the owning job's matrix type. Each onResume loads the fields from the database
 * through loadState and keeps a hash of getData. onPause and onSaveInstanceState write the fields
 * back through saveState and mark the owning job for upload when that hash has changed. Photos
 * returned by CameraView under request code 10 are stored as defect photo rows and listed in the
 * grid, and the menu list and horizontal flings both move between the pages through the shared
 * menu.selected index.
 */
package com.brirelia.form;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.GridViewAdapter;
import com.brirelia.adapter.MenuAdapter;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomDatePicker;
import com.brirelia.widget.CustomRiskPicker;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.CustomViewFlipper;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * Implements OnClickListener so that onClick can handle the Save, New, Camera and Complete buttons
 * by comparing view identity, and OnGestureListener so that the detector can report flings to
 * onFling.
 */
public class JobDefectForm extends Activity implements OnClickListener, OnGestureListener
{
	/**
	 * Gets every touch event from dispatchTouchEvent; onFling is the only callback here that acts
	 * on what it reports.
	 */
	private GestureDetector detector;

	/**
	 * Entry order matches the child order of the tabview flipper, so position 0 is the detail page
	 * and position 1 is the photo page; setNewButtonVisible and onClick find the photo page by
	 * comparing the name "PHOTO" without regard to case.
	 */
	private static final String[] MENUS = new String[] { "Detail", "Photo" };
	private MenuAdapter menu;

	/**
	 * Stays null unless the intent carries the "JobAsset_id" extra. When set, every job lookup in
	 * this class goes through the job asset; otherwise it goes through the defect's own job.
	 */
	private Long jobAssetID = null;
	
	/**
	 * Key of the edited defect row. If the intent lacks "_id", Bundle.getLong returns 0, and every
	 * database call then uses 0.
	 */
	private Long id;

	private TextView mJobID;
	private TextView mDefectDate;
	private EditText mDefectDesc;
	private EditText mLocation;
	private EditText mComment;
	private CustomDatePicker mCompletedDate;
	private EditText mEstimatedHours;
	private EditText mEstimatedCost;
	private CheckBox mChargeRequired;
	private EditText mRepairRequiredYear;
	private EditText mDefectCause;
	private CustomRiskPicker mRisk;
	private CustomRiskPicker mResidualRisk;
	private EditText mSize;
	private CustomSpinner mSizeUnit;
	private CustomSpinner mCategory;
	private CheckBox mPermitRequired;

	private ImageView mDefectPhoto;
	/**
	 * File paths in cursor order. The grid adapter, the grid click handler and the delete context
	 * menu all index into this vector by position, so setupGallery must rebuild it after any photo
	 * is added or removed.
	 */
	private Vector<String> mPhotos;

	private Button mNewBtn;
	private Button mSaveBtn;
	private Button mCameraBtn;
	private Button mCompleteBtn;
	
	/**
	 * Both inspection radio buttons may be missing from the layout; every use checks them for null
	 * first.
	 */
	RadioButton mInspectCompletedBtn;
	RadioButton mInspectedBtn;

	private final static int MENU_DELETE_PHOTO = 1;

	/**
	 * Hash of getData taken when loadState last ran. saveState compares it with a fresh hash to
	 * decide whether the job needs re-uploading. ContentValues hashes its key/value map, so equal
	 * field values give equal hashes.
	 */
	private int hashCode;

	/**
	 * Called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdefect_form);

		// The lock defaults to on. A missing OrientationType counts as portrait, and any stored
		// value other than portrait gives landscape.
		if (Database.getInstance().setting().getBoolean("OrientationLock", true))
		{
			if (Database.getInstance().setting().getInt("OrientationType", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		
		TextView tx = (TextView) findViewById(R.id.title);
		tx.setText("JOB DEFECT");

		// The btn_back view is reused as Save. Its click only finishes the activity; the data is
		// written by saveState when onPause runs.
		mSaveBtn = (Button) findViewById(R.id.btn_back);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setText("Save");
		mSaveBtn.setOnClickListener(this);

		mNewBtn = (Button) findViewById(R.id.btn_new);
		mNewBtn.setOnClickListener(this);

		LinearLayout pnl = (LinearLayout) findViewById(R.id.toolbar);
		Button btn = new Button(this);
		btn.setText("Asset Detail");
		btn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showAsset();
			}
		});
		// Inserted at index 0 so the Asset Detail button sits first on the toolbar.
		pnl.addView(btn, 0);
		MainLibrary.AdjustToolbarButton(btn);
		
		mCompleteBtn = (Button) findViewById(R.id.btn_complete);
		mCompleteBtn.setOnClickListener(this);
			
		mCameraBtn = (Button) findViewById(R.id.btn_camera);
		mCameraBtn.setOnClickListener(this);
			
		ListView lv = (ListView) findViewById(R.id.menu);
		menu = new MenuAdapter(MENUS);
		lv.setAdapter(menu);
		lv.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> av, View v, int position, long id)
			{
				CustomViewFlipper vf = (CustomViewFlipper) findViewById(R.id.tabview);

				// Nothing happens when the current page is tapped again. The slide direction comes
				// from comparing positions: going from 0 to 1 slides the new page in from the
				// right.
				if (position != menu.selected)
				{
					if (position > menu.selected)
					{
						vf.setInAnimation(MainLibrary.inFromRightAnimation());
						vf.setOutAnimation(MainLibrary.outToLeftAnimation());
					}
					else
					{
						vf.setInAnimation(MainLibrary.inFromLeftAnimation());
						vf.setOutAnimation(MainLibrary.outToRightAnimation());
					}
					menu.selected = position;
					// The flipper child index equals the menu position, which holds only while
					// MENUS and the layout children keep the same order.
					vf.setDisplayedChild(position);
					setNewButtonVisible();
					ListView lv = (ListView) findViewById(R.id.menu);
					lv.invalidateViews();
				}
			}
		});

		mPhotos = new Vector<String>();
		GridView gallery = (GridView) findViewById(R.id.gridview);
		gallery.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The grid position indexes mPhotos directly, because the GridViewAdapter is built
				// on the same vector.
				ApplicationLibrary.getInstance().showImage(mPhotos.elementAt(position));
			}
		});
		// Delete is the only context menu entry. onContextItemSelected handles it, using the
		// position from AdapterContextMenuInfo.
		gallery.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
		{

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
			{
				menu.setHeaderTitle("Photo");
				menu.add(0, MENU_DELETE_PHOTO, 0, R.string.menu_delete);
			}
		});

		// Must run after menu is created because it reads menu.selected; on a new activity that
		// starts on the detail page, so New is hidden.
		setNewButtonVisible();
		
		// Saved state takes priority over the intent, so a recreated activity keeps editing the
		// same defect.
		id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");

		if (id == null)
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				id = extras.getLong("_id");
				// The formatted key is "JobAsset_id", the same key that onSaveInstanceState
				// writes.
				if (extras.containsKey(String.format("%s%s", "JobAsset", "_id")))
				{
					jobAssetID = extras.getLong(String.format("%s%s", "JobAsset", "_id"));
				}
			}
		}

		mDefectDate = (TextView) findViewById(R.id.defectdate);
		mJobID =  (TextView) findViewById(R.id.jobid);
		mChargeRequired =  (CheckBox) findViewById(R.id.chargerequired);
		mDefectDesc = (EditText) findViewById(R.id.defectdesc);
		mLocation = (EditText) findViewById(R.id.location);
		mComment = (EditText) findViewById(R.id.comment);
		mCompletedDate = (CustomDatePicker) findViewById(R.id.completeddate);
		mEstimatedHours = (EditText) findViewById(R.id.estimatedhours);
		mEstimatedCost = (EditText) findViewById(R.id.estimatedcost);
		mRepairRequiredYear = (EditText) findViewById(R.id.repairrequiredyear);
		mDefectCause = (EditText) findViewById(R.id.defectcause);
		mRisk = (CustomRiskPicker) findViewById(R.id.risk);
		mResidualRisk = (CustomRiskPicker) findViewById(R.id.residualrisk);
		mSize = (EditText) findViewById(R.id.defectsize);
		mSizeUnit = (CustomSpinner) findViewById(R.id.defectsizeunit);
		mCategory = (CustomSpinner) findViewById(R.id.category);
		mPermitRequired =  (CheckBox) findViewById(R.id.permitrequired);
		mDefectPhoto = (ImageView) findViewById(R.id.defectphoto);
		
		mInspectCompletedBtn = (RadioButton) findViewById(R.id.inspectedcompleted);
		if (mInspectCompletedBtn != null)
		{
			mInspectCompletedBtn.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v)
				{
					// Stamps the picker with the current time, marks the defect completed, flags
					// the job for upload and closes the form. The onPause that follows finish then
					// runs saveState, which writes the date just set.
					mCompletedDate.setDate(MainLibrary.getCurrentDateTime());
					Database.getInstance().jobDefect().completedDefect(id);
					long jobID = jobAssetID != null ? Database.getInstance().jobAsset().getJobID(jobAssetID) : Database.getInstance().job().getPrimaryID(Database.getInstance().jobDefect().getJobID(id));
					Database.getInstance().job().setUpload(jobID);
					
					setResult(RESULT_OK);
	
					finish();				
				}});
		}
		
		mInspectedBtn = (RadioButton) findViewById(R.id.inspected);
		if (mInspectedBtn != null)
		{
			mInspectedBtn.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v)
				{
					// Clearing the picker makes the saveState run by onPause after finish write
					// CompletedDate as null, in line with the inspected-only state.
					mCompletedDate.clearDate();
					Database.getInstance().jobDefect().inspectedDefect(id);
					long jobID = jobAssetID != null ? Database.getInstance().jobAsset().getJobID(jobAssetID) : Database.getInstance().job().getPrimaryID(Database.getInstance().jobDefect().getJobID(id));
					Database.getInstance().job().setUpload(jobID);

					setResult(RESULT_OK);
	
					finish();
				}});
		}
		
		// The spinner sources must be in place before onResume calls loadState, which selects
		// items in them. setupGallery and setupInspection depend on id being resolved above.
		setupSizeUnit();
		setupCategory();
		setupGallery();
		setupInspection();

		// The job is found through the job asset when one was passed in, otherwise through the
		// defect's own job. saveState, onActivityResult and the inspection buttons repeat this same
		// lookup, so keep them in step.
		int jobID;
		if (jobAssetID != null)
		{
			jobID = Database.getInstance().jobAsset().getJobID(jobAssetID);
		}
		else
		{
			jobID = Database.getInstance().job().getPrimaryID(Database.getInstance().jobDefect().getJobID(id));
		}
		
		// Both pickers get the job's matrix type before onResume's loadState applies the stored
		// probability and consequence selections.
		int matrixType = Database.getInstance().job().getMatrixTypeIDByID(jobID);
		mRisk.setMatrixType(matrixType);
		mResidualRisk.setMatrixType(matrixType);
		
		// Panels can only be hidden here. Each setting defaults to true, so a panel stays visible
		// unless its setting is stored as false.
		applySetting();

		detector = new GestureDetector(this, this);
	}

	/**
	 * The New button is shown only while the photo page is selected. Flings change menu.selected
	 * without calling this.
	 */
	private void setNewButtonVisible()
	{
		String m = MENUS[menu.selected];
		if (m.equalsIgnoreCase("PHOTO"))
		{
			mNewBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			mNewBtn.setVisibility(View.GONE);
		}
	}

	private void applySetting()
	{
		if (!Database.getInstance().setting().getBoolean("ShowDefectRisk", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_risk);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowRiskResidual", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_riskresidual);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectCompletedDate", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_completeddate);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectHour", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_hour);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectRequiredYear", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_requiredyear);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectCharge", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_charge);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectCause", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_cause);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectSize", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_size);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectCategory", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_catetory);
			pnl.setVisibility(View.GONE);
		}

		if (!Database.getInstance().setting().getBoolean("ShowDefectPermit", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_permit);
			pnl.setVisibility(View.GONE);
		}
		
		if (!Database.getInstance().setting().getBoolean("ShowDefectCost", true))
		{
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnl_cost);
			pnl.setVisibility(View.GONE);
		}
	}

	/**
	 * The first stored photo becomes the thumbnail. It is decoded with the sample size from
	 * calculateSampleSize to limit memory use. The panel background turns green when at least one
	 * photo exists and red when there are none.
	 */
	private void loadPicture()
	{
		if (mPhotos != null && mPhotos.size() > 0)
		{
			String path = mPhotos.elementAt(0);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = MainLibrary.calculateSampleSize(200, path);
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			mDefectPhoto.setImageBitmap(bitmap);
			mDefectPhoto.setBackgroundResource(R.layout.imagepanelgreen);
		}
		else
		{
			mDefectPhoto.setImageBitmap(null);
			mDefectPhoto.setBackgroundResource(R.layout.imagepanelred);
		}
	}

	/**
	 * Chooses the radio state from the defect row. A non-null CompletedDate checks "inspected and
	 * completed" whether or not it was inspected; InspectedDate alone checks "inspected"; neither
	 * leaves both unchecked. The panel is hidden when the row's JobDefectID is null.
	 */
	private void setupInspection()
	{
		if (mInspectCompletedBtn == null || mInspectedBtn == null) return;
			
		LinearLayout pnl = (LinearLayout) findViewById(R.id.inspectionpnl);

		Cursor cur = Database.getInstance().jobDefect().getDefect(id);
		if (cur != null)
		{
			if (!cur.isNull(cur.getColumnIndex("InspectedDate")))
			{
				if (!cur.isNull(cur.getColumnIndex("CompletedDate")))
				{
					//Inspected and Completed
					mInspectCompletedBtn.setChecked(true);
				}
				else
					mInspectedBtn.setChecked(true);
			}
			else
			{
				if (!cur.isNull(cur.getColumnIndex("CompletedDate")))
					mInspectCompletedBtn.setChecked(true);
			}
			
			if (cur.isNull(cur.getColumnIndex("JobDefectID")))
				pnl.setVisibility(View.GONE);
			
			cur.close();
		}
	}

	/**
	 * Reloads the paths from the database each time and installs a new adapter, so the grid and
	 * the thumbnail always reflect the stored rows.
	 */
	private void setupGallery()
	{
		mPhotos.clear();
		Cursor cur = Database.getInstance().jobDefectPhoto().getByJobDefectID(id);
		if (cur != null)
		{
			cur.moveToFirst();
			while (!cur.isAfterLast())
			{
				mPhotos.add(cur.getString(cur.getColumnIndex("Path")));
				cur.moveToNext();
			}
			cur.close();
		}
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new GridViewAdapter(this, mPhotos));
		loadPicture();
	}

	private void setupSizeUnit()
	{
		Cursor cur = Database.getInstance().unitOfMeasure().getAll();
		// The activity manages this cursor, unlike the defect cursors elsewhere in the class,
		// which are closed by hand.
		startManagingCursor(cur);
		mSizeUnit.setSource(cur, "UnitOfMeasureDesc");
	}

	private void setupCategory()
	{
		Cursor cur = Database.getInstance().defectCategory().getDefectCategory();
		startManagingCursor(cur);
		mCategory.setSource(cur, "DefectCategoryDesc");
	}

	/**
	 * Finds the asset id in the job asset row when one is known, otherwise in the defect row, and
	 * converts it to the asset's primary id. If the cursor is null, AssetForm is opened with id 0.
	 */
	private void showAsset()
	{
		long primaryID = 0;
		
		if (jobAssetID != null)
		{
			Cursor cur = Database.getInstance().jobAsset().getJobAsset(jobAssetID);
			if (cur != null)
			{
				int assetID = cur.getInt(cur.getColumnIndex("AssetID"));
				primaryID = Database.getInstance().asset().getPrimaryID(assetID);
				cur.close();
			}

		}
		else
		{
			Cursor cur = Database.getInstance().jobDefect().getDefect(id);
			if (cur != null)
			{
				int assetID = cur.getInt(cur.getColumnIndex("AssetID"));
				primaryID = Database.getInstance().asset().getPrimaryID(assetID);
				cur.close();
			}
		}
		
		
		Intent intent = null;

		intent = new Intent(this, AssetForm.class);
		intent.putExtra("_id", primaryID);
		startActivityForResult(intent, 2);
	}

	/**
	 * Builds the row written by saveState and hashed by loadState. Text fields are stored as the
	 * strings typed, checkboxes as 1 or 0, and an empty risk picker sets both of its id columns to
	 * null. The spinners supply their selected item ids.
	 */
	private ContentValues getData()
	{
		ContentValues vals = new ContentValues();

		vals.put("DefectDesc", mDefectDesc.getText().toString());
		vals.put("Location", mLocation.getText().toString());
		vals.put("Comment", mComment.getText().toString());

		if (mCompletedDate.isDateNull())
			vals.putNull("CompletedDate");
		else
			vals.put("CompletedDate", MainLibrary.getStringDate(mCompletedDate.getDate()));

		vals.put("EstimatedHours", mEstimatedHours.getText().toString());
		vals.put("EstimatedCost", mEstimatedCost.getText().toString());

		if (mChargeRequired.isChecked())
			vals.put("ChargeRequired", 1);
		else
			vals.put("ChargeRequired", 0);

		vals.put("RepairRequiredYear", mRepairRequiredYear.getText().toString());
		vals.put("DefectCause", mDefectCause.getText().toString());
		
		if (mRisk.isNull())
		{
			vals.putNull("ProbabilityID");
			vals.putNull("ConsequenceID");
		}
		else
		{
			vals.put("ProbabilityID", mRisk.getProbabilityID());
			vals.put("ConsequenceID", mRisk.getConsequenceID());
		}

		if (mResidualRisk.isNull())
		{
			vals.putNull("ResidualProbabilityID");
			vals.putNull("ResidualConsequenceID");
		}
		else
		{
			vals.put("ResidualProbabilityID", mResidualRisk.getProbabilityID());
			vals.put("ResidualConsequenceID", mResidualRisk.getConsequenceID());
		}
		
		vals.put("Size", mSize.getText().toString());
		vals.put("SizeUnitOfMeasureID", mSizeUnit.getSelectedItemId());
		vals.put("DefectCategoryID", mCategory.getSelectedItemId());

		if (mPermitRequired.isChecked())
			vals.put("PermitRequired", 1);
		else
			vals.put("PermitRequired", 0);

		return vals;
	}

	/**
	 * Does nothing when id is null. A null CompletedDate leaves the picker as it is rather than
	 * clearing it.
	 */
	private void loadState()
	{
		if (id != null)
		{
			Cursor cur = Database.getInstance().jobDefect().getDefect(id);
			if (cur != null)
			{
				mJobID.setText(cur.getString(cur.getColumnIndex("JobID")));
				Date dt = MainLibrary.convertDate(cur.getString(cur.getColumnIndex("DefectDate")));
				mDefectDate.setText(MainLibrary.formatDate(dt) + " " + MainLibrary.formatTime(dt));
				mDefectDesc.setText(cur.getString(cur.getColumnIndex("DefectDesc")));
				mLocation.setText(cur.getString(cur.getColumnIndex("Location")));
				mComment.setText(cur.getString(cur.getColumnIndex("Comment")));

				if (!cur.isNull(cur.getColumnIndex("CompletedDate")))
					mCompletedDate.setDate(MainLibrary.convertDate(cur.getString(cur.getColumnIndex("CompletedDate"))));

				mEstimatedHours.setText(cur.getString(cur.getColumnIndex("EstimatedHours")));
				mEstimatedCost.setText(cur.getString(cur.getColumnIndex("EstimatedCost")));
				mChargeRequired.setChecked(cur.getInt(cur.getColumnIndex("ChargeRequired")) == 1 ? true : false);
				mRepairRequiredYear.setText(cur.getString(cur.getColumnIndex("RepairRequiredYear")));
				mDefectCause.setText(cur.getString(cur.getColumnIndex("DefectCause")));

				mSize.setText(cur.getString(cur.getColumnIndex("Size")));
				mPermitRequired.setChecked(cur.getInt(cur.getColumnIndex("PermitRequired")) == 1 ? true : false);

				// Any missing or null risk, unit or category value throws here, and the empty
				// catch skips only that one selection, so the others are still applied.
				try
				{
					mRisk.setSelection(cur.getInt(cur.getColumnIndex("ProbabilityID")),cur.getInt(cur.getColumnIndex("ConsequenceID")));
				}
				catch (Exception ex)
				{
				}
				try
				{
					mResidualRisk.setSelection(cur.getInt(cur.getColumnIndex("ResidualProbabilityID")),cur.getInt(cur.getColumnIndex("ResidualConsequenceID")));
				}
				catch (Exception ex)
				{
				}
				try
				{
					mSizeUnit.setSelection(cur.getInt(cur.getColumnIndex("SizeUnitOfMeasureID")));
				}
				catch (Exception ex)
				{
				}
				try
				{
					mCategory.setSelection(cur.getInt(cur.getColumnIndex("DefectCategoryID")));
				}
				catch (Exception ex)
				{
				}
				cur.close();
			}

			// Snapshot of the loaded values, used to detect edits on save
			hashCode = getData().hashCode();
		}
	}

	/**
	 * Every call writes the row, but the job is flagged for upload only when the fields differ
	 * from the last load. Loading and then pausing without edits gives the same hash, so the job
	 * is not flagged.
	 */
	private void saveState()
	{
		if (id != null)
		{
			ContentValues data = getData();
			Database.getInstance().jobDefect().update(id, data);
			if (data.hashCode() != hashCode)
			{
				int jobID;
				if (jobAssetID != null)
				{
					jobID = Database.getInstance().jobAsset().getJobID(jobAssetID);
				}
				else
				{
					jobID = Database.getInstance().job().getPrimaryID(Database.getInstance().jobDefect().getJobID(id));
				}
				Database.getInstance().job().setUpload(jobID);
			}
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The edits are written before the process can be reclaimed; only the ids go into the
		// bundle, and the fields are reloaded from the database.
		saveState();
		outState.putSerializable("_id", id);
		if (jobAssetID != null) outState.putSerializable(String.format("%s%s", "JobAsset", "_id"), jobAssetID);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		id = (Long) state.getSerializable("_id");
		if (jobAssetID != null) jobAssetID = (Long) state.getSerializable(String.format("%s%s", "JobAsset", "_id"));
		loadState();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume means that returning from CameraView or AssetForm shows what
		// is stored, and the hash snapshot starts again from that state.
		loadState();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Persists edits on every exit path, including the finish calls made by the buttons and
		// the radio handlers.
		saveState();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
		case MENU_DELETE_PHOTO:
			// The menu position indexes mPhotos. The database row is removed by path before the
			// file is deleted, and then the grid and thumbnail are rebuilt.
			String path = mPhotos.elementAt(info.position);
			Database.getInstance().jobDefectPhoto().deleteByPath(path);
			File file = new File(path);
			if (file.exists()) file.delete();
			setupGallery();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * None of the button branches saves directly; each relies on the onPause that follows finish
	 * or the launch of another activity.
	 */
	public void onClick(View v)
	{
		if (v == mSaveBtn)
		{
			setResult(RESULT_OK);
			finish();
		}
		else if (v == mNewBtn)
		{
			// Tapping New on the photo page does the same as the camera button: it opens
			// CameraView with the defect id under "ID" and request code 10.
			String m = MENUS[menu.selected];
			if (m.equalsIgnoreCase("PHOTO"))
			{
				Intent intent = null;
				intent = new Intent(this, CameraView.class);
				intent.putExtra("ID", id);
				startActivityForResult(intent, 10);
			}
		}
		else if (v == mCameraBtn)
		{
			Intent intent = null;
			intent = new Intent(this, CameraView.class);
			intent.putExtra("ID", id);
			startActivityForResult(intent, 10);
		}
		else if (v == mCompleteBtn)
		{
			// Only the picker is set here. The completed date reaches the database through the
			// saveState run by onPause.
			mCompletedDate.setDate(MainLibrary.getCurrentDateTime());
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10)
		{
			if (resultCode == RESULT_OK)
			{
				// The "filename" extra is a full path; its last part is stored as the name and the
				// whole path as the location. The defect id is taken from the result's "ID" extra
				// and passed as an int.
				File file = new File(data.getStringExtra("filename"));
				Long jobdefectID = data.getLongExtra("ID", 0);
				Database.getInstance().jobDefectPhoto().create(jobdefectID.intValue(), file.getName(), data.getStringExtra("filename"), 1);
				
				int jobID;
				if (jobAssetID != null)
				{
					jobID = Database.getInstance().jobAsset().getJobID(jobAssetID);
				}
				else
				{
					jobID = Database.getInstance().job().getPrimaryID(Database.getInstance().jobDefect().getJobID(id));
				}
				// A new photo always marks the job for upload, whether or not the fields changed.
				Database.getInstance().job().setUpload(jobID);

				setupGallery();
			}
		}
	}

	/**
	 * Passes each event to the detector before normal dispatch, so flings are seen even over child
	 * views that consume touches. The detector's return value is ignored.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	/**
	 * A swipe counts as a page change only if the vertical drift is under 100, the horizontal
	 * travel is over 170 and the horizontal speed is over 200. For example, going from x=400 to
	 * x=200 travels 200 leftward and shows the next page. Any exception is swallowed, and the
	 * method always returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		try
		{
			if (Math.abs(e1.getY() - e2.getY()) < 100)
			{
				if (e1.getX() - e2.getX() > 170 && (Math.abs(velocityX) > 200))
				{
					CustomViewFlipper vf = (CustomViewFlipper) findViewById(R.id.tabview);

					vf.setInAnimation(MainLibrary.inFromRightAnimation());
					vf.setOutAnimation(MainLibrary.outToLeftAnimation());
					vf.showNext();
					// The index is moved before changeView wraps it. With two pages, a next-fling
					// from page 1 gives 2, which changeView wraps to 0, matching the flipper
					// wrapping to its first child.
					menu.selected++;
					changeView();
				}
				else if (e2.getX() - e1.getX() > 170 && (Math.abs(velocityX) > 200))
				{
					CustomViewFlipper vf = (CustomViewFlipper) findViewById(R.id.tabview);

					vf.setInAnimation(MainLibrary.inFromLeftAnimation());
					vf.setOutAnimation(MainLibrary.outToRightAnimation());
					vf.showPrevious();
					menu.selected--;
					changeView();
				}
			}
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Keeps menu.selected within the menu list: -1 becomes count - 1, and count becomes 0. It then
	 * redraws the list so the highlighted entry follows the page.
	 */
	private void changeView()
	{
		ListView lv = (ListView) findViewById(R.id.menu);
		if (menu.selected < 0)
		{
			menu.selected = lv.getCount() - 1;
		}
		else if (menu.selected >= lv.getCount())
		{
			menu.selected = 0;
		}
		lv.invalidateViews();
		lv.setSelection(menu.selected);
	}

	public void onLongPress(MotionEvent e)
	{

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{

	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

}
