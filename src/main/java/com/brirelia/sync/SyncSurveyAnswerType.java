/*
 * Replaces the local survey answer types with the full list from the web service. Each type is
 * written with its ID, description, control type, and Photo and Sketch flags. No record version is
 * sent, so the whole list is reloaded on every run.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveyAnswerType extends SyncTask {

    public static String TAG = "SyncSurveyAnswerType";

    public SyncSurveyAnswerType() {
        super("Sync survey answer type");
    }

    @Override
    public boolean execute(Handler handler) {
        String jsonString;
        WebService ws;

        try {
            ws = new WebService();
            jsonString = ws.getSurveyAnswerType();
            // Any other response keeps the existing answer types and returns false.
            if(jsonString != "") {
                JSONArray jsonArray = new JSONArray(jsonString);
                // The table is cleared only after the JSON array parses. A bad response leaves the
                // old types in place.
                Database.getInstance().answertype().clearAll();
                sendProgress(handler, 0, jsonArray.length());
                int i=0;
                // A cancel ends the loop with only part of the list written, because the old rows
                // are already gone. It still returns true.
                while (i < jsonArray.length() && !isCancelled()) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // getBoolean accepts a JSON boolean or the strings "true" and "false". Any
                    // other value, or a missing key, throws here. That leaves the table partly
                    // filled and returns false.
                    Database.getInstance().answertype().create(
                            jsonObject.getInt("SurveyAnswerTypeID"),
                            jsonObject.getString("SurveyAnswerTypeDesc"),
                            jsonObject.getString("ControlType"),
                            jsonObject.getBoolean("Photo"),
                            jsonObject.getBoolean("Sketch"));

                    i++;
                    sendProgress(handler, 1, i);
                }
                if (isCancelled()) {
                    setMessage(handler, "Sync survey answer type cancelled");
                } else {
                    setMessage(handler, "Sync survey answer type completed");
                }

                return true;
            }
            else {
                setErrorMessage(handler, "Sync survey answer type failed");
                return false;
            }
        } catch (Exception e) {
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
