/*
 * Shows assets in a list filtered by a site, building, level and room drill-down, with sorting,
 * paging, barcode lookup and quantity buttons. The side navigation list walks level from 0 to 3
 * and stores each chosen id in levelID. Every navigation change rebuilds the navigation adapter
 * and then the asset list through refreshList, which queries with those four ids, the sort column
 * and the page. Barcodes come from the camera scanner, a typed dialog or key events buffered in
 * dispatchKeyEvent, and all three go to performSearch. AssetForm and SyncForm are started for a
 * result, and only the sync result triggers a reload.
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
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.BuildingInfoMenuAdapter;
import com.brirelia.database.Asset;
import com.brirelia.database.Database;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

public class AssetList extends ListActivity {	
	private AssetCustomAdapter list;
	private BuildingInfoMenuAdapter menu;
	/**
	 * Cursor behind the current asset adapter; each refreshList or loadList call replaces it and
	 * hands it to the activity to manage.
	 */
	Cursor assetCursor;
	
	/**
	 * Records whether the last fixFastScrollPosition call widened the list, so the next call
	 * narrows it and the width swings between two values instead of drifting.
	 */
	private boolean FLAG_THUMB_PLUS = false;
		
	/**
	 * Context menu item ids; MENU_COPY is derived from MENU_DELETE so the two stay distinct.
	 */
	private static final int MENU_DELETE = 1;
	private static final int MENU_COPY = MENU_DELETE + 1;
	/**
	 * Column the asset query sorts by and the alphabet indexer builds sections on; it must be a
	 * column of the query result, because the indexer looks it up by name.
	 */
	private String sortByFieldName = "AssetName";
	/**
	 * Navigation depth from 0 to 3: 0 lists sites, 1 buildings of the chosen site, 2 levels of the
	 * chosen building, 3 rooms of the chosen level.
	 */
	private int level = 0;
	/**
	 * Chosen site, building, level and room ids, indexed by depth; 0 means no choice at that
	 * depth, and the asset query and the New button receive 0 for unset slots.
	 */
	private int[] levelID = { 0, 0, 0, 0 };
	
	private GmsBarcodeScanner scanner;
	/**
	 * Characters from key events since the last Enter; a list tap opens an asset only while this
	 * is empty.
	 */
	private String barcode = "";
	/**
	 * One-based page number; the query receives selectedPage - 1.
	 */
	private int selectedPage = 1;

	/**
	 * Created with the activity on the UI thread, so Runnables posted to it from loadList's worker
	 * thread run there.
	 */
	private Handler handler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asset_list);
       
    	// The orientation is locked unless this setting is off, and it is locked by default;
    	// OrientationType 1, also the default, means portrait and any other value means landscape.
    	boolean enableLock = Database.getInstance().setting().getBoolean("OrientationLock", true);
    	
    	if ( enableLock )
    	{
    		int type = Database.getInstance().setting().getInt("OrientationType", 1);
    		
    		if ( type == 1 )
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		else
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("ASSET");
		
		// A long press on an asset row opens the copy and delete menu built in
		// onCreateContextMenu.
		registerForContextMenu(getListView());
		
		// Both lists are built before the buttons are wired; at this point level and every levelID
		// are 0, so the navigation shows sites and the asset list is unfiltered.
		setupNavigationList();
		refreshList();
		
		Button backBtn = (Button)findViewById(R.id.btn_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("Back");
		backBtn.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {				    
				  finish(); 			
			  }
			}
		);
		
		Button newBtn = (Button)findViewById(R.id.btn_new);
		newBtn.setVisibility(View.VISIBLE);
		newBtn.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
					// The new asset form receives the current location ids, with 0 for slots not
					// yet chosen. Request code 2 is used for every AssetForm launch, and
					// onActivityResult does not act on it.
					Intent intent = new Intent(v.getContext(), AssetForm.class);
					intent.putExtra("SiteID", levelID[0]);
					intent.putExtra("BuildingID", levelID[1]);
					intent.putExtra("LevelID", levelID[2]);
					intent.putExtra("RoomID", levelID[3]);
					startActivityForResult(intent, 2);
			  }
			}
		);

		LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
    	
		// Each toolbar button is inserted at index 0, so the last one added comes first: search,
		// scan, sync, sort, then whatever the layout already held.
		Button btnSort = new Button(this);
		btnSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sort, 0, 0, 0);
		
		btnSort.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {				    
				  changeSortOrder(); 			
			  }
			}
		);
		
		toolbar.addView(btnSort, 0);	
		MainLibrary.AdjustToolbarButton(btnSort);
		
		Button btnSync = new Button(this);
		btnSync.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sync, 0, 0, 0);
		
		btnSync.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {				    
				  openSync(); 			
			  }
			}
		);
		
		toolbar.addView(btnSync, 0);
		MainLibrary.AdjustToolbarButton(btnSync);
		
		// One scanner client, reused by every scan request.
		scanner = GmsBarcodeScanning.getClient(this);
		
		Button btnScan = new Button(this);
		btnScan.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_barcode, 0, 0, 0);
		
		btnScan.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {				    
				  searchBarcode(); 			
			  }
			}
		);
		
		toolbar.addView(btnScan, 0);
		MainLibrary.AdjustToolbarButton(btnScan);
		
		Button btnSearch = new Button(this);
		btnSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
		
		btnSearch.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {				    
				  searchAsset(); 			
			  }
			}
		);
		
		toolbar.addView(btnSearch, 0);
		MainLibrary.AdjustToolbarButton(btnSearch);
		
		Button navBack = (Button)findViewById(R.id.navigation_back);
		navBack.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				    // Going up clears the id at the current depth and the parent's id, so the list
				    // above shows all its entries again. Example: at level 2 with levelID {4, 9,
				    // 0, 0}, back gives level 1 and {4, 0, 0, 0}, which lists every building of
				    // site 4 and filters assets by the site alone.
				    if ( level > 0 )
				    {				    
				    	levelID[level] = 0;
				    	
				    	level--;
				    	levelID[level] = 0;
				    			    	
				    	updateNavigation();
				    }				    
			  }
			});
		
		ListView siteList = (ListView)findViewById(R.id.sitelist);
		siteList.setOnItemClickListener(new OnItemClickListener() {
    		public void onItemClick(AdapterView<?> aView, View view, int position, long id) {
    			// The tapped row's id becomes the filter for the current depth. Below the room
    			// depth the list then descends. At depth 3 the level stays put, so tapping room 12
    			// and then room 15 just switches levelID[3] from 12 to 15.
    			levelID[level] = (int) id;
    					    			     		
    			if ( level < 3 )    				
    			{ 		
    				level++;

    				updateNavigation();
    			}
    			else
    			{
    				// Marks the room on the navigation adapter and invalidates the list so its
    				// rows are redrawn, then reloads the assets for that room.
    				menu.selected = id;
    				
    				((ListView)view.getParent()).invalidateViews();
    				
    				refreshList();
    			}
    		}
    	});
				
    }
                
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// The menu header shows the asset's name, read by a separate query on the row id; that
    	// cursor is left to the activity to manage.
    	Cursor cursor = Database.getInstance().asset().getAsset(info.id);
    	startManagingCursor(cursor);
    	menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("AssetName")));
    	menu.add(0, MENU_COPY, 0, R.string.menu_copy);
    	menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	int id = item.getItemId();
    	switch (id) {
	    	case MENU_DELETE:
	    		
		    	// The asset is deleted only when the job count for it is 0, and the id is narrowed
		    	// from long to int for that count. Otherwise a warning is shown and the list is
		    	// left as it is.
		    	int total = Database.getInstance().job().getTotalAttachedToAsset(Long.valueOf(menuInfo.id).intValue());
		    	
		    	if ( total == 0 )
		    	{
		    		Database.getInstance().asset().deleteAsset(menuInfo.id);
		    		
		    		refreshList();
		    	}
		    	else
		    	{
		    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    		alert.setTitle(R.string.title_warning); 
		    		alert.setMessage(Html.fromHtml("<font color='red'>Can not delete asset attached to jobs.</font>"));
		    		alert.setPositiveButton(R.string.btn_ok, null);
		    		alert.show();
		    	}
		    	
		    	return true;
	    	case MENU_COPY:
				// The copy is written to the database before the form opens on the new id.
				long newAssetID = Database.getInstance().asset().copyAsset(menuInfo.id);

				Intent intent = new Intent(this, AssetForm.class);
				intent.putExtra("_id", newAssetID);
				startActivityForResult(intent, 2);
				return true;
    	}
    	return super.onContextItemSelected(item);    	
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// A tap opens the asset only while the key buffer is empty; the tapped id is also stored
		// as the adapter's selected row.
		if ( barcode == "" )
		{
			list.selected = id;
		
			Intent intent = new Intent(v.getContext(), AssetForm.class);
			intent.putExtra("_id", id);
			startActivityForResult(intent, 2);
		}
    }   
    
    private void openSync()
    {
		Intent intent = new Intent(this, SyncForm.class);
		// SyncForm is told to sync assets; onActivityResult reloads on its request code 3.
		intent.putExtra("SyncAsset", true);			
		startActivityForResult(intent, 3); 	
    }
    
    private void searchBarcode()
    {
    	// On a successful scan the raw barcode text goes to performSearch; no listener is attached
    	// here for failure or cancel.
    	scanner.startScan().addOnSuccessListener(barcode -> { performSearch(barcode.getRawValue()); });
    }
    
    private void searchAsset()
    {
    	final Dialog dialog = new Dialog(this);
		dialog.setTitle("Enter Barcode");
		// The left-icon feature is requested before the content view is set, as Android requires;
		// its drawable is assigned after show().
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.input_text_dialog);
			
						
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				
				EditText edit = (EditText) dialog.findViewById(R.id.inputvalue);
				// Whatever was typed, including an empty string, is passed on; performSearch
				// ignores empty input.
				performSearch(edit.getText().toString());
				
				dialog.dismiss();			    	
			}
		});
			
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
			
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);	  	
    }
    
    private void performSearch(String value)
	{
    	// Empty input does nothing. The lookup also receives the DefaultSiteID setting, 0 when
    	// unset.
    	if ( !"".equals(value) )
		{
    		int siteID = Database.getInstance().setting().getInt("DefaultSiteID", 0);    		
    		final Cursor item = Database.getInstance().asset().getAssetByBarcode(value, siteID);
    		
    		if ( item != null && item.getCount() > 0 )
    		{
    			// One match opens the form directly. Several matches open a chooser that labels
    			// each entry by its AssetDetail column. No match, or a null cursor, shows a
    			// warning that names the searched value.
    			if ( item.getCount() == 1 )
    			{	
    				long assetID = item.getInt(item.getColumnIndex("_id"));
    				
    				Intent intent = new Intent(this, AssetForm.class);					
    				intent.putExtra("_id", assetID);					
    				startActivityForResult(intent, 2);
    			}
    			else
    			{
    				// The cursor backs the chooser and its click handler after this method
    				// returns, so it is handed to the activity to manage rather than closed here.
    				startManagingCursor(item);
    				
    				AlertDialog.Builder alert = new AlertDialog.Builder(this);
  	    		
    				alert.setTitle("Select Asset");

    				alert.setSingleChoiceItems(item, -1, "AssetDetail",
    		    			new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int index) {
    								// The tapped index is the cursor row, so the cursor is moved
    								// there before _id is read.
    								item.moveToPosition(index);
    							
    								long assetID = item.getInt(item.getColumnIndex("_id"));
    								
    								Intent intent = new Intent(AssetList.this, AssetForm.class);					
    								intent.putExtra("_id", assetID);					
    								startActivityForResult(intent, 2);
    								
    								dialog.dismiss();
    							}
    		    			}
    				);		    			
    				
    				alert.show();
    			}
    		}
    		else
    		{
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    			alert.setTitle(R.string.title_warning); 
    			alert.setMessage(Html.fromHtml(String.format("<font color='red'>No match found for barcode %s</font>", value)));
    			alert.setPositiveButton(R.string.btn_ok, null);
    			alert.show();
    		}
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the sync result clears the room highlight and reloads; returning from AssetForm
		// with request code 2 leaves the list unchanged.
		if ( requestCode == 3 )
		{
			menu.selected = 0;
			
			refreshList();
		}
	}    
        
    private void updateNavigation()
    {
    	// The back button is labelled with the list it returns to: sites from level 1, buildings
    	// from level 2, levels from level 3. It is hidden at level 0.
    	Button backBtn = (Button)findViewById(R.id.navigation_back);

    	if ( level == 1 )
    		backBtn.setText("Site");
		else if ( level == 2 )
			backBtn.setText("Building");
		else if ( level == 3 )
			backBtn.setText("Level");
    	
    	if ( level > 0 )		    		
    		backBtn.setVisibility(View.VISIBLE);
    	else
    		backBtn.setVisibility(View.GONE);
    	
    	TextView navigationTitle = (TextView)findViewById(R.id.navigation_title);
    	
    	// Breadcrumb built from the chosen site, building and level names, without the room.
    	// Example: levelID {4, 9, 0, 0} gives the site 4 name, " > ", then the building 9 name.
    	String title = "";
    	if ( levelID[0] > 0 )
    		title = Database.getInstance().site().getSiteName(levelID[0]);
    	
    	if ( levelID[1] > 0 )
			title += " > " + Database.getInstance().building().getBuildingName(levelID[1]);
    	
		if ( levelID[2] > 0 )
			title += " > " + Database.getInstance().level().getLevelName(levelID[2]);
						
    	navigationTitle.setText(title);
	    	
    	// Every navigation change rebuilds the side list for the new depth and then the asset list
    	// for the new filter.
    	setupNavigationList();
    	
    	refreshList();
    }
    
    private void setupNavigationList()
    {
    	ListView siteList = (ListView)findViewById(R.id.sitelist);    	
    	Cursor cursor = null;
    	String[] from = null;
    	    	    
    	// Each depth lists the children of the id chosen one depth up and shows that kind's name
    	// or description column.
    	if ( level == 0 )
    	{
    		cursor = Database.getInstance().asset().getSiteList();
    		startManagingCursor(cursor);
        	
    		from = new String[] { "SiteName" };
    	}
    	else if ( level == 1 )
    	{    		
    		cursor = Database.getInstance().asset().getBuildingList(levelID[0]);
    		startManagingCursor(cursor);
        	
    		from = new String[] { "BuildingName" };
    	}
    	else if ( level == 2 )
    	{
    		cursor = Database.getInstance().asset().getLevelList(levelID[1]);
    		startManagingCursor(cursor);
        	
    		from = new String[] { "LevelDesc" };
    	}
    	else if ( level == 3 )
    	{
    		cursor = Database.getInstance().asset().getRoomList(levelID[2]);
    		startManagingCursor(cursor);
        	
    		from = new String[] { "RoomDesc" };
    	}
    		    	    	    	
        int[] to = new int[] { R.id.text };
        
        // Level 1 rows use the info row layout. The last adapter argument is true at levels 0 and
        // 1 and false at levels 2 and 3.
        if ( level == 1 )
        	menu = new BuildingInfoMenuAdapter(this, R.layout.menu_inforow, cursor, from, to, true);
        else
        	menu = new BuildingInfoMenuAdapter(this, R.layout.menu_row, cursor, from, to, ( level == 0 ));
        
        siteList.setAdapter(menu);
    }
    
    private void changeSortOrder()
    {
        // The switch below maps item positions to sort columns by index, so this array and the
        // switch must stay in the same order.
        final CharSequence[] items = { "Asset Name", "Asset Type", "Level", "Room", "Asset No" };
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Sort by");
		
		// Cancel closes the dialog and leaves sortByFieldName unchanged.
		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    dialog.cancel();
			}
		});
    	
		alert.setSingleChoiceItems(items, -1,
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int item) {
    					
    					switch ( item )
        				{
        					case 0:
        						sortByFieldName = "AssetName";
        						break;
        					case 1:
        						sortByFieldName = "AssetTypeDesc";
        						break;
        					case 2:
        						sortByFieldName = "LevelDesc";
        						break;
        					case 3:
        						sortByFieldName = "RoomDesc";
        						break;
        					case 4:
        						sortByFieldName = "AssetNo";
        						break;	
        				}
    					
    					dialog.dismiss();
    					
    					// The reload rebuilds the adapter, so the alphabet sections follow the new
    					// sort column.
    					refreshList();
    				}
    			}
		);		    
		
	  	AlertDialog dialog = alert.create();
	  	dialog.show();	    	
    }
    
    private void refreshList()
	{
		// The scroll state is saved before the adapter is replaced and restored at the end, so the
		// list keeps its position across the reload.
		Parcelable state = getListView().onSaveInstanceState();
		
        // Every refresh returns to the first page.
        selectedPage = 1;
        		
		assetCursor = Database.getInstance().asset().getDetailAll(levelID[0], levelID[1], levelID[2], levelID[3], sortByFieldName, selectedPage - 1);
		startManagingCursor(assetCursor);
    	
    	String[] from = new String[] { "AssetName", "AssetNo", "Barcode", "AssetTypeDesc", "LevelDesc", "RoomDesc", "Quantity" };
        int[] to = new int[] { R.id.assetname, R.id.assetno, R.id.barcode, R.id.assettype, R.id.level, R.id.room, R.id.quantity };
        list = new AssetCustomAdapter(this, R.layout.asset_row, assetCursor, from, to, sortByFieldName);
            		
		// Fast scroll is turned off while the adapter is swapped and on again afterwards, so the
		// scroller is set up again against the new adapter and its sections.
		getListView().setFastScrollEnabled(false);
		setListAdapter(list);
		getListView().setFastScrollEnabled(true);
		fixFastScrollPosition();
		
		// Page buttons are rebuilt because the record count can change with the filter.
		refreshPaging();
		
		getListView().onRestoreInstanceState(state);
	}
    
    private void loadList(int pageNo)
	{
    	// Unlike refreshList, this keeps the requested page and neither saves nor restores the
    	// scroll state.
    	selectedPage = pageNo;
    	
		// The query runs on a worker thread, and all view work, including managing the cursor, is
		// posted to the UI-thread handler.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				assetCursor = Database.getInstance().asset().getDetailAll(levelID[0], levelID[1], levelID[2], levelID[3], sortByFieldName, selectedPage - 1);			
				
				handler.post(new Runnable() {
			    	public void run() {
			    		startManagingCursor(assetCursor);
			        	
			    		// This column set matches refreshList, so rows loaded by page number also
			    		// fill R.id.quantity.
			    		String[] from = new String[] { "AssetName", "AssetNo", "Barcode", "AssetTypeDesc", "LevelDesc", "RoomDesc", "Quantity" };
			    		int[] to = new int[] { R.id.assetname, R.id.assetno, R.id.barcode, R.id.assettype, R.id.level, R.id.room, R.id.quantity };
			            list = new AssetCustomAdapter(AssetList.this, R.layout.asset_row, assetCursor, from, to, sortByFieldName);
			                		
			    		getListView().setFastScrollEnabled(false);
			    		setListAdapter(list);
			    		getListView().setFastScrollEnabled(true);
			    		fixFastScrollPosition();
			    		
			    		refreshPaging();
			    	}
			    });
			}
		});

		thread.start(); 		
	} 
    
    private void refreshPaging()
	{
		// The count uses the same four location ids as the list query, without sort or page.
		int recordCount = Database.getInstance().asset().getDetailAllCount(levelID[0], levelID[1], levelID[2], levelID[3]);
	
		LinearLayout pagenav = (LinearLayout) findViewById(R.id.pagenav);
		pagenav.removeAllViews();

		int maxRecordPerPage = 5000;
	
		// Page buttons appear only above 5000 records. The loop runs from 0 to recordCount / 5000
		// (integer division) inclusive; for 12000 records that is 0 to 2, which gives buttons 1, 2
		// and 3.
		if ( recordCount > maxRecordPerPage )
		{			
			for ( int i = 0; i <= (Math.floor(recordCount / maxRecordPerPage)); i++ )
			{
				final int index = i + 1;
				
				Button page = new Button(this);
				
				// The current page is marked with a transparent background instead of the default
				// button look.
				if ( index == selectedPage ) page.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				
			    page.setText(String.format("%s", index));
			    
			    // index is a final copy made in each iteration, so each button loads its own page.
			    page.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			          loadList(index);
			        }
			    });
				
				// Each button is 48 by 48 density-independent pixels, converted to pixels for this
				// screen.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()), 
																				 (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
				
				pagenav.addView(page, params);
			}
		}
			
		TextView assetCount = (TextView)findViewById(R.id.assetcount);

	    // The count label is optional in the layout, so it is set only when present.
	    if ( assetCount != null )
	    	assetCount.setText(String.format("%d", recordCount));	    
	}   
    
    // Nudges the list width by one pixel so the fast-scroll thumb is laid out again.
    private void fixFastScrollPosition() {
		final ListView c = getListView();
		// Before the first layout the width is 0 and the method does nothing. Otherwise the width
		// alternates by one pixel: 480 becomes 481, and the next call, seeing 481, sets 480 again.
		if (c.getWidth() > 0) {
			final ViewGroup.LayoutParams layout = c.getLayoutParams();
			layout.width = (FLAG_THUMB_PLUS ? c.getWidth() - 1 : c.getWidth() + 1);
			c.setLayoutParams(layout);
			FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
		}
	}
    
    /**
     * Cursor adapter for asset rows that also supplies the fast-scroll sections, and draws row
     * colours, icons and the quantity buttons itself.
     */
    public class AssetCustomAdapter extends SimpleCursorAdapter implements SectionIndexer {    	
		AlphabetIndexer alphaIndexer;
		String[] mFrom;
    	int[] mTo;
    	
    	private Bitmap mIconPhoto;
    	private Bitmap mIconUpload;
    	
    	public long selected;   	
    	public boolean showQuantityPnl;
    	
    	public AssetCustomAdapter(Context context, int layout, Cursor cur, String[] from, int[] to, String sortFieldName) {
			super(context, layout, cur, from, to);
			mFrom = from;
	    	mTo = to;
	    	
	    	// Sections follow the sort column: a space, the digits 1 to 9 and the letters A to Z,
	    	// each mapped to the first row whose value starts with it.
	    	alphaIndexer = new AlphabetIndexer(cur, cur.getColumnIndex(sortFieldName), " 123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	    	
	    	// Both icons are decoded once per adapter and shared by every row.
	    	mIconPhoto = BitmapFactory.decodeResource(context.getResources(),
	    			R.drawable.icon_camera);
	    	
	    	mIconUpload = BitmapFactory.decodeResource(context.getResources(),
	    			R.drawable.icon_upload);
	    	
	    	// This setting is read once per adapter, so a change shows on the next reload.
	    	showQuantityPnl = Database.getInstance().setting().getBoolean("ShowQTYPanelOnAssetList", false);
	    }

    	@Override
    	public int getPositionForSection(int section) {
    		return alphaIndexer.getPositionForSection(section);
    	}
    	
    	/**
    	 * The parameter is a list position, and it is passed on as one.
    	 */
    	@Override
    	public int getSectionForPosition(int section) {
    		return alphaIndexer.getSectionForPosition(section);
    	}
    	
    	@Override
    	public Object[] getSections() {
    		return alphaIndexer.getSections();
    	}
    	
        @Override
        public void bindView(View view, Context context, Cursor cursor) {     
        	// mFrom and mTo are paired by index, and a target view missing from the row layout is
        	// skipped.
        	for ( int i = 0; i < mTo.length; i++ )
            {
        		TextView text = (TextView) view.findViewById(mTo[i]);
                if ( text != null )
                	text.setText(cursor.getString(cursor.getColumnIndex(mFrom[i])));
            }
        	
        	// The background is reset first because row views are recycled. The selected row gets
        	// the highlight colour; any other row is green when its AssetID column is null and
        	// white otherwise.
        	view.setBackgroundColor(Color.WHITE);
        	
        	if ( selected == cursor.getInt(cursor.getColumnIndex("_id")) )
        		view.setBackgroundColor(Color.rgb(127, 162, 182));	
        	else
        	{
				if ( cursor.isNull(cursor.getColumnIndex("AssetID")) )        				
					view.setBackgroundColor(Color.GREEN);
        	}
            
            ImageView photo = (ImageView) view.findViewById(R.id.photo);
            
            // The camera icon only shows that a picture path is stored; the picture itself is not
            // loaded.
            if ( cursor.isNull(cursor.getColumnIndex("PicturePath")) )
            	photo.setImageBitmap(null);
            else
            	photo.setImageBitmap(mIconPhoto);
            
            ImageView uploadStatus = (ImageView) view.findViewById(R.id.upload);
            
            // The upload icon shows only when Upload is exactly 1.
            if ( cursor.getInt(cursor.getColumnIndex("Upload")) == 1 )
            	uploadStatus.setImageBitmap(mIconUpload);
            else
            	uploadStatus.setImageBitmap(null);         
            
            LinearLayout QtyPnl = (LinearLayout) view.findViewById(R.id.quantity_pnl);
            
            if  ( QtyPnl != null ) 
            {            	
            	if (  showQuantityPnl )         		
            		QtyPnl.setVisibility(View.VISIBLE);        		 
            	else            		
            		QtyPnl.setVisibility(View.GONE);				
			}            
            
            ImageView btnUp = (ImageView) view.findViewById(R.id.btn_quantity_up);
            
            if  ( btnUp != null ) 
            {
            	// The row id is stored on the button's tag because the cursor moves on after
            	// binding, so the click reads the tag and not the cursor. After the change the
            	// whole list reloads from page 1.
            	btnUp.setTag(cursor.getLong((cursor.getColumnIndex("_id"))));
            	btnUp.setOnClickListener(new OnClickListener() {
        			  @Override
        			  public void onClick(View v) {				    
        				  long assetID = Long.valueOf(v.getTag().toString());
        				  Database.getInstance().asset().increaseQuantity(assetID);
        				  refreshList();        					 			
        			  }
        			}
        		);
			}            

           ImageView btnDown = (ImageView) view.findViewById(R.id.btn_quantity_down);
            
           if  ( btnDown != null ) 
           {
        	   	// Same pattern as the up button: the id comes from the tag, and the list reloads
        	   	// afterwards.
        	   	btnDown.setTag(cursor.getLong((cursor.getColumnIndex("_id"))));        	   	
           		btnDown.setOnClickListener(new OnClickListener() {
           			  @Override
           			  public void onClick(View v) {				    
           				  long assetID = Long.valueOf(v.getTag().toString());
        				  Database.getInstance().asset().decreaseQuantity(assetID);
        				  refreshList();        					 			
           			  }
           			}
           		);
			}                   
        }
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Check if this was the return key
	    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	        // The buffered text is searched only when Enter is released and is then cleared. Enter
	        // down and Enter up both return true, so no other handler sees them.
	        if ( event.getAction() == KeyEvent.ACTION_UP ) 
	        {
				performSearch(barcode);
				
				barcode = "";
			}

	        return true;
	    }
	    
	    if ( event.getAction() == KeyEvent.ACTION_DOWN ) 
        {
        	// On key down, Android key codes 7 to 16 (digits 0 to 9) and 29 to 54 (letters A to Z)
        	// append their display label to the buffer; other keys are not buffered.
        	if ( ( event.getKeyCode() >= 7 && event.getKeyCode() <= 16 ) ||
        		 ( event.getKeyCode() >= 29 && event.getKeyCode() <= 54 ) )
        		barcode += String.format("%s", event.getDisplayLabel());	        		
        }
	    
	    // Every key other than Enter still reaches the default handling, whether or not it was
	    // buffered.
	    return super.dispatchKeyEvent(event);
	}
}
