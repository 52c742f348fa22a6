/*
 * Runs the app's sync tasks end to end under Robolectric. Each test calls start, which writes JSON
 * tables into a temporary folder, starts a Backend over that folder and boots the app against its
 * URL. The test then runs one or more sync tasks with a main-looper Handler and checks either the
 * local Database or the server's JSON files. start must come before any Database or task call, and
 * stop in @After shuts the backend down whether or not the test passed. Download tests assert
 * which server rows land locally, and upload tests read the rewritten table files to see what
 * arrived and that the local rows went.
 */
package com.brirelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirelia.backend.Backend;
import com.brirelia.database.Database;
import com.brirelia.sync.SyncAsset;
import com.brirelia.sync.SyncAssetCondition;
import com.brirelia.sync.SyncBuilding;
import com.brirelia.sync.SyncBuildingLevel;
import com.brirelia.sync.SyncBuildingLevelRoom;
import com.brirelia.sync.SyncCompany;
import com.brirelia.sync.SyncDeletedRecord;
import com.brirelia.sync.SyncJob;
import com.brirelia.sync.SyncSite;
import com.brirelia.sync.SyncSurveyUploadJobSurvey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * The sync tasks as SyncForm runs them, against the backend stand-in with each test's own data.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; it holds the server's
     * table files, the files the server receives and any photo files a test creates.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start; write and table both resolve "<name>.json" inside it, and uploaded documents
     * are looked up under its "files" subfolder.
     */
    private Path data;
    /**
     * Stays null if a test fails before start reaches Backend.start, which is why stop checks for
     * null.
     */
    private Backend backend;
    /**
     * Every task in these tests gets this main-looper handler; execute hands back the task's
     * outcome as a boolean, and the tests assert that directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Writes the tables (name, JSON array pairs), starts the stand-in and boots the app on it. */
    private void start(String... tables) throws Exception {
        // The tables must be written before Backend.start so the server sees them from its first
        // request.
        data = folder.getRoot().toPath();
        // Arguments are read in pairs, a table name and then its JSON, with i stepping by two. For
        // example start("Site", "[...]") writes Site.json. An odd count throws on the last
        // unpaired name, and no arguments start the server with no table files.
        for (int i = 0; i < tables.length; i += 2)
            write(tables[i], tables[i + 1]);
        // The port argument is 0 and the address is read back through url() rather than fixed, so
        // Host.boot gets whatever address the server reports.
        backend = Backend.start(data, 0);
        // Host.boot needs the backend's URL, so it can only run after the server has started.
        Host.boot(backend.url());
    }

    /**
     * Files.write with no options creates the file or truncates an existing one, so calling it
     * mid-test replaces a table's whole content, as the device-registration test does.
     */
    private void write(String table, String json) throws Exception {
        Files.write(data.resolve(table + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a table back after a sync so assertions see what the server stored; it throws if the
     * table file was never created.
     */
    private JSONArray table(String table) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(data.resolve(table + ".json")), StandardCharsets.UTF_8));
    }

    /**
     * Closes the cursor after reading its count, so assertions can pass a fresh query straight in
     * without leaving cursors open.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @After
    public void stop() {
        if (backend != null)
            backend.stop();
    }

    @Test
    public void referenceSitesAndBuildingsFillTheirTables() throws Exception {
        // Sites 1 and 2 each have a building (10 and 20), and each building has a level (100 and
        // 200); only level 100 has a room. This lets the assertions tell which rows the
        // default-site filter keeps.
        start("LU_AssetCondition", "[{\"AssetConditionID\":1,\"AssetConditionDesc\":\"Good\",\"RecordVersion\":4}]",
                "Site", "[{\"SiteID\":1,\"SiteName\":\"Depot\",\"Address\":\"1 Main St\"},{\"SiteID\":2,\"SiteName\":\"Yard\",\"Address\":\"2 Side St\"}]",
                "SiteBuilding", """
                        [{"SiteBuildingID":10,"SiteID":1,"BuildingName":"Office","Address":"North wing","AlarmPresent":false},
                         {"SiteBuildingID":20,"SiteID":2,"BuildingName":"Shed","AlarmPresent":true}]""",
                "SiteBuildingLevel", "[{\"SiteBuildingLevelID\":100,\"SiteBuildingID\":10,\"LevelDesc\":\"Ground\"},{\"SiteBuildingLevelID\":200,\"SiteBuildingID\":20,\"LevelDesc\":\"Roof\"}]",
                "SiteBuildingLevelRoom", "[{\"SiteBuildingLevelRoomID\":1000,\"SiteBuildingLevelID\":100,\"RoomDesc\":\"Kitchen\"}]");

        // The order matters: asset conditions and sites come first, and DefaultSiteID is then set
        // before the building, level and room syncs, which the assertions expect to keep only site
        // 1's rows.
        assertTrue(new SyncAssetCondition().execute(handler));
        assertTrue(new SyncSite().execute(handler));
        Database.getInstance().setting().setSetting("DefaultSiteID", 1);
        assertTrue(new SyncBuilding().execute(handler));
        assertTrue(new SyncBuildingLevel().execute(handler));
        assertTrue(new SyncBuildingLevelRoom().execute(handler));

        assertEquals(1, count(Database.getInstance().assetcondition().getAll()));
        // The RecordVersion 4 from the single condition row is expected to be stored as that
        // table's sync point.
        assertEquals(4, Database.getInstance().assetcondition().getRecordVersion());
        // Site 2 is found by name, so the site sync keeps every site regardless of DefaultSiteID.
        assertEquals("Yard", Database.getInstance().site().getSiteName(2));
        assertEquals("Office", Database.getInstance().building().getBuildingName(10));
        // Building 20 belongs to site 2, so it is not stored and its name comes back as the empty
        // string.
        assertEquals("", Database.getInstance().building().getBuildingName(20));
        // Only level 100 hangs off the kept building 10; level 200 under building 20 is dropped,
        // leaving one row. The single room 1000 sits under level 100 and is kept.
        assertEquals(1, count(Database.getInstance().level().getAll()));
        assertEquals(1, count(Database.getInstance().room().getAll()));
    }

    @Test
    public void xmlAssetDownloadFillsAssetAndReading() throws Exception {
        // Asset 5 is at site 1 and asset 6 at site 2, and only asset 5 has a reading (50) with one
        // value (70), so the site filter decides both the asset and the reading counts.
        start("Asset", """
                        [{"AssetID":5,"AssetName":"Pump","SiteID":1,"AssetConditionID":2,"InstallationDate":"2020-01-02T00:00:00","Barcode":null,"RecordVersion":1},
                         {"AssetID":6,"AssetName":"Fan","SiteID":2,"RecordVersion":2}]""",
                "AssetReading", "[{\"AssetReadingID\":50,\"AssetID\":5,\"ReadingTypeID\":1}]",
                "AssetReadingValue", "[{\"AssetReadingValueID\":70,\"AssetReadingID\":50,\"ReadingDate\":\"2024-03-01T10:00:00\",\"ReadingValue\":12.5}]");
        // The asset sync reads DefaultSiteID, so it is set before execute.
        Database.getInstance().setting().setSetting("DefaultSiteID", 1);

        assertTrue(new SyncAsset().execute(handler));

        // getPrimaryID maps a server AssetID to the local row id; 0 means no local row was
        // created.
        int local = Database.getInstance().asset().getPrimaryID(5);
        assertNotEquals(0, local);
        // Asset 6 is at site 2, so it is filtered out.
        assertEquals(0, Database.getInstance().asset().getPrimaryID(6));
        Cursor asset = Database.getInstance().asset().getAsset(local);
        // The column is read under the name AssetConidtionID as the local table spells it.
        assertEquals(2, asset.getInt(asset.getColumnIndex("AssetConidtionID")));
        // The server's ISO "T" timestamp is stored with a space instead, so "2020-01-02T00:00:00"
        // becomes "2020-01-02 00:00:00".
        assertEquals("2020-01-02 00:00:00", asset.getString(asset.getColumnIndex("InstallationDate")));
        asset.close();
        // getByAssetID is called with the server AssetID 5, not the local row id.
        assertEquals(1, count(Database.getInstance().assetreading().getByAssetID(5)));
    }

    @Test
    public void jobDownloadFillsJobAndChildren() throws Exception {
        // The Users row ties user 1 to contact 11. Of the four jobs, only 40 is at site 1, issued
        // to contact 11 and not tied to a survey location; the labour, comment, asset, defect and
        // field rows are attached to it.
        start("Users", "[{\"UserID\":1,\"Username\":\"tom\",\"Password\":\"pw\",\"CompanyContactID\":11}]",
                "Asset", "[{\"AssetID\":5,\"AssetName\":\"Pump\",\"SiteID\":1,\"Scheduled\":false}]",
                "Job", """
                        [{"JobID":40,"JobDesc":"Fix pump","SiteID":1,"BuildingSiteID":10,"IssuedToContactID":11,"RequiredDate":"2024-06-01T00:00:00"},
                         {"JobID":41,"JobDesc":"Other site","SiteID":2,"IssuedToContactID":11},
                         {"JobID":42,"JobDesc":"Other technician","SiteID":1,"IssuedToContactID":12},
                         {"JobID":43,"JobDesc":"Survey","SiteID":1,"IssuedToContactID":11,"SurveyScheduleLocationID":44}]""",
                "JobLabour", "[{\"JobLabourID\":1,\"JobID\":40,\"CompanyContactID\":11,\"LabourDate\":\"2024-05-01T08:00:00\",\"LabourHours\":2.5}]",
                "JobComment", "[{\"JobCommentID\":1,\"JobID\":40,\"CompanyContactID\":11,\"CommentDate\":\"2024-05-01T08:00:00\",\"Comment\":\"Seal worn\"}]",
                "JobAsset", "[{\"JobAssetID\":300,\"JobID\":40,\"AssetID\":5,\"Maintained\":false,\"RequiresMoreWork\":true,\"NoAccess\":false}]",
                "JobDefect", "[{\"JobAssetDefectID\":600,\"JobAssetID\":300,\"AssetID\":5,\"JobID\":40,\"DefectDesc\":\"Leak\",\"ChargeRequired\":false,\"PermitRequired\":false}]",
                "JobField", "[{\"JobID\":40,\"JobTypeFieldID\":2,\"Value\":\"A\"},{\"JobID\":42,\"JobTypeFieldID\":2,\"Value\":\"B\"}]");

        // The constructor's three arguments are the values that run a job download for user 1.
        assertTrue(new SyncJob(1, 1, true).execute(handler));

        int local = Database.getInstance().job().getPrimaryID(40);
        assertNotEquals(0, local);
        assertEquals(0, Database.getInstance().job().getPrimaryID(41));
        // Job 41 is at site 2 and job 42 is issued to contact 12, so neither is stored.
        assertEquals(0, Database.getInstance().job().getPrimaryID(42));
        assertEquals("a survey job waits for the survey sync", 0, Database.getInstance().job().getPrimaryID(43));
        // The server's BuildingSiteID 10 is what getBuildingID returns for job 40.
        assertEquals(10, Database.getInstance().job().getBuildingID(40));
        assertEquals(1, count(Database.getInstance().jobLabour().getAll()));
        // Job assets are keyed by the local job row, so the server JobID 40 is translated to local
        // on the way in, and getJobID(300) returns that local id.
        assertEquals(1, count(Database.getInstance().jobAsset().getByJobID(local)));
        assertEquals(local, Database.getInstance().jobAsset().getJobID(300));
        // getDefectByJobID takes the server JobID 40, unlike the job asset and job field queries,
        // which take the local id.
        assertEquals(1, count(Database.getInstance().jobDefect().getDefectByJobID(40)));
        // The field row for job 42 is not stored, because job 42 itself was dropped.
        assertEquals(1, count(Database.getInstance().jobField().getByJobID(local)));
    }

    @Test
    public void jobUploadArrivesWithServerIdsAndLocalRowsGo() throws Exception {
        // The server already holds job 40, so the uploaded job is expected to be given id 41 and
        // to sit at index 1 of the Job table.
        start("Job", "[{\"JobID\":40,\"JobDesc\":\"Older job\",\"SiteID\":1}]");
        Database db = Database.getInstance();
        ContentValues contact = new ContentValues();
        // Contact 11 is the contact that the labour and comment rows below refer to.
        contact.put("_id", 11);
        contact.put("CompanyID", 1);
        contact.put("ContactName", "Tom");
        db.contact().create(contact);
        ContentValues asset = new ContentValues();
        asset.put("AssetID", 5);
        asset.put("AssetName", "Pump");
        // createAsset returns the local row id, and the job stores that; the server is expected to
        // receive AssetID 5, so the upload must translate local asset rows back to server ids.
        long assetRow = db.asset().createAsset(asset);
        ContentValues job = new ContentValues();
        job.put("JobDesc", "Leaking tap");
        job.put("SiteID", 1);
        job.put("AssetID", assetRow);
        // Upload 1 marks the job as one to send.
        job.put("Upload", 1);
        int jobRow = (int) db.job().createJob(job);
        db.jobLabour().create(jobRow, 11, 2.5f, new Date());
        // The embedded quotes check that text survives JSON encoding on the way to the server.
        db.jobComment().create(jobRow, 11, "Replaced the \"washer\"");
        ContentValues jobAsset = new ContentValues();
        // The job asset's _id 300 is the JobAssetID the defect refers to, and the server is
        // expected to get 300 unchanged.
        jobAsset.put("_id", 300);
        jobAsset.put("JobID", jobRow);
        jobAsset.put("AssetID", 5);
        jobAsset.put("Maintained", 1);
        db.jobAsset().createFromContent(jobAsset);
        ContentValues defect = new ContentValues();
        defect.put("JobAssetID", 300);
        defect.put("AssetID", 5);
        defect.put("DefectDesc", "Cracked pipe");
        defect.put("ChargeRequired", 0);
        defect.put("PermitRequired", 0);
        int defectRow = (int) db.jobDefect().createFromContent(defect);
        // The photo's four bytes must reach the server's files folder byte for byte.
        File photo = folder.newFile("crack.jpg");
        byte[] pixels = {1, 2, 3, 4};
        Files.write(photo.toPath(), pixels);
        db.jobDefectPhoto().create(defectRow, "crack.jpg", photo.getPath(), 1);

        // This five-argument form is handed the local job row, so only that job is uploaded.
        assertTrue(new SyncJob(0, 0, false, true, jobRow).execute(handler));

        // Index 1 because the preloaded job 40 stays at index 0.
        JSONObject sent = table("Job").getJSONObject(1);
        assertEquals(41, sent.getInt("JobID"));
        assertEquals(5, sent.getInt("AssetID"));
        assertEquals(41, table("JobLabour").getJSONObject(0).getInt("JobID"));
        JSONObject comment = table("JobComment").getJSONObject(0);
        assertEquals(41, comment.getInt("JobID"));
        assertEquals("Replaced the \"washer\"", comment.getString("Comment"));
        assertEquals(41, table("JobAsset").getJSONObject(0).getInt("JobID"));
        JSONObject defectSent = table("JobDefect").getJSONObject(0);
        assertEquals(41, defectSent.getInt("JobID"));
        assertEquals(300, defectSent.getInt("JobAssetID"));
        JSONObject document = table("Document").getJSONObject(0);
        // The document is linked to the defect id the server assigned, not to the local defectRow.
        assertEquals(defectSent.getInt("JobAssetDefectID"), document.getInt("JobAssetDefectID"));
        // The document name is "Defect-" followed by the photo's file name.
        assertEquals("Defect-crack.jpg", document.getString("DocumentName"));
        // DocumentFile names the stored copy under the server's files folder.
        assertArrayEquals(pixels, Files.readAllBytes(data.resolve("files").resolve(document.getString("DocumentFile"))));

        // After a successful upload the job and every child row are deleted locally.
        assertEquals(0, count(db.job().getJob(jobRow)));
        assertEquals(0, count(db.jobLabour().getAll()));
        assertEquals(0, count(db.jobComment().getAll()));
        assertEquals(0, count(db.jobAsset().getAll()));
        assertEquals(0, count(db.jobDefect().getDefect(defectRow)));
    }

    @Test
    public void surveyAnswerUploadRekeysTheLocalRows() throws Exception {
        // The server already has JobSurveyID 500, so the uploaded answer is expected to be given
        // 501.
        start("JobSurvey", "[{\"JobSurveyID\":500,\"JobID\":70,\"SurveyQuestionID\":8,\"Answer\":\"No\"}]");
        Database db = Database.getInstance();
        db.answertype().create(1, "Text", "text", true, false);
        ContentValues question = new ContentValues();
        // Question 9's ReferenceNo "1.2" ends up in the photo's document name.
        question.put("_id", 9);
        question.put("Question", "Roof sound?");
        question.put("AnswerTypeID", 1);
        question.put("ReferenceNo", "1.2");
        db.question().createQuestion(question);
        ContentValues job = new ContentValues();
        job.put("JobID", 70);
        job.put("JobDesc", "Roof survey");
        job.put("SurveyScheduleLocationID", 3);
        db.job().createJob(job);
        ContentValues answer = new ContentValues();
        // The answer starts with the local key -1, and the photo and the defect below are created
        // under that same -1.
        answer.put("_id", -1);
        answer.put("JobID", 70);
        answer.put("SurveyQuestionID", 9);
        answer.put("Answer", "Yes");
        answer.put("EnteredDate", "2024-05-01 09:00:00");
        db.jobsurvey().createSurvey(answer);
        File photo = folder.newFile("roof.jpg");
        db.surveyphoto().create(-1, photo.getPath(), 1);
        // The defect refers to answer -1 and question 9.
        db.surveydefect().create(-1, 9, "Loose tile", 3);

        // The task is given server JobID 70, the job the answer belongs to.
        assertTrue(new SyncSurveyUploadJobSurvey(70).execute(handler));

        // The photo and the defect are found under the new id only once they were re-keyed
        JSONObject sent = table("JobSurvey").getJSONObject(1);
        assertEquals(501, sent.getInt("JobSurveyID"));
        assertEquals("Yes", sent.getString("Answer"));
        assertEquals(501, table("Document").getJSONObject(0).getInt("JobSurveyID"));
        // The name is built as "JobSurvey" + new id + "-Question" + ReferenceNo + "-" + file name,
        // giving JobSurvey501-Question1.2-roof.jpg.
        assertEquals("JobSurvey501-Question1.2-roof.jpg", table("Document").getJSONObject(0).getString("DocumentName"));
        JSONObject defect = table("JobSurveyDefect").getJSONObject(0);
        assertEquals(501, defect.getInt("JobSurveyID"));
        // The defect carries the answer's JobID 70 along with its new JobSurveyID.
        assertEquals(70, defect.getInt("JobID"));
    }

    /** Deletions need not come in version order, so a cancelled run keeps its old sync point. */
    @Test
    public void aCancelledDeletionSyncAsksForTheSameDeletionsAgain() throws Exception {
        // Record versions arrive as 5 then 3, out of order.
        start("DeletedRecord", """
                [{"TableName":"SafetyCheckQuestion","RecordID":1,"RecordVersion":5},
                 {"TableName":"SafetyCheckQuestion","RecordID":2,"RecordVersion":3}]""");
        SyncDeletedRecord task = new SyncDeletedRecord();
        // Intercepts every message the task sends, and cancels the task on the first one whose
        // what is 1, just before that message is queued.
        Handler cancelAfterTheFirst = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                if (message.what == 1)
                    task.cancel();
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };

        // The result is ignored; the point is the stored setting after the cancel.
        task.execute(cancelAfterTheFirst);
        // The cancelled run leaves DeletedRecordVersion at its default of 0, even though it may
        // already have handled the version 5 row.
        assertEquals(0, Database.getInstance().setting().getInt("DeletedRecordVersion", 0));
        assertTrue(new SyncDeletedRecord().execute(handler));
        // A full run stores the highest version, 5, not the last row's 3.
        assertEquals(5, Database.getInstance().setting().getInt("DeletedRecordVersion", 0));
    }

    @Test
    public void wrongPasswordAndUnregisteredDeviceAreRefused() throws Exception {
        // The only registered device code belongs to some other device, so this device starts out
        // unregistered.
        start("Users", "[{\"UserID\":1,\"Username\":\"tom\",\"Password\":\"secret\",\"ContactName\":\"Tom\",\"CompanyContactID\":11}]",
                "Devices", "[{\"DeviceCode\":\"OTHER001\"}]");
        WebService webService = new WebService();

        // authenticateUser returns a JSON string with Success 0 or 1; a refusal must carry a
        // non-empty ErrorMessage.
        JSONObject refused = new JSONObject(webService.authenticateUser("tom", "wrong"));
        assertEquals(0, refused.getInt("Success"));
        assertFalse(refused.getString("ErrorMessage").isEmpty());
        JSONObject signedIn = new JSONObject(webService.authenticateUser("tom", "secret"));
        assertEquals(1, signedIn.getInt("Success"));
        // A successful sign-in returns the user's CompanyContactID from the Users row.
        assertEquals(11, signedIn.getInt("CompanyContactID"));

        assertFalse(webService.checkDeviceRegistered());
        // The Devices table is rewritten with this device's own ID, and the test expects the
        // server to see the new file without a restart.
        write("Devices", "[{\"DeviceCode\":\"" + ApplicationLibrary.getInstance().getDeviceID() + "\"}]");
        assertTrue(webService.checkDeviceRegistered());
    }

    @Test
    public void serverThatDoesNotAnswerFailsTheTask() throws Exception {
        start("Company", "[{\"CompanyID\":1,\"CompanyName\":\"Acme\",\"IsClient\":true,\"IsSupplier\":false,\"IsManufacturer\":false,\"IsActive\":true,\"RecordVersion\":1}]");
        // The backend is stopped before the task runs, so nothing answers its request.
        backend.stop();

        // The company sync must report failure by returning false rather than throwing.
        assertFalse(new SyncCompany().execute(handler));
    }
}
