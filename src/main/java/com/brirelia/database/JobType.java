/*
 * Stores job types in the LU_JobType lookup table, keyed by an explicit _id rather than an
 * autoincrement one. Rows come in through create or through createFromContentValue, which inserts
 * or updates. getRecordVersion reports the highest RecordVersion held. Readers list types
 * alphabetically, optionally filtered by function, or fetch one type's description or safety check
 * ID, returning 0 or an empty string when nothing matches.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JobType {
    public static final String TABLE_NAME = "LU_JobType";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBTYPEDESC = "JobTypeDesc";
    public static final String COLUMN_SAFETYCHECKID = "SafetyCheckID";
    public static final String COLUMN_FUNCTIONID = "FunctionID";
    public static final String COLUMN_RECORDVERSION= "RecordVersion";

    private SQLiteDatabase mDB;

    public JobType(SQLiteDatabase db) {
        mDB = db;
	}

    // Database creation sql statement
    public static String getTableCreateScript() {
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s varchar(50) null,\n", COLUMN_JOBTYPEDESC);
        sql += String.format("%s integer null,\n", COLUMN_SAFETYCHECKID);
        sql += String.format("%s integer null,\n", COLUMN_FUNCTIONID);
        sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        sql += ");";
        return sql;
    }

    public int getRecordVersion() {
        int result = 0;
        // The aggregate returns one row even when the table is empty. That row holds NULL, which
        // the isNull check turns into 0. Example: versions 3, 5 and null give 5.
        String sql = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
        Cursor cursor = mDB.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isNull(cursor.getColumnIndex("Version")))
                    result = cursor.getInt(cursor.getColumnIndex("Version"));
            }
            cursor.close();
        }
        return result;
    }

    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_JOBTYPEDESC },
                null, null, null, null, COLUMN_JOBTYPEDESC + " asc");
    }

    /**
     * Rows with a null FunctionID count as shared and appear for every id. Example: id 2 lists the
     * types with FunctionID 2 plus the unassigned ones, sorted by description.
     */
    public Cursor getByFunction(int id) {
        return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_JOBTYPEDESC },
                String.format("%s = %d or %s is null", COLUMN_FUNCTIONID, id, COLUMN_FUNCTIONID),
                null, null, null, COLUMN_JOBTYPEDESC + " asc");
    }

    public int getSafetyCheckID(long id) {
        int safetyCheckID = 0;
        // Gives 0 when the type is missing or has no safety check set.
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[]{COLUMN_SAFETYCHECKID},  COLUMN_ID + "=" + id, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_SAFETYCHECKID)))
                    safetyCheckID = cursor.getInt(cursor.getColumnIndex(COLUMN_SAFETYCHECKID));
            }
            cursor.close();
        }
        return safetyCheckID;
    }

    public String getJobType(int id){
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id , null, null, null, null, null);
        String jobtype = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                jobtype = cursor.getString(cursor.getColumnIndex(COLUMN_JOBTYPEDESC));
            }
            cursor.close();
        }
        return jobtype;
    }

    /**
     * Sets only _id and the description; SafetyCheckID, FunctionID and RecordVersion stay null.
     */
    public long create(int id, String desc) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_JOBTYPEDESC, desc);
        return mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Inserts or updates by _id, so values must contain _id: unboxing a missing Integer throws
     * NullPointerException. For an insert it returns the row id, which for an integer primary key
     * is _id itself, or -1 on failure. For an existing row it returns id, and the update's own row
     * count is not checked.
     */
    public long createFromContentValue(ContentValues values) {
        long result = 0;
        long id = values.getAsInteger(COLUMN_ID);
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id, null, null, null, null, null);
        boolean exists = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        if (!exists) {
            result = mDB.insert(TABLE_NAME, null, values);
        }else{
            result = id;
            mDB.update(TABLE_NAME, values, COLUMN_ID +"=" + id, null);
        }
        return result;
    }

    public void clearAll() {
        try {
            String sql = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }
}
