/*
 * Records picture file paths per asset in AssetPhoto, where _id holds the asset id and is not
 * unique, so one asset can have many photos. create adds a path, getByAsset reads an asset's rows,
 * and clearPhoto, deleteByPath and clearAll remove them.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AssetPhoto {
	public static final String TABLE_NAME = "AssetPhoto";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PICTUREPATH = "PicturePath";

	private SQLiteDatabase mDB;

    public AssetPhoto(SQLiteDatabase mDB) {
        this.mDB = mDB;
    }
    
    public static String getTableCreateScript() {
    	String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer,\n", COLUMN_ID);
		strSQL += String.format("%s text null\n", COLUMN_PICTUREPATH);
		strSQL += ");";
		return strSQL;
	}
	
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_PICTUREPATH }, 
				null, null, null, null, null);
	}
	
	/**
	 * The cursor is moved to its first row before it is returned. On an empty result moveToFirst
	 * leaves it unpositioned, and the caller must still close it.
	 */
	public Cursor getByAsset(long AssetID) throws SQLException {

        Cursor mCursor =
                
                mDB.query(true, TABLE_NAME, null,
                		COLUMN_ID + "=" + AssetID, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

	public long create(int AssetID, String PicturePath) {
		ContentValues v = new ContentValues();

		v.put(COLUMN_ID, AssetID);
		v.put(COLUMN_PICTUREPATH, PicturePath);
		return mDB.insert(TABLE_NAME, null, v);
	}
	
	public void clearPhoto(int ID) {
		try 
		{
			mDB.execSQL(String.format("delete from %s where %s = %d", TABLE_NAME, COLUMN_ID, ID));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
	
	/**
	 * Uses a bound argument, so the characters in the path are matched literally, and every row
	 * sharing that path is removed.
	 */
	public void deleteByPath(String PicturePath) {
		mDB.delete(TABLE_NAME, COLUMN_PICTUREPATH + "=?", new String[] { String.valueOf(PicturePath) });
	}
	
	public void clearAll() {
		try 
		{
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
}
