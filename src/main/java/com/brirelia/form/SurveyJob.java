/*
 * Shows a list of survey jobs that is filtered by a drill-down navigation list of site, building,
 * level and room. `level` holds the current depth and `levelID` holds the ID chosen at each depth.
 * Every navigation change rebuilds the navigation adapter and then the job list. Tapping a job may
 * first show an asbestos warning for its building, then opens either a safety check form or the
 * survey form. The safety check's result returns through onActivityResult, which then opens the
 * survey form. Toolbar buttons change the sort field or start a survey sync, and a context menu
 * deletes a job together with its survey rows.
 */
package com.brirelia.form;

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
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.BuildingInfoMenuAdapter;
import com.brirelia.database.Database;

import java.util.Date;

public class SurveyJob extends ListActivity {

    /**
     * Item ID for the single context-menu entry, matched again in onContextItemSelected.
     */
    private static final int MENU_DELETE = Menu.FIRST;
    private BuildingInfoMenuAdapter menu;
    /**
     * Sort column handed to getSurveyJob; the sort dialog switches it between "JobStartDate" and
     * "SiteName".
     */
    private String sortByFieldName = "JobStartDate";
    /**
     * Navigation depth: 0 lists sites, 1 buildings, 2 levels, 3 rooms. It stays within 0..3
     * because item clicks only increment below 3 and the back button only decrements above 0.
     */
    private int level = 0;
    /**
     * Chosen ID per depth as {site, building, level, room}, where 0 means nothing chosen;
     * refreshList passes all four as filters. For example, picking site 5 then building 12 leaves
     * {5,12,0,0} with level at 2.
     */
    private int levelID[] = {0,0,0,0};
    private CheckBox mShowMySurveyCB;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.survey_job);

	    // With no stored settings, the lock defaults to on and the type to 1, which gives
	    // portrait; any other type gives landscape.
	    if (Database.getInstance().setting().getBoolean("OrientationLock", true)) {
	    	if (Database.getInstance().setting().getInt("OrientationType", 1) == 1) {
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	    	} else {
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
	    	}
	    } 

        mShowMySurveyCB = (CheckBox)findViewById(R.id.showmysurvey_cb);
        if (mShowMySurveyCB != null) {
	        // Toggling the checkbox rebuilds the job list, since refreshList passes its checked
	        // state to the query.
	        mShowMySurveyCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					refreshList();
				}	        	
	        });
        }
        
        TextView text = (TextView)this.findViewById(R.id.title);
        text.setText("SURVEY");
        	
        // Add button to header bar
        Button btnMenu = (Button)this.findViewById(R.id.btn_back);
        // The header's back button is reused as "Menu" and simply finishes this activity.
        btnMenu.setVisibility(View.VISIBLE);
        btnMenu.setText("Menu");
        btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });

        LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);

        Button btnSort = new Button(this);
        btnSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sort, 0, 0, 0);
        btnSort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSortOrder();
			}
        });
        // Both buttons are inserted at index 0, so the sync button, added second, ends up left of
        // the sort button.
        toolbar.addView(btnSort, 0);
        MainLibrary.AdjustToolbarButton(btnSort);

        Button btnSync = new Button(this);
        btnSync.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sync, 0, 0, 0);
        btnSync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				syncSite();
			}
        });
        toolbar.addView(btnSync, 0);
        MainLibrary.AdjustToolbarButton(btnSync);
        
		// Registers the context menu on the activity's own job list, not on the navigation list
		// R.id.sitelist.
		registerForContextMenu(getListView());

        // At start level is 0 and every levelID is 0, so the navigation shows sites and the job
        // list is unfiltered.
        setupNavigationList();
        refreshList();

        Button btnBack = (Button)this.findViewById(R.id.navigation_back);
        btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back clears the ID at the current depth and at the parent depth, so the
				// parent list shows with nothing chosen in it. Example: level 2 with {5,12,0,0}
				// becomes level 1 with {5,0,0,0}, the building list for site 5.
				if (level > 0) {
					levelID[level] = 0;
					level--;
					levelID[level] = 0;
					updateNavigation();
				}
			}
        });
        
        ListView lv = (ListView)this.findViewById(R.id.sitelist);
        lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The tapped row's id is stored at the current depth. Below the room depth this
				// descends one level. At rooms it stays put, records the id in the adapter and
				// reloads the job list filtered by that room; tapping another room replaces
				// levelID[3].
				levelID[level] = (int)id;
				if (level < 3) {
					level++;
					updateNavigation();
				} else {
					menu.selected = id;
					((ListView)v.getParent()).invalidateViews();
			        refreshList();
				}
			}
        });
	}
	
	private void changeSortOrder() {
		// Array order must match the switch cases below: 0 is start date and 1 is site.
		final String items[] = {"Start Date","Site"};
		
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle("Sort by");
		builder1.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
				
		// A checked index of -1 preselects nothing. Picking an entry applies it at once, closes
		// the dialog and reloads the list.
		builder1.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
				switch (item)
				{
				case 0:
					sortByFieldName = "JobStartDate";
					break;
					
				case 1:
					sortByFieldName = "SiteName";
					break;
				}
		        dialog.dismiss();
		        
		        refreshList();
		    }
		});
		AlertDialog alert = builder1.create();
		alert.show();
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	
    	// info.id is the row id of the long-pressed job. The header shows the JobID only when it
    	// is positive.
    	Cursor c = Database.getInstance().job().getJob(info.id);
    	if (c != null) {
        	int job_id = c.getInt(c.getColumnIndex("JobID"));
        	if (job_id > 0) {
        		menu.setHeaderTitle("Survey " + c.getString(c.getColumnIndex("JobID")));
        	} else {
        		menu.setHeaderTitle("Survey");
        	}
        	
        	c.close();
    	}
    
        menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_DELETE:
            	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            	// The JobID is looked up from the row id first, because clearByJobID is keyed by
            	// JobID while deleteJob is keyed by row id.
            	int jobid = Database.getInstance().job().getJobID(info.id);
            	Database.getInstance().jobsurvey().clearByJobID(jobid);
            	Database.getInstance().job().deleteJob(info.id);
            	refreshList();
                return true;
        }
        
        // Any other item falls back to the default handling.
        return super.onContextItemSelected(item);
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The warning is shown only when the building row exists and its Asbestos column is
		// non-null and equal to 1; a missing row or a null value goes straight to the survey.
		boolean bShowAsbestosDlg = false;
		final long building_id;
        
		// Check if building have asbestos
		int jobid = Database.getInstance().job().getJobID(id);
		int bid = Database.getInstance().job().getBuildingID(jobid);
		Cursor c = Database.getInstance().building().getByBuilding(bid);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();

				if (!c.isNull(c.getColumnIndex("Asbestos"))) {
					if (c.getInt(c.getColumnIndex("Asbestos")) == 1) {
						bShowAsbestosDlg = true;
					}
				}
			}
			
			c.close();
		}
		
		building_id = bid;
		
		if (!bShowAsbestosDlg) {
			startSurvey(id);
		} else {
			showAsbestosDialog(building_id, id);
		}
	}
	
	/**
	 * Opens the safety check form (request 14) when MainLibrary.needSafetyCheck says so, otherwise
	 * the survey form (request 6). onActivityResult has no case for 6, so its result causes no
	 * action here.
	 */
	private void startSurvey(long id) {
		Cursor c = Database.getInstance().job().getJob(id);
		if (c == null) {
			return;
		}
		
		// A technician ID of 0 is used when the setting is absent.
		int tech_id = Database.getInstance().setting().getInt("TechnicianID", 0);
		int job_type_id = c.getInt(c.getColumnIndex("JobTypeID"));
		int safety_check_id = Database.getInstance().jobtype().getSafetyCheckID(job_type_id);
		if (MainLibrary.needSafetyCheck((int)id, safety_check_id, tech_id)) {
			// Start Safety Check Form activity
			Intent i2 = new Intent(getBaseContext(), SafetyCheckForm.class);
			// Passes the row id under "Job_id", whereas the survey form gets the JobID column
			// value. On return, case 14 turns the "_id" extra back into a JobID.
			i2.putExtra("Job_id", id);
			i2.putExtra("SafetyCheckID", safety_check_id);
			startActivityForResult(i2, 14);
		} else {
			// Read as an int and widened to long, because SurveyForm receives "JobID" as a long
			// extra.
			long job_id = c.getInt(c.getColumnIndex("JobID"));
	    	Intent i = new Intent(getBaseContext(), SurveyForm.class);
	    	i.putExtra("JobID", job_id);
	    	startActivityForResult(i, 6);
		}
		
		c.close();
	}
	
	/**
	 * The close button continues to the survey and dismisses the dialog. The building button opens
	 * the building form on its "Document" menu with request 16 and leaves the dialog open, and
	 * onActivityResult ignores request 16.
	 */
	private void showAsbestosDialog(final long building_id, final long id) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Asbestos Warning");
		dialog.setContentView(R.layout.asbestos_dialog);
		dialog.setCancelable(true);

		Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startSurvey(id);
				dialog.dismiss();
			}
		});
		
		Button btnBuilding = (Button) dialog.findViewById(R.id.btn_building);
		btnBuilding.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Start Building activity
				Intent i = new Intent(getBaseContext(),	BuildingForm.class);
				i.putExtra("_id", building_id);
				i.putExtra("Menu", "Document");
				startActivityForResult(i, 16);
			}
		});

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_menu_more);		
	}

	/**
	 * The back button's label names the list it returns to, for example "Site" at depth 1. The
	 * breadcrumb joins the names of levelID[0..2] with " > ", so {5,12,0,0} gives "site name >
	 * building name" and a chosen room never appears in it.
	 */
	private void updateNavigation() {
		Button btnName = (Button)this.findViewById(R.id.navigation_back);
		
		if (level == 1) {
			btnName.setText("Site");
		} else if (level == 2) {
			btnName.setText("Building");
		} else if (level == 3) {
			btnName.setText("Level");
		}

		if (level > 0) {
			btnName.setVisibility(View.VISIBLE);
		} else {
			btnName.setVisibility(View.GONE);
		}
		
		String r = "";
		if (levelID[0] > 0) {
			r = Database.getInstance().site().getSiteName(levelID[0]);
		}
		if (levelID[1] > 0) {
			r += " > " + Database.getInstance().building().getBuildingName(levelID[1]);
		}
		if (levelID[2] > 0) {
			r += " > " + Database.getInstance().level().getLevelName(levelID[2]);
		}
		TextView title = (TextView)this.findViewById(R.id.navigation_title);
		title.setText(r);

		setupNavigationList();
		refreshList();
    }
    
    /**
     * Picks the query and display column for the current depth; depth 1 alone uses the info row
     * layout. Every depth maps its one column to R.id.text.
     */
    private void setupNavigationList() {
		Cursor c = null;
		String[] from = null;
		ListView lv = (ListView)this.findViewById(R.id.sitelist);
		
    	if (level == 0) {
    		c = Database.getInstance().job().getSiteListForSurvey();
    		// Hands the cursor to the activity, which deactivates, requeries and closes it with
    		// the activity lifecycle.
    		this.startManagingCursor(c);
    		from = new String[]{"SiteName"};
    	} else if (level == 1) {
    		c = Database.getInstance().job().getBuildingListForSurvey(levelID[0]);
    		this.startManagingCursor(c);
    		from = new String[]{"BuildingName"};
    	} else if (level == 2) {
    		c = Database.getInstance().job().getLevelListForSurvey(levelID[1]);
    		this.startManagingCursor(c);
    		from = new String[]{"LevelDesc"};
    	} else if (level == 3) {
    		c = Database.getInstance().job().getRoomListForSurvey(levelID[2]);
    		this.startManagingCursor(c);
    		from = new String[]{"RoomDesc"};
    	}
    	
    	int[] to = new int[]{R.id.text};
    	
    	if (level == 1) {
    		menu = new BuildingInfoMenuAdapter(this, R.layout.menu_inforow, c, from, to, false);
    	} else {
    		menu = new BuildingInfoMenuAdapter(this, R.layout.menu_row, c, from, to, false);
    	}
    	lv.setAdapter(menu);
    }

    private void refreshList() {
    	// Filters by all four levelIDs, the checkbox and the sort field, and builds a new adapter
    	// on each call. The from/to mapping is overridden by CustomCursorAdapter.bindView, which
    	// sets every view itself.
    	Cursor c = Database.getInstance().job().getSurveyJob(levelID[0], levelID[1], levelID[2], levelID[3], mShowMySurveyCB.isChecked(), sortByFieldName);
    	this.startManagingCursor(c);
    	String[] from = new String[]{"JobDesc","JobStartDate"};
    	setListAdapter(new CustomCursorAdapter(this, R.layout.survey_jobrow, c, from, new int[]{R.id.title, R.id.date}));
    }
    
    private void syncSite() {
    	Intent i = new Intent(this, SyncForm.class );
    	// Request 3 reloads the job list on return, whatever the result code.
    	i.putExtra("SyncSurvey", true);
    	startActivityForResult(i, 3);
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	switch (requestCode)
    	{
    	case 3:
    		refreshList();
    		break;
    	case 14:
    		if (resultCode == RESULT_OK) {
    			// The safety check form returns the job row id under "_id", with 0 as the default.
    			// It is converted to a JobID before the survey form opens.
    			int id = intent.getIntExtra("_id", 0);
    			
    			long job_id = Database.getInstance().job().getJobID(id);
    	    	Intent i = new Intent(this, SurveyForm.class);
    	    	i.putExtra("JobID", job_id);
    	    	startActivityForResult(i, 6);
    		}
    		break;
    	}
    }
	
	/**
	 * Binds one job row with colours and status icons. The two bitmaps are decoded once per
	 * adapter, which means once per refreshList call.
	 */
	public class CustomCursorAdapter extends SimpleCursorAdapter {
		private Bitmap mIconCompleted;
		private Bitmap mIconUpload;
		
        public CustomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            mIconCompleted = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tick);
            mIconUpload = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_upload);
        }
        
        @Override
        public void bindView(View v, Context context, Cursor c) {
        	// Colours are stored as integers and go through MainLibrary.colorToHex into
        	// Color.parseColor; the same FontColor conversion is repeated for each text view.
        	v.setBackgroundColor(Color.parseColor(MainLibrary.colorToHex(c.getInt(c.getColumnIndex("BackgroundColor")))));

        	TextView siteName = (TextView)v.findViewById(R.id.site);
        	if (siteName != null) {
        		// Appends building, level and room with " - " only when they are non-null; a job
        		// with a null room shows "site - building - level".
        		String site = c.getString(c.getColumnIndex("SiteName"));
        		if (!c.isNull(c.getColumnIndex("BuildingName"))) {
        			site += " - " + c.getString(c.getColumnIndex("BuildingName"));
        		}
        		if (!c.isNull(c.getColumnIndex("LevelDesc"))) {
        			site += " - " + c.getString(c.getColumnIndex("LevelDesc"));
        		}
        		if (!c.isNull(c.getColumnIndex("RoomDesc"))) {
        			site += " - " + c.getString(c.getColumnIndex("RoomDesc"));
        		}

        		siteName.setText(site);
            	siteName.setTextColor(Color.parseColor(MainLibrary.colorToHex(c.getInt(c.getColumnIndex("FontColor")))));
            }
        	
        	TextView dateStart = (TextView)v.findViewById(R.id.date);
        	if (dateStart != null) {
        		// A null start date clears the text; otherwise the date is shown with its time.
        		if (!c.isNull(c.getColumnIndex("JobStartDate"))) {
	        		Date d = MainLibrary.convertDate(c.getString(c.getColumnIndex("JobStartDate")));
	        		if (d != null) {
	        			dateStart.setText(MainLibrary.formatDate(d) + " " + MainLibrary.formatTime(d));
	        		}
        		} else {
        			dateStart.setText("");
        		}
        		
        		dateStart.setTextColor(Color.parseColor(MainLibrary.colorToHex(c.getInt(c.getColumnIndex("FontColor")))));
            }

        	TextView jobTitle = (TextView)v.findViewById(R.id.title);
        	if (jobTitle != null) {
        		jobTitle.setText(c.getString(c.getColumnIndex("JobDesc")));
        		jobTitle.setTextColor(Color.parseColor(MainLibrary.colorToHex(c.getInt(c.getColumnIndex("FontColor")))));
            }

        	ImageView iv = (ImageView)v.findViewById(R.id.completed);
        	// The tick appears only when CompletedDate is set, and is cleared otherwise so a
        	// recycled row view doesn't keep an old icon.
        	if (!c.isNull(c.getColumnIndex("CompletedDate"))) {
        		iv.setImageBitmap(mIconCompleted);
        	} else {
        		iv.setImageBitmap(null);
        	}

        	iv = (ImageView)v.findViewById(R.id.upload);
        	// The upload icon is shown only when Upload equals 1, and is cleared for any other
        	// value.
        	if (c.getInt(c.getColumnIndex("Upload")) == 1) {
        		iv.setImageBitmap(mIconUpload);
        	} else {
        		iv.setImageBitmap(null);
        	}
        }
	}
}
