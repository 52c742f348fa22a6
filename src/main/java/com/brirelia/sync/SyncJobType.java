/*
 * Downloads the job type lookup list from the web service as a JSON array and writes each element
 * into the local job type table as one row. The request passes the record version that the local
 * table reports. An empty reply counts as failure. The handler first receives the array length,
 * then the stored count after each row, then a final status or error message.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncJobType extends SyncTask {
    public SyncJobType() {
       super("Sync job type");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService web = new WebService();
            String jsonWebService =
                web.getLookup("jobtype", Database.getInstance().jobtype().getRecordVersion());

            // An empty reply returns false without parsing. A non-empty reply must be a JSON
            // array, or the constructor throws into the catch below.
            if(!"".equals(jsonWebService)){
                JSONArray array = new JSONArray(jsonWebService);
                sendProgress(handler, 0, array.length());
                // Cancellation is checked before each row. Rows already written stay, and a
                // cancelled run still returns true.
                for(int i=0; i < array.length() && !this.isCancelled(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("_id", obj.getInt("JobTypeID"));
                    values.put("JobTypeDesc", obj.getString("JobTypeDesc"));
                    // isNull is true both for a missing key and for JSON null, and in either case
                    // SQL NULL is stored. The unguarded keys throw when absent.
                    if(!obj.isNull("SafetyCheckID"))
                        values.put("SafetyCheckID", obj.getInt("SafetyCheckID"));
                    else
                        values.putNull("SafetyCheckID");
                    if(!obj.isNull("FunctionID"))
                        values.put("FunctionID", obj.getInt("FunctionID"));
                    else
                        values.putNull("FunctionID");
                    values.put("RecordVersion", obj.getInt("RecordVersion"));
                    Database.getInstance().jobtype().createFromContentValue(values);
                    sendProgress(handler, 1, i + 1);
                }

                if(this.isCancelled())
                    setMessage(handler, "Sync job type cancelled");
                else
                    setMessage(handler, "Sync job type completed");

                return  true;
            }
            else{
                setErrorMessage(handler, "Sync job type failed");
                return false;
            }

        } catch (Exception e) {
            // Any failure, including a missing key or a non-numeric id, ends here with false. This
            // method does not undo rows written before the failure.
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
