/*
 * Fetches the allowed values for asset type fields and stores each one with create in the
 * assettypefieldvalue table, keyed by AssetTypeFieldValueID and linked to its field through
 * AssetTypeFieldID. The lookup is requested with the local record version, and every mapped key is
 * required. A row lacking any of them raises JSONException, which sends the message to the handler
 * and returns false. Rows written before a cancel or failure are kept, and progress is reported
 * per row.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAssetTypeFieldValue extends SyncTask {
    public SyncAssetTypeFieldValue() {
        super("Sync asset type field value");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int recordVersion = Database.getInstance().assettypefieldvalue().getRecordVersion();
            String result = webservice.getLookup("assettypefieldvalue", recordVersion);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                // With an empty array the total is 0, the loop is skipped, and the completed
                // message is still sent before returning true.
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    // _id = > AssetTypeFieldValueID
                    ContentValues values = new ContentValues();
                    values.put("_id", object.getInt("AssetTypeFieldValueID"));
                    values.put("AssetTypeFieldID", object.getInt("AssetTypeFieldID"));
                    values.put("Value", object.getString("Value"));
                    values.put("ValueDescription", object.getString("ValueDescription"));
                    values.put("RecordVersion", object.getInt("RecordVersion"));
                    Database.getInstance().assettypefieldvalue().create(values);
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled())
                    setMessage(handler, "Sync asset type field value cancelled");
                else
                    setMessage(handler, "Sync asset type field value completed");
                return true;
            } else
                setErrorMessage(handler, "Sync asset type field failed");
        } catch (Exception e) {
            setMessage(handler, e.getMessage());
        }
        return false;
    }
}
