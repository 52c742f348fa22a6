/*
 * Syncs contracts and then the contract-to-subcontractor links from the web service's lookup
 * endpoint. Each download passes its own table's record version to getLookup, parses the JSON
 * array and writes each object as ContentValues, reporting progress to the handler. The two
 * downloads run one after the other and each catches its own errors. The overall result is false
 * if either one fails.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncContract extends SyncTask {
  public SyncContract() {
    super("Sync contract");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    // Both calls run before the results are combined, so the subcontractor download happens even
    // when the contract one fails; for example, false and true give false. After a cancel, the
    // second call still runs, but its loop breaks at once and it reports cancelled.
    boolean result1 = downloadContract(progressDialog);
    boolean result2 = downloadSubContractor(progressDialog);

    return result1 && result2;
  }

  private boolean downloadContract(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();
      String jsonContract = wsFm.getLookup("contract", Database.getInstance().contract().getRecordVersion());
      if (jsonContract == "") {
        setErrorMessage(progressDialog, "Sync contract failed");
        return false;
      }

      JSONArray contract = new JSONArray(jsonContract);
      sendProgress(progressDialog, 0, contract.length());
      for (int i = 0; i < contract.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = contract.getJSONObject(i);
        ContentValues cvContract = new ContentValues();
        cvContract.put("_id", j.getInt("ContractID"));
        cvContract.put("ContractDesc", j.getString("ContractDesc"));
        // CompanyID and SiteID may be JSON null and are then stored as SQL NULL, since getInt
        // would throw on them.
        if (!j.isNull("CompanyID"))
          cvContract.put("CompanyID", j.getInt("CompanyID"));
          else
          cvContract.putNull("CompanyID");

        if (!j.isNull("SiteID"))
          cvContract.put("SiteID", j.getInt("SiteID"));
        else
          cvContract.putNull("SiteID");

        // SalesContract is stored as 1 or 0.
        if (j.getBoolean("SalesContract"))
          cvContract.put("SalesContract", 1);
        else
          cvContract.put("SalesContract", 0);

        cvContract.put("RecordVersion", j.getInt("RecordVersion"));
        Database.getInstance().contract().createFromContentValue(cvContract);

        sendProgress(progressDialog, 1, i + 1);
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync contract cancelled");
      else
        setMessage(progressDialog, "Sync contract completed");

      // A cancelled run still returns true, so only failures affect the combined result in
      // execute.
      return true;
    } catch (Exception ex) {
      setMessage(progressDialog, ex.getMessage());
      return false;
    }
  }

  private boolean downloadSubContractor(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();
      // Uses the subcontractor link table's own record version, separate from the contract
      // table's.
      String jsonSubCont = wsFm.getLookup("subcontractor", Database.getInstance().contractSubContractor().getRecordVersion());
      if (jsonSubCont == "") {
        setErrorMessage(progressDialog, "Sync sub contractor failed");
        return false;
      }

      JSONArray subCont = new JSONArray(jsonSubCont);
      sendProgress(progressDialog, 0, subCont.length());
      for (int i = 0; i < subCont.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = subCont.getJSONObject(i);
        ContentValues cvSubCont = new ContentValues();
        // All three ids are required. A null in any of them throws and ends this download with
        // false.
        cvSubCont.put("_id", j.getInt("ContractSubContractorID"));
        cvSubCont.put("ContractID", j.getInt("ContractID"));
        cvSubCont.put("SubContractorID", j.getInt("SubContractorID"));

        cvSubCont.put("RecordVersion", j.getInt("RecordVersion"));
        Database.getInstance().contractSubContractor().createFromContentValue(cvSubCont);

        sendProgress(progressDialog, 1, i + 1);
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync sub contractor cancelled");
      else
        setMessage(progressDialog, "Sync sub contractor completed");

      return true;
    } catch (Exception ex) {
      setMessage(progressDialog, ex.getMessage());
      return false;
    }
  }
}
