/*
 * Holds the consequence rows of risk matrices in an SQLite lookup table, each tied to a matrix
 * type and placed by OrderIndex. It offers create scripts, a per-type query and a full clear
 * against the SQLiteDatabase passed to the constructor.
 */
package com.brirelia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MatrixConsequence {
    // Database table
    public static final String TABLE_NAME = "LU_MatrixConsequence";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MATRIXTYPEID = "MatrixTypeID";
    public static final String COLUMN_CONSEQUENCEDESC = "ConsequenceDesc";
    public static final String COLUMN_ORDERINDEX = "OrderIndex";

    private SQLiteDatabase mDB;

    public MatrixConsequence(SQLiteDatabase db) {
        mDB = db;
    }

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // _id is integer primary key, so it is the rowid. OrderIndex gives the display order that
        // getByMatrixType sorts on.
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_MATRIXTYPEID);
        sql += String.format("%s varchar(50) null,\n", COLUMN_CONSEQUENCEDESC);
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
        sql += String.format("%s varchar(50) null,\n", COLUMN_CONSEQUENCEDESC);
        sql += String.format("%s integer null\n", COLUMN_ORDERINDEX);
        sql += ");";
        return sql;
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
