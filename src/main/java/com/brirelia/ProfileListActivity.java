/*
 * Lists every profile from SysDatabase plus an extra add row, and opens ProfileActivity for the
 * tapped entry. The add row carries ID -1; tapping it first creates a blank profile, so the editor
 * always gets a real row ID. The list is re-queried after each return from the editor and after
 * the adapter reports a removed item.
 */
package com.brirelia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.brirelia.adapter.OnItemRemovedListener;
import com.brirelia.adapter.ProfileAdapter;
import com.brirelia.database.SysDatabase;

public class ProfileListActivity extends Activity {
    private ListView mList;
    private Cursor mListCursor;
    private ProfileAdapter mAdapter;
    private Button mCloseBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        
        mList = (ListView)findViewById(R.id.profile_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {   
				
				// -1 marks the add entry that getAllWithAddItem puts in the cursor.
				if (id == -1){
					int profileID = SysDatabase.getInstance().profile().create("", "");
					Intent intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
					intent.putExtra("_id", Long.valueOf(profileID));
					// Request code 23 is the one onActivityResult checks before reloading.
					startActivityForResult(intent, 23);
				}else{
					Intent intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
			        intent.putExtra("_id", id);
			        startActivityForResult(intent, 23);
				}  
			}
	    });
        	
        mCloseBtn = (Button)findViewById(R.id.btn_close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
        
        setupList();
    }
    
    private void setupList() {
    	mListCursor = SysDatabase.getInstance().profile().getAllWithAddItem();

		mAdapter = new ProfileAdapter(this, mListCursor);
		mAdapter.setOnItemRemovedListener(new OnItemRemovedListener() {
			
			@Override
			public void OnItemRemoved(View viewItem) {
				refreshList();
			}
		});
		
		mList.setAdapter(mAdapter);
    }
    
    private void refreshList() {
		// A fresh query is needed so new, edited and removed profiles appear.
		mListCursor = SysDatabase.getInstance().profile().getAllWithAddItem();
		mAdapter.changeCursor(mListCursor);
		mAdapter.notifyDataSetChanged();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// The result code is ignored, so the list also reloads when the editor closed without a
    	// valid check, for example showing a newly created blank profile.
    	if(requestCode == 23) {
    		refreshList();
    	}
    }
}
