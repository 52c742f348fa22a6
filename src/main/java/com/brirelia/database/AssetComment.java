/*
 * Stores comments made against assets in a local SQLite table and prepares them for sending.
 * create inserts a comment with AssetCommentID 0, and getUploadRecord finds the rows still at 0.
 * getJSONString turns one row into JSON fields, and updateAssetCommentID writes the returned id
 * against the local _id so that the row no longer matches. getByAssetID and getAll read comments
 * back, and clearAll removes them but keeps comments tied to assets whose AssetID is 0.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

import java.util.Date;

public class AssetComment {
	public static final String TABLE_NAME = "AssetComment";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETCOMMENTID = "AssetCommentID";
	public static final String COLUMN_ASSETID = "AssetID";
	public static final String COLUMN_COMPANYCONTACTID = "CompanyContactID";
	public static final String COLUMN_COMMENTDATE = "CommentDate";
	public static final String COLUMN_COMMENT= "Comment";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";

	/**
	 * Database handle supplied by the caller; every query and write in this class goes through it.
	 */
	private SQLiteDatabase mDB;

    public AssetComment(SQLiteDatabase mDB) {
        this.mDB = mDB;
    }
    
    public static String getTableCreateScript() {
    	String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETCOMMENTID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETID);
		strSQL += String.format("%s integer null,\n", COLUMN_COMPANYCONTACTID);
		strSQL += String.format("%s datetime null,\n", COLUMN_COMMENTDATE);
		strSQL += String.format("%s text null,\n", COLUMN_COMMENT);
		strSQL += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		strSQL += ");";
		
		return strSQL;
	}
    
    /**
     * Builds exactly the same statement as getTableCreateScript.
     */
    public static String getTableCreateScript17() {
    	String strSQL = "";
		strSQL += String.format("create table %s (\n", TABLE_NAME);
		strSQL += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETCOMMENTID);
		strSQL += String.format("%s integer null,\n", COLUMN_ASSETID);
		strSQL += String.format("%s integer null,\n", COLUMN_COMPANYCONTACTID);
		strSQL += String.format("%s datetime null,\n", COLUMN_COMMENTDATE);
		strSQL += String.format("%s text null,\n", COLUMN_COMMENT);
		strSQL += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		strSQL += ");";
		
		return strSQL;
	}
    
    /**
     * The max() aggregate always yields one row, so the isNull check is what handles an empty
     * table or one with only null versions, and both give 0. For versions 3, 7 and null the result
     * is 7.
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
     * A zero AssetCommentID marks a comment that create wrote and updateAssetCommentID has not yet
     * replaced.
     */
    public Cursor getUploadRecord() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID,COLUMN_ASSETID }, 
				COLUMN_ASSETCOMMENTID + "=" + 0, null, null, null, null);
	}
    
    public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_COMPANYCONTACTID, COLUMN_COMMENTDATE, COLUMN_COMMENT}, 
				null, null, null, null, null);
	}
    
    /**
     * RecordVersion is left null, and CommentDate is the current time as formatted by
     * MainLibrary.getStringDate. Returns the new _id, or -1 if the insert fails.
     */
    public long create(int AssetID, int CompanyContactID, String Comment) {
		ContentValues v = new ContentValues();
		String strSQL = "";
		Date d = MainLibrary.getCurrentDateTime();

		v.put(COLUMN_ASSETCOMMENTID, 0);
		v.put(COLUMN_ASSETID, AssetID);
		v.put(COLUMN_COMPANYCONTACTID, CompanyContactID);
		strSQL = MainLibrary.getStringDate(d);
		v.put(COLUMN_COMMENTDATE, strSQL);
		v.put(COLUMN_COMMENT, Comment);

		return mDB.insert(TABLE_NAME, null, v);
	}
    
    /**
     * Returns true whenever execSQL does not throw; it does not report whether any row had the
     * given _id.
     */
    public boolean updateAssetCommentID(int ID, int AssetCommentID) {
		String strSQL = "";
		strSQL += String.format("update %s ", TABLE_NAME);
		strSQL += String.format("set %s = %d ", COLUMN_ASSETCOMMENTID, AssetCommentID);
		strSQL += String.format("where %s = %d", COLUMN_ID, ID);
		
		mDB.execSQL(strSQL);
		return true;
	}
    
    public Cursor getByAssetID(int AssetID) {
		Cursor myCursor;
		String strSQL = "";
		strSQL += "select AssetComment.*, CompanyContact.ContactName ";
		// The inner join drops comments whose CompanyContactID has no matching CompanyContact row.
		strSQL += "from AssetComment join CompanyContact on AssetComment.CompanyContactID = CompanyContact._id ";
		strSQL += String.format("where AssetID = %d ", AssetID);
		strSQL += "order by AssetComment.CommentDate desc";
		myCursor = mDB.rawQuery(strSQL, null);
		return myCursor;
	}
    
    public void clearAll() {
		try 
		{
			// AssetComment.AssetID is compared with Asset._id, so it holds the local asset row id,
			// and comments on assets whose AssetID is 0 survive. Failures are only logged.
			mDB.execSQL(String.format("delete from %s where %s not in (select _id from Asset where AssetID = 0) ", TABLE_NAME, COLUMN_ASSETID));
		} 
		catch (Exception ex) 
		{
			Log.w("DB", ex.toString());
		}
	}
    
    /**
     * Returns the fields of one JSON object without the surrounding braces, with each value quoted
     * as a string, or an empty string when no row has the id. AssetCommentID and RecordVersion are
     * always sent as 0.
     */
    public String getJSONString(long id) {
    	Cursor myCursor;
    	String strJSON = "";
		
		myCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id, null, null, null, null, null);
		if (myCursor != null) {
			if (myCursor.getCount() > 0) {
				myCursor.moveToFirst();
				strJSON += String.format("\"%s\":\"%d\"\n", COLUMN_ASSETCOMMENTID, 0);
				// The stored local asset row id is passed to asset().getAssetID, and that result
				// is sent in its place.
				strJSON += String.format(",\"%s\":\"%d\"\n", COLUMN_ASSETID, Database.getInstance().asset().getAssetID(myCursor.getInt(myCursor.getColumnIndex(COLUMN_ASSETID))));
				strJSON += String.format(",\"%s\":\"%d\"\n", COLUMN_COMPANYCONTACTID, myCursor.getInt(myCursor.getColumnIndex(COLUMN_COMPANYCONTACTID)));
				strJSON += String.format(",\"%s\":\"%s\"\n", COLUMN_COMMENTDATE, myCursor.getString(myCursor.getColumnIndex(COLUMN_COMMENTDATE)));
				// The comment text is escaped for JSON; a null comment is sent as an empty string.
				String comment = myCursor.getString(myCursor.getColumnIndex(COLUMN_COMMENT));
				strJSON += String.format(",\"%s\":\"%s\"\n", COLUMN_COMMENT, comment == null ? "" : MainLibrary.escapeJsonString(comment));
				strJSON += String.format(",\"%s\":\"%d\"\n", COLUMN_RECORDVERSION, 0);
			}
			myCursor.close();
		}
    	
    	return strJSON;
    }
}
