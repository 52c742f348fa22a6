/*
 * Manages the BuildingDocument SQLite table through the database handle given to the constructor.
 * Static methods build the table's create script as text, and instance methods read documents by
 * building or by id, insert a new row and delete every row. No method opens or closes the handle.
 * Query methods return cursors that stay open, so the caller must close them.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BuildingDocument
{
	//****************************************************************************************************************
	//STATIC VARIABLES
	//****************************************************************************************************************
	
	//TABLE DETAILS
	public static final String TABLE_NAME = "BuildingDocument";
	
	//COLUMN DETAILS
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SITEBUILDINGID = "SiteBuildingID";
	public static final String COLUMN_DOCUMENTNAME = "DocumentName";
	public static final String COLUMN_PATH = "Path";
	
	//****************************************************************************************************************
	//CLASS VARIABLES
	//****************************************************************************************************************
	private SQLiteDatabase mDB;
	
	//****************************************************************************************************************
	//METHODS
	//****************************************************************************************************************
	/* Constructor for this table manager */
	public BuildingDocument(SQLiteDatabase db)
	{
		// The handle is only stored here, so it must already be open before any instance method
		// runs.
		mDB = db;
	}
	
	/* This method returns the create script for BuildingDocument table */
	public static String getTableCreateScript()
	{
		String script;
		
		// Each column line ends with a comma except the last, so the closing parenthesis gives
		// valid SQL, e.g. "create table BuildingDocument (\n_id integer primary key
		// autoincrement,\n...".
		script = String.format("create table %s (\n", TABLE_NAME);
		script += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_SITEBUILDINGID);
		script += String.format("%s varchar(200) null,\n", COLUMN_DOCUMENTNAME);
		script += String.format("%s text null\n", COLUMN_PATH);
		script += ");";
		
		return script;
	}
	
	/* This method returns the create script for BuildingDocument table version 11*/
	public static String getTableCreateScriptV11()
	{
		String script;
		
		script = String.format("create table %s (\n", TABLE_NAME);
		// The column list is the same as in getTableCreateScript.
		script += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_SITEBUILDINGID);
		script += String.format("%s varchar(200) null,\n", COLUMN_DOCUMENTNAME);
		script += String.format("%s text null\n", COLUMN_PATH);
		script += ");";
		
		return script;
	}
	
	/* This method returns all documents of the specified building from BuildingDocument table */
	public Cursor getByBuildingID(long siteBuildingID)
	{
		// The id is joined into the selection as text, e.g. 42 gives "SiteBuildingID=42". Null
		// columns return every column, and a null order leaves row order to SQLite.
		Cursor ret = mDB.query(TABLE_NAME, 
        		null,
        		COLUMN_SITEBUILDINGID + "=" + siteBuildingID, 
        		null, 
        		null, 
        		null, 
        		null);
		
		return ret;
	}
	
	/* This method returns the details of a document */
	public Cursor getDocument(long id) throws SQLException
	{
		// _id is the primary key, so at most one row matches.
		Cursor ret = mDB.query(true, 
        		TABLE_NAME,
        		null,
        		COLUMN_ID + "=" + id, 
        		null, 
        		null, 
        		null, 
        		null,
        		null);
		
		if ( ret != null )
		{
			// With no matching row the cursor is empty and moveToFirst returns false, so callers
			// must check before reading columns.
			ret.moveToFirst();
		}
			
		return ret;
	}
	
	/* This method adds a new record to BuildingDocument table */
	public long create(int SiteBuildingID, String documentName, String path)
	{
		ContentValues data;
		long ret;
		
		data = new ContentValues();
		// No _id is put, so the autoincrement key assigns one; insert returns the new row id, or
		// -1 on failure.
		data.put(COLUMN_SITEBUILDINGID, SiteBuildingID);
		data.put(COLUMN_DOCUMENTNAME, documentName);
		data.put(COLUMN_PATH, path);
		
		ret = mDB.insert(TABLE_NAME, null, data);
		
		return ret;
	}
	
	/* This method deletes all records from BuildingDocument table */
	public void clearAll()
	{
		String sql;
		
		try
		{
			sql = String.format("delete from %s", TABLE_NAME);
			
			mDB.execSQL(sql);
		}
		catch ( Exception ex )
		{
			// Errors are only logged under "DB" and not rethrown, so the caller cannot tell that
			// the delete failed.
			Log.w("DB", ex.toString());
		}
	}
}
