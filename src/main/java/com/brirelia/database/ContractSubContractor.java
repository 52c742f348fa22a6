/*
 * Stores links between contracts and subcontractor companies in one SQLite table, through an
 * instance bound to a caller-supplied database. Static methods give the create-table SQL,
 * createFromContentValue upserts a link by _id, and delete and clearAll remove rows.
 * getRecordVersion reports the highest RecordVersion. getContractorListByContractID reads the
 * links of one contract joined to the Company table to list subcontractor names.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ContractSubContractor {

    private SQLiteDatabase mDB;
    public static final String TABLE_NAME = "ContractSubContractor";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTRACTID = "ContractID";
    public static final String COLUMN_SUBCONTRACTORID = "SubContractorID";
    public static final String COLUMN_RECORDVERSION = "RecordVersion";

    public ContractSubContractor(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript() {
        String createTable;

        createTable = String.format("create table %s (\n", TABLE_NAME);
        createTable += String.format("%s integer primary key not null,\n", COLUMN_ID);
        createTable += String.format("%s integer null,\n", COLUMN_CONTRACTID);
        createTable += String.format("%s integer null,\n", COLUMN_SUBCONTRACTORID);

        createTable += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        createTable += ");";

        return createTable;
    }

    public static String getTableCreateScriptV24() {
        String createTable;

        createTable = String.format("create table %s (\n", TABLE_NAME);
        createTable += String.format("%s integer primary key not null,\n", COLUMN_ID);
        createTable += String.format("%s integer null,\n", COLUMN_CONTRACTID);
        createTable += String.format("%s integer null,\n", COLUMN_SUBCONTRACTORID);
        createTable += String.format("%s integer null\n", COLUMN_RECORDVERSION);
        createTable += ");";

        return createTable;
    }

    /**
     * This is an inner join, so links whose SubContractorID matches no Company row are dropped,
     * and distinct collapses a company linked twice to the same contract. For contractID 12 the
     * filter is ContractSubContractor.ContractID = 12, and rows come back sorted by CompanyName.
     * The caller must close the cursor.
     */
    public Cursor getContractorListByContractID(int contractID) {
        // join ContractSubContractor and Company
        String selectQuery = "select distinct Company._id, Company.CompanyName ";
        selectQuery += "from ContractSubContractor join Company on Company._id = ContractSubContractor.SubContractorID ";
        selectQuery += String.format("where ContractSubContractor.ContractID = %d ", contractID);
        selectQuery += "order by CompanyName  asc";

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Returns 0 when the table is empty or all versions are NULL, since max() then yields a single
     * NULL row.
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

    /**
     * Requires an integer _id in values. Returns the insert row id, which equals _id because _id
     * is the integer primary key, or -1 if the insert fails. On update it returns the supplied
     * _id.
     */
    public long createFromContentValue(ContentValues values) {
        long result = values.getAsInteger(COLUMN_ID);
        boolean exists = false;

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
            // Errors are logged under tag DB and swallowed.
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        }
        catch (Exception e) {
            Log.w("DB", e.toString());
        }
    }

    /**
     * Returns true when at least one row with this _id was removed; an unknown id gives false.
     */
    public boolean delete(long id) {
        return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + id, null) > 0;
    }




}
