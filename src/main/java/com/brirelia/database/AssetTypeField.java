/*
 * Wraps LU_AssetTypeField, which defines the fields each asset type carries, each with a category
 * name, a field type id, an order number and a record version. Rows are upserted from
 * ContentValues keyed by _id and read back as lists, single names or field types.
 * getFieldByAssetID pairs the field definitions of one asset's type with that asset's stored
 * values from the Asset and AssetAssetTypeField tables, so the result lists every field whether or
 * not it has a value.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetTypeField {

    public static final String TABLE_NAME = "LU_AssetTypeField";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ASSETTYPEID = "AssetTypeID";
    public static final String COLUMN_CATEGORYNAME = "CategoryName";
    public static final String COLUMN_FIELDNAME = "FieldName";
    public static final String COLUMN_FIELDTYPEID = "FieldTypeID";
    public static final String COLUMN_ORDERNO = "OrderNo";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    private SQLiteDatabase mDB;

    public AssetTypeField(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript() {
        String tableCreate = String.format("create table %s (\n", TABLE_NAME);
        tableCreate = tableCreate + String.format("%s integer primary key not null,\n", COLUMN_ID);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_ASSETTYPEID);
        tableCreate = tableCreate + String.format("%s varchar(255) null,\n", COLUMN_CATEGORYNAME);
        tableCreate = tableCreate + String.format("%s varchar(255) null,\n", COLUMN_FIELDNAME);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_FIELDTYPEID);
        tableCreate = tableCreate + String.format("%s integer null,\n", COLUMN_ORDERNO);
        tableCreate = tableCreate + String.format("%s integer null\n", COLUMN_RECORDVERSION);
        tableCreate = tableCreate + ");";

        return tableCreate;
    }

    /**
     * Highest RecordVersion, or 0 when the table is empty or all versions are null, because max()
     * then yields a single null row.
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
     * Orders by OrderNo alone, across all categories and asset types; the caller must close the
     * Cursor.
     */
    public Cursor getAll() {

        return mDB.query(TABLE_NAME, new String[]{
                        COLUMN_ID, COLUMN_CATEGORYNAME, COLUMN_FIELDNAME},
                null, null, null, null, COLUMN_ORDERNO + " asc");
    }

    /**
     * Yields one row per field of the asset's type, sorted by category and then OrderNo; Value is
     * null for fields with no stored value for this asset.
     */
    public Cursor getFieldByAssetID(int AssetID) {

        // All fields of the asset's type, with the asset's stored value if any
        String sql = "select LU_AssetTypeField.*, AssetAssetTypeField.Value ";
        sql = sql + "from Asset join LU_AssetTypeField on LU_AssetTypeField.AssetTypeID = Asset.AssetTypeID ";
        // The left outer join keeps fields that have no value row; a value row matches when its
        // _id equals the asset id and its AssetTypeFieldID equals the field's id.
        sql = sql + "left outer join AssetAssetTypeField on AssetAssetTypeField._id = Asset._id and AssetAssetTypeField.AssetTypeFieldID = LU_AssetTypeField._id ";
        sql = sql + String.format("where Asset._id = %d ", AssetID);
        sql = sql + "order by LU_AssetTypeField.CategoryName asc, LU_AssetTypeField.OrderNo asc";

        return mDB.rawQuery(sql, null);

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
     * Returns an empty string when no row has this id.
     */
    public String getFieldName(int id) {

        String result = "";

        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_FIELDNAME));
            }

            cursor.close();
        }

        return result;
    }

    public int getFieldType(int id) {

        // Default of 1 is returned when no row has this id, so a missing field reports type 1
        // rather than an error.
        int result = 1;

        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex(COLUMN_FIELDTYPEID));
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Errors are logged under the "DB" tag and swallowed.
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
