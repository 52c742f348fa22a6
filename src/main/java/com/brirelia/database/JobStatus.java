/*
 * Maintains the local LU_JobStatus lookup table, which holds job status descriptions with a
 * display order, colours and a record version. create inserts or overwrites a status under the ID
 * it is given, and getRecordVersion reports the highest version stored. getAll and getStatus read
 * the rows back, and clearAll empties the table, all through the SQLiteDatabase passed to the
 * constructor.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JobStatus {
	
	private SQLiteDatabase mDB;

	public static final String TABLE_NAME = "LU_JobStatus";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_JOBSTATUSDESC = "JobStatusDescription";
	public static final String COLUMN_ORDERNO = "OrderNo";
	public static final String COLUMN_BACKGROUNDCOLOR = "BackgroundColor";
	public static final String COLUMN_FONTCOLOR = "FontColor";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	/**
	 * The _id column is a plain integer key, not autoincrement, since create always supplies the
	 * ID itself.
	 */
	public static String getTableCreateScript() {
		
		String sql = "";
		
		sql += String.format("create table %s (\n",TABLE_NAME);
		
		sql += String.format("%s integer primary key not null,\n",COLUMN_ID);
		
		sql += String.format("%s varchar(50) null,\n", COLUMN_JOBSTATUSDESC);
		sql += String.format("%s integer null,\n", COLUMN_ORDERNO);
		sql += String.format("%s integer null,\n", COLUMN_BACKGROUNDCOLOR);
		sql += String.format("%s integer null,\n", COLUMN_FONTCOLOR);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
				
		sql += ");";
		
		return sql;
	}

	public JobStatus(SQLiteDatabase db) {
		mDB = db;
	}
	
	/**
	 * Returns the largest RecordVersion, or 0 for an empty table, because max over no rows yields
	 * one row holding null rather than no row.
	 */
	public int getRecordVersion() {
		
		int result = 0;
		
		String sql = String.format("select max(%s) as Version from %s",COLUMN_RECORDVERSION,TABLE_NAME);
		
		Cursor mCursor = mDB.rawQuery(sql, null);

			if (mCursor != null) {

			if (mCursor.getCount() > 0) {
				
				mCursor.moveToFirst();
				
				if (!mCursor.isNull((mCursor.getColumnIndex("Version")))) {
					result = mCursor.getInt(mCursor.getColumnIndex("Version"));
				}
				
			}
			
			mCursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns only ID and description, sorted by OrderNo ascending. The cursor is not moved, and
	 * the caller closes it.
	 */
	public Cursor getAll() {
		return mDB.query(TABLE_NAME,
				new String[] {COLUMN_ID, COLUMN_JOBSTATUSDESC},
				null, null, null, null,
				COLUMN_ORDERNO + " asc");
	}
	
	/**
	 * Returns the description for one status ID, or an empty string when no row has that ID.
	 */
	public String getStatus(int ID) {
		
		Cursor mCursor = mDB.query(true,TABLE_NAME,null,
										COLUMN_ID + "=" + ID,
										null,null,null,null,null);
		
		String result = "";
		
		if (mCursor != null) {
			
			if (mCursor.getCount() > 0) {
				
				mCursor.moveToFirst();
				
				result = mCursor.getString(mCursor.getColumnIndex(COLUMN_JOBSTATUSDESC));
			}
			mCursor.close();
		}
		return result;
		
	}
	
	/**
	 * Upserts by ID: a lookup decides between insert and update, so calling it again with the same
	 * jobStatusID overwrites every stored column. It returns the row ID from insert, which is -1
	 * when the insert fails, or jobStatusID after an update whatever its result.
	 */
	public long create(long jobStatusID, String jobStatusDesc, int orderNo,
			int backgroundColor, int fontColor, int recordVersion) {

		ContentValues data = new ContentValues();

		data.put(COLUMN_ID, jobStatusID);
		data.put(COLUMN_JOBSTATUSDESC, jobStatusDesc);
		data.put(COLUMN_ORDERNO, orderNo);
		
		data.put(COLUMN_BACKGROUNDCOLOR, backgroundColor);
		data.put(COLUMN_FONTCOLOR, fontColor);
		data.put(COLUMN_RECORDVERSION, recordVersion);
		
		Cursor mCursor = mDB.query(true,TABLE_NAME,null, COLUMN_ID + "=" + jobStatusID,null,null,null,null,null);
		
		boolean isFound = false;
		
		if (mCursor != null) {
			isFound = mCursor.getCount() > 0;
			mCursor.close();
		}
		
		if (!isFound) {
			return mDB.insert(TABLE_NAME, null, data);
		} else {
			mDB.update(TABLE_NAME, data, COLUMN_ID + "=" + jobStatusID, null);
			return jobStatusID;
		}
		
	}
    
    /**
     * Errors from the delete are logged as warnings and are not passed to the caller.
     */
    public void clearAll() {
    	try {
    		mDB.execSQL(String.format("delete from %s",TABLE_NAME));
    	} catch(Exception ex) {
    		Log.w("DB", ex.toString());
    	}
    }

}
