package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Table manager for companies; one row can be client, supplier and manufacturer at once through
 * independent 0/1 flags.
 */
public class Company
{
	//****************************************************************************************************************
	//STATIC VARIABLES
	//****************************************************************************************************************
	
	//TABLE DETAILS
	public static final String TABLE_NAME = "Company";
	
	//COLUMN DETAILS
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_COMPANYNAME = "CompanyName";
	public static final String COLUMN_ISCLIENT = "IsClient";
	public static final String COLUMN_ISSUPPLIER = "IsSupplier";
	public static final String COLUMN_ISMANUFACTURER = "IsManufacturer";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	public static final String COLUMN_ISACTIVE = "IsActive";
	
	//****************************************************************************************************************
	//CLASS VARIABLES
	//****************************************************************************************************************
	private SQLiteDatabase mDB;
	
	//****************************************************************************************************************
	//METHODS
	//****************************************************************************************************************
	/* Constructor for this table manager */
	public Company(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	/* This method returns the create script for Company table */
	public static String getTableCreateScript()
	{
		String script;
		
		script = String.format("create table %s (\n", TABLE_NAME);
		// _id is the server-side company id passed to create(), not generated locally.
		script += String.format("%s integer primary key not null,\n", COLUMN_ID);
		script += String.format("%s varchar(100) null,\n", COLUMN_COMPANYNAME);
		script += String.format("%s integer null,\n", COLUMN_ISCLIENT);
		script += String.format("%s integer null,\n", COLUMN_ISSUPPLIER);
		script += String.format("%s integer null,\n", COLUMN_ISMANUFACTURER);
		script += String.format("%s integer null,\n", COLUMN_RECORDVERSION);
		script += String.format("%s integer null\n", COLUMN_ISACTIVE);
		script += ");";
		
		return script;
	}
	
	/* This method returns the record version of Company table */
	public int getRecordVersion()
	{
		String script;
		Cursor cursor;
		int ret;
				
		// An empty table, or one where every RecordVersion is NULL, yields 0.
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
	
	/* This method returns all records from Company table */
	public Cursor getAll()
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_COMPANYNAME}, 
        		null, 
        		null, 
        		null, 
        		null,
        		COLUMN_COMPANYNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all companies acting as client from Company table */
	public Cursor getClient()
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_COMPANYNAME}, 
        		COLUMN_ISCLIENT + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_COMPANYNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all active companies acting as client from Company table */
	public Cursor getActiveClient()
	{
		// Rows with IsActive NULL are excluded, because NULL never equals 1.
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_COMPANYNAME}, 
        		COLUMN_ISCLIENT + "=1 and " + COLUMN_ISACTIVE + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_COMPANYNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all companies acting as supplier from Company table */
	public Cursor getSupplier()
	{
		// Suppliers sort case-insensitively, while the client lists use the default binary order,
		// which puts upper case before lower case.
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_COMPANYNAME}, 
        		COLUMN_ISSUPPLIER + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_COMPANYNAME + " COLLATE NOCASE");
		
		return ret;
	}
	
	/* This method returns all active companies acting as supplier from Company table */
	public Cursor getActiveSupplier()
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_COMPANYNAME}, 
        		COLUMN_ISSUPPLIER + "=1 and " + COLUMN_ISACTIVE + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_COMPANYNAME + " COLLATE NOCASE");
		
		return ret;
	}
	
	/* This method returns all suppliers that have been issued a job */
	public Cursor getSupplierWithJob()
	{
		String sql;
		Cursor ret;
		
		sql = "select _id, CompanyName ";
		sql += "from Company ";
		// IssuedToCompanyID must name Company._id in the Job table. The nested select filters
		// NULLs, which in SQL would otherwise make "not in" variants return nothing.
		sql += "where IsSupplier = 1 and _id in (select IssuedToCompanyID from Job where IssuedToCompanyID is not null)";
		sql += "order by CompanyName asc";
		
		ret = mDB.rawQuery(sql, null);
		
		return ret;
	}
	
	/* This method deletes all records from Company table */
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
			Log.w("DB", ex.toString());
		}
	}
	
	/* This method adds or updates a record in Company table */
	public long create(long id, String companyName, boolean isClient, 
			boolean isSupplier, boolean isManufacturer, boolean isActive, int recordVersion)
	{
		ContentValues initialValues;
		Cursor cursor;
		long ret;
		boolean isAvailable;
		
		ret = id;
		
		//SET UP THE DATA
		initialValues = new ContentValues();
		initialValues.put(COLUMN_ID, id);
		initialValues.put(COLUMN_COMPANYNAME, companyName);
		
		// Booleans are stored as 1 or 0, because the filters in this class compare with "=1".
		if ( isClient == true )
		{
			initialValues.put(COLUMN_ISCLIENT, 1);
		}
		else
		{
			initialValues.put(COLUMN_ISCLIENT, 0);
		}
		
		if ( isSupplier == true )
		{
			initialValues.put(COLUMN_ISSUPPLIER, 1);
		}
		else
		{
			initialValues.put(COLUMN_ISSUPPLIER, 0);
		}

		if ( isManufacturer == true )
		{
			initialValues.put(COLUMN_ISMANUFACTURER, 1);
		}
		else
		{
			initialValues.put(COLUMN_ISMANUFACTURER, 0);
		}
		
		if ( isActive == true )
		{
			initialValues.put(COLUMN_ISACTIVE, 1);
		}
		else
		{
			initialValues.put(COLUMN_ISACTIVE, 0);
		}
		
		initialValues.put(COLUMN_RECORDVERSION, recordVersion);

		// This is an upsert keyed on the caller's id, so a repeated sync overwrites the row
		// instead of duplicating it.
		isAvailable = false;
		//CHECK IF THE SAME COMPANY IS ALREADY AVAILABLE
		cursor = mDB.query(true, TABLE_NAME, null, "_id=" + id, null, null, null, null, null);
		
		if ( cursor != null )
		{
			if (cursor.getCount() > 0)
			{
				//THE COMPANY ALREADY EXISTS
				isAvailable = true;
			}
			
			cursor.close(); 
		}
		
		if ( isAvailable == false )
		{
			//SAVE THE DATA
			ret = mDB.insert(TABLE_NAME, null, initialValues);
		}
		else
		{
			//UPDATE THE SAME COMPANY
			mDB.update(TABLE_NAME, initialValues, "_id=" + id, null);
		}
		
		return ret;
	}
	
	/* This method gets the company name from Company table */
	public String getCompanyName(int companyID)
	{
		Cursor cursor;
		String ret;
		
		// Returns an empty string, not null, when the company is not found.
		ret = "";
		
		cursor = mDB.query(true, 
				TABLE_NAME, 
				null, 
				"_id=" + companyID, 
				null, 
				null, 
				null, 
				null, 
				null);
		
		if ( cursor != null )
		{
			if ( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				ret = cursor.getString(cursor.getColumnIndex(COLUMN_COMPANYNAME));
			}
			
			cursor.close();
		}
		
		return ret;
	}
}
