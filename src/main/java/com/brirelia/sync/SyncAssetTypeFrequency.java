/*
 * Syncs the asset type frequency lookup: each JSON row gives a named frequency for an asset type
 * with Interval and IntervalID values, and is written with create to the assettypefrequency table.
 * The request carries the locally stored record version. Progress is sent after each insert, and a
 * cancel breaks the loop while still returning true.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAssetTypeFrequency extends SyncTask {
    public SyncAssetTypeFrequency() {
        super("Sync asset type frequency");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int recordVersion = Database.getInstance().assettypefrequency().getRecordVersion();
            String result = webservice.getLookup("assettypefrequency", recordVersion);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    //_id = AssetTypeFrequencyID
                    ContentValues values = new ContentValues();
                    values.put("_id", object.getInt("AssetTypeFrequencyID"));
                    values.put("AssetTypeID", object.getInt("AssetTypeID"));
                    // None of these keys is checked with isNull, so a missing FrequencyName,
                    // Interval or IntervalID throws and the catch returns false with the exception
                    // message.
                    values.put("FrequencyName",object.getString("FrequencyName"));
                    values.put("Interval",object.getInt("Interval"));
                    values.put("IntervalID",object.getInt("IntervalID"));
                    values.put("RecordVersion", object.getInt("RecordVersion"));
                    // Each row is written immediately, so a failure on row 5 of 10 leaves rows 1
                    // to 4 stored.
                    Database.getInstance().assettypefrequency().create(values);
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled())
                    setMessage(handler, "Sync asset type frequency cancelled");
                else
                    setMessage(handler, "Sync asset type frequency completed");
                return true;
            } else
                setErrorMessage(handler, "Sync asset type frequency failed");
        } catch (Exception e) {
            setMessage(handler, e.getMessage());
        }
        return false;
    }
}
