/*
 * Downloads the job type field lookup list from the web service as a JSON array and writes each
 * element into the local job type field table as one row. The request passes the record version
 * the local table reports, and an empty reply counts as failure. Progress goes to the handler as
 * the array length first, then the stored count after each row, then a final message.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncJobTypeField extends SyncTask {
    public SyncJobTypeField() {
       super("Sync job type field");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService web = new WebService();
            String jsonWebService =
                web.getLookup("jobtypefield", Database.getInstance().jobTypeField().getRecordVersion());

            // An empty reply returns false without parsing. Non-empty text that is not a JSON
            // array throws into the catch below.
            if(!"".equals(jsonWebService)){
                JSONArray array = new JSONArray(jsonWebService);
                sendProgress(handler, 0, array.length());
                // Cancellation is checked between rows, so a cancel keeps the rows already written
                // and still returns true.
                for(int i=0; i < array.length() && !this.isCancelled(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("_id", obj.getInt("JobTypeFieldID"));
                    values.put("JobTypeID", obj.getInt("JobTypeID"));
                    // CategoryName is the only optional key here: a missing key or JSON null
                    // stores SQL NULL. Every other key throws if absent.
                    if(!obj.isNull("CategoryName"))
                        values.put("CategoryName", obj.getString("CategoryName"));
                    else
                        values.putNull("CategoryName");
                    values.put("FieldName", obj.getString("FieldName"));
                    values.put("FieldTypeID", obj.getInt("FieldTypeID"));
                    values.put("OrderNo", obj.getInt("OrderNo"));
                    Database.getInstance().jobTypeField().create(values);
                    sendProgress(handler, 1, i + 1);
                }

                if(this.isCancelled())
                    setMessage(handler, "Sync job type field cancelled");
                else
                    setMessage(handler, "Sync job type field completed");
                return true;
            }
            else{
                setErrorMessage(handler, "Sync job type field failed");
                return false;
            }


        } catch (Exception e) {
            // Parse errors, missing keys and database errors all end here with false. Earlier rows
            // are not rolled back by this method.
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
