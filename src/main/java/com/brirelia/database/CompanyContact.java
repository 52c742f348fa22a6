package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Table manager for contacts of a company; a contact can be a controller, a technician and a user
 * independently.
 */
public class CompanyContact
{
	//****************************************************************************************************************
	//STATIC VARIABLES
	//****************************************************************************************************************
	
	//TABLE DETAILS
	public static final String TABLE_NAME = "CompanyContact";
	
	//COLUMN DETAILS
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_COMPANYID = "CompanyID";
	public static final String COLUMN_CONTACTNAME = "ContactName";
	public static final String COLUMN_USERID= "UserID";
	/**
	 * The column's stored name is spelled "IsConroller"; queries must use this constant, not the
	 * spelled-out word.
	 */
	public static final String COLUMN_ISCONTROLLER = "IsConroller";
	public static final String COLUMN_ISACTIVE = "IsActive";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	public static final String COLUMN_ISTECHNICIAN = "IsTechnician";
	
	//****************************************************************************************************************
	//CLASS VARIABLES
	//****************************************************************************************************************
	private SQLiteDatabase mDB;
	
	//****************************************************************************************************************
	//METHODS
	//****************************************************************************************************************
	/* Constructor for this table manager */
	public CompanyContact(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	/* This method returns the create script for CompanyContact table */
	public static String getTableCreateScript()
	{
		String script;
		
		script = String.format("create table %s (\n", TABLE_NAME);
		script += String.format("%s integer primary key not null,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_COMPANYID);
		script += String.format("%s varchar(100) null,\n", COLUMN_CONTACTNAME);
		script += String.format("%s integer null,\n", COLUMN_ISCONTROLLER);
		// There is no newline after this comma, but the SQL is still valid because the next column
		// follows on the same line.
		script += String.format("%s integer null,", COLUMN_USERID);
		script += String.format("%s integer null,\n", COLUMN_ISACTIVE);
		script += String.format("%s integer null,\n", COLUMN_RECORDVERSION);
		script += String.format("%s integer null\n", COLUMN_ISTECHNICIAN);
		script += ");";
		
		return script;
	}
	
	/* This method returns the record version of CompanyContact table */
	public int getRecordVersion()
	{
		String script;
		Cursor cursor;
		int ret;
				
		// Stays 0 for an empty table or all-NULL versions.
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
	
	/* This method returns all records from CompanyContact table */
	public Cursor getAll()
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_CONTACTNAME}, 
        		null, 
        		null, 
        		null, 
        		null,
        		COLUMN_CONTACTNAME + " asc");
		
		return ret;
	}
	
	/* This method returns a contact details */
	public Cursor getContact(int contactId)
	{
		Cursor ret = mDB.query(TABLE_NAME,
				null, 
        		"_id=" + contactId, 
        		null, 
        		null, 
        		null,
        		null);
		
		if ( ret != null )
		{
			// Positioned on the first row; the cursor is empty when the id is unknown, and the
			// caller must close it.
			ret.moveToFirst();
		}
		
		return ret;
	}
	
	
	/* This method returns the contacts name from CompanyContact table */
	public String getContactName(long contactID)
	{
		Cursor cursor;
		String ret;
		
		// Empty string when the contact is not found.
		ret = "";
		
		cursor = mDB.query(true, 
				TABLE_NAME, 
				new String[] {COLUMN_CONTACTNAME}, 
				"_id=" + contactID, 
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
				ret = cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTNAME));
			}
			
			cursor.close();
		}
		
		return ret;
	}
	
	/* This method returns the users userid from CompanyContact table */
	public int getUserID(long contactID)
	{
		Cursor cursor;
		int ret;
		
		// A missing contact and a NULL UserID both give 0, because getInt reads NULL as 0.
		ret = 0;
		
		cursor = mDB.query(true, 
				TABLE_NAME, 
				new String[] {COLUMN_USERID}, 
				"_id=" + contactID, 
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
				ret = cursor.getInt(cursor.getColumnIndex(COLUMN_USERID));
			}
			
			cursor.close();
		}
		
		return ret;
	}
	
	/* This method returns a status whether the contact is controller or not */
	public boolean isController(long contactID)
	{
		Cursor cursor;
		boolean ret;
		
		// True only when the stored value is exactly 1; NULL reads as 0 and gives false.
		ret = false;
		
		cursor = mDB.query(true, 
				TABLE_NAME, 
				new String[] {COLUMN_ISCONTROLLER}, 
				"_id=" + contactID, 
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
				
				if ( cursor.getInt(cursor.getColumnIndex(COLUMN_ISCONTROLLER)) == 1)
				{
					ret = true;
				}
			}
			
			cursor.close();
		}
		
		return ret;
	}
	
	/* This method returns all records from CompanyContact table for the specified company */
	public Cursor getByCompany(int companyID)
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_CONTACTNAME}, 
        		COLUMN_COMPANYID + "=" + companyID, 
        		null, 
        		null, 
        		null,
        		COLUMN_CONTACTNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all records from CompanyContact table for the specified company 
	 * where the contact is an active contact */
	public Cursor getActiveByCompany(int companyID)
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_CONTACTNAME}, 
        		COLUMN_COMPANYID + "=" + companyID + " and " +
        		COLUMN_ISACTIVE + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_CONTACTNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all technicians from CompanyContact table for the specified company */
	public Cursor getTechnicianByCompany(int companyID)
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_CONTACTNAME}, 
        		COLUMN_COMPANYID + "=" + companyID + " and " +
        		COLUMN_ISTECHNICIAN + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_CONTACTNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all active technicians from CompanyContact table for the specified company */
	public Cursor getActiveTechnicianByCompany(int companyID)
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_CONTACTNAME}, 
        		COLUMN_COMPANYID + "=" + companyID + " and " +
        		COLUMN_ISACTIVE + "=1 and " +
        		COLUMN_ISTECHNICIAN + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_CONTACTNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all active contacts with a user id from CompanyContact table for the specified company */
	public Cursor getUserByCompany(int companyID)
	{
		// A contact counts as a user when UserID is not NULL, whatever its value.
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_CONTACTNAME}, 
        		COLUMN_COMPANYID + "=" + companyID + " and " +
        		COLUMN_USERID + " is not null and " +
        		COLUMN_ISACTIVE + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_CONTACTNAME + " asc");
		
		return ret;
	}
	
	/* This method returns all records from CompanyContact table for the controller */
	public Cursor getController()
	{
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_CONTACTNAME}, 
        		COLUMN_ISCONTROLLER + "=1", 
        		null, 
        		null, 
        		null,
        		COLUMN_CONTACTNAME+ " asc");
		
		return ret;
	}
	
	/* This method creates a new or updates existing record in CompanyContact table */
	public long create(ContentValues initialValues)
	{
		long id;
		Cursor cursor;
		boolean recordExist;
		
		
		// _id must be present in initialValues, or unboxing null throws.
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
		
		if ( recordExist == false )
		{
			// Returns -1 if the insert fails; the update path returns the given id.
			id = mDB.insert(TABLE_NAME, null, initialValues);
		}
		else
		{
			mDB.update(TABLE_NAME, initialValues, "_id=" + id, null);
		}
		
		return id;
	}
	
	/* This method deletes all records from CompanyContact table */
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

}
