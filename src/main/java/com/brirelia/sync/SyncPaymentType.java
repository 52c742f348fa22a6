/*
 * Downloads the payment type lookup list from the web service as a JSON array and stores each
 * element as one row of the local payment type table. The request passes the record version that
 * the local table reports, and an empty reply counts as failure. The handler receives the total, a
 * running count per row, and a final status or error message.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncPaymentType extends SyncTask {
    public SyncPaymentType() {
       super("Sync payment type");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService web = new WebService();
            String jsonWebService =
                web.getLookup("paymenttype", Database.getInstance().paymenttype().getRecordVersion());

            // An empty reply returns false. Non-empty text that is not a JSON array throws into
            // the catch below.
            if(!"".equals(jsonWebService)){
                JSONArray array = new JSONArray(jsonWebService);
                sendProgress(handler, 0, array.length());
                // Cancellation is checked before each row. Written rows stay, and a cancelled run
                // still returns true.
                for(int i=0; i < array.length()  && !this.isCancelled(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    // All three keys are required. getInt or getString throws if one is missing.
                    values.put("_id", obj.getInt("PaymentTypeID"));
                    values.put("PaymentTypeDesc", obj.getString("PaymentTypeDesc"));
                    values.put("RecordVersion", obj.getInt("RecordVersion"));
                    Database.getInstance().paymenttype().create(values);
                    sendProgress(handler, 1, i + 1);
                }

                if(this.isCancelled())
                    setMessage(handler, "Sync payment type cancelled");
                else
                    setMessage(handler, "Sync payment type completed");

                return true;
            }
            else {
                setErrorMessage(handler, "Sync payment type failed");
                return false;
            }

        } catch (Exception e) {
            // Any exception is reported with its own text and returns false. Rows stored earlier
            // remain.
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
