/*
 * Stores requested inventory lines in the local SQLite table StorePositionInventory and wraps the
 * reads and writes on it. A line can be added before its job exists: create leaves JobID null when
 * given 0 or less, getByJobID lists those null-job lines together with the job's own, and
 * assignJobID later writes one job ID onto every line still null. Read methods hand back open
 * Cursors that the caller must close. All methods share the SQLiteDatabase handle given to the
 * constructor.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

import java.util.Date;

public class JobInventory {
    // Database table
    public static final String TABLE_NAME = "StorePositionInventory";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STOREPOSITIONINVENTORYID = "StorePositionInventoryID";
    public static final String COLUMN_JOBID = "JobID";
    public static final String COLUMN_INVENTORYID = "InventoryID";
    public static final String COLUMN_STOREPOSITIONID = "StorePositionID";
    public static final String COLUMN_QUANTITYREQUESTED = "QtyRequested";
    public static final String COLUMN_DATECREATED = "DateCreated";
    public static final String COLUMN_CREATEDBY = "CreatedBy";
    public static final String COLUMN_NOTE = "Note";

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // Builds the DDL one column per line, with no trailing comma after the last column; every
        // column but _id is nullable, so a row can be inserted with any subset of values.
        String mDatabaseCreateSql = String.format("create table %s (\n", TABLE_NAME);
        mDatabaseCreateSql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_STOREPOSITIONINVENTORYID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_JOBID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_INVENTORYID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_STOREPOSITIONID);
        mDatabaseCreateSql += String.format("%s decimal(18,2) null,\n", COLUMN_QUANTITYREQUESTED);
        mDatabaseCreateSql += String.format("%s datetime null,\n", COLUMN_DATECREATED);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_CREATEDBY);
        mDatabaseCreateSql += String.format("%s varchar(8000) null\n", COLUMN_NOTE);
        mDatabaseCreateSql += ");";
        return mDatabaseCreateSql;
    }

    /**
     * Supplied by the constructor; this class neither opens nor closes it.
     */
    private SQLiteDatabase mDB;
    public JobInventory(SQLiteDatabase database) {
        mDB = database;
    }

    /**
     * Projects only _id, InventoryID and QtyRequested for every row, in no set order; the caller
     * closes the cursor.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_INVENTORYID,
                        COLUMN_QUANTITYREQUESTED}, null,
                null, null, null, null);
    }

    /**
     * Returns all columns of the row with this _id, already moved to the first row; when nothing
     * matches the cursor is empty, so check getCount before reading.
     */
    public Cursor getInventory(long rowId) throws SQLException {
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
     * The left outer join keeps lines whose item has no Inventory match, with a null
     * InventoryName. An Inventory row matches on _id and either the same StorePositionID or a line
     * whose position is null or 0, so position 0 accepts the item in any position. distinct
     * collapses identical joined rows, and lines with null JobID come back with every job, so
     * JobID 0 returns only rows equal to 0 or unassigned.
     */
    public Cursor getByJobID(int JobID){
        String Query = "select distinct StorePositionInventory.*, Inventory.InventoryName ";
        Query = Query +  "from StorePositionInventory left outer join Inventory on ";
        Query = Query + "Inventory._id = StorePositionInventory.InventoryID and ";
        Query = Query + "(Inventory.StorePositionID = StorePositionInventory.StorePositionID or ";
        Query = Query + "ifnull(StorePositionInventory.StorePositionID, 0) = 0)  ";
        Query = Query + String.format("where JobID = %d or JobID is null", JobID);

        return mDB.rawQuery(Query, null);
    }
    /**
     * CreatedBy comes from the TechnicianID setting (default 0) mapped through
     * contact().getUserID, and DateCreated is the current time formatted by
     * MainLibrary.getStringDate. The LabourHours argument is what is stored in QtyRequested.
     * Returns the new _id, or -1 when the insert fails.
     */
    public long create(int JobID, int InventoryID, int StorePositionID, float LabourHours, String Note) {
        ContentValues initialValues = new ContentValues();
        int enteredBy = Database.getInstance().contact().getUserID(Database.getInstance().setting().getInt("TechnicianID", 0));
        Date current = MainLibrary.getCurrentDateTime();
        // A JobID of 0 or less leaves the column null, so the line stays unattached until
        // assignJobID runs.
        if(JobID > 0)
            initialValues.put(COLUMN_JOBID, JobID);
        initialValues.put(COLUMN_INVENTORYID, InventoryID);
        initialValues.put(COLUMN_STOREPOSITIONID, StorePositionID);
        initialValues.put(COLUMN_QUANTITYREQUESTED, LabourHours);
        initialValues.put(COLUMN_DATECREATED, MainLibrary.getStringDate(current));
        initialValues.put(COLUMN_CREATEDBY, enteredBy);
        initialValues.put(COLUMN_NOTE, Note);

        return mDB.insert(TABLE_NAME, null, initialValues);
    }

    /**
     * Inserts the values as given, filling CreatedBy from the current technician only when the key
     * is absent; the caller's ContentValues object is modified in place.
     */
    public long createFromContent(ContentValues content) {
        if(!content.containsKey(COLUMN_CREATEDBY)){
            int enteredBy = Database.getInstance().contact().getUserID(Database.getInstance().setting().getInt("TechnicianID", 0));
            content.put(COLUMN_CREATEDBY, enteredBy);
        }
        return mDB.insert(TABLE_NAME, null, content);
    }

    /**
     * Changes item, position, quantity and note of one row, leaving JobID, DateCreated and
     * CreatedBy as they were; true if a row matched rowId.
     */
    public boolean update(long rowId, int InventoryID, int StorePositionID,
                          float Quantity, String Note) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_INVENTORYID, InventoryID);
        args.put(COLUMN_STOREPOSITIONID, StorePositionID);
        args.put(COLUMN_QUANTITYREQUESTED, Quantity);
        args.put(COLUMN_NOTE, Note);

        return mDB.update(TABLE_NAME, args, COLUMN_ID + "=" + rowId, null) > 0;
    }

    /**
     * Attaches every row whose JobID is null to this job in one statement; after this, those rows
     * no longer appear for other jobs in getByJobID.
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
     * Rows with a null JobID never satisfy '=', so unassigned lines survive; returns false when
     * the job had no lines.
     */
    public boolean deleteByJobID(int JobNumber){
        return mDB.delete(TABLE_NAME, COLUMN_JOBID + "=" + JobNumber, null) > 0;
    }

    public void clearAll(){
        try{
            String deleteQuery = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(deleteQuery);
        } catch (Exception ex){
            // Errors are only logged under tag DB and swallowed, so the caller gets no signal that
            // the table was not emptied.
            Log.w("DB", ex.toString());
        }

    }
}
