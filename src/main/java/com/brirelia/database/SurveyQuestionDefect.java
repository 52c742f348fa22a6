/*
 * Stores defect descriptions linked to survey questions through SurveyQuestionID, using a
 * caller-supplied database handle. createDefect inserts or updates rows by _id. Listings are
 * alphabetical by description. clearUnused prunes rows with the same JobSurvey rule that the
 * question and answer tables use.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class SurveyQuestionDefect {
    public static final String TABLE_NAME = "SurveyQuestionDefect";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_SURVEYQUESTIONID = "SurveyQuestionID";
    public static final String COLUMN_DEFECTDESC = "DefectDesc";

    private SQLiteDatabase mDB;

    public SurveyQuestionDefect(SQLiteDatabase db){
        mDB = db;
    }

    /**
     * Has three columns: the integer id key, the owning question id, and a description of up to
     * 500 characters.
     */
    public static String getTableCreateScript(){
        String DATABASE_CREATE = "";

        DATABASE_CREATE += String.format("create table %s (\n", TABLE_NAME);
        DATABASE_CREATE += String.format("%s integer primary key,\n", COLUMN_ID);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_SURVEYQUESTIONID);
        DATABASE_CREATE += String.format("%s varchar(500) null\n", COLUMN_DEFECTDESC);
        DATABASE_CREATE += ");";

        return DATABASE_CREATE;
    }

    /**
     * Sorts by description text rather than by an order column, so the list is alphabetical.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_DEFECTDESC}, null, null, null, null,
                COLUMN_DEFECTDESC + " asc");
    }

    /**
     * The cursor comes back already on its first row and is empty when the id is absent;
     * createDefect checks this through getCount.
     */
    public Cursor getSurveyDefect(long rowID) {

        Cursor mCursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_ID + "=" + rowID, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns one question's defects, alphabetical by description; the caller closes the cursor.
     */
    public Cursor getByQuestion(int questionID) {
        return mDB.query(TABLE_NAME,
                new String[] {COLUMN_ID, COLUMN_DEFECTDESC},
                COLUMN_SURVEYQUESTIONID + "=" + questionID,
                null, null, null, COLUMN_DEFECTDESC + " asc");
    }

    /**
     * _id must be in vals. An unknown id is inserted and the new row id (or -1) is returned;
     * otherwise the row is updated and the given id is returned.
     */
    public long createDefect(ContentValues vals){
        long rid = vals.getAsInteger(COLUMN_ID);
        Cursor cursor = getSurveyDefect(rid);
        boolean exists = false;
        if (cursor != null){
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        if (!exists){
            rid = mDB.insert(TABLE_NAME, null, vals);
        }
        else{
            mDB.update(TABLE_NAME, vals, COLUMN_ID + "=" + rid, null);
        }
        return rid;
    }

    /**
     * Failures are logged only; the caller cannot tell whether rows were removed.
     */
    public void clearAll(){
        try {
            String delQuery = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(delQuery);
        }
        catch (Exception e){
            Log.w("DB", e.toString());
        }
    }

    /**
     * A defect survives only if its SurveyQuestionID is listed in JobSurvey for a job with some
     * non-empty Answer. A null SurveyQuestionID makes NOT IN unknown, so such rows are kept.
     */
    public void clearUnused(){
        try {
            String delQuery = String.format("delete from %s where %s not in ", TABLE_NAME, COLUMN_SURVEYQUESTIONID);
            delQuery += String.format("(select %s from %s where JobID in (select JobID from %s where %s is not null and %s <> ''))",
                    SurveyQuestionAnswer.COLUMN_SURVEYQUESTIONID, "JobSurvey", "JobSurvey",
                    "Answer", "Answer");
            mDB.execSQL(delQuery);
        }
        catch (Exception e){
            Log.w("DB", e.toString());
        }
    }
}
