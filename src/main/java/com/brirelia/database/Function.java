/*
 * Provides access to the function lookup table LU_Function on a caller-supplied SQLite database.
 * Static scripts build the table, getAll lists ids with descriptions, and getRecordVersion reports
 * the highest RecordVersion. Rows are written by _id through two upserts that run the same
 * existence check: create assembles ContentValues from its arguments, and createFromContentValue
 * takes them from the caller. clearAll deletes every row.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Function {
    private SQLiteDatabase mDB;
    public static final String TABLE_NAME = "LU_Function";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FUNCTIONDESC = "FunctionDesc";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";


    public Function(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript() {
        String createTable;

        createTable = String.format ("create table %s (\n", TABLE_NAME);
        // As integer primary key, _id is the rowid, so an insert returns the same number that was
        // stored.
        createTable += String.format("%s integer primary key not null,\n", COLUMN_ID);
        createTable += String.format("%s varchar(100) null,\n", COLUMN_FUNCTIONDESC);
        createTable += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        createTable += ");";

        return createTable;
    }

    public static String getTableCreateScriptV22() {
        String createTable;

        createTable = String.format ("create table %s (\n", TABLE_NAME);
        createTable += String.format("%s integer primary key not null,\n", COLUMN_ID);
        createTable += String.format("%s varchar(100) null,\n", COLUMN_FUNCTIONDESC);
        createTable += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        createTable += ");" ;

        return createTable;
    }

    /**
     * An empty table yields one NULL max row, which maps to 0. With versions 2, 5 and 9 stored, it
     * returns 9.
     */
    public int getRecordVersion() {
        int result = 0;
        String selectQuery;

        selectQuery = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
        Cursor cur = mDB.rawQuery(selectQuery, null);

        if(cur != null) {
            if(cur.getCount() > 0) {
                cur.moveToFirst();
                if (!cur.isNull(cur.getColumnIndex("Version")))
                    result = cur.getInt(cur.getColumnIndex("Version"));
            }
            cur.close();
        }

        return result;
    }

    /**
     * No ordering is given, so row order is whatever SQLite returns. The caller closes the cursor.
     */
    public Cursor getAll(){
        return mDB.query(TABLE_NAME,new String [] {COLUMN_ID, COLUMN_FUNCTIONDESC}
                ,null,null,null,null,null);
    }

    /**
     * On update, all three columns are overwritten, including RecordVersion. Returns _rowid when
     * the row existed; otherwise it returns insert's result, which is the same id, or -1 on
     * failure.
     */
    public long create(long _rowid, String functionDesc, int recordVersion){
        long result;
        ContentValues values;

        boolean exists = false;

        values = new ContentValues();
        values.put(COLUMN_ID, _rowid);
        values.put(COLUMN_FUNCTIONDESC, functionDesc);
        values.put(COLUMN_RECORDVERSION, recordVersion);

        // Mencari apakah _id sudah ada
        Cursor cur = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + _rowid, null, null, null, null, null);
        if(null != cur)  {
            if(cur.getCount() > 0) {
                exists = true;
            }
            cur.close();
        }

        if(!exists)
            result = mDB.insert(TABLE_NAME, null, values);
        else {
            // diupdate kalau sudah ada
            mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + _rowid, null);
            result = _rowid;
        }

        return result;
    }

    /**
     * values must hold an integer _id, or unboxing throws NullPointerException. On update, columns
     * absent from values keep their old contents.
     */
    public long createFromContentValue(ContentValues values) {
        long result = values.getAsInteger(COLUMN_ID);
        boolean exists = false;

        // Mencari apakah _id sudah ada
        Cursor cur = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + result, null, null, null, null, null);
        if(null != cur)  {
            if(cur.getCount() > 0) {
                exists = true;
            }
            cur.close();
        }

        if(!exists)
            result = mDB.insert(TABLE_NAME, null, values);
        else
            // diupdate kalau sudah ada
            mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + result, null);

        return result;
    }

    public void clearAll(){
        try {
            // Exceptions are logged at warning level and swallowed.
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        }
        catch (Exception e) {
            Log.w("DB", e.toString());
        }
    }
}
