/*
 * Runs the editing screen for one job asset during maintenance. It loads the asset's details,
 * checklist, defects, attributes, job photos and comments from the Database singleton and shows
 * them as pages of a CustomViewFlipper, picked from a side menu list or by a horizontal swipe. The
 * current job asset is held in id, which the loaders read; Next and Previous replace it and reload
 * the pages. The pass, fail and no-access radio buttons write the result straight to the database,
 * and fail leads into defect selection, which creates job defect rows and opens JobDefectForm.
 * Results from the camera and defect screens return through onActivityResult, which stores photo
 * records and refreshes the result buttons.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.AssetAttributeAdapter;
import com.brirelia.adapter.AssetCommentAdapter;
import com.brirelia.adapter.GridViewAdapter;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomViewFlipper;
import com.brirelia.widget.MultiInputDialog;
import com.brirelia.widget.MultiSelectDialog;
import com.brirelia.widget.OnCloseDialogListener;
import com.brirelia.widget.OnInputChangedListener;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * Serves as its own click listener for the save, camera, clear and result buttons. It is also the
 * gesture listener fed from dispatchTouchEvent; of its gesture callbacks only onFling does any
 * work.
 */
public class MaintenanceForm extends Activity implements OnClickListener, OnGestureListener
{
	/**
	 * Context menu item id, used both when building the defect list's menu and when matching the
	 * choice in onContextItemSelected.
	 */
	private static final int MENU_DELETE = 1;
	/**
	 * Page titles in flipper order. An index into this array is both the flipper's child index and
	 * the value of menu.selected. setNewButtonVisible compares these exact texts
	 * case-insensitively, and the fail button jumps to index 2, so renaming or reordering an entry
	 * changes which page and buttons appear.
	 */
	private static final String[] MENUS = new String[] {"Detail","Asset Checklist","Defects","Asset Attribute","Job Photos","Comment"};
	
	/**
	 * Key of the job asset being shown. It is null only when neither the saved state nor any
	 * launch extras supplied it, and nextJobAsset and previousJobAsset replace it.
	 */
	private Long id;
	private RadioButton radioPass;
	private RadioButton radioFail;
	private RadioButton radioNoAccess;
	private Button mSaveBtn;
	private Button mClearBtn;
	private Button mNextBtn;
	private Button mPreviousBtn;
	private Button mCameraBtn;
	private Button mNewBtn;
	/**
	 * Side menu adapter whose public selected field records which page is showing. The menu click
	 * handler, the fail button, the next/previous handlers and onFling all write it.
	 */
	private MaintenanceMenuAdapter menu;
	private GestureDetector detector;
	/**
	 * Paths of the job's photos in cursor order. A position in the photo grid indexes this vector
	 * directly, so it must be refilled before the grid adapter is rebuilt.
	 */
	private Vector<String> mPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.maintenance_form);
        
        // Orientation is locked only when the OrientationLock setting is true, which is its
        // default. OrientationType 1, also the default, means portrait and any other value means
        // landscape.
        if (Database.getInstance().setting().getBoolean("OrientationLock",true))
		{
        	if (Database.getInstance().setting().getInt("OrientationType",1)==1)
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	else
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        
        // Created before any loader runs, because setupJobPhoto clears it and the grid adapter is
        // built over it.
        mPhotos = new Vector<String>();
        
        ((TextView)findViewById(R.id.title)).setText("MAINTENANCE");
        
        // The layout's back button is reused as Save; onClick finishes with RESULT_OK when it is
        // pressed.
        mSaveBtn = (Button)findViewById(R.id.btn_back);
        mSaveBtn.setVisibility(View.VISIBLE);
        mSaveBtn.setText("Save");
        mSaveBtn.setOnClickListener(this);

        // Each toolbar button is inserted at index 0, so the last one added ends up first. The
        // final order is Asset Detail, camera, add, Previous, Next, followed by whatever the
        // layout already held.
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
        mNextBtn = new Button(this);
        mNextBtn.setText("Next");
        mNextBtn.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v) {
				nextJobAsset();
			}});
        toolbar.addView(mNextBtn, 0);
        MainLibrary.AdjustToolbarButton(mNextBtn);

        mPreviousBtn = new Button(this);
        mPreviousBtn.setText("Previous");
        mPreviousBtn.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v) {
				previousJobAsset();
			}});
        toolbar.addView(mPreviousBtn, 0);
        MainLibrary.AdjustToolbarButton(mPreviousBtn);
        
        // The add button opens defect selection; setNewButtonVisible hides it on the attribute,
        // photo and comment pages.
        mNewBtn = new Button(this);
        mNewBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_add, 0, 0, 0);
        mNewBtn.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v) {
				showDefect();
			}});
        toolbar.addView(mNewBtn, 0);
        MainLibrary.AdjustToolbarButton(mNewBtn);
        
        mCameraBtn = new Button(this);
        mCameraBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_camera, 0, 0, 0);
        mCameraBtn.setOnClickListener(this);
        // Hidden at start because page 0 is Detail; only the Job Photos page shows it.
        mCameraBtn.setVisibility(View.GONE);
        toolbar.addView(mCameraBtn, 0);
        MainLibrary.AdjustToolbarButton(mCameraBtn);
        
        Button btnOpenAsset = new Button(this);
        btnOpenAsset.setText("Asset Detail");
        btnOpenAsset.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v) {
				showAsset();
			}});
        toolbar.addView(btnOpenAsset, 0);
        MainLibrary.AdjustToolbarButton(btnOpenAsset);

        radioPass = ((RadioButton) findViewById(R.id.radioPass));
		radioPass.setOnClickListener(this);

		radioFail = ((RadioButton) findViewById(R.id.radioFail));
		radioFail.setOnClickListener(this);
		
		radioNoAccess = ((RadioButton) findViewById(R.id.radioNoAccess));
		radioNoAccess.setOnClickListener(this);

        mClearBtn = (Button) findViewById(R.id.btn_clear);
        mClearBtn.setOnClickListener(this);
        
        ListView listMenu = (ListView) findViewById(R.id.menu);
        menu = new MaintenanceMenuAdapter(this, MENUS);
        listMenu.setAdapter(menu);
        // Clicking the page already shown does nothing. A higher position slides the new page in
        // from the right and a lower one from the left.
        listMenu.setOnItemClickListener(new OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
	            CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.tabview);
				if (position!=menu.selected)
				{
					if (position>menu.selected)
					{
			            flipper.setInAnimation(MainLibrary.inFromRightAnimation());
			            flipper.setOutAnimation(MainLibrary.outToLeftAnimation());
					}
					else
					{
			            flipper.setInAnimation(MainLibrary.inFromLeftAnimation());
			            flipper.setOutAnimation(MainLibrary.outToRightAnimation());
					}
					// selected is updated before invalidateViews, so getView paints the new row
					// highlighted, and before setNewButtonVisible, which reads it.
					menu.selected = position;
					flipper.setDisplayedChild(position);
					ListView list = (ListView) findViewById(R.id.menu);
					list.invalidateViews();
					setNewButtonVisible();
				}
			}});
        
        ListView listDefect = (ListView) findViewById(R.id.defectlist);
        // Long-pressing a defect row offers one delete item, headed by that defect's description.
        // info.id is the row's _id from the defect cursor.
        listDefect.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
        {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
			{
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				String headerTitle = Database.getInstance().jobDefect().getDefectDescription(info.id);
				menu.setHeaderTitle(headerTitle);
				menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
			}});
        
        listDefect.setOnItemClickListener(new OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
                // Opens the defect editor for the tapped defect with request code 13, whose
                // handler re-checks which result buttons are enabled. The second extra key formats
                // to JobAsset_id and carries the current job asset id.
                Intent intent = new Intent(view.getContext(), JobDefectForm.class);
                intent.putExtra("_id",id);
                intent.putExtra(String.format("%s%s","JobAsset","_id"),MaintenanceForm.this.id);
                startActivityForResult(intent, 13); 
			}});
        
        ListView listAssetAttribute = (ListView) findViewById(R.id.attributelist);
        // The clicked row's id is used as the asset type field id for every lookup and update
        // below.
        listAssetAttribute.setOnItemClickListener(new OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				// Maps the job asset to its asset id, then to the asset's primary id, which is the
				// key the assetfield values are read and written with.
				int jaId = (int) Database.getInstance().jobAsset().getAssetID(MaintenanceForm.this.id);
				final int assetId = (int) Database.getInstance().asset().getPrimaryID(jaId);
				final int assetTypeFieldId = (int)id;
				final int type = Database.getInstance().assettypefield().getFieldType(assetTypeFieldId);
				// Field type 2 is toggled in place without a dialog. Every other type is edited
				// through MultiInputDialog, seeded with the stored value.
				if (type!=2)
				{
					final String oldValue = Database.getInstance().assetfield().getValue(assetId,assetTypeFieldId); 
					
					MultiInputDialog inputDlg = new MultiInputDialog(MaintenanceForm.this, 1,assetTypeFieldId,type,oldValue);
					inputDlg.setTitle(Database.getInstance().assettypefield().getFieldName(assetTypeFieldId));
					inputDlg.setOnInputChangedListener(new OnInputChangedListener()
				    {
						public void OnInputChanged(View view,String value)
						{
							// A confirmed edit writes the value, flags the asset for upload and
							// requeries the attribute list so the row shows the new value.
							Database.getInstance().assetfield().update(assetId,assetTypeFieldId,value);
							Database.getInstance().asset().setUpload(assetId, 1);
							refreshAttribute();
						}});
					inputDlg.show();
				}
				else
				{
					// A stored TRUE in any case becomes False; anything else, including no stored
					// value, becomes True. Example: null gives True, True gives False, and False
					// gives True.
					String oldValue = Database.getInstance().assetfield().getValue(assetId,assetTypeFieldId);
			    	if (oldValue!=null)
			    	{
			    		if (oldValue.equalsIgnoreCase("TRUE"))
			    		{
			    			Database.getInstance().assetfield().update(assetId,assetTypeFieldId,"False");
			    		}
			    		else
			    		{
			    			Database.getInstance().assetfield().update(assetId,assetTypeFieldId,"True");
			    		}
			    	}
			    	else
			    	{
		    			Database.getInstance().assetfield().update(assetId,assetTypeFieldId,"True");
			    	}
			    	
		    		Database.getInstance().asset().setUpload(assetId, 1);
					refreshAttribute();
				}
			}});
        
        GridView gridview = (GridView) findViewById(R.id.gridview);
	    gridview.setOnItemClickListener(new OnItemClickListener()
	    {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Grid positions match mPhotos indexes because GridViewAdapter is built over this
				// same vector.
				ApplicationLibrary.getInstance().showImage(mPhotos.elementAt(position));
			}});
		
		registerForContextMenu(gridview);
        
		// A saved _id takes precedence over the launch intent. When the intent has extras but no
		// _id, getLong yields 0 rather than null.
		id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
		if (id == null)
		{
			Bundle extras = getIntent().getExtras();
			id = extras != null ? extras.getLong("_id") : null;
		}
		
        // setupCheckList is reached through loadState, which supplies the asset type and interval
        // from the job asset row. The other setup calls each read id on their own, and
        // checkAnswerButtonStatus runs last to set the radio enablement.
        loadState();
        setupDefect();
        setupAssetComment();
        setupAttribute();
        setupJobPhoto();
        checkAnswerButtonStatus();
        
        // Created at the end of onCreate; dispatchTouchEvent hands every touch to it, and it
        // drives onFling.
        detector = new GestureDetector(this, this);
    }
    
    /**
     * Pass is enabled only when getOutstandingDefectByAssetID returns 0, and Fail only when
     * getUninspectedDefectByAssetID returns 0. Both counts are keyed by the asset id of the
     * current job asset.
     */
    private void checkAnswerButtonStatus()
    {
		int assetID = (int) Database.getInstance().jobAsset().getAssetID(id);
		if (radioPass!=null)
		{
			radioPass.setEnabled(Database.getInstance().jobDefect().getOutstandingDefectByAssetID(assetID)==0);
		}
		if (radioFail!=null)
		{
			radioFail.setEnabled(Database.getInstance().jobDefect().getUninspectedDefectByAssetID(assetID)==0);
		}
    }
    
    /**
     * An id of 0 from getNextJobAssetID means there is no next job asset, and nothing changes.
     * Otherwise the detail, defect, comment and attribute data are reloaded for the new id and the
     * view returns to the Detail page.
     */
    private void nextJobAsset()
    {
    	long ID = Database.getInstance().jobAsset().getNextJobAssetID(id);
    	if (ID!=0)
    	{
    		id = ID;
            loadState();
            setupDefect();
            setupAssetComment();
            setupAttribute();
    		// selected is reset to 0 before changeView so the menu highlight and toolbar buttons
    		// match the Detail page.
    		menu.selected = 0;
            CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.tabview);
    		flipper.setDisplayedChild(0);
    		changeView();
    	}
    }

    /**
     * Mirror of nextJobAsset using getPreviousJobAssetID; again, 0 means there is no neighbour.
     */
    private void previousJobAsset()
    {
    	long ID = Database.getInstance().jobAsset().getPreviousJobAssetID(id);
    	if (ID!=0)
    	{
    		id = ID;
            loadState();
            setupDefect();
            setupAssetComment();
            setupAttribute();
    		menu.selected = 0;
            CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.tabview);
    		flipper.setDisplayedChild(0);
    		changeView();
    	}
    }
    
    /**
     * Opens AssetForm for the asset behind this job asset with request code 2. The row's AssetID
     * is converted with getPrimaryID before being sent as _id, and 0 is sent if the job asset row
     * is null.
     */
    private void showAsset()
    {
    	long assetID = 0;
    	Cursor jobAsset = Database.getInstance().jobAsset().getJobAsset(id);
		if (jobAsset != null)
		{
			int asset = jobAsset.getInt(jobAsset.getColumnIndex("AssetID"));
			assetID = Database.getInstance().asset().getPrimaryID(asset);
			jobAsset.close();
		}

		Intent intent = new Intent(this, AssetForm.class);
		intent.putExtra("_id",assetID);
		startActivityForResult(intent,2);
    }
    
    /**
     * Handles MENU_DELETE only: it deletes the defect whose row id the context menu carried,
     * rebuilds the defect list and badge, and re-evaluates the result buttons, since the defect
     * counts may have changed. Any other item goes to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		
		switch(item.getItemId())
		{
		case MENU_DELETE:
			{
				Database.getInstance().jobDefect().delete(info.id);
				setupDefect();
				checkAnswerButtonStatus();
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Each result radio writes its state to the database immediately, so Save only has to close
	 * the screen.
	 */
	public void onClick(View v) 
	{
		if (v==mSaveBtn)
		{
			setResult(RESULT_OK);
			finish();
		}
		else if (v==mCameraBtn)
		{
			startActivityForResult(new Intent(this,CameraView.class),10);
		}
		else if (v==radioPass)
		{
			// Pass stores defect flag 0 for the job asset.
			Database.getInstance().jobAsset().setDefect(id, 0);
		}
		else if (v==radioFail)
		{
			// Fail stores defect flag 1. If the asset has no defects yet, defect selection opens;
			// otherwise the Defects page, index 2, is shown and the menu is repainted.
			Database.getInstance().jobAsset().setDefect(id, 1);
			int assetId = (int) Database.getInstance().jobAsset().getAssetID(id);
			
			if (Database.getInstance().jobDefect().getTotalDefectByAssetID(assetId)<=0)
			{
				showDefect();
			}
			else
			{
	            CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.tabview);
	            menu.selected = 2; // Defect
				flipper.setDisplayedChild(2);
				ListView list = (ListView) findViewById(R.id.menu);
				list.invalidateViews();
			}
		}
		else if (v==radioNoAccess)
		{
			// No access asks for a comment; cancelling that dialog clears the radio group again.
			markNoAccess();
		}
		else if (v==mClearBtn)
		{
			// Clear unchecks all result radios on screen and clears the stored result with
			// clearDefect.
			RadioGroup radios = (RadioGroup) findViewById(R.id.radioresult);
	        if (radios!=null)
	        	radios.clearCheck();
	        
			Database.getInstance().jobAsset().clearDefect(id);
		}
	}

	/**
	 * The add button shows on Detail, Asset Checklist and Defects and hides on the other three
	 * pages; the camera button shows only on Job Photos. Example: selected 4 is Job Photos, so add
	 * is hidden and the camera is visible.
	 */
	private void setNewButtonVisible()
	{
		boolean visible = !(MENUS[menu.selected].equalsIgnoreCase("ASSET ATTRIBUTE") ||
							MENUS[menu.selected].equalsIgnoreCase("JOB PHOTOS")	||
							MENUS[menu.selected].equalsIgnoreCase("COMMENT"));

		if (visible)
		{
			mNewBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			mNewBtn.setVisibility(View.GONE);
		}
		
		visible = (MENUS[menu.selected].equalsIgnoreCase("JOB PHOTOS"));

		if (visible)
		{
			mCameraBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			mCameraBtn.setVisibility(View.GONE);
		}
	}
	
    /**
     * Fills the Detail page from one job asset row, builds the checklist for its type and
     * interval, and restores the result radios and photo. It then enables Next and Previous
     * according to whether neighbours exist. Nothing happens when id is null.
     */
    private void loadState()
    {
        if (id != null)
        {
	    	Cursor jobAsset = Database.getInstance().jobAsset().getJobAsset(id);
	        if (jobAsset!=null)
	        {
	        	TextView assetName = (TextView) findViewById(R.id.assetname);
	        	String value = jobAsset.getString(jobAsset.getColumnIndex("AssetName"));
        		// The asset number, when not null, is appended in brackets. Example: name Pump and
        		// number 12 show as Pump (12).
        		if (!jobAsset.isNull(jobAsset.getColumnIndex("AssetNo")))
	        		value += String.format(" (%s)",jobAsset.getString(jobAsset.getColumnIndex("AssetNo")));
	        	assetName.setText(value);

	        	TextView assetDetail = (TextView) findViewById(R.id.assetdetail);
	        	// Model number and manufacturer are joined with a dash only when both are
	        	// non-empty; either one alone shows without the separator.
	        	value = "";
        		if (!jobAsset.isNull(jobAsset.getColumnIndex("ModelNumber")))
        		{
        			if (jobAsset.getString(jobAsset.getColumnIndex("ModelNumber")).length()>0)
        			{
        				value += jobAsset.getString(jobAsset.getColumnIndex("ModelNumber"));
        			}
        		}
        		if (!jobAsset.isNull(jobAsset.getColumnIndex("ManufacturerCompanyID")))
        		{
        			if (jobAsset.getString(jobAsset.getColumnIndex("ManufacturerCompanyID")).length()>0)
        			{
        				if (value!="")
        					value += " - ";
	        			value += jobAsset.getString(jobAsset.getColumnIndex("ManufacturerCompanyID"));
        			}
        		}
        		assetDetail.setText(value);

	        	int assetSystemID = jobAsset.getInt(jobAsset.getColumnIndex("AssetSystemID"));
	        	int assetTypeID = jobAsset.getInt(jobAsset.getColumnIndex("AssetTypeID"));
	        	TextView assetType = (TextView) findViewById(R.id.assettype);
        		// Shown as the system description, a dash, then the type description.
        		value = String.format("%s - %s",
        				Database.getInstance().assetsystem().getAssetSystemDesc(assetSystemID),
        				Database.getInstance().assettype().getAssetTypeDesc(assetTypeID));
        		assetType.setText(value);
        		
        		String fieldName;
        		String fieldValue;
        		// Builds a multi-line location starting with the building name. Level and room
        		// names are each added on a new line subject to their check, and the free-text
        		// Location is added only when it is non-null and non-empty.
        		value = Database.getInstance().building().getBuildingName(jobAsset.getInt(jobAsset.getColumnIndex("SiteBuildingID")));
        		fieldValue = Database.getInstance().level().getLevelName(jobAsset.getInt(jobAsset.getColumnIndex("SiteBuildingLevelID")));
        		if (fieldValue!="")
        			value += String.format("\n%s",fieldValue);
        		fieldValue = Database.getInstance().room().getRoomName(jobAsset.getInt(jobAsset.getColumnIndex("SiteBuildingLevelRoomID")));
        		if (fieldValue!="")
        			value += String.format("\n%s",fieldValue);
        		fieldName = jobAsset.getString(jobAsset.getColumnIndex("Location"));
        		if (fieldName!=null && fieldName.length()>0)
        			value += String.format("\n%s",fieldName);
        		TextView searchView = (TextView) findViewById(R.id.location);
				searchView.setText(value);

				// The checklist and the frequency text both depend on the asset type, interval id
				// and interval read from this row.
				int intervalId = jobAsset.getInt(jobAsset.getColumnIndex("IntervalID"));
				int interval = jobAsset.getInt(jobAsset.getColumnIndex("Interval"));
    			setupCheckList(assetTypeID,intervalId,interval);
    			TextView frequency = (TextView) findViewById(R.id.frequency);
    			if (frequency!=null)
    			{
    				frequency.setText(Database.getInstance().assettypefrequency().getFrequency(assetTypeID,intervalId,interval));
    			}
    			
    	        // The radios are cleared first. Then Defect 1 checks Fail; otherwise Maintained 1
    	        // checks Pass. A null Defect leaves none checked, even when Maintained is 1.
    	        RadioGroup radios = (RadioGroup) findViewById(R.id.radioresult);
    	        if (radios!=null)
    	        	radios.clearCheck();
    	        if (!jobAsset.isNull(jobAsset.getColumnIndex("Defect")))
    	        {
    	        	if (jobAsset.getInt(jobAsset.getColumnIndex("Defect"))==1)
    	        	{
    	        		radioFail.setChecked(true);
    	        	}
    	        	else if (jobAsset.getInt(jobAsset.getColumnIndex("Maintained"))==1)
    	        	{
    	        		radioPass.setChecked(true);
    	        	}
    	        }
    	        
    	        // The asset photo is decoded with a sample size from calculateSampleSize(128,
    	        // path) to keep the bitmap small, and the path is kept in the tag so a tap opens
    	        // the full image. Without a path, the image and click handler are cleared so a
    	        // previous asset's photo does not stay after Next or Previous.
    	        ImageView photo = (ImageView) findViewById(R.id.photo);
				if (photo!=null)
				{
					if (!jobAsset.isNull(jobAsset.getColumnIndex("PicturePath")))
					{
						String filename = jobAsset.getString(jobAsset.getColumnIndex("PicturePath"));
		            	BitmapFactory.Options opts = new BitmapFactory.Options();
		            	opts.inSampleSize = MainLibrary.calculateSampleSize(128,filename);
						photo.setImageBitmap(BitmapFactory.decodeFile(filename,opts));
			            photo.setTag(filename);
			            photo.setOnClickListener(new OnClickListener()
				        {
							public void onClick(View view)
							{
								ApplicationLibrary.getInstance().showImage(view.getTag().toString());
							}});
					}
					else
					{
						photo.setImageBitmap(null);
			            photo.setOnClickListener(null);
					}
				}
	        	
    			// Closed only after every column this method needs has been read.
    			jobAsset.close();
	        }

	        // Next and Previous are disabled when the matching neighbour lookup returns 0.
	        long nextId = Database.getInstance().jobAsset().getNextJobAssetID(id);
	        long previousId = Database.getInstance().jobAsset().getPreviousJobAssetID(id);
	        mNextBtn.setEnabled(nextId != 0);
	        mPreviousBtn.setEnabled(previousId != 0);
        }
    }
    
    /**
     * Binds the checklist page to the check rows for this asset type and frequency.
     * startManagingCursor ties the cursor to the activity's lifecycle. Skipped when id is null.
     */
    private void setupCheckList(int assetTypeID, int intervalId, int interval)
    {
    	if (id!=null)
    	{
	    	Cursor cursor = Database.getInstance().assettypefrequencycheck().getByAssetTypeID(assetTypeID, intervalId, interval);
	    	startManagingCursor(cursor);
	    	CheckListAdapter adapter = new CheckListAdapter(this, cursor);
	        ListView listView = (ListView) findViewById(R.id.checklist);
	        listView.setAdapter(adapter);
    	}
    }

    /**
     * Rebuilds the defect page for the current asset and puts the row count into the menu badge.
     * notifyDataSetInvalidated makes the menu redraw so the Defects entry shows the new count. It
     * is called again after every create or delete.
     */
    private void setupDefect()
    {
    	int assetID = (int) Database.getInstance().jobAsset().getAssetID(id);
    	Cursor cursor = Database.getInstance().jobDefect().getDefectByAssetID(assetID);
    	startManagingCursor(cursor);
    	menu.setTotalDefect(cursor.getCount());
        ListView listView = (ListView) findViewById(R.id.defectlist);
        String[] from = new String[] {"DefectDesc"};
        int[] to = new int[] {R.id.description};
        DefectCursorAdapter adapter = new DefectCursorAdapter(this, R.layout.maintenance_defect_row, cursor, from, to);
        listView.setAdapter(adapter);
        menu.notifyDataSetInvalidated();
    }
    
    private void setupAssetComment()
    {
    	// Comments are keyed by the asset's primary id. When there are any, the first row's
    	// Comment fills the latest comment field; with none, that field is left unchanged.
    	int assetID = (int) Database.getInstance().jobAsset().getAssetID(id);
    	int realAssetID = (int)Database.getInstance().asset().getPrimaryID(assetID);
    	Cursor cursor = Database.getInstance().assetComment().getByAssetID(realAssetID);
    	startManagingCursor(cursor);
    	if (cursor!=null && cursor.getCount()>0)
    	{
        	cursor.moveToFirst();
        	TextView commentText = (TextView) findViewById(R.id.latest_comment);
        	if (commentText!=null)
        	{
        		commentText.setText(cursor.getString(cursor.getColumnIndex("Comment")));
        	}
    	}
    	AssetCommentAdapter adapter = new AssetCommentAdapter(this, cursor);
        ListView listView = (ListView) findViewById(R.id.commentlist);
        listView.setAdapter(adapter);
    }
    
    /**
     * Flags the asset for upload, then requeries the existing attribute cursor in place instead of
     * building a new adapter. It relies on setupAttribute having already installed a CursorAdapter
     * on the list.
     */
    private void refreshAttribute()
    {
    	int jaid = (int) Database.getInstance().jobAsset().getAssetID(id);
    	int assetId = (int) Database.getInstance().asset().getPrimaryID(jaid);
    	Database.getInstance().asset().setUpload(assetId, 1);
    	
        ListView listAssetAttribute = (ListView) findViewById(R.id.attributelist);
        CursorAdapter adapter = (CursorAdapter) listAssetAttribute.getAdapter();
        adapter.getCursor().requery();
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists the asset type fields and their values for the asset's primary id. The row id becomes
     * the field id used by the attribute click handler.
     */
    private void setupAttribute()
    {
    	int jaId = (int) Database.getInstance().jobAsset().getAssetID(id);
    	int assetId = (int) Database.getInstance().asset().getPrimaryID(jaId);
    	Cursor cursor = Database.getInstance().assettypefield().getFieldByAssetID(assetId);
    	startManagingCursor(cursor);
    	AssetAttributeAdapter adapter = new AssetAttributeAdapter(this, cursor);
        ListView listAssetAttribute = (ListView) findViewById(R.id.attributelist);
        listAssetAttribute.setAdapter(adapter);
    }
    
    /**
     * Refills mPhotos from the photo documents of the whole job (keyed by job id, not asset) and
     * closes the cursor once the paths are copied. It then installs a fresh grid adapter over the
     * vector; with a null id the grid is empty.
     */
    private void setupJobPhoto()
    {
    	mPhotos.clear();
    	
    	if (id != null)
        {
		    int jobid = (int) Database.getInstance().jobAsset().getJobID(id);
		    Cursor cursor = Database.getInstance().jobDocument().getPhotoJobID(jobid);
		    if (cursor != null)
		    {
		        cursor.moveToFirst();
		        while (!cursor.isAfterLast())
		        {
		        	mPhotos.add(cursor.getString(cursor.getColumnIndex("Path")));
		            cursor.moveToNext();
		        }
		        cursor.close();
		    }
        }
        GridViewAdapter customizeAdapter = new GridViewAdapter(this, mPhotos);
        
    	GridView gridview = (GridView) findViewById(R.id.gridview);
    	gridview.setAdapter(customizeAdapter);
    }
    
    /**
     * Offers the defect choices for the job asset's type in a multi-select dialog. If the job
     * asset row is null, the lookup uses asset type 0.
     */
    private void showDefect()
    {
    	long assetTypeId = 0;
    	Cursor cursor = Database.getInstance().jobAsset().getJobAsset(id);
		if (cursor != null)
		{
			assetTypeId = cursor.getInt(cursor.getColumnIndex("AssetTypeID"));
			cursor.close();
		}
    	
    	cursor = Database.getInstance().assettypedefect().getByAssetTypeID(assetTypeId);
    	startManagingCursor(cursor);
    	final MultiSelectDialog selectDlg = new MultiSelectDialog(this,"Select defect");
    	// With exactly one choice, setSource gets -1 as its third argument, otherwise 0.
    	if (cursor.getCount()==1)
    		selectDlg.setSource(cursor,"Condition", -1);
    	else
    		selectDlg.setSource(cursor,"Condition", 0);
    	selectDlg.setOnCloseDialogListener(new OnCloseDialogListener()
		{
			public void OnCloseDialog(View view,Boolean okay)
			{
				if (okay)
				{
					Cursor cursor = Database.getInstance().jobAsset().getJobAsset(id);
					long assetID = 0;
					if (cursor != null)
					{
						assetID = cursor.getInt(cursor.getColumnIndex("AssetID"));
						cursor.close();
					}

					// Each selected id other than -1 creates a job defect from that choice's
					// description and control text; a -1 entry marks that a free-text defect must
					// be captured. idNew ends as the last defect created, so with several picks
					// only that one opens in the editor.
					long idNew = 0;
					int[] selection = selectDlg.getSelection();
					boolean openDefect = false;
					for(int i=0;i<selection.length;i++)
					{
						if (selection[i]==-1)
						{
							openDefect = true;
						}
						else
						{
							String description = Database.getInstance().assettypedefect().getDefectDesc(selection[i]);
							String control = Database.getInstance().assettypedefect().getControlDesc(selection[i]);
							idNew = Database.getInstance().jobDefect().createDefect(id, assetID, description,control);
						}
					}

					// Any selection, even a lone -1 entry, marks the asset failed on screen and in
					// the database if it was not already.
					if (selection.length>0 && !radioFail.isChecked())
					{
						radioFail.setChecked(true);
						Database.getInstance().jobAsset().setDefect(id,1);
					}
					
					// The defect list and badge are rebuilt before the next screen or dialog
					// opens.
					setupDefect();

					// When -1 was chosen, the free-text dialog runs and its OK opens the editor.
					// Otherwise JobDefectForm opens for idNew, which stays 0 if nothing was
					// created.
					if (openDefect)
					{
						captureOtherDefect();
					}
					else
					{
		                Intent intent = new Intent(view.getContext(), JobDefectForm.class);
		                intent.putExtra("_id",idNew);
		                intent.putExtra(String.format("%s%s","JobAsset","_id"),MaintenanceForm.this.id);
		                startActivityForResult(intent, 13); 
					}
				}
			}});
    	selectDlg.show();
    }

    /**
     * Asks for a free-text defect description. OK creates a defect with an empty control text,
     * refreshes the list and opens the defect in JobDefectForm with request code 13; Cancel only
     * closes the dialog.
     */
    private void captureOtherDefect()
    {
    	final Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    dialog.setCancelable(true);
		dialog.setTitle("Defect");
		dialog.setContentView(R.layout.input_memo_dialog);

		Button btnOK = (Button) dialog.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				EditText editValue = (EditText) dialog.findViewById(R.id.inputvalue);
				long id1 = 0;
				Cursor cursor = Database.getInstance().jobAsset().getJobAsset(id);
				long assetID = 0;
				if (cursor != null)
				{
					assetID = cursor.getInt(cursor.getColumnIndex("AssetID"));
					cursor.close();
				}
				id1 = Database.getInstance().jobDefect().createDefect(id, assetID, editValue.getText().toString(),"");
				setupDefect();
				
                Intent intent = new Intent(view.getContext(), JobDefectForm.class);
                intent.putExtra("_id",id1);
                intent.putExtra(String.format("%s%s","JobAsset","_id"),MaintenanceForm.this.id);
                startActivityForResult(intent, 13); 
				
				dialog.dismiss();
			}
		});
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
		// The left icon is applied once the dialog is showing. The keyboard request is delayed 200
		// ms so it reaches the focused field in the visible window.
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
		final EditText editValue = (EditText) dialog.findViewById(R.id.inputvalue);
		editValue.requestFocus();
		editValue.postDelayed(new Runnable()
		{
		    public void run()
		    {
		        InputMethodManager keyboard = (InputMethodManager) ApplicationLibrary.getInstance().getActivity().getSystemService(INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(editValue, 0);
		    }
		}, 200);
    }
    
    /**
     * Collects a comment for a no-access result. OK stores it with setNoAccess and refreshes the
     * comments page; Cancel unchecks the radios so no result stays selected. Closing with back,
     * which setCancelable allows, does neither.
     */
    private void markNoAccess()
    {
    	final Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    dialog.setCancelable(true);
		dialog.setTitle("Comment");
		dialog.setContentView(R.layout.input_memo_dialog);

		Button btnOK = (Button) dialog.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				EditText editValue = (EditText) dialog.findViewById(R.id.inputvalue);

				Database.getInstance().jobAsset().setNoAccess(id, editValue.getText().toString());
				setupAssetComment();
				
				dialog.dismiss();
			}
		});
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
		        RadioGroup radios = (RadioGroup) findViewById(R.id.radioresult);
		        if (radios!=null)
		        	radios.clearCheck();

		        dialog.dismiss();
			}
		});

		dialog.show();
		// The same icon and delayed-keyboard steps as the defect dialog, for the comment field.
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
		final EditText editValue = (EditText) dialog.findViewById(R.id.inputvalue);
		editValue.requestFocus();
		editValue.postDelayed(new Runnable()
		{
		    public void run()
		    {
		        InputMethodManager keyboard = (InputMethodManager) ApplicationLibrary.getInstance().getActivity().getSystemService(INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(editValue, 0);
		    }
		}, 200);
    }
    
    /**
     * Request 10 is the job photo camera, 8 is a defect photo and 13 is JobDefectForm. The first
     * two act only on RESULT_OK, while 13 re-evaluates the result buttons whatever the result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode)
        {
	        case 10:
	        	if (resultCode==RESULT_OK)
	        	{
	    			// The returned filename is stored as a job document named by its last path
	    			// segment. The job is then flagged for upload and the photo grid reloaded.
	    			File file = new File(intent.getStringExtra("filename"));
	    			int jobid = (int) Database.getInstance().jobAsset().getJobID(id);
					Database.getInstance().jobDocument().create(jobid,file.getName(),intent.getStringExtra("filename"),1);
					Database.getInstance().job().setUpload(jobid);
					setupJobPhoto();
	        	}
	        	break;
	        	
	        case 8:
	        	if (resultCode==RESULT_OK)
        		{
					File file = new File(intent.getStringExtra("filename"));
					// The defect id is read from the returned ID extra, defaulting to 0, and the
					// photo is filed under it.
					Long photoID = intent.getLongExtra("ID", 0);
					Database.getInstance().jobDefectPhoto().create(photoID.intValue(),file.getName(),intent.getStringExtra("filename"),1);
        			int jobid = (int) Database.getInstance().jobAsset().getJobID(id);
        			Database.getInstance().job().setUpload(jobid);
        		}
	            break;
	        	
	        case 13:
	        	checkAnswerButtonStatus();
	        	break;
        }
    }
	
	/**
	 * Every touch goes to the gesture detector first, so swipes over any child view still reach
	 * onFling. The detector's result is ignored and normal dispatch always follows.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
    /**
     * A swipe counts only when the vertical drift is under 100 px and the horizontal travel is
     * over 170 px at more than 200 px/s. Leftward shows the next page and rightward the previous
     * one. Example: from x 400 to x 200 at 300 px/s moves to the next page. Any exception is
     * swallowed, and false is returned either way.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
    	try
    	{
            if (Math.abs(e1.getY() - e2.getY())<100)
            {
                if (e1.getX() - e2.getX() > 170 && Math.abs(velocityX) > 200)
                {
                	CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.tabview);
            		flipper.setInAnimation(MainLibrary.inFromRightAnimation());
                	flipper.setOutAnimation(MainLibrary.outToLeftAnimation());
                	flipper.showNext();
                	// selected is stepped by one here, and changeView wraps it back into the
                	// menu's range.
                	menu.selected++;
                	changeView();
                }
                else if (e2.getX() - e1.getX() > 170 && Math.abs(velocityX) > 200)
                {
                	CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.tabview);
            		flipper.setInAnimation(MainLibrary.inFromLeftAnimation());
                	flipper.setOutAnimation(MainLibrary.outToRightAnimation());
                	flipper.showPrevious();
                	menu.selected--;
                	changeView();
                }
            }
    	}
    	catch (Exception e)
    	{
    	}
    	
        return false;
    }

    /**
     * Wraps selected into 0 to count-1: below 0 goes to the last entry and past the end goes to
     * the first. It then repaints the highlight, scrolls the menu to it and updates the toolbar
     * buttons. Example: with six entries, 6 becomes 0 and -1 becomes 5.
     */
    private void changeView()
    {
    	ListView list = (ListView) findViewById(R.id.menu);
    	if (menu.selected<0)
    	{	
    		menu.selected = list.getCount()-1;
    	}
    	else if (menu.selected>=list.getCount())
    	{
    		menu.selected = 0;
    	}
    	
    	list.invalidateViews();
		list.setSelection(menu.selected);
		setNewButtonVisible();
    }
    
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }
    
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) 
    {
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }
    
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    /**
     * Side menu over the fixed page titles. It tracks the highlighted page and the defect badge;
     * items are null and ids are 0, so click handlers rely on position alone.
     */
    public class MaintenanceMenuAdapter extends BaseAdapter
    {
    	private String[] mMenus;
        private int totalDefect;
        public int selected;
        
        public MaintenanceMenuAdapter(Context context, String[] menus)
        {
        	mMenus = menus;
        	totalDefect = 0;
        	selected = 0;
        }
        
        public void setTotalDefect(int value)
        {
        	totalDefect = value;
        }

		public int getCount()
		{
			return mMenus.length;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
	        if (convertView==null)
	        {
		    	// Rows are inflated with the activity's inflater taken from ApplicationLibrary.
		    	LayoutInflater inflater = ApplicationLibrary.getInstance().getActivity().getLayoutInflater();
	    		convertView = inflater.inflate(R.layout.maintenance_menu_row, null);
	        }
	        
		    if (convertView!=null)
		    {
		    	TextView text = (TextView)convertView.findViewById(R.id.text);
		    	text.setText(mMenus[position]);
		    	TextView icon = (TextView)convertView.findViewById(R.id.icon_defect);
		    	// The badge appears only on the Defects entry and only with a positive count.
		    	// Other rows hide it, so a recycled row does not keep an old badge.
		    	if (mMenus[position].equalsIgnoreCase("DEFECTS") && totalDefect>0)
		    	{
			        icon.setText(String.format("%d",totalDefect));
			        icon.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
			        icon.setVisibility(View.GONE);
		    	}
		    	
		    	// The selected row gets the highlight colour and every other row light gray, so
		    	// each bind overwrites any recycled background.
		    	if (selected == position)
		    		convertView.setBackgroundColor(Color.rgb(0x7F, 0xA2, 0xB6));
		    	else
		    		convertView.setBackgroundColor(Color.LTGRAY);
		    }
		    
	        return convertView;
		}
    }
    
    /**
     * Binds defect rows. Each text field turns red when the defect has no photos and black
     * otherwise. The row background is green when completed, cyan when only inspected, and white
     * when neither.
     */
    public class DefectCursorAdapter extends SimpleCursorAdapter
    {
    	public DefectCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
    	{
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			int defectID = (int) cursor.getInt(cursor.getColumnIndex("_id"));
			// The photo count is looked up from jobDefectPhoto each time a row is bound.
			int count = Database.getInstance().jobDefectPhoto().getPhotoCount(defectID);

			TextView text = (TextView) view.findViewById(R.id.location);
			if (text!=null)
			{
		        String location = "";
		        if (!cursor.isNull(cursor.getColumnIndex("Location")))
		        {
			        location += cursor.getString(cursor.getColumnIndex("Location"));
		        }
		        text.setText(location);
		        if (count>0)
		        	text.setTextColor(Color.BLACK);
		        else
		        	text.setTextColor(Color.RED);
			}
			
			text = (TextView) view.findViewById(R.id.date);
			if (text!=null)
			{
				// DefectDate is parsed with convertDate and shown as the formatted date and time
				// separated by a space.
				Date date = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("DefectDate")));
		        text.setText(MainLibrary.formatDate(date) + " " + MainLibrary.formatTime(date));
		        if (count>0)
		        	text.setTextColor(Color.BLACK);
		        else
		        	text.setTextColor(Color.RED);
			}
			
			text = (TextView) view.findViewById(R.id.description);
			if (text!=null)
			{
		        text.setText(cursor.getString(cursor.getColumnIndex("DefectDesc")));
		        if (count>0)
		        	text.setTextColor(Color.BLACK);
		        else
		        	text.setTextColor(Color.RED);
			}
			
			ImageView camera = (ImageView) view.findViewById(R.id.btn_camera);
	        if (camera!=null)
	        {
	        	// The defect's _id travels in the camera icon's tag. The click parses it back and
	        	// sends it as ID with request code 8, which onActivityResult uses to attach the
	        	// photo.
	        	camera.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
	        	camera.setOnClickListener(new OnClickListener()
		        {
					public void onClick(View view)
					{
				    	Intent intent = new Intent(MaintenanceForm.this,CameraView.class);
				        intent.putExtra("ID", Long.valueOf(view.getTag().toString()).longValue());
				        startActivityForResult(intent,8);
					}});
	        }
			
			text = (TextView) view.findViewById(R.id.photo);
			if (text!=null)
			{
		        text.setText(String.valueOf(count));
		        if (count>0)
		        	text.setTextColor(Color.BLACK);
		        else
		        	text.setTextColor(Color.RED);
			}
	        
	        // White is set first so recycled views lose an earlier colour; CompletedDate takes
	        // precedence over InspectedDate.
	        view.setBackgroundColor(Color.WHITE);
	        if (!cursor.isNull(cursor.getColumnIndex("CompletedDate")))
	        {
	            view.setBackgroundColor(Color.GREEN);
	        }
	        else if (!cursor.isNull(cursor.getColumnIndex("InspectedDate")))
	        {
	            view.setBackgroundColor(Color.CYAN);
	        }
		}
    }
    
    /**
     * Checklist cursor adapter that groups consecutive rows by FrequencyName and sub-groups them
     * by Item. It picks one of three row layouts by comparing each row with the one before it.
     */
    private static final class CheckListAdapter extends CursorAdapter
    {
        private static final int VIEW_TYPE_GROUP_START = 0;
        private static final int VIEW_TYPE_GROUP_SECTION = 1;
        private static final int VIEW_TYPE_GROUP_CONTENT = 2;

        /**
         * Derived as the highest type plus one, which is 3, so any new type constant must stay
         * below VIEW_TYPE_GROUP_CONTENT or this count must change.
         */
        private static final int VIEW_TYPE_COUNT = VIEW_TYPE_GROUP_CONTENT + 1;

        LayoutInflater mInflater;

        CheckListAdapter(Context context, Cursor cursor)
        {
            super(context, cursor);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Position 0 always starts a group. Elsewhere a FrequencyName change from the previous row
         * starts one, and all other rows report the content type. The cursor is left at position.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (position == 0) return VIEW_TYPE_GROUP_START;
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            return isNewGroup(cursor, position) ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONTENT;
        }
        
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent)
    	{
    		// The layout depends on the cursor's current row. The first row or a FrequencyName
    		// change gets the header layout; otherwise an Item change gets the section layout, and
    		// anything else gets the plain item layout. Example: rows (Monthly, A), (Monthly, A),
    		// (Monthly, B), (Yearly, B) get header, content, section, header.
    		int position = cursor.getPosition();
    		int viewType = (position == 0) ? VIEW_TYPE_GROUP_START : isNewGroup(cursor, position) ? VIEW_TYPE_GROUP_START : isNewItem(cursor, position) ? VIEW_TYPE_GROUP_SECTION : VIEW_TYPE_GROUP_CONTENT;
    		
            View view;
            if (viewType == VIEW_TYPE_GROUP_START)
            {
                view = mInflater.inflate(R.layout.checklist_item_row_header, parent, false);
                View headerView = view.findViewById(R.id.header_title);
                // The listener does nothing, but setting it makes the header title clickable, so
                // taps land on the header view.
                headerView.setOnClickListener(new OnClickListener()
    	        {
    				public void onClick(View view)
    				{
    				}});
            }
            else if (viewType == VIEW_TYPE_GROUP_SECTION)
            {
                view = mInflater.inflate(R.layout.checklist_item_row_section, parent, false);
            }
            else
            {
                view = mInflater.inflate(R.layout.checklist_item_row, parent, false);
            }
            
            return view;
    	}

		/**
		 * Fills whichever of the header, section and description views the inflated layout
		 * contains and skips the missing ones, so one binder serves all three layouts.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView header = (TextView) view.findViewById(R.id.header_title);
		        if (header!=null)
		        {
		        	header.setText(cursor.getString(cursor.getColumnIndex("FrequencyName")));
		        }

		        TextView section = (TextView) view.findViewById(R.id.section);
			if (section!=null)
			{
				section.setText(cursor.getString(cursor.getColumnIndex("Item")));
			}

			TextView description = (TextView) view.findViewById(R.id.description);
			if (description!=null)
			{
				description.setText(cursor.getString(cursor.getColumnIndex("Description")));
			}
		}

        /**
         * Compares FrequencyName with the previous row, ignoring case, then moves the cursor back
         * to position; a null current name never starts a group. Position must be at least 1,
         * which both callers ensure by handling 0 first.
         */
        private boolean isNewGroup(Cursor cursor, int position)
        {
        	String current = cursor.getString(cursor.getColumnIndex("FrequencyName"));
        	String previous;
        	cursor.moveToPosition(position-1);
        	previous = cursor.getString(cursor.getColumnIndex("FrequencyName"));
        	cursor.moveToPosition(position);
        	return current!=null ? !current.equalsIgnoreCase(previous) : false;
        }

        /**
         * Same comparison as isNewGroup on the Item column. It is reached only from newView after
         * position 0 has been handled.
         */
        private boolean isNewItem(Cursor cursor, int position)
        {
        	String current = cursor.getString(cursor.getColumnIndex("Item"));
        	String previous;
        	cursor.moveToPosition(position-1);
        	previous = cursor.getString(cursor.getColumnIndex("Item"));
        	cursor.moveToPosition(position);
			return current!=null ? !current.equalsIgnoreCase(previous) : false;

		}

        /**
         * Tells the list there are three layouts, so recycled views are kept in separate pools per
         * type.
         */
        @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE_COUNT;
        }
    }
}
