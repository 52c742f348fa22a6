/*
 * Downloads asset type field definitions for the version held locally and inserts each one into
 * the assettypefield table. Each row ties a field to an asset type, with a name, a field type ID
 * and an OrderNo. CategoryName is the only column stored as an explicit null when the server sends
 * none. Progress is sent to the handler after every insert, and the method returns true once the
 * array is walked or cancelled, and false on failure or exception.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAssetTypeField extends SyncTask {
    public SyncAssetTypeField() {
        super("Sync asset type field");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int recordVersion = Database.getInstance().assettypefield().getRecordVersion();
            String result = webservice.getLookup("assettypefield", recordVersion);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    // _id => AssetTypeFieldID
                    ContentValues values = new ContentValues();
                    values.put("_id", object.getInt("AssetTypeFieldID"));
                    values.put("AssetTypeID", object.getInt("AssetTypeID"));
                    if (!object.isNull("CategoryName"))
                        values.put("CategoryName", object.getString("CategoryName"));
                    else
                        values.putNull("CategoryName");
                    // FieldName uses getString, so a row without this key throws and ends the
                    // whole sync at that row.
                    values.put("FieldName", object.getString("FieldName"));
                    values.put("FieldTypeID", object.getInt("FieldTypeID"));
                    // OrderNo is copied exactly as the server sends it; no sorting happens here.
                    values.put("OrderNo", object.getInt("OrderNo"));
                    values.put("RecordVersion", object.getInt("RecordVersion"));
                    Database.getInstance().assettypefield().create(values);
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled())
                    setMessage(handler, "Sync asset type field cancelled");
                else
                    setMessage(handler, "Sync asset type field completed");
                return true;
            } else
                setErrorMessage(handler, "Sync asset type field failed");
        } catch (Exception e) {
            setMessage(handler, e.getMessage());
        }
        return false;
    }
}
