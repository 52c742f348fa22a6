/*
 * Downloads job priorities from the lookup endpoint, passing the priority table's record version.
 * Each one is written with its days offset, optional function, record version and order index.
 * Progress goes to the handler per item, and a cancel stops the loop but returns true. Any
 * exception is shown as an error message and returns false.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncJobPriority extends SyncTask {
  public SyncJobPriority() {
    super("Sync job priority");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();
      String jsonPriority = wsFm.getLookup("jobpriority", Database.getInstance().jobpriority().getRecordVersion());
      // Failing here writes nothing.
      if (jsonPriority == "") {
        setErrorMessage(progressDialog, "Sync job priority failed");
        return false;
      }

      JSONArray priority = new JSONArray(jsonPriority);
      sendProgress(progressDialog, 0, priority.length());
      for (int i = 0; i < priority.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = priority.getJSONObject(i);
        ContentValues cvPriority = new ContentValues();
        cvPriority.put("_id", j.getInt("JobPriorityID"));
        cvPriority.put("JobPriorityDesc", j.getString("JobPriorityDesc"));
        cvPriority.put("DaysOffset", j.getInt("DaysOffset"));

        // A JSON null FunctionID is stored as SQL NULL, since getInt would throw on it.
        if (!j.isNull("FunctionID"))
          cvPriority.put("FunctionID", j.getInt("FunctionID"));
        else
          cvPriority.putNull("FunctionID");

        cvPriority.put("RecordVersion", j.getInt("RecordVersion"));
        // OrderIndex is required. A missing or null value throws and ends the run with false,
        // after earlier rows were already written.
        cvPriority.put("OrderIndex", j.getInt("OrderIndex"));

        Database.getInstance().jobpriority().createFromContentValue(cvPriority);

        sendProgress(progressDialog, 1, i + 1);
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync job priority cancelled");
      else
        setMessage(progressDialog, "Sync job priority completed");

      return true;
    } catch (Exception ex) {
      setErrorMessage(progressDialog, ex.getMessage());
      return false;
    }
  }
}
