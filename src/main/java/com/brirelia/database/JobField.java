/*
 * Holds per-job field values in the JobField table, with rows addressed by the pair of _id and
 * JobTypeFieldID. Lookups match their JobID argument against _id, not against the JobID column.
 * update acts as an upsert: it calls checkExists, then either rewrites Value or inserts a row
 * whose JobID column stays null until updatJobID fills it for a matching _id. clearAll keeps only
 * rows whose _id appears among the positive JobIDs of the job table.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class JobField {
	public static final String TABLE_NAME = "JobField";
	
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_JOBID = "JobID";
	public static final String COLUMN_JOBTYPEFIELDID = "JobTypeFieldID";
	public static final String COLUMN_VALUE = "Value";
		
	private SQLiteDatabase mDB;
	
	public JobField(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	public static String getTableCreateScript()
	{
		String create_table = "";		
		create_table += String.format("create table %s (\n", TABLE_NAME);
		// _id is a plain not-null integer, not a primary key. Several rows can share it, one per
		// JobTypeFieldID, and the database generates no value for it on insert.
		create_table += String.format("%s integer not null,\n", COLUMN_ID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBTYPEFIELDID);
		create_table += String.format("%s varchar(500) null\n", COLUMN_VALUE);
		create_table += ");";
		
		return create_table;
	}
	
	/**
	 * Builds the same statement as getTableCreateScript.
	 */
	public static String getTableCreateScriptV5()
	{
		String create_table = "";		
		create_table += String.format("create table %s (\n", TABLE_NAME);
		create_table += String.format("%s integer not null,\n", COLUMN_ID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBTYPEFIELDID);
		create_table += String.format("%s varchar(500) null\n", COLUMN_VALUE);
		create_table += ");";
		
		return create_table;
	}
	
	/**
	 * Returns every row with all four columns; the caller must close the cursor.
	 */
	public Cursor getAll()
	{		
		String[] asColums = { COLUMN_ID, COLUMN_JOBID, COLUMN_JOBTYPEFIELDID, COLUMN_VALUE };
		
		Cursor c = mDB.query(TABLE_NAME, asColums, 
				null, null, null, null, null);		
					
		return c;
	}
	
	public Cursor getByJobID(int JobID)
	{		
		String[] asColums = { COLUMN_ID, COLUMN_JOBID, COLUMN_JOBTYPEFIELDID, COLUMN_VALUE };
		
		// The filter is on _id, not the JobID column, which matches how getValue and update
		// address rows.
		Cursor c = mDB.query(TABLE_NAME, asColums, 
				COLUMN_ID + "=" + JobID, null, null, null, null);		
					
		return c;
	}
	
	/**
	 * Returns Value for the pair, or "" when no row matches. If duplicate rows exist, the first
	 * one returned wins.
	 */
	public String getValue(int JobID, int jobTypeFieldID)
	{
		String retVal = "";
		
		Cursor c = mDB.query(true, TABLE_NAME, null,
				COLUMN_ID + "=" + JobID + " and " + COLUMN_JOBTYPEFIELDID + "=" + jobTypeFieldID, null, null, null, null, null);
		
		if (c != null) 
		{			
			if (c.getCount() > 0)
			{
				c.moveToFirst();					
				retVal = c.getString(c.getColumnIndex(COLUMN_VALUE));
			}
			
			c.close(); 
		}
		
		return retVal;
	}
	
	/**
	 * Returns true when at least one row has this _id and JobTypeFieldID.
	 */
	public boolean checkExists(int JobID, int jobTypeFieldID)
	{
		boolean retVal = false;
		
		Cursor c = mDB.query(true, TABLE_NAME, null,
				COLUMN_ID + "=" + JobID + " and " + COLUMN_JOBTYPEFIELDID + "=" + jobTypeFieldID, null, null, null, null, null);
		
		if (c != null) 
		{			
			if (c.getCount() > 0)
				retVal = true;
			
			c.close(); 
		}
		
		return retVal;
	}
	
	/**
	 * The caller must supply _id in the values, because the column has no default.
	 */
	public long create(ContentValues intialValues)
	{		
		return mDB.insert(TABLE_NAME, null, intialValues);
	}	
	
	public boolean update(int JobID, int jobTypeFieldID, String value)
    {
    	ContentValues args = new ContentValues();
        
    	args.put(COLUMN_VALUE, value);

		// An existing pair has its Value replaced; for example, (12, 3, "Yes") rewrites that row.
		// A pair with no row yet is inserted with _id 12 and JobTypeFieldID 3.
		if (checkExists(JobID, jobTypeFieldID))
		{				
			 return mDB.update(TABLE_NAME, args, 
						COLUMN_ID + "=" + JobID + " and " + COLUMN_JOBTYPEFIELDID + "=" + jobTypeFieldID, null) > 0;
		}
		else
		{
			// The JobID column is not set here and stays null until updatJobID fills it.
			args.put(COLUMN_ID, JobID);
			args.put(COLUMN_JOBTYPEFIELDID, jobTypeFieldID);
			
			// insert returns -1 on failure, and the > 0 test turns that into false.
			return mDB.insert(TABLE_NAME, null, args) > 0;
		}
    }
	
	/**
	 * Sets JobID only on rows whose _id equals invoiceID and whose JobID is still null, so a JobID
	 * already assigned is never overwritten. Both values are formatted as integers with %d.
	 */
	public void updatJobID(int invoiceID, int JobID)
    {
    	String k = "update JobField ";
    	
    	k += String.format("set JobID = %d ", JobID);
    	k += String.format("where _id = %d and jobID is null", invoiceID);
    	
    	mDB.execSQL(k);
    	return;
    }
	
		/**
		 * Matches the JobID column, unlike getByJobID, so rows whose JobID is still null are not
		 * removed.
		 */
		public boolean deleteByJobID(int JobID)
	{
		return mDB.delete(TABLE_NAME, COLUMN_JOBID + "=" + JobID, null) > 0;
	}
		
	public void clearAll()
	{
		try
		{
			// If job holds JobIDs 4 and 9 plus a null, rows with _id 4 or 9 survive and all others
			// are deleted, including any with _id 0. Errors are logged and swallowed.
			mDB.execSQL(String.format(
					"delete from %s where _id not in (select JobID from job where JobID is not null and JobID > 0)", 
					TABLE_NAME));
		}
		catch (Exception e)
		{
			Log.w("DB", e.toString());
		}
	}
}
