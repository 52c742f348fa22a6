package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Table manager for AssetTypeFrequency; every query runs on the SQLiteDatabase handed to the
 * constructor, and this class never opens or closes it.
 */
public class AssetTypeFrequency
{
	//****************************************************************************************************************
	//STATIC VARIABLES
	//****************************************************************************************************************
	
	//TABLE DETAILS
	public static final String TABLE_NAME = "AssetTypeFrequency";
	
	//COLUMN DETAILS
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETTYPEID = "AssetTypeID";
	public static final String COLUMN_FREQUENCYNAME = "FrequencyName";
	public static final String COLUMN_INTERVALID = "IntervalID";
	public static final String COLUMN_INTERVAL = "Interval";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	//****************************************************************************************************************
	//CLASS VARIABLES
	//****************************************************************************************************************
	private SQLiteDatabase mDB;
	
	//****************************************************************************************************************
	//METHODS
	//****************************************************************************************************************
	/* Constructor for this table manager */
	public AssetTypeFrequency(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	/* This method returns the create script for AssetTypeFrequency table */
	public static String getTableCreateScript()
	{
		String script;
		
		script = String.format("create table %s (\n", TABLE_NAME);
		// Autoincrement ids here differ from the check table, whose ids are supplied by the caller
		// and never generated.
		script += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_ASSETTYPEID);
		script += String.format("%s varchar(50) null,\n", COLUMN_FREQUENCYNAME);
		script += String.format("%s integer null,\n", COLUMN_INTERVALID);
		script += String.format("%s integer null,\n", COLUMN_INTERVAL);
		script += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		script += ");";
		
		return script;
	}
	
	
	/* This method returns the create script for AssetTypeFrequency table without the record version column */
	public static String getTableCreateScriptV2()
	{
		// Same columns as getTableCreateScript minus RecordVersion, so getRecordVersion cannot run
		// against a table built from this script.
		String script;
		
		script = String.format("create table %s (\n", TABLE_NAME);
		script += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_ASSETTYPEID);
		script += String.format("%s varchar(50) null,\n", COLUMN_FREQUENCYNAME);
		script += String.format("%s integer null,\n", COLUMN_INTERVALID);
		script += String.format("%s integer null\n", COLUMN_INTERVAL);
		script += ");";
		
		return script;
	}
	
	/* This method returns the record version of AssetTypeFrequency table */
	public int getRecordVersion()
	{
		String script;
		Cursor cursor;
		int ret;
				
		// Stays 0 when the table is empty, because max() then yields one row holding NULL rather
		// than no rows.
		ret = 0;
		
		//SET UP THE SCRIPT
		script = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
		
		//EXECUTE THE SCRIPT TO GET THE RECORD
		cursor = mDB.rawQuery(script, null);
		
		if ( cursor != null )
		{
			if (cursor.getCount() > 0)
			{
				//MOVE TO THE FIRST POSITION
				cursor.moveToFirst();
				
				//GET THE DETAILS
				if ( !cursor.isNull(cursor.getColumnIndex("Version")))
				{
					ret = cursor.getInt(cursor.getColumnIndex("Version"));
				}
			}
			
			cursor.close();
		}
		
		return ret;
	}
	
	/* This method returns all records from AssetTypeFrequency table */
	public Cursor getAll()
	{
		// Only _id and FrequencyName are returned, ordered by IntervalID rather than by name;
		// callers reading other columns from this cursor will fail.
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_FREQUENCYNAME}, 
        		null, 
        		null, 
        		null, 
        		null,
        		COLUMN_INTERVALID);
		
		return ret;
	}
	
	/* This method returns the Frequeny for a specific asset type and inspection level details */
	public String getFrequency(int assetTypeID, int intervalID, int interval)
	{
		// Returns an empty string, never null, when no row matches; with several matches only the
		// first row's name is used.
		String ret;
		Cursor c;
		
		ret = "";
		
	    // The integers are concatenated straight into the where clause, which stays well-formed
	    // because they can only be digits and a sign.
	    c =  mDB.query(true, 
	    		TABLE_NAME, 
	    		null, 
	    		"AssetTypeID=" + assetTypeID + " and IntervalID="+ intervalID + " and " + "Interval=" + interval, 
	    		null, 
	    		null, 
	    		null, 
	    		null, 
	    		null);
		
	    if ( c != null )
	    {
	    	if ( c.getCount() > 0 )
	    	{
	    		c.moveToFirst();
	    		ret = c.getString(c.getColumnIndex(COLUMN_FREQUENCYNAME));
	    	}
	    	
	    	c.close();
	    }
	    
	    return ret;
	}
	

	/* This method creates a new or updates existing record in AssetTypeFrequency table */
	public long create(ContentValues initialValues)
	{
		long id;
		Cursor cursor;
		boolean recordExist;
		
		
		// initialValues must hold _id; getAsInteger returns null when it is absent, and unboxing
		// that null throws before any query runs.
		id = initialValues.getAsInteger(COLUMN_ID);
		
		cursor = mDB.query(true,
				TABLE_NAME,
				null,
				"_id=" + id,
				null,
				null,
				null,
				null,
				null);
		
		recordExist = false;
		
		if ( cursor != null )
		{
			if ( cursor.getCount() > 0 )
			{
				recordExist = true;
			}
			
			cursor.close();
		}
		
		// Insert returns the new row id, or -1 on failure, replacing the requested id; the update
		// path returns the requested id unchanged.
		if ( recordExist == false )
		{
			id = mDB.insert(TABLE_NAME, null, initialValues);
		}
		else
		{
			mDB.update(TABLE_NAME, initialValues, "_id=" + id, null);
		}
		
		return id;
	}
	
	/* This method deletes all records from AssetTypeFrequency table */
	public void clearAll()
	{
		String sql;
		
		try
		{
			sql = String.format("delete from %s", TABLE_NAME);
			
			// Failures are only logged under the "DB" tag, so callers cannot tell whether the
			// table was emptied.
			mDB.execSQL(sql);
		}
		catch ( Exception ex )
		{
			Log.w("DB", ex.toString());
		}
	}
}
