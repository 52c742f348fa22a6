/*
 * Keeps a local table of sites with name, address and a technician-job flag, and serves it as
 * cursors for listings and as lookups by id. Rows are inserted one at a time through create and
 * wiped with clearAll. getSyncList also reads the stored default site id so that site comes ahead
 * of the rest.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Site {

    //
    // Field names
    //
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SITENAME = "SiteName";
    public static final String COLUMN_ADDRESS = "Address";
    public static final String COLUMN_TECHNICIANJOB = "TechnicianJob";

    //
    // Database
    //

    public static final String TABLE_NAME = "Site";

    private SQLiteDatabase mDB;

    public Site(SQLiteDatabase db) {
        mDB = db;
    }

    public static String getTableCreateScript() {
        String script = "";

        script += String.format("create table %s (\n", TABLE_NAME);

        script += String.format("%s integer primary key not null,\n", COLUMN_ID);
        script += String.format("%s varchar(200) null,\n", COLUMN_SITENAME);
        script += String.format("%s varchar(600) null,\n", COLUMN_ADDRESS);
        script += String.format("%s integer null\n", COLUMN_TECHNICIANJOB);

        script += ");";

        return script;
    }

    /**
     * Builds a variant of the table with only _id and SiteName. The queries here that name Address
     * or TechnicianJob need the full table from getTableCreateScript.
     */
    public static String getTableCreateScriptV14()
    {
        String script = "";

        script += String.format("create table %s (\n",TABLE_NAME);
        script += String.format("%s integer primary key not null,\n", COLUMN_ID);
        script += String.format("%s varchar(200) null\n", COLUMN_SITENAME);
        script += ");";

        return script;
    }

    //
    // record operations
    //

    public Cursor getAll() {
        // Returns an open cursor, which the caller must close. It includes _id, the column
        // Android's CursorAdapter requires.
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_SITENAME, COLUMN_TECHNICIANJOB}, null, null, null, null, COLUMN_SITENAME + " asc");
    }

    /**
     * Same columns as getAll, but rows with TechnicianJob 1 come before rows with 0, and each
     * group is sorted by name.
     */
    public Cursor getSelectionList() {
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_SITENAME, COLUMN_TECHNICIANJOB}, null, null, null, null, COLUMN_TECHNICIANJOB + " desc, " + COLUMN_SITENAME + " asc");
    }

    /**
     * Lists the default site first, then every other site, by unioning two selects tagged Section
     * 1 and 2 and ordering by Section and then name. For example, with default id 7 and sites 3
     * Beta, 7 Zeta and 9 Alpha, the order is Zeta, Alpha, Beta. If no site has the default id (0
     * when unset), section 1 is empty and all sites come back sorted by name.
     */
    public Cursor getSyncList() {
        int defaultSite = Database.getInstance().setting().getInt("DefaultSiteID", 0);

        // Default site first, then all other sites
        String query = "";
        query += "select " + COLUMN_ID + ", " + COLUMN_SITENAME + ", 1 as Section ";
        query += "from " + TABLE_NAME + " ";
        query += String.format("where _id = %d ", defaultSite);
        query += "union all ";
        query += "select " + COLUMN_ID + ", " + COLUMN_SITENAME + ", 2 as Section ";
        query += "from " + TABLE_NAME + " ";
        query += String.format("where _id <> %d ", defaultSite);
        query += "order by Section asc, " + COLUMN_SITENAME + " asc";

        return mDB.rawQuery(query, null);
    }

    /**
     * Returns the name for ID, or an empty string when no site has that id.
     */
    public String getSiteName(int ID) {
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID, null, null, null, null, null);
        String name = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex(COLUMN_SITENAME));
            }

            cursor.close();
        }

        return name;
    }

    public String getAddress(int ID) {
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID, null, null, null, null, null);
        String address = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                address = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS));
            }

            cursor.close();
        }

        return address;
    }

    /**
     * Inserts a site with an explicit id and stores technicianJob as 1 or 0, which lets
     * getSelectionList's descending sort put flagged sites first. Returns the new row id, or -1
     * when the insert fails, such as on an existing _id.
     */
    public long create(int ID, String name, String address, boolean technicianJob) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, ID);
        values.put(COLUMN_SITENAME, name);
        values.put(COLUMN_ADDRESS, address);
        if (technicianJob) values.put(COLUMN_TECHNICIANJOB, 1);
        else values.put(COLUMN_TECHNICIANJOB, 0);

        return mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Deletes every site row. Any SQL error is logged under tag DB and swallowed, so callers get
     * no signal of failure.
     */
    public void clearAll() {
        try {
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }
}
