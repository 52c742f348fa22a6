/*
 * Pulls survey defect categories from the web service as a JSON array, sending the local record
 * version along with the lookup name. Each category is written with its own ID, the survey ID it
 * belongs to, its description and its record version. Existing rows are not cleared.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveyDefectCategory extends SyncTask {

    public SyncSurveyDefectCategory() {
        super("Sync survey defect category");
    }

    @Override
    public boolean execute(Handler handler) {
        String jsonString;
        WebService ws;

        try {
            ws = new WebService();
            // The value from getRecordVersion goes with the request, so the result depends on what
            // is already stored locally.
            jsonString = ws.getLookup("surveydefectcategory", Database.getInstance().surveyDefectCategory().getRecordVersion());
            if(jsonString != "") {
                JSONArray jsonArray = new JSONArray(jsonString);
                // The array length is the progress total. An empty array still ends with the
                // completed message and true.
                sendProgress(handler, 0, jsonArray.length());
                int i=0;
                while (i < jsonArray.length() && !isCancelled()) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Each category is tied to a survey through SurveyID. A missing key or a
                    // non-integer value throws and ends the sync with false.
                    Database.getInstance().surveyDefectCategory().create(
                            jsonObject.getInt("SurveyDefectCategoryID"),
                            jsonObject.getInt("SurveyID"),
                            jsonObject.getString("SurveyDefectCategoryDesc"),
                            jsonObject.getInt("RecordVersion"));

                    i++;
                    // i is incremented before it is reported, so progress counts the categories
                    // already written.
                    sendProgress(handler, 1, i);
                }
                // A cancel returns true, and categories written before it stay in the table.
                if (isCancelled()) {
                    setMessage(handler, "Sync survey defect category cancelled");
                } else {
                    setMessage(handler, "Sync survey defect category completed");
                }

                return true;
            }
            else {
                setErrorMessage(handler, "Sync survey defect category failed");
                return false;
            }
        } catch (Exception e) {
            // Rows written before the exception remain, and the exception's message becomes the
            // error message.
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
