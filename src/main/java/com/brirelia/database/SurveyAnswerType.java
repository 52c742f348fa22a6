/*
 * Holds lookup rows for survey answer types in one SQLite table. Each row pairs a description with
 * a control type string and two flags saying whether a photo or a sketch goes with the answer.
 * Rows are created with caller-chosen ids and flags stored as 1 or 0. They can be read back as an
 * id/description list or one full row at a time.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SurveyAnswerType {
	/**
	 * These are the string values meant for the ControlType column. create stores whatever string
	 * it is given, without checking it against these values.
	 */
	public static final String CONTROLTYPE_NONE = "none";
	public static final String CONTROLTYPE_NUMBER = "number";
	public static final String CONTROLTYPE_RATING = "rating";
	public static final String CONTROLTYPE_LIST = "list";
	public static final String CONTROLTYPE_DATE = "date";
	public static final String CONTROLTYPE_DATETIME = "datetime";
	public static final String CONTROLTYPE_TIME = "time";
	public static final String CONTROLTYPE_DYNAMIC = "dynamic";
	public static final String CONTROLTYPE_TEXT = "text";
	public static final String TABLE_NAME = "LU_SurveyAnswerType";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ANSWERTYPEDESC = "SurveyAnswerTypeDesc";
	public static final String COLUMN_CONTROLTYPE = "ControlType";
	public static final String COLUMN_PHOTO = "Photo";
	public static final String COLUMN_SKETCH = "Sketch";
			
	private SQLiteDatabase mDB;
	
	public SurveyAnswerType(SQLiteDatabase db) {
		mDB = db;
	}
	
	/**
	 * Unlike the other tables, _id here is declared without "not null". Photo and Sketch are int
	 * columns holding 1 or 0.
	 */
	public static String getTableCreateScript() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer primary key,\n", COLUMN_ID);
		sql += String.format("%s varchar(50) null,\n", COLUMN_ANSWERTYPEDESC);
        sql += String.format("%s varchar(20) null,\n", COLUMN_CONTROLTYPE);
        sql += String.format("%s int null,\n", COLUMN_PHOTO);
        sql += String.format("%s int null\n", COLUMN_SKETCH);
        sql += ");";
		return sql;
	}
	
	/**
	 * Returns only _id and the description, sorted by description, for use in pick lists.
	 */
	public Cursor getAll() {
		String[] columns = new String[] {
				COLUMN_ID,
				COLUMN_ANSWERTYPEDESC,
		};
		return mDB.query(TABLE_NAME, columns, null, null, null, null, COLUMN_ANSWERTYPEDESC + " asc");
	}
	
	/**
	 * The cursor is already moved to its first row. If no row matches, moveToFirst fails and the
	 * cursor is empty, so callers should check getCount before reading and must close it.
	 */
	public Cursor getAnswerType(long surveyAnswerTypeID) throws SQLException
    {
        Cursor cur =
                mDB.query(true, TABLE_NAME, null,
                        COLUMN_ID + "=" + surveyAnswerTypeID, null,
                        null, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;

    }
	
	/**
	 * Each boolean is turned into an integer flag, e.g. photo=true, sketch=false stores Photo=1
	 * and Sketch=0. A duplicate _id makes insert return -1.
	 */
	public long create(int _id, String surveyAnswerTypeDesc, String controlType, boolean photo, boolean sketch) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_ID, _id);
		initialValues.put(COLUMN_ANSWERTYPEDESC, surveyAnswerTypeDesc);
		initialValues.put(COLUMN_CONTROLTYPE, controlType);
		if (photo) initialValues.put(COLUMN_PHOTO, 1);
		else initialValues.put(COLUMN_PHOTO, 0);
		if (sketch) initialValues.put(COLUMN_SKETCH, 1);
		else initialValues.put(COLUMN_SKETCH, 0);
		return mDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Any exception is logged and ignored.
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
