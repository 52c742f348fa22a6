/*
 * Keeps documents attached to jobs in the JobDocument table, each row holding a JobID, a name, a
 * file path and a New flag. Callers insert with create and read by job, by _id, or as image files
 * filtered on the extension of Path. Documents can be deleted one at a time, per job, or all
 * together. Methods that return a cursor leave closing it to the caller.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class JobDocument {
	public static final String TABLE_NAME = "JobDocument";
	
	// Primary key's column	
	public static final String COLUMN_ID = BaseColumns._ID;
	
	public static final String COLUMN_JOBID = "JobID";
	public static final String COLUMN_DOCUMENTNAME = "DocumentName";
	public static final String COLUMN_PATH = "Path";	
	public static final String COLUMN_NEW = "New";	
	
	private SQLiteDatabase mDB;
	
	public JobDocument(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	public static String getTableCreateScript()
	{
		String create_table_query = "";
		
		create_table_query += String.format("create table %s (\n", TABLE_NAME);
		
		// Primary key
		create_table_query += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);				
		
		// Columns
		create_table_query += String.format("%s integer null,\n", COLUMN_JOBID);
		create_table_query += String.format("%s varchar(200) null,\n", COLUMN_DOCUMENTNAME);
		create_table_query += String.format("%s text null,\n", COLUMN_PATH);
		create_table_query += String.format("%s integer null\n", COLUMN_NEW);
		
		//End the script with a );
		create_table_query += ");";		
		return create_table_query;
	}
	
	/**
	 * Only _id and DocumentName are fetched, so this cursor has no Path or JobID column to read.
	 */
	public Cursor getAll()
	{		
		String[] asColumnsToReturn = { COLUMN_ID, COLUMN_DOCUMENTNAME };
		
		Cursor c = mDB.query(TABLE_NAME, asColumnsToReturn, 
				null, null, null, null, null);		
					
		return c;
	}
	
	/**
	 * Returns all columns for the job, unordered and not moved to a first row.
	 */
	public Cursor getByJobID(long jobID)
	{		
		String[] asColumnsToReturn = null;		
		String strSelection = COLUMN_JOBID + "=" + jobID;
		
		Cursor c = mDB.query(TABLE_NAME, asColumnsToReturn, 
				strSelection, null, null, null, null);		
					
		return c;
	}
	
	/**
	 * Moved to its first row when a match exists; the caller must close it.
	 */
	public Cursor getDocument(long id) throws SQLException
	{
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				COLUMN_ID + "=" + id, null, null, null, null, null);
		
		if (c != null) {c.moveToFirst();}		
		
		return c;
	}
	
	/**
	 * Returns 0 when the job has no documents. The cursor is closed before returning.
	 */
	public int getDocumentCountForJob(long jobID)
	{
		int ret = 0;		
		String[] asColumnsToReturn = { COLUMN_JOBID };
		String strSelection = COLUMN_JOBID + "=" + jobID;
		
		Cursor c = mDB.query(TABLE_NAME, asColumnsToReturn, strSelection, null, null, null, null, null);
			
		if (c != null) 
		{
			if (c.getCount() > 0)
				ret = c.getCount();
			
			c.close(); 
		}
		
		return ret;
	}
	
	public Cursor getPhotoJobID(long jobID)
	{				
		String nJobID = COLUMN_JOBID + "=" + jobID;
		String nPhotoJPG1 = " Path like '%.jpg'";
		String nPhotoJPG2 = " Path like '%.png'";
		String nPhotoJPG3 = " Path like '%.bmp'";
		String nPhotoJPG4 = " Path like '%.JPG'";
		String nPhotoJPG5 = " Path like '%.BMP'";
		
		
		// With jobID 7 this becomes "JobID=7 and ( Path like '%.jpg' or  Path like '%.png' or ...
		// )"; the parentheses apply the JobID test to every extension. SQLite LIKE ignores ASCII
		// case by default, so '%.jpg' already matches '.JPG'. A file ending in '.jpeg' matches
		// none of the patterns.
		String strSelection = nJobID + " " + "and" + " " + "("+ nPhotoJPG1 + " " + "or" + " " + nPhotoJPG2 + " " + "or" + " " + nPhotoJPG3 
				+ " " + "or" + " " + nPhotoJPG4 + " " + "or" + " " + nPhotoJPG5 + " " + ")"; 
		
		Cursor c = mDB.query(TABLE_NAME, null, strSelection, null, null, null, null);			
					
		return c;
	}
	
	/**
	 * Returns the new _id, or -1 when the insert fails.
	 */
	public long create(int jobID, String doc_name, String path, int new_)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_JOBID, jobID);		
		initialValues.put(COLUMN_DOCUMENTNAME, doc_name);
		initialValues.put(COLUMN_PATH, path);
		initialValues.put(COLUMN_NEW, new_);	
		
		return mDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Returns true only when a row was actually removed.
	 */
	public boolean delete(int docID)
	{
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + docID, null) > 0;
		
	}
	
	public boolean deleteByJobID(int jobID)
	{
		// Returns false when the job had no documents. Only table rows are removed; files at Path
		// are left untouched.
		return mDB.delete(TABLE_NAME, COLUMN_JOBID + "=" + jobID, null) > 0;
	}
	
	public void clearAll()
	{
		try
		{
			// Removes the documents of every job. Errors are logged and swallowed.
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		}
		catch (Exception e)
		{
			Log.w("DB", e.toString());
		}
	}
}
