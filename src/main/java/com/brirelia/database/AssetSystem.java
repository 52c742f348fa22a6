/*
 * Wraps the LU_AssetSystem lookup table on the database handle passed to the constructor, where
 * each row holds an id, a description and a record version. The static getTableCreateScript builds
 * the table, getRecordVersion reports the highest stored version, create upserts one row by id,
 * and clearAll empties the table. Reads return either an open Cursor or one description string,
 * which is empty when the id is not found.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetSystem {

    public static final String TABLE_NAME = "LU_AssetSystem";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ASSETSYSTEMDESC = "AssetSystemDesc";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    /**
     * Used by every method; the class never opens or closes it, so its lifetime belongs to whoever
     * passed it in.
     */
    private SQLiteDatabase mDB;

    public AssetSystem(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript() {
        String tableCreate = String.format("create table %s (\n", TABLE_NAME);
        tableCreate = tableCreate + String.format("%s integer primary key not null,\n", COLUMN_ID);
        tableCreate = tableCreate + String.format("%s varchar(50) null,\n", COLUMN_ASSETSYSTEMDESC);
        tableCreate = tableCreate + String.format("%s integer null\n", COLUMN_RECORDVERSION);
        tableCreate = tableCreate + ");";

        return tableCreate;
    }

    /**
     * Returns the highest RecordVersion, or 0 when the table is empty or every version is null;
     * e.g. stored versions 3 and 7 give 7.
     */
    public int getRecordVersion() {

        int result=0;

        String sql = String.format("select max(%s) as Version from %s",
                COLUMN_RECORDVERSION, TABLE_NAME);
        Cursor cursor = mDB.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // max() over an empty table still yields one row holding null, so it is this null
                // check, not getCount, that leaves the result at 0.
                if (!cursor.isNull(cursor.getColumnIndex("Version")))
                    result = cursor.getInt(cursor.getColumnIndex("Version"));
            }

            cursor.close();
        }

        return result;

    }

    /**
     * Selects only _id and the description, sorted by description; the caller must close the
     * returned Cursor.
     */
    public Cursor getAll() {

        return mDB.query(TABLE_NAME, new String[]{
                        COLUMN_ID, COLUMN_ASSETSYSTEMDESC},
                null, null, null, null, COLUMN_ASSETSYSTEMDESC + " asc");
    }

    public String getAssetSystemDesc (int id) {
        String result="";

        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_ASSETSYSTEMDESC));
            }

            cursor.close();
        }

        return result;
    }

    public long create(long ID, String AssetType, int RecordVersion) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, ID);
        contentValues.put(COLUMN_ASSETSYSTEMDESC, AssetType);
        contentValues.put(COLUMN_RECORDVERSION, RecordVersion);

        // Insert the row if it doesn't exist yet, otherwise update it
        boolean recordExists = false;
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                recordExists = true;
            }
            cursor.close();
        }

        // insert returns the new row id, or -1 on failure, so the returned value can differ from
        // the id passed in; the update path returns the passed id unchanged.
        if (!recordExists) {
            ID = mDB.insert(TABLE_NAME, null, contentValues);
        }
        else {
            mDB.update(TABLE_NAME, contentValues, COLUMN_ID + "=" + ID, null);
        }

        return ID;
    }

    /**
     * Any error from the delete is logged under the "DB" tag and swallowed, so callers cannot tell
     * whether rows were removed.
     */
    public void clearAll() {

        try {
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        }
        catch (Exception e) {
            Log.w("DB", e.toString());
        }
    }
}
