/*
 * Downloads survey question definitions for the site, company and technician within the SyncDays
 * window and writes each into the local question table under the server's SurveyQuestionID. Unused
 * questions are cleared after the response parses and before rows are inserted, and the loop
 * checks for cancellation before each row. The job survey sync reads this table to decide which
 * answers are list-type.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveyQuestion extends SyncTask{
	private static String TAG = "SyncSurveyQuestion";	
	private int siteID;
	private int companyID;
	private int technicianID;

	public SyncSurveyQuestion(int siteID, int companyID, int technicianID) {
		super("Sync survey question");
		this.siteID = siteID;
		this.companyID = companyID;
		this.technicianID = technicianID;
	}

	public SyncSurveyQuestion() {
		this(0, 0, 0);
	}
		
	@Override
	public boolean execute(Handler handler){
    	try {
			WebService service = new WebService();
			int syncDays = Database.getInstance().setting().getInt("SyncDays", 7);
			String rawResult = service.getSurveyQuestion(siteID, companyID, technicianID, syncDays);
			if (rawResult != ""){
				JSONArray jsonArray = new JSONArray(rawResult);
				// Clearing happens after parsing succeeds, so invalid JSON leaves the existing
				// questions in place and returns false.
				Database.getInstance().question().clearUnused();
				sendProgress(handler, 0, jsonArray.length());
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (isCancelled()) {
						break;
					}
					JSONObject jsonObject = jsonArray.getJSONObject(i);
    				ContentValues values = new ContentValues();
					values.put("_id", jsonObject.getInt("SurveyQuestionID"));
					// Question, AnswerTypeID, MaxValue, ReferenceNo, OrderIndex, QuestionLevel and
					// OrderIndexStr are required: getInt and getString throw on a missing key,
					// ending the sync with false and keeping the rows already stored.
					values.put("Question", jsonObject.getString("Question"));
					values.put("AnswerTypeID", jsonObject.getInt("AnswerTypeID"));
					values.put("MaxValue", jsonObject.getInt("MaxValue"));
					values.put("ReferenceNo", jsonObject.getString("ReferenceNo"));
					values.put("OrderIndex", jsonObject.getInt("OrderIndex"));
					values.put("QuestionLevel", jsonObject.getInt("QuestionLevel"));
					values.put("OrderIndexStr", jsonObject.getString("OrderIndexStr"));
					// A missing or null ParentID or Explanation is written as an explicit NULL
					// rather than left out of the row.
					if (!jsonObject.isNull("ParentID")) {
						values.put("ParentID", jsonObject.getInt("ParentID"));
					} else {
						values.putNull("ParentID");
					}
					if (!jsonObject.isNull("Explanation")) {
						values.put("Explanation", jsonObject.getString("Explanation"));
					} else {
						values.putNull("Explanation");
					}
                	Database.getInstance().question().createQuestion(values);
					sendProgress(handler, 1, i + 1);
				}
				if (isCancelled()) {
					setMessage(handler, "Sync survey question cancelled");
				} else {
					setMessage(handler, "Sync survey question completed");
				}
			} else {
				setErrorMessage(handler, "Sync survey question failed");
				return false;
			}			
		} catch (Exception e) { 
			setErrorMessage(handler, e.getMessage());
			return false;
		}
		return true;
	}
}
