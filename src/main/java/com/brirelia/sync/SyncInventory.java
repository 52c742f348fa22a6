/*
 * Replaces the local inventory with a full list from the web service. Unlike the lookup syncs, no
 * record version is sent. The table is cleared once the response parses, and each item is then
 * inserted with its quantity and its optional store position.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncInventory extends SyncTask {
  public SyncInventory() {
    super("Sync inventory");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    try {
      WebService wsFm = new WebService();

      String jsonInventory = wsFm.getInventory();
      // Returning here keeps the current inventory, since it is cleared only once a response has
      // been parsed.
      if (jsonInventory == "") {
        setErrorMessage(progressDialog, "Sync inventory failed");
        return false;
      }

      JSONArray inventory = new JSONArray(jsonInventory);
      // From here on, a cancel or an error in the loop leaves only the items inserted so far.
      Database.getInstance().inventory().clearAll();
      sendProgress(progressDialog, 0, inventory.length());
      for (int i = 0; i < inventory.length(); i++) {
        if (isCancelled())
          break;

        JSONObject j = inventory.getJSONObject(i);

        ContentValues cvItem = new ContentValues();
        cvItem.put("_id", j.getInt("InventoryID"));
        cvItem.put("InventoryName", j.getString("InventoryName"));
        // QtyOnHand is read as a double, so fractional quantities are kept.
        cvItem.put("QtyOnHand", j.getDouble("QtyOnHand"));

        // Store position id and name may be JSON null and are then stored as SQL NULL, since
        // getInt and getString would not give a null.
        if (!j.isNull("StorePositionID"))
          cvItem.put("StorePositionID", j.getInt("StorePositionID"));
        else
          cvItem.putNull("StorePositionID");

        if (!j.isNull("PositionName"))
          cvItem.put("PositionName", j.getString("PositionName"));
        else
          cvItem.putNull("PositionName");

        Database.getInstance().inventory().createFromContent(cvItem);

        sendProgress(progressDialog, 1, i + 1);
      }

      if (isCancelled())
        setMessage(progressDialog, "Sync inventory cancelled");
      else
        setMessage(progressDialog, "Sync inventory completed");

      return true;
    } catch (Exception ex) {
      setMessage(progressDialog, ex.getMessage());
      return false;
    }
  }
}
