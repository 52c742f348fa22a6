/*
 * Maps a lookup table of defect categories, LU_DefectCategory, onto a caller-supplied SQLite
 * database. Two static methods give create-table SQL, one with a RecordVersion column and one
 * without. create upserts a category by _id, getDefectCategory returns all rows, getRecordVersion
 * reports the highest RecordVersion, and clearAll empties the table.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DefectCategory {
    private SQLiteDatabase mDB;
    public static final String TABLE_NAME = "LU_DefectCategory";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DEFECTCATEGORYDESC = "DefectCategoryDesc";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";


    public DefectCategory(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript(){
        String createTable;

        createTable = String.format ("create table %s (\n", TABLE_NAME);
        // _id carries no primary key constraint here, so the schema does not keep _id values
        // unique; create keeps them apart by checking for the id before it inserts.
        createTable += String.format("%s integer not null,\n", COLUMN_ID);
        createTable += String.format("%s varchar(50) null,\n", COLUMN_DEFECTCATEGORYDESC);
        createTable += String.format("%s integer null\n", COLUMN_RECORDVERSION);

        createTable += ");" ;

        return createTable;
    }

    /**
     * Same table without the RecordVersion column. getRecordVersion and create both name that
     * column, so they need the table built by getTableCreateScript.
     */
    public static String getTableCreateScript15(){
        String createTable;

        createTable = String.format ("create table %s (\n", TABLE_NAME);
        createTable += String.format("%s integer not null,\n", COLUMN_ID);
        createTable += String.format("%s varchar(50) null\n", COLUMN_DEFECTCATEGORYDESC);

        createTable += ");" ;

        return createTable;
    }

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
     * The query is distinct over all columns, so fully identical rows appear once. The cursor is
     * moved to its first row before return; on an empty table it has no current row. The caller
     * must close it.
     */
    public Cursor getDefectCategory() throws SQLException {
        Cursor cursor;
        cursor = mDB.query(true, TABLE_NAME, null, null, null, null, null, null, null);

        if (null != cursor) { cursor.moveToFirst(); }

        return cursor;
    }

    /**
     * The insert path returns SQLiteDatabase.insert's rowid, or -1 on failure. That rowid is
     * independent of _rowid because _id is not the primary key. The update path returns _rowid
     * itself.
     */
    public long create(long _rowid, String defectCategoryDesc, int recordVersion){
        long result;
        ContentValues values;

        values = new ContentValues();
        values.put(COLUMN_ID, _rowid);
        values.put(COLUMN_DEFECTCATEGORYDESC, defectCategoryDesc);
        values.put(COLUMN_RECORDVERSION, recordVersion);

        boolean exists = false;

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

    public void clearAll(){
        try {
            // Failures are logged under tag DB and not rethrown.
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        }
        catch (Exception e) {
            Log.w("DB", e.toString());
        }
    }
}
