/*
 * Stores connection profiles in SQLite, each a name and a web service URL with an autoincremented
 * _id. Instance methods run against the database passed to the constructor. List and lookup
 * queries return open cursors that the caller must close, while the scalar getters close their
 * own. Deleting a profile also removes its external storage directory through ApplicationLibrary
 * and MainLibrary before the row goes.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;

public class Profile {
	public static final String TABLE_NAME = "Profile";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PROFILENAME = "ProfileName";
	public static final String COLUMN_WEBSERVICEURL = "WebServiceURL";
	
	private SQLiteDatabase mDB;

    public Profile(SQLiteDatabase db){
    	mDB = db;
    }
	
	public static String getTableCreateScript() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		sql += String.format("%s varchar(200) null,\n", COLUMN_PROFILENAME);
		sql += String.format("%s text null\n", COLUMN_WEBSERVICEURL);
		sql += ");";
		return sql;
	}
	
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_PROFILENAME }, null, null, null, null, COLUMN_PROFILENAME + " asc");
	}
	
	/**
	 * Lists the real profiles plus a synthetic row with _id -1 and the name Add Profile. Real rows
	 * get Section 1 and the synthetic row gets Section 2, so it always sorts last. Example:
	 * profiles B and A come back as A, B, Add Profile.
	 */
	public Cursor getAllWithAddItem() {
		String rawQuery = String.format("select -1 as %s, 'Add Profile' as %s, 2 as Section ", COLUMN_ID, COLUMN_PROFILENAME);
		rawQuery += "union ";
		rawQuery += String.format("select %s, %s, 1 as Section ", COLUMN_ID, COLUMN_PROFILENAME);
		rawQuery += String.format("from %s ", TABLE_NAME);
		rawQuery += String.format("order by Section asc, %s asc", COLUMN_PROFILENAME);
		return mDB.rawQuery(rawQuery, null);
	}
	
	/**
	 * Returns the cursor already moved to the matching row. If nothing matches, moveToFirst finds
	 * no row, so the caller must check before reading and must close the cursor.
	 */
	public Cursor getProfile(long rowId) throws SQLException {
        Cursor mCursor =
                mDB.query(true,  TABLE_NAME, null,
                		COLUMN_ID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
	/**
	 * True when at least one row has this _id.
	 */
	public boolean profileExist(long rowId) {
        Cursor mCursor =
                mDB.query(true,  TABLE_NAME, null,
                		COLUMN_ID + "=" + rowId, null, 
                        null, null, null, null);
        if(mCursor != null)
        	if(mCursor.getCount()>0)
        		return true;
        
        return false;
    }
	
	/**
	 * The query has no sort order, so this returns the _id of whichever row SQLite yields first,
	 * or 0 when the table is empty.
	 */
	public int getFirstProfileID() {
		Cursor mCursor = mDB.query(TABLE_NAME, new String[] { COLUMN_ID }, null, null, null, null, null);
        
        int profileID = 0;
        if(mCursor != null && mCursor.getCount()>0){
        	mCursor.moveToFirst();
        	profileID = mCursor.getInt(mCursor.getColumnIndex(COLUMN_ID));
        }
        	
        return profileID;
	}
	
	/**
	 * Returns the profile's URL, or an empty string when no profile has this id.
	 */
	public String getWebServiceURL(int profileID) {
        Cursor mCursor =
                mDB.query(true, Profile.TABLE_NAME, null,
                		Profile.COLUMN_ID + "=" + profileID, null,
                        null, null, null, null);
        String url = "";
        if(mCursor != null){
        	if(mCursor.getCount()>0){
        		mCursor.moveToFirst();
        		url = mCursor.getString(mCursor.getColumnIndex(Profile.COLUMN_WEBSERVICEURL));
        	}
        	mCursor.close();
        }
        
        return url;
    }
	
	/**
	 * Inserts a new profile. SQLite assigns the _id, which is returned narrowed to int, or -1 if
	 * the insert fails.
	 */
	public int create(String profileName, String webServiceURL) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_PROFILENAME, profileName);
		initialValues.put(COLUMN_WEBSERVICEURL, webServiceURL);

		return (int)mDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Rewrites the name and URL of the row with this id. Nothing changes if no such row exists.
	 */
	public void update(int profileID, String profileName, String webServiceURL) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_ID, profileID);
		initialValues.put(COLUMN_PROFILENAME, profileName);
		initialValues.put(COLUMN_WEBSERVICEURL, webServiceURL);

		mDB.update(TABLE_NAME, initialValues, COLUMN_ID + "=" + profileID, null);
	}
	
	public void updateWebServiceURL(int profileID, String webServiceURL) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_ID, profileID);
		initialValues.put(COLUMN_WEBSERVICEURL, webServiceURL);

		mDB.update(TABLE_NAME, initialValues, COLUMN_ID + "=" + profileID, null);
	}
	
	/**
	 * Removes the profile's storage directory first, whether or not the row exists, and then
	 * deletes the row. Returns true only if a row was deleted.
	 */
	public boolean delete(long rowId) {
		java.io.File externalStoragePath = ApplicationLibrary.getInstance().getExternalStorageForProfile((int)rowId);
		MainLibrary.deleteDirectory(externalStoragePath);
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + rowId, null) > 0;
    }
	
	/**
	 * Empties the table. Any exception is logged under tag DB and swallowed, and storage
	 * directories are left untouched.
	 */
	public void clearAll(){
		try{
			String rawQuery = String.format("delete from %s", TABLE_NAME);
			mDB.execSQL(rawQuery);
		}catch(Exception ex){
			Log.w("DB", ex.toString());
		}		
	}
}
