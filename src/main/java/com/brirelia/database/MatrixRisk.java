/*
 * Defines the risk levels of a matrix type, each with a description, a background colour, a font
 * colour and a job priority id, in an SQLite lookup table. The class itself offers only create
 * scripts and a full clear. MatrixGrid.getRisk reads the description and colour columns through
 * its join on this table's _id.
 */
package com.brirelia.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MatrixRisk {
    // Database table
    public static final String TABLE_NAME = "LU_MatrixRisk";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MATRIXTYPEID = "MatrixTypeID";
    public static final String COLUMN_MATRIXRISKDESC = "MatrixRiskDesc";
    public static final String COLUMN_BACKGROUNDCOLOR = "BackgroundColor";
    public static final String COLUMN_FONTCOLOR = "FontColor";
    public static final String COLUMN_JOBPRIORITYID = "JobPriorityID";

    /**
     * Set by the constructor; clearAll is its only user here.
     */
    private SQLiteDatabase mDB;

    public MatrixRisk(SQLiteDatabase db) {
        mDB = db;
    }

    // Database creation SQL statement
    public static String getTableCreateScript() {
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_MATRIXTYPEID);
        sql += String.format("%s varchar(50) null,\n", COLUMN_MATRIXRISKDESC);
        // Both colours are stored as integers, so a colour comes back as a number, not as text.
        sql += String.format("%s integer null,\n", COLUMN_BACKGROUNDCOLOR);
        sql += String.format("%s integer null,\n", COLUMN_FONTCOLOR);
        sql += String.format("%s integer null\n", COLUMN_JOBPRIORITYID);
        sql += ");";
        return sql;
    }

    /**
     * Produces the same text as getTableCreateScript.
     */
    public static String getTableCreateScriptV11() {
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_MATRIXTYPEID);
        sql += String.format("%s varchar(50) null,\n", COLUMN_MATRIXRISKDESC);
        sql += String.format("%s integer null,\n", COLUMN_BACKGROUNDCOLOR);
        sql += String.format("%s integer null,\n", COLUMN_FONTCOLOR);
        sql += String.format("%s integer null\n", COLUMN_JOBPRIORITYID);
        sql += ");";
        return sql;
    }

    /**
     * Deletes all rows, logging and swallowing any exception.
     */
    public void clearAll() {
        try {
            String sql = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }

}
