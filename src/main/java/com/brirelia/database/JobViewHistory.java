/*
 * Records for each job whether the user has opened it and when it was received, in one SQLite
 * table keyed by an autoincrement id. create adds a row with Viewed 0 only when getPrimaryID finds
 * none for the job, and markRead later sets Viewed to 1 on that job's rows. The two clear methods
 * prune rows whose job is no longer in Job, or whose received date is before the cutoff from
 * MainLibrary.getLastMonthDateTime. All methods share the SQLiteDatabase given to the constructor.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

public class JobViewHistory {

    // Database table
    public static final String TABLE_NAME = "JobViewHistory";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBID = "JobID";
    public static final String COLUMN_VIEWED = "Viewed";
    public static final String COLUMN_RECEIVEDDATE = "ReceivedDate";

    private SQLiteDatabase mDB;

    // Database creation SQL statement
    public static String getTableCreateScript() {
        String sql = String.format("create table %s (\n", TABLE_NAME);

        sql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBID);
        sql += String.format("%s integer null,\n", COLUMN_VIEWED);
        sql += String.format("%s datetime null\n", COLUMN_RECEIVEDDATE);
        sql += ");";

        return sql;
    }

    /**
     * Produces the same text as getTableCreateScript.
     */
    public static String getTableCreateScript17() {
        String sql = String.format("create table %s (\n", TABLE_NAME);

        sql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBID);
        sql += String.format("%s integer null,\n", COLUMN_VIEWED);
        sql += String.format("%s datetime null\n", COLUMN_RECEIVEDDATE);
        sql += ");";

        return sql;
    }

    public JobViewHistory(SQLiteDatabase db) {
        mDB = db;
    }

    public int getPrimaryID(int jobID) {
        String[] columns = {
                COLUMN_ID,
        };

        Cursor cur;
        // Keys from an autoincrement primary key start at 1, so the 0 default means no row exists
        // for the job. If several rows share the JobID, the first one the cursor returns wins.
        cur = mDB.query(true,
                TABLE_NAME,
                columns,
                COLUMN_JOBID + "=" + jobID,
                null, null, null, null, null);

        int id = 0;
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                id = cur.getInt(cur.getColumnIndex(COLUMN_ID));
            }
            cur.close();
        }
        return id;
    }

    // Mark when the user view the content of the job
    public boolean markRead(int jobID) {
        ContentValues entry = new ContentValues();
        MainLibrary.getCurrentDateTime();
        entry.put(COLUMN_VIEWED, 1);
        // Every row for the job is updated, and the result is true when at least one changed; it
        // is false when create has not run for that job.
        return mDB.update(TABLE_NAME, entry, COLUMN_JOBID + "=" + jobID, null) > 0;
    }

    // Viewed = 0 -> unviewed job
    public long create(int jobID) {
        long result = -1;

        // This guard keeps create from adding a second row for a job.
        if (getPrimaryID(jobID) == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(COLUMN_JOBID, jobID);
            initialValues.put(COLUMN_VIEWED, 0);
            // The date is stored as the text from MainLibrary.getStringDate, and
            // clearOlderThanMonth compares it as a string, so that format decides the date order.
            String date = MainLibrary.getStringDate(MainLibrary.getCurrentDateTime());
            initialValues.put(COLUMN_RECEIVEDDATE, date);
            // insert returns the new rowid or -1. result also stays -1 when a row for the job
            // already exists.
            result = mDB.insert(TABLE_NAME, null, initialValues);
        }
        return result;
    }

    // Delete history rows whose job no longer exists in the Job table
    public void clearOrphanJob() {
        // The is-not-null filter matters because NOT IN against a list containing NULL matches
        // nothing. Rows with a null JobID are kept, since NULL NOT IN yields NULL. Errors are not
        // caught here and reach the caller.
        String sql = String.format("delete from %s where %s not in (select JobID from Job where JobID is not null)", TABLE_NAME, COLUMN_JOBID);
        mDB.execSQL(sql);
    }

    public void clearOlderThanMonth() {
        try {
            // The cutoff is formatted by the same getStringDate as create, so both sides of the <
            // are strings of one format. Rows with a null ReceivedDate are never deleted.
            // Exceptions are logged and swallowed.
            String sql = String.format("delete from %s where %s < '%s'", TABLE_NAME, COLUMN_RECEIVEDDATE, MainLibrary.getStringDate(MainLibrary.getLastMonthDateTime()));
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }
}
