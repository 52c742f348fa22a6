/*
 * Lists inventory grouped by store position. The store-position list on one side drives the main
 * list. `menu.selected` holds the chosen position: it is set from the first store row on startup
 * and from the clicked row afterwards. Each change rebuilds the inventory adapter for that
 * position. A toolbar button added at runtime opens `SyncForm` with the "SyncInventory" flag.
 */
package com.brirelia.form;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.BuildingInfoMenuAdapter;
import com.brirelia.adapter.IndexAdapter;
import com.brirelia.database.Database;

public class InventoryList extends ListActivity implements View.OnClickListener {
	
	private BuildingInfoMenuAdapter menu;
	Button backBtn;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_list);
        
        // Screen orientation
        if (Database.getInstance().setting().getBoolean("OrientationLock", true)) {
        	// Unlike the building screen, the orientation is requested even when it already
        	// matches.
        	if (Database.getInstance().setting().getInt("OrientationType", 1) == 1)
        		// Portrait mode
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	else
        		// Landscape mode
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText("INVENTORY");
        backBtn = (Button)findViewById(R.id.btn_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setText("Menu");
        backBtn.setOnClickListener(this);
        
        // The sync button is created in code, appended to the toolbar, and then sized by the
        // shared toolbar helper.
        Button btn = new Button(this);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sync, 0, 0, 0);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSync();
			}
        });
        LinearLayout layout = (LinearLayout)findViewById(R.id.toolbar);
        layout.addView(btn);
        MainLibrary.AdjustToolbarButton(btn);
        
        // The order matters: `setupNavigationList` sets `menu.selected`, which `refreshList`
        // reads.
        setupNavigationList();
        refreshList();
        
        // Handle select
        ListView storeList = (ListView)findViewById(R.id.storelist);
		storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
				// Stores the clicked row's cursor id, redraws the store list so the selection
				// shows, and then reloads the inventory for it.
				menu.selected = rowId;
				ListView listView = (ListView)itemView.getParent();
				listView.invalidateViews();
				refreshList();
			}
        });
    }
	
	private void setupNavigationList() {
		ListView view = (ListView)findViewById(R.id.storelist);
		Cursor c = Database.getInstance().inventory().getStoreList();
		startManagingCursor(c);
		String[] fields = new String[] { "PositionName" };
		int[] views = new int[] { R.id.text };
		view.setAdapter(menu = new BuildingInfoMenuAdapter(this, R.layout.menu_row, c, fields, views, false));
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				// The first column of the first store row is used as the initial selection.
				menu.selected = c.getInt(0);
			}
		}
	}
	
	private void refreshList() {
        // Casts `menu.selected` to `int` for the query; every refresh builds a new managed cursor
        // and adapter.
        Cursor c = Database.getInstance().inventory().getByStorePosition((int)menu.selected);
        startManagingCursor(c);
        String[] fields = new String[] { "InventoryName", "QtyOnHand" };
        int[] views = new int[] { R.id.name, R.id.quantity };
        setListAdapter(new IndexAdapter(this, R.layout.inventory_row, c, fields, views, "InventoryName"));
	}
	
	private void openSync() {
		Intent i = new Intent(InventoryList.this, SyncForm.class);
        i.putExtra("SyncInventory", true);
        // Request code 3 tags the sync request; "SyncInventory" set to true is the flag passed to
        // `SyncForm`.
        startActivityForResult(i, 3);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			// Back finishes without setting a result.
			finish();
		}
	}

}
