/*
 * Fetches the check items for each asset type frequency and writes them into the
 * assettypefrequencycheck table with create, keyed by AssetTypeFrequencyCheckID and linked through
 * AssetTypeFrequencyID. Item and Description are optional and stored as explicit nulls when
 * absent; the IDs and RecordVersion are required. The local record version is sent with the
 * request and progress is reported per row. The method returns true after a full or cancelled
 * pass, and false after a failure message or an exception.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAssetTypeFrequencyCheck extends SyncTask {
    public SyncAssetTypeFrequencyCheck() {
        super("Sync asset type frequency check");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int recordVersion = Database.getInstance().assettypefrequencycheck().getRecordVersion();
            String result = webservice.getLookup("assettypefrequencycheck", recordVersion);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                // The total is the array length; each later call passes 1 with i + 1, so for 8
                // rows the counts run from 1 to 8.
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("_id", object.getInt("AssetTypeFrequencyCheckID"));
                    values.put("AssetTypeFrequencyID", object.getInt("AssetTypeFrequencyID"));
                    if (!object.isNull("Item"))
                        values.put("Item", object.getString("Item"));
                    else
                        values.putNull("Item");
                    // Like Item, a JSON null Description becomes a SQL null rather than being left
                    // out of the values.
                    if (!object.isNull("Description"))
                        values.put("Description", object.getString("Description"));
                    else
                        values.putNull("Description");
                    values.put("RecordVersion", object.getInt("RecordVersion"));
                    Database.getInstance().assettypefrequencycheck().create(values);
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled())
                    setMessage(handler, "Sync asset type frequency check cancelled");
                else
                    setMessage(handler, "Sync asset type frequency check completed");
                return true;
            } else
                setErrorMessage(handler, "Sync asset type frequency check failed");
        } catch (Exception e) {
            setMessage(handler, e.getMessage());
        }
        return false;
    }
}
