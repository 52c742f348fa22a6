/*
 * Stores photo records for defects in the JobDefectPhoto table; each row links a JobDefectID to a
 * document name, a file path and a New flag. Rows are added with create, read or counted by
 * JobDefectID, and removed by path, by defect or all at once. JobDefect.delete calls
 * clearPhotoWithDefect with the defect's local _id before it deletes the defect row.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Keeps info about the defect photo
 *
 */
public class JobDefectPhoto {

	public static final String TABLE_NAME = "JobDefectPhoto";
	
	// Primary key's column
	public static final String COLUMN_ID = BaseColumns._ID;
	
	public static final String COLUMN_JOBDEFECTID = "JobDefectID";
	public static final String COLUMN_DOCUMENTNAME = "DocumentName"; // varchar(200)
	public static final String COLUMN_PATH = "Path";
	public static final String COLUMN_NEW = "New";
	
	private SQLiteDatabase mDB;
	
	public JobDefectPhoto(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	/**
	 * Four columns follow _id. The last one has no trailing comma before the closing parenthesis,
	 * so a new column must add one.
	 */
	public static String getTableCreateScript()
	{
		String create_table_query = "";
		
		create_table_query += String.format("create table %s (\n", TABLE_NAME);
		
		// Primary key
		create_table_query += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);				
		
		// Columns
		create_table_query += String.format("%s integer null,\n", COLUMN_JOBDEFECTID);
		create_table_query += String.format("%s varchar(200) null,\n", COLUMN_DOCUMENTNAME);
		create_table_query += String.format("%s text null,\n", COLUMN_PATH);
		create_table_query += String.format("%s integer null\n", COLUMN_NEW);
		
		//End the script with a );
		create_table_query += ");";		
		return create_table_query;
	}
	
	/**
	 * Builds exactly the same statement as getTableCreateScript, so both schema paths produce an
	 * identical table.
	 */
	public static String getTableCreateScriptV8()
	{
		String create_table_query = "";
		
		create_table_query += String.format("create table %s (\n", TABLE_NAME);
		
		// Primary key
		create_table_query += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);				
		
		// Columns
		create_table_query += String.format("%s integer null,\n", COLUMN_JOBDEFECTID);
		create_table_query += String.format("%s varchar(200) null,\n", COLUMN_DOCUMENTNAME);
		create_table_query += String.format("%s text null,\n", COLUMN_PATH);
		create_table_query += String.format("%s integer null\n", COLUMN_NEW);

		//End the script with a );
		create_table_query += ");";		
		return create_table_query;
	}
	
	/**
	 * Returns the new _id, or -1 if the insert fails. isnew is stored as given, with no check that
	 * it is 0 or 1.
	 */
	public long create(int jobdefectID, String document_name, String path, int isnew)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_JOBDEFECTID, jobdefectID);		
		initialValues.put(COLUMN_DOCUMENTNAME, document_name);
		initialValues.put(COLUMN_PATH, path);
		initialValues.put(COLUMN_NEW, isnew);
		
		return mDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * The cursor comes back on its first row when there is one, and the caller must close it.
	 */
	public Cursor getByJobDefectID(long id) throws SQLException
	{		
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				COLUMN_JOBDEFECTID + "=" + id, null, null, null, null, null);
		
		if (c != null) {c.moveToFirst();}		
		
		return c;
	}
	
	/**
	 * Only JobDefectID is fetched because just the row count is used. Returns 0 when the defect
	 * has no photos.
	 */
	public int getPhotoCount(long jobdefect_id)
	{
		int ret = 0;		
		String[] asColumnsToReturn = { COLUMN_JOBDEFECTID };
		String strSelection = COLUMN_JOBDEFECTID + "=" + jobdefect_id;
		
		Cursor c = mDB.query(TABLE_NAME, asColumnsToReturn, strSelection, null, null, null, null, null);
			
		if (c != null) 
		{
			if (c.getCount() > 0)
				ret = c.getCount();
			
			c.close(); 
		}
		
		return ret;
	}
	
	/**
	 * The path is passed as a bound argument, so quotes in it need no escaping. String.valueOf
	 * turns a null path into the text "null", which does not match rows whose Path is SQL NULL.
	 */
	public void deleteByPath(String path)
	{
		mDB.delete(TABLE_NAME,
				COLUMN_PATH + "=?", new String[] { String.valueOf(path) });
	}
	
	/**
	 * Errors are logged rather than thrown, so JobDefect.delete goes on to remove the defect even
	 * if this step fails.
	 */
	public void clearPhotoWithDefect(long id)
	{
		try
		{
			mDB.execSQL(String.format("delete from %s where %s = %d", 
					TABLE_NAME, COLUMN_JOBDEFECTID, id));
		}
		catch (Exception e)
		{
			Log.w("DB", e.toString());
		}
	}
	
	/**
	 * Empties the whole table for every defect. Errors are logged and swallowed.
	 */
	public void clearAll()
	{
		try
		{
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		}
		catch (Exception e)
		{
			Log.w("DB", e.toString());
		}
	}
}
