/*
 * Pulls the asset type lookup list from the web service and writes each row into the local
 * assettype table through createFromContent. The table's current record version is read first and
 * sent with the lookup request. The JSON array reply is then walked row by row, with progress
 * reported to the handler after each write. A cancel stops the loop but still returns true; any
 * exception ends the sync, returns false and passes its message to the handler.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAssetType extends SyncTask {
    public SyncAssetType() {
        super("Sync asset type");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int recordVersion = Database.getInstance().assettype().getRecordVersion();
            String result = webservice.getLookup("assettype", recordVersion);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("_id", object.getInt("AssetTypeID"));
                    values.put("AssetTypeDesc", object.getString("AssetTypeDesc"));
                    // isNull is true for both a missing key and a JSON null, so either case stores
                    // an explicit null.
                    if (!object.isNull("AssetSystemID"))
                        values.put("AssetSystemID", object.getInt("AssetSystemID"));
                    else
                        values.putNull("AssetSystemID");
                    // Unlike AssetSystemID, a missing or null ExpectedLifeYears adds no key at all
                    // to the values.
                    if (!object.isNull("ExpectedLifeYears")) {
                        values.put("ExpectedLifeYears", object.getInt("ExpectedLifeYears"));
                    }
                    // getInt throws when RecordVersion is absent, which jumps to the catch and
                    // keeps the rows already written.
                    values.put("RecordVersion", object.getInt("RecordVersion"));
                    Database.getInstance().assettype().createFromContent(values);
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled())
                    setMessage(handler, "Sync asset type cancelled");
                else
                    setMessage(handler, "Sync asset type completed");
                return true;
            } else
                setErrorMessage(handler, "Sync asset type failed");
        } catch (Exception e) {
            setMessage(handler, e.getMessage());
        }
        return false;
    }
}
