/*
 * Mirrors the job priority lookup list in the local table LU_JobPriority, whose _id is supplied by
 * the caller rather than generated. create and createFromContentValue work as upserts: they look
 * the _id up first and then update the existing row or insert a new one, so loading the same
 * record twice leaves one row. getRecordVersion reports the highest RecordVersion stored, or 0
 * when there is none. The listing queries sort by OrderIndex and can be narrowed to one
 * FunctionID.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JobPriority {
    // Database table
    public static final String TABLE_NAME = "LU_JobPriority";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBPRIORITYDESC = "JobPriorityDesc";
    public static final String COLUMN_DAYSOFFSET = "DaysOffset";
    public static final String COLUMN_FUNCTIONID = "FunctionID";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";
    public static final String COLUMN_ORDERINDEX = "OrderIndex";


    // Database creation SQL statement
    public static String getTableCreateScript() {
        String mDatabaseCreateSql = String.format("create table %s (\n", TABLE_NAME);
        // A plain integer primary key with no autoincrement, so inserts keep the _id they carry.
        mDatabaseCreateSql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        mDatabaseCreateSql += String.format("%s varchar(50) null,\n", COLUMN_JOBPRIORITYDESC);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_DAYSOFFSET);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_FUNCTIONID);
        mDatabaseCreateSql += String.format("%s integer null,\n", COLUMN_RECORDVERSION);
        mDatabaseCreateSql += String.format("%s integer null\n", COLUMN_ORDERINDEX);
        mDatabaseCreateSql += ");";
        return mDatabaseCreateSql;
    }

    private SQLiteDatabase mDB;

    public JobPriority(SQLiteDatabase database) {
        mDB = database;
    }

    /**
     * max() over an empty table, or one whose versions are all null, yields a single null row,
     * which the isNull check turns into 0; with versions 3 and 5 the result is 5. The cursor is
     * closed before returning.
     */
    public int getRecordVersion() {
        String mQuery = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
        Cursor mCursor = mDB.rawQuery(mQuery, null);
        int lastId = 0;
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                if (!mCursor.isNull(mCursor.getColumnIndex("Version")))
                    lastId = mCursor.getInt(mCursor.getColumnIndex("Version"));
            }
            mCursor.close();
        }
        return lastId;
    }


    /**
     * _id and description of every priority, ordered by OrderIndex; the caller closes the cursor.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID,
                        COLUMN_JOBPRIORITYDESC}, null,
                null, null, null, COLUMN_ORDERINDEX);
    }

    /**
     * Keeps priorities for this FunctionID plus those whose FunctionID is null, ordered by
     * OrderIndex.
     */
    public Cursor getByFunction(int functionID) {
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID,
                        COLUMN_JOBPRIORITYDESC}, String.format("%s = %d or %s is null", COLUMN_FUNCTIONID, functionID, COLUMN_FUNCTIONID),
                null, null, null, COLUMN_ORDERINDEX);
    }

    /**
     * Returns the description for the _id, an empty string when no row matches, or null when the
     * matching row's description is null.
     */
    public String getPriority(int rowId) {
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + rowId, null,
                        null, null, null, null);
        String priorityDesc = "";
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                priorityDesc = mCursor.getString(mCursor.getColumnIndex(JobPriority.COLUMN_JOBPRIORITYDESC));
            }

            mCursor.close();
        }
        return priorityDesc;
    }

    /**
     * The lookup on JobPriorityID decides between insert and update. FunctionID is never set here,
     * so an update keeps its stored value and an insert leaves it null. After an insert the
     * returned value is insert's result (the row ID, which equals the given _id, or -1 on
     * failure); after an update the given ID is returned whatever the update did.
     */
    public long create(long JobPriorityID, String JobPriorityDesc, int DaysOffset, int RecordVersion, int OrderIndex) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_ID, JobPriorityID);
        initialValues.put(COLUMN_JOBPRIORITYDESC, JobPriorityDesc);
        initialValues.put(COLUMN_DAYSOFFSET, DaysOffset);
        initialValues.put(COLUMN_RECORDVERSION, RecordVersion);
        initialValues.put(COLUMN_ORDERINDEX, OrderIndex);
        boolean update = false;
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + JobPriorityID, null,
                        null, null, null, null);
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                update = true;
            }

            mCursor.close();
        }
        if (!update)
            JobPriorityID = mDB.insert(TABLE_NAME, null, initialValues);
        else
            mDB.update(TABLE_NAME, initialValues, COLUMN_ID + "=" + JobPriorityID, null);
        return JobPriorityID;
    }

    public long createFromContentValue(ContentValues content) {
        // content must carry _id: getAsInteger returns null when the key is missing, and unboxing
        // that into a long throws NullPointerException.
        long JobPriorityID = content.getAsInteger(COLUMN_ID);
        boolean update = false;
        Cursor mCursor =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + JobPriorityID, null,
                        null, null, null, null);
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                update = true;
            }

            mCursor.close();
        }
        // content is written as given, so on update each column it carries, FunctionID included,
        // replaces the stored value.
        if (!update)
            JobPriorityID = mDB.insert(TABLE_NAME, null, content);
        else
            mDB.update(TABLE_NAME, content, COLUMN_ID + "=" + JobPriorityID, null);
        return JobPriorityID;
    }

    public void clearAll() {
        try {
            String deleteQuery = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(deleteQuery);
        } catch (Exception ex) {
            // Errors are logged under tag DB and swallowed.
            Log.w("DB", ex.toString());
        }

    }
}
