/*
 * Stores the possible answers for survey questions, each row tied to a question by
 * SurveyQuestionID and ordered by OrderIndex. createAnswer inserts or updates rows keyed by the
 * supplied _id. The getters return cursors, a description, or the id for a question and text pair.
 * clearUnused drops answers whose question no JobSurvey row references for a job with any
 * non-empty answer. The database handle comes from the caller and is shared by all methods.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class SurveyQuestionAnswer {
    public static final String TABLE_NAME = "SurveyQuestionAnswer";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_SURVEYQUESTIONID = "SurveyQuestionID";
    public static final String COLUMN_ANSWERDESC = "SurveyAnswerDesc";
    public static final String COLUMN_DEFECTREQUIRED = "DefectRequired";
    public static final String COLUMN_NEXTQUESTIONID = "NextQuestionID";
    public static final String COLUMN_ORDERINDEX = "OrderIndex";
    public static final String COLUMN_SERVICETYPEID = "ServiceTypeID";
    public static final String COLUMN_SUPPLIERID = "SupplierID";

    private SQLiteDatabase mDB;

    public SurveyQuestionAnswer(SQLiteDatabase db){
        mDB = db;
    }

    /**
     * Answer text is limited to varchar(50); DefectRequired, NextQuestionID, ServiceTypeID and
     * SupplierID are plain nullable integers with no foreign keys declared.
     */
    public static String getTableCreateScript(){
        String DATABASE_CREATE = "";

        DATABASE_CREATE += String.format("create table %s (\n", TABLE_NAME);
        DATABASE_CREATE += String.format("%s integer primary key,\n", COLUMN_ID);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_SURVEYQUESTIONID);
        DATABASE_CREATE += String.format("%s varchar(50) null,\n", COLUMN_ANSWERDESC);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_DEFECTREQUIRED);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_NEXTQUESTIONID);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_ORDERINDEX);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_SERVICETYPEID);
        DATABASE_CREATE += String.format("%s integer null\n", COLUMN_SUPPLIERID);
        DATABASE_CREATE += ");";

        return DATABASE_CREATE;
    }

    /**
     * Returns every answer of every question, id and text only, ordered by OrderIndex.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_ANSWERDESC}, null, null, null, null, COLUMN_ORDERINDEX + " asc");
    }

    /**
     * Returns one question's answers in OrderIndex order, including DefectRequired so the caller
     * can tell which answers need a defect; the caller closes the cursor.
     */
    public Cursor getByQuestion(int questionID) {
        return mDB.query(TABLE_NAME,
                new String[] {COLUMN_ID, COLUMN_ANSWERDESC, COLUMN_DEFECTREQUIRED},
                COLUMN_SURVEYQUESTIONID + "=" + questionID,
                null, null, null, COLUMN_ORDERINDEX + " asc");
    }

    /**
     * The cursor comes back moved to its first row and is empty when no answer has this id, which
     * createAnswer relies on.
     */
    public Cursor getQuestionAnswer(long rowID) throws SQLException {

        Cursor mCursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_ID + "=" + rowID, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns "" when no row has this id and the stored text otherwise; that text is itself null
     * when the column is null.
     */
    public String getAnswerDesc(long rowID) {
        String result = "";

        Cursor cursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_ID + "=" + rowID, null,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_ANSWERDESC));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Matches the exact text within one question and returns the first matching _id, or 0 when
     * nothing matches, so 0 doubles as the not-found value.
     */
    public int getAnswerID(long questionID, String answerDesc) {
        int result = 0;
        // the answer text is bound as an argument so quotes in it cannot alter the query
        Cursor cursor = mDB.query(true, TABLE_NAME, null,
                String.format("%s = ? and %s = %d", COLUMN_ANSWERDESC, COLUMN_SURVEYQUESTIONID, questionID),
                new String[] {String.valueOf(answerDesc)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Same upsert as in SurveyQuestion: _id must be in vals. An unknown id is inserted and the new
     * row id (or -1) is returned; a known id is updated and returned unchanged.
     */
    public long createAnswer(ContentValues vals){
        long rid = vals.getAsInteger(COLUMN_ID);
        Cursor cursor = getQuestionAnswer(rid);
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
     * Deletes every answer; errors are logged and swallowed.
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
     * Unlike the question table, this tests the row's SurveyQuestionID rather than its own id, so
     * all answers of a kept question stay together. A row whose SurveyQuestionID is null makes NOT
     * IN unknown and is kept.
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
