/*
 * Stores and queries the rows that link jobs to assets in one SQLite table, and records how far
 * each asset has been maintained. Every instance method works on the one SQLiteDatabase handle
 * given to the constructor. Read methods return Cursors built with left outer joins to the Asset,
 * Job and LU_AssetType tables, and the caller must close them; the single-value helpers close
 * their own cursors. setDefect, setNoAccess and clearDefect each update the row first, then read
 * it back through getJobAsset to find its job, then change that job's completed date and upload
 * flag through the Database singleton.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;

public class JobAsset {
    
    /**
     * Used by every instance method; this class neither opens nor closes it.
     */
    private SQLiteDatabase mDB;
    
    public static final String TABLE_NAME = "JobAsset";

    /**
     * These names are used both in the create scripts and in query text, so changing one changes
     * the column name in new tables while existing tables keep the old name.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBID = "JobID";
    public static final String COLUMN_ASSETID = "AssetID";
    public static final String COLUMN_MAINTAINED = "Maintained";
    public static final String COLUMN_REQUIREMOREWORK = "RequireMoreWork";
    public static final String COLUMN_DEFECT = "Defect";
    public static final String COLUMN_ENTEREDDATE = "EnteredDate";
    public static final String COLUMN_GPSLATITUDE = "GPSLatitude";
    public static final String COLUMN_GPSLONGITUDE = "GPSLongitude";
    public static final String COLUMN_ORDERINDEX = "OrderIndex";
    public static final String COLUMN_INTERVALID = "IntervalID";
    public static final String COLUMN_INTERVAL = "Interval";
    public static final String COLUMN_NOACCESS = "NoAccess";


    public JobAsset(SQLiteDatabase mDB) {
        super();
        this.mDB = mDB;
    
    }
    
    /**
     * Every column except _id is nullable, so queries must allow NULL in Maintained, Defect and
     * the GPS columns; each column line ends with a comma except the last, so adding a column
     * means moving that comma.
     */
    public static String getTableCreateScript() {
        String commandCreate = String.format("create table %s (\n", TABLE_NAME);
        commandCreate += String.format("%s integer primary key not null,\n", COLUMN_ID);
        commandCreate += String.format("%s integer null,\n", COLUMN_JOBID);
        commandCreate += String.format("%s integer null,\n", COLUMN_ASSETID);
        commandCreate += String.format("%s integer null,\n", COLUMN_MAINTAINED);
        commandCreate += String.format("%s integer null,\n", COLUMN_REQUIREMOREWORK);
        commandCreate += String.format("%s integer null,\n", COLUMN_DEFECT);
        commandCreate += String.format("%s datetime null,\n", COLUMN_ENTEREDDATE);
        commandCreate += String.format("%s decimal(18,10),\n", COLUMN_GPSLATITUDE);
        commandCreate += String.format("%s decimal(18,10),\n", COLUMN_GPSLONGITUDE);
        commandCreate += String.format("%s integer null,\n", COLUMN_ORDERINDEX);
        commandCreate += String.format("%s integer null,\n", COLUMN_INTERVALID);
        commandCreate += String.format("%s integer null,\n", COLUMN_INTERVAL);
        commandCreate += String.format("%s integer null\n", COLUMN_NOACCESS);
        commandCreate += ");";
        
        return commandCreate;
    }
    
    /**
     * Same as getTableCreateScript except that it has no NoAccess column, so a table built from it
     * cannot store the no-access flag.
     */
    public static String getTableCreateScriptV2() {
        String commandCreate = String.format("create table %s (\n", TABLE_NAME);
        commandCreate += String.format("%s integer primary key not null,\n", COLUMN_ID);
        commandCreate += String.format("%s integer null,\n", COLUMN_JOBID);
        commandCreate += String.format("%s integer null,\n", COLUMN_ASSETID);
        commandCreate += String.format("%s integer null,\n", COLUMN_MAINTAINED);
        commandCreate += String.format("%s integer null,\n", COLUMN_REQUIREMOREWORK);
        commandCreate += String.format("%s integer null,\n", COLUMN_DEFECT);
        commandCreate += String.format("%s datetime null,\n", COLUMN_ENTEREDDATE);
        commandCreate += String.format("%s decimal(18,10),\n", COLUMN_GPSLATITUDE);
        commandCreate += String.format("%s decimal(18,10),\n", COLUMN_GPSLONGITUDE);
        commandCreate += String.format("%s integer null,\n", COLUMN_ORDERINDEX);
        commandCreate += String.format("%s integer null,\n", COLUMN_INTERVALID);
        commandCreate += String.format("%s integer null\n", COLUMN_INTERVAL);
        commandCreate += ");";
        
        return commandCreate;
    }
    
    /**
     * Returns only the first six columns of every row, with no filter and no ordering.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_JOBID, COLUMN_ASSETID, COLUMN_MAINTAINED, COLUMN_REQUIREMOREWORK, COLUMN_DEFECT}, null, null, null, null, null);
    }
    
    /**
     * The left outer join still returns the row when no Asset matches, with every Asset column
     * NULL; ModelNumber and ManufacturerCompanyID are unqualified, so each must exist in only one
     * of the two tables.
     */
    public Cursor getJobAsset(long id) throws SQLException {
        String sql = "select " + TABLE_NAME + ".*, " +
                "Asset._id as AssetInternalID, " +
                "Asset.AssetID, " +
                "Asset.AssetNo, " +
                "Asset.AssetName, " +
                "Asset.AssetSystemID, " +
                "Asset.AssetTypeID, " +
                "Asset.SiteID, " +
                "Asset.SiteBuildingID, " +
                "Asset.SiteBuildingLevelID, " +
                "Asset.SiteBuildingLevelRoomID, " +
                "Asset.Location, " +
                "ModelNumber, " +
                "ManufacturerCompanyID, " +
                "Asset.PicturePath ";
        sql += "from " + TABLE_NAME + " " +
                "left outer join Asset on Asset.AssetID = " + TABLE_NAME + "." + COLUMN_ASSETID + " ";
        sql += String.format("where " + TABLE_NAME + "." + COLUMN_ID + " = %d ", id);

        // The cursor is moved to the first row only when a row exists; otherwise it stays before
        // the first row, so callers should check getCount before reading a column.
        Cursor cursor = mDB.rawQuery(sql, null);  
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    /**
     * Returns every column of the distinct rows matching both IDs; moveToFirst is called even on
     * an empty result, where it returns false and leaves the cursor unpositioned.
     */
    public Cursor getJobAssetByAssetID(long iJobID, long iAssetID)
    {
    	
		String where = COLUMN_JOBID + "=" + iJobID;
		    	where += " and " + COLUMN_ASSETID + "=" + iAssetID ;
         
	    Cursor cursorResult = mDB.query(true, TABLE_NAME, null, where, null, null, null, null, null);
	    if (cursorResult != null)
	    	cursorResult.moveToFirst();
	    return cursorResult;
    }

    /**
     * Unlike the Asset join, Job is matched on its _id column, so JobAsset.JobID holds Job's
     * internal id here; in SQLite, || with a NULL operand gives NULL, so JobDetail is NULL when no
     * Job matches.
     */
    public Cursor getJobAssetByAssetID(long iAssetID)
    {
 		String sql = "select " + TABLE_NAME + "." + COLUMN_ID + ","  +
         " Job.JobID || ' - ' || Job.JobDesc as JobDetail ";
 		sql += "from " + TABLE_NAME + " " +
         "left outer join Job on Job._id = " + TABLE_NAME + "." + COLUMN_JOBID + " ";
 		sql += String.format("where " + TABLE_NAME + "." + COLUMN_ASSETID + " = %d ", iAssetID);
 		
 	    return mDB.rawQuery(sql, null);
    }
    
    /**
     * Maintained ascending puts unmaintained rows (0) before maintained ones (1), then OrderIndex
     * decides; for example (1,1), (0,5), (0,2) come out as (0,2), (0,5), (1,1), and SQLite sorts
     * NULL first in ascending order.
     */
    public Cursor getByJobID(long jobID) {
        String sql = "select " + TABLE_NAME + ".*, " +
        	"Asset.AssetNo, " +
        	"Asset.AssetName, " +
        	"LU_AssetType.AssetTypeDesc, " +
        	"Asset.Barcode, " +
        	"Asset.Location, " +
        	"Asset.SiteBuildingID, " + 
        	"Asset.SiteBuildingLevelID, " + 
        	"Asset.SiteBuildingLevelRoomID ";
        sql += "from " + TABLE_NAME + " " +
                "left outer join Asset on Asset.AssetID = " + TABLE_NAME + "." + COLUMN_ASSETID + " ";
        sql += "left outer join LU_AssetType on LU_AssetType._id = Asset.AssetTypeID ";
        sql += String.format("where " + COLUMN_JOBID + " = %d ", jobID);
        sql += "order by " + TABLE_NAME + "." + COLUMN_MAINTAINED + " asc, " + COLUMN_ORDERINDEX + " asc ";

        return mDB.rawQuery(sql, null);  
    }
    
    /**
     * The level filter applies only when levelID is positive, so 0 or a negative value returns the
     * same rows as getByJobID.
     */
    public Cursor getByJobIDByLevelID(long jobID, int levelID) {
        String sql = "select " + TABLE_NAME + ".*, " +
        	"Asset.AssetNo, " +
        	"Asset.AssetName, " +
        	"LU_AssetType.AssetTypeDesc, " +
        	"Asset.Barcode, " +
        	"Asset.Location, " +
        	"Asset.SiteBuildingID, " +
        	"Asset.SiteBuildingLevelID, " +
        	"Asset.SiteBuildingLevelRoomID ";
        sql += "from " + TABLE_NAME + " " +
                "left outer join Asset on Asset.AssetID = " + TABLE_NAME + "." + COLUMN_ASSETID + " ";
        sql += "left outer join LU_AssetType on LU_AssetType._id = Asset.AssetTypeID ";
        sql += String.format("where " + COLUMN_JOBID + " = %d ", jobID);
        if (levelID > 0) {
            sql += String.format("and Asset.SiteBuildingLevelID = %d ", levelID);
        }
        sql += "order by " + TABLE_NAME + "." + COLUMN_MAINTAINED + " asc, " + COLUMN_ORDERINDEX + " asc ";

        return mDB.rawQuery(sql, null);  
    }
    
    /**
     * Returns 0 when no row has this _id, so 0 also stands for "not found"; the value is read as
     * an int.
     */
    public int getJobID(long id) {
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_JOBID}, COLUMN_ID + "=" + id, null, null, null, null, null);
        
        int iJobID = 0; 
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                iJobID = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBID));
            }
            cursor.close();
        }

        return iJobID;
    }
    
    /**
     * Same lookup as getJobID but for AssetID, again with 0 when the row is missing.
     */
    public int getAssetID(long id) {
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_ASSETID}, COLUMN_ID + "=" + id, null, null, null, null, null);

        int iAssetID = 0; 
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                iAssetID = cursor.getInt(cursor.getColumnIndex(COLUMN_ASSETID));
            }
            cursor.close();
        }

        return iAssetID;
    }
    
    /**
     * Steps by _id, not by OrderIndex, so the sequence can differ from the list order of
     * getByJobID; for job rows 4, 7 and 9, id 7 gives 9 and id 9 gives 0, meaning there is no next
     * row.
     */
    public int getNextJobAssetID(long id) {
    	// An unknown id makes getJobID return 0, so the search then runs among rows whose JobID is
    	// 0.
    	int iJobID = getJobID(id);
        Cursor cursor = mDB.query(TABLE_NAME, new String[] {COLUMN_ID}, COLUMN_ID + " > " + id + " and " + COLUMN_JOBID + "=" + iJobID, 
                null, null, null, COLUMN_ID + " asc", "1");
        int jobAssetID = 0; 
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                jobAssetID = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            }
            cursor.close();
        }

        return jobAssetID;
    }

    /**
     * Mirror of getNextJobAssetID: the largest _id below this one in the same job, or 0 at the
     * start; for rows 4, 7 and 9, id 7 gives 4 and id 4 gives 0.
     */
    public int getPreviousJobAssetID(long id) {
    	int iJobID = getJobID(id);
        Cursor cursor = mDB.query(TABLE_NAME, new String[] {COLUMN_ID}, COLUMN_ID + " < " + id + " and " + COLUMN_JOBID + "=" + iJobID, 
                null, null, null, COLUMN_ID + " desc", "1");
        int jobAssetID = 0; 
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                jobAssetID = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            }
            cursor.close();
        }

        return jobAssetID;
    }
    
    /**
     * Counts rows with Maintained = 0; rows with Maintained NULL fail "= 0" in SQL and do not
     * count, and a job with no rows at all gives a count of 0 and so returns true.
     */
    public boolean isAllMaintained(long jobID) {
        String sql = "select count(*) as Total ";
        sql += "from " + TABLE_NAME + " ";
        sql += String.format("where " + COLUMN_JOBID + " = %d and " + COLUMN_MAINTAINED + " = 0 ", jobID);

        Cursor cursor = mDB.rawQuery(sql, null);
        int iResult = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                iResult = cursor.getInt(cursor.getColumnIndex("Total"));
            }
            cursor.close();
        }    
        
        return iResult != 0 ? false : true;
    }
    
    public long createFromContent(ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return mDB.insert(TABLE_NAME, null, values);
    }
    
    public boolean update(long id, ContentValues values) {
        // False when no row has this _id, because the affected-row count is 0.
        return mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + id, null) > 0;
    }
    
    /**
     * Marks the asset as maintained, with the defect code given, the current time and the device's
     * current coordinates.
     */
    public boolean setDefect(long id, int maintainedType) {
        ContentValues values = new ContentValues();
        
        String sOTCurrentDateTime = MainLibrary.getStringDate(MainLibrary.getCurrentDateTime());
        values.put(COLUMN_ENTEREDDATE, sOTCurrentDateTime);
        
        values.put(COLUMN_GPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
        values.put(COLUMN_GPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
        
        values.put(COLUMN_DEFECT, maintainedType);
        values.put(COLUMN_MAINTAINED, 1);
        
        
        // The row must be updated before isAllMaintained runs, so that this row no longer counts
        // as unmaintained when deciding whether the job is complete.
        boolean result = update(id, values);
        
        //update job completed date
        Cursor cursor = getJobAsset(id);
        if (cursor != null) {
            int jobID = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBID));
            
            boolean allMaintained = isAllMaintained(jobID);
            if (allMaintained) {
                //set job completed date
                Database.getInstance().job().completeJob(jobID);
            }
            
            // The job is flagged for upload whether or not it became complete; the returned value
            // reflects only the row update.
            Database.getInstance().job().setUpload(jobID);
            
            cursor.close();
        }
        
        return result;
    }
    
    /**
     * Marks the asset as maintained but not reachable, stamps time and coordinates, then stores
     * the comment against the asset.
     */
    public boolean setNoAccess(long id, String comment) {
        ContentValues values = new ContentValues();
        
        String sOTCurrentDateTime = MainLibrary.getStringDate(MainLibrary.getCurrentDateTime());
        values.put(COLUMN_ENTEREDDATE, sOTCurrentDateTime);
        
        values.put(COLUMN_GPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
        values.put(COLUMN_GPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
        
        values.put(COLUMN_NOACCESS, 1);
        values.put(COLUMN_MAINTAINED, 1);
        
        boolean result = update(id, values);
        
        Cursor cursor = getJobAsset(id);
        if (cursor != null) {
            //add comment
            int assetID = cursor.getInt(cursor.getColumnIndex(COLUMN_ASSETID));
            // Comments are keyed by the asset's primary id, so the AssetID held in this row is
            // converted first; a missing TechnicianID setting falls back to 0.
            int assetPrimaryID = Database.getInstance().asset().getPrimaryID(assetID);
            int techID = Database.getInstance().setting().getInt("TechnicianID", 0);
            Database.getInstance().assetComment().create(assetPrimaryID, techID, comment);
            
            //update job completed date
            int jobID = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBID));
            
            // Same completion check as setDefect, run after the update for the same reason.
            boolean allMaintained = isAllMaintained(jobID);
            if (allMaintained) {
                //set job completed date
                Database.getInstance().job().completeJob(jobID);
            }
            
            Database.getInstance().job().setUpload(jobID);
            
            cursor.close();
        }
        
        return result;
    }
    
    /**
     * Sets the row back to unmaintained and clears its time, position and defect code; NoAccess is
     * left as it was.
     */
    public boolean clearDefect(long id) {
        ContentValues values = new ContentValues();
        
        values.putNull(COLUMN_ENTEREDDATE);
        values.putNull(COLUMN_GPSLONGITUDE);
        values.putNull(COLUMN_GPSLATITUDE);
        
        values.putNull(COLUMN_DEFECT);
        values.put(COLUMN_MAINTAINED, 0);
        
        boolean result = update(id, values);
        
        //update job completed date
        Cursor cursor = getJobAsset(id);
        if (cursor != null) {
            //clear job completed date
            int iJobID = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBID));
            // Clearing happens without a check, because the job now has at least one unmaintained
            // row; unlike setDefect, the job is not flagged for upload here.
            Database.getInstance().job().clearCompletedDate(iJobID);
            
            cursor.close();
        }
        
        
        return result;
    }
    
    public boolean delete(long jobAssetID) {
        // True when at least one row was removed.
        return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + jobAssetID, null) > 0;
    }
    
    public boolean deleteByJobID(int jobID) {
        // Removes every asset row of the job; false when the job had none.
        return mDB.delete(TABLE_NAME, COLUMN_JOBID + "=" + jobID, null) > 0;
    }
    
    public void clearAll() {
        try {
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        } catch(Exception ex) {
            // Failures are only logged as a warning under tag "DB", so the caller cannot tell
            // whether the table was emptied.
            Log.w("DB", ex.toString());
        }
    }
}
