/*
 * Downloads the rooms for the device's default site and rebuilds the local room table from them.
 * The site comes from the DefaultSiteID setting, or 0 when it is unset. The JSON array is parsed
 * before the table is cleared, and each element then becomes one row while progress goes to the
 * handler.
 */
package com.brirelia.sync;

import android.os.Handler;
import android.util.Log;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncBuildingLevelRoom extends SyncTask {
  private static String TAG = "SyncBuildingLevelRoom";

  public SyncBuildingLevelRoom() {
    super("Sync room");
  }

  @Override
  public boolean execute(Handler progressDialog){
    try {
      int siteId = Database.getInstance().setting().getInt("DefaultSiteID", 0);
      WebService wsFm = new WebService();

      String jsonRoom = wsFm.listBuildingLevelRoomBySite(siteId);
      // Returning here leaves the existing rooms untouched, because the table is cleared only
      // after a response has been parsed.
      if (jsonRoom == ""){
        setErrorMessage(progressDialog, "Sync room failed");
        return false;
      }

      JSONArray room = new JSONArray(jsonRoom);
      // The table is cleared before the loop, so a cancel part way through leaves only the rooms
      // inserted so far.
      Database.getInstance().room().clearAll();
      sendProgress(progressDialog, 0, room.length());
      for (int i = 0; i < room.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = room.getJSONObject(i);
        Database.getInstance().room().create(j.getInt("SiteBuildingLevelRoomID"),
          j.getInt("SiteBuildingLevelID"),
          j.getString("RoomDesc"));

        sendProgress(progressDialog, 1, i + 1);
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync room cancelled");
      else
        setMessage(progressDialog, "Sync room completed");

      // A cancelled run still returns true; only the exception path returns false.
      return true;
    } catch (Exception ex) {
      Log.w(TAG, ex.getMessage());
      return false;
    }
  }
}
