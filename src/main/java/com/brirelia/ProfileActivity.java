/*
 * Edit screen for one profile row in SysDatabase, chosen by the _id from saved state or the
 * launching intent. Each resume reloads the stored name and web service URL into the fields.
 * Saving validates them and updates the row; changing a URL that was already set first clears the
 * cached lookup tables in Database, and refuses while unsynced asset or job records exist. A
 * background CheckWebService task then checks the service version and device registration. Only a
 * valid result sets RESULT_OK and closes the screen; every other outcome shows a toast and keeps
 * it open.
 */
package com.brirelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirelia.database.Database;
import com.brirelia.database.SysDatabase;

import org.json.JSONObject;

public class ProfileActivity extends Activity {
	/**
	 * Profile row ID; stays null when neither saved state nor the intent supplies _id, and
	 * loadState then fills nothing.
	 */
	private Long id;
	
    private EditText mProfileName;
    private EditText mWebServiceLocation;
    private Button mSaveBtn;
    private AlertDialog mDialog; 
    private TextView mDeviceCodeText;
    /**
     * Outcome codes passed from CheckWebService.doInBackground to onPostExecute.
     */
    private final int CHECK_WRONGVERSION = 0;
	private final int CHECK_VALID = 1;
	private final int CHECK_DEVICEUNREGISTER = 2;
	private final int CHECK_INVALIDURL = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        
        // A non-cancelable loading dialog, shown while the web service check runs and hidden when
        // it ends.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setCancelable(false);
    	alertDialog.setView(R.layout.loading_dialog);
    	mDialog = alertDialog.create();
        
        mDeviceCodeText = (TextView)findViewById(R.id.devicecode);
    	
        mProfileName = (EditText)findViewById(R.id.profile_name);
    	mWebServiceLocation = (EditText)findViewById(R.id.url);
    	
        mSaveBtn = (Button)findViewById(R.id.btn_close);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sMessage = ""; 
				
				String val = mProfileName.getText().toString();
				if(val == null ||
						val.equalsIgnoreCase("")) {
					// Messages are joined with <br> so every validation error shows in one
					// message.
					sMessage += "Profile Name can not be blank<br>";
				}
				
				val = mWebServiceLocation.getText().toString();
				if(val == null || 
						val.equalsIgnoreCase("") ||
						val.equalsIgnoreCase("https://yourdomain.example/api")){
					sMessage += "Web Service URL is invalid<br>";
				}
				
				if(sMessage != "") {
					ApplicationLibrary.getInstance().showMessage(ProfileActivity.this, sMessage);
				} else {
					// There are three cases. If the stored URL is empty or the default, the new
					// URL is saved without a reset. A different URL replaces a set one only if
					// resetDatabase succeeds. The same URL only updates the name.
					String sOldURL = SysDatabase.getInstance().profile().getWebServiceURL(id.intValue());
				    if(sOldURL.equalsIgnoreCase("") ||
							sOldURL.equalsIgnoreCase("https://yourdomain.example/api")) {
				    	SysDatabase.getInstance().profile().update(id.intValue(), mProfileName.getText().toString(), mWebServiceLocation.getText().toString());
					} else {
						if(!mWebServiceLocation.getText().toString().equalsIgnoreCase(sOldURL)) {
							if(resetDatabase()) {
							    SysDatabase.getInstance().profile().update(id.intValue(), mProfileName.getText().toString(), mWebServiceLocation.getText().toString());	
							}
						} else {
							SysDatabase.getInstance().profile().update(id.intValue(), mProfileName.getText().toString(), sOldURL);
						}
					}
				    
					// Runs after every successful validation, including when resetDatabase refused
					// the URL change.
					getApplicationDetail();
				}
			}
		});
        
        // Saved state takes precedence over the intent extra, so a recreated activity keeps the
        // same profile.
        id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (id == null) {
        	Bundle extras = getIntent().getExtras();
        	if(extras != null && extras.containsKey("_id")) {
        		id = extras.getLong("_id");
        	}
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
        // Written as Serializable because id is a Long that may be null.
        outState.putSerializable("_id", id);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        id = (Long) savedInstanceState.getSerializable("_id");
        // Runs after the framework restores view state, so the fields end up with the stored
        // values.
        loadState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume replaces unsaved text in the fields with what is stored.
        loadState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveState();
    }
    
    private void loadState() {
    	if (id != null) {
    		// Columns are read without moving the cursor, so getProfile must return it already on
    		// the profile's row.
    		Cursor profile = SysDatabase.getInstance().profile().getProfile(id);
    		mDeviceCodeText.setText(ApplicationLibrary.getInstance().getDeviceID());    		
    		
    		mProfileName.setText(profile.getString(profile.getColumnIndex("ProfileName")));
    		String sWebServiceURL = profile.getString(profile.getColumnIndex("WebServiceURL"));
    		// An empty stored URL is shown as the default value, which the save handler rejects.
    		sWebServiceURL = sWebServiceURL.equalsIgnoreCase("") ? "https://yourdomain.example/api" : sWebServiceURL;
    		mWebServiceLocation.setText(sWebServiceURL);
    	}
    }

    private void saveState() {
    }
    
    /**
     * Returns false and shows a message while assets or jobs still have records to upload.
     * Otherwise it clears each lookup table below and returns true.
     */
    protected boolean resetDatabase() {
		boolean result = false;
		
		boolean hasAssetUpload = Database.getInstance().asset().hasUploadRecord();
		boolean hasJobUpload = Database.getInstance().job().hasUploadRecord();
		if(hasAssetUpload || hasJobUpload) {
			ApplicationLibrary.getInstance().showMessage(this, "You will need to sync current data before changing URL");
		} else {
			Database.getInstance().matrixGrid().clearAll();
			Database.getInstance().matrixConsequence().clearAll();
			Database.getInstance().matrixProbability().clearAll();
			Database.getInstance().matrixRisk().clearAll();
			
			Database.getInstance().assetsystem().clearAll();
			Database.getInstance().assettype().clearAll();
			Database.getInstance().assettypefield().clearAll();
			Database.getInstance().assettypefieldvalue().clearAll();
			Database.getInstance().assettypefrequency().clearAll();
			Database.getInstance().assettypefrequencycheck().clearAll();
			Database.getInstance().assettypedefect().clearAll();
			Database.getInstance().assetcondition().clearAll();
			Database.getInstance().readingtype().clearAll();
			
			Database.getInstance().jobstatus().clearAll();
			Database.getInstance().function().clearAll();
			Database.getInstance().jobpriority().clearAll();
			Database.getInstance().servicetype().clearAll();
			Database.getInstance().contract().clearAll();
			Database.getInstance().jobtype().clearAll();
			Database.getInstance().jobTypeField().clearAll();
			Database.getInstance().jobTypeFieldValue().clearAll();
			
			Database.getInstance().paymenttype().clearAll();
			Database.getInstance().unitOfMeasure().clearAll();
			
			Database.getInstance().defectCategory().clearAll();
			Database.getInstance().surveyDefectCategory().clearAll();
			Database.getInstance().surveyDefectCostCategory().clearAll();
			
			Database.getInstance().company().clearAll();
			
			result = true;
		}
		return result;
	}
    
    public void getApplicationDetail() {
    	// Without a network, no dialog or task is started; only a toast appears.
    	if(ApplicationLibrary.getInstance().haveNetworkConnection())
    	{
    		mDialog.show();

			new CheckWebService().execute();
    	}
    	else
    	{
    		Toast.makeText(this, "No internet is available to authenticate with main system. Try again when internet connection is restored.", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Runs the checks off the UI thread, and onPostExecute turns the code into navigation or a
     * toast.
     */
    private class CheckWebService extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Starts as CHECK_INVALIDURL, so an empty response, a missing Version key or any
			// exception all report an invalid URL.
			int result = CHECK_INVALIDURL;
			try {
				WebService web = new WebService();
				String jsonAppSetting = web.getAppSetting();
				if(jsonAppSetting != "") {
					JSONObject jsonObject = new JSONObject(jsonAppSetting);
					if(jsonObject.has("Version")) {
				 		String sVersion = jsonObject.getString("Version");
				 		if(sVersion != "") {
					 		// Only an exact, case-insensitive match of the version string passes;
					 		// any other version gives CHECK_WRONGVERSION.
					 		if(sVersion.compareToIgnoreCase("7.9.0") == 0) {
					 			// Check if device is registered
					 			if(web.checkDeviceRegistered()){
					 				result = CHECK_VALID;
					    		} else {
									result = CHECK_DEVICEUNREGISTER;
								}
				 			} else {
				 				result = CHECK_WRONGVERSION;
				 			}	
 						}
					}
				}
			} catch (Exception e) {
				Log.w("DEBUG", e.getMessage());
			}
			return result;
		}
    	
		@Override
		protected void onPostExecute(Integer result) {
			mDialog.hide();
    		if(result == CHECK_VALID) {
    			setResult(RESULT_OK);
    			finish();
    		} else if(result == CHECK_WRONGVERSION){
    			Toast.makeText(ProfileActivity.this, 
    					String.format("Current web service is not compatible. Web service version %s is required.", "7.9.0"), Toast.LENGTH_LONG).show();
    		} else if(result == CHECK_DEVICEUNREGISTER) {
    			Toast.makeText(ProfileActivity.this, 
    					String.format("Device is not registered.\nRegister device %s with brireLia and try again.", ApplicationLibrary.getInstance().getDeviceID()), Toast.LENGTH_LONG).show();
    		} else {
    			Toast.makeText(ProfileActivity.this, 
    					"Can not retrieve web service version. Please verify web service URL and try again.", Toast.LENGTH_LONG).show();
    		}
		}
    }
}
