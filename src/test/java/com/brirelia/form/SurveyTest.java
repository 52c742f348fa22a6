/*
 * Exercises the survey screens end to end under Robolectric. Each test seeds local job, question,
 * answer and defect rows through the Database helpers below, or server tables through
 * ServerRun.write, then clicks through the screens and checks stored answers, started intents and
 * what reached the server. Screens hand off through started activities, so tests pull the next
 * started intent from the Robolectric shadow and run it themselves: SyncForm through runSync,
 * DefectForm by building it from that intent. Results go back through receiveResult. Work posted
 * to the main looper is flushed with idle or waited out with waitForQuestion.
 */
package com.brirelia.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brirelia.CameraView;
import com.brirelia.R;
import com.brirelia.SketchView;
import com.brirelia.database.Database;
import com.brirelia.sync.SyncSurveyDefectCostCategory;
import com.brirelia.sync.SyncSurveyDefectCostItem;
import com.brirelia.widget.CustomCostPicker;

import org.json.JSONArray;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The SURVEY tile's screens (SurveyJob, SurveyForm, DefectForm) driven as a user
 * would, against the backend stand-in with each test's own data; SurveyList, which nothing
 * starts, is opened directly.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    /**
     * Holds the server's backend folder and the picture files the tests create; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerRun server;

    /**
     * Shorthand for the shared Database instance that every helper writes through.
     */
    private static Database db() {
        return Database.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        // The server starts from a fresh backend folder, and tests add tables with server.write
        // before they sync.
        server = new ServerRun(folder.newFolder("backend").toPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- local survey data, stored as the survey syncs store it ----

    private void surveyJob(int jobID, int jobTypeID) {
        // Only the job id and job type vary; every job points at site 1, building 10, schedule
        // location 3, survey 1 and cost set 1, which the drill-down and DefectForm tests rely on.
        ContentValues v = new ContentValues();
        v.put("JobID", jobID);
        v.put("JobDesc", "Roof survey");
        v.put("JobTypeID", jobTypeID);
        v.put("SiteID", 1);
        v.put("SiteBuildingID", 10);
        v.put("SurveyScheduleLocationID", 3);
        v.put("SurveyID", 1);
        v.put("SurveyDefectCostID", 1);
        db().job().createJob(v);
    }

    /**
     * A question with an answer type of its own (same id) of that control type and, unless
     * jobSurveyID is 0, its JobSurvey row of job 70.
     */
    private void question(int id, String ref, String controlType, Integer parentID, int level, String order, int jobSurveyID) {
        // The answer type shares the question's id and is named after its control type, so each
        // question gets a control of its own.
        db().answertype().create(id, controlType, controlType, true, true);
        ContentValues q = new ContentValues();
        q.put("_id", id);
        q.put("Question", "Question " + ref);
        q.put("AnswerTypeID", id);
        q.put("MaxValue", 5);
        q.put("ReferenceNo", ref);
        q.put("QuestionLevel", level);
        q.put("OrderIndexStr", order);
        q.put("ParentID", parentID);
        q.put("Explanation", "");
        db().question().createQuestion(q);
        // A jobSurveyID of 0 leaves the question without a JobSurvey row, as the test does for the
        // child question 6.1.
        if (jobSurveyID != 0) {
            ContentValues s = new ContentValues();
            s.put("_id", jobSurveyID);
            s.put("JobID", 70);
            s.put("SurveyQuestionID", id);
            db().jobsurvey().createSurvey(s);
        }
    }

    /**
     * OrderIndex equals the answer's id, so answers list in id order; next is the question the
     * answer jumps to, or null to carry on in order.
     */
    private void answer(int id, int questionID, String desc, boolean defectRequired, Integer next) {
        ContentValues a = new ContentValues();
        a.put("_id", id);
        a.put("SurveyQuestionID", questionID);
        a.put("SurveyAnswerDesc", desc);
        a.put("DefectRequired", defectRequired ? 1 : 0);
        a.put("NextQuestionID", next);
        a.put("OrderIndex", id);
        db().questionanswer().createAnswer(a);
    }

    /**
     * Reads the saved Answer text of one JobSurvey row as the screens stored it; the row must
     * exist.
     */
    private String answerOf(int jobSurveyID) {
        Cursor c = db().jobsurvey().getByJobSurvey(jobSurveyID);
        String answer = c.getString(c.getColumnIndex("Answer"));
        c.close();
        return answer;
    }

    /**
     * Returns the row count and closes the cursor, so callers can pass a query in directly.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // ---- user steps ----

    private static void idle() {
        // Runs everything queued on the paused main looper right now, such as work that a click
        // has posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String reference(Activity form) {
        return ((TextView) form.findViewById(R.id.reference)).getText().toString();
    }

    /** Waits for an automatic move to the next question (SurveyForm waits 500 ms on a timer). */
    private static void waitForQuestion(Activity form, String reference) {
        // Polls with ServerRun.await until the reference field shows the given question.
        ServerRun.await(() -> reference(form).equals(reference));
    }

    private static SurveyForm openSurvey() {
        // Opens SurveyForm on job 70, the job all survey fixtures belong to, with the id passed as
        // a long extra.
        return Robolectric.buildActivity(SurveyForm.class, new Intent().putExtra("JobID", 70L)).setup().get();
    }

    /** The toolbar holds sketch, camera and upload, in that order. */
    private static void completeAndSend(SurveyForm form) {
        ((LinearLayout) form.findViewById(R.id.toolbar)).getChildAt(2).performClick();
        // idle lets the click's posted work finish before the test looks for an alert or a started
        // SyncForm.
        idle();
    }

    private static void chooseRadio(Activity form, String text) {
        // A list question's answers appear as children of answerlist; the one with the given text
        // is clicked, and the looper is run so the choice takes effect.
        RadioGroup group = form.findViewById(R.id.answerlist);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().equals(text)) {
                group.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Reached only when no child has that text, which fails the test with the missing label.
        throw new AssertionError("no answer " + text);
    }

    /** Hands the screen a picture as CameraView would for the request it started. */
    private void takePicture(Activity screen, String name) throws Exception {
        // Takes the camera request the screen started, which must target CameraView.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CameraView.class.getName(), camera.intent.getComponent().getClassName());
        File photo = new File(folder.getRoot(), name);
        // A three-byte file in the test folder serves as the picture; the screen receives only its
        // path, under filename.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", photo.getPath()));
    }

    /** Runs SyncForm as the screen started it and returns the result it finished with. */
    private static int runSync(Intent request) {
        // The log view's text is the failure message, so a sync that stays open shows why.
        SyncForm sync = ServerRun.sync(request);
        assertTrue(((TextView) sync.findViewById(R.id.log)).getText().toString(), sync.isFinishing());
        return shadowOf(sync).getResultCode();
    }

    // ---- SurveyJob ----

    @Test
    public void syncedSurveyJobsWarnOfAsbestosBeforeTheSurvey() throws Exception {
        // Server data for one survey sync: job 70 on building 11, a text answer type, question 1
        // and its JobSurvey row 500.
        server.write("Job", "[{\"JobID\":70,\"JobTypeID\":2,\"JobStatusID\":1,\"JobDesc\":\"Roof survey\",\"SiteID\":1,"
                + "\"SiteBuildingID\":11,\"SurveyScheduleLocationID\":3,\"SurveyID\":1}]");
        server.write("LU_SurveyAnswerType", "[{\"SurveyAnswerTypeID\":1,\"SurveyAnswerTypeDesc\":\"Text\",\"ControlType\":\"text\","
                + "\"Photo\":true,\"Sketch\":false}]");
        server.write("SurveyQuestion", "[{\"SurveyQuestionID\":1,\"SurveyID\":1,\"Question\":\"Roof sound?\",\"AnswerTypeID\":1,"
                + "\"MaxValue\":0,\"ReferenceNo\":\"1\",\"OrderIndex\":1,\"QuestionLevel\":1,\"OrderIndexStr\":\"001\"}]");
        server.write("JobSurvey", "[{\"JobSurveyID\":500,\"JobID\":70,\"SurveyQuestionID\":1}]");
        // Building 11, the job's SiteBuildingID, is flagged for asbestos locally, and that flag
        // makes the warning appear when the job is opened.
        ContentValues building = new ContentValues();
        building.put("_id", 11);
        building.put("SiteID", 1);
        building.put("BuildingName", "Plant Room");
        building.put("Asbestos", 1);
        db().building().createFromContent(building);
        SurveyJob screen = Robolectric.buildActivity(SurveyJob.class).setup().get();
        ListView jobs = screen.getListView();
        // Nothing is listed before the sync brings job 70 down.
        assertEquals(0, jobs.getCount());

        ((LinearLayout) screen.findViewById(R.id.toolbar)).getChildAt(0).performClick();   // Sync
        // The first toolbar button starts SyncForm with SyncSurvey set; the test runs it and then
        // hands SurveyJob the result so it reloads its list.
        Intent sync = shadowOf(screen).getNextStartedActivity();
        assertTrue(sync.getBooleanExtra("SyncSurvey", false));
        assertEquals(Activity.RESULT_OK, runSync(sync));
        shadowOf(screen).receiveResult(sync, Activity.RESULT_OK, null);
        assertEquals(1, jobs.getCount());
        // The sync also stores the job's single JobSurvey row.
        assertEquals(1, count(db().jobsurvey().getQuestionByJobID(70)));

        // Opening the job shows the asbestos dialog before any survey.
        shadowOf(jobs).performItemClick(0);
        Dialog warning = ShadowDialog.getLatestDialog();
        // The building button opens BuildingForm on building 11, with Menu set to Document.
        warning.findViewById(R.id.btn_building).performClick();
        Intent documents = shadowOf(screen).getNextStartedActivity();
        assertEquals(BuildingForm.class.getName(), documents.getComponent().getClassName());
        assertEquals(11L, documents.getLongExtra("_id", 0));
        assertEquals("Document", documents.getStringExtra("Menu"));
        // Closing the warning goes on to SurveyForm for job 70, passed as a long.
        warning.findViewById(R.id.btn_close).performClick();
        Intent survey = shadowOf(screen).getNextStartedActivity();
        assertEquals(SurveyForm.class.getName(), survey.getComponent().getClassName());
        assertEquals(70L, survey.getLongExtra("JobID", 0));
    }

    @Test
    public void surveyJobsDrillDownFilterPassTheSafetyCheckAndDelete() {
        // Job type 1 carries safety check 4, so opening one of its jobs first asks for that check.
        ContentValues type = new ContentValues();
        type.put("_id", 1);
        type.put("JobTypeDesc", "Roof survey");
        type.put("SafetyCheckID", 4);
        db().jobtype().createFromContentValue(type);
        // Site 1 with building 10 matches surveyJob's SiteID and SiteBuildingID, giving the
        // drill-down something to show.
        db().site().create(1, "Head Office", "10 George Street", true);
        db().building().create(10, 1, "Main Building");
        // The technician is set to 11, to whom job 70 is not issued, for the my-survey filter.
        db().setting().setSetting("TechnicianID", 11);
        surveyJob(70, 1);
        question(1, "1", "text", null, 1, "001", 101);
        // Local primary key of job 70; the safety check and the context menu carry this key
        // instead of the job id 70.
        int local = db().job().getPrimaryID(70);
        SurveyJob screen = Robolectric.buildActivity(SurveyJob.class).setup().get();
        ListView jobs = screen.getListView();
        ListView places = screen.findViewById(R.id.sitelist);

        // Picking the site narrows the side list to its building and the job list to its jobs, and
        // shows a title and a back button.
        places.performItemClick(null, 0, 1);                                       // Head Office
        assertEquals("Head Office", ((TextView) screen.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.navigation_back).getVisibility());
        assertEquals(1, places.getCount());                                        // its Main Building
        assertEquals(1, jobs.getCount());
        ((CheckBox) screen.findViewById(R.id.showmysurvey_cb)).setChecked(true);    // not issued to 11
        assertEquals(0, jobs.getCount());
        ((CheckBox) screen.findViewById(R.id.showmysurvey_cb)).setChecked(false);

        // Because the job type has a safety check, the job opens SafetyCheckForm for a result,
        // carrying the local key and check id 4.
        shadowOf(jobs).performItemClick(0);
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SafetyCheckForm.class.getName(), check.intent.getComponent().getClassName());
        assertEquals(local, check.intent.getLongExtra("Job_id", 0));
        assertEquals(4, check.intent.getIntExtra("SafetyCheckID", 0));
        // A RESULT_OK from the check carrying the local key leads on to SurveyForm with job id 70.
        shadowOf(screen).receiveResult(check.intent, Activity.RESULT_OK, new Intent().putExtra("_id", local));
        assertEquals(70L, shadowOf(screen).getNextStartedActivity().getLongExtra("JobID", 0));

        // A built row serves as the menu target; the context menu info carries position 0 and the
        // local key as its id.
        View row = jobs.getAdapter().getView(0, null, jobs);
        // Choosing Menu.FIRST removes the job locally together with its JobSurvey rows, and the
        // list empties.
        screen.onContextItemSelected(new RoboMenuItem(Menu.FIRST) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, local);
            }
        });
        assertEquals(0, jobs.getCount());
        assertEquals(0, db().job().getPrimaryID(70));
        assertEquals(0, count(db().jobsurvey().getQuestionByJobID(70)));
    }

    // ---- SurveyForm ----

    @Test
    public void surveyIsAnsweredOneQuestionAtATimeWithEveryControlType() throws Exception {
        // One question per control type, each with its own JobSurvey row from 101 to 107; 6.1 is a
        // child of 6 with no row, and question 7 offers Yes and No.
        surveyJob(70, 2);
        question(1, "1", "text", null, 1, "001", 101);
        question(2, "2", "number", null, 1, "002", 102);
        question(3, "3", "rating", null, 1, "003", 103);
        question(4, "4", "date", null, 1, "004", 104);
        question(5, "5", "time", null, 1, "005", 105);
        question(6, "6", "dynamic", null, 1, "006", 106);
        question(61, "6.1", "text", 6, 2, "006?", 0);
        question(7, "7", "list", null, 1, "007", 107);
        answer(71, 7, "Yes", false, null);
        answer(72, 7, "No", false, null);
        SurveyForm form = openSurvey();
        // For this fixture the title is the job description followed by an empty bracket pair.
        assertEquals("Roof survey ( )", ((TextView) form.findViewById(R.id.surveytitle)).getText().toString());
        assertEquals("1", reference(form));

        ((EditText) form.findViewById(R.id.textedit)).setText("Sound");
        // Text, number and rating answers move on with the next button, and the reference field
        // shows which question is current.
        form.findViewById(R.id.btn_next).performClick();
        assertEquals("2", reference(form));
        ((EditText) form.findViewById(R.id.numberedit)).setText("12");
        form.findViewById(R.id.btn_next).performClick();
        ((RatingBar) form.findViewById(R.id.rating)).setRating(4);
        form.findViewById(R.id.btn_next).performClick();

        assertEquals("4", reference(form));
        // Date and time answers advance by themselves once the dialog's OK is pressed, so the test
        // waits for the reference instead of pressing next.
        form.findViewById(R.id.datepicker).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 4 is May and the saved answer is 06/05/2024.
        date.updateDate(2024, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForQuestion(form, "5");
        form.findViewById(R.id.timepicker).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 is stored in twelve-hour form, as 02:30 PM.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForQuestion(form, "6");

        ((EditText) form.findViewById(R.id.numberedit)).setText("2");   // two sets of 6.1
        // Entering 2 in the dynamic question asks for two sets of its child, 6.1.
        form.findViewById(R.id.btn_next).performClick();
        assertEquals("7", reference(form));
        // Seven top-level questions plus one menu row for each of the two sets gives 9.
        assertEquals(9, form.<ListView>findViewById(R.id.surveymenu).getCount());  // with a row per set
        // Choosing an answer on the last question also advances, wrapping round to question 1.
        chooseRadio(form, "No");
        waitForQuestion(form, "1");                                      // past the last one

        assertEquals("Sound", answerOf(101));
        assertEquals("12", answerOf(102));
        // The float rating 4 is saved as 4.0; further down, the list answer is saved as the chosen
        // answer's id, 72, not its text.
        assertEquals("4.0", answerOf(103));
        assertEquals("06/05/2024", answerOf(104));
        assertEquals("02:30 PM", answerOf(105));
        assertEquals("2", answerOf(106));
        assertEquals("72", answerOf(107));
        // Every seeded JobSurvey id is positive, so a lowest id of -2 can only come from rows the
        // form added while answering.
        assertEquals(2, db().jobsurvey().getMinID() * -1);
    }
    @Test
    public void anUnansweredShownQuestionBlocksCompletion() {
        // Two text questions, of which only the first is answered before completing.
        surveyJob(70, 2);
        question(1, "1", "text", null, 1, "001", 101);
        question(2, "2", "text", null, 1, "002", 102);
        SurveyForm form = openSurvey();
        ((EditText) form.findViewById(R.id.textedit)).setText("Sound");
        // Completing with question 2 empty must raise an alert that names it and must start
        // nothing.
        completeAndSend(form);

        String warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(warning, warning.contains("- 2"));
        assertFalse(warning, warning.contains("- 1"));
        assertNull(shadowOf(form).getNextStartedActivity());
        // The answer already typed is kept, but the job gets no CompletedDate.
        assertEquals("Sound", answerOf(101));
        Cursor job = db().job().getJob(db().job().getPrimaryID(70));
        assertTrue(job.isNull(job.getColumnIndex("CompletedDate")));
        job.close();
    }

    @Test
    public void aBranchingAnswerSkipsToItsNextQuestion() throws Exception {
        // Answer Yes of question 1 jumps to question 3, while No carries on in order.
        surveyJob(70, 2);
        question(1, "1", "list", null, 1, "001", 101);
        question(2, "2", "text", null, 1, "002", 102);
        question(3, "3", "text", null, 1, "003", 103);
        answer(11, 1, "Yes", false, 3);
        answer(12, 1, "No", false, null);
        SurveyForm form = openSurvey();
        ListView menu = form.findViewById(R.id.surveymenu);
        // All three questions are listed before any answer is given.
        assertEquals(3, menu.getCount());

        chooseRadio(form, "Yes");
        waitForQuestion(form, "3");
        // After Yes the skipped question 2 leaves the side list, which now has 2 rows.
        assertEquals(2, menu.getCount());
        ((EditText) form.findViewById(R.id.textedit)).setText("Dry");
        completeAndSend(form);                                           // the skipped 2 does not count

        // Completing starts SyncForm for job 70 with SyncSurveyJob set and the job id passed as an
        // int.
        Intent sync = shadowOf(form).getNextStartedActivity();
        assertEquals(SyncForm.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("SyncSurveyJob", false));
        assertEquals(70, sync.getIntExtra("JobID", 0));
    }

    @Test
    public void aCompletedSurveysAnswersPhotosAndDefectsReachTheServer() throws Exception {
        // The server holds job 70 and JobSurvey rows 500 and 501, the same ids the local questions
        // use.
        server.write("Job", "[{\"JobID\":70,\"JobDesc\":\"Roof survey\",\"SiteID\":1,\"SurveyScheduleLocationID\":3,\"SurveyID\":1}]");
        server.write("JobSurvey", "[{\"JobSurveyID\":500,\"JobID\":70,\"SurveyQuestionID\":1},{\"JobSurveyID\":501,\"JobID\":70,\"SurveyQuestionID\":2}]");
        surveyJob(70, 2);
        question(1, "1", "list", null, 1, "001", 500);
        question(2, "2", "text", null, 1, "002", 501);
        answer(11, 1, "Yes", false, null);
        // Only No requires a defect, and defect 21 is the one listed for question 1.
        answer(12, 1, "No", true, null);
        ContentValues defect = new ContentValues();
        defect.put("_id", 21);
        defect.put("SurveyQuestionID", 1);
        defect.put("DefectDesc", "Roof leak");
        db().questiondefect().createDefect(defect);
        SurveyForm form = openSurvey();

        // The No answer raises a list of question 1's defects; picking the first and pressing OK
        // starts DefectForm for a result.
        chooseRadio(form, "No");                                         // this answer needs a defect
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(0);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult defectForm = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(DefectForm.class.getName(), defectForm.intent.getComponent().getClassName());
        // DefectForm is built from the exact intent SurveyForm started, given a photo, completed
        // and torn down before its result reaches SurveyForm.
        ActivityController<DefectForm> defectScreen = Robolectric.buildActivity(DefectForm.class, defectForm.intent).setup();
        defectScreen.get().findViewById(R.id.btn_camera).performClick();
        takePicture(defectScreen.get(), "leak.jpg");
        defectScreen.get().findViewById(R.id.btn_complete).performClick();
        defectScreen.pause().stop().destroy();
        // The result makes SurveyForm's defect list show the one defect.
        shadowOf(form).receiveResult(defectForm.intent, Activity.RESULT_OK, null);
        assertEquals(1, form.<ListView>findViewById(R.id.defect_list).getCount());

        // The second question gets a text answer and a photo through the toolbar's second button,
        // the camera.
        form.findViewById(R.id.btn_next).performClick();
        ((EditText) form.findViewById(R.id.textedit)).setText("Blocked");
        ((LinearLayout) form.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        takePicture(form, "gutter.jpg");
        completeAndSend(form);
        Intent sync = shadowOf(form).getNextStartedActivity();
        // The sync must finish with RESULT_OK, and feeding that result back makes SurveyForm
        // finish.
        assertEquals(Activity.RESULT_OK, runSync(sync));
        shadowOf(form).receiveResult(sync, Activity.RESULT_OK, null);
        assertTrue(form.isFinishing());

        // Server rows arrive in question order: No for row 500 and Blocked for row 501.
        JSONArray answers = server.table("JobSurvey");
        assertEquals("No", answers.getJSONObject(0).getString("Answer"));
        assertEquals("Blocked", answers.getJSONObject(1).getString("Answer"));
        JSONObject sentDefect = server.table("JobSurveyDefect").getJSONObject(0);
        assertEquals(500, sentDefect.getInt("JobSurveyID"));
        assertEquals("Roof leak", sentDefect.getString("DefectDesc").trim());
        JSONArray documents = server.table("Document");
        assertEquals(2, documents.length());
        // The defect's photo is the first document and carries the defect's JobSurveyDefectID.
        assertEquals(sentDefect.getInt("JobSurveyDefectID"), documents.getJSONObject(0).getInt("JobSurveyDefectID"));
        // The question photo's name joins the JobSurvey id, the question id and the file name:
        // JobSurvey501, Question2, gutter.jpg.
        assertEquals("JobSurvey501-Question2-gutter.jpg", documents.getJSONObject(1).getString("DocumentName"));
        assertFalse(server.table("Job").getJSONObject(0).isNull("CompletedDate"));
        // After the upload the job is gone locally, while the server's job has a CompletedDate.
        assertEquals(0, db().job().getPrimaryID(70));
    }
    @Test
    public void aDefectLeftWithoutHoursIsSentAndComesBackWithTheNextSurveySync() throws Exception {
        // The server returns job 70 and its JobSurvey row 500 on the next survey sync.
        server.write("Job", "[{\"JobID\":70,\"JobTypeID\":2,\"JobStatusID\":1,\"JobDesc\":\"Roof survey\",\"SiteID\":1,"
                + "\"SiteBuildingID\":11,\"SurveyScheduleLocationID\":3,\"SurveyID\":1}]");
        server.write("JobSurvey", "[{\"JobSurveyID\":500,\"JobID\":70,\"SurveyQuestionID\":1}]");
        surveyJob(70, 2);
        question(1, "1", "text", null, 1, "001", 500);
        // A local defect on JobSurvey row 500, opened straight in DefectForm with the job id.
        long defect = db().surveydefect().create(500, 1, "Roof leak", 3);
        ActivityController<DefectForm> controller = Robolectric.buildActivity(DefectForm.class,
                new Intent().putExtra("_id", defect).putExtra("JobID", 70L)).setup();
        controller.get().findViewById(R.id.btn_complete).performClick();      // hours, cost and size left empty
        // Paused, not destroyed, before SurveyJob syncs.
        controller.pause();

        SurveyJob screen = Robolectric.buildActivity(SurveyJob.class).setup().get();
        ((LinearLayout) screen.findViewById(R.id.toolbar)).getChildAt(0).performClick();   // Sync
        // The survey sync must send the defect with EstimatedHours null and must still leave it
        // stored locally afterwards.
        assertEquals(Activity.RESULT_OK, runSync(shadowOf(screen).getNextStartedActivity()));
        assertTrue(server.table("JobSurveyDefect").getJSONObject(0).isNull("EstimatedHours"));
        assertEquals("the defect is still shown", 1, count(db().surveydefect().getSurveyDefect(500L)));
    }

    @Test
    public void aQuestionPickedInTheSideListShowsItsPage() {
        // Three text questions; picking row 2 in the side list must jump to question 3 and make
        // its page visible.
        surveyJob(70, 2);
        question(1, "1", "text", null, 1, "001", 101);
        question(2, "2", "text", null, 1, "002", 102);
        question(3, "3", "text", null, 1, "003", 103);
        SurveyForm form = openSurvey();
        ListView menu = form.findViewById(R.id.surveymenu);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);

        assertEquals("3", reference(form));
        assertEquals(View.VISIBLE, form.<ViewFlipper>findViewById(R.id.surveytabview).getCurrentView().getVisibility());
    }

    // ---- SurveyList ----

    /** The open question's row, reused for another question off screen, does not overwrite its answer. */
    @Test
    public void theSurveyListKeepsAnAnswerWhenItsRowIsReusedForAnotherQuestion() {
        // Question 2 already has Dry saved, while question 1 is answered in a row view that is
        // then reused.
        surveyJob(70, 2);
        question(1, "1", "text", null, 1, "001", 101);
        question(2, "2", "text", null, 1, "002", 102);
        question(3, "3", "text", null, 1, "003", 103);
        ContentValues dry = new ContentValues();
        dry.put("Answer", "Dry");
        db().jobsurvey().updateSurvey(102, dry);
        ListView rows = Robolectric.buildActivity(SurveyList.class, new Intent().putExtra("JobID", 70L))
                .setup().get().getListView();
        View first = rows.getAdapter().getView(0, null, rows);
        // Clicking row 0 makes it the open row, and losing focus on its text field saves Sound to
        // row 101.
        rows.performItemClick(first, 0, 0);
        ((EditText) first.findViewById(R.id.textedit)).setText("Sound");
        first.findViewById(R.id.textedit).getOnFocusChangeListener().onFocusChange(first, false);

        // Passing the first view as convertView rebinds it to question 2, as a ListView does while
        // scrolling.
        rows.getAdapter().getView(1, first, rows);                       // scrolled off, now question 2
        // Moving on to row 2 after the rebinding must leave both saved answers as they were.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals("Sound", answerOf(101));
        assertEquals("Dry", answerOf(102));
    }

    // ---- DefectForm ----

    @Test
    public void surveyDefectTakesItsDetailsCostItemTotalAndPhotos() throws Exception {
        // Server cost data: the Labour category and item 5 at 95.0, in cost set 1, which surveyJob
        // uses.
        server.write("LU_SurveyDefectCostCategory", "[{\"SurveyDefectCostCategoryID\":1,\"SurveyDefectCostCategoryDesc\":\"Labour\"}]");
        server.write("LU_SurveyDefectCostItem", "[{\"SurveyDefectCostItemID\":5,\"SurveyDefectCostID\":1,\"CostCategoryID\":1,"
                + "\"CostItemDesc\":\"Roofer, per hour\",\"Cost\":95.0}]");
        // Both sync classes run directly with a main-looper handler and must report success,
        // filling the local cost tables without SyncForm.
        Handler handler = new Handler(Looper.getMainLooper());
        assertTrue(new SyncSurveyDefectCostCategory().execute(handler));
        assertTrue(new SyncSurveyDefectCostItem().execute(handler));
        surveyJob(70, 2);
        // Level 100 lies in building 10, the job's building, and room 1000 lies in level 100.
        db().level().create(100, 10, "Ground");
        db().room().create(1000, 100, "Kitchen");
        // A local defect on JobSurvey row 101, opened in DefectForm with job 70.
        long defect = db().surveydefect().create(101, 1, "Roof leak", 3);
        Intent open = new Intent().putExtra("_id", defect).putExtra("JobID", 70L);
        ActivityController<DefectForm> controller = Robolectric.buildActivity(DefectForm.class, open).setup();
        DefectForm form = controller.get();
        assertEquals("Roof leak", ((EditText) form.findViewById(R.id.defectdesc)).getText().toString());

        JobTestData.pick(form.findViewById(R.id.level), 100);
        JobTestData.pick(form.findViewById(R.id.room), 1000);
        // The standard rectification button fills the comment, which is checked after saving as
        // Standard Rectification.
        form.findViewById(R.id.standardrectificationbtn).performClick();
        ((EditText) form.findViewById(R.id.defectsize)).setText("2");
        ((CustomCostPicker) form.findViewById(R.id.costitem)).getChildAt(0).performClick();
        // The cost picker's first child opens a dialog of cost items. Picking item 5 at 95.0 with
        // size 2 gives a total of 2 × 95.00 = 190.00.
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(items).performItemClick(0);
        assertEquals("190.00", ((TextView) form.findViewById(R.id.totalcost)).getText().toString());

        ((LinearLayout) form.findViewById(R.id.toolbar)).getChildAt(0).performClick();    // sketch
        // The toolbar's first button asks SketchView for a drawing, and an empty file returned by
        // path adds one picture to the grid.
        ShadowActivity.IntentForResult sketch = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SketchView.class.getName(), sketch.intent.getComponent().getClassName());
        File drawing = folder.newFile("sketch.jpg");
        shadowOf(form).receiveResult(sketch.intent, Activity.RESULT_OK, new Intent().putExtra("filename", drawing.getPath()));
        assertEquals(1, form.<GridView>findViewById(R.id.gridview).getAdapter().getCount());
        // Completing sets RESULT_OK and finishes the form; pause runs before the row is read back.
        form.findViewById(R.id.btn_complete).performClick();
        controller.pause();

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        // The saved row holds the comment, level, room, cost item 5, size 2.0 and a completion
        // date.
        Cursor saved = db().surveydefect().getDefect(defect);
        assertEquals("Standard Rectification", saved.getString(saved.getColumnIndex("Comment")));
        assertEquals(100, saved.getInt(saved.getColumnIndex("LevelID")));
        assertEquals(1000, saved.getInt(saved.getColumnIndex("RoomID")));
        assertEquals(5, saved.getInt(saved.getColumnIndex("SurveyDefectCostItemID")));
        assertEquals(2.0, saved.getDouble(saved.getColumnIndex("Size")), 0);
        assertFalse(saved.isNull(saved.getColumnIndex("CompletedDate")));
        saved.close();
        // The sketch counts as the defect's one photo, and the job is marked as changed.
        assertEquals(1, count(db().surveyphoto().getDefectPhoto(defect)));
        assertTrue(db().job().recordChanged(db().job().getPrimaryID(70)));
    }
}
