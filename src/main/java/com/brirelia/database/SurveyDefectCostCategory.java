/*
 * Holds cost categories for survey defects, each an id and a description, in one SQLite table.
 * Besides listing every category, it can find the categories used by the cost items of one defect
 * cost. It does this by querying SurveyDefectCostItem's table through that class's column
 * constants.
 */
package com.brirelia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SurveyDefectCostCategory {
	public static final String TABLE_NAME = "LU_SurveyDefectCostCategory";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SUREVEYDEFECTCOSTCATEGORYDESC = "SurveyDefectCostCategoryDesc";
	
	private SQLiteDatabase mDB;
	
	public SurveyDefectCostCategory(SQLiteDatabase db) {
		this.mDB = db;
	}
	
	public static String getTableCreateScript() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(100) null\n", COLUMN_SUREVEYDEFECTCOSTCATEGORYDESC);
		sql += ");";
		return sql;
	}
	
	/**
	 * Returns the same statement text as getTableCreateScript.
	 */
	public static String getTableCreateScriptV12() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s varchar(100) null\n", COLUMN_SUREVEYDEFECTCOSTCATEGORYDESC);
		sql += ");";
		return sql;
	}
	
	/**
	 * Every category, sorted by description, with only the two stored columns.
	 */
	public Cursor getAll() {
		String[] columns = new String[] {
				COLUMN_ID,
				COLUMN_SUREVEYDEFECTCOSTCATEGORYDESC
		};
		return mDB.query(TABLE_NAME, columns, null, null, null, null, COLUMN_SUREVEYDEFECTCOSTCATEGORYDESC + " asc");
	}

    /**
     * The subquery collects CostCategoryID from cost items whose SurveyDefectCostID equals costID.
     * For example, if costID 5 has items in categories 2, 2 and 9, then categories 2 and 9 come
     * back once each, because IN ignores the repeat. Categories with no items for that cost are
     * left out.
     */
    public Cursor getByCostID(int costID) {
        String sql = "";
        sql += String.format("select %s, %s ", COLUMN_ID, COLUMN_SUREVEYDEFECTCOSTCATEGORYDESC);
        sql += String.format("from %s ", TABLE_NAME);
        sql += String.format("where %s in ", COLUMN_ID);
        sql += String.format("(select %s from %s where %s = %d) ", SurveyDefectCostItem.COLUMN_COSTCATEGORYID, SurveyDefectCostItem.TABLE_NAME, SurveyDefectCostItem.COLUMN_SURVEYDEFECTCOSTID, costID);
        sql += String.format("order by %s", COLUMN_SUREVEYDEFECTCOSTCATEGORYDESC);
        return mDB.rawQuery(sql, null);
    }
	
	/**
	 * A failed delete is only logged.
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
