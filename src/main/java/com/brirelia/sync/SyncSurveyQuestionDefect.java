/*
 * Downloads the defect descriptions attached to survey questions within the SyncDays window and
 * stores each in the local question defect table under the server's SurveyQuestionDefectID. Unused
 * entries are cleared once the response parses, and rows are inserted one by one until the array
 * ends or the task is cancelled. Returns true when the loop finishes or is cancelled, and false
 * after any exception.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveyQuestionDefect extends SyncTask{
	private static String TAG = "SyncSurveyQuestionDefect";	
	private int siteID;
	private int companyID;
	private int technicianID;

	public SyncSurveyQuestionDefect(int siteID, int companyID, int technicianID) {
		super("Sync survey question defect");
		this.siteID = siteID;
		this.companyID = companyID;
		this.technicianID = technicianID;
	}

	public SyncSurveyQuestionDefect() {
		this(0, 0, 0);
	}
		
	@Override
	public boolean execute(Handler handler){
    	try {
			WebService service = new WebService();
			int syncDays = Database.getInstance().setting().getInt("SyncDays", 7);
			String rawResult = service.getSurveyQuestionDefect(siteID, companyID, technicianID, syncDays);
			if (rawResult != "") {
				JSONArray jsonArray = new JSONArray(rawResult);
				// Clearing waits for a successful parse, so a malformed response leaves the table
				// as it was.
				Database.getInstance().questiondefect().clearUnused();
				sendProgress(handler, 0, jsonArray.length());
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (isCancelled()) {
						break;
					}
					JSONObject jsonObject = jsonArray.getJSONObject(i);
    				ContentValues values = new ContentValues();
					// All three fields are required: a missing key throws and ends the sync with
					// false, keeping the rows already stored.
					values.put("_id", jsonObject.getInt("SurveyQuestionDefectID"));
					values.put("SurveyQuestionID", jsonObject.getInt("SurveyQuestionID"));
					values.put("DefectDesc", jsonObject.getString("DefectDesc"));
                	Database.getInstance().questiondefect().createDefect(values);
					sendProgress(handler, 1, i + 1);
				}
				if (isCancelled()) {
					setMessage(handler, "Sync survey question defect cancelled");
				} else {
					setMessage(handler, "Sync survey question defect completed");
				}
			} else {
				setErrorMessage(handler, "Sync survey question defect failed");
				return false;
			}			
		} catch (Exception e) { 
			setErrorMessage(handler, e.getMessage());
			return false;
		}
		return true;
	}
}
