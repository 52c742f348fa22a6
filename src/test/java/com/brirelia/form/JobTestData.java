package com.brirelia.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brirelia.CaptureSignature;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomSpinner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Small data and user steps shared by the job area's tests. */
final class JobTestData {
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
        st.bindString(3, stopMessage);
        st.executeInsert();
        st = Database.getInstance().compile("insert into SafetyCheckQuestion (_id, SafetyCheckID, Question,"
                + " YesNextQuestionID, NoNextQuestionID, YesRequireComment, NoRequireComment, YesMustStop,"
                + " NoMustStop, OrderIndex) values (?,?,?,?,?,?,?,?,?,?)");
        int order = 0;
        for (Object[] q : questions) {
            st.clearBindings();
            st.bindLong(1, (Integer) q[0]);
            st.bindLong(2, id);
            st.bindString(3, (String) q[1]);
            for (int i = 2; i < 8; i++) {
                st.bindLong(i + 2, (Integer) q[i]);
            }
            st.bindLong(10, ++order);
            st.executeInsert();
        }
    }

    /** Chooses the row with this id in a CustomSpinner's pick list, as a user taps it. */
    static void pick(CustomSpinner spinner, long id) {
        spinner.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(list.getChildAt(i), i, id);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Signs on CaptureSignature as started by request and returns what it hands back. */
    static Intent sign(Intent request) {
        CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class, request).setup().get();
        View board = ((ViewGroup) screen.findViewById(R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90, 50, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 50, 0));
        screen.findViewById(R.id.btn_ok).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(new File(result.getStringExtra("filename")).exists());
        return result;
    }
}
