/*
 * Syncs companies and then their contacts from the web service into the local database. Each
 * request passes the local table's record version. Every returned JSON object is written through
 * the company or contact store, and progress restarts for each phase. The contact phase runs only
 * if the company phase was not cancelled, and any thrown exception ends the whole run with false
 * and shows its message.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncCompany extends SyncTask {
  public SyncCompany() {
    super("Sync company and contact");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();
      String jsonCompany = wsFm.getCompany(Database.getInstance().company().getRecordVersion());
      // Failing here returns before any company is written.
      if (jsonCompany == "") {
        setErrorMessage(progressDialog, "Sync company failed");
        return false;
      }

      sendMessage(progressDialog, "Sync company");

      JSONArray company = new JSONArray(jsonCompany);
      sendProgress(progressDialog, 0, company.length());
      for (int i = 0; i < company.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = company.getJSONObject(i);
        Database.getInstance().company().create(j.getInt("CompanyID"),
                j.getString("CompanyName"),
                j.getBoolean("IsClient"),
                j.getBoolean("IsSupplier"),
                j.getBoolean("IsManufacturer"),
                j.getBoolean("IsActive"),
                j.getInt("RecordVersion"));
        sendProgress(progressDialog, 1, i + 1);
      }

      // After a cancel, the contact download is not started at all.
      if (!isCancelled()) {
        sendMessage(progressDialog, "Sync company contact");

        String jsonContact = wsFm.getCompanyContact(Database.getInstance().contact().getRecordVersion());
        // Only the company response can fail the run. An empty contact response just skips this
        // phase, and the method still returns true.
        if (jsonContact != "") {
          JSONArray contact = new JSONArray(jsonContact);
          sendProgress(progressDialog, 0, contact.length());
          for (int i = 0; i < contact.length(); i++) {
            if (isCancelled())
              break;

            JSONObject j = contact.getJSONObject(i);
            ContentValues cvContact = new ContentValues();
            cvContact.put("_id", j.getInt("CompanyContactID"));
            cvContact.put("CompanyID", j.getInt("CompanyID"));
            cvContact.put("ContactName", j.getString("ContactName"));
            // JSON booleans become 1 or 0 here and for IsActive and IsTechnician below; the key
            // IsConroller is used as spelled.
            if (j.getBoolean("IsController"))
              cvContact.put("IsConroller", 1);
            else
              cvContact.put("IsConroller", 0);

            // A JSON null UserID is stored as SQL NULL instead of being read with getInt, which
            // would throw on it.
            if (!j.isNull("UserID"))
              cvContact.put("UserID", j.getInt("UserID"));
              else
              cvContact.putNull("UserID");

            if (j.getBoolean("IsActive"))
              cvContact.put("IsActive", 1);
            else
              cvContact.put("IsActive", 0);

            cvContact.put("RecordVersion", j.getInt("RecordVersion"));

            if (j.getBoolean("IsTechnician"))
              cvContact.put("IsTechnician", 1);
            else
              cvContact.put("IsTechnician", 0);

            Database.getInstance().contact().create(cvContact);

            sendProgress(progressDialog, 1, i+1);
          }
        }
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync company cancelled");
      else
        setMessage(progressDialog, "Sync company completed");

      return true;
    } catch (Exception ex) {
      // Errors show their message through setMessage rather than setErrorMessage and return false,
      // even if companies were already written.
      setMessage(progressDialog, ex.getMessage());
      return false;
    }
  }
}
