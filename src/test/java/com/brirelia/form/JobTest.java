/*
 * Drives the job screens under Robolectric: the job list with its accept and reject flow and its
 * site drill-down, the job form with labour, comments, petty cash and completion, the sign-off
 * form, and job uploads through SyncJob. setUp seeds the server's Job table with 501 and 502
 * issued to contact 7 and 503 to contact 9, boots the app against a Backend on a temporary
 * "server" folder, and sets TechnicianID 7 and CompanyID 10, so every test runs as technician 7.
 * Tests build local rows with the JobTestData helpers, click views and dialog buttons, then check
 * the local Database or server rows read through serverRow.
 */
package com.brirelia.form;

import static com.brirelia.form.JobTestData.clickRow;
import static com.brirelia.form.JobTestData.contact;
import static com.brirelia.form.JobTestData.job;
import static com.brirelia.form.JobTestData.serverRow;
import static com.brirelia.form.JobTestData.serverTable;
import static com.brirelia.form.JobTestData.tab;
import static com.brirelia.form.JobTestData.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.CameraView;
import com.brirelia.CaptureSignature;
import com.brirelia.Host;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.backend.Backend;
import com.brirelia.database.Database;
import com.brirelia.sync.SyncJob;
import com.brirelia.widget.CustomSpinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class JobTest {
    /**
     * A fresh folder per test holds the server's tables and uploaded files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File server;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        server = tmp.newFolder("server");
        // These server rows decide the reject outcomes: 503 is issued to contact 9 on the server,
        // so a rejection of it from this device is refused.
        serverTable(server, "Job", "[{\"JobID\":501,\"IssuedToContactID\":7},{\"JobID\":502,\"IssuedToContactID\":7},"
                + "{\"JobID\":503,\"IssuedToContactID\":9}]");
        // Host.boot needs the backend's URL, so the server starts first and the settings are
        // written after the boot.
        backend = Backend.start(server.toPath(), 0);
        Host.boot(backend.url());
        // TechnicianID 7 matches IssuedToContactID on jobs 501 and 502, drives the "my jobs"
        // filter and is the labour dialog's default technician.
        Database.getInstance().setting().setSetting("TechnicianID", 7);
        Database.getInstance().setting().setSetting("CompanyID", 10);
        contact(7, 10, "Tom Tech", null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Takes the local row id, not the server JobID, as the "_id" extra; setup() runs the activity
     * through create, start and resume.
     */
    private static JobForm openJob(long id) {
        return Robolectric.buildActivity(JobForm.class, new Intent().putExtra("_id", id)).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anOfferedJobIsAcceptedOrRejectedAndTheServerIsTold() throws Exception {
        // The job helper takes the server JobID, a description, the issued contact and then
        // column/value pairs. Giving this row _id 502 makes its local key equal the rejected job's
        // server JobID, so the check at 436 shows that rejection deletes children by the rejected
        // job's local id.
        long offered = job(501, "Replace the pump seal", 7, "_id", 502);    // its _id is the rejected job's JobID
        long rejected = job(502, "Fix the door closer", 7);
        long reassigned = job(503, "Clean the gutters", 7);       // the server has given it to contact 9
        // Only the offered job gets one labour row; the rejected job gets labour, a comment, a
        // document, an asset and inventory, and all of those must go on rejection.
        Database.getInstance().jobLabour().create((int) offered, 7, 1f, MainLibrary.getCurrentDateTime());
        Database.getInstance().jobLabour().create((int) rejected, 7, 2f, MainLibrary.getCurrentDateTime());
        Database.getInstance().jobComment().create((int) rejected, 7, "Closer ordered");
        Database.getInstance().jobDocument().create((int) rejected, "door.jpg", "door.jpg", 1);
        Database.getInstance().jobAsset().createFromContent(values("JobID", rejected, "AssetID", 1001));
        Database.getInstance().jobInventory().create((int) rejected, 61, 0, 0.5f, "Closer");
        JobList list = Robolectric.buildActivity(JobList.class).setup().get();
        // All three local jobs are listed before any response.
        assertEquals(3, list.getListView().getCount());

        // clickRow finds the row by its local id, and the click opens a confirmation dialog.
        clickRow(list.getListView(), offered);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog shows the server JobID, not the local id.
        assertEquals("501", text(confirm, R.id.jobid));
        confirm.findViewById(R.id.btn_accept).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(JobForm.class.getName(), opened.getComponent().getClassName());
        // Accepting opens JobForm on the local row id.
        assertEquals(offered, opened.getLongExtra("_id", 0));
        // The accept is reported to the server, which stamps ResponseReceived on job 501.
        assertFalse(serverRow(server, "Job", "JobID", 501).isNull("ResponseReceived"));

        clickRow(list.getListView(), rejected);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reject).performClick();
        // Rejecting clears the server's IssuedToContactID on job 502.
        assertTrue(serverRow(server, "Job", "JobID", 502).isNull("IssuedToContactID"));
        assertEquals(0, Database.getInstance().jobLabour().getByJobID((int) rejected).getCount());
        assertEquals(0, Database.getInstance().jobComment().getByJobID((int) rejected).getCount());
        assertEquals(0, Database.getInstance().jobDocument().getByJobID(rejected).getCount());
        assertEquals(0, Database.getInstance().jobAsset().getByJobID(rejected).getCount());
        // The only inventory row belonged to the rejected job, so the whole table is empty.
        assertEquals(0, Database.getInstance().jobInventory().getAll().getCount());
        assertEquals("another job's labour stays", 1, Database.getInstance().jobLabour().getByJobID((int) offered).getCount());
        // Locally job 503 is still issued to 7, but the server gives it to contact 9.
        clickRow(list.getListView(), reassigned);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reject).performClick();
        // The list drops only the rejected job; the refused rejection leaves the reassigned job
        // both listed and stored.
        assertEquals("the refused rejection keeps its job", 2, list.getListView().getCount());
        assertEquals(0, Database.getInstance().job().getJobID(rejected));
        assertEquals(503, Database.getInstance().job().getJobID(reassigned));
    }

    @Test
    public void theListDrillsDownBySiteAndShowsMyJobsOnly() {
        // Two sites, with building 11 under site 1 only.
        Database.getInstance().site().create(1, "North Campus", "1 High St", true);
        Database.getInstance().site().create(2, "South Depot", "9 Low Rd", true);
        Database.getInstance().building().create(11, 1, "Block A");
        // Job 501 is mine at building 11, 502 is contact 9's at the same building, and 503 is mine
        // at site 2 with status 2.
        job(501, "Replace the pump seal", 7, "SiteID", 1, "SiteBuildingID", 11, "ResponseReceived", "2024-05-01 08:00:00");
        job(502, "Fix the door closer", 9, "SiteID", 1, "SiteBuildingID", 11);
        job(503, "Clean the gutters", 7, "SiteID", 2, "JobStatusID", 2);
        // Status 2 gets background 0xFFFF00 and text 0x0000FF, which the row for job 503 must
        // show.
        Database.getInstance().jobstatus().create(2, "In progress", 2, 0xFFFF00, 0x0000FF, 1);
        JobList list = Robolectric.buildActivity(JobList.class).setup().get();
        ListView sites = list.findViewById(R.id.sitelist);
        // Before drilling down, the site list shows both sites.
        assertEquals(2, sites.getCount());

        // Clicking site 1 switches the title to the site's name and the list to its buildings.
        clickRow(sites, 1);
        assertEquals("North Campus", ((TextView) list.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals("Block A", ((TextView) sites.getAdapter().getView(0, null, sites).findViewById(R.id.text)).getText().toString());
        // At site 1 both 501 and 502 show, whoever they are issued to.
        assertEquals(2, list.getListView().getCount());
        list.<CheckBox>findViewById(R.id.showmyjob_cb).performClick();
        // Ticking "my jobs" leaves only 501, issued to technician 7.
        assertEquals(1, list.getListView().getCount());

        list.findViewById(R.id.navigation_back).performClick();
        // Going back to all sites keeps the filter, so 501 and 503 show.
        assertEquals(2, list.getListView().getCount());          // my jobs at every site
        list.<CheckBox>findViewById(R.id.showmyjob_cb).performClick();
        assertEquals(3, list.getListView().getCount());
        int background = 0, text = 0;                            // the job's status colours, as RGB
        // Row order is not asserted, so the row for job 503 is found by its text.
        for (int i = 0; i < 3; i++) {
            View row = list.getListView().getAdapter().getView(i, null, list.getListView());
            TextView jobID = row.findViewById(R.id.jobid);
            if (jobID.getText().toString().equals("503")) {
                background = ((ColorDrawable) row.getBackground()).getColor();
                text = jobID.getCurrentTextColor();
            }
        }
        // The stored RGB gains a full alpha byte: 0xFFFF00 is shown as 0xFFFFFF00 and 0x0000FF as
        // 0xFF0000FF.
        assertEquals(0xFFFFFF00, background);
        assertEquals(0xFF0000FF, text);
    }

    @Test
    public void theJobFormRecordsLabourAndCommentsAndCompletesOnTheStaffSignOff() {
        long id = job(501, "Replace the pump seal", 7, "ResponseReceived", "2024-05-01 08:00:00");
        JobForm form = openJob(id);
        assertEquals("Replace the pump seal", ((EditText) form.findViewById(R.id.jobdesc)).getText().toString());

        // Selecting the "Job Labour" tab must show the labour list; btn_new then adds to whichever
        // tab is showing.
        assertEquals(R.id.labourlist, tab(form, "Job Labour").getId());
        form.findViewById(R.id.btn_new).performClick();
        Dialog labour = ShadowDialog.getLatestDialog();
        // The technician spinner starts on TechnicianID 7 from setUp.
        assertEquals(7, ((CustomSpinner) labour.findViewById(R.id.technician)).getSelectedItemId());
        ((EditText) labour.findViewById(R.id.labourhours)).setText("2.5");
        labour.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, form.<ListView>findViewById(R.id.labourlist).getCount());

        assertEquals(R.id.commentlist, tab(form, "Comment").getId());
        form.findViewById(R.id.btn_new).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment)).setText("Seal replaced, pump tested");
        comment.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, form.<ListView>findViewById(R.id.commentlist).getCount());
        // Adding labour and a comment marks the job as changed.
        assertTrue(Database.getInstance().job().recordChanged(id));

        // toolbar: complete, upload, camera
        ((LinearLayout) form.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(form);
        // Completing starts SignoffForm for a result, passing the local row as "Job_id".
        ShadowActivity.IntentForResult signOff = shadow.getNextStartedActivityForResult();
        assertEquals(SignoffForm.class.getName(), signOff.intent.getComponent().getClassName());
        assertEquals(id, signOff.intent.getLongExtra("Job_id", 0));
        // Only a result with StaffSigned true finishes the form and sets the job's CompletedDate.
        shadow.receiveResult(signOff.intent, Activity.RESULT_OK, new Intent().putExtra("StaffSigned", true));
        assertTrue(form.isFinishing());
        Cursor job = Database.getInstance().job().getJob(id);
        assertFalse(job.isNull(job.getColumnIndex("CompletedDate")));
        job.close();
    }

    @Test
    public void aNewJobNeedsADescriptionAndIsStoredAsNewForUpload() {
        // Job type 5 belongs to function 2; the job type spinner lists only the chosen function's
        // types, so the function is picked first.
        Database.getInstance().function().create(2, "Mechanical", 1);
        Database.getInstance().jobtype().createFromContentValue(values("_id", 5, "JobTypeDesc", "Repair", "FunctionID", 2));
        // With no "_id" extra the form opens a new, unsaved job.
        ActivityController<JobForm> controller = Robolectric.buildActivity(JobForm.class).setup();
        JobForm form = controller.get();
        assertEquals(R.id.asset, ((ViewGroup) tab(form, "Asset")).getChildAt(0).getId());
        JobTestData.pick(form.findViewById(R.id.function), 2);
        JobTestData.pick(form.findViewById(R.id.jobtype), 5);          // the function's job types

        // Back with a blank description shows an alert, and the form stays open.
        form.findViewById(R.id.btn_back).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Job Description can not be blank"));
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.jobdesc)).setText("Leaking tap in the kitchen");
        form.findViewById(R.id.btn_back).performClick();
        assertTrue(form.isFinishing());
        // The activity is taken through pause, stop and destroy before the database is queried.
        controller.pause().stop().destroy();

        // The new job is the only row waiting for upload.
        Cursor c = Database.getInstance().job().getUploadRecord();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        c = Database.getInstance().job().getJob(id);
        assertEquals("Leaking tap in the kitchen", c.getString(c.getColumnIndex("JobDesc")));
        assertEquals(5, c.getInt(c.getColumnIndex("JobTypeID")));
        // New 1 marks the job as created on this device.
        assertEquals(1, c.getInt(c.getColumnIndex("New")));
        c.close();
    }

    @Test
    public void noAccessLeavesACommentAndClosesTheJobEvenANewOne() {
        ActivityController<JobForm> controller = Robolectric.buildActivity(JobForm.class).setup();
        ((EditText) controller.get().findViewById(R.id.jobdesc)).setText("Replace the pump seal");
        // No Access works even on a job that was never saved, as this one was not.
        controller.get().findViewById(R.id.btn_noaccess).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        ((EditText) memo.findViewById(R.id.inputvalue)).setText("Plant room locked");
        // Confirming the memo finishes the form.
        memo.findViewById(R.id.btn_ok).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        Cursor c = Database.getInstance().job().getUploadRecord();
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        // The memo text is stored as the job's comment.
        Cursor comment = Database.getInstance().jobComment().getByJobID((int) id);
        comment.moveToFirst();
        assertEquals("Plant room locked", comment.getString(comment.getColumnIndex("Comment")));
        comment.close();
        Cursor job = Database.getInstance().job().getJob(id);
        // No Access also completes the job.
        assertFalse(job.isNull(job.getColumnIndex("CompletedDate")));
        job.close();
    }

    @Test
    public void aPettyCashItemNeedsADescriptionAndKeepsItsReceipt() throws Exception {
        // Payment type 1 is the only type, and the saved item is expected to use it (see 600).
        Database.getInstance().paymenttype().create(values("_id", 1, "PaymentTypeDesc", "Company card"));
        long id = job(501, "Replace the pump seal", 7, "ResponseReceived", "2024-05-01 08:00:00");
        JobForm form = openJob(id);
        assertEquals(R.id.costlist, tab(form, "Petty Cash").getId());
        form.findViewById(R.id.btn_new).performClick();
        Dialog cost = ShadowDialog.getLatestDialog();

        // OK with an empty description shows an alert and keeps the cost dialog open.
        cost.findViewById(R.id.btn_ok).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Description can not be blank."));
        assertTrue(cost.isShowing());

        // The camera is started for a result from the form, and that result comes back into the
        // open cost dialog's photo view.
        cost.findViewById(R.id.btn_takephoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CameraView.class.getName(), camera.intent.getComponent().getClassName());
        // The photo helper returns the path of the receipt file, passed back as the camera's
        // "filename" extra.
        String receipt = JobTestData.photo("photo-7-receipt.jpg");
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", receipt));
        assertNotNull(((ImageView) cost.findViewById(R.id.photo)).getDrawable());

        ((EditText) cost.findViewById(R.id.description)).setText("Parking");
        ((EditText) cost.findViewById(R.id.total)).setText("12.50");
        cost.findViewById(R.id.btn_ok).performClick();
        assertFalse(cost.isShowing());
        assertEquals(1, form.<ListView>findViewById(R.id.costlist).getCount());
        Cursor c = Database.getInstance().jobcost().getByJobID((int) id);
        c.moveToFirst();
        // PhotoPath keeps exactly the path the camera returned.
        assertEquals(receipt, c.getString(c.getColumnIndex("PhotoPath")));
        assertEquals(1, c.getInt(c.getColumnIndex("PaymentTypeID")));
        c.close();
        // Adding a petty cash item also marks the job as changed.
        assertTrue(Database.getInstance().job().recordChanged(id));
    }

    @Test
    public void theSignOffTakesBothSignaturesAndKeepsThemAsAttendance() {
        // Contact 30 is a staff contact in company 20, offered as the staff signatory below.
        contact(30, 20, "Sue Staff", 300);
        long id = job(501, "Replace the pump seal", 7);
        ActivityController<SignoffForm> controller = Robolectric.buildActivity(SignoffForm.class,
                new Intent().putExtra("Job_id", id)).setup();
        SignoffForm form = controller.get();
        ShadowActivity shadow = shadowOf(form);

        // Picking technician 7 starts CaptureSignature with SignName "Technician"; the sign helper
        // builds its result.
        JobTestData.pick(form.findViewById(R.id.issuedtocontact), 7);
        ShadowActivity.IntentForResult technician = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureSignature.class.getName(), technician.intent.getComponent().getClassName());
        assertEquals("Technician", technician.intent.getStringExtra("SignName"));
        shadow.receiveResult(technician.intent, Activity.RESULT_OK, JobTestData.sign(technician.intent));
        assertNotNull(((ImageView) form.findViewById(R.id.techniciansignature)).getDrawable());
        // After recreation the form must still belong to the same job, and the single attendance
        // row later holds both signatures.
        form = controller.recreate().get();     // turned, say: the saved sign-off keeps its job
        shadow = shadowOf(form);

        JobTestData.pick(form.findViewById(R.id.staff), 30);
        ShadowActivity.IntentForResult staff = shadow.getNextStartedActivityForResult();
        // Picking staff contact 30 starts a second capture, named "Staff".
        assertEquals("Staff", staff.intent.getStringExtra("SignName"));
        shadow.receiveResult(staff.intent, Activity.RESULT_OK, JobTestData.sign(staff.intent));

        form.findViewById(R.id.btn_back).performClick();
        // The back button returns StaffSigned true, the result that lets JobForm complete the job.
        assertTrue(shadow.getResultIntent().getBooleanExtra("StaffSigned", false));
        controller.pause().stop().destroy();
        // One attendance row holds technician 7, staff 30, both signature files and both dates.
        Cursor a = Database.getInstance().jobAttendance().getByJobID((int) id);
        assertEquals(1, a.getCount());
        a.moveToFirst();
        assertEquals(7, a.getInt(a.getColumnIndex("CompanyContactID")));
        assertEquals(30, a.getInt(a.getColumnIndex("StaffSignoffID")));
        assertTrue(new File(a.getString(a.getColumnIndex("TechnicianSignaturePath"))).exists());
        assertTrue(new File(a.getString(a.getColumnIndex("StaffSignoffSignaturePath"))).exists());
        assertFalse(a.isNull(a.getColumnIndex("SignOutDate")));
        assertFalse(a.isNull(a.getColumnIndex("StaffSignoffDate")));
        a.close();
        assertTrue(Database.getInstance().job().recordChanged(id));
    }

    @Test
    public void aJobLeftWithoutEstimatedPriceIsSentAndComesBackWithTheNextSync() throws Exception {
        // An empty EstimatedPrice string with Upload 1 is sent in the same sync that then
        // downloads the jobs again.
        job(501, "Replace the pump seal", 7, "EstimatedPrice", "", "Upload", 1);   // as JobForm keeps an empty price
        SyncJob sync = new SyncJob(0, 0, false);
        // The task's message is the assertion's failure text, so a failed run shows why.
        assertTrue(sync.getMessage(), sync.execute(new Handler(Looper.getMainLooper())));

        // The empty price reaches the server as null instead of failing the upload.
        assertTrue(serverRow(server, "Job", "JobID", 501).isNull("EstimatedPrice"));
        // The job comes back from the server and is found again by its server id 501.
        Cursor local = Database.getInstance().job().getJob(Database.getInstance().job().getPrimaryID(501));
        assertEquals("Replace the pump seal", local.getString(local.getColumnIndex("JobDesc")));
        local.close();
    }

    @Test
    public void aCompletedJobsUploadReachesTheServerWithItsLabourDefectsAttendanceAndSafetyCheck() throws Exception {
        String now = MainLibrary.getStringDate(MainLibrary.getCurrentDateTime());
        long id = job(501, "Replace the pump seal", 7, "CompletedDate", now, "Upload", 1);
        Database.getInstance().jobLabour().create((int) id, 7, 2.5f, MainLibrary.getCurrentDateTime());
        // The defect is keyed by the server JobID 501, while labour and attendance use the local
        // row.
        Database.getInstance().jobDefect().createFromContent(values("JobID", 501, "DefectDesc", "Cracked housing",
                "DefectDate", now));
        String signature = JobTestData.photo("signature-Technician-7.jpg");
        // The attendance row's signature file must be uploaded and found under the server's files
        // folder.
        Database.getInstance().jobAttendance().create(values("JobID", id, "CompanyContactID", 7, "SignOutDate", now,
                "TechnicianSignaturePath", signature, "SupplierCompanyID", 10));
        JobTestData.safetyCheck(3, "", new Object[]{11, "Is the area isolated?", 0, 0, 0, 0, 0, 0});
        // A check for safety check 3 is created on the local job, with its question answered Yes
        // and given a quoted comment, then completed with the signature.
        long check = Database.getInstance().jobSafetyCheck().create((int) id, 3, 7);
        Database.getInstance().jobSafetyCheckAnswer().create(check, 3);
        Cursor answer = Database.getInstance().jobSafetyCheckAnswer().getQuestionByJobSafetyCheckID(check);
        Database.getInstance().jobSafetyCheckAnswer().updateAnswer(answer.getLong(answer.getColumnIndex("_id")),
                values("AnswerYes", 1, "Comment", "Valve \"B\" shut"));
        answer.close();
        Database.getInstance().jobSafetyCheck().completedCheck(check, signature);

        JobForm form = openJob(id);
        ((LinearLayout) form.findViewById(R.id.toolbar)).getChildAt(1).performClick();     // upload
        // Upload starts SyncForm for a result with the SyncJob flag and the job's id.
        Intent sync = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(SyncForm.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("SyncJob", false));
        // what SyncForm runs for "SyncJob"
        SyncJob task = new SyncJob(0, 0, false, true, sync.getIntExtra("JobID", 0));
        Locale locale = Locale.getDefault();
        // A locale with a decimal comma checks that numbers are sent in a locale-independent form;
        // Double.parseDouble at 695 fails on a comma.
        Locale.setDefault(Locale.GERMANY);      // a decimal comma
        try {
            assertTrue(task.getMessage(), task.execute(new Handler(Looper.getMainLooper())));
        } finally {
            // The default locale is restored even if the task throws, so later tests run under the
            // usual locale.
            Locale.setDefault(locale);
        }

        assertNotNull(serverRow(server, "Job", "JobID", 501).optString("CompletedDate", null));
        assertEquals(501, serverRow(server, "JobLabour", "JobID", 501).getInt("JobID"));
        assertEquals("Cracked housing", serverRow(server, "JobDefect", "JobID", 501).getString("DefectDesc"));
        JSONObject attendance = serverRow(server, "JobAttendance", "CompanyContactID", 7);
        String file = attendance.getString("TechnicianSignatureFile");
        // The latitude must be a plain decimal string; the parse throws, failing the test, if it
        // was formatted with a comma.
        Double.parseDouble(attendance.getString("SignOutGPSLatitude"));
        assertTrue(new File(server, "files/" + file).exists());
        JSONObject serverCheck = serverRow(server, "JobSafetyCheck", "SafetyCheckID", 3);
        assertEquals(501, serverCheck.getInt("JobID"));
        // The answer is found by the JobSafetyCheckID the server gave the check, so the answer
        // must have been re-keyed to it.
        JSONObject serverAnswer = serverRow(server, "JobSafetyCheckAnswer", "JobSafetyCheckID", serverCheck.getLong("JobSafetyCheckID"));
        assertEquals("Is the area isolated?", serverAnswer.getString("Question"));
        assertEquals("Valve \"B\" shut", serverAnswer.getString("Comment"));
        Cursor local = Database.getInstance().job().getJob(id);
        // After a successful upload the job row is deleted locally.
        assertEquals("the uploaded job leaves the phone", 0, local.getCount());
        local.close();
    }
}
