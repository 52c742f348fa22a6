/*
 * Records each run of a safety check by a technician on a job in the local table JobSafetyCheck,
 * from start through completion and signature to a status such as uploaded. create opens a run
 * stamped with StartedDate and the job number; getJobSafetyCheckID finds today's open run,
 * completedCheck closes it with a signature path, and isJobSafetyCheckCompleted asks whether
 * today's run is finished. Both day checks compare against the device's local date, and
 * clearUncompleted drops runs that are unfinished or from another day. getJSONString serializes
 * one run with its signature file in Base64, and delete and deleteSignature remove that file from
 * storage.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

import java.io.File;
import java.util.Date;

public class JobSafetyCheck {
    // Database table
    public static final String TABLE_NAME = "JobSafetyCheck";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBID = "JobID";
    public static final String COLUMN_SAFETYCHECKID = "SafetyCheckID";
    public static final String COLUMN_STARTEDDATE = "StartedDate";
    public static final String COLUMN_COMPLETEDDATE = "CompletedDate";
    public static final String COLUMN_TECHNICIANID = "TechnicianID";
    public static final String COLUMN_STATUSID = "StatusID";
    public static final String COLUMN_SIGNATUREPATH = "SignaturePath";
    public static final String COLUMN_JOBNUMBER = "JobNumber";
    /**
     * Values stored in StatusID: create leaves it null, completedCheck sets COMPLETED,
     * getCompletedSafetyCheck selects COMPLETED or STOP, and any other value is set through
     * updateStatus.
     */
    public static final int STATUS_NEW = 1;
    public static final int STATUS_STOP = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_UPLOADED = 4;

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // Current layout, ending with JobNumber, which relinkJob later matches on to point rows at
        // a new JobID.
        String mDatabaseCreateSql = String.format("create table %s (\n", TABLE_NAME);
        mDatabaseCreateSql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_JOBID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_SAFETYCHECKID);
        mDatabaseCreateSql += String.format("%s datetime null,\n", COLUMN_STARTEDDATE);
        mDatabaseCreateSql += String.format("%s datetime null,\n", COLUMN_COMPLETEDDATE);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_TECHNICIANID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_STATUSID);
        mDatabaseCreateSql += String.format("%s text null,\n", COLUMN_SIGNATUREPATH);
        mDatabaseCreateSql += String.format("%s integer null\n", COLUMN_JOBNUMBER);
        mDatabaseCreateSql += ");";
        return mDatabaseCreateSql;
    }

    /**
     * The same table without the JobNumber column; create and relinkJob write JobNumber, so they
     * need the table built by getTableCreateScript.
     */
    public static String getTableCreateScriptV10() {
        String mDatabaseCreateSql = String.format("create table %s (\n", TABLE_NAME);
        mDatabaseCreateSql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_JOBID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_SAFETYCHECKID);
        mDatabaseCreateSql += String.format("%s datetime null,\n", COLUMN_STARTEDDATE);
        mDatabaseCreateSql += String.format("%s datetime null,\n", COLUMN_COMPLETEDDATE);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_TECHNICIANID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_STATUSID);
        mDatabaseCreateSql += String.format("%s text null\n", COLUMN_SIGNATUREPATH);
        mDatabaseCreateSql += ");";
        return mDatabaseCreateSql;
    }

    // Variable to hold the database instance
    private SQLiteDatabase mDB;

    /// Constructor - takes the open database to work on
    public JobSafetyCheck(SQLiteDatabase db) {
        mDB = db;
    }


    /**
     * True only for a row of this job, check and technician started on today's local date with a
     * CompletedDate set; yesterday's run, or today's run still open, gives false. date() is
     * applied to the stored text, so a StartedDate that date() cannot parse never matches.
     */
    public boolean isJobSafetyCheckCompleted(int JobID, int SafetyCheckID, int TechnicianID) {
        boolean completed = false;

        String where = String.format("%s = %d", COLUMN_JOBID, JobID);
        where += String.format(" and %s = %d", COLUMN_SAFETYCHECKID, SafetyCheckID);
        where += String.format(" and date(%s) = date('now', 'localtime')", COLUMN_STARTEDDATE);
        where += String.format(" and %s is not null", COLUMN_COMPLETEDDATE);
        where += String.format(" and %s = %d", COLUMN_TECHNICIANID, TechnicianID);
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, new String[]{COLUMN_ID},
                        where, null,
                        null, null, null, null);
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                completed = true;
            }

            mCursor.close();
        }
        return completed;
    }

    /**
     * Returns the _id of today's still-open run for this job, check and technician, or 0 when
     * there is none; if several match, the first row returned is used, with no ordering applied.
     */
    public int getJobSafetyCheckID(int JobID, int SafetyCheckID, int TechnicianID) {
        int jobSafetyCheckID = 0;

        String where = String.format("%s = %d", COLUMN_JOBID, JobID);
        where += String.format(" and %s = %d", COLUMN_SAFETYCHECKID, SafetyCheckID);
        where += String.format(" and date(%s) = date('now', 'localtime')", COLUMN_STARTEDDATE);
        where += String.format(" and %s is null", COLUMN_COMPLETEDDATE);
        where += String.format(" and %s = %d", COLUMN_TECHNICIANID, TechnicianID);
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, new String[]{COLUMN_ID},
                        where, null,
                        null, null, null, null);
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                jobSafetyCheckID = mCursor.getInt(mCursor.getColumnIndex(COLUMN_ID));
            }

            mCursor.close();
        }
        return jobSafetyCheckID;
    }

    /**
     * _id of runs with status COMPLETED or STOP, moved to the first row when not empty; the cursor
     * stays open for the caller to read and close. Runs with a null StatusID are not included.
     */
    public Cursor getCompletedSafetyCheck() {
        String where = String.format("%s = %d", COLUMN_STATUSID, STATUS_COMPLETED);
        where += String.format(" or %s = %d", COLUMN_STATUSID, STATUS_STOP);
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, new String[]{COLUMN_ID},
                        where, null,
                        null, null, null, null);
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            }

        }
        return mCursor;
    }

    /**
     * Starts a run at the current time with CompletedDate and StatusID left null, which is what
     * getJobSafetyCheckID looks for today. JobNumber is the value job().getJobID returns for
     * JobID, kept for relinkJob. Returns the new _id or -1.
     */
    public long create(int JobID, int SafetyCheckID, int TechnicianID) {
        Date current = MainLibrary.getCurrentDateTime();

        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_JOBID, JobID);
        initialValues.put(COLUMN_SAFETYCHECKID, SafetyCheckID);
        initialValues.put(COLUMN_STARTEDDATE, MainLibrary.getStringDate(current));
        initialValues.put(COLUMN_TECHNICIANID, TechnicianID);
        initialValues.put(COLUMN_JOBNUMBER, Database.getInstance().job().getJobID(JobID));

        long result = mDB.insert(TABLE_NAME, null, initialValues);
        return result;
    }

    /**
     * Returns the stored path, an empty string when no row matches, or null when the row has no
     * path.
     */
    public String getSignatureFile(long rowId) {
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, new String[]{COLUMN_SIGNATUREPATH},
                        COLUMN_ID + "=" + rowId, null,
                        null, null, null, null);
        String filePath = "";
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                filePath = mCursor.getString(mCursor.getColumnIndex(COLUMN_SIGNATUREPATH));
            }

            mCursor.close();
        }
        return filePath;
    }

    /**
     * Removes only the file and leaves SignaturePath in the row; returns true whether or not a
     * file existed.
     */
    public boolean deleteSignature(long rowId) {
        String filePath = getSignatureFile(rowId);
        if (filePath != null && filePath != "") {
            //Delete the signature file from the directory
            File f = new File(filePath);
            if (f.exists())
                f.delete();
        }
        return true;
    }

    /**
     * The file is removed first because its path is read from the row being deleted; the result
     * reports only whether the row was removed.
     */
    public boolean delete(long rowId) {
        String signatureFile = getSignatureFile(rowId);
        if (signatureFile != null) {
            File sign = new File(signatureFile);
            if (sign.exists())
                sign.delete();
        }

        return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + rowId, null) > 0;
    }

    public void clearAll() {
        try {
            String deleteQuery = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(deleteQuery);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }

    }

    /**
     * Deletes runs started on another local day and any run not completed, including today's open
     * ones. For a null StartedDate the first test is null rather than true, so such a row is
     * deleted only when CompletedDate is also null.
     */
    public void clearUncompleted() {
        try {
            String deleteQuery = String.format("delete from %s where ", TABLE_NAME);
            deleteQuery += String.format("date(%s) <> date('now', 'localtime') or ", COLUMN_STARTEDDATE);
            deleteQuery += String.format("%s is null", COLUMN_COMPLETEDDATE);
            mDB.execSQL(deleteQuery);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }

    }

    /**
     * Sets StatusID on one row, for example to STATUS_UPLOADED; true if the row exists.
     */
    public boolean updateStatus(long rowId, int status) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_STATUSID, status);
        return mDB.update(TABLE_NAME, args, COLUMN_ID + "=" + rowId, null) > 0;
    }

    /**
     * Closes a run with the current time, status COMPLETED and the signature path; from then on
     * getJobSafetyCheckID skips it and isJobSafetyCheckCompleted reports it as done for today.
     */
    public boolean completedCheck(long rowId, String signaturePath) {
        ContentValues args = new ContentValues();
        Date current = MainLibrary.getCurrentDateTime();
        args.put(COLUMN_COMPLETEDDATE, MainLibrary.getStringDate(current));
        args.put(COLUMN_STATUSID, STATUS_COMPLETED);
        args.put(COLUMN_SIGNATUREPATH, signaturePath);
        return mDB.update(TABLE_NAME, args, COLUMN_ID + "=" + rowId, null) > 0;
    }

    /**
     * Sets JobID on every row with this JobNumber; execSQL reports no row count, so it returns
     * true even when nothing matched.
     */
    public boolean relinkJob(int JobNumber, int jobID) {
        String query = String.format("update %s ", TABLE_NAME);
        query += String.format("set %s = %d ", COLUMN_JOBID, jobID);
        query += String.format("where %s = %d", COLUMN_JOBNUMBER, JobNumber);
        mDB.execSQL(query);

        return true;
    }

    /**
     * Builds JSON fields without enclosing braces: each value is a quoted string on its own line,
     * and every field after the first starts with a comma. JobID is sent as the value
     * job().getJobID gives for the stored JobID. CompletedDate and Signature are left out when
     * null, and Signature is what MainLibrary.convertFileToBase64 returns for the stored path. A
     * missing row yields an empty string.
     */
    public String getJSONString(long rowId) {
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + rowId, null,
                        null, null, null, null);
        String jsonString = "";
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                int jobNumber = Database.getInstance().job().getJobID(mCursor.getInt(mCursor.getColumnIndex(COLUMN_JOBID)));
                jsonString += String.format("\"JobSafetyCheckID\":\"%d\"\n", mCursor.getInt(mCursor.getColumnIndex(COLUMN_ID)));
                jsonString += String.format(",\"%s\":\"%d\"\n", COLUMN_JOBID, jobNumber);
                jsonString += String.format(",\"%s\":\"%d\"\n", COLUMN_SAFETYCHECKID, mCursor.getInt(mCursor.getColumnIndex(COLUMN_SAFETYCHECKID)));
                jsonString += String.format(",\"%s\":\"%s\"\n", COLUMN_STARTEDDATE, mCursor.getString(mCursor.getColumnIndex(COLUMN_STARTEDDATE)));
                if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_COMPLETEDDATE)))
                    jsonString += String.format(",\"%s\":\"%s\"\n", COLUMN_COMPLETEDDATE, mCursor.getString(mCursor.getColumnIndex(COLUMN_COMPLETEDDATE)));
                jsonString += String.format(",\"%s\":\"%d\"\n", COLUMN_TECHNICIANID, mCursor.getInt(mCursor.getColumnIndex(COLUMN_TECHNICIANID)));
                jsonString += String.format(",\"%s\":\"%d\"\n", COLUMN_STATUSID, mCursor.getInt(mCursor.getColumnIndex(COLUMN_STATUSID)));
                if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_SIGNATUREPATH))) {

                    jsonString += String.format(",\"Signature\":\"%s\"\n",
                            MainLibrary.convertFileToBase64(mCursor.getString(mCursor.getColumnIndex(COLUMN_SIGNATUREPATH))));
                }
            }

            mCursor.close();
        }
        return jsonString;
    }
}
