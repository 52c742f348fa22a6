/*
 * Downloads the answer options of survey questions within the SyncDays window and stores each in
 * the local question answer table under the server's SurveyQuestionAnswerID. Unused answers are
 * cleared after the response parses, then rows are inserted one by one, with cancellation checked
 * before each. The job survey sync looks answers up here by question and text to turn list-type
 * answers into answer IDs.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveyQuestionAnswer extends SyncTask{
	private static String TAG = "SyncSurveyQuestionAnswer";	
	private int siteID;
	private int companyID;
	private int technicianID;

	public SyncSurveyQuestionAnswer(int siteID, int companyID, int technicianID) {
		super("Sync survey question answer");
		this.siteID = siteID;
		this.companyID = companyID;
		this.technicianID = technicianID;
	}

	public SyncSurveyQuestionAnswer() {
		this(0, 0, 0);
	}
		
	@Override
	public boolean execute(Handler handler){
    	try {
			WebService service = new WebService();
			int syncDays = Database.getInstance().setting().getInt("SyncDays", 7);
			String rawResult = service.getSurveyQuestionAnswer(siteID, companyID, technicianID, syncDays);
			if (rawResult != "") {
				JSONArray jsonArray = new JSONArray(rawResult);
				// Clearing happens only once parsing has succeeded, so invalid JSON keeps the
				// existing answers.
				Database.getInstance().questionanswer().clearUnused();
				sendProgress(handler, 0, jsonArray.length());
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (isCancelled()) {
						break;
					}
					JSONObject jsonObject = jsonArray.getJSONObject(i);
    				ContentValues values = new ContentValues();
					values.put("_id", jsonObject.getInt("SurveyQuestionAnswerID"));
					values.put("SurveyQuestionID", jsonObject.getInt("SurveyQuestionID"));
					values.put("SurveyAnswerDesc", jsonObject.getString("SurveyAnswerDesc"));
					// DefectRequired must be present, since getBoolean throws otherwise; it is
					// stored as 1 or 0.
					if (jsonObject.getBoolean("DefectRequired")) {
						values.put("DefectRequired", 1);
					} else {
						values.put("DefectRequired", 0);
					}
					// NextQuestionID, ServiceTypeID and SupplierID become explicit NULLs when
					// missing or null.
					if (!jsonObject.isNull("NextQuestionID")) {
						values.put("NextQuestionID", jsonObject.getInt("NextQuestionID"));
					} else {
						values.putNull("NextQuestionID");
					}
					values.put("OrderIndex", jsonObject.getInt("OrderIndex"));

					if (!jsonObject.isNull("ServiceTypeID")) {
						values.put("ServiceTypeID", jsonObject.getInt("ServiceTypeID"));
					} else {
						values.putNull("ServiceTypeID");
					}
					if (!jsonObject.isNull("SupplierID")) {
						values.put("SupplierID", jsonObject.getInt("SupplierID"));
					} else {
						values.putNull("SupplierID");
					}
                	Database.getInstance().questionanswer().createAnswer(values);
					sendProgress(handler, 1, i + 1);
				}
				// A cancel still sets a message and returns true, with only the rows before it
				// stored.
				if (isCancelled()) {
					setMessage(handler, "Sync survey question answer cancelled");
				} else {
					setMessage(handler, "Sync survey question answer completed");
				}
			} else {
				setErrorMessage(handler, "Sync survey question answer failed");
				return false;
			}
		} catch (Exception e) { 
			setErrorMessage(handler, e.getMessage());
			return false;
		}
		return true;
	}
}
