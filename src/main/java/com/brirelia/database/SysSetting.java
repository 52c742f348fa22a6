/*
 * Key/value store for system settings in a two-column table, keyed by setting name, with every
 * value kept as text. All writers go through setSetting(String, String), which looks up the key
 * and then inserts or updates. Readers go through getSetting, and getInt and getBoolean parse its
 * text.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SysSetting {
    public static final String TABLE_NAME = "SysSetting";
    public static final String COLUMN_KEY = "SettingName";
    public static final String COLUMN_VALUE = "SettingValue";

    public static final String SETTING_DATABASEVERSION = "DatabaseVersion";
    public static final String SETTING_DEVICECODE = "DeviceCode";

    private SQLiteDatabase mDB;

    public SysSetting(SQLiteDatabase db){
        mDB = db;
    }

    public static String getTableCreateScript(){
        String DATABASE_CREATE = "";

        DATABASE_CREATE += String.format("create table %s (\n", TABLE_NAME);
        DATABASE_CREATE += String.format("%s varchar(50) primary key not null,\n", COLUMN_KEY);
        DATABASE_CREATE += String.format("%s text null\n", COLUMN_VALUE);
        DATABASE_CREATE += ");";

        return DATABASE_CREATE;
    }

    /**
     * Returns true when the insert produced a row id or the update changed at least one row. The
     * key is bound as an argument rather than concatenated into the clause.
     */
    public boolean setSetting(String key, String value){
        boolean result = false;

        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_KEY, key);
        initialValues.put(COLUMN_VALUE, value);

        String whereClause = COLUMN_KEY + "=?";
        String[] whereArgs = new String[] {String.valueOf(key)};
        Cursor cursor = mDB.query(true, TABLE_NAME, null,
                whereClause, whereArgs, null,
                null, null, null);
        boolean newRecord = true;
        if (cursor != null){
            newRecord = cursor.getCount() > 0 ? false : true;
            cursor.close();
        }

        if (newRecord){
            result = mDB.insert(TABLE_NAME, null, initialValues) != -1;
        }
        else{
            result = mDB.update(TABLE_NAME, initialValues, whereClause, whereArgs) > 0;
        }
        return result;
    }

    /**
     * Stores the decimal text, so 42 becomes "42".
     */
    public boolean setSetting(String key, long value){
        return setSetting(key, Long.toString(value));
    }

    /**
     * Stores true as "1" and false as "0", which is what getBoolean reads back.
     */
    public boolean setSetting(String key, boolean value){
        return setSetting(key, value ? 1 : 0);
    }

    /**
     * Returns "" when the key is absent; a present key with a null value returns null.
     */
    public String getSetting(String key){
        String value = "";
        String whereClause = COLUMN_KEY + "=?";
        Cursor cursor = mDB.query(true, TABLE_NAME, null,
                whereClause, new String[] {String.valueOf(key)}, null,
                null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
            }

            cursor.close();
        }

        return value;
    }

    /**
     * An absent or empty value falls back to defValue, but a value that fails to parse gives 0,
     * not defValue. With defValue 5, "" gives 5 and "abc" gives 0.
     */
    public int getInt(String key, int defValue){
        int value = 0;
        String strVal = getSetting(key);
        if (strVal == null || strVal.isEmpty()) strVal = String.format("%d", defValue);
        try {
            value = Integer.parseInt(strVal);
        }
        catch (NumberFormatException nfe) {
            // an unparsable stored value yields 0
        }
        return value;
    }

    /**
     * Only a stored 1 reads as true; "2" or "yes" read as false, and an absent key returns
     * defValue.
     */
    public boolean getBoolean(String key, boolean defValue){
        return getInt(key, defValue ? 1 : 0) == 1;
    }
}
