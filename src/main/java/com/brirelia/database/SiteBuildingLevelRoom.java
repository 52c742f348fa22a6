/*
 * Keeps the rooms of each building level in one SQLite table, linked to their level through
 * SiteBuildingLevelID. Rooms are inserted with ids chosen by the caller. They can be listed in
 * full or for one level, always as _id plus RoomDesc sorted by description, or looked up one at a
 * time to get a room name.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SiteBuildingLevelRoom {
	public static final String TABLE_NAME = "SiteBuildingLevelRoom";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SITEBUILDINGLEVELID = "SiteBuildingLevelID";
	public static final String COLUMN_ROOMDESC = "RoomDesc";
			
	private SQLiteDatabase mDB;
	
	public SiteBuildingLevelRoom(SQLiteDatabase db) {
		mDB = db;
	}
	
	public static String getTableCreateScript() {
		String sql = "";
		sql += String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key not null,\n", COLUMN_ID);
        sql += String.format("%s integer not null,\n", COLUMN_SITEBUILDINGLEVELID);
        sql += String.format("%s varchar(100) null\n", COLUMN_ROOMDESC);
        sql += ");";
		return sql;
	}
	

    /**
     * Returns rooms of every level in one list, sorted by RoomDesc only. The caller closes the
     * cursor.
     */
    public Cursor getAll() {
        String[] columns = new String[] {
                COLUMN_ID,
                COLUMN_ROOMDESC,
        };
        return mDB.query(TABLE_NAME, columns, null, null, null, null, COLUMN_ROOMDESC + " asc");
    }

    /**
     * levelID is concatenated into the where clause. A level with no rooms gives an empty cursor,
     * not null.
     */
    public Cursor getByLevel(int levelID) {
        String[] columns = new String[]{
                COLUMN_ID,
                COLUMN_ROOMDESC,
        };
        return mDB.query(TABLE_NAME, columns, COLUMN_SITEBUILDINGLEVELID + "=" + levelID, null, null, null, COLUMN_ROOMDESC + " asc");
    }

    /**
     * Falls back to "" when the id is not found or its RoomDesc is NULL, so callers cannot tell
     * those two cases apart.
     */
    public String getRoomName(int roomID) {
        Cursor cur = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + roomID, null, null, null, null, null);
        String roomDesc = "";
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                if (!cur.isNull(cur.getColumnIndex(COLUMN_ROOMDESC)))
                    roomDesc = cur.getString(cur.getColumnIndex(COLUMN_ROOMDESC));
            }
            cur.close();
        }
        return roomDesc;
    }

    /**
     * roomID becomes the primary key. A repeat id makes insert return -1 and keeps the existing
     * row unchanged.
     */
    public long create(int roomID, int levelID, String roomDesc) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_ID, roomID);
        initialValues.put(COLUMN_SITEBUILDINGLEVELID, levelID);
        initialValues.put(COLUMN_ROOMDESC, roomDesc);
        return mDB.insert(TABLE_NAME, null, initialValues);
    }

    /**
     * Errors are only written to the log.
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
