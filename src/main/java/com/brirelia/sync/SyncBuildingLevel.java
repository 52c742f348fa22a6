/*
 * Rebuilds the local building level table for the default site. The list is fetched by
 * DefaultSiteID, the level table is cleared, and each level is created from its ID, building ID
 * and description. Progress goes to the handler per row; a cancel still returns true, and
 * exceptions are logged and return false.
 */
package com.brirelia.sync;

import android.os.Handler;
import android.util.Log;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncBuildingLevel extends SyncTask {
    private static String TAG = "SyncBuildingLevel";

    public SyncBuildingLevel() {
        super("Sync level");
    }
    @Override
    public boolean execute(Handler handler) {
        try {
            WebService webservice = new WebService();
            int defaultSiteID = Database.getInstance().setting().getInt("DefaultSiteID", 0);
            String result = webservice.listBuildingLevelBySite(defaultSiteID);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                Database.getInstance().level().clearAll();
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    // All three keys are read with required getters, so a level without LevelDesc
                    // throws and the table keeps only the levels created before it.
                    Database.getInstance().level().create(object.getInt("SiteBuildingLevelID"), object.getInt("SiteBuildingID"), object.getString("LevelDesc"));
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled()) {
                    setMessage(handler, "Sync level cancelled");
                } else {
                    setMessage(handler, "Sync level completed");
                }
                return true;
            } else {
                setErrorMessage(handler, "Sync level failed");
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return false;
    }
}
