/*
 * Keeps job survey photo records in the JobSurveyPhoto table, with each row tying a picture path
 * to a survey and optionally to a defect. The _id column holds the survey ID and is not a primary
 * key, so many rows share it. A photo whose JobSurveyDefectID is null belongs to the survey itself
 * rather than to a defect. Lookups return open cursors, counts or existence flags, and the other
 * methods insert, re-key, flag for upload or delete rows by survey, defect or path.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class JobSurveyPhoto {
    public static final String TABLE_NAME = "JobSurveyPhoto";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOBSURVEYDEFECTID = "JobSurveyDefectID";
    public static final String COLUMN_PICTUREPATH = "PicturePath";
    public static final String COLUMN_NEW = "New";
    public static final String COLUMN_UPLOAD = "Upload";

    private SQLiteDatabase mDB;

    public JobSurveyPhoto(SQLiteDatabase db) {
        mDB = db;
	}

    // Database creation sql statement
    public static String getTableCreateScript() {
        String sql = String.format("create table %s (\n", TABLE_NAME);
        // No key or uniqueness here: _id repeats the survey ID across that survey's photos, and
        // the same survey and path can be inserted twice unless checkSurveyPhotoExists or
        // checkExists is called first.
        sql += String.format("%s integer,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBSURVEYDEFECTID);
        sql += String.format("%s text null,\n", COLUMN_PICTUREPATH);
        sql += String.format("%s integer null,\n", COLUMN_NEW);
        sql += String.format("%s integer null\n", COLUMN_UPLOAD);
        sql += ");";
        return sql;
    }

    /**
     * Returns only _id and PicturePath for every row, unsorted and not moved to the first row.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_PICTUREPATH },
                null, null, null, null, null);
    }
    public Cursor getBySurvey(int id) throws SQLException {
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getPhotoWithNoDefect(long id) throws SQLException {
        // Survey photos with no defect link; the caller closes the cursor.
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id + " and " + COLUMN_JOBSURVEYDEFECTID + " is null",
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getDefectPhoto(long id) throws SQLException {
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_JOBSURVEYDEFECTID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Counts the photos of survey id that are linked to any defect; photos with a null
     * JobSurveyDefectID are not counted.
     */
    public int getTotalDefectPhoto(int id) {
        int total = 0;
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id + " and " + COLUMN_JOBSURVEYDEFECTID + " is not null",
                null, null, null, null, null);
        if (cursor != null) {
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    public boolean checkSurveyPhotoExists(int id, String path) {
        boolean exists = false;
        // The path is bound as an argument rather than pasted into the SQL, so quotes in it need
        // no escaping. String.valueOf turns a null path into the text null, which never matches a
        // SQL NULL column.
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id + " and " + COLUMN_PICTUREPATH + "=?",
                new String[] { String.valueOf(path) }, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    public boolean checkExists(int id, int defectid, String path) {
        boolean exists = false;
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_JOBSURVEYDEFECTID + "=" + defectid + " and " + COLUMN_ID + "=" + id + " and " + COLUMN_PICTUREPATH + "=?",
                new String[] { String.valueOf(path) }, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * New and Upload both receive _new, so one flag sets both columns; setUpload later raises
     * Upload to 1 on its own.
     */
    public long create(int id, String path, int _new) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_PICTUREPATH, path);
        values.put(COLUMN_NEW, _new);
        values.put(COLUMN_UPLOAD, _new);
        return mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Re-keys every photo of survey id to currentSurveyID in one statement.
     */
    public void updateJobSurveyID(int id, int currentSurveyID) {
        String sql = String.format("update %s ", TABLE_NAME);
        sql += String.format("set %s = %d ", COLUMN_ID, currentSurveyID);
        sql += String.format("where %s = %d ", COLUMN_ID, id);
        mDB.execSQL(sql);
    }

    public long createDefectPhoto(int id, long defectid, String path, int _new) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        // A defectid of 0 or below leaves the column null. This files the photo as a plain survey
        // photo, which getPhotoWithNoDefect and clearPhotoWithNoDefect then include.
        if (defectid > 0)
            values.put(COLUMN_JOBSURVEYDEFECTID, defectid);
        values.put(COLUMN_PICTUREPATH, path);
        values.put(COLUMN_NEW, _new);
        values.put(COLUMN_UPLOAD, _new);
        return mDB.insert(TABLE_NAME, null, values);
    }

    public void clearPhotoWithNoDefect(int id) {
        try {
            String sql = String.format("delete from %s where %s = %d and %s is null", TABLE_NAME, COLUMN_ID, id, COLUMN_JOBSURVEYDEFECTID);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }

    /**
     * Deletes by defect link only, across all surveys; JobSurveyDefect.deleteDefect calls this
     * before removing the defect row.
     */
    public void clearPhotoWithDefect(int id) {
        try {
            String sql = String.format("delete from %s where %s = %d", TABLE_NAME, COLUMN_JOBSURVEYDEFECTID, id);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }

    /**
     * Marks every row with this path as uploaded; true when at least one row matched.
     */
    public boolean setUpload(String csvpath) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UPLOAD, 1);
        return mDB.update(TABLE_NAME, values, COLUMN_PICTUREPATH + "=?", new String[] { String.valueOf(csvpath) }) > 0;
    }

    public void deleteByPath(String csvpath) {
        // Removes all rows with this path. Unlike the clear methods it has no try block, so a
        // database error reaches the caller.
        mDB.delete(TABLE_NAME, COLUMN_PICTUREPATH + "=?", new String[] { String.valueOf(csvpath) });
    }

    public void clearAll() {
        try {
            String sql = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }
}
