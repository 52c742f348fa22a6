/*
 * Pulls service-type lookup records from the web service as a JSON array. Each record is turned
 * into a ContentValues row and stored with createFromContent. The local record version is sent
 * with the request, and the table is not cleared first.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncServiceType extends SyncTask {

    public SyncServiceType() {
        super("Sync service type");
    }

    @Override
    public boolean execute(Handler handler) {
        String jsonString;
        WebService ws;

        try {
            ws = new WebService();
            jsonString = ws.getLookup("servicetype", Database.getInstance().servicetype().getRecordVersion());
            // The array length becomes the progress total. i counts the rows written, for the
            // progress updates inside the loop.
            if(jsonString != "") {
                JSONArray jsonArray = new JSONArray(jsonString);
                sendProgress(handler, 0, jsonArray.length());
                int i=0;
                while (i < jsonArray.length() && !isCancelled()) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    ContentValues cvs = new ContentValues();
                    // The server's ServiceTypeID is stored as the local _id.
                    cvs.put("_id", jsonObject.getInt("ServiceTypeID"));
                    cvs.put("ServiceTypeDesc", jsonObject.getString("ServiceTypeDesc"));
                    // IsExpense arrives as a JSON boolean and is stored as an integer: true gives
                    // 1, false gives 0.
                    if(jsonObject.getBoolean("IsExpense")) {
                        cvs.put("IsExpense", 1);
                    } else {
                        cvs.put("IsExpense", 0);
                    }
                    // isNull is true for a JSON null or a missing key, and both store NULL.
                    // Calling getInt on a JSON null would throw and abort the whole sync.
                    if(!jsonObject.isNull("FunctionID")) {
                        cvs.put("FunctionID", jsonObject.getInt("FunctionID"));
                    } else {
                        cvs.putNull("FunctionID");
                    }

                    // RecordVersion is stored with each row. Its value feeds the getRecordVersion
                    // call used on the next sync.
                    cvs.put("RecordVersion", jsonObject.getInt("RecordVersion"));

                    Database.getInstance().servicetype().createFromContent(cvs);

                    i++;
                    sendProgress(handler, 1, i);
                }
                // A cancel ends the loop early but still returns true. Rows already written are
                // kept.
                if (isCancelled()) {
                    setMessage(handler, "Sync service type cancelled");
                } else {
                    setMessage(handler, "Sync service type completed");
                }

                return true;
            }
            else {
                setErrorMessage(handler, "Sync service type failed");
                return false;
            }
        } catch (Exception e) {
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
