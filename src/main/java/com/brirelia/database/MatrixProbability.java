/*
 * Holds the probability rows of risk matrices in an SQLite lookup table, each tied to a matrix
 * type and placed by OrderIndex. It offers a per-type query, create scripts and a full clear, all
 * against the SQLiteDatabase passed to the constructor.
 */
package com.brirelia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MatrixProbability {
    // Database table
    public static final String TABLE_NAME = "LU_MatrixProbability";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MATRIXTYPEID = "MatrixTypeID";
    public static final String COLUMN_PROBABILITYDESC = "ProbabilityDesc";
    public static final String COLUMN_ORDERINDEX = "OrderIndex";

    private SQLiteDatabase mDB;

    public MatrixProbability(SQLiteDatabase db) {
        mDB = db;
    }

    public Cursor getByMatrixType(int matrixTypeID) {
        // Returns all columns for one matrix type in ascending OrderIndex, or an empty cursor for
        // an unknown type. The caller closes the cursor.
        String filter = COLUMN_MATRIXTYPEID + "=" + matrixTypeID;
        String order = COLUMN_ORDERINDEX + " asc";

        Cursor cur;
        cur = mDB.query(TABLE_NAME, null, filter, null, null, null, order);

        return cur;
    }

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // _id is integer primary key and so is the rowid. ProbabilityDesc is declared varchar(50),
        // though SQLite does not enforce that length.
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_MATRIXTYPEID);
        sql += String.format("%s varchar(50) null,\n", COLUMN_PROBABILITYDESC);
        sql += String.format("%s integer null\n", COLUMN_ORDERINDEX);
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
        sql += String.format("%s varchar(50) null,\n", COLUMN_PROBABILITYDESC);
        sql += String.format("%s integer null\n", COLUMN_ORDERINDEX);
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
