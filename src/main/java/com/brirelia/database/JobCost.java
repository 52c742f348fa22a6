/*
 * Keeps cost lines in the JobAdditionalCost table, both costs attached to a job and petty-cash
 * entries, which are rows with a NULL JobID. Petty-cash rows are also flagged for a claim when
 * Claim = 1. Inserts and updates pass the caller's ContentValues straight to SQLite. Deleting a
 * row also removes the photo file its PhotoPath points to.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class JobCost {
	
	public static final String TABLE_NAME = "JobAdditionalCost";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_JOBID = "JobID";
	public static final String COLUMN_DESCRIPTION = "Description";
	public static final String COLUMN_TOTAL = "TotalIncGST";
	public static final String COLUMN_SERVICETYPEID = "ServiceTypeID";
	public static final String COLUMN_PAYMENTTYPEID = "PaymentTypeID";
	public static final String COLUMN_MARKUPPERCENT = "MarkupPercent";
	public static final String COLUMN_COSTDATE = "CostDate";
	public static final String COLUMN_PHOTOPATH = "PhotoPath";
	public static final String COLUMN_CLAIM = "Claim";

	/**
	 * Open handle shared by every method; this class never closes it.
	 */
	private SQLiteDatabase mDB;

	public JobCost(SQLiteDatabase database) {
		mDB = database;
	}
	
	public static String getTableCreateScript(){
		String script = String.format("create table %s (\n", TABLE_NAME);
		script = script + String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script = script + String.format("%s integer null,\n", COLUMN_JOBID);
		script = script + String.format("%s varchar(8000) null,\n", COLUMN_DESCRIPTION);
		script = script + String.format("%s decimal(18,2) null,\n", COLUMN_TOTAL);
		script = script + String.format("%s integer null,\n", COLUMN_SERVICETYPEID);
		script = script + String.format("%s integer null,\n", COLUMN_PAYMENTTYPEID);
		script = script + String.format("%s decimal(18,2) null,\n", COLUMN_MARKUPPERCENT);
		script = script + String.format("%s datetime null,\n", COLUMN_COSTDATE);
		script = script + String.format("%s text null,\n", COLUMN_PHOTOPATH);
		script = script + String.format("%s integer null\n", COLUMN_CLAIM);
		script = script + ");";
		return script;
	}

	/**
	 * Same as getTableCreateScript but without the Claim column; getClaimPettyCash filters on
	 * Claim, so it needs a table built from getTableCreateScript.
	 */
	public static String getTableCreateScriptV3(){
		String script = String.format("create table %s (\n", TABLE_NAME);
		script = script + String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script = script + String.format("%s integer null,\n", COLUMN_JOBID);
		script = script + String.format("%s varchar(8000) null,\n", COLUMN_DESCRIPTION);
		script = script + String.format("%s decimal(18,2) null,\n", COLUMN_TOTAL);
		script = script + String.format("%s integer null,\n", COLUMN_SERVICETYPEID);
		script = script + String.format("%s integer null,\n", COLUMN_PAYMENTTYPEID);
		script = script + String.format("%s decimal(18,2) null,\n", COLUMN_MARKUPPERCENT);
		script = script + String.format("%s datetime null,\n", COLUMN_COSTDATE);
		script = script + String.format("%s text null\n", COLUMN_PHOTOPATH);
		script = script + ");";
		return script;
	}

	/**
	 * The returned cursor sits on its first row when the id exists and is empty otherwise; the
	 * caller must close it.
	 */
	public Cursor getCost(long id) throws SQLException
    {
        Cursor lCursor =
                mDB.query(true, TABLE_NAME, null,
                COLUMN_ID + "=" + id, null,
                null, null, null, null);
        if (lCursor != null) {
            lCursor.moveToFirst();
        }

        return lCursor;
    }

	/**
	 * The cursor is left before its first row, so callers must move it before reading, and must
	 * close it.
	 */
	public Cursor getByJobID(int jobID){
		String query = "select JobAdditionalCost.* ";
		query = query +	"from JobAdditionalCost ";
		query = query + String.format("where JobID = %d ", jobID);
		Cursor cursor = mDB.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Petty cash is identified only by a NULL JobID, so any row saved without a job shows up here.
	 */
	public Cursor getPettyCash(){
		String query = "select JobAdditionalCost.* ";
		query = query +	"from JobAdditionalCost ";
		query = query + "where JobID is null ";
		Cursor cursor = mDB.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Only rows with Claim exactly 1 match; petty-cash rows with Claim 0 or NULL are excluded.
	 */
	public Cursor getClaimPettyCash(){
		String query = "select JobAdditionalCost.* ";
		query = query +	"from JobAdditionalCost ";
		query = query + "where JobID is null ";
		query = query + "and Claim = 1 ";
		Cursor cursor = mDB.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public long create(ContentValues values) {
		return mDB.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * True when at least one row with this id was changed; unknown ids give false.
	 */
	public boolean update(long id, ContentValues values){
    	int count = 0;
		count = mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + id, null);		
		return count > 0;
	}
	
	/**
	 * The photo path is read before the row is deleted because the row is where it is stored. The
	 * file is deleted only if it exists, and a failed file deletion does not stop the row
	 * deletion.
	 */
	public boolean delete(long id){
		Cursor cursor = getCost(id);
		if (cursor != null){
			int index = cursor.getColumnIndex(COLUMN_PHOTOPATH);
			if (!cursor.isNull(index)){
				File file = new File(cursor.getString(index));
				if (file.exists())
					file.delete();
			}
		    cursor.close();
		}
		// True only when a row with this id was actually removed.
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + id, null) > 0;
	}
	
	/**
	 * Deletes every row but leaves their photo files on disk; exceptions are logged as warnings
	 * and not rethrown.
	 */
	public void clearAll(){
		try{
			String script = String.format("delete from %s", TABLE_NAME);
			mDB.execSQL(script);
			
		}catch(Exception ex){
			Log.w("DB", ex.toString());
		}
	}

}
