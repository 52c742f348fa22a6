/*
 * Keeps the asset condition lookup list in LU_AssetCondition, whose ids come from the caller
 * rather than from SQLite. create writes each entry as an upsert, getRecordVersion reports the
 * highest version stored, getAll lists entries by description, and clearAll empties the table.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetCondition {
	public static final String TABLE_NAME = "LU_AssetCondition";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETCONDITIONDESC = "AssetConditionDesc";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";

	private SQLiteDatabase mDB;

	public AssetCondition(SQLiteDatabase mDB) {
		this.mDB = mDB;
	}

	public static String getTableCreateScript() {
		String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer primary key not null,\n", COLUMN_ID);
		strSQL += String.format("%s varchar(50) null,\n", COLUMN_ASSETCONDITIONDESC);
		strSQL += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		strSQL += ");";
		return strSQL;
	}
	/**
	 * Yields 0 for an empty table or when every RecordVersion is null, since max() then returns
	 * null.
	 */
	public int getRecordVersion() {
		int Version = 0;
		Cursor myCursor;
		String strTemp = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
		myCursor = mDB.rawQuery(strTemp, null);
		if (myCursor != null) {
			if (myCursor.getCount() > 0) {
				myCursor.moveToFirst();
				if (myCursor.isNull(myCursor.getColumnIndex("Version")) == false) {
					Version = myCursor.getInt(myCursor.getColumnIndex("Version"));
				}
			}
			myCursor.close();
		}
		return Version;
	}
	/**
	 * Sorted by description in ascending text order.
	 */
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID,
				COLUMN_ASSETCONDITIONDESC }, null, null, null, null, COLUMN_ASSETCONDITIONDESC + " asc");
	}

	/**
	 * Looks the id up first, then either inserts or updates with the same values. Because _id is
	 * an integer primary key, the insert also returns ID, unless it fails and gives -1.
	 */
	public long create(long ID, String AssetConditionDesc, int RecordVersion) {
		Cursor myCursor;
		ContentValues v = new ContentValues();
		v.put(COLUMN_ID, ID);
		v.put(COLUMN_ASSETCONDITIONDESC, AssetConditionDesc);
		v.put(COLUMN_RECORDVERSION, RecordVersion);
		boolean blnExists = false;
		myCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID, null, null, null,
				null, null);
		if (myCursor != null) {
			if (myCursor.getCount() > 0) {
				blnExists = true;
			}
			myCursor.close();
		}
		if (blnExists == false)
		{
			return mDB.insert(TABLE_NAME, null, v);
		}
		else
		{
			mDB.update(TABLE_NAME, v, COLUMN_ID + "=" + ID, null);
			return ID;
		}
	}

	public void clearAll() {
		try 
		{
			// Deletes every row; errors are logged and not thrown.
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
}
