/*
 * Keeps survey defect categories in one SQLite table, grouped by SurveyID, with a RecordVersion
 * number on each row. create works as an upsert: it looks up the given _id first, then either
 * inserts or updates. getRecordVersion returns the highest version stored, which lets a caller see
 * how far the local copy has progressed. Defect categories are read back per survey as a cursor
 * already positioned on its first row.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SurveyDefectCategory {
	public static final String TABLE_NAME = "LU_SurveyDefectCategory";
	
	public static final String COLUMN_ID = "_id";	
	public static final String COLUMN_SURVEYID = "SurveyID";
	public static final String COLUMN_SURVEYDEFECTCATEGORYDESC = "SurveyDefectCategoryDesc";
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	
	private SQLiteDatabase mDB;
	
	public SurveyDefectCategory(SQLiteDatabase db) {
		mDB = db;
	}
	
	public static String getTableCreateScript() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		// _id is not a primary key here, so the table itself accepts repeated ids. Only the check
		// inside create keeps them apart.
		sql += String.format("%s integer not null,\n", COLUMN_ID);
		sql += String.format("%s integer not null,\n", COLUMN_SURVEYID);
        sql += String.format("%s varchar(50) null,\n", COLUMN_SURVEYDEFECTCATEGORYDESC);
        sql += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        sql += ");";
		return sql;
	}
	
	/**
	 * This older layout has no RecordVersion column, which getRecordVersion and create both refer
	 * to.
	 */
	public static String getTableCreateScriptV11() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer not null,\n", COLUMN_ID);
		sql += String.format("%s integer not null,\n", COLUMN_SURVEYID);
        sql += String.format("%s varchar(50) null\n", COLUMN_SURVEYDEFECTCATEGORYDESC);        
        sql += ");";
		return sql;
	}
	
	/**
	 * The maximum is taken across all rows, e.g. versions 3, 7 and 5 give 7. An empty table makes
	 * max() return NULL, and the method returns 0.
	 */
	public int getRecordVersion() {
		String sql = "";
		sql += String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
		
		int version = 0;
		Cursor cur = mDB.rawQuery(sql, null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				if (!cur.isNull(cur.getColumnIndex("Version"))) {
					version = cur.getInt(cur.getColumnIndex("Version"));
				}
			}
			cur.close();
		}
		return version;
	}
	
	/**
	 * The cursor is already moved to the first row, and it is empty when the survey has no
	 * categories. The caller must close it.
	 */
	public Cursor getDefectCategory(int brireliaSurveyID) throws SQLException
    {
        Cursor cur =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_SURVEYID + "=" + brireliaSurveyID, null,
                        null, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;

    }
	
	/**
	 * All four columns are set from the arguments, and an existing row with the same _id decides
	 * whether the row is inserted or updated.
	 */
	public long create(long _id, int brireliaSurveyID, String surveyDefectCategoryDesc, int recordVersion) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_ID, _id);
		initialValues.put(COLUMN_SURVEYID, brireliaSurveyID);
		initialValues.put(COLUMN_SURVEYDEFECTCATEGORYDESC, surveyDefectCategoryDesc);
		initialValues.put(COLUMN_RECORDVERSION, recordVersion);
		// The existence check only needs the row count, so the cursor is closed straight after
		// counting.
		Cursor cur = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + _id, null, null, null, null, null);
		boolean exists = false;
        if (cur != null) {
            if (cur.getCount() > 0) {
                exists = true;
            }
            cur.close();
        }
        
        if (!exists) {
        	// Because _id is not the primary key, insert returns the SQLite rowid (or -1 on
        	// failure), not the _id passed in. That rowid is what the method returns in this
        	// branch.
        	_id = mDB.insert(TABLE_NAME, null, initialValues);
        }
        else {
        	// Overwrites every column of each row carrying this _id, and the method then returns
        	// the given _id unchanged.
        	mDB.update(TABLE_NAME, initialValues, COLUMN_ID + "=" + _id, null);
        }
        return _id; 
	}
	
	public void clearAll() {
		try {
			String sql = "";
			sql += String.format("delete from %s", TABLE_NAME);
			mDB.execSQL(sql);
		}
		catch (Exception ex) {
			Log.w("DB", ex.toString());
		}
	}
}
