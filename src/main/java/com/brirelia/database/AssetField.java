/*
 * Stores per-asset values for asset type fields, with one row per pair of _id and
 * AssetTypeFieldID, and _id is not a key. update upserts a value by that pair and leaves AssetID
 * null on new rows. updatAssetID then fills AssetID for one _id, and reconcileAssetID fills a null
 * _id from the Asset row with the same AssetID. Lookups and deletes match on either _id or
 * AssetID, so the column a caller relies on matters.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetField {
	public static final String TABLE_NAME = "AssetAssetTypeField";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETID = "AssetID";
	public static final String COLUMN_ASSETTYPEFIELDID = "AssetTypeFieldID";
	public static final String COLUMN_VALUE = "Value";

	private SQLiteDatabase mDB;

    public AssetField(SQLiteDatabase mDB) {
        this.mDB = mDB;
    }
    
    public static String getTableCreateScript() {
    	String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer null,\n", COLUMN_ID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETTYPEFIELDID);
		strSQL += String.format("%s varchar(255) null\n", COLUMN_VALUE);
		strSQL += ");";
		
		return strSQL;
	}
    
    public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID,
				COLUMN_ASSETID, COLUMN_ASSETTYPEFIELDID, COLUMN_VALUE }, null, null, null, null, null);
	}
    
    /**
     * Matches on _id, not on the AssetID column.
     */
    public Cursor getByAssetID(int ID) {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID,
				COLUMN_ASSETID, COLUMN_ASSETTYPEFIELDID, COLUMN_VALUE }, COLUMN_ID + "=" + ID, null, null, null, null
				);
	}
    
    /**
     * Returns an empty string when no row matches; a stored null Value comes back as null.
     */
    public String getValue(int ID, int AssetTypeFieldID)
	{
		Cursor myCursor;
		String s="";
		
		myCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID + " and " + COLUMN_ASSETTYPEFIELDID + "=" + AssetTypeFieldID, null, null, null, null, null);
		if (myCursor != null) 
		{
			if (myCursor.getCount() > 0) {
				myCursor.moveToFirst();
				s=myCursor.getString(myCursor.getColumnIndex(COLUMN_VALUE));
			}
			myCursor.close();
		}
		
		return s;
	}
    
    public boolean checkExists(int ID, int AssetTypeFieldID)
   	{
   		Cursor myCursor;
   		boolean blnExists = false;
   		myCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID + " and " + COLUMN_ASSETTYPEFIELDID + "=" + AssetTypeFieldID, null, null, null, null, null);
   		if (myCursor != null) {
   			if (myCursor.getCount() > 0) {
   				blnExists = true;
   			}
   			myCursor.close();
   		}

   		return blnExists;
   	}
    
    public long create(ContentValues v) {
		return mDB.insert(TABLE_NAME, null, v);
	}
    
    /**
     * checkExists decides between changing the Value in place and inserting a new row with _id and
     * AssetTypeFieldID. Returns true if at least one row changed or the insert gave a positive row
     * id.
     */
    public boolean update(int ID, int AssetTypeFieldID, String strValue) {
		ContentValues v = new ContentValues();
		boolean blnExists = checkExists(ID, AssetTypeFieldID);
		boolean blnFlag = false;
		v.put(COLUMN_VALUE, strValue);
		if (blnExists) {
			
			blnFlag = mDB.update(TABLE_NAME, v, COLUMN_ID + "=" + ID + " and " + COLUMN_ASSETTYPEFIELDID + "=" + AssetTypeFieldID, null) > 0;
		} else {
			v.put(COLUMN_ID, ID);
			v.put(COLUMN_ASSETTYPEFIELDID, AssetTypeFieldID);
			blnFlag = mDB.insert(TABLE_NAME, null, v) > 0;
		}
		return blnFlag;
	}
    
    /**
     * The is-null condition means an AssetID that is already set is never overwritten.
     */
    public void updatAssetID(int ID, int AssetID) {
		String strSQL = "";
		strSQL += String.format("update %s ", TABLE_NAME);
		strSQL += String.format("set %s = %d ", COLUMN_ASSETID, AssetID);
		strSQL += String.format("where %s = %d and %s is null", COLUMN_ID, ID, COLUMN_ASSETID);
		mDB.execSQL(strSQL);
	}
    
    /**
     * This is a correlated subquery, so a row whose AssetID matches no Asset.AssetID gets null
     * again and stays unreconciled.
     */
    public void reconcileAssetID() {
		String strSQL = "";
		strSQL += String.format("update %s ", TABLE_NAME);
		strSQL += String.format("set %s = (select %s.%s ", COLUMN_ID, "Asset", "_id");
		strSQL += String.format("from %s where %s.%s = %s.%s) ", "Asset", TABLE_NAME, COLUMN_ASSETID, "Asset", "AssetID");
		strSQL += String.format("where %s is null", COLUMN_ID);
		mDB.execSQL(strSQL);
	}

    /**
     * Matches the AssetID column, unlike getByAssetID.
     */
    public void clearByAssetID(int ID) {
		try 
		{
			mDB.execSQL(String.format("delete from %s where %s = %d", TABLE_NAME, COLUMN_ASSETID, ID));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
    
    public void clearAll() {
		try 
		{
			// Keeps only rows whose _id appears as a positive AssetID in the job table; errors are
			// logged.
			mDB.execSQL(String.format("delete from %s where %s not in (select AssetID from job where AssetID is not null and AssetID > 0)", TABLE_NAME, COLUMN_ID));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
}
