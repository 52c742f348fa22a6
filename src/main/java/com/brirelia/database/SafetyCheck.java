/*
 * Reads safety check definitions from a SQLite table. Static methods give the create script. An
 * instance on an open database returns the highest RecordVersion, the stop message of one check,
 * and a cursor over all checks sorted by name. No method here writes rows.
 */
package com.brirelia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SafetyCheck {
	public static final String TABLE_NAME = "SafetyCheck";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SAFETYCHECKNAME = "SafetyCheckName";
	public static final String COLUMN_STOPMESSAGE = "StopMessage";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	private SQLiteDatabase mDB;

    public SafetyCheck(SQLiteDatabase db){
    	mDB = db;
    }
	
	public static String getTableCreateScript() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(100) null,\n", COLUMN_SAFETYCHECKNAME);
		sql += String.format("%s text null,\n", COLUMN_STOPMESSAGE);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		sql += ");";
		return sql;
	}
	
	/**
	 * Builds exactly the same columns as getTableCreateScript.
	 */
	public static String getTableCreateScriptV10() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(100) null,\n", COLUMN_SAFETYCHECKNAME);
        sql += String.format("%s text null,\n", COLUMN_STOPMESSAGE);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		sql += ");";
		return sql;
	}
	
	/**
	 * Returns the largest RecordVersion, or 0 when the table is empty or every version is NULL,
	 * since max() then yields one NULL row.
	 */
	public int getRecordVersion(){
		String rawQuery = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
		Cursor cursor = mDB.rawQuery(rawQuery, null);

		int version = 0;
		if(cursor != null){
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				if(!cursor.isNull(cursor.getColumnIndex("Version")))
					version = cursor.getInt(cursor.getColumnIndex("Version"));
			}
			cursor.close();
		}
		return version;
	}
	
	/**
	 * Returns the StopMessage of the check with this id, or an empty string when no row matches.
	 * The cursor is closed before returning.
	 */
	public String getStopMessage(long safetyCheckId){
		Cursor cursor = mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_STOPMESSAGE },
				COLUMN_ID + "=" + safetyCheckId, null, null, null, null);

		String stopMessage = "";
		if(cursor != null){
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				stopMessage = cursor.getString(cursor.getColumnIndex(COLUMN_STOPMESSAGE));
			}
			cursor.close();
		}
		return stopMessage;
	}
	
	/**
	 * The caller owns and closes the cursor. Rows come sorted by name ascending, the SQL default.
	 */
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_SAFETYCHECKNAME, COLUMN_RECORDVERSION }, null, null, null, null, COLUMN_SAFETYCHECKNAME);
	}
}
