/*
 * Keeps a local lookup table of payment types in SQLite. Static methods build its create script,
 * and an instance bound to an open database reads the highest RecordVersion, lists rows by
 * description, upserts rows by _id and empties the table. Every instance method goes through the
 * database passed to the constructor, so that handle must stay open while the object is in use.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PaymentType {
	public static final String TABLE_NAME = "LU_PaymentType";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PAYMENTTYPEDESC = "PaymentTypeDesc";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	private SQLiteDatabase mDB;

    public PaymentType(SQLiteDatabase db){
    	mDB = db;
    }
	
	/**
	 * The _id column is declared without autoincrement, so create must always be given the id in
	 * its values.
	 */
	public static String getTableCreateScript() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(50) null,\n", COLUMN_PAYMENTTYPEDESC);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		sql += ");";
		return sql;
	}
	
	/**
	 * Builds the same table without the RecordVersion column.
	 */
	public static String getTableCreateScriptV3() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(50) null\n", COLUMN_PAYMENTTYPEDESC);
		sql += ");";
		return sql;
	}

	/**
	 * Returns the largest RecordVersion, or 0 when there is none. On an empty table max() still
	 * yields one row holding NULL, and the isNull check turns that into 0.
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
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_PAYMENTTYPEDESC }, null, null, null, null, COLUMN_PAYMENTTYPEDESC + " asc");
	}
	
	/**
	 * Upserts by the _id inside initialValues, which must hold it as an integer. The insert
	 * returns the row id, which equals _id for an integer primary key, or -1 if it fails. An
	 * update returns the given _id. Example: with _id 7, an absent row is inserted and a present
	 * one is updated, and both return 7.
	 */
	public long create(ContentValues initialValues) {
		long objectID = initialValues.getAsInteger(COLUMN_ID).intValue();
		Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + objectID, null,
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
			mDB.update(TABLE_NAME, initialValues, COLUMN_ID + "=" + objectID, null);
		}
			
		return objectID;
	}
	
	/**
	 * Removes every row. Any exception is logged under tag DB and swallowed, so callers get no
	 * failure signal.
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
