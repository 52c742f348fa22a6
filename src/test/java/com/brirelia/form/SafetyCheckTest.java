package com.brirelia.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.CaptureSignature;
import com.brirelia.Host;
import com.brirelia.R;
import com.brirelia.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SafetyCheckTest {
    private long job;

    @Before
    public void setUp() {
        Host.boot("http://127.0.0.1:9");
        Database.getInstance().setting().setSetting("TechnicianID", 7);
        ContentValues v = new ContentValues();
        v.put("JobID", 501);
        v.put("JobDesc", "Replace the pump seal");
        v.put("IssuedToContactID", 7);
        job = Database.getInstance().job().createJob(v);
    }

    private SafetyCheckForm open(int safetyCheckId) {
        Intent i = new Intent().putExtra("Job_id", job).putExtra("SafetyCheckID", safetyCheckId);
        return Robolectric.buildActivity(SafetyCheckForm.class, i).setup().get();
    }

    private static String question(Activity form) {
        return ((TextView) form.findViewById(R.id.question)).getText().toString();
    }

    @Test
    public void questionsBranchOnTheAnswerNeedTheirCommentsAndEndWithTheSignature() {
        JobTestData.safetyCheck(3, "",
                new Object[]{11, "Is the area isolated?", 13, 0, 0, 0, 0, 0},
                new Object[]{12, "Is a permit displayed?", 0, 0, 0, 0, 0, 0},
                new Object[]{13, "Any hazard left?", 0, 0, 1, 0, 0, 0});
        SafetyCheckForm form = open(3);
        assertEquals("Is the area isolated?", question(form));

        form.findViewById(R.id.answerno).performClick();          // no: the next row follows
        assertEquals("Is a permit displayed?", question(form));
        form.findViewById(R.id.answeryes).performClick();
        assertEquals("Any hazard left?", question(form));
        form.findViewById(R.id.btn_previous).performClick();
        form.findViewById(R.id.btn_previous).performClick();
        form.findViewById(R.id.answeryes).performClick();         // yes: skips to question 13
        assertEquals("Any hazard left?", question(form));
        assertEquals(2, form.<ListView>findViewById(R.id.safetycheckmenu).getCount());

        form.findViewById(R.id.answeryes).performClick();         // yes needs a comment
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Comment can not be blank"));
        ShadowActivity shadow = shadowOf(form);
        assertNull(shadow.getNextStartedActivity());
        ((EditText) form.findViewById(R.id.comment)).setText("Guard rail missing");
        form.findViewById(R.id.btn_next).performClick();

        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureSignature.class.getName(), started.intent.getComponent().getClassName());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, JobTestData.sign(started.intent));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().contains("Safety check completed"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals((int) job, shadow.getResultIntent().getIntExtra("_id", 0));
        assertTrue(Database.getInstance().jobSafetyCheck().isJobSafetyCheckCompleted((int) job, 3, 7));
        Cursor c = Database.getInstance().jobSafetyCheck().getCompletedSafetyCheck();
        long check = c.getLong(0);
        c.close();
        c = Database.getInstance().jobSafetyCheckAnswer().getQuestionByJobSafetyCheckID(check);
        for (; !c.isAfterLast(); c.moveToNext()) {
            int q = c.getInt(c.getColumnIndex("SafetyCheckQuestionID"));
            boolean answered = !c.isNull(c.getColumnIndex("AnswerYes"));
            assertEquals("question " + q, q != 12, answered);            // the skipped answer is cleared
        }
        c.close();
    }

    @Test
    public void aMustStopAnswerStopsTheCheckWithItsStopMessage() {
        JobTestData.safetyCheck(4, "Stop work and call the controller.",
                new Object[]{21, "Is the switchboard live?", 0, 0, 0, 0, 1, 0},
                new Object[]{22, "Are tools tagged?", 0, 0, 0, 0, 0, 0});
        SafetyCheckForm form = open(4);
        form.findViewById(R.id.answeryes).performClick();

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Stop work and call the controller."));
        assertEquals("Is the switchboard live?", question(form));
        assertNull(shadowOf(form).getNextStartedActivity());
        Cursor c = Database.getInstance().jobSafetyCheck().getCompletedSafetyCheck();
        assertEquals("stopped checks are queued for upload", 1, c.getCount());
        c.close();
        assertFalse(Database.getInstance().jobSafetyCheck().isJobSafetyCheckCompleted((int) job, 4, 7));
    }
}
