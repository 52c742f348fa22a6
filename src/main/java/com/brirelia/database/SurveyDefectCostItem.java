/*
 * Stores the cost items for survey defects in one SQLite table. Each item carries a cost id, a
 * category id, a text description and a decimal price. Items can be filtered by cost and,
 * optionally, category. Single items can be read as a formatted "price - description" label or as
 * a bare price. SurveyDefectCostCategory reads this table through its public column constants.
 */
package com.brirelia.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SurveyDefectCostItem {
	public static final String TABLE_NAME = "LU_SurveyDefectCostItem";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SURVEYDEFECTCOSTID = "SurveyDefectCostID";
	public static final String COLUMN_COSTCATEGORYID = "CostCategoryID";
	public static final String COLUMN_COSTITEMDESC = "CostItemDesc";
	public static final String COLUMN_COST = "Cost";
	
	private SQLiteDatabase mDB;
	
	public SurveyDefectCostItem(SQLiteDatabase db) {
		mDB = db;
	}
	
	public static String getTableCreateScript() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s integer null,\n", COLUMN_SURVEYDEFECTCOSTID);
        sql += String.format("%s integer null,\n", COLUMN_COSTCATEGORYID);
        sql += String.format("%s text null,\n", COLUMN_COSTITEMDESC);
        // In SQLite, decimal(18,2) gives the column numeric affinity, and the readers here fetch
        // it with getDouble.
        sql += String.format("%s decimal(18,2) null\n", COLUMN_COST);
        sql += ");";
		return sql;
	}
	
	public static String getTableCreateScriptV12() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
		sql += String.format("%s integer null,\n", COLUMN_SURVEYDEFECTCOSTID);
        sql += String.format("%s integer null,\n", COLUMN_COSTCATEGORYID);
        sql += String.format("%s text null,\n", COLUMN_COSTITEMDESC);
        sql += String.format("%s decimal(18,2) null\n", COLUMN_COST);
        sql += ");";
		return sql;
	}
	
	/**
	 * The selection always starts with the cost filter, so " and " is added whenever
	 * costCategoryID is above 0. Zero or a negative value means all categories, e.g. (4, 3) gives
	 * "SurveyDefectCostID = 4 and CostCategoryID = 3" while (4, 0) gives only the first part. The
	 * cursor comes back already on its first row.
	 */
	public Cursor getCost(int costID, int costCategoryID) throws SQLException {
		String selection = String.format("%s = %d", COLUMN_SURVEYDEFECTCOSTID, costID);
		if (costCategoryID > 0) {
			if (selection != "") selection += " and ";
			selection += String.format("%s = %d", COLUMN_COSTCATEGORYID, costCategoryID);
		}
		Cursor cur =
                mDB.query(true, TABLE_NAME, null,
                        selection, null,
                        null, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
	}

    /**
     * Matches on _id, not on SurveyDefectCostID, and returns "" when no row is found.
     * String.format uses the default locale, so a cost of 12.5 with text "Repair" becomes "12.50 -
     * Repair", or "12,50 - Repair" where the comma is the decimal separator.
     */
    public String getCostItemName(int costID) {
        Cursor cur =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + costID, null,
                        null, null, null, null);
        String costItem = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                costItem = String.format("%.2f - %s", cur.getDouble(cur.getColumnIndex(COLUMN_COST)), cur.getString(cur.getColumnIndex(COLUMN_COSTITEMDESC)));
            }
            cur.close();
        }
        return costItem;
    }

    /**
     * Looks the item up by _id and returns 0 when it is absent, so a missing item and a zero price
     * look the same.
     */
    public double getCostPrice(int costID) {
        Cursor cur =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + costID, null,
                        null, null, null, null);
        double costItem = 0;
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                costItem = cur.getDouble(cur.getColumnIndex(COLUMN_COST));
            }
            cur.close();
        }
        return costItem;
    }
	
	/**
	 * Errors are logged as warnings, never thrown.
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
