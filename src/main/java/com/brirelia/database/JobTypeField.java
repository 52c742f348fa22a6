/*
 * Wraps one SQLite lookup table of fields defined per job type, with static create scripts, an
 * upsert, single-value lookups and a join that pairs each field of a job's type with the value
 * stored for that job. An instance keeps the SQLiteDatabase passed to its constructor, and every
 * query and write runs against it, so the caller opens and closes that database. The lookup
 * methods close their own cursors, while getAll and getFieldByJobID return open cursors that the
 * caller must close.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JobTypeField {

    // Database table
    public static final String TABLE_NAME = "LU_JobTypeField";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBTYPEID = "JobTypeID";
    public static final String COLUMN_CATEGORYNAME = "CategoryName";
    public static final String COLUMN_FIELDNAME = "FieldName";
    public static final String COLUMN_FIELDTYPEID = "FieldTypeID";
    public static final String COLUMN_ORDERNO = "OrderNo";
    /**
     * RecordVersion is a column only of the table built by getTableCreateScript;
     * getTableCreateScriptV5 builds the same table without it.
     */
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    /**
     * Set once by the constructor and shared by every instance method.
     */
    private SQLiteDatabase mDB;

    public JobTypeField(SQLiteDatabase db) {
        mDB = db;
    }

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // _id is declared integer primary key, so SQLite uses it as the rowid and stores the ids
        // that create supplies as the row key. FieldName has no null clause, which SQLite treats
        // as nullable.
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBTYPEID);
        sql += String.format("%s varchar(255) null,\n", COLUMN_CATEGORYNAME);
        sql += String.format("%s varchar(255),\n", COLUMN_FIELDNAME);
        sql += String.format("%s integer null,\n", COLUMN_FIELDTYPEID);
        sql += String.format("%s integer null,\n", COLUMN_ORDERNO);
        sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        sql += ");";

        return sql;
    }

    /**
     * Has the same columns as getTableCreateScript except RecordVersion, so the OrderNo line
     * carries no trailing comma.
     */
    public static String getTableCreateScriptV5() {
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBTYPEID);
        sql += String.format("%s varchar(255) null,\n", COLUMN_CATEGORYNAME);
        sql += String.format("%s varchar(255),\n", COLUMN_FIELDNAME);
        sql += String.format("%s integer null,\n", COLUMN_FIELDTYPEID);
        sql += String.format("%s integer null\n", COLUMN_ORDERNO);
        sql += ");";
        return sql;
    }

    public int getRecordVersion() {
        // max() over an empty table or an all-null column still returns one row holding NULL, and
        // the isNull check is what leaves version at 0 then; versions 3, 7 and NULL give 7.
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

    /**
     * Only _id and CategoryName are returned, ordered by OrderNo. SQLite sorts NULL OrderNo first,
     * and rows with equal OrderNo come back in no set order.
     */
    public Cursor getAll() {
        String[] columns = {
                COLUMN_ID,
                COLUMN_CATEGORYNAME
        };

        String order = COLUMN_ORDERNO + " asc";

        return mDB.query(TABLE_NAME, columns, null, null, null, null, order);
    }

    // Fields of the job's type, together with the value stored for the job if any
    public Cursor getFieldByJobID(int jobID) {
        // The inner join on Job keeps only fields whose JobTypeID equals the job's type, so an
        // unknown jobID or a job with a null type gives an empty cursor. The left outer join keeps
        // each such field even without a JobField row and leaves Value null. JobField is matched
        // on its _id equal to Job._id.
        String sql = "select LU_JobTypeField.*, JobField.Value ";
        sql += "from Job join LU_JobTypeField on LU_JobTypeField.JobTypeID = Job.JobTypeID ";
        sql += "left outer join JobField on JobField._id = Job._id and JobField.JobTypeFieldID = LU_JobTypeField._id ";
        sql += String.format("where Job._id = %d ", jobID);
        sql += String.format("order by %s.%s asc, %s.%s asc",
                JobTypeField.TABLE_NAME,
                JobTypeField.COLUMN_CATEGORYNAME,
                JobTypeField.TABLE_NAME,
                JobTypeField.COLUMN_ORDERNO);

        return mDB.rawQuery(sql, null);
    }

    public String getFieldName(int id) {
        Cursor cur;
        cur = mDB.query(true,
                TABLE_NAME,
                null,
                COLUMN_ID + "=" + id,
                null, null, null, null, null);

        // The default empty string is returned when no row has that id.
        String name = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                name = cur.getString(cur.getColumnIndex(COLUMN_FIELDNAME));
            }
            cur.close();
        }
        return name;
    }

    public int getFieldType(int id) {
        Cursor cur;
        cur = mDB.query(true,
                TABLE_NAME,
                null,
                COLUMN_ID + "=" + id,
                null, null, null, null, null);

        // The default of 1 is what the caller gets when no row has that id.
        int type = 1;
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                type = cur.getInt(cur.getColumnIndex(COLUMN_FIELDTYPEID));
            }
            cur.close();
        }
        return type;
    }

    public long create(ContentValues init) {
        // init must hold an _id, because getAsInteger returns null when it is missing and unboxing
        // that null throws NullPointerException.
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

        // If no row has that _id the values are inserted, and insert returns the new rowid, equal
        // to the given _id, or -1 on failure. Otherwise the columns in init overwrite the existing
        // row and the given id is returned.
        if (!haveData)
            id = mDB.insert(TABLE_NAME, null, init);
        else
            mDB.update(TABLE_NAME, init, COLUMN_ID + "=" + id, null);

        return id;
    }

    /**
     * Deletes every row. Any exception is logged under the tag "DB" and swallowed, so the caller
     * cannot tell whether the delete ran.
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
