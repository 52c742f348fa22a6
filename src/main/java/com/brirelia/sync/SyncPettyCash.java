/*
 * Uploads every petty-cash job-cost row from the local database through the web service, with 0 as
 * the second argument of each call, and deletes a row only when its upload returns true. Progress
 * is reported per row, and a cancel or completion message is sent at the end. execute returns true
 * in every case.
 */
package com.brirelia.sync;

import android.database.Cursor;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

public class SyncPettyCash extends SyncTask {

    public SyncPettyCash() {
        super("Sync petty cash");
    }

    @Override
    public boolean execute(Handler handler) {
        WebService ws;

        ws = new WebService();

        Cursor c = Database.getInstance().jobcost().getPettyCash();
        if(c != null) {
            // The 0 call passes the cursor's row count before any row is handled. A null cursor
            // skips the loop and goes straight to the final message.
            sendProgress(handler, 0, c.getCount());
            c.moveToFirst();
            while(!c.isAfterLast() && !isCancelled()) {
                int jobCostID = c.getInt(c.getColumnIndex("_id"));
                boolean result = ws.addJobCost(jobCostID, 0);
                if (result) {
                    // A failed upload leaves its row in place, so the next run sends it again.
                    Database.getInstance().jobcost().delete(jobCostID);
                }
                sendProgress(handler, 1, 1);
                c.moveToNext();
            }

            c.close();
        }

        if (isCancelled()) {
            setMessage(handler, "Sync petty cash cancelled");
        } else {
            setMessage(handler, "Sync petty cash completed");
        }

        return true;
    }
}
