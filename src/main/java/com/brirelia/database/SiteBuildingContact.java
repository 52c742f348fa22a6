/*
 * Stores and reads contact rows for site buildings in one SQLite table, where each row is linked
 * to a building through SiteBuildingID. The caller passes in an already open SQLiteDatabase and
 * keeps ownership of it. The static script method builds the create-table statement used to set
 * the table up. The instance methods read contacts by building, insert a row from caller-built
 * ContentValues, and delete every row.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SiteBuildingContact {
	public static final String TABLE_NAME = "SiteBuildingContact";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SITEBUILDINGID = "SiteBuildingID";
	public static final String COLUMN_CONTACTNAME = "ContactName";
	public static final String COLUMN_PHONE = "Phone";
	public static final String COLUMN_MOBILE = "Mobile";
	public static final String COLUMN_POSITION = "Position";
	
	private SQLiteDatabase mDB;
	
	public SiteBuildingContact(SQLiteDatabase db) {
		mDB = db;
	}
	
	/**
	 * _id is declared "integer primary key", so SQLite uses it as the rowid alias. Because
	 * SiteBuildingID is not null, any insert that leaves it out is rejected.
	 */
	public static String getTableCreateScript() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s integer not null,\n", COLUMN_SITEBUILDINGID);
		sql += String.format("%s varchar(100) null,\n", COLUMN_CONTACTNAME);
        sql += String.format("%s varchar(20) null,\n", COLUMN_PHONE);
        sql += String.format("%s varchar(20) null,\n", COLUMN_MOBILE);
        sql += String.format("%s varchar(100) null\n", COLUMN_POSITION);
        sql += ");";
		return sql;
	}
	
	/**
	 * Produces exactly the same statement text as getTableCreateScript.
	 */
	public static String getTableCreateScriptV11() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s integer not null,\n", COLUMN_SITEBUILDINGID);
		sql += String.format("%s varchar(100) null,\n", COLUMN_CONTACTNAME);
        sql += String.format("%s varchar(20) null,\n", COLUMN_PHONE);
        sql += String.format("%s varchar(20) null,\n", COLUMN_MOBILE);
        sql += String.format("%s varchar(100) null\n", COLUMN_POSITION);
        sql += ");";
		return sql;
	}
	
	/**
	 * The id is concatenated straight into the where clause, and all columns are returned with no
	 * ordering. The caller must close the returned cursor.
	 */
	public Cursor getByBuilding(int buildingID) {
		return mDB.query(TABLE_NAME, null, COLUMN_SITEBUILDINGID + "=" + buildingID, null, null, null, null);
	}
	
	/**
	 * The keys in values must be the COLUMN_ names. SQLiteDatabase.insert returns the new row id,
	 * or -1 when the insert fails, for example on a duplicate _id.
	 */
	public long createFromContent(ContentValues values) {
		return mDB.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Any failure is only logged as a warning, so the caller cannot tell whether any rows were
	 * deleted.
	 */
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
