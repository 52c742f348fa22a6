/*
 * Wraps the JobDefect SQLite table: it supplies the create statements, reads defects by local _id,
 * JobDefectID, JobAssetID, AssetID or JobID, and writes new, completed, inspected and deleted
 * defects through the SQLiteDatabase given to the constructor. Lookups that return a single value
 * close their cursor and fall back to 0 or an empty string, while methods that return a Cursor
 * leave it open for the caller to close. Completing or inspecting a defect stamps the current time
 * and the GPS position held by ApplicationLibrary. Deleting a defect first clears its
 * JobDefectPhoto rows through the Database singleton.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;

import java.util.Date;

public class JobDefect {
	public static final String TABLE_NAME = "JobDefect";
	
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_JOBDEFECTID = "JobDefectID";
	public static final String COLUMN_JOBASSETID = "JobAssetID";
	public static final String COLUMN_ASSETID = "AssetID";
	public static final String COLUMN_DEFECTDATE = "DefectDate"; //datetime
	public static final String COLUMN_DEFECTDESC = "DefectDesc";
	public static final String COLUMN_LOCATION = "Location"; //varchar(200)
	public static final String COLUMN_DEFECTRISKID = "DefectRiskID";
	public static final String COLUMN_COMMENT = "Comment";
	public static final String COLUMN_COMPLETEDDATE = "CompletedDate"; //datetime
	public static final String COLUMN_ESTIMATEDHOURS = "EstimatedHours"; //decimal(18,2)
	public static final String COLUMN_CHARGEREQUIRED = "ChargeRequired";	
	public static final String COLUMN_JOBID = "JobID";
	
	/**
	 * Every query and write uses this handle. The class never opens or closes it, so it must stay
	 * open for as long as this object is in use.
	 */
	private SQLiteDatabase mDB;
	
	public JobDefect(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	/**
	 * Full schema with 27 columns: the 13 columns of getTableCreateScriptV8, then InspectedDate,
	 * the GPS pair, the probability and consequence ids, size, category, permit and cost. Its
	 * column constants are declared below the method, which Java allows inside a method body.
	 */
	public static String getTableCreateScript()
	{
		String create_table = "";		
		create_table += String.format("create table %s (\n", TABLE_NAME);
		create_table += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBDEFECTID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBASSETID);
		create_table += String.format("%s integer null,\n", COLUMN_ASSETID);
		create_table += String.format("%s datetime null,\n", COLUMN_DEFECTDATE);
		create_table += String.format("%s text null,\n", COLUMN_DEFECTDESC);
		create_table += String.format("%s varchar(200) null,\n", COLUMN_LOCATION);
		create_table += String.format("%s integer null,\n", COLUMN_DEFECTRISKID);
		create_table += String.format("%s text null,\n", COLUMN_COMMENT);
		create_table += String.format("%s datetime null,\n", COLUMN_COMPLETEDDATE);
		create_table += String.format("%s decimal(18,2) null,\n", COLUMN_ESTIMATEDHOURS);
		create_table += String.format("%s integer null,\n", COLUMN_CHARGEREQUIRED);	
		create_table += String.format("%s integer null,\n", COLUMN_JOBID);	
		create_table += String.format("%s datetime null,\n", COLUMN_INSPECTEDDATE);
		create_table += String.format("%s decimal(18,10),\n", COLUMN_GPSLATITUDE);
		create_table += String.format("%s decimal(18,10),\n", COLUMN_GPSLONGITUDE);
		create_table += String.format("%s integer null,\n", COLUMN_REPAIRREQUIREDYEAR);
		create_table += String.format("%s text null,\n", COLUMN_DEFECTCAUSE);
		create_table += String.format("%s integer null,\n", COLUMN_PROBABILITYID);
		create_table += String.format("%s integer null,\n", COLUMN_CONSEQUENCEID);
		create_table += String.format("%s integer null,\n", COLUMN_RESIDUALPROBABILITYID);
		create_table += String.format("%s integer null,\n", COLUMN_RESIDUALCONSEQUENCEID);
		create_table += String.format("%s decimal(18,2) null,\n", COLUMN_SIZE);
		create_table += String.format("%s integer null,\n", COLUMN_SIZEUNITOFMEASUREID);
		create_table += String.format("%s integer null,\n", COLUMN_DEFECTCATEGORYID);
		create_table += String.format("%s integer null,\n", COLUMN_PERMITREQUIRED);
		// This last column has no trailing comma. Any column added after it must add a comma here,
		// or the statement will not parse.
		create_table += String.format("%s decimal(18,2) null\n", COLUMN_ESTIMATEDCOST);
		create_table += ");";
	
		return create_table;
	}
	
	public static final String COLUMN_INSPECTEDDATE = "InspectedDate"; //datetime
	public static final String COLUMN_GPSLATITUDE = "GPSLatitude"; //decimal(18,10)
	public static final String COLUMN_GPSLONGITUDE = "GPSLongitude"; //decimal(18,10)
	public static final String COLUMN_REPAIRREQUIREDYEAR = "RepairRequiredYear";
	public static final String COLUMN_DEFECTCAUSE = "DefectCause"; //text
	public static final String COLUMN_PROBABILITYID = "ProbabilityID";
	public static final String COLUMN_CONSEQUENCEID = "ConsequenceID";
	public static final String COLUMN_RESIDUALPROBABILITYID = "ResidualProbabilityID";
	public static final String COLUMN_RESIDUALCONSEQUENCEID = "ResidualConsequenceID";
	public static final String COLUMN_SIZE = "Size"; //decimal(18,2)
	public static final String COLUMN_SIZEUNITOFMEASUREID = "SizeUnitOfMeasureID";
	public static final String COLUMN_DEFECTCATEGORYID = "DefectCategoryID";
	public static final String COLUMN_PERMITREQUIRED = "PermitRequired";	
	public static final String COLUMN_ESTIMATEDCOST = "EstimatedCost"; //decimal(18,2)	
	
	/**
	 * Builds only the first 13 columns, ending at JobID. A table created from it lacks
	 * InspectedDate, the GPS columns and the rest, so completedDefect and inspectedDefect, which
	 * write those columns, need the full schema.
	 */
	public static String getTableCreateScriptV8()
	{
		String create_table = "";		
		create_table += String.format("create table %s (\n", TABLE_NAME);
		create_table += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBDEFECTID);
		create_table += String.format("%s integer null,\n", COLUMN_JOBASSETID);
		create_table += String.format("%s integer null,\n", COLUMN_ASSETID);
		create_table += String.format("%s datetime null,\n", COLUMN_DEFECTDATE);
		create_table += String.format("%s text null,\n", COLUMN_DEFECTDESC);
		create_table += String.format("%s varchar(200) null,\n", COLUMN_LOCATION);
		create_table += String.format("%s integer null,\n", COLUMN_DEFECTRISKID);
		create_table += String.format("%s text null,\n", COLUMN_COMMENT);
		create_table += String.format("%s datetime null,\n", COLUMN_COMPLETEDDATE);
		create_table += String.format("%s decimal(18,2) null,\n", COLUMN_ESTIMATEDHOURS);
		create_table += String.format("%s integer null,\n", COLUMN_CHARGEREQUIRED);	
		create_table += String.format("%s integer null\n", COLUMN_JOBID);	
		create_table += ");";
	
		return create_table;
	}
	
	/**
	 * Returns every column of the row with this local _id, already moved to its first row. When
	 * nothing matches the cursor is empty, so callers must check it before reading, and they must
	 * close it.
	 */
	public Cursor getDefect(long id) throws SQLException
	{
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				COLUMN_ID + "=" + id, null, null, null, null, null);
		
		if (c != null) {c.moveToFirst();}		
		
		return c;
	}
	
	/**
	 * Maps a JobDefectID to the local _id; for example, JobDefectID 42 stored on row 7 gives 7.
	 * Returns 0 when no row carries that JobDefectID, and closes the cursor in both cases.
	 */
	public int getPrimaryID(long jobdefect_id)
	{
		int ret = 0;
		
		Cursor c = mDB.query(true, TABLE_NAME, new String[] {COLUMN_ID}, 
				COLUMN_JOBDEFECTID + "=" + jobdefect_id, null, null, null, null, null);
			
		if (c != null) 
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();						
				ret = c.getInt(c.getColumnIndex(COLUMN_ID));
			}
			
			c.close(); 
		}
		
		return ret;
	}
	
	/**
	 * Reverse lookup from the local _id to the JobID column, returning 0 when the row is missing.
	 */
	public int getJobID(long defect_id)
	{
		int ret = 0;
		
		Cursor c = mDB.query(true, TABLE_NAME, new String[] {COLUMN_JOBID}, 
				COLUMN_ID + "=" + defect_id, null, null, null, null, null);
			
		if (c != null) 
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();						
				ret = c.getInt(c.getColumnIndex(COLUMN_JOBID));
			}
			
			c.close(); 
		}
		
		return ret;
	}
	
	/**
	 * Unlike getDefect, this cursor is returned unpositioned, so callers step through it with
	 * moveToNext and then close it.
	 */
	public Cursor getDefectByJobAssetID(long id) throws SQLException
	{
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				COLUMN_JOBASSETID + "=" + id, null, null, null, null, null);
		
		return c;
	}
	
	/**
	 * Rows come newest DefectDate first. Dates are stored as the strings MainLibrary.getStringDate
	 * produces, so the order follows text comparison of that format.
	 */
	public Cursor getDefectByAssetID(long id) throws SQLException
	{
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				COLUMN_ASSETID + "=" + id, null, null, null, COLUMN_DEFECTDATE + " desc", null);
		
		return c;
	}
	
	public Cursor getDefectByJobID(long id) throws SQLException
	{
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				COLUMN_JOBID + "=" + id, null, null, null, COLUMN_DEFECTDATE + " desc", null);
		
		return c;
	}
	
	/**
	 * Counts every row for the asset. The distinct flag merges nothing because _id is among the
	 * selected columns, so two identical defects still count as two.
	 */
	public int getTotalDefectByAssetID(long id)
	{
		int ret = 0;
		
		Cursor c = mDB.query(true, TABLE_NAME, null,
				COLUMN_ASSETID + "=" + id, null, null, null, null, null);
		
		if (c != null)
		{
			if (c.getCount() > 0)			
				ret = c.getCount();				
			
			c.close();
		}
		
		return ret;
	}
	
	public int getOutstandingDefectByAssetID(long id)
	{
		int ret = 0;
		
		// With id 5 the selection is "AssetID = 5  and CompletedDate is null", so only defects not
		// yet completed are counted. inspectedDefect clears CompletedDate and so puts a defect
		// back into this count.
		String sel = String.format("%s = %d ", COLUMN_ASSETID, id) + 
			String.format(" and %s is null", COLUMN_COMPLETEDDATE);
		
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				sel, null, null, null, null, null);
		
		if (c != null)
		{
			if (c.getCount() > 0)			
				ret = c.getCount();				
			
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Counts open defects that have a JobDefectID but no InspectedDate. createDefect never sets
	 * JobDefectID, so rows it creates are left out of this count even before they are inspected.
	 */
	public int getUninspectedDefectByAssetID(long id)
	{
		int ret = 0;
		
		String sel = String.format("%s = %d ", COLUMN_ASSETID, id) + 
		String.format(" and %s is null", COLUMN_INSPECTEDDATE) +
		String.format(" and %s is not null", COLUMN_JOBDEFECTID) +
		String.format(" and %s is null", COLUMN_COMPLETEDDATE);
		
		Cursor c = mDB.query(true, TABLE_NAME, null, 
				sel, null, null, null, null, null);
		
		if (c != null)
		{
			if (c.getCount() > 0)			
				ret = c.getCount();				
			
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Returns "" when the row is missing, so a missing row and an empty description look the same
	 * to callers.
	 */
	public String getDefectDescription(long id)
	{
		String ret = "";
		
		Cursor c = mDB.query(true, TABLE_NAME, new String[] {COLUMN_DEFECTDESC}, 
				COLUMN_ID + "=" + id, null, null, null, null, null);
			
		if (c != null) 
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();						
				ret = c.getString(c.getColumnIndex(COLUMN_DEFECTDESC));
			}
			
			c.close(); 
		}
		
		return ret;
	}
	
	/**
	 * Returns the new _id, or -1 when SQLiteDatabase.insert fails. The keys in the ContentValues
	 * must match this table's column names.
	 */
	public long createFromContent(ContentValues initialValues)
	{
		return mDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * asset_id goes into JobAssetID and creator_asset_id into AssetID. getDefectByJobAssetID
	 * therefore finds the new row by the first argument, and the AssetID counters find it by the
	 * second. DefectDate is set to now; JobDefectID, JobID and CompletedDate stay null.
	 */
	public long createDefect(long asset_id, long creator_asset_id, String defect_desc, String defect_comment)
	{
		try
		{
			ContentValues values = new ContentValues();
			
			Date d = MainLibrary.getCurrentDateTime();
			
			values.put(COLUMN_JOBASSETID, asset_id);
			values.put(COLUMN_ASSETID, creator_asset_id);
			values.put(COLUMN_DEFECTDESC, defect_desc);
			values.put(COLUMN_COMMENT, defect_comment);
			values.put(COLUMN_DEFECTDATE, MainLibrary.getStringDate(d));
			
			return createFromContent(values);
		}
		catch (Exception e)
		{
			Log.w("DB", e.toString());
		}
		
		// Reached only after an exception has been caught and logged. Callers see 0 for a thrown
		// error and -1 for an insert the database rejected.
		return 0;
	}	
	
	public boolean completedDefect(long id)
	{
		ContentValues args = new ContentValues();
		
		// getCurrentDateTime is called separately for CompletedDate and InspectedDate, so the two
		// stamps can differ if the clock moves between the calls.
		args.put(COLUMN_COMPLETEDDATE, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
		args.put(COLUMN_INSPECTEDDATE, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
		// The position is read from the ApplicationLibrary singleton at call time and stored
		// alongside the time stamps.
		args.put(COLUMN_GPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
		args.put(COLUMN_GPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
		
		return update(id, args);
	}
	
	public boolean inspectedDefect(long id)
	{
		ContentValues args = new ContentValues();
		
		args.put(COLUMN_INSPECTEDDATE, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
		args.put(COLUMN_GPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
		args.put(COLUMN_GPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
		// The explicit null clears any earlier completion, so a completed defect becomes
		// outstanding again and getOutstandingDefectByAssetID counts it.
		args.putNull(COLUMN_COMPLETEDDATE);
		
		return update(id, args);
	}
	
	/**
	 * Returns true when at least one row with that _id changed. An unknown id gives false, not an
	 * exception.
	 */
	public boolean update(long id, ContentValues args)
	{
		return mDB.update(TABLE_NAME, args, COLUMN_ID + "=" + id, null) > 0;
	}
	
	public boolean delete(long id)
	{
		// Photo rows whose JobDefectID equals this local _id are removed first. This runs even
		// when no defect row with that id exists.
		Database.getInstance().jobDefectPhoto().clearPhotoWithDefect(id);
		
		return mDB.delete(TABLE_NAME,
				COLUMN_ID + "=" + id, null) > 0;
	}
	
	public void clearAll()
	{
		try
		{
			// Deletes every defect row but, unlike delete, leaves JobDefectPhoto rows in place.
			// Failures are logged and not rethrown.
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		}
		catch (Exception e)
		{
			Log.w("DB", e.toString());
		}
	}
}
