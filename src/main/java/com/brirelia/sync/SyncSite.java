/*
 * Replaces the local site table with the full site list from the web service. Each site is written
 * with its ID, name and address, and false as the last argument. No record version is sent, so
 * every run reloads every site.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSite extends SyncTask {

    private static String TAG = "SyncBuilding";

    public SyncSite() {
        super("Sync site");
    }

    @Override
    public boolean execute(Handler handler) {
        String jsonString;
        WebService ws;

        ws = new WebService();

        try {
            jsonString = ws.listSite();
            // Any other result is reported as a failure and the local sites are left as they are.
            if(jsonString != "") {
                JSONArray jsonArray = new JSONArray(jsonString);
                // The table is cleared only after the response parses as a JSON array. A malformed
                // response throws before any local site is removed.
                Database.getInstance().site().clearAll();
                sendProgress(handler, 0, jsonArray.length());
                int i=0;
                // A cancel or an exception partway through leaves only the sites written so far,
                // because the table was already cleared.
                while (i < jsonArray.length() && !isCancelled()) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // false is passed for every site loaded here.
                    Database.getInstance().site().create(
                            jsonObject.getInt("SiteID"),
                            jsonObject.getString("SiteName"),
                            jsonObject.getString("Address"),
                            false);

                    i++;
                    sendProgress(handler, 1, i);
                }
                if (isCancelled()) {
                    setMessage(handler, "Sync site cancelled");
                } else {
                    setMessage(handler, "Sync site completed");
                }

                return true;
            }
            else {
                setErrorMessage(handler, "Sync site failed");
                return false;
            }
        } catch (Exception e) {
            setErrorMessage(handler, e.getMessage());
            return false;
        }
    }
}
