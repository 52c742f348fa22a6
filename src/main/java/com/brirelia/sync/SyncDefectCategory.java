/*
 * Downloads defect categories from the lookup endpoint, passing the local table's record version,
 * and writes each returned object through the defect category store. Progress goes to the handler
 * as 0 with the array length, then as 1 with the count done after each item. A cancel stops the
 * loop but still returns true.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDefectCategory extends SyncTask {
  public SyncDefectCategory() {
    super("Sync defect category");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();
      String jsonDefectCategory = wsFm.getLookup("defectcategory", Database.getInstance().defectCategory().getRecordVersion());
      // Failing here writes nothing.
      if (jsonDefectCategory == "") {
        setErrorMessage(progressDialog, "Sync defect category failed");
        return false;
      }

      JSONArray defectCategory = new JSONArray(jsonDefectCategory);
      sendProgress(progressDialog, 0, defectCategory.length());
      for (int i = 0; i < defectCategory.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = defectCategory.getJSONObject(i);
        Database.getInstance().defectCategory().create(j.getInt("DefectCategoryID"),
                j.getString("DefectCategoryDesc"),
                j.getInt("RecordVersion"));

        sendProgress(progressDialog, 1, i + 1);
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync defect category cancelled");
      else
        setMessage(progressDialog, "Sync defect category completed");

      return true;
    } catch (Exception ex) {
      // Any parse or database error is shown as a plain message and returns false, and rows
      // already written stay in place.
      setMessage(progressDialog, ex.getMessage());
      return false;
    }
  }
}
