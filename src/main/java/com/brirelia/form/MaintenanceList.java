/*
 * Lists the assets of one maintenance job, filtered by a level spinner, and opens the maintenance
 * form for the asset the user picks. The job id comes from saved state or from the launching
 * intent, and it drives both the asset query and barcode lookup. An asset can be found by a camera
 * scan, by a barcode typed into a dialog, or by keystrokes from a keyboard-style reader collected
 * in dispatchKeyEvent. All three paths end in lookupBarcode, which opens the form when the asset
 * belongs to the job. Returning from the form with request code 11 reloads the list, so its icons
 * and colours show the edits.
 */
package com.brirelia.form;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.OnItemSelectedListener;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

public class MaintenanceList extends ListActivity {

	/**
	 * Job id used by both the list query and barcode lookup; it stays null until restored or read
	 * from the extras.
	 */
	private Long id;
	private CustomSpinner mLevelFilter;
	/**
	 * Characters collected from key events until Enter is pressed; it is emptied after each
	 * lookup.
	 */
	private String barcode = "";
	private GmsBarcodeScanner scanner;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_list);
        
        // OrientationLock defaults to true, and any OrientationType other than portrait is treated
        // as landscape.
        if(Database.getInstance().setting().getBoolean("OrientationLock", true)){
			int orientationType = Database.getInstance().setting().getInt("OrientationType", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if(orientationType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        TextView titleView = (TextView)findViewById(R.id.title);
		titleView.setText("MAINTENANCE");

		Button backBtn = (Button)findViewById(R.id.btn_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("Back");
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// get an instance of the GmsBarcodeScanner
		scanner = GmsBarcodeScanning.getClient(this);
		
		LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);
		Button searchBarcodeBtn = new Button(this);
        searchBarcodeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_barcode, 0, 0, 0);
        searchBarcodeBtn.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	searchBarcode();
             }
        });
        // Both buttons are inserted at index 0, so the search button, added second, ends up first
        // and the barcode button second, ahead of any existing toolbar children.
        toolbar.addView(searchBarcodeBtn, 0);
        MainLibrary.AdjustToolbarButton(searchBarcodeBtn);	

		Button searchBtn = new Button(this);
        searchBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
        searchBtn.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	searchAsset();
             }
        });
        toolbar.addView(searchBtn, 0);
        MainLibrary.AdjustToolbarButton(searchBtn);

    	mLevelFilter = (CustomSpinner)findViewById(R.id.level_filter);
		// Each level change reloads the list with the newly selected level id.
		mLevelFilter.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void OnItemSelect(View v, int selectedID) {
				refreshList();
			}
		});
        
        // Tries saved state first and falls back to the "_id" intent extra; when neither has it,
        // id stays null.
        id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (id == null) {
            Bundle extras = getIntent().getExtras(); 
            if (extras != null && extras.containsKey("_id"))
                id = extras.getLong("_id");
        }

        // The filter must be filled before refreshList, because the query reads the filter's
        // selected id.
        setupLevelFilter();
        refreshList();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row id is the cursor's _id, which MaintenanceForm receives as "_id"; 11 is the
		// request code that onActivityResult checks.
		super.onListItemClick(l, v, position, id);

        Intent i = new Intent(v.getContext(), MaintenanceForm.class);
        i.putExtra("_id", id);
        startActivityForResult(i, 11);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode,  intent);
		
		// Reloads whatever the result code is.
		if (requestCode == 11)
			refreshList();
	}
    
    private void setupLevelFilter() {

		Cursor cursor = Database.getInstance().level().getAllIncludeBuilding();
        startManagingCursor(cursor);
		mLevelFilter.setSource(cursor, "Caption");
    }

    private void refreshList() {
        // Each refresh creates a new cursor and adapter for the current job and level.
        Cursor cursor = Database.getInstance().jobAsset().getByJobIDByLevelID(id, mLevelFilter.getSelectedItemId());
        startManagingCursor(cursor);
        
        String[] from = new String[]{"AssetNo", "AssetName", "AssetTypeDesc"};
        int[] to = new int[]{R.id.assetno, R.id.assetname, R.id.assettype};
       
		SimpleCursorAdapter job = new CustomCursorAdapter(this, R.layout.maintenance_row,  cursor, from, to); 
		setListAdapter(job);
	}
	
	/**
	 * Binds each asset row and adds a location line, a defect count, a maintenance icon and
	 * colours on top of the plain column mapping.
	 */
	public class CustomCursorAdapter extends SimpleCursorAdapter {
		private Bitmap mIconCompleted;
		private Bitmap mIconCross;
		
		public CustomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			// icons used to indicate if asset has been completed
		    mIconCompleted = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tick);
		    mIconCross = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_cross);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			TextView assetNoView = (TextView) view.findViewById(R.id.assetno);
			if (assetNoView != null) {
				assetNoView.setText(cursor.getString(cursor.getColumnIndex("AssetNo")));
			}
			
			TextView assetBarcodeView = (TextView) view.findViewById(R.id.barcode);
			if (assetBarcodeView != null) {
				assetBarcodeView.setText(cursor.getString(cursor.getColumnIndex("Barcode")));
			}

			TextView assetNameView = (TextView) view.findViewById(R.id.assetname);
			if (assetNameView != null) {
				assetNameView.setText(cursor.getString(cursor.getColumnIndex("AssetName")));
			}

			TextView assetTypeView = (TextView) view.findViewById(R.id.assettype);
			if (assetTypeView != null) {
				assetTypeView.setText(cursor.getString(cursor.getColumnIndex("AssetTypeDesc")));
			}

			// Builds the location from the building, level, room and the free-text Location
			// column, adding " - " before each part only when that part is non-empty. For example,
			// building "Block A", level "L2", an empty room and location "Plant room" give "Block
			// A - L2 - Plant room".
			String locationText = Database.getInstance().building().getBuildingName(cursor.getInt(cursor.getColumnIndex("SiteBuildingID")));
			String temp = Database.getInstance().level().getLevelName(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelID")));
			if (!"".equals(temp))
				locationText += String.format(" - %s", temp);
			temp = Database.getInstance().room().getRoomName(cursor.getInt(cursor.getColumnIndex("SiteBuildingLevelRoomID")));
			if (!"".equals(temp))
				locationText += String.format(" - %s", temp);
			if (!cursor.isNull(cursor.getColumnIndex("Location"))) {
				temp = cursor.getString(cursor.getColumnIndex("Location"));
				if (!"".equals(temp))
					locationText += String.format(" - %s", temp);
			}
			TextView locationView = (TextView) view.findViewById(R.id.location);
			if (locationView != null) {
				locationView.setText(locationText);
			}
			
			// This defect total sets both the displayed count and the red highlight further down.
			int total = Database.getInstance().jobDefect().getTotalDefectByAssetID(cursor.getInt(cursor.getColumnIndex("AssetID")));
			TextView assetDefectNoView = (TextView) view.findViewById(R.id.defectno);
			if (assetDefectNoView != null) {
				assetDefectNoView.setText(String.format("%d", total));
			}
			
			// Maintained 1 with Defect 0 shows a tick, Maintained 1 with any other Defect shows a
			// cross, and otherwise no icon is shown.
			ImageView completedView = (ImageView)view.findViewById(R.id.completed);
			
			// check if asset been maintained
			if (cursor.getInt(cursor.getColumnIndex("Maintained")) == 1) {
				// now check if has defect
				if (cursor.getInt(cursor.getColumnIndex("Defect")) == 0) {
					completedView.setImageBitmap(mIconCompleted);
				}
				else {
					completedView.setImageBitmap(mIconCross);
				}
			}
			else {
				completedView.setImageBitmap(null);
			}
			
			// highlight asset row if has defect
			if (total > 0) {
				// Colours are set in both branches because a reused row view keeps the colours
				// from its last binding.
				assetNoView.setTextColor(Color.RED);
				assetNameView.setTextColor(Color.RED);
				assetTypeView.setTextColor(Color.RED);
				locationView.setTextColor(Color.RED);
			}
			else {
				assetNoView.setTextColor(Color.BLACK);
				assetNameView.setTextColor(Color.BLACK);
				assetTypeView.setTextColor(Color.BLACK);
				locationView.setTextColor(Color.BLACK);				
			}
			
			// check if any uninspected defect found
			int uninspected = Database.getInstance().jobDefect().getUninspectedDefectByAssetID(cursor.getInt(cursor.getColumnIndex("AssetID")));
			
			// change row background color to green if asset maintained and all defect been inspected.
			if ((cursor.getInt(cursor.getColumnIndex("Maintained")) == 1) && (uninspected == 0))  {
				// Green only when the asset is maintained and none of its defects are uninspected;
				// otherwise white, so that reused rows are reset.
				view.setBackgroundColor(Color.GREEN);
			}
			else {
				view.setBackgroundColor(Color.WHITE);
			}
			
		}
	}

	private void searchBarcode() {
		// Only a successful scan is handled, and a raw value equal to the empty string is skipped.
		scanner.startScan()
				.addOnSuccessListener(
						barcode -> {
							// Task completed successfully
							String rawValue = barcode.getRawValue();
							if (!"".equals(rawValue)){
								lookupBarcode(rawValue);
							}
						});
	}

	private void searchAsset() {
		// Manual barcode entry: OK looks up the typed text and then dismisses the dialog.
		final Dialog dialog = new Dialog(MaintenanceList.this);
		dialog.setTitle("Enter Barcode");
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.input_text_dialog);
		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				EditText editTxt = (EditText) dialog.findViewById(R.id.inputvalue);
				lookupBarcode(editTxt.getText().toString());
				dialog.dismiss();
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}

	public void lookupBarcode(String strBarcode) {
		long assetID = 0;
		long jobAssetID = 0;
		Cursor cursor;
		// The job's site id limits the barcode search to assets at that site.
		int siteID = Database.getInstance().job().getSiteID(id);
		
		//Search asset based on barcode
		cursor = Database.getInstance().asset().getAssetByBarcode(strBarcode, siteID);
		// Asset found and in the job: opens the form with its job asset id and request code 11.
		// Asset found but not in the job: warning. Null cursor: "No match found".
		if (cursor != null){
			if (cursor.getCount() > 0) {
				assetID = cursor.getInt(cursor.getColumnIndex("AssetID"));
				Cursor cur = Database.getInstance().jobAsset().getJobAssetByAssetID(id, assetID);
				if (cur != null){
					if (cur.getCount()>0){
						// jobAssetID stays 0 when the asset has no row in this job, and that leads
						// to the warning branch.
						jobAssetID= cur.getInt(cur.getColumnIndex("_id"));
					}	
					cur.close();
				}
				if (jobAssetID != 0){
					// resume asset maintenance form
					Intent mainIntent = new Intent(this, MaintenanceForm.class);
					mainIntent.putExtra("_id", jobAssetID);
					startActivityForResult(mainIntent, 11);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.title_warning);
					builder.setMessage(Html.fromHtml("<font color='red'>Asset found, however it is not part of this maintenance job.</font>"));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				}
			}
			cursor.close();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_warning);
			builder.setMessage(Html.fromHtml("<font color='red'>No match found</font>"));
			builder.setPositiveButton(R.string.btn_ok, null);
			builder.show();
		}		

	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

		// Enter is consumed on both down and up, but only the up looks up the collected text and
		// empties the buffer, so one press does one lookup.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction()==KeyEvent.ACTION_UP) {
				lookupBarcode(barcode);
				barcode = "";				
			}
			return true;
		}
		
		// collect digits and letters typed by a keyboard-wedge barcode reader
		if (event.getAction()==KeyEvent.ACTION_DOWN)
			if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9 || 
				event.getKeyCode() >= KeyEvent.KEYCODE_A && event.getKeyCode() <= KeyEvent.KEYCODE_Z) {
				// Only key-downs of 0-9 and A-Z are appended, using the key's display label; every
				// key other than Enter still goes on to the default dispatch.
				barcode += String.format("%s", (char)event.getDisplayLabel());
			}

		return super.dispatchKeyEvent(event);    	
    }
}
