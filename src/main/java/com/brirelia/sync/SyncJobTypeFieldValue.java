/*
 * Downloads the job type field value lookup list from the web service as a JSON array and stores
 * each element as one row of the local field value table. The request passes the record version
 * that the local table reports. An empty reply counts as failure. The handler receives the total,
 * a running count per row, and a closing status or error message.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncJobTypeFieldValue extends SyncTask {

    public SyncJobTypeFieldValue() {
       super("Sync job type field value");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService web = new WebService();
            String jsonWebService =
                web.getLookup("jobtypefieldvalue", Database.getInstance().jobTypeFieldValue().getRecordVersion());

            // An empty reply is reported as failure. Non-empty text must parse as a JSON array, or
            // the exception goes to the catch below.
            if(!"".equals(jsonWebService)){
                JSONArray array = new JSONArray(jsonWebService);
                sendProgress(handler, 0, array.length());
                // Cancellation is checked between rows. Stored rows remain and the method still
                // returns true.
                for(int i=0; i < array.length() && !this.isCancelled(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("_id", obj.getInt("JobTypeFieldValueID"));
                    // All four keys are required: getInt or getString throws when one is missing,
                    // which ends the whole run.
                    values.put("JobTypeFieldID", obj.getInt("JobTypeFieldID"));
                    values.put("Value", obj.getString("Value"));
                    values.put("ValueDescription", obj.getString("ValueDescription"));
                    Database.getInstance().jobTypeFieldValue().create(values);
                    sendProgress(handler, 1, i + 1);
                }

                if(this.isCancelled())
                    setMessage(handler, "Sync job type field value cancelled");
                else
                    setMessage(handler, "Sync job type field value completed");
                return true;
            }
            else{
                setErrorMessage(handler, "Sync job type field value failed");
                return false;
            }


        } catch (Exception e) {
            // Reports the exception text and returns false. Rows already created stay in the
            // table.
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
