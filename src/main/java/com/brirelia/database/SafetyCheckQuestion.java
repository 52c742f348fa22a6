/*
 * Holds safety check questions in SQLite. Each question is linked to a safety check by
 * SafetyCheckID, has an OrderIndex, and carries per-answer flags for required comments, next
 * question ids and stop conditions. Static methods return the create script. An instance on an
 * open database reads the highest RecordVersion, lists questions in OrderIndex order and deletes
 * one by id.
 */
package com.brirelia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SafetyCheckQuestion {
	public static final String TABLE_NAME = "SafetyCheckQuestion";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SAFETYCHECKID = "SafetyCheckID";
	public static final String COLUMN_QUESTION = "Question";
	/**
	 * The Yes and No flags and next-question ids are plain integer columns. Nothing here enforces
	 * their values or checks that the linked questions exist.
	 */
	public static final String COLUMN_YESREQUIRECOMMENT = "YesRequireComment";
	public static final String COLUMN_NOREQUIRECOMMENT = "NoRequireComment";
	public static final String COLUMN_YESNEXTQUESTIONID = "YesNextQuestionID";
	public static final String COLUMN_NONEXTQUESTIONID = "NoNextQuestionID";
	public static final String COLUMN_ORDERINDEX = "OrderIndex";
	public static final String COLUMN_YESMUSTSTOP = "YesMustStop";
	public static final String COLUMN_NOMUSTSTOP = "NoMustStop";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	private SQLiteDatabase mDB;

    public SafetyCheckQuestion(SQLiteDatabase db){
    	mDB = db;
    }
	
	public static String getTableCreateScript() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s integer null,\n", COLUMN_SAFETYCHECKID);
		sql += String.format("%s text null,\n", COLUMN_QUESTION);
		sql += String.format("%s integer null,\n", COLUMN_YESREQUIRECOMMENT);
		sql += String.format("%s integer null,\n", COLUMN_NOREQUIRECOMMENT);
		sql += String.format("%s integer null,\n", COLUMN_YESNEXTQUESTIONID);
		sql += String.format("%s integer null,\n", COLUMN_NONEXTQUESTIONID);
		sql += String.format("%s integer null,\n", COLUMN_ORDERINDEX);
		sql += String.format("%s integer null,\n", COLUMN_YESMUSTSTOP);
		sql += String.format("%s integer null,\n", COLUMN_NOMUSTSTOP);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		sql += ");";
		return sql;
	}
	
	/**
	 * Produces the same table definition as getTableCreateScript.
	 */
	public static String getTableCreateScriptV10() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s integer null,\n", COLUMN_SAFETYCHECKID);
		sql += String.format("%s text null,\n", COLUMN_QUESTION);
		sql += String.format("%s integer null,\n", COLUMN_YESREQUIRECOMMENT);
		sql += String.format("%s integer null,\n", COLUMN_NOREQUIRECOMMENT);
		sql += String.format("%s integer null,\n", COLUMN_YESNEXTQUESTIONID);
		sql += String.format("%s integer null,\n", COLUMN_NONEXTQUESTIONID);
		sql += String.format("%s integer null,\n", COLUMN_ORDERINDEX);
		sql += String.format("%s integer null,\n", COLUMN_YESMUSTSTOP);
		sql += String.format("%s integer null,\n", COLUMN_NOMUSTSTOP);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		sql += ");";
		return sql;
	}
	
	/**
	 * Returns the largest RecordVersion, or 0 when the table holds no non-null version, since
	 * max() then yields a single NULL row.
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
	 * Lists _id and Question for the questions of every safety check, sorted by OrderIndex
	 * ascending. SQLite sorts NULL OrderIndex values first. The caller must close the cursor.
	 */
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_QUESTION }, null, null, null, null, COLUMN_ORDERINDEX);
	}
	
    /**
     * True if a row with this _id was removed, false when none existed.
     */
    public boolean delete(long rowId) {
        return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + rowId, null) > 0;
    }
}
