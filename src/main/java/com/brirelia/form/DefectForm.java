/*
 * Edits one survey defect record: the defect id and job id come from the saved bundle or the
 * launching intent, the pick lists are filled from database cursors for the job's building, survey
 * and cost set, and the row is loaded in onResume and written back in onPause. The form has two
 * tabs, detail and photo, shown by a view flipper; the tab list and horizontal flings both move
 * between them through the shared menu.selected index. Photos come back from the camera and sketch
 * activities under request codes 8 and 17, are recorded in the photo table, and the gallery is
 * rebuilt. A saved form whose values differ from the snapshot taken at load marks the job for
 * upload.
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
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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
import com.brirelia.SketchView;
import com.brirelia.adapter.GridViewAdapter;
import com.brirelia.adapter.MenuAdapter;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomCostPicker;
import com.brirelia.widget.CustomDatePicker;
import com.brirelia.widget.CustomRiskPicker;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.CustomViewFlipper;
import com.brirelia.widget.OnItemSelectedListener;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * One object serves as the click listener for every button and as the gesture listener that
 * dispatchTouchEvent feeds, so onClick tells buttons apart by identity.
 */
public class DefectForm extends Activity implements
		View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Row id of the defect being edited; while it is null, loadState and saveState do nothing.
	 */
	private Long id;
	/**
	 * Job of the defect; the building, survey, cost set and risk matrix lookups all use it, and
	 * the job is marked for upload through it.
	 */
	private Long jobID;
	
	/**
	 * Tab labels; an index into this array is both menu.selected and the flipper child index, so
	 * the order must match the flipper's children in the layout.
	 */
	private static final String[] MENUS = {"Detail", "Photo"};
	
	/**
	 * Gets every touch from dispatchTouchEvent and reports flings to onFling.
	 */
	private GestureDetector detector;
	
    /**
     * Item ids for the gallery context menu, handled in onContextItemSelected.
     */
    private static final int MENU_DELETE_PHOTO = Menu.FIRST;
    private static final int MENU_EDIT_PHOTO = Menu.FIRST + 1;
    
    private ImageView mDefectPhoto;
    private TextView mJobID;
    private TextView mDefectDate;
    private EditText mDefectDesc;
    private CustomSpinner mAsset;
    private CustomSpinner mLevel;
    private CustomSpinner mRoom;
    private EditText mLocation;
    private CustomRiskPicker mRisk;
    private CustomRiskPicker mResidualRisk;
    private EditText mComment;
    private CustomDatePicker mCompletedDate;
    private EditText mEstimatedHours;
    private CheckBox mChargeRequired;
    private EditText mEstimatedCost;
    private EditText mRepairRequiredYear;
    private EditText mDefectCause;
    private EditText mSize;
    private CustomSpinner mSizeUnit;
    private CustomSpinner mCategory;
    private CustomCostPicker mCostItem;
    private TextView mTotalCost;
    private CheckBox mPermitRequired;
    private RadioButton mStandardRectificationBtn;
    private RadioButton mMoreInvestigationBtn;

    /**
     * Photo file paths in the order the photo table returns them; a grid position is an index into
     * this vector for both the click and the context menu handlers.
     */
    private Vector<String> mPhotos;
    
    private Button mSaveBtn;
    private Button mNewBtn;
    
    /**
     * Adapter of the tab list; its selected field is the current tab, read and written by the list
     * click, fling and New button code.
     */
    private MenuAdapter menu;

    private Button mCompleteBtn;
	private Button mCameraBtn;
    private Button mSketchBtn;

    /**
     * Hash of getData() taken at the end of loadState; saveState compares the current hash with
     * it, so equal values (an untouched form) give an equal hash and do not mark the job.
     */
    private int hashCode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up order: layout and orientation, toolbar buttons, tab list, gallery grid, ids,
        // field views and listeners, pick list sources, then settings and the gesture detector;
        // the record's values are not loaded until onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defect_form);
        
        // The lock defaults on; a stored type other than portrait gives landscape.
        if(Database.getInstance().setting().getBoolean("OrientationLock", true))
        {
	        if(Database.getInstance().setting().getInt("OrientationType", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 
	        		== ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        else
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        	
    	TextView title = (TextView) findViewById(R.id.title);
    	title.setText("SURVEY DEFECT");

    	// The toolbar's back button is reused as Save, which only finishes; the data is written by
    	// saveState from onPause.
    	mSaveBtn = (Button) findViewById(R.id.btn_back);
    	mSaveBtn.setVisibility(View.VISIBLE);
    	mSaveBtn.setText("Save");
    	mSaveBtn.setOnClickListener(this);

    	mNewBtn = (Button) findViewById(R.id.btn_new);
    	mNewBtn.setOnClickListener(this);
    	
    	LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
    	// Created in code and added at index 0 so it is the first toolbar button.
    	mSketchBtn = new Button(this);
        mSketchBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pencil, 0, 0, 0);
    	mSketchBtn.setOnClickListener(this);
    	toolbar.addView(mSketchBtn, 0);
    	MainLibrary.AdjustToolbarButton(mSketchBtn);

    	mCameraBtn = (Button) findViewById(R.id.btn_camera);
    	mCameraBtn.setOnClickListener(this);

    	mCompleteBtn = (Button) findViewById(R.id.btn_complete);
    	mCompleteBtn.setOnClickListener(this);

    	ListView lv = (ListView) findViewById(R.id.defectmenu);
    	
    	menu = new MenuAdapter(MENUS);
    	lv.setAdapter(menu);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The slide direction comes from comparing the tapped position with the current
				// tab: going from 0 to 1 slides the new view in from the right.
				CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.defecttabview);
				
				if(position != menu.selected){
					if(position > menu.selected)
					{
						flipper.setInAnimation(MainLibrary.inFromRightAnimation());
						flipper.setOutAnimation(MainLibrary.outToLeftAnimation());
					}
					else
					{
						flipper.setInAnimation(MainLibrary.inFromLeftAnimation());
						flipper.setOutAnimation(MainLibrary.outToRightAnimation());
					}

					// selected is updated before setDisplayedChild and setNewButtonVisible, which
					// both read it; invalidateViews redraws the highlight.
					menu.selected = position;
					flipper.setDisplayedChild(menu.selected);
					setNewButtonVisible();
					((ListView) findViewById(R.id.defectmenu)).invalidateViews();
				}
			}});
    	
    	// Must exist before setupGallery and before any grid click.
    	mPhotos = new Vector<String>();

    	GridView gridView = (GridView) findViewById(R.id.gridview);
        
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
        		ApplicationLibrary.getInstance().showImage(mPhotos.elementAt(position));
			}});

    	gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
            	menu.setHeaderTitle("Photo");
                // Delete comes first in the menu, then edit; both use the long-pressed grid
                // position.
                menu.add(0, MENU_DELETE_PHOTO, 0, R.string.menu_delete);
                menu.add(1, MENU_EDIT_PHOTO, 1, R.string.menu_edit);
            }});
    	
        // Runs only once menu exists, because it reads menu.selected.
        setNewButtonVisible();

    	// The bundle is checked first so a recreated activity keeps its ids; otherwise both come
    	// from the intent, where getLong gives 0 for a missing key, and with no extras both stay
    	// null.
    	id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
    	
        if (id == null) {
    	    Bundle extras = getIntent().getExtras();            
			if(extras != null) {
				id = extras.getLong("_id");
				jobID = extras.getLong("JobID");
			}
    	}
        else
        	jobID = (Long) savedInstanceState.getSerializable("JobID");
        
        mJobID = (TextView) findViewById(R.id.jobid);
        mDefectDate = (TextView) findViewById(R.id.defectdate);
    	mChargeRequired = (CheckBox) findViewById(R.id.chargerequired);
    	mDefectDesc = (EditText) findViewById(R.id.defectdesc);
    	mAsset = (CustomSpinner) findViewById(R.id.defectasset);
    	mLevel = (CustomSpinner) findViewById(R.id.level);
    	mRoom = (CustomSpinner) findViewById(R.id.room);
    	mLocation = (EditText) findViewById(R.id.location);
    	mRisk = (CustomRiskPicker) findViewById(R.id.risk);
    	mResidualRisk = (CustomRiskPicker) findViewById(R.id.residualrisk);
    	mComment = (EditText) findViewById(R.id.comment);
    	mCompletedDate = (CustomDatePicker) findViewById(R.id.completeddate);
    	mEstimatedHours = (EditText) findViewById(R.id.estimatedhours);
    	mEstimatedCost = (EditText) findViewById(R.id.estimatedcost);
    	mRepairRequiredYear = (EditText) findViewById(R.id.repairrequiredyear);
    	mDefectCause = (EditText) findViewById(R.id.defectcause);
    	mSize = (EditText) findViewById(R.id.defectsize);
    	mSizeUnit = (CustomSpinner) findViewById(R.id.defectsizeunit);
    	mCategory = (CustomSpinner) findViewById(R.id.category);
    	mCostItem = (CustomCostPicker) findViewById(R.id.costitem);
    	mTotalCost = (TextView) findViewById(R.id.totalcost);
    	mPermitRequired = (CheckBox) findViewById(R.id.permitrequired);
    	mDefectPhoto = (ImageView) findViewById(R.id.defectphoto);
    	
    	mStandardRectificationBtn = (RadioButton) findViewById(R.id.standardrectificationbtn);
    	// Choosing either option replaces the whole comment with that option's fixed text,
    	// discarding anything typed.
    	mStandardRectificationBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		mComment.setText("Standard Rectification");
			}});

    	mMoreInvestigationBtn = (RadioButton) findViewById(R.id.moreinvestigationbtn);
    	mMoreInvestigationBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		mComment.setText("More Investigation");
			}});
    	
		// A new level reloads the rooms for it, then the assets; the order matters because
		// setupAsset reads the room selection.
		mLevel.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void OnItemSelect(View v, int selectedID) {
				setupSiteBuildingLevelRoom(selectedID);
				setupAsset();
			}});
		
		mRoom.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void OnItemSelect(View v, int selectedID) {
				setupAsset();
			}
			});
		
		// Total cost is size times the cost price of the selected item, to two decimals: size 2.5
		// at price 40 shows 100.00; a blank size counts as 0. Returning false lets the editor's
		// own action still run.
		mSize.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				int id = mCostItem.getSelectedItemId();
				
				double size = 0;
				if(mSize.getText().toString().trim().length() > 0)
					size = Double.parseDouble(mSize.getText().toString());
				
				double pricing = Database.getInstance().surveyDefectCostItem().getCostPrice(id);
				mTotalCost.setText(String.format("%.2f", size * pricing));
				
				return false;
			}});

		// The picker gets the job's cost set before its listener is attached and before loadState
		// selects an item.
		mCostItem.setSurveyDefectCostID(Database.getInstance().job().getSurveyDefectCostID(jobID));
		mCostItem.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void OnItemSelect(View v, int selectedID) {
				
				double size = 0;
				if(mSize.getText().toString().trim().length() > 0)
					size = Double.parseDouble(mSize.getText().toString());
				
				// The price is looked up by the selected item id, as in the size editor.
				double pricing = Database.getInstance().surveyDefectCostItem().getCostPrice(selectedID);
				mTotalCost.setText(String.format("%.2f", size * pricing));
			}});		
		
		// Assets are loaded before any level or room is chosen; setupSiteBuildingLevel then fills
		// levels and, for a building with none, loads rooms for level 0.
		setupAsset();
		setupSizeUnit();
		setupCategory();
		
		int buildingID = Database.getInstance().job().getBuildingID(jobID);
		setupSiteBuildingLevel(buildingID);
		setupGallery();
	    
		// Both risk pickers share the job's matrix type, so risk and residual risk are scored on
		// the same scale.
		int riskType = Database.getInstance().job().getMatrixTypeID(jobID);
		mRisk.setMatrixType(riskType);
    	mResidualRisk.setMatrixType(riskType);
    	
    	// Runs after every view is found because it hides their panels.
    	applySetting();
    	
		detector = new GestureDetector(this, this);
    }

	/**
	 * Each setting defaults to true, so a panel is shown unless its setting is stored as false;
	 * GONE removes it from the layout. Hidden fields are still read by getData and written on
	 * save.
	 */
	private void applySetting() {
        if(!Database.getInstance().setting().getBoolean("ShowDefectLevel", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_level);
        	layout.setVisibility(View.GONE);
        }
    	
        if(!Database.getInstance().setting().getBoolean("ShowDefectRoom", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_room);
        	layout.setVisibility(View.GONE);
        }

        if(!Database.getInstance().setting().getBoolean("ShowDefectAsset", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_defectasset);
        	layout.setVisibility(View.GONE);
        }

        if(!Database.getInstance().setting().getBoolean("ShowDefectRisk", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_risk);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowRiskResidual", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_riskresidual);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectCompletedDate", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_completeddate);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectCost", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_cost);
        	layout.setVisibility(View.GONE);
        }
        
        if(!Database.getInstance().setting().getBoolean("ShowDefectHour", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_hour);
        	layout.setVisibility(View.GONE);
        }

        if(!Database.getInstance().setting().getBoolean("ShowDefectRequiredYear", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_requiredyear);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectCharge", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_charge);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectCause", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_cause);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectSize", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_size);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectCategory", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_catetory);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectCostItem", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_costitem);
        	layout.setVisibility(View.GONE);
        }
        if(!Database.getInstance().setting().getBoolean("ShowDefectPermit", true))
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.pnl_permit);
        	layout.setVisibility(View.GONE);
        }
	}

	/**
	 * Skipped without a job; the asset list is filtered by the job's building and the current
	 * level and room selections, and the activity manages the cursor's life.
	 */
	private void setupAsset() {
		if(jobID != null)
		{
			int siteBuildingID = Database.getInstance().job().getBuildingID(jobID);
			Cursor c = Database.getInstance().asset().getAssetListByLocation(siteBuildingID, mLevel.getSelectedItemId(), mRoom.getSelectedItemId());
		    startManagingCursor(c);
		    mAsset.setSource(c, "AssetName");
		}
	}

    /**
     * Fills the levels of a building; when it has none, the room list is loaded for level 0 so the
     * room spinner still has a source.
     */
    private void setupSiteBuildingLevel(int id){
    	Cursor c = Database.getInstance().level().getByBuilding(id);
        startManagingCursor(c);
        mLevel.setSource(c, "LevelDesc");
        
        if(c.getCount() == 0)
        {
        	setupSiteBuildingLevelRoom(0);
        }
	}
    
	private void setupSiteBuildingLevelRoom(int id){
		Cursor c = Database.getInstance().room().getByLevel(id);
        startManagingCursor(c);
        mRoom.setSource(c, "RoomDesc");
	}

	private void setupSizeUnit(){
		Cursor c = Database.getInstance().unitOfMeasure().getAll();
	    startManagingCursor(c);
	    mSizeUnit.setSource(c, "UnitOfMeasureDesc");
	}

	/**
	 * Only categories of the job's survey are offered.
	 */
	private void setupCategory(){
		int surveyID = Database.getInstance().job().getSurveyID(jobID);
		Cursor c = Database.getInstance().surveyDefectCategory().getDefectCategory(surveyID);
	    startManagingCursor(c);
	    mCategory.setSource(c, "SurveyDefectCategoryDesc");
	}
	
	/**
	 * Shows New when the current tab label is Defect or Photo and hides it otherwise; with the
	 * labels in MENUS this shows it only on the Photo tab.
	 */
	private void setNewButtonVisible(){
		boolean isPhoto = MENUS[menu.selected].equalsIgnoreCase("PHOTO");
		
		if(MENUS[menu.selected].equalsIgnoreCase("DEFECT") || isPhoto)
			mNewBtn.setVisibility(View.VISIBLE);
		else
			mNewBtn.setVisibility(View.GONE);
	}

	/**
	 * Shows the first photo as a thumbnail with a green panel, or no image with a red panel when
	 * there are no photos.
	 */
	private void loadPicture(){
		if (mPhotos != null && mPhotos.size() > 0) {
        	String path = mPhotos.elementAt(0);

    		BitmapFactory.Options options = new BitmapFactory.Options();
    	    // The sample size scales decoding to about 200 pixels so a full camera image is not
    	    // loaded into memory.
    	    options.inSampleSize = MainLibrary.calculateSampleSize(200, path);
    	    
        	Bitmap bmImg = BitmapFactory.decodeFile(path, options);
        	mDefectPhoto.setImageBitmap(bmImg);
        	
        	mDefectPhoto.setBackgroundResource(R.layout.imagepanelgreen);
		}
		else
		{
        	mDefectPhoto.setImageBitmap(null);
        	mDefectPhoto.setBackgroundResource(R.layout.imagepanelred);
		}
	}
	
	/**
	 * Camera and New on the Photo tab both open the camera under code 8; Sketch opens a blank
	 * sketch under code 17, with no file or id extras.
	 */
	@Override
	public void onClick(View view) {
		if (view == mSaveBtn) {
			finish();
		} else if (view == mNewBtn) {
			boolean isPhoto = MENUS[menu.selected].equalsIgnoreCase("PHOTO");
			if(isPhoto){
				// 8: camera photo request
				startActivityForResult(new Intent(this, CameraView.class), 8);
			}
		} else if (view == mCameraBtn) {
			startActivityForResult(new Intent(this, CameraView.class), 8);
		} else if (view == mSketchBtn) {
			// 17: sketch request
			startActivityForResult(new Intent(this, SketchView.class), 17);
		} else if (view == mCompleteBtn) {
	    	// The date is only in the picker here; onPause writes it when finish leaves the
	    	// activity.
	    	mCompletedDate.setDate(MainLibrary.getCurrentDateTime());
	    	setResult(RESULT_OK);
			finish();
		}
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed grid position, an index into mPhotos.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
	        case MENU_DELETE_PHOTO: {
	        	String path = mPhotos.elementAt(info.position);
	        	
	        	// The database row goes first, then the file if present, then the gallery is
	        	// rebuilt so the grid and the thumbnail drop the photo.
	        	Database.getInstance().surveyphoto().deleteByPath(path);
				File file = new File(path);
				if(file.exists()){
					file.delete();
				}
				setupGallery();
	            return true;
	        }
	        case MENU_EDIT_PHOTO: {
        		String path = mPhotos.elementAt(info.position);
	        	
        		Intent intent = new Intent(this, SketchView.class);
	    		// The adapter's item id travels with the path; onActivityResult uses a non-zero id
	    		// to tell an edited photo from a new sketch.
	    		intent.putExtra("filename", path);
	    		intent.putExtra("id", info.id);
	            startActivityForResult(intent, 17);
	            return true;
	        }
        }
        
        return super.onContextItemSelected(item);
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// The form is written to the database before the ids are stored; the ids go in as
    	// Serializable so a null id survives.
    	saveState();
		outState.putSerializable("_id", id);
		outState.putSerializable("JobID", jobID);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// loadState runs here and again in onResume, which follows.
		id = (Long)savedInstanceState.getSerializable("_id");
		jobID = (Long)savedInstanceState.getSerializable("JobID");
		loadState();
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the form after the camera or sketch activity
        // returns.
        loadState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every exit from the foreground writes the form, which is how Save and Complete persist
        // data.
        saveState();
    }
    
    private void saveState()
    {
        // Without an id nothing is written; otherwise every field is updated, and the job is
        // marked for upload only when the values' hash differs from the one loadState took.
        if (id != null) {
			ContentValues values = getData();
			Database.getInstance().surveydefect().update(id, values);

			if(values.hashCode() != hashCode)
				Database.getInstance().job().setUploadByJobID(jobID);
		}
    }
    
    /**
     * Builds the column values from the widgets: spinner ids cast to int, text fields stored as
     * typed with blanks as empty strings, and check boxes as 1 or 0.
     */
    private ContentValues getData()
    {
    	ContentValues values = new ContentValues();
		values.put("DefectDesc", mDefectDesc.getText().toString());
		values.put("AssetID", (int) mAsset.getSelectedItemId());
		values.put("LevelID", (int) mLevel.getSelectedItemId());
		values.put("RoomID", (int) mRoom.getSelectedItemId());
		values.put("Location", mLocation.getText().toString());
		
		// Probability and consequence are both null or both set, so a risk is never half stored.
		if(mRisk.isNull()){
			values.putNull("ProbabilityID");
			values.putNull("ConsequenceID");
		} else {
			values.put("ProbabilityID", mRisk.getProbabilityID());
			values.put("ConsequenceID", mRisk.getConsequenceID());
		}
		
		if(mResidualRisk.isNull()){
			values.putNull("ResidualProbabilityID");
			values.putNull("ResidualConsequenceID");
		} else {
			values.put("ResidualProbabilityID", mResidualRisk.getProbabilityID());
			values.put("ResidualConsequenceID", mResidualRisk.getConsequenceID());
		}
		
		values.put("Comment", mComment.getText().toString());
		
		if(mCompletedDate.isDateNull())
			values.putNull("CompletedDate");
		else
			values.put("CompletedDate", MainLibrary.getStringDate(mCompletedDate.getDate()));

		values.put("EstimatedHours", mEstimatedHours.getText().toString());
		if(mChargeRequired.isChecked())
			values.put("ChargeRequired", 1);
		else
			values.put("ChargeRequired", 0);
		values.put("EstimatedCost", mEstimatedCost.getText().toString());
		values.put("RepairRequiredYear", mRepairRequiredYear.getText().toString());
		values.put("DefectCause", mDefectCause.getText().toString());
		values.put("Size", mSize.getText().toString());
		values.put("SizeUnitOfMeasureID", (int) mSizeUnit.getSelectedItemId());
		values.put("DefectCategoryID", (int) mCategory.getSelectedItemId());

		// An empty cost picker stores null, not an item id.
		if(mCostItem.isNull())
			values.putNull("SurveyDefectCostItemID");
		else
			values.put("SurveyDefectCostItemID", (int) mCostItem.getSelectedItemId());

		if(mPermitRequired.isChecked())
			values.put("PermitRequired", 1);
		else
			values.put("PermitRequired", 0);
		
		return values;
    }

	/**
	 * Reads the defect row into the widgets, then retakes the hash snapshot from them.
	 */
	private void loadState() {
		if (id != null) {
			Cursor c = Database.getInstance().surveydefect().getDefect(id);
			if (c != null) {
				
				mJobID.setText(c.getString(c.getColumnIndex("JobID")));
				Date convert = MainLibrary.convertDate(c.getString(c.getColumnIndex("DefectDate")));
				// The defect date is shown as a date followed by a time.
				mDefectDate.setText(MainLibrary.formatDate(convert) + " " + MainLibrary.formatTime(convert));
				
				mDefectDesc.setText(c.getString(c.getColumnIndex("DefectDesc")));
				mLocation.setText(c.getString(c.getColumnIndex("Location")));
				mComment.setText(c.getString(c.getColumnIndex("Comment")));

				// A null completed date leaves the picker as it is.
				if(!c.isNull(c.getColumnIndex("CompletedDate")))
					mCompletedDate.setDate(MainLibrary.convertDate(c.getString(c.getColumnIndex("CompletedDate"))));
				
				mEstimatedHours.setText(c.getString(c.getColumnIndex("EstimatedHours")));
				mChargeRequired.setChecked(c.getInt(c.getColumnIndex("ChargeRequired")) == 1);
				mEstimatedCost.setText(c.getString(c.getColumnIndex("EstimatedCost")));
				mRepairRequiredYear.setText(c.getString(c.getColumnIndex("RepairRequiredYear")));
				mDefectCause.setText(c.getString(c.getColumnIndex("DefectCause")));
				mSize.setText(c.getString(c.getColumnIndex("Size")));
				mPermitRequired.setChecked(c.getInt(c.getColumnIndex("PermitRequired")) == 1);

				// Selections follow the level, room, asset order of the pick lists; an exception
				// here skips the remaining selections, but the cursor is still closed and the
				// snapshot still taken.
				try{
					mLevel.setSelection(c.getInt(c.getColumnIndex("LevelID")));
					mRoom.setSelection(c.getInt(c.getColumnIndex("RoomID")));
					mAsset.setSelection(c.getInt(c.getColumnIndex("AssetID")));
					
					mRisk.setSelection(c.getInt(c.getColumnIndex("ProbabilityID")), c.getInt(c.getColumnIndex("ConsequenceID")));
					mResidualRisk.setSelection(c.getInt(c.getColumnIndex("ResidualProbabilityID")), c.getInt(c.getColumnIndex("ResidualConsequenceID")));
    				mSizeUnit.setSelection(c.getInt(c.getColumnIndex("SizeUnitOfMeasureID")));
    				mCategory.setSelection(c.getInt(c.getColumnIndex("DefectCategoryID")));
	    			mCostItem.setSelection(c.getInt(c.getColumnIndex("SurveyDefectCostItemID")), true);
				}
				catch(Exception e)
				{
				}
				
				c.close();
			}
			// Taken from getData after loading, so the snapshot matches exactly what saveState
			// will read from an untouched form.
			hashCode = getData().hashCode();
		}
	}

	/**
	 * Rebuilds mPhotos from the PicturePath of each photo row of this defect, gives the grid a new
	 * adapter and refreshes the thumbnail; a null cursor leaves the list empty and the panel red.
	 */
	private void setupGallery() {
		mPhotos.clear();

		Cursor c = Database.getInstance().surveyphoto().getDefectPhoto(id);
		if (c != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop does not
			// run.
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String fname = c.getString(c.getColumnIndex("PicturePath"));
				mPhotos.add(fname);

				c.moveToNext();
			}
			
			c.close();
		}
		
    	GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new GridViewAdapter(this, mPhotos));
        
        loadPicture();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than OK, and any other request code, change nothing.
        switch(requestCode) {
        case 17:
	        if (resultCode == RESULT_OK) {
				// Sketch results count only if the returned file exists.
				File file = new File(data.getStringExtra("filename"));
				if(file.exists()){
					// a sketch of an existing photo comes back with its id, a new sketch without one
					if(data.getLongExtra("id", 0L) == 0L) {
						// This local id is the job survey id; this.id is still the defect id.
						int id = Database.getInstance().surveydefect().getJobSurveyID(this.id);
						Database.getInstance().surveyphoto().createDefectPhoto(id, (int) this.id.longValue(), data.getStringExtra("filename"), 1);
					} else {
						Database.getInstance().surveyphoto().setUpload(data.getStringExtra("filename"));
					}
					Database.getInstance().job().setUploadByJobID(jobID);
					setupGallery();
				}
	        }
	        break;
        case 8:
	        if (resultCode == RESULT_OK) {
	        	// A camera result always makes a new photo row for this defect, linked to the job
	        	// survey id.
	        	int id = Database.getInstance().surveydefect().getJobSurveyID(this.id);
	        	Database.getInstance().surveyphoto().createDefectPhoto(id, (int) this.id.longValue(), data.getStringExtra("filename"), 1);
				Database.getInstance().job().setUploadByJobID(jobID);
				setupGallery();
	        }
        }
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch reaches the detector before normal dispatch, so a fling is seen even over
		// child views; the detector's return value does not affect dispatch.
		detector.onTouchEvent(event);
		
		return super.dispatchTouchEvent(event);
	}

	private void changeView()
	{
		// Wraps the tab index: with two tabs, 2 becomes 0 and -1 becomes 1; the list is then
		// redrawn and scrolled to it.
		ListView lv = (ListView) findViewById(R.id.defectmenu);
		if(menu.selected < 0) menu.selected = lv.getCount() - 1;
		else if(menu.selected >= lv.getCount()) menu.selected = 0;
		
		lv.invalidateViews();
		lv.setSelection(menu.selected);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// A fling counts only when the vertical drift is under 100 pixels, the horizontal travel
		// over 170 and the horizontal speed over 200; any exception leaves the tab unchanged, and
		// false is always returned.
		try {
			if (Math.abs(e1.getY()-e2.getY())<100){
				// A move from x 400 to x 200 travels 200 leftward, past 170, and shows the next
				// tab.
				if(e1.getX()-e2.getX()>170 && Math.abs(velocityX)>200) {
					CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.defecttabview);
					
					flipper.setInAnimation(MainLibrary.inFromRightAnimation());
					flipper.setOutAnimation(MainLibrary.outToLeftAnimation());
					
					flipper.showNext();
					menu.selected++;
					changeView();
				} else if (e2.getX()-e1.getX()>170 && Math.abs(velocityX)>200) {
					CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.defecttabview);
					
					flipper.setInAnimation(MainLibrary.inFromLeftAnimation());
					flipper.setOutAnimation(MainLibrary.outToRightAnimation());
					
					flipper.showPrevious();
					menu.selected--;
					changeView();
				}
			} 
		}catch (Exception e) {
		}
		return false;
	}
	
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
