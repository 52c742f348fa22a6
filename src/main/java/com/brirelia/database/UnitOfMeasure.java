/*
 * Wraps an SQLite lookup table of unit-of-measure descriptions keyed by id. It supplies the create
 * statement, reads the highest stored record version, lists ids with descriptions, inserts or
 * updates rows by id, and empties the table. Every instance method works through the database
 * handle given to the constructor.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UnitOfMeasure {
    public static final String TABLE_NAME = "LU_UnitOfMeasure";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UNITOFMEASUREDESC = "UnitOfMeasureDesc";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    private SQLiteDatabase mDB;

    public UnitOfMeasure(SQLiteDatabase db){
        mDB = db;
    }

    public static String getTableCreateScript(){
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s varchar(50) null,\n", COLUMN_UNITOFMEASUREDESC);
        sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        sql += ");";
        return sql;
    }

    /**
     * Builds the same table without the RecordVersion column, which getRecordVersion and create
     * both read or write.
     */
    public static String getTableCreateScriptV11(){
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s varchar(50) null\n", COLUMN_UNITOFMEASUREDESC);
        sql += ");";
        return sql;
    }

    public int getRecordVersion(){
        int version = 0;
        // On an empty table, or when every version is null, max returns one row with a null
        // Version, so the null check leaves the result at 0.
        String sql = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
        Cursor c = mDB.rawQuery(sql, null);
        if (c != null){
            if (c.getCount()>0) {
                c.moveToFirst();
                if(!c.isNull(c.getColumnIndex("Version"))) {
                    version = c.getInt(c.getColumnIndex("Version"));
                }
            }
            c.close();
        }
        return version;
    }

    public Cursor getAll(){
        // Only id and description are selected; the version column is not returned, and the caller
        // owns the returned cursor.
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_UNITOFMEASUREDESC},
                null, null, null, null, null);
    }

    public long create(long _id, String description, int version){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, _id);
        cv.put(COLUMN_UNITOFMEASUREDESC, description);
        cv.put(COLUMN_RECORDVERSION, version);

        // Looks for an existing row with this id, which is placed into the where clause as a plain
        // number.
        Cursor c = mDB.query(true,TABLE_NAME, null,
                COLUMN_ID + "=" + _id, null, null, null, null, null);
        boolean exists = false;
        if(c!=null) {
            if (c.getCount() > 0) exists = true;
            c.close();
        }
        if (!exists) {
            // insert returns the new row id, or -1 on error, and that value is returned instead of
            // the passed id; the update branch returns the passed id unchanged.
            _id = mDB.insert(TABLE_NAME, null, cv);
        } else {
            mDB.update(TABLE_NAME, cv, COLUMN_ID + "=" + _id, null);
        }
        return _id;
    }

    public void clearAll(){
        try {
            // Any exception is logged as a warning and not rethrown, so callers get no sign that
            // the delete failed.
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        } catch(Exception e) {
            Log.w("DB", e.toString());
        }
    }


}
