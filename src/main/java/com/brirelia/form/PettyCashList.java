/*
 * Shows the petty cash costs as a list and lets the user add, edit and delete them. Rows come from
 * the jobcost table's getPettyCash cursor, and PettyCashCustomAdapter binds each row's date,
 * description, currency total and service type. Tapping a row, or the new button, opens the shared
 * JobCostDialog. After the dialog reports a change, or a context-menu delete, refreshList
 * re-queries and replaces the adapter. A toolbar button opens SyncForm for petty cash.
 */
package com.brirelia.form;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.IndexAdapter;
import com.brirelia.database.Database;
import com.brirelia.widget.OnCustomEventListener;

import java.text.NumberFormat;

public class PettyCashList extends ListActivity implements View.OnClickListener {
	/**
	 * The only item id added to the context menu, matched again in onContextItemSelected.
	 */
	private static final int MENU_DELETE = Menu.FIRST;
	private Button backBtn;
	private Button newBtn;
	private JobCostDialog costDialog;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.pettycash_list);
        // Orientation is locked unless the OrientationLock setting is false; an OrientationType of
        // 1 (the default) gives portrait, and any other value, e.g. 2, gives landscape.
        if(Database.getInstance().setting().getBoolean("OrientationLock",true))
        {
	   		if(Database.getInstance().setting().getInt("OrientationType",1) == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   		else
	   			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("PETTY CASH");

        // Long-pressing a row now calls onCreateContextMenu with an AdapterContextMenuInfo whose
        // id is that row's _id.
        registerForContextMenu(getListView());
        
        backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setText("Menu");
        backBtn.setOnClickListener(this);
        
        newBtn = (Button) findViewById(R.id.btn_new);
        newBtn.setVisibility(View.VISIBLE);
        newBtn.setOnClickListener(this);
        
        // prepare dialog
        costDialog = new JobCostDialog(this);
        // The dialog calls back after its own changes, so the list is re-queried to show added or
        // edited costs.
        costDialog.setOnEventChangedListener(new OnCustomEventListener() {
			
			@Override
			public void OnEventChanged(View view) {
				refreshList();
			}
		});
        
        // sync button
        LinearLayout layout = (LinearLayout) findViewById(R.id.toolbar);
        Button btn = new Button(this);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sync, 0, 0, 0);
        btn.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	openSync();
            } 
        });
        // Inserting at index 0 places the sync button before any views the toolbar layout already
        // holds.
        layout.addView(btn, 0);
        MainLibrary.AdjustToolbarButton(btn);
        
        refreshList();
    }
    
    private void refreshList() {
    	// Each refresh creates a new cursor and adapter; startManagingCursor ties the cursor's
    	// lifecycle to this activity.
    	Cursor cursor = Database.getInstance().jobcost().getPettyCash();
    	startManagingCursor(cursor);

        String[] from = new String[]{"Description","TotalIncGST"};
        int[] to = new int[]{R.id.description,R.id.total};
        // bindView below sets the date, description, total and service type views itself;
        // "Description" is passed to IndexAdapter as its sort column.
        setListAdapter(new PettyCashCustomAdapter(this, R.layout.cost_row, cursor, from, to, "Description"));
    }

    private void showCostDialog(int _id) {
    	// An id of 0 is what the new button passes; list taps pass the row id instead.
    	costDialog.show(null,_id);
	}
	
    @Override
	public void onClick(View v) {
		if(v == backBtn) {
			finish();
		}
		else if(v == newBtn) {
			showCostDialog(0);
		}
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
      String title = "Petty Cash";
      // The header falls back to "Petty Cash" when getCost returns no cursor; otherwise it shows
      // that cost's description.
      Cursor cursor = Database.getInstance().jobcost().getCost(info.id);
	  if(cursor != null) {
		  title = cursor.getString(cursor.getColumnIndex("Description"));
		  cursor.close();
	  }
	  menu.setHeaderTitle(title);
      menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case MENU_DELETE: {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // Deletes by the long-pressed row's id, then rebuilds the adapter so the row disappears.
        Database.getInstance().jobcost().delete(info.id);
        refreshList();
        return true;
      }
      }
      return super.onContextItemSelected(item);
    } 
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      // The long row id is narrowed to int for the dialog.
      showCostDialog((int)id);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// On request code 12 with RESULT_OK, the returned "filename" extra is handed to the
		// dialog's loadPicture.
		if(requestCode == 12 && resultCode == RESULT_OK) {
			costDialog.loadPicture(data.getStringExtra("filename"));
        }
	}
    
    private void openSync() {
		Intent i = new Intent(this, SyncForm.class);
		// The SyncPettyCash extra is set to true, and the activity is started with request code 3.
		i.putExtra("SyncPettyCash", true);
		startActivityForResult(i, 3);
	}

	public class PettyCashCustomAdapter extends IndexAdapter {

		public PettyCashCustomAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, String sortColumn) {
			super(context, layout, c, from, to, sortColumn);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView) view.findViewById(R.id.date);
	        // CostDate is read as a string, converted and then formatted for display.
	        tv.setText(MainLibrary.formatDate(MainLibrary.convertDate(cursor.getString(cursor.getColumnIndex("CostDate")))));
			
	        tv = (TextView) view.findViewById(R.id.description);
	        tv.setText(cursor.getString(cursor.getColumnIndex("Description")));

	        // Format and insert currency value
	        NumberFormat nf = NumberFormat.getCurrencyInstance();
	        tv = (TextView) view.findViewById(R.id.total);
	        tv.setText(nf.format(cursor.getDouble(cursor.getColumnIndex("TotalIncGST"))));

	        tv = (TextView) view.findViewById(R.id.servicetype);
	        // Each bound row runs one servicetype lookup by its ServiceTypeID to show the
	        // description.
	        tv.setText(Database.getInstance().servicetype().getServiceTypeDesc(cursor.getInt(cursor.getColumnIndex("ServiceTypeID"))));
		}
	}

}
