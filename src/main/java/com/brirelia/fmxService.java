/*
 * Runs a check every 30 seconds while the service exists. The check compares the job count
 * returned by WebService for the stored technician with the count of jobs assigned in the local
 * database, and posts a notification when the remote count is higher. The Timer is scheduled in
 * onCreate and cancelled in onDestroy, and runNotification runs on the Timer's own thread. The
 * check is skipped while SyncForm is the top activity of a running task. Afterwards the database
 * is closed unless the app process is in the foreground.
 */
package com.brirelia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brirelia.database.Database;
import com.brirelia.form.SyncForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class fmxService extends Service {
    /**
     * 1 x 30 x 1000 = 30000 ms between runs.
     */
    private static final long UPDATE_INTERVAL = 1L * 30L * 1000L;
    private Timer timer = new Timer();

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownService();
    }

    private void startService()
    {
        // A zero delay runs the first check at once, then repeats at a fixed rate of
        // UPDATE_INTERVAL.
        timer.scheduleAtFixedRate(new TimerTask(){ public void run() {runNotification();}}, 0, UPDATE_INTERVAL);
    }

    private void shutdownService()
    {
        if (timer != null) timer.cancel();
    }

    /**
     * True only while the com.brirelia process is in the foreground; used to decide whether the
     * database may be closed.
     */
    private boolean isAppRunning() {
        ActivityManager m = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = m.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningProcInfo : procInfos) {
            if (runningProcInfo.processName.equalsIgnoreCase("com.brirelia")) {
                if (runningProcInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true;
            }
        }
        return false;
    }

    /**
     * Collects the top activity of every running task and returns true if any of them is SyncForm
     * in this package.
     */
    private boolean isSyncRunning() {
        ArrayList<String> runningActivities = new ArrayList<String>();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : services)
            runningActivities.add(0, task.topActivity.toString());

        if (runningActivities.contains("ComponentInfo{com.brirelia/com.brirelia.form.SyncForm}") == true) return true;
        return false;
    }

    private void runNotification()
    {
        if (isSyncRunning() == false) {
            final WebService Service = new WebService();
            int technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);

            int totalcount = Database.getInstance().job().getTotalAssignedJob(technicianID, 0);
            // Positive only when the remote count exceeds the local one; for example, 7 remote and
            // 5 local give 2, and zero or less posts nothing.
            int newcount = (Service.GetJobCount(technicianID, 0) - totalcount);

            if (newcount > 0) {
                String tickerText = String.format("%d Task", newcount);
                long when = System.currentTimeMillis();

                Context context = getApplicationContext();
                String contentTitle = "New Task Assigned";
                String contentText = String.format("%d task assigned and ready to be collected", newcount);

                Intent notificationIntent = new Intent(this, SyncForm.class);
                notificationIntent.putExtra("SyncTechnicianJob", true);
                notificationIntent.putExtra("SyncSurvey", true);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                Notification.Builder builder;

                builder = new Notification.Builder(this);
                builder.setAutoCancel(true);
                builder.setDefaults(1);
                builder.setTicker(tickerText);
                builder.setContentTitle(contentTitle);
                builder.setContentText(contentText);
                builder.setSmallIcon(R.drawable.icon);
                builder.setContentIntent(pendingIntent);
                Notification notification = builder.build();
                // FLAG_INSISTENT makes the notification's sound repeat until it is cancelled or
                // opened.
                notification.flags |= Notification.FLAG_INSISTENT;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The fixed id 1 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(+1, notification);
            }

            // The database is closed only when the app is not in the foreground, which leaves it
            // open for the app's own screens.
            if (isAppRunning() == false) Database.getInstance().close();
        }
    }
}
