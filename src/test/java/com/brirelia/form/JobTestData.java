package com.brirelia.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CaptureSignature;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomSpinner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small data and user steps shared by the job area's tests. */
final class JobTestData {
    /**
     * Holds only static helpers; never instantiated.
     */
    private JobTestData() {
    }

    /**
     * A safety check with its questions, as SyncSafetyCheck stores them. Each question is
     * {id, text, yesNext, noNext, yesRequireComment, noRequireComment, yesMustStop, noMustStop}.
     */
    static void safetyCheck(int id, String stopMessage, Object[]... questions) {
        SQLiteStatement st = Database.getInstance().compile(
                "insert into SafetyCheck (_id, SafetyCheckName, StopMessage) values (?,?,?)");
        st.bindLong(1, id);
        st.bindString(2, "Check " + id);
        // stopMessage must not be null, since bindString rejects null.
        st.bindString(3, stopMessage);
        st.executeInsert();
        st = Database.getInstance().compile("insert into SafetyCheckQuestion (_id, SafetyCheckID, Question,"
                + " YesNextQuestionID, NoNextQuestionID, YesRequireComment, NoRequireComment, YesMustStop,"
                + " NoMustStop, OrderIndex) values (?,?,?,?,?,?,?,?,?,?)");
        // OrderIndex follows argument order, starting at 1.
        int order = 0;
        for (Object[] q : questions) {
            st.clearBindings();
            st.bindLong(1, (Integer) q[0]);
            st.bindLong(2, id);
            st.bindString(3, (String) q[1]);
            // q[2] to q[7] fill parameters 4 to 9, e.g. yesNext goes to parameter 4. Each must be
            // an Integer or the cast fails.
            for (int i = 2; i < 8; i++) {
                st.bindLong(i + 2, (Integer) q[i]);
            }
            st.bindLong(10, ++order);
            st.executeInsert();
        }
    }

    /** Chooses the row with this id in a CustomSpinner's pick list, as a user taps it. */
    static void pick(CustomSpinner spinner, long id) {
        // First child of a CustomSpinner opens its pick dialog.
        spinner.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickRow(dialog.findViewById(R.id.list), id);
    }

    /** Signs on CaptureSignature as started by request and returns what it hands back. */
    static Intent sign(Intent request) {
        CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class, request).setup().get();
        View board = ((ViewGroup) screen.findViewById(R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One down-move-up stroke from (20,20) to (90,50), 20 ms apart, so the signature is not
        // blank.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90, 50, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 50, 0));
        screen.findViewById(R.id.btn_ok).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // Test fails unless the screen returned OK with a signature file on disk.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(new File(result.getStringExtra("filename")).exists());
        return result;
    }

    /** Column, value pairs as ContentValues. */
    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        // Pairs must come in even numbers. Integer and Long values keep their type, any other
        // non-null value must be a String, and null is stored as null.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) v.put((String) pairs[i], (Integer) value);
            else if (value instanceof Long) v.put((String) pairs[i], (Long) value);
            else v.put((String) pairs[i], (String) value);
        }
        return v;
    }

    /** A job as SyncJob stores a downloaded one: server JobID, issued to a company and contact. */
    static long job(int jobId, String desc, int issuedToContact, Object... more) {
        // Extra columns go in first, so fixed ones like JobID and JobDesc override them; "_id" and
        // others still come from more.
        ContentValues v = values(more);
        v.put("JobID", jobId);
        v.put("JobDesc", desc);
        // Company 10 is the CompanyID setting and 20 the client company of the sign-off staff.
        v.put("IssuedToCompanyID", 10);
        v.put("IssuedToContactID", issuedToContact);
        v.put("ClientCompanyID", 20);
        return Database.getInstance().job().createJob(v);
    }

    /** A contact of a company; a user (with a UserID) when userId is not null. */
    static void contact(int id, int companyId, String name, Integer userId) {
        ContentValues v = values("_id", id, "CompanyID", companyId, "ContactName", name, "IsTechnician", 1,
                "IsActive", 1, "IsConroller", 0);
        if (userId != null) v.put("UserID", userId);
        Database.getInstance().contact().create(v);
    }

    /** The server's table as the backend stand-in keeps it. */
    static void serverTable(File dataDir, String table, String json) throws IOException {
        // Replaces the whole table file.
        Files.write(new File(dataDir, table + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first row whose key equals id, or null if the table file or row is missing.
     * optLong gives 0 for an absent key, so id 0 also matches rows without it.
     */
    static JSONObject serverRow(File dataDir, String table, String key, long id) throws Exception {
        File file = new File(dataDir, table + ".json");
        if (file.exists()) {
            JSONArray rows = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).optLong(key) == id) return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** A small JPEG in the profile's photo folder, as CameraView leaves one. */
    static String photo(String name) throws IOException {
        File dir = new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** Clicks the list row whose id is rowId. */
    static void clickRow(ListView list, long rowId) {
        // Lays out the rows so getChildAt finds a view; child index equals position only while the
        // list is scrolled to the top.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == rowId) {
                list.performItemClick(list.getChildAt(i), i, rowId);
                // Runs work the click posted, such as dialogs and reloads, before the test goes
                // on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    /** Chooses the tab named name in a form's side menu and returns the view the flipper shows. */
    static View tab(Activity form, String name) {
        ListView menu = form.findViewById(R.id.menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, so the menu need not be laid out.
            View row = menu.getAdapter().getView(i, null, menu);
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                menu.performItemClick(row, i, i);
                return ((ViewFlipper) form.findViewById(R.id.tabview)).getCurrentView();
            }
        }
        throw new AssertionError("no tab " + name);
    }
}
