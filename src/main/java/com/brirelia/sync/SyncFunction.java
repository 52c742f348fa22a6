/*
 * Downloads job functions from the lookup endpoint using the function table's record version. Each
 * one is stored as a ContentValues row holding its id, description and record version. Progress is
 * sent as 0 with the total, then as 1 with the running count; for example, 3 items give (0,3),
 * (1,1), (1,2), (1,3).
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncFunction extends SyncTask {
  public SyncFunction() {
    super("Sync function");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();
      String jsonFunction = wsFm.getLookup("function", Database.getInstance().function().getRecordVersion());
      // Failing here writes nothing.
      if (jsonFunction == "") {
        setErrorMessage(progressDialog, "Sync function failed");
        return false;
      }

      JSONArray function = new JSONArray(jsonFunction);
      sendProgress(progressDialog, 0, function.length());
      for (int i = 0; i < function.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = function.getJSONObject(i);
        ContentValues cvFunction = new ContentValues();
        cvFunction.put("_id", j.getInt("FunctionID"));
        cvFunction.put("FunctionDesc", j.getString("FunctionDesc"));
        cvFunction.put("RecordVersion", j.getInt("RecordVersion"));

        Database.getInstance().function().createFromContentValue(cvFunction);

        sendProgress(progressDialog, 1, i + 1);
      }

      // Cancelled and completed runs both return true; only an exception gives false.
      if (isCancelled())
        setMessage(progressDialog, "Sync function cancelled");
      else
        setMessage(progressDialog, "Sync function completed");

      return true;
    } catch (Exception ex) {
      setMessage(progressDialog, ex.getMessage());
      return false;
    }
  }
}
