/*
 * Wraps the AssetTypeDefect table, whose rows tie a named defect with condition and control text
 * to an asset type. Two static scripts build the table: the full layout, and one with only id,
 * asset type, name and a non-null condition. Rows are upserted from ContentValues keyed by _id,
 * read back as cursors or as single condition or control strings, and removed in bulk by clearAll.
 * getByAssetTypeID builds the list for one asset type with a fixed "Other" row appended.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetTypeDefect {

    public static final String TABLE_NAME = "AssetTypeDefect";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ASSETTYPEID = "AssetTypeID";
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_CONDITION = "Condition";
    public static final String COLUMN_CONTROL = "Control";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    private SQLiteDatabase mDB;

    public AssetTypeDefect(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript() {
        String tableCreate = String.format("create table %s (\n", TABLE_NAME);
        tableCreate = tableCreate + String.format("%s integer primary key not null,\n", COLUMN_ID);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_ASSETTYPEID);
        tableCreate = tableCreate + String.format("%s varchar(50) null,\n", COLUMN_NAME);
        tableCreate = tableCreate + String.format("%s text null,\n", COLUMN_CONDITION);
        tableCreate = tableCreate + String.format("%s text null,\n", COLUMN_CONTROL);
        tableCreate = tableCreate + String.format("%s integer null\n", COLUMN_RECORDVERSION);
        tableCreate = tableCreate + ");";

        return tableCreate;
    }

    /**
     * In this layout Condition is not null and there are no Control or RecordVersion columns.
     */
    public static String getTableCreateScriptV2() {
        String tableCreate = String.format("create table %s (\n", TABLE_NAME);
        tableCreate = tableCreate + String.format("%s integer primary key not null,\n", COLUMN_ID);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_ASSETTYPEID);
        tableCreate = tableCreate + String.format("%s varchar(50) null,\n", COLUMN_NAME);
        tableCreate = tableCreate + String.format("%s text not null\n", COLUMN_CONDITION);
        tableCreate = tableCreate + ");";

        return tableCreate;
    }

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
     * Returns the condition text as stored, sorted by Name, unlike getByAssetTypeID, which joins
     * condition and control.
     */
    public Cursor getAll() {

        return mDB.query(TABLE_NAME, new String[]{
                        COLUMN_ID, COLUMN_NAME, COLUMN_CONDITION},
                null, null, null, null, COLUMN_NAME);
    }

    /**
     * The result's Condition column joins condition and control with " - ", e.g. "Cracked" and
     * "Replace" give "Cracked - Replace"; if either is null, SQLite concatenation makes the whole
     * value null.
     */
    public Cursor getByAssetTypeID(long AssetTypeID) {

        // Defects of the asset type, followed by a fixed "Other" entry
        String sql = "select _id, Name, Condition || ' - ' || Control as Condition, 1 as Type ";
        sql = sql + "from AssetTypeDefect ";
        sql = sql + String.format("where AssetTypeID = %d ", AssetTypeID);
        sql = sql + "union ";
        // The extra row has id -1, an empty name and Type 2, so ordering by Type first puts it
        // after every real defect, which has Type 1, whatever their names.
        sql = sql + "select -1, '', 'Other', 2 ";
        sql = sql + "order by Type asc, Name asc ";

        return mDB.rawQuery(sql, null);
    }

    /**
     * The ContentValues must hold _id as an integer; returns the insert's new row id or -1, or the
     * given id when an existing row is updated.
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
     * Errors are logged under the "DB" tag and swallowed, so callers get no failure signal.
     */
    public void clearAll() {

        try {
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        }
        catch (Exception e) {
            Log.w("DB", e.toString());
        }
    }

    /**
     * Returns the defect's Condition text, or an empty string when no row has this id.
     */
    public String getDefectDesc(int id) {
        String result="";

        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_CONDITION));
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Same lookup as getDefectDesc but returns the Control column.
     */
    public String getControlDesc(int id) {
        String result="";

        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_CONTROL));
            }

            cursor.close();
        }

        return result;
    }
}
