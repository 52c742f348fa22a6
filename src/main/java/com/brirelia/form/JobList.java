/*
 * Shows a technician's jobs in a list filtered by a drill-down of site, building, level and room,
 * plus a "my jobs" checkbox, a contractor filter and a chosen sort column. Navigation taps change
 * the shared level and levelID state, and updateNavigation then rebuilds the side list and calls
 * refreshList. refreshList requeries the job table and binds the rows through CustomCursorAdapter.
 * Tapping a job opens either an accept/reject dialog or a summary dialog, and both can lead to a
 * safety check or the job form. Keys typed by a barcode scanner are buffered until Enter and then
 * looked up as an asset.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.SessionManager;
import com.brirelia.WebService;
import com.brirelia.adapter.BuildingInfoMenuAdapter;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.OnItemSelectedListener;

import java.util.Date;

public class JobList extends ListActivity {
	
	
	/**
	 * Column passed to the job query for ordering; changeSortOrder replaces it. The default
	 * "OrderNo" is the same value as the "Job Status" choice.
	 */
	private String sortByFieldName = "OrderNo";
	
	private CustomCursorAdapter list;
	private CustomSpinner mFilterContractor;
	private CheckBox mShowMyJobCB;
	/**
	 * Current drill-down depth: 0 lists sites, 1 buildings, 2 levels, 3 rooms. It never goes below
	 * 0 or above 3.
	 */
	private int level = 0;
	/**
	 * Selected ids per depth (site, building, level, room). They are passed together to the job
	 * query, and 0 is kept in each slot below the current selection.
	 */
	private int[] levelID = {0,0,0,0};
	
	/**
	 * Adapter for the side navigation list. It is replaced on every setupNavigationList, and its
	 * selected field holds the highlighted room.
	 */
	private BuildingInfoMenuAdapter menu;
	/**
	 * Characters typed by a scanner since the last Enter; dispatchKeyEvent fills and clears it.
	 */
	private String barcode = "";

	private SessionManager mSession;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.job_list);
        
        // OrientationLock defaults to true, so orientation is locked unless the setting says
        // otherwise. OrientationType 1 gives portrait, and any other value gives landscape.
        if (Database.getInstance().setting().getBoolean("OrientationLock", true)) {
    		if (Database.getInstance().setting().getInt("OrientationType", 1) == 1)
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		else 
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
        
        // Used later to read getOptionalSafetyCheck when deciding whether a started job must go
        // through the safety check form.
        mSession = new SessionManager(this);
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("JOB");
        
        mShowMyJobCB = (CheckBox)findViewById(R.id.showmyjob_cb);
		// Both filter listeners call refreshList, so toggling "my jobs" or picking a contractor
		// requeries at once with the current levelID and sort.
		if (mShowMyJobCB != null) {
			mShowMyJobCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					refreshList();					
				}
			});
		}

        mFilterContractor = (CustomSpinner)findViewById(R.id.contractor_filter);
        if (mFilterContractor != null) {
        	mFilterContractor.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void OnItemSelect(View v, int selectedID) {
					refreshList();
				}
			});
        }
		
		// Long-pressing a job row opens the context menu built in onCreateContextMenu.
		this.registerForContextMenu(this.getListView());
                        
		// Builds the site list (level is still 0) and loads the unfiltered job list before the
		// toolbar buttons exist.
		setupNavigationList();
		refreshList();
        
        Button backButton = (Button)findViewById(R.id.btn_back);
        backButton.setVisibility(Button.VISIBLE);
        backButton.setText("Menu");
        
        backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        });
                        
        Button insertButton = (Button)findViewById(R.id.btn_new);
        insertButton.setVisibility(Button.VISIBLE);
        insertButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i;
				// Request code 1 is not handled in onActivityResult, so returning from the form
				// does nothing here.
				i = new Intent(v.getContext(), JobForm.class);
				startActivityForResult(i, 1);
			}
		});
        

        LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);
		Button sortButton = new Button(this);
		sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sort, 0, 0, 0);
		sortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeSortOrder();
			}
		});
        // Each new button is inserted at index 0, so after both inserts the toolbar reads sync,
        // sort, then the layout's own buttons.
        toolbar.addView(sortButton,0);
        MainLibrary.AdjustToolbarButton(sortButton);
        
        Button syncButton = new Button(this);
        syncButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sync, 0, 0, 0);
		syncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				syncSite();
			}
		});
        toolbar.addView(syncButton,0);
        MainLibrary.AdjustToolbarButton(syncButton);

        
        Button navBack = (Button)findViewById(R.id.navigation_back);
        navBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Going up clears the id at the current depth and at the parent depth. For
				// example, at level 2 with levelID {5,12,0,0}, the result is level 1 with
				// {5,0,0,0}, so the list shows the buildings of site 5 and the jobs of site 5
				// only.
				if (level > 0) {					
					levelID[level] = 0;
					level--;
					levelID[level] = 0;
					updateNavigation();
				}
			}
		});
        
        ListView siteList = (ListView)findViewById(R.id.sitelist);
        siteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Stores the tapped row id at the current depth. Below depth 3 it descends one
        		// level. At depth 3 the room is selected in place: level stays 3, the row is
        		// highlighted through menu.selected, and only the job list is requeried.
        		levelID[level] = (int)id;
        		if (level < 3) {
        			level++;
        			updateNavigation();
        		} else {
                    menu.selected = id;
                    ((ListView)view.getParent()).invalidateViews();
        			refreshList();
        		}
        	}
        });
    
        
        // Runs after the first refreshList, so that first query reads the spinner's selected id
        // before the spinner has its source. Later selections reach refreshList through the
        // listener set above.
        setupContractorFilter();
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// info.id is the _id of the long-pressed job row from the list adapter's cursor.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Cursor cursor = Database.getInstance().job().getJob(info.id);		
		if (cursor != null) {
			// The header shows the JobID only when it is positive; otherwise, including when JobID
			// is null and getInt yields 0, it shows just "Job".
			if (cursor.getInt(cursor.getColumnIndex("JobID")) > 0)
				menu.setHeaderTitle("Job " + cursor.getString(cursor.getColumnIndex("JobID")));
			else
				menu.setHeaderTitle("Job");
			
			cursor.close();
		}
		
		// Item id 1 is the value handled in onContextItemSelected (the same value as MENU_DELETE).
		menu.add(0, 1, 0, R.string.menu_delete);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 1:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				
				// Child rows for the local job _id are removed first, in this order, and the job
				// row last. The list is then reloaded so the deleted row disappears.
				Database.getInstance().jobDocument().deleteByJobID((int)info.id);
				Database.getInstance().jobAsset().deleteByJobID((int)info.id);
				Database.getInstance().jobLabour().deleteByJobID((int)info.id);
				Database.getInstance().jobComment().deleteByJobID((int)info.id);
				Database.getInstance().jobInventory().deleteByJobID((int)info.id);
				Database.getInstance().job().deleteJob(info.id);
				
				refreshList();
				
				return true;
		}
		return super.onContextItemSelected(item);
    }
    
    /**
     * The back button is labelled with the depth it returns to: at level 1 it shows "Site",
     * meaning it goes back to the site list.
     */
    private void updateNavigation() {
    	Button navBack = (Button)findViewById(R.id.navigation_back);
    	if (level == 1)
        	navBack.setText("Site");
    	else if (level == 2)
        	navBack.setText("Building");
    	else if (level == 3)
    		navBack.setText("Level");

    	
    	if (level > 0)
    		navBack.setVisibility(View.VISIBLE);
    	else 
    		navBack.setVisibility(View.GONE);
    	
    	// The breadcrumb joins the site, building and level names with " > ". The room id is not
    	// included. For example, levelID {5,12,0,0} gives "SiteName > BuildingName".
    	String n = "";
    	if (levelID[0] > 0)
    		n = Database.getInstance().site().getSiteName(levelID[0]);
    	if (levelID[1] > 0)
    		n += " > " + Database.getInstance().building().getBuildingName(levelID[1]);
    	if (levelID[2] > 0)
    		n += " > " + Database.getInstance().level().getLevelName(levelID[2]);
    	
    	TextView navTitle = (TextView)findViewById(R.id.navigation_title);
    	navTitle.setText(n);
    	
    	// Both lists are rebuilt after every depth change, so the side list shows the children of
    	// the new selection and the jobs match levelID.
    	setupNavigationList();
    	refreshList();
    }

    private void setupNavigationList() {
    	Cursor c = null;
    	
    	ListView listView = (ListView)findViewById(R.id.sitelist);
    	
    	// Levels 1 to 3 bind one column into R.id.text. Only level 0 replaces this with two ids
    	// for site name and address.
    	int[] viewId = {R.id.text};
    	String[] fieldName = null;
    	
    	if (level == 0) {
			c = Database.getInstance().job().getSiteList();
			// startManagingCursor ties each cursor's lifecycle to the activity, so these cursors
			// are not closed here.
			startManagingCursor(c);
			viewId = new int[] { R.id.text, R.id.text2 };
			fieldName = new String[] { "SiteName", "Address" };
		} else if (level == 1) {
			c = Database.getInstance().job().getBuildingList(levelID[0]);
			startManagingCursor(c);
			fieldName = new String[] { "BuildingName" };
    	} else if (level == 2) {
			c = Database.getInstance().job().getLevelList(levelID[1]);					
			startManagingCursor(c);
    		fieldName = new String[] { "LevelDesc" };
    	} else if (level == 3) {
			c = Database.getInstance().job().getRoomList(levelID[2]);					
			startManagingCursor(c);
    		fieldName = new String[] { "RoomDesc" };
    	}

    	// The row layout depends on depth: two rows for sites, an info row for buildings, and a
    	// plain row for levels and rooms.
    	if (level == 0)
    		menu = new BuildingInfoMenuAdapter(this, R.layout.menu_tworow, c, fieldName, viewId, false);
    	else if (level == 1)
    		menu = new BuildingInfoMenuAdapter(this, R.layout.menu_inforow, c, fieldName, viewId, false);
    	else 
    		menu = new BuildingInfoMenuAdapter(this, R.layout.menu_row, c, fieldName, viewId, false);
        listView.setAdapter(menu);    	
    }
    
    
	private void changeSortOrder() {
        // The positions in this array must match the cases in the click handler below.
        final CharSequence[] items = {"Job Number", "Job Status", "Job Type", "Required Date", "Priority"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sort by");
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
        });
        
        // Passing -1 means no item is pre-checked, so the dialog does not show the current sort.
        // Tapping an item applies it and closes the dialog at once.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
        		switch (item) {
                case 0: // Job Number
                	// Produces "Job.JobID", the JobID column qualified with the Job table name.
                	sortByFieldName = String.format("Job.%s", "JobID");
                    break;
                case 1: // Job Status
                	sortByFieldName = "OrderNo";
                    break;
                case 2: // Job Type
                	sortByFieldName = "JobTypeDesc";
                    break;
                case 3: // Required Date
                	sortByFieldName = "RequirdDate";
                    break;
                case 4: // Priority
                	sortByFieldName = "DaysOffset";
                    break;
        		}
                dialog.dismiss();
                refreshList();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
		
	}
	
	/**
	 * Every call builds a new query and adapter, so the adapter's selected field starts again at 0
	 * and any row highlight from a tap is cleared. The four levelID slots, the checkbox, the
	 * contractor id and sortByFieldName are all read at call time.
	 */
	private void refreshList() {
		Cursor c = Database.getInstance().job().getByLocation(levelID[0], levelID[1], levelID[2], levelID[3], mShowMyJobCB.isChecked(), 
				mFilterContractor.getSelectedItemId() , sortByFieldName);						
		startManagingCursor(c);

        // CustomCursorAdapter.bindView does not call super, so these mappings are not what fills
        // the rows; bindView sets every view itself.
        String[] fieldName = new String[] { "JobDesc", "RequirdDate" };
        int[] viewId = new int[] { R.id.title, R.id.date };
		list = new CustomCursorAdapter(this, R.layout.job_row, c, fieldName, viewId); 
        setListAdapter(list);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Picks the confirm dialog only for a job that has a server JobID, has no ResponseReceived
		// yet, and is issued to the current technician (TechnicianID setting, default 0), and only
		// when that technician is not a controller. Every other tapped job opens the summary
		// dialog.
		Cursor cursor = Database.getInstance().job().getJob(id);
		if (cursor != null) {
			// Marks the tapped row for the highlight in bindView; it shows when the rows are next
			// bound.
			list.selected = id;
			
			int technicianId = Database.getInstance().setting().getInt("TechnicianID", 0);
			if (cursor.isNull(cursor.getColumnIndex("ResponseReceived")) && cursor.isNull(cursor.getColumnIndex("JobID")) == false 
				&& cursor.getInt(cursor.getColumnIndex("IssuedToContactID")) == technicianId 
				&& Database.getInstance().contact().isController(technicianId) == false)
				showConfirmDialog(id);
			else 
				showSummaryDialog(id);

			cursor.close();
		}
	}
	

	/**
	 * Looks up the asset by barcode within the DefaultSiteID site, then finds the job-asset rows
	 * for that asset. One match opens MaintenanceForm directly, several open a chooser, and none
	 * shows a warning. A null asset cursor shows "No asset found". A non-null cursor with zero
	 * rows closes silently with no message.
	 */
	public void lookupBarcode(String barcodeText) {
		int siteId = Database.getInstance().setting().getInt("DefaultSiteID", 0);
		Cursor cursor = Database.getInstance().asset().getAssetByBarcode(barcodeText, siteId);
		if (cursor != null) {						
			if (cursor.getCount() > 0) {
				// Reads AssetID from the cursor's current position without moving it first.
				long assetId = cursor.getInt(cursor.getColumnIndex("AssetID"));
				final Cursor jobAssetCursor = Database.getInstance().jobAsset().getJobAssetByAssetID(assetId);
				if (jobAssetCursor != null) {
					if (jobAssetCursor.getCount() == 1) {
						jobAssetCursor.moveToFirst();
						long selectedID = jobAssetCursor.getInt(jobAssetCursor.getColumnIndex("_id"));
						jobAssetCursor.close();
						
						Intent assetIntent =  new Intent(this, MaintenanceForm.class);
						assetIntent.putExtra("_id", selectedID);
						startActivityForResult(assetIntent, 11);
					} else if (jobAssetCursor.getCount() > 1) {
						// The cursor stays open because the chooser reads from it; the activity
						// manages its closing.
						startManagingCursor(jobAssetCursor);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Select Job");
						
						// The chooser shows the JobDetail column of each job-asset row. The tapped
						// position selects the row whose _id is passed to MaintenanceForm under
						// request code 11.
						builder.setSingleChoiceItems(jobAssetCursor, -1, "JobDetail", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	jobAssetCursor.moveToPosition(which);
				            	long selectedID = jobAssetCursor.getInt(jobAssetCursor.getColumnIndex("_id"));
				            
				            	Intent assetIntent =  new Intent(JobList.this, MaintenanceForm.class);
				            	assetIntent.putExtra("_id", selectedID);
				            	startActivityForResult(assetIntent, 11);
				                
				                dialog.dismiss();
				            }
				        });
				        builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.title_warning);
						builder.setMessage(Html.fromHtml("<font color='red'>No job found with matching asset</font>"));
						builder.setPositiveButton(R.string.btn_ok, null);
						builder.show();

						jobAssetCursor.close();
					}	
				}
			} 
			cursor.close();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_warning);
			builder.setMessage(Html.fromHtml("<font color='red'>No asset found</font>"));
			builder.setPositiveButton(R.string.btn_ok, null);
			builder.show();
		}
	}
	
	/**
	 * Enter is consumed on both down and up, so it never reaches the focused view; the lookup runs
	 * once, on key up. Digits and letters are appended on key down and still pass on to the normal
	 * dispatch. For example, the keys A, 1, 2 then Enter call lookupBarcode("A12") and clear the
	 * buffer.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) { 
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				lookupBarcode(barcode);
				barcode = "";
			}

			return true;
		} else {
			if (event.getAction() == KeyEvent.ACTION_DOWN && 
				(event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9 
				|| event.getKeyCode() >= KeyEvent.KEYCODE_A && event.getKeyCode() <= KeyEvent.KEYCODE_Z))
				barcode += String.format("%s", (char)event.getDisplayLabel());

			return super.dispatchKeyEvent(event);
		}
	}

    
    /**
     * Only request code 14, from SafetyCheckForm, is handled. Codes 1, 3 and 11 fall through, and
     * the list is not refreshed here for them.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 14:
				if (resultCode == Activity.RESULT_OK) {
					// The result carries the job id as an int extra "_id". It is widened to long
					// because JobForm is given "_id" as a long everywhere else in this class.
					int jobId = data.getIntExtra("_id", 0);
					
					Intent i;
					i = new Intent(JobList.this, JobForm.class);
					i.putExtra("_id", (long)jobId);
					startActivityForResult(i, 1);
				}
				break;
		}
	}

	private void syncSite() {
		Intent i;
		i = new Intent(this, SyncForm.class);
		// The flag asks SyncForm for the technician's jobs; request code 3 has no case in
		// onActivityResult.
		i.putExtra("SyncTechnicianJob", true);
		startActivityForResult(i, 3);
	}
	

	/**
	 * Row binder for the job list. The selected field holds the _id of the tapped row, and the
	 * upload icon is decoded once per adapter and shared by all rows.
	 */
	public class CustomCursorAdapter extends SimpleCursorAdapter {
		public long selected;
		private Bitmap mIconUpload;
		
		public CustomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mIconUpload = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_upload );
		}
		
		@Override 
		public void bindView(View view, Context context, Cursor cursor) {
			
			// Rows are recycled, so the background is reset to white before choosing. The order of
			// priority is: the tapped row gets the highlight colour, then a completed job
			// (non-null CompletedDate) is green, then a positive BackgroundColor is used;
			// otherwise the row stays white.
			view.setBackgroundColor(Color.WHITE);
			long itemId = cursor.getInt(cursor.getColumnIndex("_id"));
			if (selected == itemId)
				view.setBackgroundColor(Color.rgb(127, 162, 182));
			else  if (cursor.isNull(cursor.getColumnIndex("CompletedDate")) == false) 
				view.setBackgroundColor(Color.GREEN);
			else {
				int backgroundColor = cursor.getInt(cursor.getColumnIndex("BackgroundColor"));
				if (backgroundColor > 0) 
					view.setBackgroundColor(Color.parseColor(MainLibrary.colorToHex(backgroundColor)));
			}
			
			TextView textView = (TextView) view.findViewById(R.id.jobid);
			if (textView != null) {
				textView.setText(cursor.getString(cursor.getColumnIndex("JobID")));
				// Each text view takes its colour from the row's FontColor integer, turned into a
				// hex string by MainLibrary.colorToHex and then parsed.
				textView.setTextColor(Color.parseColor(MainLibrary.colorToHex(cursor.getInt(cursor.getColumnIndex("FontColor")))));
			}	

			
			textView = (TextView) view.findViewById(R.id.status);
			if (textView != null) {
				textView.setText(cursor.getString(cursor.getColumnIndex("JobStatusDescription")));
				textView.setTextColor(Color.parseColor(MainLibrary.colorToHex(cursor.getInt(cursor.getColumnIndex("FontColor")))));
			}	
			
			textView = (TextView) view.findViewById(R.id.jobtype);
			if (textView != null) {
				textView.setText(cursor.getString(cursor.getColumnIndex("JobTypeDesc")));
				textView.setTextColor(Color.parseColor(MainLibrary.colorToHex(cursor.getInt(cursor.getColumnIndex("FontColor")))));
			}	
			
			textView = (TextView) view.findViewById(R.id.priority);
			if (textView != null) {
				textView.setText(cursor.getString(cursor.getColumnIndex("JobPriorityDesc")));
				textView.setTextColor(Color.parseColor(MainLibrary.colorToHex(cursor.getInt(cursor.getColumnIndex("FontColor")))));
			}	
			
			textView = (TextView) view.findViewById(R.id.date);
			if (textView != null) {
				Date date = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("RequirdDate")));
				textView.setText(MainLibrary.formatDate(date) + " " + MainLibrary.formatTime(date));
				textView.setTextColor(Color.parseColor(MainLibrary.colorToHex(cursor.getInt(cursor.getColumnIndex("FontColor")))));
			}
			
			textView = (TextView) view.findViewById(R.id.title);
			if (textView != null) {
				textView.setText(cursor.getString(cursor.getColumnIndex("JobDesc")));
				textView.setTextColor(Color.parseColor(MainLibrary.colorToHex(cursor.getInt(cursor.getColumnIndex("FontColor")))));
			}

			textView = (TextView) view.findViewById(R.id.location);
			if (textView != null) {
				// Builds the location from BuildingName plus LevelDesc and RoomDesc when each is
				// non-null, joined by single spaces, for example "BuildingName LevelDesc
				// RoomDesc".
				String loc = cursor.getString(cursor.getColumnIndex("BuildingName"));
				
				if (cursor.isNull(cursor.getColumnIndex("LevelDesc")) == false) 
					loc += " " + cursor.getString(cursor.getColumnIndex("LevelDesc"));
				
				if (cursor.isNull(cursor.getColumnIndex("RoomDesc")) == false) 
					loc += " " + cursor.getString(cursor.getColumnIndex("RoomDesc"));
					
				textView.setText(loc);
				textView.setTextColor(Color.parseColor(MainLibrary.colorToHex(cursor.getInt(cursor.getColumnIndex("FontColor")))));
				
				// The setting is read on every row bind, so a change applies the next time rows
				// are drawn.
				boolean display = Database.getInstance().setting().getBoolean("ShowLocationOnJobList", false);
				if (display)
					textView.setVisibility(View.VISIBLE);
				else 
					textView.setVisibility(View.GONE);
			}
			
			ImageView imageView = (ImageView) view.findViewById(R.id.upload);
			// The icon shows only when Upload is exactly 1; any other value clears the image.
			if (cursor.getInt(cursor.getColumnIndex("Upload")) == 1) 
				imageView.setImageBitmap(mIconUpload);
			else
				imageView.setImageBitmap(null);  
			
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.read_status);
			if (layout != null) {
				// A black strip marks a row whose Viewed value is 0. markRead, called from the
				// dialogs' accept and start buttons, is how a job leaves that state.
				if (cursor.getInt(cursor.getColumnIndex("Viewed")) == 0)
					layout.setBackgroundColor(Color.BLACK);
				else
					layout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	private void setupContractorFilter() {
		// The filter lists supplier companies that have jobs and shows their CompanyName. The
		// selected id goes to the job query as the contractor filter.
		Cursor c = Database.getInstance().company().getSupplierWithJob();
		
		startManagingCursor(c);
		mFilterContractor.setSource(c, "CompanyName");		
	}

	private void showConfirmDialog(final long selectedID) {
		final Dialog dialog = new Dialog(this);
		// requestWindowFeature must come before setContentView. The icon itself is set after show,
		// at the end of this method.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Job Confirmation");
		dialog.setContentView(R.layout.confirm_dialog);
		dialog.setCancelable(true);
		
		// The job is read again by its local _id to fill the dialog. Type, status, priority, site,
		// building, level and room are looked up by their ids.
		Cursor cursor = Database.getInstance().job().getJob(selectedID);
		if (cursor != null) {
			TextView textView = (TextView) dialog.findViewById(R.id.jobid);
			textView.setText(cursor.getString(cursor.getColumnIndex("JobID")));
			
			textView = (TextView) dialog.findViewById(R.id.jobtype);
			textView.setText(Database.getInstance().jobtype().getJobType(cursor.getInt(cursor.getColumnIndex("JobTypeID"))));

			textView = (TextView) dialog.findViewById(R.id.jobstatus);
			textView.setText(Database.getInstance().jobstatus().getStatus(cursor.getInt(cursor.getColumnIndex("JobStatusID"))));

			textView = (TextView) dialog.findViewById(R.id.jobpriority);
			textView.setText(Database.getInstance().jobpriority().getPriority(cursor.getInt(cursor.getColumnIndex("JobPriorityID"))));

			textView = (TextView) dialog.findViewById(R.id.requireddate);
			Date date = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("RequirdDate")));
			textView.setText(MainLibrary.formatDate(date) + " " + MainLibrary.formatTime(date));
			
			textView = (TextView) dialog.findViewById(R.id.site);
			textView.setText(Database.getInstance().site().getSiteName(cursor.getInt(cursor.getColumnIndex("SiteID"))));

			textView = (TextView) dialog.findViewById(R.id.building);
			textView.setText(Database.getInstance().building().getBuildingName(cursor.getInt(cursor.getColumnIndex("SiteBuildingID"))));

			textView = (TextView) dialog.findViewById(R.id.level);
			textView.setText(Database.getInstance().level().getLevelName(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelID"))));

			textView = (TextView) dialog.findViewById(R.id.room);
			textView.setText(Database.getInstance().room().getRoomName(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelRoomID"))));
			
			textView = (TextView) dialog.findViewById(R.id.jobdesc);
			textView.setText(cursor.getString(cursor.getColumnIndex("JobDesc")));
						
			cursor.close();
		}
		
		Button acceptButton = (Button)dialog.findViewById(R.id.btn_accept);
		acceptButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Accepting updates the local row first, then reads the job back. It records
				// whether the job has a server JobID, who it is issued to and which safety check
				// its type needs, and marks the job read by its server JobID.
				WebService webservice = new WebService();
				Database.getInstance().job().acceptJob(selectedID);
				
				int managerId = Database.getInstance().setting().getInt("TechnicianID", 0);

				boolean isSync = true;
				int issuedToContactID = 0;
				int safetyCheckID = 0;
					
				Cursor jobCursor = Database.getInstance().job().getJob(selectedID);
				if (jobCursor != null) {
					isSync = jobCursor.isNull(jobCursor.getColumnIndex("JobID")) == false;
							
					issuedToContactID = jobCursor.getInt(jobCursor.getColumnIndex("IssuedToContactID"));
					
					int jobTypeID = jobCursor.getInt(jobCursor.getColumnIndex("JobTypeID"));
					safetyCheckID = Database.getInstance().jobtype().getSafetyCheckID(jobTypeID);
							
					int jobID = jobCursor.getInt(jobCursor.getColumnIndex("JobID"));
					Database.getInstance().jobViewHistory().markRead(jobID);
					// The server is told only when a network connection exists, using the
					// ResponseReceived value read after the local accept. Without a connection
					// only the local row changes.
					if (ApplicationLibrary.getInstance().haveNetworkConnection()) {
						webservice.acceptJob(jobID, managerId, MainLibrary.convertDateWithTimeZone(jobCursor.getString(jobCursor.getColumnIndex("ResponseReceived"))));
					}
					
					jobCursor.close();
				}		
				
				dialog.dismiss();

				// The safety check form (request 14) opens only when the job has a server JobID,
				// needSafetyCheck is true, the job is issued to the current technician, and the
				// session's optional safety check flag is off. Otherwise the job form opens
				// (request 1).
				if (isSync && MainLibrary.needSafetyCheck((int)selectedID, safetyCheckID, managerId) && issuedToContactID == managerId && mSession.getOptionalSafetyCheck() == false) {
    				Intent i;
    				i = new Intent(v.getContext(), SafetyCheckForm.class);
    				i.putExtra("Job_id", selectedID);
    				i.putExtra("SafetyCheckID", safetyCheckID);
    				startActivityForResult(i, 14);
				} else {					
	            	Intent i;
	        		i = new Intent(v.getContext(), JobForm.class);
	        		i.putExtra("_id", selectedID);
	        		startActivityForResult(i, 1);
				}
			}
			
		});
		
		Button rejectButton = (Button)dialog.findViewById(R.id.btn_reject);
		rejectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The server JobID is used for the web call, and selectedID (the local _id) for
				// the job row and its child rows.
				int jobId = Database.getInstance().job().getJobID(selectedID);
				
				Database.getInstance().jobViewHistory().markRead(jobId);
				// Local rows are deleted only when a connection exists and the server call returns
				// true. Otherwise the job stays in the list and the dialog simply closes.
				if (ApplicationLibrary.getInstance().haveNetworkConnection()) {
					WebService webservice = new WebService();
					int managerId = Database.getInstance().setting().getInt("TechnicianID", 0);
					
					if (webservice.rejectJob(jobId, managerId)) {						
						Database.getInstance().jobLabour().deleteByJobID((int)selectedID);
						Database.getInstance().jobComment().deleteByJobID((int)selectedID);
						Database.getInstance().jobDocument().deleteByJobID((int)selectedID);
						Database.getInstance().jobAsset().deleteByJobID((int)selectedID);
						Database.getInstance().jobInventory().deleteByJobID((int)selectedID);
						Database.getInstance().job().deleteJob(selectedID);
					}
				}
				
				dialog.dismiss();
				
				refreshList();
			}
			
		});
		
        Button cancelButton = (Button)dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
        
        // The left icon can only be set once the dialog's window has been created by show.
        dialog.show();
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}
	
	/**
	 * Shows the same job fields as the confirm dialog, for jobs that need no accept/reject step.
	 * Start then takes the same path as Accept, but with no local accept and no web call.
	 */
	private void showSummaryDialog(final long selectedID) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Job Details");
		dialog.setContentView(R.layout.job_summary_dialog);
		dialog.setCancelable(true);
		
		Cursor cursor = Database.getInstance().job().getJob(selectedID);
		if (cursor != null) {
			TextView textView = (TextView) dialog.findViewById(R.id.jobid);
			textView.setText(cursor.getString(cursor.getColumnIndex("JobID")));
			
			textView = (TextView) dialog.findViewById(R.id.jobtype);
			textView.setText(Database.getInstance().jobtype().getJobType(cursor.getInt(cursor.getColumnIndex("JobTypeID"))));

			textView = (TextView) dialog.findViewById(R.id.jobstatus);
			textView.setText(Database.getInstance().jobstatus().getStatus(cursor.getInt(cursor.getColumnIndex("JobStatusID"))));

			textView = (TextView) dialog.findViewById(R.id.jobpriority);
			textView.setText(Database.getInstance().jobpriority().getPriority(cursor.getInt(cursor.getColumnIndex("JobPriorityID"))));

			textView = (TextView) dialog.findViewById(R.id.requireddate);
			Date date = MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("RequirdDate")));
			textView.setText(MainLibrary.formatDate(date) + " " + MainLibrary.formatTime(date));
			
			textView = (TextView) dialog.findViewById(R.id.site);
			textView.setText(Database.getInstance().site().getSiteName(cursor.getInt(cursor.getColumnIndex("SiteID"))));

			textView = (TextView) dialog.findViewById(R.id.building);
			textView.setText(Database.getInstance().building().getBuildingName(cursor.getInt(cursor.getColumnIndex("SiteBuildingID"))));

			textView = (TextView) dialog.findViewById(R.id.level);
			textView.setText(Database.getInstance().level().getLevelName(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelID"))));

			textView = (TextView) dialog.findViewById(R.id.room);
			textView.setText(Database.getInstance().room().getRoomName(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelRoomID"))));

			textView = (TextView) dialog.findViewById(R.id.jobdesc);
			textView.setText(cursor.getString(cursor.getColumnIndex("JobDesc")));

			cursor.close();
		}
		
		Button startButton = (Button)dialog.findViewById(R.id.btn_start);
		startButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Start re-reads the job and applies the same safety check test as the confirm
				// dialog's Accept. It marks the job read by its server JobID.
				int managerId = Database.getInstance().setting().getInt("TechnicianID", 0);

				boolean isSync = true;
				int issuedToContactID = 0;
				int safetyCheckID = 0;
					
				Cursor jobCursor = Database.getInstance().job().getJob(selectedID);
				if (jobCursor != null) {
					isSync = jobCursor.isNull(jobCursor.getColumnIndex("JobID")) == false;
							
					issuedToContactID = jobCursor.getInt(jobCursor.getColumnIndex("IssuedToContactID"));
					
					int jobTypeID = jobCursor.getInt(jobCursor.getColumnIndex("JobTypeID"));
					safetyCheckID = Database.getInstance().jobtype().getSafetyCheckID(jobTypeID);
							
					int jobID = jobCursor.getInt(jobCursor.getColumnIndex("JobID"));
					Database.getInstance().jobViewHistory().markRead(jobID);
					
					jobCursor.close();
				}		
				
				dialog.dismiss();

				if (isSync && MainLibrary.needSafetyCheck((int)selectedID, safetyCheckID, managerId) && issuedToContactID == managerId && mSession.getOptionalSafetyCheck() == false) {
    				Intent i;
    				i = new Intent(v.getContext(), SafetyCheckForm.class);
    				i.putExtra("Job_id", selectedID);
    				i.putExtra("SafetyCheckID", safetyCheckID);
    				startActivityForResult(i, 14);
				} else {					
	            	Intent i;
	        		i = new Intent(v.getContext(), JobForm.class);
	        		i.putExtra("_id", selectedID);
	        		startActivityForResult(i, 1);
				}
			}
		});
		
        Button cancelButton = (Button)dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
        
        dialog.show();
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);		
	}

	private static final int MENU_DELETE = 1;

}
