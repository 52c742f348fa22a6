/*
 * Wraps the LU_AssetType lookup table, where each asset type has a description, the id of its
 * asset system, an expected life in years and a record version. Two static scripts build the
 * table, one with and one without the RecordVersion column. Readers list all types, fetch one type
 * or the types of one asset system, and look up a description. Two writers upsert rows by id, one
 * from the id and description alone and one from a full ContentValues. All work goes through the
 * database handle given to the constructor.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetType {

    public static final String TABLE_NAME = "LU_AssetType";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ASSETTYPEDESC = "AssetTypeDesc";
    public static final String COLUMN_ASSETSYSTEMID = "AssetSystemID";
    public static final String COLUMN_EXPECTEDLIFEYEARS = "ExpectedLifeYears";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    private SQLiteDatabase mDB;

    public AssetType(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript() {
        String tableCreate = String.format("create table %s (\n", TABLE_NAME);
        tableCreate = tableCreate + String.format("%s integer primary key not null,\n", COLUMN_ID);
        tableCreate = tableCreate + String.format("%s varchar(200) null,\n", COLUMN_ASSETTYPEDESC);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_ASSETSYSTEMID);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_EXPECTEDLIFEYEARS);
        tableCreate = tableCreate + String.format("%s integer null\n", COLUMN_RECORDVERSION);
        tableCreate = tableCreate + ");";

        return tableCreate;
    }

    /**
     * Builds the same table without the RecordVersion column; getRecordVersion's query names that
     * column.
     */
    public static String getTableCreateScriptV14() {
        String tableCreate = String.format("create table %s (\n", TABLE_NAME);
        tableCreate = tableCreate + String.format("%s integer primary key not null,\n", COLUMN_ID);
        tableCreate = tableCreate + String.format("%s varchar(200) null,\n", COLUMN_ASSETTYPEDESC);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_ASSETSYSTEMID);
        tableCreate = tableCreate + String.format("%s integer null\n", COLUMN_EXPECTEDLIFEYEARS);
        tableCreate = tableCreate + ");";

        return tableCreate;
    }

    /**
     * Highest RecordVersion, or 0 when the table is empty or all versions are null, since max()
     * then returns a single null row that the isNull check skips.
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
     * Returns only _id and the description, sorted by description; the caller must close the
     * Cursor.
     */
    public Cursor getAll() {

        return mDB.query(TABLE_NAME, new String[]{
                        COLUMN_ID, COLUMN_ASSETTYPEDESC},
                null, null, null, null, COLUMN_ASSETTYPEDESC + " asc");
    }

    /**
     * Returns every column of the row with this _id, so the Cursor holds zero or one row because
     * _id is the primary key.
     */
    public Cursor getByAssetType(int AssetTypeID) {

        return mDB.query(TABLE_NAME, null,
                COLUMN_ID + "=" + AssetTypeID,
                null, null, null, null);

    }

    /**
     * Filters on AssetSystemID, e.g. system 2 lists only types whose AssetSystemID is 2, returning
     * id and description sorted by description.
     */
    public Cursor getByAssetSystem(int AssetSystemID) {

        return mDB.query(TABLE_NAME, new String[]{
                        COLUMN_ID, COLUMN_ASSETTYPEDESC},
                COLUMN_ASSETSYSTEMID + "=" + AssetSystemID,
                null, null, null, COLUMN_ASSETTYPEDESC + " asc");
    }

    /**
     * Returns an empty string when no row has this id.
     */
    public String getAssetTypeDesc(int id) {
        String result="";

        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_ASSETTYPEDESC));
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Writes only _id and the description; an update leaves AssetSystemID, ExpectedLifeYears and
     * RecordVersion as they were, and an insert leaves them null.
     */
    public long create(long ID, String AssetType) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, ID);
        contentValues.put(COLUMN_ASSETTYPEDESC, AssetType);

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
            // insert returns the new row id, or -1 on failure; the update path returns the id
            // passed in.
            ID = mDB.insert(TABLE_NAME, null, contentValues);
        }
        else {
            mDB.update(TABLE_NAME, contentValues, COLUMN_ID + "=" + ID, null);
        }

        return ID;
    }

    /**
     * The ContentValues must hold _id as an integer, and every key it holds is written, so it can
     * set the columns that create(long, String) leaves alone.
     */
    public long createFromContent(ContentValues contentValues) {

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
     * Errors are logged under the "DB" tag and swallowed, so a failed delete goes unnoticed by the
     * caller.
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
