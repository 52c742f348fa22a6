/*
 * Replaces the stored contacts for the default site's buildings with the list from the web
 * service. The site ID setting (0 if unset) selects the list, and the contact table is cleared
 * once the reply parses as a JSON array. Each contact is then written with createFromContent and
 * reported as progress. Cancelling breaks out and still returns true; any exception is only logged
 * under the class tag, and the method returns false.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;
import android.util.Log;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncBuildingContact extends SyncTask {
    private static String TAG = "SyncBuildingContact";

    public SyncBuildingContact() {
        super("Sync building contact");
    }

    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int defaultSiteID = Database.getInstance().setting().getInt("DefaultSiteID", 0);
            String result = webservice.listSiteContact(defaultSiteID);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                // Clearing happens after parsing succeeds, so malformed JSON throws before the
                // table is touched, but a cancel or error inside the loop leaves a partial table.
                Database.getInstance().siteBuildingContact().clearAll();
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("_id", object.getInt("SiteContactID"));
                    values.put("SiteBuildingID", object.getInt("SiteBuildingID"));
                    if (!object.isNull("ContactName"))
                        values.put("ContactName", object.getString("ContactName"));
                    // The server's ContactPhone and ContactMobile are stored under Phone and
                    // Mobile, and null or absent values are left out of the row.
                    if (!object.isNull("ContactPhone"))
                        values.put("Phone", object.getString("ContactPhone"));
                    if (!object.isNull("ContactMobile"))
                        values.put("Mobile", object.getString("ContactMobile"));
                    if (!object.isNull("Position"))
                        values.put("Position", object.getString("Position"));
                    Database.getInstance().siteBuildingContact().createFromContent(values);
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled()) {
                    setMessage(handler, "Sync building contact cancelled");
                } else {
                    setMessage(handler, "Sync building contact completed");
                }
                return true;
            } else {
                setErrorMessage(handler, "Sync building contact failed");
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return false;
    }
}
