package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Table manager for the check items that belong to one AssetTypeFrequency row through
 * AssetTypeFrequencyID.
 */
public class AssetTypeFrequencyCheck
{
	//****************************************************************************************************************
	//STATIC VARIABLES
	//****************************************************************************************************************
	
	//TABLE DETAILS
	public static final String TABLE_NAME = "AssetTypeFrequencyCheck";
	
	//COLUMN DETAILS
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETTYPEFREQUENCYID = "AssetTypeFrequencyID";
	public static final String COLUMN_ITEM = "Item";
	public static final String COLUMN_DESCRIPTION = "Description";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	//****************************************************************************************************************
	//CLASS VARIABLES
	//****************************************************************************************************************
	private SQLiteDatabase mDB;
	
	//****************************************************************************************************************
	//METHODS
	//****************************************************************************************************************
	/* Constructor for this table manager */
	public AssetTypeFrequencyCheck(SQLiteDatabase db)
	{
		mDB = db;
	}
	
	/* This method returns the create script for AssetTypeFrequencyCheck table */
	public static String getTableCreateScript()
	{
		String script;
		
		script = String.format("create table %s (\n", TABLE_NAME);
		// The _id column is not autoincrement, so ids come from the caller through create().
		script += String.format("%s integer primary key not null,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_ASSETTYPEFREQUENCYID);
		script += String.format("%s varchar(50) null,\n", COLUMN_ITEM);
		script += String.format("%s varchar(500) null,\n", COLUMN_DESCRIPTION);
		script += String.format("%s integer null\n", COLUMN_RECORDVERSION);
		script += ");";
		
		return script;
	}
	
	/* This method returns the create script for AssetTypeFrequencyCheck table without the record version column */
	public static String getTableCreateScriptV2()
	{
		String script;
		
		script = String.format("create table %s (\n", TABLE_NAME);
		script += String.format("%s integer primary key not null,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_ASSETTYPEFREQUENCYID);
		script += String.format("%s varchar(50) null,\n", COLUMN_ITEM);
		script += String.format("%s varchar(500) null\n", COLUMN_DESCRIPTION);
		script += ");";
		
		return script;
	}
	
	/* This method returns the record version of AssetTypeFrequencyCheck table */
	public int getRecordVersion()
	{
		String script;
		Cursor cursor;
		int ret;
				
		// An empty table gives max() a single NULL row, so the result stays 0.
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
	
	/* This method returns all records from AssetTypeFrequencyCheck table */
	public Cursor getAll()
	{
		// Rows are sorted by Item, and only _id, Item and Description are exposed.
		Cursor ret = mDB.query(TABLE_NAME,
        		new String[] {COLUMN_ID, COLUMN_ITEM, COLUMN_DESCRIPTION}, 
        		null, 
        		null, 
        		null, 
        		null,
        		COLUMN_ITEM);
		
		return ret;
	}


	
	/* This method returns the item required for a specific asset type and inspection level */
	public Cursor getByAssetTypeID(int assetTypeID, int intervalID, int interval)
	{
		Cursor ret;
		String sql;
		
		sql = "select AssetTypeFrequencyCheck." + COLUMN_ID + ", ";
		sql += "AssetTypeFrequency.FrequencyName, AssetTypeFrequencyCheck.Item, AssetTypeFrequencyCheck.Description ";
		sql += "from AssetTypeFrequency join AssetTypeFrequencyCheck on AssetTypeFrequencyCheck.AssetTypeFrequencyID = AssetTypeFrequency._id ";
		sql += String.format("where AssetTypeFrequency.AssetTypeID = %d ", assetTypeID);
		// Both bounds are checked independently, so a row with a lower IntervalID but a higher
		// Interval is left out.
		sql += String.format(" and AssetTypeFrequency.IntervalID <= %d ", intervalID);
		sql += String.format(" and AssetTypeFrequency.Interval <= %d ", interval);
		// Results are grouped from the lowest interval upward, then by item within each.
		sql += "order by AssetTypeFrequency.IntervalID asc, AssetTypeFrequency.Interval asc, AssetTypeFrequencyCheck.Item asc";
		
		
		// The caller owns the returned cursor and must close it.
		ret = mDB.rawQuery(sql, null);
		
		return ret;
	}
	

	/* This method creates a new or updates existing record in AssetTypeFrequencyCheck table */
	public long create(ContentValues initialValues)
	{
		long id;
		Cursor cursor;
		boolean recordExist;
		
		
		// _id is required; a missing value throws on unboxing.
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
			// A failed insert returns -1 instead of the requested id.
			id = mDB.insert(TABLE_NAME, null, initialValues);
		}
		else
		{
			mDB.update(TABLE_NAME, initialValues, "_id=" + id, null);
		}
		
		return id;
	}
	
	/* This method deletes all records from AssetTypeFrequencyCheck table */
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
			// Errors are swallowed after logging, so a partial or failed clear is silent.
			Log.w("DB", ex.toString());
		}
	}
}
