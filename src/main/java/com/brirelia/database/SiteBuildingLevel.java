/*
 * Keeps the levels of each site building in one SQLite table and reads them back as cursors or as
 * plain level names. Rows are inserted with caller-chosen ids and a parent building id. The read
 * methods select only _id and LevelDesc, sorted by description, so they can feed lists directly.
 * One query joins the SiteBuilding table to build a combined building-and-level caption. The
 * database handle comes from the caller and is shared with the other table classes.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SiteBuildingLevel {
    public static final String TABLE_NAME = "SiteBuildingLevel";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SITEBUILDINGID = "SiteBuildingID";
    public static final String COLUMN_LEVELDESC = "LevelDesc";

    private SQLiteDatabase mDB;

    public SiteBuildingLevel(SQLiteDatabase db) {
        mDB = db;
    }

    public static String getTableCreateScript() {
        String sql = "";
        sql += String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer not null,\n", COLUMN_SITEBUILDINGID);
        sql += String.format("%s varchar(100) null\n", COLUMN_LEVELDESC);
        sql += ");";
        return sql;
    }

    /**
     * Levels from every building come back in one list, ordered only by LevelDesc, so equal names
     * from different buildings end up side by side.
     */
    public Cursor getAll() {
        String[] columns = new String[]{
                COLUMN_ID,
                COLUMN_LEVELDESC,
        };
        return mDB.query(TABLE_NAME, columns, null, null, null, null, COLUMN_LEVELDESC + " asc");
    }

    /**
     * This is an inner join, so a level whose SiteBuildingID has no matching SiteBuilding row is
     * left out. The caption joins the two texts, e.g. BuildingName "North" and LevelDesc "Level 2"
     * give "North - Level 2". If either text is NULL, the || operator makes the whole caption
     * NULL.
     */
    public Cursor getAllIncludeBuilding() {
        String sql = "";
        sql += String.format("select SiteBuildingLevel.%s, SiteBuilding.%s || ' - ' || SiteBuildingLevel.%s as Caption ", COLUMN_ID, "BuildingName", COLUMN_LEVELDESC);
        sql += "from SiteBuildingLevel join SiteBuilding on SiteBuilding._id = SiteBuildingLevel.SiteBuildingID ";
        sql += String.format("order by SiteBuilding.%s, SiteBuildingLevel.%s ", "BuildingName", COLUMN_LEVELDESC);
        return mDB.rawQuery(sql, null);
    }

    public Cursor getByBuilding(int buildingID) {
        String[] columns = new String[]{
                COLUMN_ID,
                COLUMN_LEVELDESC,
        };
        return mDB.query(TABLE_NAME, columns, COLUMN_SITEBUILDINGID + "=" + buildingID, null, null, null, COLUMN_LEVELDESC + " asc");
    }

    /**
     * Returns "" when no row has this _id or when its LevelDesc is NULL. The cursor is closed
     * before the method returns in both cases.
     */
    public String getLevelName(int levelID) {
        Cursor cur = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + levelID, null, null, null, null, null);
        String levelDesc = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                if (!cur.isNull(cur.getColumnIndex(COLUMN_LEVELDESC)))
                    levelDesc = cur.getString(cur.getColumnIndex(COLUMN_LEVELDESC));
            }
            cur.close();
        }
        return levelDesc;
    }

    /**
     * The caller supplies the primary key. Inserting an id that already exists fails, and insert
     * then returns -1 instead of a row id.
     */
    public long create(int levelID, int buildingID, String levelDesc) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_ID, levelID);
        initialValues.put(COLUMN_SITEBUILDINGID, buildingID);
        initialValues.put(COLUMN_LEVELDESC, levelDesc);
        return mDB.insert(TABLE_NAME, null, initialValues);
    }


    /**
     * Exceptions are logged and swallowed, so a failed delete leaves the old rows in place with no
     * signal to the caller.
     */
    public void clearAll() {
        try {
            String sql = "";
            sql += String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }
}
