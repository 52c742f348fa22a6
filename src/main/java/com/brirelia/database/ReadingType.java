/*
 * Maintains the LU_ReadingType lookup table in SQLite. Static methods supply its create scripts.
 * An instance bound to an open database reports the highest RecordVersion, lists reading types by
 * description, upserts a type from its id, description and version, and deletes all rows.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ReadingType {
	public static final String TABLE_NAME = "LU_ReadingType";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_READINGTYPEDESC = "ReadingTypeDesc";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	private SQLiteDatabase mDB;

    public ReadingType(SQLiteDatabase db){
    	mDB = db;
    }
	
	public static String getTableCreateScript() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(100) null,\n", COLUMN_READINGTYPEDESC);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		sql += ");";
		return sql;
	}

	/**
	 * Builds the create script without the RecordVersion column.
	 */
	public static String getTableCreateScriptV2(){
		String sql = "";
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(100) null\n", COLUMN_READINGTYPEDESC);
		sql += ");";
		return sql;
	}
	
	/**
	 * Returns the largest RecordVersion, or 0 if there is none. max() over an empty table returns
	 * a single NULL row, which maps to 0.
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
	
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_READINGTYPEDESC }, null, null, null, null, COLUMN_READINGTYPEDESC + " asc");
	}
	
	/**
	 * Upserts by readingTypeId. It checks for an existing row, then inserts or updates with all
	 * three values. An insert returns the new row id, which equals readingTypeId for an integer
	 * primary key, or -1 if it fails. After an update it returns readingTypeId.
	 */
	public long create(long readingTypeId, String readingTypeDesc, int recordVersion) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_ID, readingTypeId);
		initialValues.put(COLUMN_READINGTYPEDESC, readingTypeDesc);
		initialValues.put(COLUMN_RECORDVERSION, recordVersion);
		
		Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + readingTypeId, null,
                null, null, null, null);
		
		boolean isExisted = false;
		if(cursor!=null){
			if(cursor.getCount()>0)
				isExisted = true;
			
			cursor.close();
		}
		
		if(!isExisted)
			return  mDB.insert(TABLE_NAME, null, initialValues);
		else{
			mDB.update(TABLE_NAME, initialValues, COLUMN_ID + "=" + readingTypeId, null);
		}
			
		return readingTypeId;
	}
	
	/**
	 * Deletes all rows, logging and swallowing any exception.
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
