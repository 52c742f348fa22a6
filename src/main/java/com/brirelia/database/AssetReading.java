/*
 * Links assets to reading types in AssetReading, with _id supplied by the caller in the
 * ContentValues passed to create. getByAssetID adds the reading type description, and delete and
 * clearAll remove rows.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetReading {
	public static final String TABLE_NAME = "AssetReading";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETID = "AssetID";
	public static final String COLUMN_READINGTYPEID = "ReadingTypeID";

	private SQLiteDatabase mDB;

	public AssetReading(SQLiteDatabase mDB) {
		this.mDB = mDB;
	}

	public static String getTableCreateScript() {
		String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer primary key not null,\n", COLUMN_ID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETID);
		strSQL += String.format("%s integer null\n", COLUMN_READINGTYPEID);
		strSQL += ");";
		return strSQL;
	}

	/**
	 * Builds the same statement as getTableCreateScript.
	 */
	public static String getTableCreateScriptV2() {
		String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer primary key not null,\n", COLUMN_ID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETID);
		strSQL += String.format("%s integer null\n", COLUMN_READINGTYPEID);
		strSQL += ");";
		return strSQL;
	}

	/**
	 * Ordered by AssetID, so readings for one asset are adjacent.
	 */
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID,
				COLUMN_ASSETID, COLUMN_READINGTYPEID }, null, null, null, null, COLUMN_ASSETID + " asc");
	}
	
	public Cursor getByAssetID(int AssetID) {
		Cursor myCursor;
		String strSQL = "";
		strSQL += "select AssetReading.*, LU_ReadingType.ReadingTypeDesc ";
		// The left outer join keeps readings whose ReadingTypeID has no LU_ReadingType row; for
		// those, ReadingTypeDesc is null.
		strSQL += "from AssetReading left outer join LU_ReadingType on LU_ReadingType._id = AssetReading.ReadingTypeID ";
		strSQL += String.format("where AssetReading.AssetID = %d ", AssetID);
		myCursor = mDB.rawQuery(strSQL, null);
		// Returned already on its first row; the caller owns the cursor and closes it.
		if (myCursor != null) {
            myCursor.moveToFirst();
        }
		return myCursor;
	}
	
	public long create(ContentValues values) {
		return mDB.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * True only when a row with that _id was removed.
	 */
	public boolean delete(long ID) {
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + ID, null) > 0;
	}
	
	public void clearAll() {
		try 
		{
			// Failures are logged, not thrown.
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
	
	
	
	
	
}
