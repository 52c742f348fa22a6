/*
 * Runs fmxService under Robolectric against a ServerRun Job table, with technician 9 and local
 * jobs seeded, and checks the notification posted when the server lists more of the technician's
 * jobs than the local database holds. setUp swaps the service's timer for LooperTimer, so every
 * check runs on the main looper and a test moves time forward with idle and idleFor instead of
 * waiting. The tests cover the first check after create, the repeat every 30 seconds, no posts
 * after destroy, no post when the counts match or while SyncForm is the top activity, and a survey
 * job on the server.
 */
package com.brirelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brirelia.database.Database;
import com.brirelia.form.ServerRun;
import com.brirelia.form.SyncForm;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** fmxService compares the server's job count for the technician with the local one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerRun server;
    private NotificationManager notifications;
    private ServiceController<fmxService> service;

    @Before
    public void setUp() throws Exception {
        // A fresh server rooted in this test's temporary folder, so no table carries over between
        // tests.
        server = new ServerRun(folder.getRoot().toPath());
        // Two server jobs against the one local job, 101, seeded below, so by default the first
        // check finds one more.
        serverJobs(101, 102);
        // Technician 9, the id that every seeded job is issued to.
        Database.getInstance().setting().setSetting("TechnicianID", 9);
        localJob(101);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(fmxService.class);
        ((Timer) ReflectionHelpers.getField(service.get(), "timer")).cancel();
        ReflectionHelpers.setField(service.get(), "timer", new LooperTimer());
    }

    @After
    public void tearDown() {
        // Runs after every test: the service is destroyed and the server is stopped.
        service.destroy();
        server.stop();
    }

    @Test
    public void newTaskIsPostedEvery30sWhenTheServerHasMoreAndItsTapOpensTheSync() throws Exception {
        service.create();
        // idle runs only what is due now, so the notification asserted next comes from a check
        // that needs no waiting period.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = onlyNotification();
        assertEquals("New Task Assigned", posted.extras.getString(Notification.EXTRA_TITLE));
        // Server 2 minus local 1 gives the 1 in the text.
        assertEquals("1 task assigned and ready to be collected", posted.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_INSISTENT makes the notification's sound repeat until it is cancelled or the shade
        // is opened.
        assertTrue((posted.flags & Notification.FLAG_INSISTENT) != 0);

        // Sends the content intent as a tap would; the started activity is then read back from the
        // application shadow.
        posted.contentIntent.send();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SyncForm.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("SyncTechnicianJob", false));
        assertTrue(sync.getBooleanExtra("SyncSurvey", false));

        // Cleared so the assertions below see only what the next timed check posts.
        notifications.cancelAll();
        serverJobs(101, 102, 103, 104);
        // With four server jobs against one local job, nothing is posted at 29 s because the next
        // check has not run yet; one more second brings the 30 s check, which posts 4 - 1 = 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, notifications.getActiveNotifications().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("3 task assigned and ready to be collected", onlyNotification().extras.getString(Notification.EXTRA_TEXT));

        notifications.cancelAll();
        // After destroy, a minute of looper time, which is two periods, must post nothing, so the
        // pending runs have to be gone.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void nothingIsPostedWhenTheServerHasAsManyOrWhileTheSyncIsOpen() throws Exception {
        // Local 101 and 102 match the server's two, so the first check posts nothing.
        localJob(102);
        service.create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);

        serverJobs(101, 102, 103);
        // Makes SyncForm the top activity of the only running task that the ActivityManager
        // reports.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.brirelia", SyncForm.class.getName());
        ActivityManager tasks = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(tasks).setTasks(List.of(task));
        // Three server jobs against two local ones would post, so only the open sync screen holds
        // back this check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, notifications.getActiveNotifications().length);

        shadowOf(tasks).setTasks(Collections.emptyList());
        // Once the task list is empty, the next 30 s check posts its single notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void aHeldSurveyJobCountsOnTheServerToo() throws Exception {
        localJob(102);
        localJob(105);
        // Four server jobs, one of them with a SurveyScheduleLocationID, against local 102 and
        // 105; the expected count is 1, not the 2 that a plain difference gives.
        server.write("Job", "[{\"JobID\":101,\"IssuedToContactID\":9},{\"JobID\":102,\"IssuedToContactID\":9},"
                + "{\"JobID\":103,\"IssuedToContactID\":9},{\"JobID\":105,\"IssuedToContactID\":9,\"SurveyScheduleLocationID\":3}]");
        service.create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 task assigned and ready to be collected", onlyNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is active, then returns that one.
        assertEquals(1, notifications.getActiveNotifications().length);
        return notifications.getActiveNotifications()[0].getNotification();
    }

    /** The server's open jobs, all issued to technician 9. */
    private void serverJobs(int... ids) throws Exception {
        // Builds a JSON array and adds a comma before every object except the first, when the
        // builder holds only "[". serverJobs(101, 102) writes two rows; with no ids it writes
        // "[]".
        StringBuilder json = new StringBuilder("[");
        for (int id : ids)
            json.append(json.length() == 1 ? "" : ",").append("{\"JobID\":").append(id)
                    .append(",\"IssuedToContactID\":9,\"ControlledBy\":3,\"SiteID\":1}");
        // Written as the Job table that the service's next check reads.
        server.write("Job", json.append(']').toString());
    }

    private static void localJob(int jobID) {
        // A local job issued to technician 9 and controlled by 3, matching the server rows by
        // JobID.
        ContentValues job = new ContentValues();
        job.put("JobID", jobID);
        job.put("IssuedToContactID", 9);
        job.put("ControlledBy", 3);
        job.put("JobDesc", "Service call");
        Database.getInstance().job().createJob(job);
    }

    /** java.util.Timer on Robolectric's clock: its runs come from the main looper. */
    private static class LooperTimer extends Timer {
        /**
         * Runs are posted to the main looper, so Robolectric's paused clock decides when they
         * happen.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        LooperTimer() {
            // A daemon Timer, so its own unused thread never keeps the JVM alive.
            super(true);
        }

        @Override
        public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
            // Each run reposts itself period ms later; the looper clock does not move during a
            // run, so for 30 s the runs fall at delay, delay + 30 s, delay + 60 s, as a fixed rate
            // would.
            handler.postDelayed(new Runnable() {
                public void run() {
                    task.run();
                    handler.postDelayed(this, period);
                }
            }, delay);
        }

        @Override
        public void cancel() {
            // A null token removes every pending run, including the self-reposted one, before the
            // Timer's own thread is cancelled.
            handler.removeCallbacksAndMessages(null);
            super.cancel();
        }
    }
}
