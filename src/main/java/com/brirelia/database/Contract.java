/*
 * Wraps one SQLite table of contracts: static methods build its create-table SQL, and an instance
 * bound to an open database reads and writes rows. Rows arrive as ContentValues and are upserted
 * by _id. getRecordVersion reports the highest RecordVersion stored, the two list queries return
 * cursors over contracts whose SalesContract is 0, and clearAll empties the table. All instance
 * methods use the database passed to the constructor, which must stay open while they run.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Contract {
    /**
     * Database handle supplied by the caller; nothing in this class opens or closes it.
     */
    private SQLiteDatabase mDB;
    public static final String TABLE_NAME = "Contract";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTRACTDESC = "ContractDesc";
    public static final String COLUMN_COMPANYID = "CompanyID";
    public static final String COLUMN_SITEID = "SiteID";
    public static final String COLUMN_SALESCONTRACT = "SalesContract";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    public Contract(SQLiteDatabase database) {
        mDB = database;
    }

    /**
     * _id is declared integer primary key, so in SQLite it aliases the rowid and an insert's
     * returned row id equals the stored _id.
     */
    public static String getTableCreateScript() {
        String createTable;

        createTable = String.format("create table %s (\n", TABLE_NAME);
        createTable += String.format("%s integer primary key not null,\n", COLUMN_ID);
        createTable += String.format("%s varchar(50) null,\n", COLUMN_CONTRACTDESC);
        createTable += String.format("%s integer null,\n", COLUMN_COMPANYID);
        createTable += String.format("%s integer null,\n", COLUMN_SITEID);
        createTable += String.format("%s integer null,\n", COLUMN_SALESCONTRACT);
        createTable += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        createTable += ");";

        return createTable;
    }

    /**
     * Builds exactly the same statement text as getTableCreateScript.
     */
    public static String getTableCreateScriptV22() {
        String createTable;

        createTable = String.format("create table %s (\n", TABLE_NAME);
        createTable += String.format("%s integer primary key not null,\n", COLUMN_ID);
        createTable += String.format("%s varchar(50) null,\n", COLUMN_CONTRACTDESC);
        createTable += String.format("%s integer null,\n", COLUMN_COMPANYID);
        createTable += String.format("%s integer null,\n", COLUMN_SITEID);
        createTable += String.format("%s integer null,\n", COLUMN_SALESCONTRACT);
        createTable += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        createTable += ");";

        return createTable;
    }

    /**
     * max() over the whole table always yields one row. On an empty table, or when every
     * RecordVersion is NULL, that row holds NULL, which the isNull check turns into 0. For stored
     * versions 3 and 7 the result is 7.
     */
    public int getRecordVersion() {
        int result = 0;
        String selectQuery;

        selectQuery = String.format("select max(%s) as Version from %s", COLUMN_RECORDVERSION, TABLE_NAME);
        Cursor cur = mDB.rawQuery(selectQuery, null);

        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                if (!cur.isNull(cur.getColumnIndex("Version")))
                    result = cur.getInt(cur.getColumnIndex("Version"));
            }
            cur.close();
        }

        return result;
    }

    public Cursor getPurchaseContractList() {
        // Rows whose SalesContract is NULL are excluded, because NULL = 0 is not true in SQL. The
        // returned cursor is open and the caller must close it.
        String where = String.format("%s = 0", COLUMN_SALESCONTRACT);
        return mDB.query(TABLE_NAME, new String[]
                {COLUMN_ID, COLUMN_CONTRACTDESC}
                , where, null, null, null, null, null);
    }

    public Cursor getByCompany(int companyID) {
        // For companyID 5 the filter reads SalesContract = 0 and CompanyID = 5.
        String where = String.format("%s = 0 and %s = %d", COLUMN_SALESCONTRACT, COLUMN_COMPANYID, companyID);
        return mDB.query(TABLE_NAME, new String[]
                {COLUMN_ID, COLUMN_CONTRACTDESC}
                , where, null, null, null, null, null);
    }

    /**
     * Upsert keyed on _id: values must carry an integer _id, because unboxing a missing one throws
     * NullPointerException. A new row returns SQLiteDatabase.insert's row id, or -1 on failure. An
     * existing row is updated in place and the given _id is returned.
     */
    public long createFromContentValue(ContentValues values) {
        long result = values.getAsInteger(COLUMN_ID);
        boolean exists = false;

        // Only the row count matters here, and the cursor is closed before any write.
        Cursor cur = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + result, null, null, null, null, null);
        if (null != cur) {
            if (cur.getCount() > 0) {
                exists = true;
            }
            cur.close();
        }

        if (!exists) {
            result = mDB.insert(TABLE_NAME, null, values);
        } else mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + result, null);

        return result;
    }

    public void clearAll(){
        try {
            // Deletes every row but keeps the table. Any failure is logged under tag DB and
            // swallowed, so callers get no signal.
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        }
        catch (Exception e) {
            Log.w("DB", e.toString());
        }
    }
}
