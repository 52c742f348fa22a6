/*
 * Fetches the asset type defect lookup rows, keyed by the locally stored record version, and
 * inserts each one with create into the assettypedefect table. Name, Condition and Control are
 * optional text columns, while the defect ID, its asset type ID and the record version are
 * required integers. Progress goes to the handler as 0 with the row count, then as 1 with the
 * running count after each insert. Cancelling breaks the loop yet still returns true, and any
 * exception returns false with its message sent to the handler.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAssetTypeDefect extends SyncTask {
    public SyncAssetTypeDefect() {
        super("Sync asset type defect");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int recordVersion = Database.getInstance().assettypedefect().getRecordVersion();
            String result = webservice.getLookup("assettypedefect", recordVersion);
            // Only this branch returns true; the other path reports a failure message and falls
            // through to return false.
            if (result != "") {
                JSONArray array = new JSONArray(result);
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    // _id => AssetTypeDefectID
                    ContentValues values = new ContentValues();
                    values.put("_id", object.getInt("AssetTypeDefectID"));
                    // getInt throws JSONException on a missing AssetTypeID, so one bad row aborts
                    // the remaining rows while earlier inserts stay.
                    values.put("AssetTypeID", object.getInt("AssetTypeID"));
                    if (!object.isNull("Name"))
                        values.put("Name", object.getString("Name"));
                    else
                        values.putNull("Name");
                    if (!object.isNull("Condition"))
                        values.put("Condition", object.getString("Condition"));
                    else
                        values.putNull("Condition");
                    if (!object.isNull("Control"))
                        values.put("Control", object.getString("Control"));
                    else
                        values.putNull("Control");
                    values.put("RecordVersion", object.getInt("RecordVersion"));
                    Database.getInstance().assettypedefect().create(values);
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled())
                    setMessage(handler, "Sync asset type cancelled");
                else
                    setMessage(handler, "Sync asset type defect completed");
                return true;
            } else
                setErrorMessage(handler, "Sync asset type defect failed");
        } catch (Exception e) {
            setMessage(handler, e.getMessage());
        }
        return false;
    }
}
