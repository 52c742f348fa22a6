/*
 * Maps each cell of a risk matrix, given by a matrix type, a probability id and a consequence id,
 * to a MatrixRisk row through MatrixRiskID. getRisk joins the two tables to return a cell's risk
 * description and colours, and getMatrixGrid fetches one cell by id. Both query methods return
 * open cursors that the caller closes; all work uses the SQLiteDatabase given to the constructor.
 */
package com.brirelia.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MatrixGrid {
    // Database table
    public static final String TABLE_NAME = "LU_MatrixGrid";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MATRIXTYPEID = "MatrixTypeID";
    public static final String COLUMN_PROBABILITYID = "ProbabilityID";
    public static final String COLUMN_CONSEQUENCEID = "ConsequencID";
    public static final String COLUMN_MATRIXRISKID = "MatrixRiskID";

    private SQLiteDatabase mDB;

    public MatrixGrid(SQLiteDatabase db) {
        mDB = db;
    }

    // Database creation SQL statement
    public static String getTableCreateScript() {
        // Every column is a nullable integer except the _id primary key.
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_MATRIXTYPEID);
        sql += String.format("%s integer null,\n", COLUMN_PROBABILITYID);
        sql += String.format("%s integer null,\n", COLUMN_CONSEQUENCEID);
        sql += String.format("%s integer null\n", COLUMN_MATRIXRISKID);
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
        sql += String.format("%s integer null,\n", COLUMN_PROBABILITYID);
        sql += String.format("%s integer null,\n", COLUMN_CONSEQUENCEID);
        sql += String.format("%s integer null\n", COLUMN_MATRIXRISKID);
        sql += ");";
        return sql;
    }

    public Cursor getMatrixGrid(int id) {
        // The cursor holds at most one row, because _id is the primary key.
        String filter = COLUMN_ID + "=" + id;
        Cursor cur;
        cur = mDB.query(TABLE_NAME, null, filter, null, null, null, null);

        return cur;
    }

    public Cursor getRisk(int matrixTypeID, int probabilityID, int consequenceID) {
        // Column names come from MatrixRisk's constants, so the join follows that class's schema.
        // Naming only three MatrixRisk columns keeps a second _id or MatrixTypeID out of the
        // result. For example, type 2, probability 3 and consequence 4 end in "where
        // LU_MatrixGrid.MatrixTypeID = 2 and LU_MatrixGrid.ProbabilityID = 3 and
        // LU_MatrixGrid.ConsequencID = 4".
        String sql = String.format("select %s.*, %s.%s, %s.%s, %s.%s ",
                MatrixGrid.TABLE_NAME,
                MatrixRisk.TABLE_NAME,
                MatrixRisk.COLUMN_MATRIXRISKDESC,
                MatrixRisk.TABLE_NAME, MatrixRisk.COLUMN_BACKGROUNDCOLOR,
                MatrixRisk.TABLE_NAME, MatrixRisk.COLUMN_FONTCOLOR);
        // This is an inner join, so a cell whose MatrixRiskID is null or matches no MatrixRisk row
        // returns nothing, the same as a missing cell.
        sql += String.format("from %s join %s on %s.%s = %s.%s ",
                MatrixGrid.TABLE_NAME, MatrixRisk.TABLE_NAME,
                MatrixGrid.TABLE_NAME, MatrixGrid.COLUMN_MATRIXRISKID,
                MatrixRisk.TABLE_NAME, MatrixRisk.COLUMN_ID);
        sql += String.format("where %s.%s = %d ",
                MatrixGrid.TABLE_NAME, MatrixGrid.COLUMN_MATRIXTYPEID, matrixTypeID);
        sql += String.format("and %s.%s = %d ",
                MatrixGrid.TABLE_NAME, MatrixGrid.COLUMN_PROBABILITYID, probabilityID);
        sql += String.format("and %s.%s = %d ",
                MatrixGrid.TABLE_NAME, MatrixGrid.COLUMN_CONSEQUENCEID, consequenceID);

        return mDB.rawQuery(sql, null);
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
