/*
 * Robolectric tests drive the inventory and petty-cash list screens through their own buttons,
 * dialogs and menus, then run the sync each screen launches against a ServerRun whose data lives
 * in a per-test temporary folder. The inventory test checks that the list is empty before sync and
 * shows stores and their items after it. The petty-cash test seeds a service type and a payment
 * type, then adds, edits and deletes costs. It then syncs and checks both the server's table and
 * the local store. The helpers rebuild row views from the adapter, so rows can be read without
 * relying on layout.
 */
package com.brirelia.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomSpinner;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InventoryPettyCashTest {
    /**
     * Each test gets a fresh root, so one test's server files never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerRun server;

    @After
    public void stop() {
        // The field stays null if a test fails before creating the server.
        if (server != null)
            server.stop();
    }

    /** The sync fills the store positions, each showing its items with their quantities. */
    @Test
    public void inventorySyncFillsStoresAndTheirItems() throws Exception {
        // Row 4 has no store position, so only two stores are expected after the sync.
        server = new ServerRun(folder.getRoot().toPath(), "Inventory", """
                [{"InventoryID":1,"InventoryName":"Pump seal","QtyOnHand":4.0,"StorePositionID":10,"PositionName":"Van shelf A"},
                 {"InventoryID":2,"InventoryName":"Fuse 10A","QtyOnHand":20.0,"StorePositionID":10,"PositionName":"Van shelf A"},
                 {"InventoryID":3,"InventoryName":"Belt","QtyOnHand":2.0,"StorePositionID":20,"PositionName":"Depot bin 3"},
                 {"InventoryID":4,"InventoryName":"Loose tape","QtyOnHand":1.0,"StorePositionID":null,"PositionName":null}]""");
        InventoryList list = Robolectric.buildActivity(InventoryList.class).setup().get();
        assertEquals("INVENTORY", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals(0, list.getListAdapter().getCount());

        ((LinearLayout) list.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // The first toolbar child starts the sync for a result, and the boolean extra marks which
        // data it syncs.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("SyncInventory", false));
        SyncForm sync = ServerRun.sync(started.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());

        // A newly built activity is needed so the list reads the synced tables.
        list = Robolectric.buildActivity(InventoryList.class).setup().get();
        ListView stores = list.findViewById(R.id.storelist);
        assertEquals(2, stores.getAdapter().getCount());
        // Before any click the list shows Van shelf A's items: names in alphabetical order, and
        // 20.0 shown as 20.
        assertEquals("Fuse 10A 20, Pump seal 4", rows(list));
        // Idling lets the ListView lay out its children, so getChildAt below returns a row.
        shadowOf(Looper.getMainLooper()).idle();
        int depot = position(stores, "Depot bin 3");
        stores.performItemClick(stores.getChildAt(depot), depot, stores.getItemIdAtPosition(depot));
        assertEquals("Belt 2", rows(list));
    }

    /** New, edit and delete petty-cash items; the sync sends each with no job and removes it. */
    @Test
    public void pettyCashNewEditDeleteAndSync() throws Exception {
        server = new ServerRun(folder.getRoot().toPath());
        ContentValues expense = new ContentValues();
        expense.put("_id", 3);
        expense.put("ServiceTypeDesc", "Travel");
        expense.put("IsExpense", 1);
        // Id 3 is the same value enterCost passes to the spinner's setSelection.
        Database.getInstance().servicetype().createFromContent(expense);
        ContentValues cash = new ContentValues();
        cash.put("_id", 1);
        cash.put("PaymentTypeDesc", "Cash");
        Database.getInstance().paymenttype().create(cash);

        PettyCashList list = Robolectric.buildActivity(PettyCashList.class).setup().get();
        enterCost(list, list.findViewById(R.id.btn_new), "Parking", "12.5");
        enterCost(list, list.findViewById(R.id.btn_new), "Tolls", "4");
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        int parking = position(rows, "Parking");
        View row = rows.getAdapter().getView(parking, null, rows);
        assertEquals("Travel", ((TextView) row.findViewById(R.id.servicetype)).getText().toString());
        // The entered 12.5 is expected back with two decimals.
        assertTrue(((TextView) row.findViewById(R.id.total)).getText().toString().contains("12.50"));

        // Clicking a row reopens the dialog filled with that cost.
        rows.performItemClick(null, parking, rows.getItemIdAtPosition(parking));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Parking", ((EditText) dialog.findViewById(R.id.description)).getText().toString());
        ((EditText) dialog.findViewById(R.id.description)).setText("Parking fee");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The count staying at 2 shows the edit updated the row instead of adding one.
        assertEquals(2, rows.getAdapter().getCount());
        // position throws if the text is missing, so this call is the check.
        position(rows, "Parking fee");

        shadowOf(Looper.getMainLooper()).idle();
        int tolls = position(rows, "Tolls");
        // The long click needs a laid-out child, which the idle above provides.
        rows.getChildAt(tolls).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The first menu entry removes the row, as the count dropping to 1 shows.
        menu.performItemClick(null, 0, 0);
        assertEquals(1, rows.getAdapter().getCount());

        ((LinearLayout) list.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("SyncPettyCash", false));
        assertEquals(Activity.RESULT_OK, shadowOf(ServerRun.sync(intent)).getResultCode());
        JSONArray sent = server.table("JobAdditionalCost");
        assertEquals(1, sent.length());
        assertEquals("Parking fee", sent.getJSONObject(0).getString("Description"));
        // optInt falls back to 0, so a missing JobID also passes.
        assertEquals(0, sent.getJSONObject(0).optInt("JobID", 0));
        Cursor left = Database.getInstance().jobcost().getPettyCash();
        // After the sync no petty-cash rows remain locally.
        assertEquals(0, left.getCount());
        left.close();
    }

    /**
     * Opens the entry dialog with the given button, fills description, total and service type,
     * then confirms.
     */
    private static void enterCost(Activity list, View button, String description, String total) {
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.description)).setText(description);
        ((EditText) dialog.findViewById(R.id.total)).setText(total);
        ((CustomSpinner) dialog.findViewById(R.id.servicetype)).setSelection(3);
        dialog.findViewById(R.id.btn_ok).performClick();
        // A dialog that is still showing would mean the entry was refused.
        assertTrue(!dialog.isShowing());
    }

    /** Each row's texts, joined. */
    private static String rows(ListActivity list) {
        StringBuilder text = new StringBuilder();
        ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            // Only the first row has no leading separator, so three rows read "a 1, b 2, c 3".
            text.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.name)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.quantity)).getText());
        }
        return text.toString();
    }

    /** The position of the row showing text. */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Store rows label with R.id.text and petty-cash rows with R.id.description, so the
            // second id is tried when the first is absent.
            TextView label = row.findViewById(R.id.text);
            if (label == null)
                label = row.findViewById(R.id.description);
            if (text.contentEquals(label.getText()))
                return i;
        }
        // The message is the text that was not found.
        throw new AssertionError(text);
    }
}
