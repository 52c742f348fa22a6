/*
 * Stores survey questions in a SQLite table, using a database handle passed in by the caller for
 * every query. getTableCreateScript supplies the schema, createQuestion inserts or updates rows
 * keyed by the supplied _id, and the getters return cursors or booleans read from that table. The
 * three type checks join to LU_SurveyAnswerType to read a question's ControlType. clearUnused
 * prunes questions that no JobSurvey row references for a job with any non-empty answer.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class SurveyQuestion {
    public static final String TABLE_NAME = "SurveyQuestion";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_QUESTION = "Question";
    public static final String COLUMN_ANSWERTYPEID = "AnswerTypeID";
    public static final String COLUMN_MAXVALUE = "MaxValue";
    public static final String COLUMN_REFERENCENO = "ReferenceNo";
    public static final String COLUMN_ORDERINDEX = "OrderIndex";
    public static final String COLUMN_QUESTIONLEVEL = "QuestionLevel";
    public static final String COLUMN_ORDERINDEXSTR = "OrderIndexStr";
    public static final String COLUMN_PARENTID = "ParentID";
    public static final String COLUMN_EXPLANATION = "Explanation";

    /**
     * Handle shared by every method; this class never opens or closes it, so its owner must keep
     * it open while the object is in use.
     */
    private SQLiteDatabase mDB;

    public SurveyQuestion(SQLiteDatabase db){
        mDB = db;
    }

    /**
     * Builds the create statement one column per line; only _id is the key, and every other column
     * accepts null.
     */
    public static String getTableCreateScript(){
        String DATABASE_CREATE = "";

        DATABASE_CREATE += String.format("create table %s (\n", TABLE_NAME);
        DATABASE_CREATE += String.format("%s integer primary key,\n", COLUMN_ID);
        DATABASE_CREATE += String.format("%s varchar(8000) null,\n", COLUMN_QUESTION);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_ANSWERTYPEID);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_MAXVALUE);
        DATABASE_CREATE += String.format("%s varchar(20) null,\n", COLUMN_REFERENCENO);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_ORDERINDEX);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_QUESTIONLEVEL);
        DATABASE_CREATE += String.format("%s varchar(1000),\n", COLUMN_ORDERINDEXSTR);
        DATABASE_CREATE += String.format("%s integer null,\n", COLUMN_PARENTID);
        DATABASE_CREATE += String.format("%s text null\n", COLUMN_EXPLANATION);
        DATABASE_CREATE += ");";

        return DATABASE_CREATE;
    }

    /**
     * Returns only id, reference number and text, sorted by OrderIndex so questions come back in
     * display order; the caller closes the cursor.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_REFERENCENO, COLUMN_QUESTION}, null, null, null, null,
                COLUMN_ORDERINDEX + " asc");
    }

    /**
     * The id is concatenated into the selection and the cursor comes back already on its first
     * row. When no row matches, the cursor is empty, which createQuestion reads as the question
     * not being present.
     */
    public Cursor getQuestion(long rowID) throws SQLException {

        Cursor mCursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_ID + "=" + rowID, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Works like getQuestion but matches on ParentID, so the cursor may hold several child rows
     * and is positioned on the first of them.
     */
    public Cursor getChildQuestion(long parentID) throws SQLException {

        Cursor mCursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_PARENTID + "=" + parentID, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Joins the question to its answer type and returns true only when ControlType equals "list",
     * ignoring case. A missing question or an unmatched AnswerTypeID yields no row and so false.
     */
    public boolean isQuestionListType(long questionID){
        boolean result = false;
        String SQL = "";
        SQL += "select LU_SurveyAnswerType.ControlType ";
        SQL += "from SurveyQuestion ";
        SQL += "join LU_SurveyAnswerType on LU_SurveyAnswerType._id = SurveyQuestion.AnswerTypeID ";
        SQL += String.format("where SurveyQuestion._id = %d ", questionID);

        Cursor cursor = this.mDB.rawQuery(SQL, null);
        if (cursor != null){
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String controlType = cursor.getString(cursor.getColumnIndex("ControlType"));
                if (controlType.compareToIgnoreCase("list") == 0){
                    result = true;
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Uses the same join as isQuestionListType, but is true only for ControlType "dynamic",
     * ignoring case.
     */
    public boolean isQuestionDynamicType(long questionID){
        boolean result = false;
        String SQL = "";
        SQL += "select LU_SurveyAnswerType.ControlType ";
        SQL += "from SurveyQuestion ";
        SQL += "join LU_SurveyAnswerType on LU_SurveyAnswerType._id = SurveyQuestion.AnswerTypeID ";
        SQL += String.format("where SurveyQuestion._id = %d ", questionID);

        Cursor cursor = this.mDB.rawQuery(SQL, null);
        if (cursor != null){
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String controlType = cursor.getString(cursor.getColumnIndex("ControlType"));
                if (controlType.compareToIgnoreCase("dynamic") == 0){
                    result = true;
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Checks the parent's answer type: C is the question and P is its parent through ParentID. The
     * inner join on P.AnswerTypeID drops the row when there is no parent, so a top-level question
     * returns false.
     */
    public boolean isParentQuestionDynamicType(long questionID){
        boolean result = false;
        String SQL = "";
        SQL += "select LU_SurveyAnswerType.ControlType ";
        SQL += "from SurveyQuestion as C left outer join SurveyQuestion as P on P._id = C.ParentID ";
        SQL += "join LU_SurveyAnswerType on LU_SurveyAnswerType._id = P.AnswerTypeID ";
        SQL += String.format("where C._id = %d ", questionID);

        Cursor cursor = this.mDB.rawQuery(SQL, null);
        if (cursor != null){
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String controlType = cursor.getString(cursor.getColumnIndex("ControlType"));
                if (controlType.compareToIgnoreCase("dynamic") == 0){
                    result = true;
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Upsert by id: vals must carry _id, because getAsInteger returns null when it is absent and
     * unboxing that null throws. A new id is inserted and insert's row id is returned (-1 on
     * failure); an existing id is updated in place and the given id is returned.
     */
    public long createQuestion(ContentValues vals){
        long rid = vals.getAsInteger(COLUMN_ID);
        Cursor cursor = getQuestion(rid);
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
     * Removes every question; a failure is only logged, so callers get no signal.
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
     * Keeps only questions whose _id appears as SurveyQuestionID in JobSurvey rows for jobs that
     * have at least one non-null, non-empty Answer. For example, if job 7 has one answered row,
     * every question id listed for job 7 survives, unanswered ones included; a job with no
     * answered rows protects none of its questions.
     */
    public void clearUnused(){
        try {
            String delQuery = String.format("delete from %s where %s not in ", TABLE_NAME, COLUMN_ID);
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
