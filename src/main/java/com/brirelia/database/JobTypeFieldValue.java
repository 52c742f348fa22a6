/*
 * Stores the allowed values of job type fields, each with a description, in one SQLite lookup
 * table, with static create scripts, an upsert, lookups by field and by value, and a full clear.
 * Rows are tied to a field through JobTypeFieldID, which the by-field methods filter on. Every
 * method uses the SQLiteDatabase given to the constructor. The single-value lookups close their
 * own cursors, while getAll and getByFieldTypeID return open cursors that the caller closes.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JobTypeFieldValue {
    // Database table
    public static final String TABLE_NAME = "LU_JobTypeFieldValue";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBTYPEFIELDID = "JobTypeFieldID";
    public static final String COLUMN_VALUE = "Value";
    public static final String COLUMN_VALUEDESCRIPTION = "ValueDescription";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    private SQLiteDatabase mDB;

    public JobTypeFieldValue(SQLiteDatabase db) {
        mDB = db;
    }

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // Only this script includes RecordVersion, which getRecordVersion reads.
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBTYPEFIELDID);
        sql += String.format("%s varchar(255) null,\n", COLUMN_VALUE);
        sql += String.format("%s varchar(255) null,\n", COLUMN_VALUEDESCRIPTION);
        sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        sql += ");";
        return sql;
    }

    /**
     * Same table as getTableCreateScript without RecordVersion, so the ValueDescription line ends
     * without a comma.
     */
    public static String getTableCreateScriptV5() {
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBTYPEFIELDID);
        sql += String.format("%s varchar(255) null,\n", COLUMN_VALUE);
        sql += String.format("%s varchar(255) null\n", COLUMN_VALUEDESCRIPTION);
        sql += ");";
        return sql;
    }

    public int getRecordVersion() {
        // An empty table or all-null versions yield one NULL row, which the isNull check turns
        // into 0.
        String sql = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
        Cursor cur;
        cur = mDB.rawQuery(sql, null);
        int version = 0;
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                if (!cur.isNull(cur.getColumnIndex("Version")))
                    version = cur.getInt(cur.getColumnIndex("Version"));
            }
            cur.close();
        }

        return version;
    }

    public Cursor getAll() {
        String[] columns = {
                COLUMN_ID,
                COLUMN_VALUE,
                COLUMN_VALUEDESCRIPTION
        };
        // Returns every row with its id, value and description in no set order.
        return mDB.query(TABLE_NAME, columns, null, null, null, null, null);
    }

    public Cursor getByFieldTypeID(int fieldTypeID) {
        String[] columns = {
                COLUMN_ID,
                COLUMN_VALUE,
                COLUMN_VALUEDESCRIPTION
        };

        // The argument is compared with JobTypeFieldID, so the cursor holds the values belonging
        // to one field.
        String filter = COLUMN_JOBTYPEFIELDID + "=" + fieldTypeID;
        return mDB.query(TABLE_NAME, columns, filter, null, null, null, null);
    }

    public int countItemByType(int fieldTypeID) {
        Cursor cur;
        // Each row is distinct because _id is unique, so the count is the number of value rows for
        // that field, and 0 when there are none.
        cur = mDB.query(true,
                TABLE_NAME,
                null,
                COLUMN_JOBTYPEFIELDID + "=" + fieldTypeID,
                null, null, null, null, null);

        int count = 0;
        if (cur != null) {
            count = cur.getCount();
            cur.close();
        }
        return count;
    }

    public String getValue(int id) {
        Cursor cur;
        cur = mDB.query(true,
                TABLE_NAME,
                null,
                COLUMN_ID + "=" + id,
                null, null, null, null, null);

        // The empty string is returned when no row has that id.
        String name = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                name = cur.getString(cur.getColumnIndex(COLUMN_VALUE));
            }
            cur.close();
        }
        return name;
    }

    public String getDescription(int fieldTypeID, String value) {
        Cursor cur;
        // The field id is concatenated into the filter, but the value is bound through the ?
        // placeholder, so quotes inside it need no escaping. If several rows share the value, the
        // description comes from the first row the cursor returns.
        cur = mDB.query(true,
                TABLE_NAME,
                null,
                COLUMN_JOBTYPEFIELDID + "=" + fieldTypeID + " and " + COLUMN_VALUE + "=?",
                new String[]{String.valueOf(value)}, null, null, null, null);

        String name = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                name = cur.getString(cur.getColumnIndex(COLUMN_VALUEDESCRIPTION));
            }
            cur.close();
        }
        return name;
    }

    public long create(ContentValues init) {
        // init must carry an _id. A missing row is inserted, and insert returns the rowid or -1;
        // an existing row is updated and the given id is returned.
        long id = init.getAsInteger(COLUMN_ID);
        Cursor cur;
        cur = mDB.query(true,
                TABLE_NAME,
                null,
                COLUMN_ID + "=" + id,
                null, null, null, null, null);

        boolean haveData = false;
        if (cur != null) {
            if (cur.getCount() > 0)
                haveData = true;
            cur.close();
        }

        if (!haveData)
            id = mDB.insert(TABLE_NAME, null, init);
        else
            mDB.update(TABLE_NAME, init, COLUMN_ID + "=" + id, null);

        return id;
    }

    /**
     * Deletes all rows, logging and swallowing any exception.
     */
    public void clearAll() {
        try {
            String sql = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }

}
