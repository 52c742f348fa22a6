/*
 * Stores timestamped values recorded against AssetReading rows. create inserts an empty value for
 * a reading, stamped with the current date, and update later sets the number and refreshes the
 * date. getReading and getByAssetID read values back by reading or by asset. No write in this
 * class sets AssetReadingValueID, so it stays null.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

import java.util.Date;

public class AssetReadingValue {
	public static final String TABLE_NAME = "AssetReadingValue";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETREADINGVALUEID = "AssetReadingValueID";
	public static final String COLUMN_ASSETREADINGID = "AssetReadingID";
	public static final String COLUMN_READINGDATE = "ReadingDate";
	public static final String COLUMN_READINGVALUE = "ReadingValue";

	private SQLiteDatabase mDB;

    public AssetReadingValue(SQLiteDatabase mDB) {
        this.mDB = mDB;
    }
    
    public static String getTableCreateScript() {
    	String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETREADINGVALUEID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETREADINGID);
		strSQL += String.format("%s datetime null,\n", COLUMN_READINGDATE);
		strSQL += String.format("%s decimal(18,4) null\n", COLUMN_READINGVALUE);
		strSQL += ");";
		
		return strSQL;
	}
    
    /**
     * Builds the same statement as getTableCreateScript.
     */
    public static String getTableCreateScriptV14() {
    	String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETREADINGVALUEID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETREADINGID);
		strSQL += String.format("%s datetime null,\n", COLUMN_READINGDATE);
		strSQL += String.format("%s decimal(18,4) null\n", COLUMN_READINGVALUE);
		strSQL += ");";
		
		return strSQL;
	}
    
    public Cursor getReading(int AssetReadingID) throws SQLException {
		// Ordered by ReadingDate ascending, so the oldest value comes first; the cursor is
		// returned on its first row.
		Cursor myCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ASSETREADINGID + "=" + AssetReadingID, null, null, null, COLUMN_READINGDATE, null);
		if (myCursor != null) 
		{
			myCursor.moveToFirst();
		}
        return myCursor;
	}
    
    public Cursor getByAssetID(int AssetID) {
		Cursor myCursor;
		String strSQL = "";
		strSQL += String.format("select AssetReadingValue.*, LU_ReadingType.ReadingTypeDesc ");
		// The inner join on AssetReading excludes values whose reading row no longer exists. The
		// asset filter applies to AssetReading.AssetID because this table has no asset column.
		strSQL += String.format("from AssetReadingValue join AssetReading on AssetReading._id = AssetReadingValue.AssetReadingID ");
		strSQL += String.format("left outer join LU_ReadingType on LU_ReadingType._id = AssetReading.ReadingTypeID ");
		strSQL += String.format("where AssetReading.AssetID = %d ", AssetID);
		myCursor = mDB.rawQuery(strSQL, null);
		
		if (myCursor != null) 
		{
			myCursor.moveToFirst();
		}
		return myCursor;
	}
    
    /**
     * Returns 0.0 when no row has the id, so a missing row and a stored zero give the same result.
     */
    public Double getValue(long ID) {
    	Cursor myCursor;
		Double d = 0.0;
		
		myCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID, null, null, null, null, null);
		if (myCursor != null) {
			if (myCursor.getCount() > 0) {
				myCursor.moveToFirst();
				d = myCursor.getDouble(myCursor.getColumnIndex(COLUMN_READINGVALUE));
			}
			myCursor.close();
		}
		return d;
	}
    
    /**
     * Each update also moves ReadingDate to now, so the order from getReading follows the last
     * edit rather than creation. Returns true when a row with that _id existed.
     */
    public boolean update(long ID, Double Value) {
		String strSQL = "";
		ContentValues v = new ContentValues();
		Date d = MainLibrary.getCurrentDateTime();
		
		v.put(COLUMN_READINGVALUE, Value);
		strSQL = MainLibrary.getStringDate(d);
		v.put(COLUMN_READINGDATE, strSQL);
		return mDB.update(TABLE_NAME, v, COLUMN_ID + "=" + ID, null) > 0;
	}
    
    /**
     * ReadingValue stays null until update is called; the return is the new _id, or -1 if the
     * insert fails.
     */
    public long create(int AssetReadingID) {
		ContentValues v = new ContentValues();
		String strSQL = "";
		Date d = MainLibrary.getCurrentDateTime();

		v.put(COLUMN_ASSETREADINGID, AssetReadingID);
		strSQL = MainLibrary.getStringDate(d);
		v.put(COLUMN_READINGDATE, strSQL);
		return mDB.insert(TABLE_NAME, null, v);
	}
    
    /**
     * True only if a row with that _id existed and was removed.
     */
    public boolean delete(long ID) {
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + ID, null) > 0;
	}
    
    public void clearAll() {
		try 
		{
			// Errors are logged, not thrown.
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
}
