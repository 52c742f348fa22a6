/*
 * Stores job comments in SQLite: it builds the table script, lists and looks up rows, and inserts
 * comments stamped with the current date. It can also edit a comment's text and contact, delete
 * comments, and attach comments to a job later. A comment created without a job gets a NULL JobID
 * and stays pending until assignJobID moves every such row to one job. getByJobID returns the
 * job's own comments together with any still pending ones, joined to the contact's name.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

import java.util.Date;

public class JobComment {
	
	public static final String TABLE_NAME = "JobComment";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_JOBCOMMENTID = "JobCommentID";
	public static final String COLUMN_JOBID = "JobID";
	public static final String COLUMN_COMPANYCONTACTID = "CompanyContactID";
	public static final String COLUMN_COMMENTDATE = "CommentDate";
	public static final String COLUMN_COMMENT = "Comment";

	/**
	 * Open handle shared by all methods; it is not closed here.
	 */
	private SQLiteDatabase mDB;

	public JobComment(SQLiteDatabase database) {
		mDB = database;
	}
	
	public static String getTableCreateScript(){
		String script = String.format("create table %s (\n", TABLE_NAME);
		script = script + String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script = script + String.format("%s integer null,\n", COLUMN_JOBCOMMENTID);
		script = script + String.format("%s integer null,\n", COLUMN_JOBID);
		script = script + String.format("%s integer null,\n", COLUMN_COMPANYCONTACTID);
		script = script + String.format("%s datetime null,\n", COLUMN_COMMENTDATE);
		script = script + String.format("%s varchar(2000) null\n", COLUMN_COMMENT);
		script = script + ");";
		return script;
	}
	
    /**
     * Returns all rows in no set order and only four columns; JobCommentID and JobID are not
     * included.
     */
    public Cursor getAll() {
        return mDB.query(TABLE_NAME,
              		new String[] {
                      COLUMN_ID,
                      COLUMN_COMPANYCONTACTID,
                      COLUMN_COMMENTDATE,
                      COLUMN_COMMENT},
              		null,
              		null,
              		null,
              		null,
              		null);
        
    }
	
	/**
	 * The cursor is already on its first row if one matched, and empty otherwise; the caller
	 * closes it.
	 */
	public Cursor getComment(long rowId) throws SQLException
    {
        Cursor lCursor =
                mDB.query(true, TABLE_NAME, null,
                COLUMN_ID + "=" + rowId, null,
                null, null, null, null);
        if (lCursor != null) {
            lCursor.moveToFirst();
        }

        return lCursor;
    }

	/**
	 * The inner join drops any comment whose CompanyContactID has no CompanyContact row. Including
	 * JobID NULL means unattached comments appear under every job asked for. Rows are ordered by
	 * the stored CommentDate value.
	 */
	public Cursor getByJobID(int id){
		String query = "select JobComment.*, CompanyContact.ContactName ";
		query = query +	"from JobComment join CompanyContact on JobComment.CompanyContactID = CompanyContact._id ";
		query = query + String.format("where JobID = %d or JobID is null ", id);
		query = query + "order by JobComment.CommentDate asc";
		Cursor cursor = mDB.rawQuery(query, null);
		return cursor;
	}
	
	/**
	 * A jobID of 0 or less leaves JobID NULL; for example create(0, 5, "text") makes a pending
	 * comment that a later assignJobID will claim. JobCommentID is never set here.
	 */
	public long create(int jobID, int companyContactID, String comment){
		ContentValues args = new ContentValues();
		Date date = MainLibrary.getCurrentDateTime();
		if (jobID > 0)
			args.put(COLUMN_JOBID, jobID);
		args.put(COLUMN_COMPANYCONTACTID, companyContactID);
		args.put(COLUMN_COMMENTDATE, MainLibrary.getStringDate(date));
		args.put(COLUMN_COMMENT, comment);
		
		return mDB.insert(TABLE_NAME, null, args);
	}

	/**
	 * Inserts the values unchanged, with no date stamp or defaults; the caller must supply every
	 * column it needs.
	 */
	public long createFromContent(ContentValues values){
		return mDB.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Only the contact and text change; CommentDate and JobID keep their stored values.
	 */
	public boolean update(long jobCommentID, int companyContactID, String comment){
    	int count = 0;
		ContentValues args = new ContentValues();
		args.put(COLUMN_COMPANYCONTACTID, companyContactID);
		args.put(COLUMN_COMMENT, comment);
		count = mDB.update(TABLE_NAME, args, COLUMN_ID + "=" + jobCommentID, null);
		return count > 0;
	}
	
	/**
	 * Every NULL-JobID row in the table is moved, not just ones made for this job, and the
	 * statement reports no row count.
	 */
	public void assignJobID(int jobID){
		// Attaches all comments that have no job yet to the given job.
		String query = "update JobComment ";
		query = query + String.format("set JobID = %d ", jobID);
		query = query + "where JobID is null";
		mDB.execSQL(query);
	}
	
	public boolean delete(long jobCommentID){
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + jobCommentID, null) > 0;
	}
	
	/**
	 * Comments still pending with a NULL JobID are not removed; returns false when no row matched.
	 */
	public boolean deleteByJobID(int jobID){
		return mDB.delete(TABLE_NAME, COLUMN_JOBID + "=" + jobID, null) > 0;
	}
	
	/**
	 * Empties the table; errors are only logged, so a failure is silent to callers.
	 */
	public void clearAll(){
		try{
			String script = String.format("delete from %s", TABLE_NAME);
			mDB.execSQL(script);
			
		}catch(Exception ex){
			Log.w("DB", ex.toString());
		}
	}

}
