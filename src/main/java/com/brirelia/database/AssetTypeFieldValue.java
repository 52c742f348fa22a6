/*
 * Wraps LU_AssetTypeFieldValue, the list of allowed values for asset type fields, where each value
 * has a description and is tied to a field through AssetTypeFieldID. Rows are upserted from
 * ContentValues keyed by _id. Readers list the values of all fields or of one field, count a
 * field's values, fetch a value by id, or map a stored value back to its description for one
 * field.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetTypeFieldValue {

    public static final String TABLE_NAME = "LU_AssetTypeFieldValue";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ASSETTYPEFIELDID = "AssetTypeFieldID";
    public static final String COLUMN_VALUE = "Value";
    public static final String COLUMN_VALUEDESCRIPTION = "ValueDescription";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    private SQLiteDatabase mDB;

    public AssetTypeFieldValue(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript() {
        String tableCreate = String.format("create table %s (\n", TABLE_NAME);
        tableCreate = tableCreate + String.format("%s integer primary key not null,\n", COLUMN_ID);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_ASSETTYPEFIELDID);
        tableCreate = tableCreate + String.format("%s varchar(255) null,\n", COLUMN_VALUE);
        tableCreate = tableCreate + String.format("%s varchar(255) null,\n", COLUMN_VALUEDESCRIPTION);
        tableCreate = tableCreate + String.format("%s integer null\n", COLUMN_RECORDVERSION);
        tableCreate = tableCreate + ");";

        return tableCreate;
    }

    /**
     * Highest RecordVersion, or 0 when the table is empty or all versions are null, since max()
     * then returns one null row.
     */
    public int getRecordVersion() {

        int result=0;

        String sql = String.format("select max(%s) as Version from %s",
                COLUMN_RECORDVERSION, TABLE_NAME);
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

    /**
     * No sort order is given, so rows come back in whatever order SQLite returns; the caller must
     * close the Cursor.
     */
    public Cursor getAll() {

        return mDB.query(TABLE_NAME, new String[]{
                        COLUMN_ID, COLUMN_VALUE, COLUMN_VALUEDESCRIPTION},
                null, null, null, null, null);
    }

    /**
     * Matches rows on AssetTypeFieldID and returns them unsorted.
     */
    public Cursor getByFieldTypeID(int AssetTypeFieldID) {

        return mDB.query(TABLE_NAME, new String[]{
                        COLUMN_ID, COLUMN_VALUE, COLUMN_VALUEDESCRIPTION},
                COLUMN_ASSETTYPEFIELDID + "=" + AssetTypeFieldID,
                null, null, null, null);
    }

    /**
     * Counts the value rows for one field, e.g. a field with three allowed values gives 3 and an
     * unknown field gives 0; the cursor is opened only to count and is closed here.
     */
    public int countItemByType(int AssetTypeFieldID) {
        int ret = 0;

        Cursor cursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_ASSETTYPEFIELDID + "=" + AssetTypeFieldID,
                null, null, null, null, null);
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    public String getValue(int id) {

        String result="";

        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
            }

            cursor.close();
        }

        return result;
    }

    /**
     * The field id is written into the selection while the value is passed as a bound argument;
     * returns the first matching row's description, or an empty string when no pair matches.
     */
    public String getDescription(int FieldTypeID, String ValueDesc) {

        String result = "";

        Cursor cursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_ASSETTYPEFIELDID + "=" + FieldTypeID + " and " +
                        COLUMN_VALUE + "=?",
                new String[]{String.valueOf(ValueDesc)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                result = cursor.getString(cursor.getColumnIndex(COLUMN_VALUEDESCRIPTION));
            }

            cursor.close();
        }

        return result;
    }

    /**
     * The ContentValues must hold _id as an integer; returns the insert's new row id or -1, or the
     * given id on update.
     */
    public long create(ContentValues contentValues) {

        long ID = contentValues.getAsInteger(COLUMN_ID);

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

        if (!recordExists) {
            ID = mDB.insert(TABLE_NAME, null, contentValues);
        }
        else {
            mDB.update(TABLE_NAME, contentValues, COLUMN_ID + "=" + ID, null);
        }

        return ID;
    }

    /**
     * Errors are logged under the "DB" tag and swallowed, so callers cannot tell whether the table
     * was emptied.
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
