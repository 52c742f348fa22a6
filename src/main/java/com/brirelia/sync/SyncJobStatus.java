/*
 * Downloads job statuses from the lookup endpoint using the status table's record version. Each
 * one is written through the status store with its order number and its background and font
 * colours as integers. Progress is reported per item, and a cancel stops the loop but still
 * returns true.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncJobStatus extends SyncTask {
  public SyncJobStatus() {
    super("Sync job status");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();
      String jsonStatus = wsFm.getLookup("jobstatus", Database.getInstance().jobstatus().getRecordVersion());
      // Failing here writes nothing.
      if (jsonStatus == "") {
        setErrorMessage(progressDialog, "Sync job status failed");
        return false;
      }

      JSONArray status = new JSONArray(jsonStatus);
      sendProgress(progressDialog, 0, status.length());
      for (int i = 0; i < status.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = status.getJSONObject(i);
        Database.getInstance().jobstatus().create(j.getInt("JobStatusID"),
                j.getString("JobStatusDescription"),
                j.getInt("OrderNo"),
                j.getInt("BackgroundColor"),
                j.getInt("FontColor"),
                j.getInt("RecordVersion"));

        sendProgress(progressDialog, 1, i + 1);
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync job status cancelled");
      else
        setMessage(progressDialog, "Sync job status completed");

      return true;
    } catch (Exception ex) {
      // Errors go through setErrorMessage, and rows already written stay in the table.
      setErrorMessage(progressDialog, ex.getMessage());
      return false;
    }
  }
}
