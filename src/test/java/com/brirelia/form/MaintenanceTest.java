/*
 * Robolectric tests that drive the job, maintenance and defect screens against a local database
 * seeded in setUp, with no backend started in this class. setUp builds one site, building, level
 * and asset type, two pumps of that type, one defect template and job 501 with one visit per pump.
 * Each test starts an activity, clicks through it and follows the intent it starts into the next
 * screen. Each test then checks the database rows that the clicks wrote.
 */
package com.brirelia.form;

import static com.brirelia.form.JobTestData.clickRow;
import static com.brirelia.form.JobTestData.job;
import static com.brirelia.form.JobTestData.tab;
import static com.brirelia.form.JobTestData.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.Host;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    /**
     * Local row id of job 501 as returned by job(); the screens take it as the "_id" extra.
     */
    private long job;
    /**
     * Local job asset row ids of the two visits of job 501; clicked rows and started intents are
     * matched against them.
     */
    private long pumpVisit;
    private long fanVisit;

    @Before
    public void setUp() {
        // Loopback address only: none of these tests starts a server.
        Host.boot("http://127.0.0.1:9");
        // The same 7 is passed to job() as its third argument, so the seeded jobs belong to this
        // technician.
        Database.getInstance().setting().setSetting("TechnicianID", 7);
        Database.getInstance().setting().setSetting("DefaultSiteID", 1);
        Database.getInstance().site().create(1, "North Campus", "1 High St", true);
        Database.getInstance().building().create(11, 1, "Block A");
        Database.getInstance().level().create(21, 11, "Level 2");
        Database.getInstance().assettype().create(4, "Pump");
        // Both pumps share asset type 4, so the defect template 61 of that type applies to either;
        // the barcodes are what wedgeScan types.
        Database.getInstance().asset().createAsset(values("AssetID", 1001, "AssetName", "Chilled water pump",
                "AssetNo", "P-01", "AssetTypeID", 4, "SiteID", 1, "SiteBuildingID", 11, "SiteBuildingLevelID", 21, "Barcode", "PUMP01"));
        Database.getInstance().asset().createAsset(values("AssetID", 1002, "AssetName", "Condenser pump",
                "AssetNo", "P-02", "AssetTypeID", 4, "SiteID", 1, "SiteBuildingID", 11, "SiteBuildingLevelID", 21, "Barcode", "PUMP02"));
        Database.getInstance().assettypedefect().create(values("_id", 61, "AssetTypeID", 4, "Name", "Seal",
                "Condition", "Seal leaking", "Control", "Replace the seal"));
        // Setup creates the visits right after job 501, so their OrderIndex values 1 and 2 decide
        // the order: pump first, condenser pump second, as the Next step below shows.
        job = job(501, "Quarterly pump service", 7, "ScheduleID", 88, "SiteID", 1, "ResponseReceived", "2024-05-01 08:00:00");
        pumpVisit = Database.getInstance().jobAsset().createFromContent(values("JobID", job, "AssetID", 1001, "OrderIndex", 1, "Maintained", 0));
        fanVisit = Database.getInstance().jobAsset().createFromContent(values("JobID", job, "AssetID", 1002, "OrderIndex", 2, "Maintained", 0));
    }

    /**
     * Reads a view's text; the id must name a TextView or the cast fails.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void maintenancePassesOneAssetAndAFailPicksTheDefectsOfItsType() {
        // setup() runs the activity through create, start and resume so its views and toolbar
        // exist before the clicks.
        JobForm form = Robolectric.buildActivity(JobForm.class, new Intent().putExtra("_id", job)).setup().get();
        // toolbar: maintenance, complete, upload, camera
        ((LinearLayout) form.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(MaintenanceList.class.getName(), started.getComponent().getClassName());
        MaintenanceList list = Robolectric.buildActivity(MaintenanceList.class, started).setup().get();
        // One row for each of the two visits seeded in setUp.
        assertEquals(2, list.getListView().getCount());

        // clickRow picks the row by its id rather than by its position.
        clickRow(list.getListView(), pumpVisit);
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        // The maintenance list starts MaintenanceForm for result with request code 11.
        assertEquals(11, opened.requestCode);
        MaintenanceForm asset = Robolectric.buildActivity(MaintenanceForm.class, opened.intent).setup().get();
        assertEquals("Chilled water pump (P-01)", text(asset, R.id.assetname));
        // Passing marks the pump visit maintained with no defect, as checked at the end of this
        // test.
        asset.findViewById(R.id.radioPass).performClick();

        ((LinearLayout) asset.findViewById(R.id.toolbar)).getChildAt(4).performClick();      // Next
        // Next reloads the same activity with the visit of OrderIndex 2 instead of finishing it.
        assertEquals("Condenser pump (P-02)", text(asset, R.id.assetname));
        // A fail opens a picker listing the defect templates of the asset's type; template 61 is
        // chosen and confirmed.
        asset.findViewById(R.id.radioFail).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        clickRow(picker.findViewById(R.id.list), 61);
        picker.findViewById(R.id.btn_ok).performClick();

        ShadowActivity.IntentForResult defect = shadowOf(asset).getNextStartedActivityForResult();
        assertEquals(JobDefectForm.class.getName(), defect.intent.getComponent().getClassName());
        // The new defect belongs to the visit being shown (the condenser pump), not to the first
        // visit.
        assertEquals(fanVisit, defect.intent.getLongExtra("JobAsset_id", 0));
        Cursor c = Database.getInstance().jobDefect().getDefect(defect.intent.getLongExtra("_id", 0));
        // The description is copied from the template's Condition "Seal leaking", not from its
        // Name "Seal".
        assertEquals("Seal leaking", c.getString(c.getColumnIndex("DefectDesc")));
        assertEquals(1002, c.getInt(c.getColumnIndex("AssetID")));
        c.close();
        // The Defects tab shows the defect list, which now holds the one defect just created.
        View defects = tab(asset, "Defects");
        assertEquals(R.id.defectlist, defects.getId());
        assertEquals(1, ((ListView) defects).getCount());

        // Read back from the database: Pass set Maintained=1, and only the failed visit got
        // Defect=1.
        Cursor pump = Database.getInstance().jobAsset().getJobAsset(pumpVisit);
        assertEquals(1, pump.getInt(pump.getColumnIndex("Maintained")));
        assertEquals(0, pump.getInt(pump.getColumnIndex("Defect")));
        pump.close();
        Cursor fan = Database.getInstance().jobAsset().getJobAsset(fanVisit);
        assertEquals(1, fan.getInt(fan.getColumnIndex("Defect")));
        fan.close();
    }

    @Test
    public void aScannedBarcodeOnTheJobListOpensItsJobOrOffersTheJobsOfItsAsset() {
        JobList list = Robolectric.buildActivity(JobList.class).setup().get();
        // Types the condenser pump's barcode while only job 501 has a visit for it.
        wedgeScan(list);
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MaintenanceForm.class.getName(), opened.intent.getComponent().getClassName());
        // A single matching visit opens MaintenanceForm at once, with no chooser.
        assertEquals("one job: its visit opens directly", fanVisit, opened.intent.getLongExtra("_id", 0));

        // A second job with a visit to the same asset makes the scan match two visits.
        long otherJob = job(502, "Annual pump overhaul", 7, "ScheduleID", 89, "ResponseReceived", "2024-05-01 08:00:00");
        long otherVisit = Database.getInstance().jobAsset().createFromContent(values("JobID", otherJob, "AssetID", 1002));
        wedgeScan(list);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Job", shadowOf(chooser).getTitle().toString());
        // One entry per matching visit; item 1 is expected to be job 502's visit, so the chooser
        // lists job 501's visit first.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MaintenanceForm.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(otherVisit, opened.intent.getLongExtra("_id", 0));
    }

    /**
     * Sends key down and key up for each key of "PUMP02" and then Enter, which is how a
     * keyboard-mode scanner delivers a barcode to the focused activity.
     */
    private static void wedgeScan(JobList list) {
        for (int key : new int[]{KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_P,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test
    public void inspectingAJobDefectFlagsItsOwnJobForUpload() {
        // Job 502 here is the parent-linked job that owns the defect; it has no visits of its own.
        long defectJob = job(502, "Handrail repairs", 7, "ParentID", 77, "ResponseReceived", "2024-05-01 08:00:00");
        long defect = Database.getInstance().jobDefect().createFromContent(values("JobDefectID", 900, "JobID", 502,
                "DefectDesc", "Loose handrail", "DefectDate", MainLibrary.getStringDate(MainLibrary.getCurrentDateTime())));
        // The defect's local row id equals pumpVisit, a row in another table of job 501. If the
        // defect form resolved its job through the job asset table, it would flag job 501, and the
        // last assertion would fail.
        assertEquals("the defect's id is also a job asset's id of another job", pumpVisit, defect);
        JobForm form = Robolectric.buildActivity(JobForm.class, new Intent().putExtra("_id", defectJob)).setup().get();
        ListView defects = (ListView) tab(form, "Defect");
        assertEquals(R.id.defectlist, defects.getId());
        clickRow(defects, defect);
        ShadowActivity.IntentForResult opened = shadowOf(form).getNextStartedActivityForResult();
        // Opening a defect from the job form uses request code 13.
        assertEquals(13, opened.requestCode);

        JobDefectForm defectForm = Robolectric.buildActivity(JobDefectForm.class, opened.intent).setup().get();
        assertEquals("Loose handrail", ((EditText) defectForm.findViewById(R.id.defectdesc)).getText().toString());
        assertEquals("502", text(defectForm, R.id.jobid));
        // The inspection panel shows for an existing defect; clicking Inspected saves and closes
        // the form.
        assertEquals(View.VISIBLE, defectForm.findViewById(R.id.inspectionpnl).getVisibility());
        defectForm.findViewById(R.id.inspected).performClick();

        assertTrue(defectForm.isFinishing());
        Cursor c = Database.getInstance().jobDefect().getDefect(defect);
        // Inspecting stamps InspectedDate on the defect row.
        assertFalse(c.isNull(c.getColumnIndex("InspectedDate")));
        c.close();
        // Only the defect's own job 502 is marked changed, not job 501.
        assertTrue(Database.getInstance().job().recordChanged(defectJob));
        assertFalse(Database.getInstance().job().recordChanged(job));
    }
}
