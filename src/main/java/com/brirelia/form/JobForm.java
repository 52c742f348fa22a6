/*
 * Creates or edits one job record in the local Database. A side menu list and horizontal fling
 * gestures switch between pages of a view flipper. Chained spinners narrow each other's choices:
 * function to job type, priority and service type; issued-to company to contract, subcontractor
 * and contact; site to building, level and room. The nullable row id field links everything: it
 * stays null until saveState inserts a job, and child lists are queried with job id 0 until then.
 * loadState refills the widgets on every resume and records a hash of the form data, so saveState
 * sets the Upload flag only when the values differ. Labour, inventory, comments, documents, petty
 * cash and attributes are edited through dialogs, and each change marks the job for upload.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.JobCommentAdapter;
import com.brirelia.adapter.JobLabourAdapter;
import com.brirelia.adapter.MenuAdapter;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomDatePicker;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.CustomViewFlipper;
import com.brirelia.widget.MultiInputDialog;
import com.brirelia.widget.OnCustomEventListener;
import com.brirelia.widget.OnInputChangedListener;
import com.brirelia.widget.OnItemSelectedListener;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for the Save, New, camera and contact buttons. It is also the
 * gesture listener that turns horizontal flings into tab changes.
 */
public class JobForm extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener
{	
	/**
	 * Context menu item ids; onContextItemSelected uses them to tell a petty cash deletion from an
	 * inventory deletion.
	 */
	private static final int MENU_DELETE_COST = 1;
	private static final int MENU_DELETE_INVENTORY = 2;
	
	private GestureDetector detector;
	/**
	 * Row id of the job being edited, or null for a job not yet stored. It comes from saved
	 * instance state, then from the intent's _id extra, or from createJob in saveState. Code that
	 * needs an int job id while this is null uses 0.
	 */
	private Long id;
	private TextView mJobID;
	private EditText mJobDesc;
	private EditText mRootCause;
	private TextView mJobStatus;
	private CustomSpinner mFunction;
	private CustomSpinner mJobType;
	private CustomSpinner mJobPriority;
	private CustomSpinner mServiceType;
	private CustomSpinner mClientCompany;
	private CustomSpinner mIssuedToCompany;
	private CustomSpinner mIssuedToContact;
	private CustomSpinner mPurchaseContract;
	private CustomSpinner mSubContractor;
	private CustomSpinner mSite;
	private CustomSpinner mSiteBuilding;
	private CustomSpinner mSiteLevel;
	private CustomSpinner mSiteRoom;
	private EditText mCallerName;
	private EditText mCallerPhone;
	private EditText mCallerLocation;
	private EditText mEstimatedPrice;
	private EditText mRequiredHours;
	private EditText mInvoiceNo;
	private CustomSpinner mController;
	private CustomDatePicker mReceivedDate;
	private CustomDatePicker mRequiredDate;
	private CustomDatePicker mResponseReceivedDate;
	private CustomDatePicker mResponseRequiredDate;
	private CustomDatePicker mStartDate;
	private CustomDatePicker mCompletedDate;
	private CustomSpinner mAsset;
	
	/**
	 * One cost dialog is shared by every petty cash tap. A picture returned with request code 12
	 * is handed to it through loadPicture.
	 */
	private JobCostDialog costDialog;
	
	/**
	 * Hash of getData() taken at the end of loadState. saveState compares the current values' hash
	 * against it and adds Upload = 1 only when they differ, so a job that is opened and closed
	 * unchanged is not flagged.
	 */
	private int hashCode;
	
	private Button mCompleteBtn;
	private Button mSyncBtn;
	private Button mCameraBtn;
	private Button mContactBtn;
	private Button newBtn;
	private Button mNoAccessBtn;
	private Button mSaveBtn;
	private Button mMaintenaceBtn;
	private Button mSafetyCheckBtn;
	
	
	/**
	 * Tracks the highlighted menu row in its selected field. That index is also the index of the
	 * flipper child being shown.
	 */
	private MenuAdapter menu;
	/**
	 * Titles are matched by name in setButtonVisible and onClick, and their order must match the
	 * flipper's children. onCreate replaces this array with a shorter one after removing the pages
	 * that a new or existing job does not use.
	 */
	private String[] MENUS = {
			"Detail","Attribute","Asset","Defect","Job Labour","Inventory","Document","Comment","Petty Cash"
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.job_form);
		
		// The lock defaults to on and OrientationType defaults to 1, so with no stored settings
		// the form is held in portrait. Any type other than 1 gives landscape.
		Boolean orientationLock = Database.getInstance().setting().getBoolean("OrientationLock", true);
		if (orientationLock) {
	        int orientation = Database.getInstance().setting().getInt("OrientationType", 1);
	        if (orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
	    }
		
		TextView Title = (TextView) findViewById(R.id.title);
		Title.setText("JOB");
		
		// The toolbar's back button is reused as Save. The job itself is written in onPause, so
		// this button only validates and closes.
		mSaveBtn = (Button) findViewById(R.id.btn_back);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setText("Save");
		mSaveBtn.setOnClickListener(this);
		
		newBtn = (Button) findViewById(R.id.btn_new);
		newBtn.setOnClickListener(this);		
		
		// Asks for a comment, stamps the completed date and closes the form; see markNoAccess.
		mNoAccessBtn = (Button) findViewById(R.id.btn_noaccess);
		mNoAccessBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				markNoAccess();
			}
		});
		
		mContactBtn = (Button) findViewById(R.id.btn_contact);
        mContactBtn.setOnClickListener(this);
		
		// Whenever the cost dialog reports a change, the petty cash list is rebuilt from the
		// database.
		costDialog = new JobCostDialog(this);
		costDialog.setOnEventChangedListener(new OnCustomEventListener() {
			public void OnEventChanged(View view) {
				setupJobCost();
			}
		});
		
		LinearLayout bar = (LinearLayout) findViewById(R.id.toolbar);
		
		// Appended at the end of the toolbar and hidden; setButtonVisible shows it only while the
		// Document page is selected.
		mCameraBtn = new Button(this);
		mCameraBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_camera, 0, 0, 0);
		mCameraBtn.setOnClickListener(this);
		mCameraBtn.setVisibility(View.GONE);
        bar.addView(mCameraBtn);
		MainLibrary.AdjustToolbarButton(mCameraBtn);	
		
		// Left hidden when there is no network connection at creation time. It is hidden again
		// below for new jobs and for scheduled jobs.
		mSyncBtn = new Button(this);
		mSyncBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_upload, 0, 0, 0);
		if (!ApplicationLibrary.getInstance().haveNetworkConnection())
	    	mSyncBtn.setVisibility(View.GONE);
		mSyncBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				syncJob();
			}
		});		
		// Inserting at index 0 puts this button first. Later buttons inserted at index 0
		// (complete, maintenance, safety check) each push it one place to the right.
		bar.addView(mSyncBtn,0);
		MainLibrary.AdjustToolbarButton(mSyncBtn);	
		
		mCompleteBtn = new Button(this);
		mCompleteBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tick, 0, 0, 0);
		// Opens the sign-off screen with request code 15. onActivityResult finishes the form on an
		// OK result and stamps the completed date if staff signed.
		mCompleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), SignoffForm.class);
				// Because BaseColumns._ID is "_id", the extra key built here is "Job_id", the same
				// key the safety check button uses.
				intent.putExtra(String.format("%s%s", "Job", BaseColumns._ID), id);
		    	startActivityForResult(intent, 15);
			}
		});
		bar.addView(mCompleteBtn,0);
		MainLibrary.AdjustToolbarButton(mCompleteBtn);
		
		ListView menuLst = (ListView) findViewById(R.id.menu);
		menuLst.setAdapter(menu = new MenuAdapter(MENUS));
		menuLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				CustomViewFlipper flipper = (CustomViewFlipper) findViewById(R.id.tabview);
				
				// Tapping the row already shown does nothing. Otherwise the slide direction
				// follows the move; for example, going from position 1 to 4 slides the new page in
				// from the right.
				if (position != menu.selected)
				{						
					if (position > menu.selected)
					{
						flipper.setInAnimation(MainLibrary.inFromRightAnimation());
				        flipper.setOutAnimation(MainLibrary.outToLeftAnimation());
					}
					else
					{
						flipper.setInAnimation(MainLibrary.inFromLeftAnimation());
				        flipper.setOutAnimation(MainLibrary.outToRightAnimation());
					}
					
					menu.selected = position;
					flipper.setDisplayedChild(position);
					setButtonVisible();
					
					((ListView) findViewById(R.id.menu)).invalidateViews();
				}
			}
			
		});
		
		// In a cursor-backed list the id argument is the row's _id, so each of these handlers
		// receives the database row id of the tapped child record.
		ListView labourLst = (ListView) findViewById(R.id.labourlist);
		labourLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				showLabourDialog((int) id);
			}
			
		});
		
		ListView inventoryLst = (ListView) findViewById(R.id.inventorylist);
		inventoryLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				showInventoryDialog((int) id);
			}
			
		});
		// Long-pressing an inventory row offers only Delete, with the inventory name as the menu
		// title. If no row is found, the title falls back to "Inventory".
		inventoryLst.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				String inventoryName = "Inventory";
				// The returned cursor is read without moving it, so getInventory must return it
				// already positioned on the row.
				Cursor cursor = Database.getInstance().jobInventory().getInventory(info.id);
				if (cursor != null) {
				  int inventoryID = cursor.getInt(cursor.getColumnIndex("InventoryID"));
				  inventoryName = Database.getInstance().inventory().getInventoryName(inventoryID);
				  cursor.close();
				}
				menu.setHeaderTitle(inventoryName);
				menu.add(0, MENU_DELETE_INVENTORY, 0, R.string.menu_delete);
			}
			
		});
		
		ListView documentLst = (ListView) findViewById(R.id.documentlist);
		documentLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				openDocument((int) id);				
			}
			
		});
        
		ListView commentLst = (ListView) findViewById(R.id.commentlist);
		commentLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				showCommentDialog((int) id);
			}
		});
		
		ListView costLst = (ListView) findViewById(R.id.costlist);
		costLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{				
				showCostDialog((int) id);
			}
			
		});		
		// Same long-press pattern for petty cash rows, titled with the cost description or "Petty
		// Cash".
		costLst.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				String costDesc = "Petty Cash";
				Cursor cursor = Database.getInstance().jobcost().getCost(info.id);
				if (cursor != null) {
				  costDesc = cursor.getString(cursor.getColumnIndex("Description"));
				  cursor.close();
				}
				menu.setHeaderTitle(costDesc);
				menu.add(0, MENU_DELETE_COST, 0, R.string.menu_delete);
			}			
		});		
        
		// The attribute list only gets an adapter when the job has a row id (see setupAttribute),
		// so the field id read below is not null when this runs.
		ListView attributeLst = (ListView) findViewById(R.id.attributelist);
		attributeLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// JobForm.this is needed here because the handler's own id parameter, the tapped
				// field's row id, shadows the field.
				final int jobID = Long.valueOf(JobForm.this.id).intValue();
				final int fieldTypeID = (int) id;
				// The tapped row's id is the job type field id. Its field type decides between
				// toggling in place and opening an editor.
				int fieldType = Database.getInstance().jobTypeField().getFieldType(fieldTypeID);
				// field type 2 is a check box, toggled in place
				if (fieldType == 2) {
				  // Toggle rule: a stored "TRUE" in any case becomes "False", and any other value
				  // or no value becomes "True". For example, null or "false" both become "True".
				  String value = Database.getInstance().jobField().getValue(jobID, fieldTypeID);
				  if (value != null) {
					  if (value.equalsIgnoreCase("TRUE")) {
						 Database.getInstance().jobField().update(jobID, fieldTypeID, "False");
                      } else {
                    	 Database.getInstance().jobField().update(jobID, fieldTypeID, "True");
                      }
				  } else {
					  Database.getInstance().jobField().update(jobID, fieldTypeID, "True");
				  }
				  refreshAttribute();
				} else {
				  // Any other field type opens a MultiInputDialog preloaded with the stored value.
				  // The listener writes the new value and refreshes the list, which also flags the
				  // job for upload.
				  MultiInputDialog dialog = new MultiInputDialog(JobForm.this, 2, fieldTypeID, fieldType, Database.getInstance().jobField().getValue(jobID, fieldTypeID));				  
				  dialog.setTitle(Database.getInstance().jobTypeField().getFieldName(fieldTypeID));
				  dialog.setOnInputChangedListener(new OnInputChangedListener() {
					public void OnInputChanged(View dialog, String inputValue) {
						Database.getInstance().jobField().update(jobID, fieldTypeID, inputValue);
						refreshAttribute(); 
					}
				  });
				  dialog.show();
				}				
			}
		});
		
		mJobID = (TextView) findViewById(R.id.jobid);
		mJobDesc = (EditText) findViewById(R.id.jobdesc);
		mRootCause = (EditText) findViewById(R.id.rootcause);
		mJobStatus = (TextView) findViewById(R.id.jobstatus);
		mFunction = (CustomSpinner) findViewById(R.id.function);
		mJobType = (CustomSpinner) findViewById(R.id.jobtype);
		mJobPriority = (CustomSpinner) findViewById(R.id.jobpriority);
		mClientCompany = (CustomSpinner) findViewById(R.id.clientcompany);
		mIssuedToCompany = (CustomSpinner) findViewById(R.id.issuedtocompany);
		mIssuedToContact = (CustomSpinner) findViewById(R.id.issuedtocontact);
		mPurchaseContract = (CustomSpinner) findViewById(R.id.purchasecontract);
		mSubContractor = (CustomSpinner) findViewById(R.id.subcontractor);
		mServiceType = (CustomSpinner) findViewById(R.id.servicetype);
		mSite = (CustomSpinner) findViewById(R.id.site);
		mSiteBuilding = (CustomSpinner) findViewById(R.id.building);
		mSiteLevel = (CustomSpinner) findViewById(R.id.level);
		mSiteRoom = (CustomSpinner) findViewById(R.id.room);
		mCallerName = (EditText) findViewById(R.id.callername);
		mCallerPhone = (EditText) findViewById(R.id.callerphone);
		mCallerLocation = (EditText) findViewById(R.id.callerlocation);
		mEstimatedPrice = (EditText) findViewById(R.id.estimatedprice);
		mRequiredHours = (EditText) findViewById(R.id.requiredhours);
		mInvoiceNo = (EditText) findViewById(R.id.invoiceno);
		mController = (CustomSpinner) findViewById(R.id.controlledby);
		
		// The function list is loaded once. Each selection reloads the job type, priority and
		// service type lists for that function id.
		setupFunction();
		mFunction.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
			  setupJobType(selectedID);
			  setupJobPriority(selectedID);
			  setupServiceType(selectedID);
			}
		});
		
		// The issued-to company list is filled by setupSupplier. A company choice rebuilds its
		// contacts and its purchase contracts.
		setupClientCompany();
		setupController();		
		setupSupplier();
		mIssuedToCompany.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				setupIssuedToContact();
				setupPurchaseContract(selectedID);
			}
		});
		
		// Each link in this chain rebuilds the next list. A subcontractor choice rebuilds the
		// contacts, because setupIssuedToContact prefers the subcontractor's company.
		mPurchaseContract.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				setupSubContractor(selectedID);
			}
		});
		
		mSubContractor.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				setupIssuedToContact();
			}
		});
		
		// Site, building and level each reload the list one step below with the chosen id.
		setupSite();
		mSite.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				setupSiteBuilding(selectedID);
			}
		});
		
		mSiteBuilding.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				setupSiteBuildingLevel(selectedID);
			}
		});
		
		mSiteLevel.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				setupSiteBuildingLevelRoom(selectedID);
			}
		});
		
		// Changing the job type stores the form first. That way the job row holds the new job type
		// before the attribute list is queried again by job id.
		mJobType.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
			  saveState();
			  setupAttribute();
			}
		});
		
		mReceivedDate = (CustomDatePicker) findViewById(R.id.receiveddate);
		mRequiredDate = (CustomDatePicker) findViewById(R.id.requireddate);
		mResponseReceivedDate = (CustomDatePicker) findViewById(R.id.responsereceivedddate);
		mResponseRequiredDate = (CustomDatePicker) findViewById(R.id.responserequireddate);
		mStartDate = (CustomDatePicker) findViewById(R.id.startddate);
		mCompletedDate = (CustomDatePicker) findViewById(R.id.completeddate);
		
		mAsset = (CustomSpinner) findViewById(R.id.asset);
		setupAsset();
			
		// Saved instance state wins over the intent, so a job created before a configuration
		// change keeps its new id.
		id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable(BaseColumns._ID);
        if(id == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(BaseColumns._ID)) {
                id = extras.getLong(BaseColumns._ID);
            }
        }
        
        // For a new job, sync, complete and contact are hidden, since they need a stored row. The
        // received date starts at the current time.
        if (id == null)
        {
        	mSyncBtn.setVisibility(View.GONE);
			mCompleteBtn.setVisibility(View.GONE);
			mReceivedDate.setDate(MainLibrary.getCurrentDateTime());
			mContactBtn.setVisibility(View.GONE);
			
        	// The caller name is prefilled from the technician saved in settings. That technician
        	// is also picked as controller when the contact's IsConroller column is 1.
        	int technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
        	Cursor cursor = Database.getInstance().contact().getContact(technicianID);
        	if (cursor != null)
        	{
        		if (cursor.getCount() > 0)
        		{
        			mCallerName.setText(cursor.getString(cursor.getColumnIndex("ContactName")));
        			if (cursor.getInt(cursor.getColumnIndex("IsConroller")) == 1)
        			{
        				mController.setSelection(technicianID);
        			}
        		}
        		
        		cursor.close();
        	}        	
        	
        	// New jobs get the Asset page but never the Defect page.
        	MENUS = new String[] {
        			"Detail","Attribute","Asset","Job Labour","Inventory","Document","Comment","Petty Cash"
            };
        	
        	menuLst.setAdapter(menu = new MenuAdapter(MENUS));
        	
        	CustomViewFlipper tabview = (CustomViewFlipper) findViewById(R.id.tabview);
    		// The layout's pages start as Detail, Attribute, Asset, Defect and so on. Removing
    		// child 3 drops Defect, which leaves the pages in the same order as the menu above.
    		tabview.removeViewAt(3);
        }
        else
        {
        	// Existing jobs drop the Asset page. They keep the Defect page only when the job row
        	// has a ParentID.
        	boolean hasDefect = false;
        	int jobTypeID = 0;
        	
    		Cursor cursor = Database.getInstance().job().getJob(id);
    		if (cursor != null) 
    		{
    			// A job with a ScheduleID has its sync button hidden. It gets a Start Maintenance
    			// button that opens MaintenanceList with the job's row id.
    			if (!cursor.isNull(cursor.getColumnIndex("ScheduleID")))
    	    	{
    				mSyncBtn.setVisibility(View.GONE);
    				
    				mMaintenaceBtn = new Button(this);
    				mMaintenaceBtn.setText(" Start Maintenance");
    				mMaintenaceBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_maintenance, 0, 0, 0);
    				mMaintenaceBtn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(JobForm.this, MaintenanceList.class);
							intent.putExtra(BaseColumns._ID, id);
					    	startActivity(intent);								
						}
    					
    				});		
    				bar.addView(mMaintenaceBtn,0);
    				MainLibrary.AdjustToolbarButton(mMaintenaceBtn);	
    	    	}
    			
    			// The safety check button is added only when the job's type has a safety check id
    			// greater than 0.
    			jobTypeID = cursor.getInt(cursor.getColumnIndex("JobTypeID"));
    			int safetyCheckID = Database.getInstance().jobtype().getSafetyCheckID(jobTypeID);
    			if (safetyCheckID > 0)
    			{
    				mSafetyCheckBtn = new Button(this);
    				mSafetyCheckBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_defect, 0, 0, 0);
    				mSafetyCheckBtn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// The job type and safety check id are read again at tap time, so a
							// job type changed since the form opened is honoured.
							Cursor cursor = Database.getInstance().job().getJob(id);
				    		if (cursor != null) 
				    		{
				    			int jobTypeID = cursor.getInt(cursor.getColumnIndex("JobTypeID"));
				    			int safetyCheckID = Database.getInstance().jobtype().getSafetyCheckID(jobTypeID);
				    			Intent intent = new Intent(v.getContext(), SafetyCheckForm.class);
								intent.putExtra("Job_id", id);
								intent.putExtra("SafetyCheckID", safetyCheckID);
				    	    	startActivity(intent);
				    	    	
				    	    	cursor.close();
				    		}							
						}
    					
    				});		
    				bar.addView(mSafetyCheckBtn,0);
    				MainLibrary.AdjustToolbarButton(mSafetyCheckBtn);
    			}
    			
    			// Read before the cursor is closed. This flag decides both the menu titles and
    			// which flipper children stay.
    			hasDefect = !cursor.isNull(cursor.getColumnIndex("ParentID"));
    			    			
    			cursor.close();
    		}
    		
    		if (hasDefect)
    		{
    			MENUS = new String[] {
        				"Detail","Attribute","Defect","Job Labour","Inventory","Document","Comment","Petty Cash"
                };
    		}
        	else
        	{
        		MENUS = new String[] {
        				"Detail","Attribute","Job Labour","Inventory","Document","Comment","Petty Cash"
                };
        	}
        	
        	menuLst.setAdapter(menu = new MenuAdapter(MENUS));
        	
        	CustomViewFlipper tabview = (CustomViewFlipper) findViewById(R.id.tabview);
        	// Trace: [Detail, Attribute, Asset, Defect, Job Labour, …] loses index 2 and becomes
        	// [Detail, Attribute, Defect, Job Labour, …].
        	tabview.removeViewAt(2);        	
        	
        	if (!hasDefect)
        	{
        		// Without a defect, index 2 now holds Defect, so removing it again leaves [Detail,
        		// Attribute, Job Labour, …], the same order as the seven-entry menu.
        		tabview.removeViewAt(2); 
        	} else {
        		ListView defectLst = (ListView) findViewById(R.id.defectlist);
        		// Defect rows open JobDefectForm with the defect's row id and request code 13.
        		defectLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        			{
        				Intent intent = new Intent(v.getContext(), JobDefectForm.class);
        				intent.putExtra(BaseColumns._ID, id);
        		    	startActivityForResult(intent, 13);
        			}
        			
        		});
        		
            	setupDefect();
        	}
        }      
        
		// These run for new jobs too. Queries then use job id 0, and labour, comment and inventory
		// rows are created under job id 0 until saveState calls assignJobID with the new id.
		setupDocument();
		setupJobLabour();
        setupJobComment();
        setupInventory();
        setupJobCost();
        setupAttribute();
        
        // An AssetID extra preselects that asset and copies its site, building, level and room
        // into the location spinners.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("AssetID")) 
		{
        	int assetID = extras.getInt("AssetID");
			mAsset.setSelection(assetID);
			
			// The asset cursor is read without moving it, so getAsset must return it positioned on
			// the row.
			Cursor cursor = Database.getInstance().asset().getAsset(assetID);
			if (cursor != null)
			{
				mSite.setSelection(cursor.getInt(cursor.getColumnIndex("SiteID")));
				mSiteBuilding.setSelection(cursor.getInt(cursor.getColumnIndex("SiteBuildingID")));
				mSiteLevel.setSelection(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelID")));
				mSiteRoom.setSelection(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelRoomID")));
				
				cursor.close();
			}
		}
        
        if (id != null) {
        	// The view history is marked with the job id looked up from the row id, not with the
        	// row id itself.
        	int jobID = Database.getInstance().job().getJobID(id);
          	Database.getInstance().jobViewHistory().markRead(jobID);
        }
        
        showHideControl();
        
        detector = new GestureDetector(this,this);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Both branches return true so the event stops here. Any other item goes to the
		// superclass.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
	    switch (item.getItemId()) {
	        case MENU_DELETE_COST:
	        	Database.getInstance().jobcost().delete(info.id);
        		setupJobCost();
	        	return true;
	        case MENU_DELETE_INVENTORY:
	        {
	        	Cursor cursor = Database.getInstance().jobInventory().getInventory(info.id);
				if (cursor != null) {
				  // An inventory row is deleted only while its StorePositionInventoryID is null. A
				  // row with that value set is refused with a message and the list stays as it is.
				  if (cursor.isNull(cursor.getColumnIndex("StorePositionInventoryID"))) {
					Database.getInstance().jobInventory().delete(info.id);
	        		setupInventory();
				  } else {
					ApplicationLibrary.getInstance().showMessage(JobForm.this, "Can not delete synced inventory.");  
				  }
				  cursor.close();
				}
	        	return true;
	        }
	        default:
	        	break;
	    }
	    
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Each ShowJob… setting defaults to true, and a false value hides its panel. Nothing here
	 * shows a panel again, and this runs once from onCreate.
	 */
	private void showHideControl() 
	{
		// The panel ids must exist in the job_form layout. A missing one would make findViewById
		// return null and this line would throw.
		if (!Database.getInstance().setting().getBoolean("ShowJobDesc", true)) findViewById(R.id.description_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobWorkDone", true)) findViewById(R.id.workdone_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobFunction", true)) findViewById(R.id.function_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobType", true)) findViewById(R.id.jobtype_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobPriority", true)) findViewById(R.id.jobpriority_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobServiceType", true)) findViewById(R.id.servicetype_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobControlledBy", true)) findViewById(R.id.controlledby_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobReceivedDate", true)) findViewById(R.id.receiveddate_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobRequiredDate", true)) findViewById(R.id.requireddate_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobCallerName", true)) findViewById(R.id.callername_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobCallerPhone", true)) findViewById(R.id.callerphone_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobSite", true)) findViewById(R.id.site_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobBuilding", true)) findViewById(R.id.building_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobLevel", true)) findViewById(R.id.level_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobRoom", true)) findViewById(R.id.room_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobLocation", true)) findViewById(R.id.location_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobResponseRequired", true)) findViewById(R.id.responserequireddate_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobResponseReceived", true)) findViewById(R.id.responsereceiveddate_pnl).setVisibility(View.GONE);		
		if (!Database.getInstance().setting().getBoolean("ShowJobClient", true)) findViewById(R.id.client_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobIssuedToCompany", true)) findViewById(R.id.issuedtocompany_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobTechnician", true)) findViewById(R.id.technician_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobPurchaseContract", true)) findViewById(R.id.purchasecontract_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobEstimatedCost", true)) findViewById(R.id.estimatedprice_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobRequiredHours", true)) findViewById(R.id.requiredhours_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobPaymentType", true)) findViewById(R.id.paymenttype_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobStartDate", true)) findViewById(R.id.startdate_pnl).setVisibility(View.GONE);
		if (!Database.getInstance().setting().getBoolean("ShowJobCompleted", true)) findViewById(R.id.completeddate_pnl).setVisibility(View.GONE);
	}
	
	/**
	 * startManagingCursor hands the cursor's lifecycle to the activity, which deactivates,
	 * requeries and closes it along with the activity.
	 */
	private void setupFunction() 
	{
		Cursor cursor = Database.getInstance().function().getAll();
		startManagingCursor(cursor);
		mFunction.setSource(cursor, "FunctionDesc");
	}
	
	private void setupJobType(int functionID) {
		Cursor cursor = Database.getInstance().jobtype().getByFunction(functionID);
		startManagingCursor(cursor);
		mJobType.setSource(cursor, "JobTypeDesc");
	}
	
	private void setupJobPriority(int functionID) {
		Cursor cursor = Database.getInstance().jobpriority().getByFunction(functionID);
		startManagingCursor(cursor);
		mJobPriority.setSource(cursor, "JobPriorityDesc");
	}
	
	private void setupServiceType(int functionID) {
		Cursor cursor = Database.getInstance().servicetype().getByFunction(functionID);
		startManagingCursor(cursor);
		mServiceType.setSource(cursor, "ServiceTypeDesc");
	}
	
	/**
	 * The two-cursor setSource overload gets cursors from getClient and getActiveClient. These
	 * cursors are not passed to startManagingCursor.
	 */
	private void setupClientCompany() 
	{
		Cursor disableCursor = Database.getInstance().company().getClient();
		Cursor enableCursor = Database.getInstance().company().getActiveClient();
		mClientCompany.setSource(disableCursor, enableCursor, "CompanyName");
	}
	
	private void setupController()
	{
		Cursor cursor = Database.getInstance().contact().getController();
		startManagingCursor(cursor);
		mController.setSource(cursor, "ContactName");
	}

	private void setupSupplier()
	{
		Cursor disableCursor = Database.getInstance().company().getSupplier();
		Cursor enableCursor = Database.getInstance().company().getActiveSupplier();
		mIssuedToCompany.setSource(disableCursor, enableCursor, "CompanyName");
	}
	
	/**
	 * getCount is called on the result, so the contract query must not return null.
	 */
	private void setupPurchaseContract(int companyID)
	{
		Cursor cursor = Database.getInstance().contract().getByCompany(companyID);
		startManagingCursor(cursor);
		mPurchaseContract.setSource(cursor, "ContractDesc");
		// With no contracts for this company, the subcontractor list is still rebuilt, for
		// contract 0. That keeps the lists below in line with the empty contract list.
		if (cursor.getCount() == 0)
		{
			setupSubContractor(0);
		}
	}
	
	/**
	 * The same cursor is passed as both cursors of the two-cursor setSource. An empty result goes
	 * on to rebuild the contact list.
	 */
	private void setupSubContractor(int contractID)
	{
		Cursor cursor = Database.getInstance().contractSubContractor().getContractorListByContractID(contractID);
		mSubContractor.setSource(cursor, cursor, "CompanyName");
		// With no subcontractors, the contacts fall back to the issued-to company; see
		// setupIssuedToContact.
		if (cursor.getCount() == 0)
		{
			setupIssuedToContact();
		}
	}
	
	private void setupSite() 
	{
		Cursor cursor = Database.getInstance().site().getAll();
		startManagingCursor(cursor);
		mSite.setSource(cursor, "SiteName");
	}
	
	private void setupAsset() 
	{
		Cursor cursor = Database.getInstance().asset().getAssetList();
		startManagingCursor(cursor);
		mAsset.setSource(cursor, "AssetName");
	}
	
	/**
	 * Attributes hang off a stored job, so an unsaved job leaves the list without an adapter.
	 */
	private void setupAttribute() 
	{
		if (id != null)
		{
			int jobID = Long.valueOf(id).intValue();
			Cursor cursor = Database.getInstance().jobTypeField().getFieldByJobID(jobID);
			startManagingCursor(cursor);
					
			final AttributeAdapter adapter = new AttributeAdapter(this, cursor);
		    ((ListView) findViewById(R.id.attributelist)).setAdapter(adapter);
		}
	}
	
	/**
	 * Called after an attribute value is written. It flags the job for upload, then reruns the
	 * adapter's own query so the list shows the new value without a new adapter.
	 */
	private void refreshAttribute() {
		Database.getInstance().job().setUpload(id);
		CursorAdapter adapter = (CursorAdapter) ((ListView) findViewById(R.id.attributelist)).getAdapter();
		Cursor cursor = adapter.getCursor();
		// The adapter must already exist. That holds because attribute taps only happen once
		// setupAttribute has set it for a stored job.
		cursor.requery();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * New appears on Job Labour, Comment and Inventory. It appears on Petty Cash only once the job
	 * has a row id, because the cost dialog is given that id.
	 */
	private void setButtonVisible() {
        boolean isViewNew = MENUS[menu.selected].equalsIgnoreCase("JOB LABOUR") || MENUS[menu.selected].equalsIgnoreCase("COMMENT") || MENUS[menu.selected].equalsIgnoreCase("INVENTORY");
        isViewNew |= (MENUS[menu.selected].equalsIgnoreCase("PETTY CASH") && id != null);
        if (isViewNew) {
    		newBtn.setVisibility(View.VISIBLE);
    	} else {
    		newBtn.setVisibility(View.GONE);
    	}
        // Camera is offered only on the Document page, because its result becomes a document
        // record.
        if (MENUS[menu.selected].equalsIgnoreCase("Document")) {
        	mCameraBtn.setVisibility(View.VISIBLE);
        } else {
        	mCameraBtn.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Wraps the index after a fling moved it one step out of range. With eight pages, 8 becomes 0
	 * and -1 becomes 7, so the highlighted menu row stays within the list.
	 */
	private void changeView() {
		ListView lst = (ListView) findViewById(R.id.menu);
		if (menu.selected < 0)
		{
        	menu.selected = lst.getCount() - 1;
        }
		else if (menu.selected >= lst.getCount())
		{
    		menu.selected = 0;
    	}
		lst.invalidateViews();
		lst.setSelection(menu.selected);
        
        setButtonVisible();
	}
	
	/**
	 * Documents are listed only for a stored job. Each row shows the DocumentName column in
	 * item_row's title view.
	 */
	private void setupDocument() 
	{
		if (id != null)
		{
			Cursor cursor = Database.getInstance().jobDocument().getByJobID(id);
			startManagingCursor(cursor);
			
			String[] from = new String[] { "DocumentName" };
		    int[] to = new int[] { R.id.title };
	
		    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_row, cursor, from, to);
		    ((ListView) findViewById(R.id.documentlist)).setAdapter(adapter);
		}
	}
	
	private void setupJobLabour() 
	{
		// An unsaved job lists labour stored under job id 0. The same fallback is used for
		// inventory, comments and petty cash.
		int jobID = id != null ? id.intValue() : 0;
		Cursor cursor = Database.getInstance().jobLabour().getByJobID(jobID);
		startManagingCursor(cursor);
				
		final JobLabourAdapter adapter = new JobLabourAdapter(this, cursor);
	    ((ListView) findViewById(R.id.labourlist)).setAdapter(adapter);
	}
	
	private void setupInventory() 
	{
		int jobID = id != null ? id.intValue() : 0;
		Cursor cursor = Database.getInstance().jobInventory().getByJobID(jobID);
		startManagingCursor(cursor);
		
		String[] from = new String[] { "InventoryName", "QtyRequested" };
	    int[] to = new int[] { R.id.name, R.id.quantity };

	    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.inventory_row, cursor, from, to);
	    ((ListView) findViewById(R.id.inventorylist)).setAdapter(adapter);		
	}
	
	private void setupJobComment() 
	{
		int jobID = id != null ? id.intValue() : 0;
		Cursor cursor = Database.getInstance().jobComment().getByJobID(jobID);
		startManagingCursor(cursor);
				
		final JobCommentAdapter adapter = new JobCommentAdapter(this, cursor);
	    ((ListView) findViewById(R.id.commentlist)).setAdapter(adapter);
	}
	
	/**
	 * Binds description, date with time, and location when the row layout has those views.
	 */
	public class DefectCursorAdapter extends SimpleCursorAdapter 
	{			
		public DefectCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
	    {
			super(context, layout, c, from, to);
		}

	    @Override
	    public void bindView(View v, Context context, Cursor cursor) 
	    {
	        TextView tv = (TextView) v.findViewById(R.id.description);
	        if (tv != null) 
	        {
	        	tv.setText(cursor.getString(cursor.getColumnIndex("DefectDesc")));
	        }
	        
	        tv = (TextView) v.findViewById(R.id.date);
	        if (tv != null) 
	        {
	        	Date date = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("DefectDate")));
	        	tv.setText(MainLibrary.formatDate(date) + " " + MainLibrary.formatTime(date));
	        }
	        
	        tv = (TextView) v.findViewById(R.id.location);
	        if (tv != null) 
	        {
	        	tv.setText(cursor.getString(cursor.getColumnIndex("Location")));
	        }
	        
	        // The background is reset to white first because list rows are recycled. Without the
	        // reset, a completed row's green could carry over to a row with no CompletedDate.
	        v.setBackgroundColor(Color.WHITE);
        	if (!cursor.isNull(cursor.getColumnIndex("CompletedDate")))
        	{
        		v.setBackgroundColor(Color.GREEN);
        	}
	    }
	}	
	
	private void setupJobCost() 
	{
		int jobID = id != null ? id.intValue() : 0;
		Cursor cursor = Database.getInstance().jobcost().getByJobID(jobID);
		startManagingCursor(cursor);
		
		String[] from = new String[] { "Description", "TotalIncGST" };
	    int[] to = new int[] { R.id.description, R.id.total };

	    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.cost_row, cursor, from, to);
	    ((ListView) findViewById(R.id.costlist)).setAdapter(adapter);		
	}
	
	/**
	 * Defects are queried by the job id looked up from the row id, as with the view history.
	 */
	private void setupDefect() 
	{
		if (id != null)
		{
			int jobID = Database.getInstance().job().getJobID(id);
			Cursor cursor = Database.getInstance().jobDefect().getDefectByJobID(jobID);
			startManagingCursor(cursor);
			
			ListView defectLst = (ListView) findViewById(R.id.defectlist);
			String[] from = new String[] { "DefectDesc" };
		    int[] to = new int[] { R.id.description };
		    
			defectLst.setAdapter(new DefectCursorAdapter(this, R.layout.job_defect_row, cursor, from, to));
		}
	}
	
	/**
	 * The contact list follows the most specific company chosen: the subcontractor if one is
	 * selected, otherwise the issued-to company, otherwise 0. For example, subcontractor 0 and
	 * issued-to company 5 list the technicians of company 5.
	 */
	private void setupIssuedToContact()
	{
		int companyID = 0;
		
		if (mSubContractor.getSelectedItemId() != 0)
		{
			companyID = mSubContractor.getSelectedItemId();
		}
		else if (mIssuedToCompany.getSelectedItemId() != 0)
		{
			companyID = mIssuedToCompany.getSelectedItemId();
		}
		
		// Both the full technician query and the active technician query use the same company id.
		Cursor disableCursor = Database.getInstance().contact().getTechnicianByCompany(companyID);
		Cursor enableCursor = Database.getInstance().contact().getActiveTechnicianByCompany(companyID);
		mIssuedToContact.setSource(disableCursor, enableCursor, "ContactName");
	}
	
	/**
	 * An empty building list still clears the levels below by loading level 0.
	 * setupSiteBuildingLevel in turn loads rooms for 0 when there are no levels.
	 */
	private void setupSiteBuilding(int siteID)
	{
		Cursor cursor = Database.getInstance().building().getBySite(siteID);
		startManagingCursor(cursor);
		mSiteBuilding.setSource(cursor, "BuildingName");
		if (cursor.getCount() == 0)
		{
			setupSiteBuildingLevel(0);
		}
	}
	
	private void setupSiteBuildingLevel(int buildingID)
	{
		Cursor cursor = Database.getInstance().level().getByBuilding(buildingID);
		startManagingCursor(cursor);
		mSiteLevel.setSource(cursor, "LevelDesc");
		if (cursor.getCount() == 0)
		{
			setupSiteBuildingLevelRoom(0);
		}
	}
	
	private void setupSiteBuildingLevelRoom(int levelID)
	{
		Cursor cursor = Database.getInstance().room().getByLevel(levelID);
		startManagingCursor(cursor);
		mSiteRoom.setSource(cursor, "RoomDesc");
	}
	
	/**
	 * saveState runs before the id is stored because it can create the job and assign the id. In
	 * the other order, a new job would be restored with a null id.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
        saveState();
        outState.putSerializable(BaseColumns._ID, id);
    }

    /**
     * The restored id replaces whatever onCreate worked out, and the form is refilled from the
     * database.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        id = (Long) savedInstanceState.getSerializable(BaseColumns._ID);
        loadState();
    }
    
    /**
     * Every resume reloads the job from the database, including returns from sign-off, defect and
     * sync screens. It also resets the baseline hash used to detect edits.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        loadState();
    }
    
    /**
     * Every pause writes the form back. This is how Save, No Access and finishing after sign-off
     * actually store their changes.
     */
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	saveState();
    }
    
    /**
     * Column names here must match the ones loadState reads, since both sides are compared through
     * the hash. Spinner values are the selected row ids.
     */
    private ContentValues getData()
    {    	
        ContentValues values = new ContentValues();
        values.put("JobDesc", mJobDesc.getText().toString());
        values.put("RootCause", mRootCause.getText().toString());
        values.put("FunctionID", mFunction.getSelectedItemId());
        values.put("JobTypeID", mJobType.getSelectedItemId());
        values.put("JobPriorityID", mJobPriority.getSelectedItemId());
        values.put("ServiceTypeID", mServiceType.getSelectedItemId());
        values.put("ClientCompanyID", mClientCompany.getSelectedItemId());
        values.put("IssuedToCompanyID", mIssuedToCompany.getSelectedItemId());
        values.put("IssuedToContactID", mIssuedToContact.getSelectedItemId());
        values.put("PurchaseContractID", mPurchaseContract.getSelectedItemId());
        values.put("SiteID", mSite.getSelectedItemId());
        values.put("SiteBuildingID", mSiteBuilding.getSelectedItemId());
        values.put("SiteBuildingLevelID", mSiteLevel.getSelectedItemId());
        values.put("SiteBuildingLevelRoomID", mSiteRoom.getSelectedItemId());
        values.put("CallerName", mCallerName.getText().toString());
        values.put("CallerPhoneNo", mCallerPhone.getText().toString());
        values.put("CallerLocation", mCallerLocation.getText().toString());
        values.put("EstimatedPrice", mEstimatedPrice.getText().toString());
        values.put("RequiredHours", mRequiredHours.getText().toString());
        values.put("InvoiceNo", mInvoiceNo.getText().toString());
        values.put("ControlledBy", mController.getSelectedItemId());
        
        // The received date is always written. Each optional date below is stored as SQL null when
        // its picker holds no date.
        values.put("ReceivedDate", MainLibrary.getStringDate(mReceivedDate.getDate()));
        
        values.put("AssetID", mAsset.getSelectedItemId());
        values.put("SubContractorID", mSubContractor.getSelectedItemId());
        
        if (mRequiredDate.isDateNull()) { values.putNull("RequirdDate"); } else { values.put("RequirdDate", MainLibrary.getStringDate(mRequiredDate.getDate())); }
        if (mResponseReceivedDate.isDateNull()) { values.putNull("ResponseReceived"); } else { values.put("ResponseReceived", MainLibrary.getStringDate(mResponseReceivedDate.getDate())); }
        if (mResponseRequiredDate.isDateNull()) { values.putNull("ResponseRequired"); } else { values.put("ResponseRequired", MainLibrary.getStringDate(mResponseRequiredDate.getDate())); }
        if (mStartDate.isDateNull()) { values.putNull("JobStartDate"); } else { values.put("JobStartDate", MainLibrary.getStringDate(mStartDate.getDate())); }
        if (mCompletedDate.isDateNull()) { values.putNull("CompletedDate"); } else { values.put("CompletedDate", MainLibrary.getStringDate(mCompletedDate.getDate())); }

        return values;
    }
    
    /**
     * A blank description aborts the save entirely. A new job is never created without one, and an
     * existing job is not updated while its description is empty.
     */
    private void saveState()
    {
    	String jobDesc = mJobDesc.getText().toString();
    	if (jobDesc == null || jobDesc.length() <= 0)
    	{
    		return;
    	}
    	
    	ContentValues values = getData();

    	if (id != null)
    	{
    		// Example: opening a job and only changing the caller phone changes the hash, so
    		// Upload = 1 is added. With no edit, the row is still written, but Upload is not
    		// added.
    		if (values.hashCode() != hashCode)
    		{
    			values.put("Upload", 1);
    		}
    		Database.getInstance().job().updateJob(id, values);
    	}
    	else 
    	{
    		// A new row is inserted marked both for upload and as New. The id returned by
    		// createJob becomes the form's row id for all later saves.
    		values.put("Upload", 1);
    		values.put("New", 1);
    		id = Database.getInstance().job().createJob(values);
    	}
    	
    	// Labour, comment and inventory rows created while the job had no id are handed the job id
    	// here.
    	if (id != null) 
    	{
    		Database.getInstance().jobLabour().assignJobID(id.intValue());
    		Database.getInstance().jobComment().assignJobID(id.intValue());
    		Database.getInstance().jobInventory().assignJobID(id.intValue());
    	}
    }
    
    /**
     * The job cursor is read without moving it, so getJob must return it positioned on its row. A
     * null cursor leaves the widgets untouched.
     */
    private void loadState()
    {
    	if (id != null)
    	{
    		Cursor cursor = Database.getInstance().job().getJob(id);
        	if (cursor != null) 
        	{
        		mJobID.setText(cursor.getString(cursor.getColumnIndex("JobID")));
        		mJobDesc.setText(cursor.getString(cursor.getColumnIndex("JobDesc")));
        		mRootCause.setText(cursor.getString(cursor.getColumnIndex("RootCause")));
        		mCallerName.setText(cursor.getString(cursor.getColumnIndex("CallerName")));
        		mCallerPhone.setText(cursor.getString(cursor.getColumnIndex("CallerPhoneNo")));
        		mCallerLocation.setText(cursor.getString(cursor.getColumnIndex("CallerLocation")));
        		mEstimatedPrice.setText(cursor.getString(cursor.getColumnIndex("EstimatedPrice")));
        		mRequiredHours.setText(cursor.getString(cursor.getColumnIndex("RequiredHours")));
        		mInvoiceNo.setText(cursor.getString(cursor.getColumnIndex("InvoiceNo")));
        		
        		// Optional dates are only set when the column is not null. A picker keeps its
        		// current value when the column is empty, apart from the completed date, which is
        		// cleared explicitly.
        		mReceivedDate.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("ReceivedDate"))));
        		if (!cursor.isNull(cursor.getColumnIndex("RequirdDate"))) mRequiredDate.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("RequirdDate"))));
        		if (!cursor.isNull(cursor.getColumnIndex("ResponseReceived"))) mResponseReceivedDate.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("ResponseReceived"))));
        		if (!cursor.isNull(cursor.getColumnIndex("ResponseRequired"))) mResponseRequiredDate.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("ResponseRequired"))));
        		if (!cursor.isNull(cursor.getColumnIndex("JobStartDate"))) mStartDate.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("JobStartDate"))));
        		// A completed job hides the complete button and shows a green status. An open job
        		// shows the button and a white status.
        		if (!cursor.isNull(cursor.getColumnIndex("CompletedDate")))
        		{
        			mCompletedDate.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("CompletedDate"))));
        			mCompleteBtn.setVisibility(View.GONE);
        			mJobStatus.setBackgroundColor(Color.GREEN);
				}
        		else
        		{        			
        			mCompletedDate.clearDate();
        			mCompleteBtn.setVisibility(View.VISIBLE);
        			mJobStatus.setBackgroundColor(Color.WHITE);
        		}
        		
        		// Any exception while showing the status or restoring selections is caught and
        		// ignored, so the fields not yet reached keep their previous values.
        		try
	        	{
	        		int jobStatusID = cursor.getInt(cursor.getColumnIndex("JobStatusID"));
	        		String jobStatus = Database.getInstance().jobstatus().getStatus(jobStatusID);
	        		mJobStatus.setText(jobStatus);
	        		
	        		mFunction.setSelection(cursor.getInt(cursor.getColumnIndex("FunctionID")));
	        		// Job type is the only selection made with the extra false argument.
	        		mJobType.setSelection(cursor.getInt(cursor.getColumnIndex("JobTypeID")),false);
	        		mJobPriority.setSelection(cursor.getInt(cursor.getColumnIndex("JobPriorityID")));
	        		mServiceType.setSelection(cursor.getInt(cursor.getColumnIndex("ServiceTypeID")));
	        		mClientCompany.setSelection(cursor.getInt(cursor.getColumnIndex("ClientCompanyID")));
	        		
	        		mIssuedToCompany.setSelection(cursor.getInt(cursor.getColumnIndex("IssuedToCompanyID")));
	        		mPurchaseContract.setSelection(cursor.getInt(cursor.getColumnIndex("PurchaseContractID")));
	        		mSubContractor.setSelection(cursor.getInt(cursor.getColumnIndex("SubContractorID")));
	        		mIssuedToContact.setSelection(cursor.getInt(cursor.getColumnIndex("IssuedToContactID")));
	
	        		mSite.setSelection(cursor.getInt(cursor.getColumnIndex("SiteID")));
	        		mSiteBuilding.setSelection(cursor.getInt(cursor.getColumnIndex("SiteBuildingID")));
	        		mSiteLevel.setSelection(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelID")));
	        		mSiteRoom.setSelection(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelRoomID")));
	        		
	        		mController.setSelection(cursor.getInt(cursor.getColumnIndex("ControlledBy")));
	        		mAsset.setSelection(cursor.getInt(cursor.getColumnIndex("AssetID")));
	        	}
	        	catch(Exception ex) {}
	        	
	        	// With EditDownloadJob on, only scheduled jobs (non-null ScheduleID) have their
	        	// schedule-related fields locked. With it off, every job whose New column is 0 has
	        	// most of the form locked. Neither branch re-enables controls.
	        	if (Database.getInstance().setting().getBoolean("EditDownloadJob", true))
	        	{
	        		if (!cursor.isNull(cursor.getColumnIndex("ScheduleID")))
	        		{
	        			mRequiredDate.setEnabled(false);
		    			
		        		mSite.setEnabled(false);
			    		mSiteBuilding.setEnabled(false);
			    		mSiteLevel.setEnabled(false);
			    		mSiteRoom.setEnabled(false);
			    		
			    		mJobPriority.setEnabled(false);
			    		mJobType.setEnabled(false);
		        		
		        		mReceivedDate.setEnabled(false);
		        		
		        		mCallerName.setEnabled(false);
		        		mCallerName.setFocusable(false);
		        		
		        		mClientCompany.setEnabled(false);
	        		}
	        	}
	        	else
	        	{
	        		// New is 1 only for jobs created on this device by saveState, so those stay
	        		// fully editable.
	        		if (cursor.getInt(cursor.getColumnIndex("New")) == 0){
		        		mJobDesc.setEnabled(false);
		        		mJobDesc.setFocusable(false);
		        		mCallerName.setEnabled(false);
		        		mCallerName.setFocusable(false);
		        		mCallerPhone.setEnabled(false);
			        	mCallerPhone.setFocusable(false);
			        	
	            		mFunction.setEnabled(false);
	            		mJobType.setEnabled(false);
	            		mJobPriority.setEnabled(false);
	            		mClientCompany.setEnabled(false);
	            		
	            		mSite.setEnabled(false);
	            		mSiteBuilding.setEnabled(false);
	            		mSiteLevel.setEnabled(false);
	            		mSiteRoom.setEnabled(false);
		        		
		        		mCallerLocation.setEnabled(false);
		        		mCallerLocation.setFocusable(false);
		        		
		        		mController.setEnabled(false);
		        		mIssuedToCompany.setEnabled(false);
		        		mPurchaseContract.setEnabled(false);
		        		mServiceType.setEnabled(false);
		        		mEstimatedPrice.setEnabled(false);
		        		mEstimatedPrice.setFocusable(false);
		        		
		        		mReceivedDate.setEnabled(false);
		        		mRequiredDate.setEnabled(false);
		        		mResponseRequiredDate.setEnabled(false);
		        		mResponseReceivedDate.setEnabled(false);
		        		mSubContractor.setEnabled(false);
	            	}
	        	}
	        	
	        	cursor.close();
        	}
        	
        	// Taken after every widget has been filled, so the baseline matches what getData will
        	// return until the user edits something.
        	hashCode = getData().hashCode();
    	}
    }
    
    /**
     * The dialog's OK stores the typed text as a comment by the technician saved in settings, then
     * stamps the completed date with the current time.
     */
    private void markNoAccess() 
    {
    	final Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setCancelable(true);
		dialog.setTitle("Comment");
		dialog.setContentView(R.layout.input_memo_dialog);

		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				EditText commentTxt = (EditText) dialog.findViewById(R.id.inputvalue);
				int technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
				// An unsaved job gets its comment under job id 0, the same as other child records.
				Database.getInstance().jobComment().create(id != null ? id.intValue() : 0, technicianID, commentTxt.getText().toString());
				// The date is only set on the widget here. finish then triggers onPause, and
				// saveState writes CompletedDate, but only if the description is not blank.
				mCompletedDate.setDate(MainLibrary.getCurrentDateTime());
				JobForm.this.finish();
				dialog.dismiss();
			}

		});

		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);

		final EditText commentTxt = (EditText) dialog.findViewById(R.id.inputvalue);
		commentTxt.requestFocus();
		// The keyboard is requested 200 ms after the dialog is shown, using the InputMethodManager
		// from ApplicationLibrary's activity.
		commentTxt.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) ApplicationLibrary.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(commentTxt, 0);
			}
		}, 200);
    }
    
    /**
     * Saves first so any pending edit counts as a change. recordChanged then decides between
     * opening SyncForm and warning that nothing changed.
     */
    private void syncJob() {
    	saveState();
	    // id must be non-null here. That holds because the sync button is hidden for new jobs.
	    if (Database.getInstance().job().recordChanged(id)) {
	    	Intent intent = new Intent(JobForm.this, SyncForm.class);
	    	intent.putExtra("SyncJob", true);
	    	// SyncForm receives the row id as an int. An OK result with request code 3 closes this
	    	// form.
	    	intent.putExtra("JobID", id.intValue());
	    	startActivityForResult(intent, 3);
	    } else {
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	dialog.setTitle(R.string.title_warning);
	    	dialog.setMessage(Html.fromHtml("<font color='red'>Upload aborted, no change were made this job.</font>"));
	    	dialog.setPositiveButton(R.string.btn_ok, null);
	    	dialog.show();          
	    }
    }
        
    public void onClick(View v) 
    {
    	// Save only checks that there is a description. The actual write happens in onPause after
    	// finish.
    	if (v == mSaveBtn)
    	{
    		String jobDesc = mJobDesc.getText().toString();
        	if (jobDesc == null || jobDesc.length() <= 0)
        	{
        		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	        	dialog.setTitle(R.string.title_warning);
	        	dialog.setMessage(Html.fromHtml("<font color='red'>Job Description can not be blank</font>"));
	        	dialog.setPositiveButton(R.string.btn_ok, null);
	        	dialog.show();        		
    		}
    		else
    		{
	    		// RESULT_OK tells the caller the form closed through Save.
	    		setResult(Activity.RESULT_OK);
				finish();
    		}
    	}
    	else if (v == newBtn)
    	{
    		// New dispatches on the selected page title, and each dialog receives 0 to mean a new
    		// record. No branch matches on pages where the button is hidden.
    		if (MENUS[menu.selected].equalsIgnoreCase("JOB LABOUR")) 
       	 	{
       	 		showLabourDialog(0);
       	 	}
       	 	else if (MENUS[menu.selected].equalsIgnoreCase("COMMENT"))
       	 	{   		
       	 		showCommentDialog(0);
       	 	}
       	 	else if (MENUS[menu.selected].equalsIgnoreCase("INVENTORY"))
       	 	{
       	 		showInventoryDialog(0);
       	 	}
       	 	else if (MENUS[menu.selected].equalsIgnoreCase("PETTY CASH"))
       	 	{
       	 		showCostDialog(0);
       	 	}
    	}
    	else if (v == mCameraBtn)
    	{
    		// CameraView returns the picture path in a "filename" extra, handled under request
    		// code 10.
    		startActivityForResult(new Intent(this, CameraView.class), 10);
    	}
    	else if (v == mContactBtn)
    	{
    		showContact();
    	}
    }
    
    /**
     * Request codes: 10 is the camera, 3 is sync, 12 is a picture for the cost dialog, and 15 is
     * sign-off. Results for any other code are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 10) 
    	{
    		if (resultCode == Activity.RESULT_OK) 
    		{
    			// The picture becomes a document record named by its file name, with type 1. It is
    			// stored under job id 0 when the job is not saved yet, and only a stored job is
    			// flagged for upload.
    			String picturePath = data.getStringExtra("filename");
				
				File file = new File(picturePath);
				int jobID = id != null ? id.intValue() : 0;
				Database.getInstance().jobDocument().create(jobID, file.getName(), picturePath, 1);
				if (id != null) Database.getInstance().job().setUpload(id);
				setupDocument();
    		}
    	}
    	else if (requestCode == 3)
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    			finish();
    		}
    	}
    	else if (requestCode == 12) 
		{
    		// A picture taken from inside the cost dialog is passed back to that same dialog
    		// instance.
    		if (resultCode == RESULT_OK) {
    			String picturePath = data.getStringExtra("filename");			   
    			costDialog.loadPicture(picturePath);
    		}
		}
    	else if (requestCode == 15) 
		{
    		if (resultCode == RESULT_OK) 
    		{
    			// The completed date is set and saved only when the sign-off screen reports
    			// StaffSigned. Any OK result from sign-off closes the form.
    			Boolean staffSigned = data.getBooleanExtra("StaffSigned", false);
    			if (staffSigned)
    			{
    				mCompletedDate.setDate(MainLibrary.getCurrentDateTime());    	
	    			saveState();
    			}		    			
    			
    			// finish leads to onPause and another saveState, after the explicit save above.
    			finish();
    		}			
		}
    }
    
    /**
     * Every touch is fed to the gesture detector before normal dispatch. This lets a fling over
     * lists and fields still change the page, and the detector's result does not stop the event.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent me) {
    	detector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}
    
    public boolean onDown(MotionEvent event) {
		return false;
	}
    
    /**
     * Always returns false, so the fling is never reported as consumed. Any exception, for
     * instance from a missing start event, is caught and ignored.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    try {
	    	// A fling counts only if it moves less than 100 px vertically, more than 170 px
	    	// horizontally, and faster than 200 px/s. Example: a fling from x=400 to x=200 with 30
	    	// px of vertical drift at 500 px/s shows the next page.
	    	if (Math.abs(e1.getY() - e2.getY()) < 100)
	    	{
		      if(e1.getX() - e2.getX() > 170 && Math.abs(velocityX)  > 200)
		      {
		    	    CustomViewFlipper tabview = (CustomViewFlipper) findViewById(R.id.tabview);
		    		tabview.setInAnimation(MainLibrary.inFromRightAnimation());
			        tabview.setOutAnimation(MainLibrary.outToLeftAnimation());
					tabview.showNext();
					// The flipper and the menu index are stepped together. changeView then wraps
					// the index if it ran past either end.
					menu.selected++;
					changeView();					
		      }
		      else if (e2.getX() - e1.getX() > 170 && Math.abs(velocityX) > 200)
		      {
		    	    CustomViewFlipper tabview = (CustomViewFlipper) findViewById(R.id.tabview);
		    		tabview.setInAnimation(MainLibrary.inFromLeftAnimation());
			        tabview.setOutAnimation(MainLibrary.outToRightAnimation());
					tabview.showPrevious();
					menu.selected--;
					changeView();	
		      }
	     }
	    } catch (Exception e) {}
	    
	    return false;
	}
	
	public void onLongPress(MotionEvent event) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent event) {
	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	/**
	 * Shows caller, client, owner and property manager contact details read from the stored job.
	 * The contact button is hidden for new jobs, so id is set when this opens.
	 */
	private void showContact() 
	{
		final Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Contact Details");
		dialog.setContentView(R.layout.contact_dialog);
		dialog.setCancelable(true);
		
		// The job cursor is read without moving it, as in loadState.
		Cursor cursor = Database.getInstance().job().getJob(id);
    	if (cursor != null) 
    	{
    		((TextView) dialog.findViewById(R.id.callercontact)).setText(cursor.getString(cursor.getColumnIndex("CallerName")));
    		((TextView) dialog.findViewById(R.id.callerphone)).setText(cursor.getString(cursor.getColumnIndex("CallerPhoneNo")));
    		
    		((TextView) dialog.findViewById(R.id.clientcontact)).setText(cursor.getString(cursor.getColumnIndex("ClientContactName")));
    		((TextView) dialog.findViewById(R.id.clientphone)).setText(cursor.getString(cursor.getColumnIndex("ClientContactPhoneNo")));
    		((TextView) dialog.findViewById(R.id.clientmobile)).setText(cursor.getString(cursor.getColumnIndex("ClientContactMobileNo")));
    		
    		((TextView) dialog.findViewById(R.id.ownercontact)).setText(cursor.getString(cursor.getColumnIndex("OwnerContactName")));
    		((TextView) dialog.findViewById(R.id.ownerphone)).setText(cursor.getString(cursor.getColumnIndex("OwnerContactPhoneNo")));
    		((TextView) dialog.findViewById(R.id.ownermobile)).setText(cursor.getString(cursor.getColumnIndex("OwnerContactMobileNo")));
    		
    		((TextView) dialog.findViewById(R.id.propertymanagercontact)).setText(cursor.getString(cursor.getColumnIndex("PropertyManagerName")));
    		((TextView) dialog.findViewById(R.id.propertymanagerphone)).setText(cursor.getString(cursor.getColumnIndex("PropertyManagerPhoneNo")));
    		((TextView) dialog.findViewById(R.id.propertymanagermobile)).setText(cursor.getString(cursor.getColumnIndex("PropertyManagerMobileNo")));
    		
    		cursor.close();
    	}
		
		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}	
	
	/**
	 * labourID 0 creates a new labour row, and a positive id edits that row. The technician list
	 * comes from the company id saved in settings.
	 */
	private void showLabourDialog(int labourID)
	{	    
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
	    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Job Labour");
		dialog.setContentView(R.layout.labour_dialog);
		dialog.setCancelable(true);
		
		final CustomSpinner technician = (CustomSpinner) dialog.findViewById(R.id.technician);
		final CustomDatePicker labourdate = (CustomDatePicker) dialog.findViewById(R.id.labourdate);
		
		// The two-cursor setSource gets the full and the active technicians of that company.
		int companyID = Database.getInstance().setting().getInt("CompanyID", 0);
		Cursor disableCursor = Database.getInstance().contact().getTechnicianByCompany(companyID);
		Cursor enableCursor = Database.getInstance().contact().getActiveTechnicianByCompany(companyID);
	    technician.setSource(disableCursor, enableCursor, "ContactName");
		
		final EditText hourTxt = (EditText) dialog.findViewById(R.id.labourhours);
		hourTxt.setFocusableInTouchMode(true);
		hourTxt.requestFocus();
		
		// Editing restores the technician, hours and date. The date is restored only when
		// LabourDate is not null, so a null date leaves the picker as it was.
		if (labourID > 0)
		{
			Cursor cursor = Database.getInstance().jobLabour().getLabour(labourID);
			if (cursor != null)
			{
				technician.setSelection(cursor.getInt(cursor.getColumnIndex("CompanyContactID")));
				hourTxt.setText(cursor.getString(cursor.getColumnIndex("LabourHours")));
				if (!cursor.isNull(cursor.getColumnIndex("LabourDate"))) {
				  labourdate.setDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("LabourDate"))));
				}
				
				cursor.close();
			}
		}
		else
		{
			// A new entry defaults to the technician saved in settings and the current date and
			// time.
			technician.setSelection(Database.getInstance().setting().getInt("TechnicianID", 0));
			labourdate.setDate(MainLibrary.getCurrentDateTime());
		}
		
		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Empty hours are saved as 0. Text that does not parse shows "Invalid hours." and
				// returns before dismiss, so the dialog stays open for correction.
				float hours = 0.0f;
				try {
					if (hourTxt.getText().length() > 0) hours = Float.valueOf(hourTxt.getText().toString()).floatValue();
				} catch (NumberFormatException e) {
					ApplicationLibrary.getInstance().showMessage(JobForm.this, "Invalid hours.");
					return;
				}
				if (labourID > 0)
				{
					Database.getInstance().jobLabour().update(labourID, technician.getSelectedItemId(), hours, labourdate.getDate());
				}
				else
				{
					int jobID = id != null ? id.intValue() : 0;
					Database.getInstance().jobLabour().create(jobID, technician.getSelectedItemId(), hours, labourdate.getDate());
				}
				
				// Only a stored job is flagged for upload. The list is rebuilt either way so the
				// new or changed row appears.
				if (id != null) Database.getInstance().job().setUpload(id);
				setupJobLabour();
				
				dialog.dismiss();
			}

		});
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}

		});						

		// The keyboard is forced visible because focus was put on the hours field above.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}

	/**
	 * Edits one job inventory row, or creates one when inventoryID is 0. Both pick lists are
	 * managed cursors, and the quantity starts at 1.
	 */
	private void showInventoryDialog(int inventoryID) {	    
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
	    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Job Inventory");
		dialog.setContentView(R.layout.inventory_dialog);
		dialog.setCancelable(true);
		
		final CustomSpinner storeCmb = (CustomSpinner) dialog.findViewById(R.id.store);
		// Choosing a store replaces the inventory list with the items held in that store.
		final Cursor storeCursor = Database.getInstance().inventory().getStoreList();
		startManagingCursor(storeCursor);
		storeCmb.setSource(storeCursor, "PositionName");
		
		final CustomSpinner inventoryCmb = (CustomSpinner) dialog.findViewById(R.id.inventory);
		final Cursor inventoryCursor = Database.getInstance().inventory().getInventoryList();
		startManagingCursor(inventoryCursor);
		inventoryCmb.setSource(inventoryCursor, "InventoryName");
		
		storeCmb.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				final Cursor cursor = Database.getInstance().inventory().getInventoryByStore(selectedID);
				startManagingCursor(cursor);
				inventoryCmb.setSource(cursor, "InventoryName");
			}
		});
		
		final EditText qtyTxt = (EditText) dialog.findViewById(R.id.qty);
		qtyTxt.setText("1");
		final EditText commentsTxt = (EditText) dialog.findViewById(R.id.comment);
		// Choosing an item overwrites the comment with the item's name.
		inventoryCmb.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void OnItemSelect(View view, int selectedID) {
				commentsTxt.setText(Database.getInstance().inventory().getInventoryName(selectedID));
			}
		});
		
		// The stored note is set after the inventory selection. If that selection triggers the
		// listener above, the note still replaces the item name it wrote.
		if (inventoryID > 0)
		{
			Cursor cursor = Database.getInstance().jobInventory().getInventory(inventoryID);
			if (cursor != null)
			{
				storeCmb.setSelection(cursor.getInt(cursor.getColumnIndex("StorePositionID")));
				inventoryCmb.setSelection(cursor.getInt(cursor.getColumnIndex("InventoryID")));
				qtyTxt.setText(cursor.getString(cursor.getColumnIndex("QtyRequested")));
				commentsTxt.setText(cursor.getString(cursor.getColumnIndex("Note")));
				
				cursor.close();
			}
		}		
		
		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int jobID = id != null ? id.intValue() : 0;
				// Nothing is stored unless an inventory item is selected, yet the dialog is
				// dismissed either way. Empty quantity is stored as 0.
				if (inventoryCmb.getSelectedItemId() != 0)
				{
					float qty = 0.0f;
					// Unlike the labour dialog, quantity text is parsed with no error handling
					// here.
					if (qtyTxt.getText().length() > 0) qty = Float.valueOf(qtyTxt.getText().toString()).floatValue();
					if (inventoryID > 0)
					{
						Database.getInstance().jobInventory().update(inventoryID, inventoryCmb.getSelectedItemId(), storeCmb.getSelectedItemId(), qty, commentsTxt.getText().toString());
					}
					else
					{
						Database.getInstance().jobInventory().create(jobID, inventoryCmb.getSelectedItemId(), storeCmb.getSelectedItemId(), qty, commentsTxt.getText().toString());
					}
					
					if (id != null) Database.getInstance().job().setUpload(id);
					setupInventory();
				}
				
				dialog.dismiss();
			}

		});
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}
	
	/**
	 * Edits one comment, or creates one when commentID is 0. The comment row is read without a
	 * null check, so getComment must return a cursor positioned on an existing row.
	 */
	private void showCommentDialog(int commentID) {	    
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
	    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Job Comment");
		dialog.setContentView(R.layout.comment_dialog);
		dialog.setCancelable(true);
		
		int technicianID = 0;
		Date date = null;
		String comment = "";
		// An existing comment keeps its original author and shows its original date. A new one
		// uses the technician saved in settings and the current time.
		if (commentID > 0)
		{
			Cursor cursor = Database.getInstance().jobComment().getComment(commentID);
			technicianID = cursor.getInt(cursor.getColumnIndex("CompanyContactID"));
			date =  MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("CommentDate")));
			comment = cursor.getString(cursor.getColumnIndex("Comment"));
			
			cursor.close();
		}
		else
		{
			technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
			date = MainLibrary.getCurrentDateTime();
		}
		
		String contactName = Database.getInstance().contact().getContactName(technicianID);
		((TextView) dialog.findViewById(R.id.contactname)).setText(contactName);
		((TextView) dialog.findViewById(R.id.date)).setText(MainLibrary.formatDate(date) + " " + MainLibrary.formatTime(date));
		
		final EditText commenttxt = (EditText) dialog.findViewById(R.id.comment);
		commenttxt.setText(comment);
		
		// Copied to a final local so the click handler can use it. An edit therefore never changes
		// the comment's author.
		final int tID = technicianID;
		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int jobID = id != null ? id.intValue() : 0;
				
				if (commentID > 0)
				{
					Database.getInstance().jobComment().update(commentID, tID, commenttxt.getText().toString());
				}
				else
				{
					Database.getInstance().jobComment().create(jobID, tID, commenttxt.getText().toString());
				}
				if (id != null) Database.getInstance().job().setUpload(id);
				setupJobComment();
				
				dialog.dismiss();
			}

		});
		
		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}
	
	/**
	 * The cost dialog receives the job's row id, which can be null, and 0 for a new cost.
	 */
	private void showCostDialog(int jobcostID) {	    		    
		costDialog.show(this.id, jobcostID);		
	}
	
	/**
	 * Opens a stored document in another app by building an ACTION_VIEW intent from its Path
	 * column and a MIME type guessed from the file extension.
	 */
	private void openDocument(int documentID) 
	{
		Cursor cursor = Database.getInstance().jobDocument().getDocument(documentID);
		if (cursor != null) {
	       String fileName = cursor.getString(cursor.getColumnIndex("Path"));

		   File file = new File(fileName);								   
		   // The extension is taken from the file's URI string. For example, a path ending in
		   // ".jpg" yields "jpg".
		   String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		   if(extension=="")
		   {
			     String x = Uri.fromFile(file).toString();
	             if(x.length()>=3){
	                 extension = x.substring(x.length()-3,x.length());
	                 }
		   }
		   // The MIME type can be null when the extension is not known to MimeTypeMap. The intent
		   // then carries no type.
		   String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		   Intent newplayer = new Intent();				    
		   newplayer.setAction(Intent.ACTION_VIEW);
		
		// Build Uri with Content protocol
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
	            newplayer.setDataAndType(apkUri, mimetype);
	            newplayer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        } else {
	            newplayer.setDataAndType(Uri.fromFile(file), mimetype);
	        }

	    PackageManager packageManager = getPackageManager();
	       // If no installed activity can handle the intent, the document is not opened and only a
	       // log line is written.
	       List list = packageManager.queryIntentActivities(newplayer,
	                PackageManager.MATCH_DEFAULT_ONLY);
	    boolean isIntentSafe = list.size() > 0;

	    if (!isIntentSafe) 
	    {
	    	Log.w("DEBUG", "Can not open file");
	    }
	    else
	    {
	       startActivity(newplayer);
	    }
	       
	    cursor.close();
	   }
	}
	
	/**
	 * Lists a job's attribute fields grouped by CategoryName. The first row of each group uses a
	 * header layout that also shows the category title.
	 */
	private final static class AttributeAdapter extends CursorAdapter 
	{	  
		/**
		 * Two view types let header rows and plain rows be recycled separately, so a recycled
		 * plain row is never bound where a header is needed.
		 */
		private static final int VIEW_TYPE_GROUP_START = 0;
	    private static final int VIEW_TYPE_GROUP_CONT = 1;
	    private static final int VIEW_TYPE_COUNT = VIEW_TYPE_GROUP_CONT + 1;
    
	    LayoutInflater mInflater;
	    
	    /**
	     * This moves the adapter's cursor to the position. isNewGroup returns it there after
	     * looking at the row before.
	     */
	    @Override
	    public int getItemViewType(int position) 
	    {
	        // Row 0 always starts a group, and it has no previous row to compare against.
	        if (position == 0) {  // Has header
	            return VIEW_TYPE_GROUP_START;
	        }
	        
	        final Cursor c = getCursor();
	        c.moveToPosition(position);
	        return isNewGroup(c, position) ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
	    }
	    
	    @Override
	    public int getViewTypeCount() {
	        return VIEW_TYPE_COUNT;
	    }
		
		AttributeAdapter(Context context, Cursor c) 
		{
	        super(context, c);
	        mInflater = LayoutInflater.from(context);
	    }
		
		/**
		 * Decides header or plain layout with the same rule as getItemViewType, so the inflated
		 * layout matches the view type the list expects.
		 */
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
	        final int pos = cursor.getPosition();
	        final boolean isGroupStart; 
	        
	        if (pos == 0) {
	            isGroupStart = true;
	        } else {
	            isGroupStart = isNewGroup(cursor, pos);
	        }
	       
	        View v;
	        if (!isGroupStart) {
	            v = mInflater.inflate(R.layout.attribute_item_row, parent, false);
	        } else {
	            v = mInflater.inflate(R.layout.attribute_item_row_header, parent, false);
	            // Giving the header title a click listener makes it clickable. Taps on the title
	            // are consumed there and do not reach the list's attribute click handler.
	            final View.OnClickListener listener = new View.OnClickListener() {

					public void onClick(View v)
					{
						
					}
	            	
	            };
	            
	            View headerView = v.findViewById(R.id.header_title);	            
	            headerView.setOnClickListener(listener);
	        }
	        
	        return v;
	    }

	    /**
	     * A view has a header title only if it was inflated from the header layout. Only then is
	     * the category name written.
	     */
	    @Override
	    public void bindView(View v, Context context, Cursor cursor) 
	    {	    	
	    	String jobFieldValue = cursor.getString(cursor.getColumnIndex("Value"));
	        TextView headerView = (TextView) v.findViewById(R.id.header_title);
   	        if (headerView != null)
   	        {
   		        String groupTitle = cursor.getString(cursor.getColumnIndex("CategoryName"));
   		        headerView.setText(groupTitle);
   	        }
	        
	        TextView tv = (TextView) v.findViewById(R.id.caption);
	        if (tv != null) 
	        {
	        	tv.setText(cursor.getString(cursor.getColumnIndex("FieldName")));
	        }
	        
	        CheckBox checkValue = (CheckBox) v.findViewById(R.id.checkvalue);        
	        TextView tvValue = (TextView) v.findViewById(R.id.value);
	        // field type 2 is shown as a check box
	        if (cursor.getInt(cursor.getColumnIndex("FieldTypeID"))==2) {
	          tvValue.setVisibility(View.GONE);
	          checkValue.setVisibility(View.VISIBLE);
	          if (jobFieldValue != null) {
	        	 // A stored "TRUE" in any case shows as checked, and any other non-null value as
	        	 // unchecked, matching the toggle rule in onCreate.
	        	 if (jobFieldValue.equalsIgnoreCase("TRUE")) {
	        		 checkValue.setChecked(true);
	        	 } else {
	        		 checkValue.setChecked(false);
	        	 }
	          }
	        } else {
	    	  tvValue.setVisibility(View.VISIBLE);
	    	  checkValue.setVisibility(View.GONE);
		      // If this field has a list of predefined values, the stored value is shown as that
		      // list's description. Otherwise the raw value is shown.
		      int fieldTypeID = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		      if (Database.getInstance().jobTypeFieldValue().countItemByType(fieldTypeID) > 0) {
		    	  tvValue.setText(Database.getInstance().jobTypeFieldValue().getDescription(fieldTypeID, jobFieldValue));
		      } else {
		    	  tvValue.setText(jobFieldValue);
		      }
	        }	        
	    }

		/**
		 * Needs position of at least 1, because it reads the row before. Example: categories
		 * "Electrical", "Electrical", "Plumbing" give a new group only at position 2, and
		 * "electrical" after "Electrical" is not new.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
	        final String group = cursor.getString(cursor.getColumnIndex("CategoryName"));
	        cursor.moveToPosition(position-1);
	        final String previousGroup = cursor.getString(cursor.getColumnIndex("CategoryName"));
	        cursor.moveToPosition(position);
	        // A row with a null category never starts a group, so it is drawn as a plain row under
	        // whatever header came before it.
	        return group != null ? !group.equalsIgnoreCase(previousGroup) : false;
	    }
	}
}
