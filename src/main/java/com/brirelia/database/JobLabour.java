/*
 * Keeps labour entries (contact, date, hours) in the local SQLite table JobLabour. An entry
 * created with no job gets a null JobID; getByJobID lists such entries alongside the job's own,
 * and assignJobID later moves every null-job entry onto one job. Read methods return open Cursors
 * that the caller must close.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

import java.util.Date;

public class JobLabour {
    // Database table
    public static final String TABLE_NAME = "JobLabour";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBLABOURID = "JobLabourID";
    public static final String COLUMN_JOBID = "JobID";
    public static final String COLUMN_COMPANYCONTACTID = "CompanyContactID";
    public static final String COLUMN_LABOURDATE = "LabourDate";
    public static final String COLUMN_LABOURHOURS = "LabourHours";

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // Every column but _id is nullable; LabourDate holds the text produced by
        // MainLibrary.getStringDate, since SQLite's declared types only set column affinity.
        String mDatabaseCreateSql = String.format("create table %s (\n", TABLE_NAME);
        mDatabaseCreateSql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_JOBLABOURID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_JOBID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_COMPANYCONTACTID);
        mDatabaseCreateSql += String.format("%s datetime null,\n", COLUMN_LABOURDATE);
        mDatabaseCreateSql += String.format("%s decimal(18,2) null\n", COLUMN_LABOURHOURS);
        mDatabaseCreateSql += ");";
        return mDatabaseCreateSql;
    }

    /**
     * Supplied by the constructor and used by every query; never closed here.
     */
    private SQLiteDatabase mDB;
    public JobLabour(SQLiteDatabase database) {
        mDB = database;
    }

    /**
     * Projects _id, CompanyContactID and LabourHours for all rows, unordered; the caller closes
     * the cursor.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_COMPANYCONTACTID,
                        COLUMN_LABOURHOURS}, null,
                null, null, null, null);
    }

    /**
     * All columns for the given _id, moved to the first row; an empty cursor means no match.
     */
    public Cursor getLabour(long rowId) throws SQLException {
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * This is an inner join, so an entry whose CompanyContactID has no CompanyContact row is left
     * out. Entries with null JobID are listed for any job; passing 0 returns only entries equal to
     * 0 or unassigned.
     */
    public Cursor getByJobID(int JobID){
        String Query = "select JobLabour.*, CompanyContact.ContactName ";
        Query = Query +  "from JobLabour join CompanyContact on JobLabour.CompanyContactID = CompanyContact._id ";
        Query = Query + String.format("where JobID = %d or JobID is null ", JobID);

        return mDB.rawQuery(Query, null);
    }
    /**
     * Returns the new _id or -1 on failure. For example create(0, 7, 2.5f, date) stores contact 7
     * with 2.5 hours and a null JobID until assignJobID runs.
     */
    public long create(int JobID, int CompanyContactID, float LabourHours, Date LabourDate) {
        ContentValues initialValues = new ContentValues();
        if(JobID > 0)
            initialValues.put(COLUMN_JOBID, JobID);
        initialValues.put(COLUMN_COMPANYCONTACTID, CompanyContactID);
        initialValues.put(COLUMN_LABOURDATE, MainLibrary.getStringDate(LabourDate));
        initialValues.put(COLUMN_LABOURHOURS, LabourHours);

        return mDB.insert(TABLE_NAME, null, initialValues);
    }

    /**
     * Inserts the values unchanged with no defaults added, so the caller supplies every column it
     * needs.
     */
    public long createFromContent(ContentValues content) {
        return mDB.insert(TABLE_NAME, null, content);
    }

    /**
     * Rewrites contact, date and hours of one entry and keeps its JobID; true if a row matched
     * rowId.
     */
    public boolean update(long rowId, int CompanyContactID, float LabourHours,
                          Date LabourDate) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_COMPANYCONTACTID, CompanyContactID);
        args.put(COLUMN_LABOURDATE, MainLibrary.getStringDate(LabourDate));
        args.put(COLUMN_LABOURHOURS, LabourHours);

        return mDB.update(TABLE_NAME, args, COLUMN_ID + "=" + rowId, null) > 0;
    }

    /**
     * Moves every entry whose JobID is null onto this job in a single statement.
     */
    public void assignJobID(int JobID){
        String query = String.format("update %s ", TABLE_NAME);
        query += String.format("set %s = %d ", COLUMN_JOBID, JobID);
        query += String.format("where %s is null", COLUMN_JOBID);
        mDB.execSQL(query);
    }

    public boolean delete(long rowId) {
        return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + rowId, null) > 0;
    }

    /**
     * '=' never matches a null JobID, so unassigned entries are kept; false when nothing was
     * deleted.
     */
    public boolean deleteByJobID(int JobNumber){
        return mDB.delete(TABLE_NAME, COLUMN_JOBID + "=" + JobNumber, null) > 0;
    }

    public void clearAll(){
        try{
            String deleteQuery = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(deleteQuery);
        } catch (Exception ex){
            // Failures are logged under tag DB and not rethrown.
            Log.w("DB", ex.toString());
        }

    }
}
