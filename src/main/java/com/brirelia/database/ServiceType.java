/*
 * Keeps the LU_ServiceType lookup table in SQLite, where each service type has a description, an
 * IsExpense flag and an optional FunctionID. An instance on an open database lists types by
 * description, filters them by function or by expense flag, looks up one description, upserts rows
 * from ContentValues keyed on _id, and clears the table. Methods that return cursors leave closing
 * them to the caller.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ServiceType {
	public static final String TABLE_NAME = "LU_ServiceType";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVICETYPE = "ServiceTypeDesc";
	public static final String COLUMN_ISEXPENSE = "IsExpense";
	public static final String COLUMN_FUNCTIONID = "FunctionID";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	private SQLiteDatabase mDB;

    public ServiceType(SQLiteDatabase db){
    	mDB = db;
    }
	
	public static String getTableCreateScript() {
		String sql = "";   		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(200) null,\n", COLUMN_SERVICETYPE);
		sql += String.format("%s integer null,\n", COLUMN_ISEXPENSE);
		sql += String.format("%s integer null,\n", COLUMN_FUNCTIONID);
		sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		sql += ");";
		return sql;
	}
	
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
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_SERVICETYPE }, null, null, null, null, COLUMN_SERVICETYPE  + " asc");
	}
	
	/**
	 * Returns the types for this function plus the types with no FunctionID, so unassigned rows
	 * appear under every function. Example: functionID 3 matches FunctionID 3 and NULL but not 5.
	 * The id is formatted with %d, so it enters the SQL as a number.
	 */
	public Cursor getByFunction(int functionID){
		String whereClause = String.format("%s = %d or %s is null", COLUMN_FUNCTIONID, functionID, COLUMN_FUNCTIONID);
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_SERVICETYPE }, whereClause, null, null, null, COLUMN_SERVICETYPE  + " asc");
	}
	
	/**
	 * Only rows whose IsExpense equals 1 are returned. Rows with 0 or NULL are excluded.
	 */
	public Cursor getExpenseService() {
		String whereClause = "IsExpense = 1";
		return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_SERVICETYPE }, whereClause, null, null, null, COLUMN_SERVICETYPE  + " asc");
	}
	
	/**
	 * Returns the description, or an empty string when no type has this id.
	 */
	public String getServiceTypeDesc(int serviceTypeID){
		Cursor mCursor =
                mDB.query(true, ServiceType.TABLE_NAME, null,
                		ServiceType.COLUMN_ID + "=" + serviceTypeID, null,
                        null, null, null, null);
		String serviceTypeDesc = "";
		if(mCursor != null){
        	if(mCursor.getCount()>0){
        		mCursor.moveToFirst();
        		serviceTypeDesc = mCursor.getString(mCursor.getColumnIndex(ServiceType.COLUMN_SERVICETYPE));
        	}
        	mCursor.close();
        }
		
		return serviceTypeDesc;
	}
	
	/**
	 * Upserts by the _id taken from initialValues, which must hold it as an integer. An insert
	 * returns the new row id, which equals _id for an integer primary key, or -1 if it fails.
	 * After an update it returns _id.
	 */
	public long createFromContent(ContentValues initialValues) {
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
	 * Deletes every row. Exceptions are logged under tag DB and are not rethrown.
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
