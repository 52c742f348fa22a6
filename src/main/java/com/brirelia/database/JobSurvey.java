/*
 * Stores and queries per-job survey answers, one row per job and survey question, with answer
 * text, entry time, GPS position and a set index for repeated question groups. The constructor
 * takes an open database handle, and every method runs its SQL on it, building statements or where
 * clauses by concatenating numbers and strings. Methods that return a Cursor leave it for the
 * caller to close; the scalar lookups close theirs. Display order comes from
 * SurveyQuestion.OrderIndexStr with a '?' replaced by the row's zero-padded set index. Removing
 * rows hard-deletes negative ids and flags positive ids with DeleteOnUpload, which most job-level
 * queries then filter out.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;

public class JobSurvey {
	
	/**
	 * Supplied by the caller; this class never opens or closes it.
	 */
	private SQLiteDatabase mDB;
	
	public static final String TABLE_NAME = "JobSurvey";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_JOBID = "JobID";
	public static final String COLUMN_SURVEYQUESTIONID = "SurveyQuestionID";
	public static final String COLUMN_ANSWER = "Answer";
	public static final String COLUMN_ENTEREDDATE = "EnteredDate";
	public static final String COLUMN_GPSLATITUDE = "GPSLatitude";
	public static final String COLUMN_GPSLONGITUDE = "GPSLongitude";
	public static final String COLUMN_SETINDEX = "SetIndex";
	public static final String COLUMN_ORDERINDEXSTR = "OrderIndexStr";
	public static final String COLUMN_DELETEONUPLOAD = "DeleteOnUpload";
	
	
	public JobSurvey(SQLiteDatabase pDB) {
		mDB = pDB;
	}
	
	/**
	 * _id is a plain integer column with no key or uniqueness constraint, so ids come from the
	 * inserted ContentValues and may be negative.
	 */
	public static String getTableCreateScript() {
		String sql = "";
				
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql += String.format("%s integer,\n", COLUMN_ID);
		sql += String.format("%s integer,\n", COLUMN_JOBID);
		sql += String.format("%s integer,\n", COLUMN_SURVEYQUESTIONID);
		sql += String.format("%s varchar(8000) null,\n", COLUMN_ANSWER);
		sql += String.format("%s datetime null,\n", COLUMN_ENTEREDDATE);
		sql += String.format("%s decimal(18,10),\n", COLUMN_GPSLATITUDE);
		sql += String.format("%s decimal(18,10),\n", COLUMN_GPSLONGITUDE);
		sql += String.format("%s integer,\n", COLUMN_SETINDEX);
		sql += String.format("%s varchar(1000),\n", COLUMN_ORDERINDEXSTR);
		sql += String.format("%s integer\n", COLUMN_DELETEONUPLOAD);
		sql += ");";
		
		return sql;
	}
	
	/**
	 * Returns active rows only (a null DeleteOnUpload counts as 0), with TotalDefect counted per
	 * row by a correlated subquery on JobSurveyDefect.
	 */
	public Cursor getQuestionByJobID(long pJobID ) {
		String sql;
		
		sql = "select JobSurvey._id, JobSurvey.SetIndex, SurveyQuestion.ReferenceNo, SurveyQuestion._id as SurveyQuestionID, SurveyQuestion.Question, LU_SurveyAnswerType.ControlType, JobSurvey.Answer, SurveyQuestion.QuestionLevel, (select count(*) from JobSurveyDefect where JobSurveyID = JobSurvey._id) as TotalDefect, SurveyQuestion.ParentID, SurveyQuestion.OrderIndex ";
		sql += "from JobSurvey join SurveyQuestion on SurveyQuestion._id = JobSurvey.SurveyQuestionID ";
		sql += "join LU_SurveyAnswerType on LU_SurveyAnswerType._id = SurveyQuestion.AnswerTypeID ";
		sql += String.format("where JobID = %d and ifnull(JobSurvey.DeleteOnUpload, 0) = 0 ", pJobID);
		// The set index is padded to four digits and spliced into the order string: with SetIndex
		// 2, '0000' || 2 gives '00002' and substr(-4, 4) gives '0002', so 'A.?.B' sorts as
		// 'A.0002.B'; a null SetIndex sorts as set 1.
		sql += "order by replace(SurveyQuestion.OrderIndexStr, '?', substr('0000' || ifnull(SetIndex, 1), -4, 4)) asc";
		
		return mDB.rawQuery(sql, null);
	}
	
	/**
	 * pJobSurveyIDs is pasted into the in (...) list as given, so it must be a comma-separated
	 * list of numeric ids.
	 */
	public Cursor getUncompletedQuestion(String pJobSurveyIDs) {
		String sql;
		
		sql = "select JobSurvey._id, SurveyQuestion.ReferenceNo ";	
		sql += "from JobSurvey join SurveyQuestion on SurveyQuestion._id = JobSurvey.SurveyQuestionID ";		
		sql += String.format("where (JobSurvey.Answer = '' or JobSurvey.Answer is null) and JobSurvey._id in (%s) ", pJobSurveyIDs);
		sql += "order by replace(SurveyQuestion.OrderIndexStr, '?', substr('0000' || ifnull(SetIndex, 1), -4, 4)) asc";
		
		// With DefectRequirePhoto on, rows that do have an answer are still returned when they
		// have at least one defect and the JobSurveyPhoto check finds no row.
		if (Database.getInstance().setting().getBoolean("DefectRequirePhoto", false)) {
			sql = "select JS._id, SurveyQuestion.ReferenceNo ";
			sql += "from JobSurvey as JS join SurveyQuestion on SurveyQuestion._id = JS.SurveyQuestionID ";
			sql += "where (JS.Answer = '' or JS.Answer is null or (exists(select * from JobSurveyDefect where JobSurveyID = JS._id) and not exists(select * from JobSurveyPhoto where _id = JS._id and JobSurveyDefectID is not null))) ";
			sql += String.format("and JS._id in (%s) ", pJobSurveyIDs);
			sql += "order by replace(SurveyQuestion.OrderIndexStr, '?', substr('0000' || ifnull(SetIndex, 1), -4, 4)) asc";
		}
		
		return mDB.rawQuery(sql, null);		
	}
	
	/**
	 * Unlike getQuestionByJobID, this keeps rows flagged DeleteOnUpload and applies no ordering.
	 */
	public Cursor getCompletedQuestion(long pJobID) {
		String sql;
		
		sql = "select JobSurvey.*, LU_SurveyAnswerType.ControlType, SurveyQuestion.ReferenceNo ";
		sql += "from JobSurvey join SurveyQuestion on SurveyQuestion._id = JobSurvey.SurveyQuestionID ";
		sql += "join LU_SurveyAnswerType on LU_SurveyAnswerType._id = SurveyQuestion.AnswerTypeID ";
		sql += String.format("where JobSurvey.%s = %d ", COLUMN_JOBID, pJobID);
		
		return mDB.rawQuery(sql, null);
	}
	
	/**
	 * Expects a row with this id; there is no count check before the first row is read.
	 */
	public int getQuestionID(long pID) {
		Cursor lCursor = mDB.query(true, TABLE_NAME, new String[] {
				COLUMN_SURVEYQUESTIONID		
		}, COLUMN_ID + "=" + pID, null, null, null, null,  null);
		
		int lID = 0;
		
		if (lCursor != null) {			
			lCursor.moveToFirst();
			lID = lCursor.getInt(lCursor.getColumnIndex(COLUMN_SURVEYQUESTIONID));
		}
		
		lCursor.close();
		lCursor = null;
		return lID;
	}
	
	/**
	 * Same precondition as getQuestionID; if several rows match the job and question, the first
	 * returned is used.
	 */
	public int getID(long pJobID, long pSurveyQuestionID) {
		Cursor lCursor = mDB.query(true, TABLE_NAME, new String[] {
			COLUMN_ID		
		}, COLUMN_JOBID + "=" + pJobID + " and " + COLUMN_SURVEYQUESTIONID + "=" + pSurveyQuestionID, null, null, null, null,  null);
		
		int lID = 0;
		
		if (lCursor != null) {			
			lCursor.moveToFirst();
			lID = lCursor.getInt(lCursor.getColumnIndex(COLUMN_ID));
		}
		
		lCursor.close();
		lCursor = null;
		return lID;
	}
	
	/**
	 * Returns 0 when no row has this id, which createSurvey uses as its existence test.
	 */
	public int getJobID(long pID) {
		Cursor lCursor = mDB.query(true, TABLE_NAME, new String[] {
				COLUMN_JOBID		
		}, COLUMN_ID + "=" + pID, null, null, null, null,  null);
		
		int lID = 0;
		
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lCursor.moveToFirst();
				lID = lCursor.getInt(lCursor.getColumnIndex(COLUMN_JOBID));
			}
			lCursor.close();
			lCursor = null;
		}
		
		return lID;		
	}
	
	/**
	 * The returned cursor is already on its first row when one exists; the caller must close it.
	 */
	public Cursor getByJobSurvey(long pID) throws SQLException 
	{
		Cursor lCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + pID, null, null, null, null,  null);
		
		if (lCursor != null) {			
			lCursor.moveToFirst();
		}
		return lCursor;
	}
	
	/**
	 * Finds the row whose list-type answer branched to this question: the Answer column is joined
	 * as a SurveyQuestionAnswer id, and a match on NextQuestionID marks the source; ties go to the
	 * lowest raw OrderIndexStr, without set-index substitution.
	 */
	public int getPreviousQuestion(long pID) throws SQLException 
	{
		String sql;
		int lJobID = getJobID(pID);
		int lQuestionID = getQuestionID(pID);
		int lPreviousID = 0;
				
		sql = "select JobSurvey._id ";	
		sql += "from JobSurvey join SurveyQuestion on SurveyQuestion._id = JobSurvey.SurveyQuestionID ";
		sql += "join LU_SurveyAnswerType on LU_SurveyAnswerType._id = SurveyQuestion.AnswerTypeID ";
		sql += "join SurveyQuestionAnswer on SurveyQuestionAnswer._id = JobSurvey.Answer ";
		sql += String.format("where LU_SurveyAnswerType.ControlType = 'list' " +
				"and JobID = %d and SurveyQuestionAnswer.NextQuestionID = %d ", lJobID, lQuestionID);
		sql += "order by SurveyQuestion.OrderIndexStr asc";
		
		Cursor lCursor = mDB.rawQuery(sql, null);
		
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lCursor.moveToFirst();
				lPreviousID = lCursor.getInt(lCursor.getColumnIndex(COLUMN_ID));
			}
			
			lCursor.close();
			lCursor = null;
		}
		// Without a branching source, falls back to the largest smaller id in the same job, or 0
		// when there is none.
		if (lPreviousID == 0) {
			lCursor = mDB.query(true, TABLE_NAME, new String[]{ COLUMN_ID},
					COLUMN_ID + "<" + pID + " and " + COLUMN_JOBID + "=" + lJobID, null, null, null, COLUMN_ID + " desc", "1");
			
			if (lCursor != null) {			
				if (lCursor.getCount() > 0) {
					lCursor.moveToFirst();
					lPreviousID = lCursor.getInt(lCursor.getColumnIndex(COLUMN_ID));
				}
				lCursor.close();
				lCursor = null;
			}
		}
		
		return lPreviousID;
	}
	
	/**
	 * Returns 0 when pID already has the largest id in its job; answer branching is not considered
	 * here.
	 */
	public int getNextQuestion(long pID) throws SQLException 
	{
		int lJobID = getJobID(pID);
		int lNextID = 0;
				
		// Ordered by id, so "next" is the smallest larger id.
		Cursor lCursor = mDB.query(true, TABLE_NAME, new String[]{ COLUMN_ID},
				COLUMN_ID + ">" + pID + " and " + COLUMN_JOBID + "=" + lJobID, null, null, null, COLUMN_ID + " asc", "1");
		
		if (lCursor != null) {			
			if (lCursor.getCount() > 0) {
				lCursor.moveToFirst();
				lNextID = lCursor.getInt(lCursor.getColumnIndex(COLUMN_ID));
			}
			
			lCursor.close();
			lCursor = null;
		}
		
		return lNextID;
	}
	
	/**
	 * Compares against the smallest id in the job, including rows flagged DeleteOnUpload.
	 */
	public boolean isFirstQuestion(long pID) 
	{
		String sql;
		int lJobID = getJobID(pID);
		int lFirstID = 0;
				
		sql = "select min(JobSurvey._id) as FirstID ";		
		sql += "from JobSurvey ";
		sql += String.format("where JobID = %d ", lJobID);

		Cursor lCursor = mDB.rawQuery(sql, null);
		
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lCursor.moveToFirst();
				lFirstID = lCursor.getInt(lCursor.getColumnIndex("FirstID"));
			}
			
			lCursor.close();
			lCursor = null;
		}
		
		if (lFirstID == pID) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Compares against the largest id in the job, including rows flagged DeleteOnUpload.
	 */
	public boolean isLastQuestion(long pID) 
	{
		String sql;
		int lJobID = getJobID(pID);
		int lLastID = 0;
				
		sql = "select max(JobSurvey._id) as LastID ";		
		sql += "from JobSurvey ";
		sql += String.format("where JobID = %d ", lJobID);

		Cursor lCursor = mDB.rawQuery(sql, null);
		
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lCursor.moveToFirst();
				lLastID = lCursor.getInt(lCursor.getColumnIndex("LastID"));
			}
			
			lCursor.close();
			lCursor = null;
		}
		
		if (lLastID == pID) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The result is never positive: ids -3 and 5 give -3, ids 4 and 9 give 0, and an empty table
	 * reads the null min as 0.
	 */
	public int getMinID() 
	{
		String sql;
		int lMinID = 0;
				
		sql = "select min(JobSurvey._id) as FirstID ";		
		sql += "from JobSurvey";
		
		Cursor lCursor = mDB.rawQuery(sql, null);
		
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lCursor.moveToFirst();
				lMinID = lCursor.getInt(lCursor.getColumnIndex("FirstID"));
			}
			
			lCursor.close();
			lCursor = null;
		}
		
		if (lMinID > 0) {
			lMinID = 0;
		}
		
		return lMinID;
	}
	
	/**
	 * True when any active row of the job belongs to a question under pParentID with exactly this
	 * set index.
	 */
	public boolean checkSetExists(int pJobID, int pParentID, int pSetIndex) {
		String sql;
		boolean lResult = false;
				
		sql = "select JobSurvey.* ";
		sql += "from JobSurvey join SurveyQuestion on SurveyQuestion._id = JobSurvey.SurveyQuestionID ";
		sql += String.format("where JobSurvey.%s = %d ", JobSurvey.COLUMN_JOBID, pJobID);
		sql += String.format("and SurveyQuestion.%s = %d ", "ParentID", pParentID);
		sql += String.format("and JobSurvey.%s = %d and ifnull(JobSurvey.DeleteOnUpload, 0) = 0 ", JobSurvey.COLUMN_SETINDEX, pSetIndex);
		
		Cursor lCursor = mDB.rawQuery(sql, null);
		
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lResult = true;
			}		
			lCursor.close();
			lCursor = null;
		}
		
		return lResult;
	}
	
	/**
	 * Removes every set above pSetIndex under the parent, so passing 2 drops sets 3, 4 and so on;
	 * rows already flagged are flagged again, and the result is always true.
	 */
	public boolean removeExtraSet(int pJobID, int pParentID, int pSetIndex) {
		String sql;
		
		sql = "select JobSurvey.* ";
		sql += "from JobSurvey join SurveyQuestion on SurveyQuestion._id = JobSurvey.SurveyQuestionID ";
		sql += String.format("where JobSurvey.%s = %d ", JobSurvey.COLUMN_JOBID, pJobID);
		sql += String.format("and SurveyQuestion.%s = %d ", "ParentID", pParentID);
		sql += String.format("and JobSurvey.%s > %d ", JobSurvey.COLUMN_SETINDEX, pSetIndex);
		
		Cursor lCursor = mDB.rawQuery(sql, null);
		int lID;
		
		if (lCursor != null) {
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			lCursor.moveToFirst();
			while (!lCursor.isAfterLast()) {
				lID = lCursor.getInt(lCursor.getColumnIndex(JobSurvey.COLUMN_ID));
				
				// Rows with negative ids were never uploaded, so they can be deleted directly
				if (lID < 0) {
					mDB.execSQL(String.format("delete from %s where %s = %d", TABLE_NAME, COLUMN_ID, lID));
				}
				else {
					setDeleteOnUpload(lID);
				}
				
				lCursor.moveToNext();
			}
			
			lCursor.close();
			lCursor = null;
		}
		
		return true;
	}
	
	/**
	 * True when at least one row was changed.
	 */
	public boolean setDeleteOnUpload(long pID) {
		ContentValues lValues = new ContentValues();
		boolean lSuccess;
		
		lValues.put(COLUMN_DELETEONUPLOAD, 1);
		
		lSuccess = mDB.update(TABLE_NAME, lValues, COLUMN_ID + "=" + pID, null) > 0;
		return lSuccess;
	}
	
	/**
	 * pValues must carry _id. A row is treated as present when getJobID returns a nonzero JobID;
	 * insert returns the new rowid, or -1 on failure, and -1 is also returned when the insert is
	 * skipped.
	 */
	public long createSurvey(ContentValues pValues) {
		long lSuccess = -1;
		int lID;
		
		lID = getJobID(pValues.getAsInteger(JobSurvey.COLUMN_ID));
		
		if (lID == 0) {							
			lSuccess = mDB.insert(TABLE_NAME, null, pValues);
		}
		
		return lSuccess;
	}
	
	/**
	 * pValues is modified in place: the date and GPS columns may be added before the row is
	 * updated.
	 */
	public boolean updateSurvey(long pID, ContentValues pValues) {
		Cursor lSurvey = getByJobSurvey(pID);
		String lNewAnswer, lOldAnswer;
		int lJobID;
		
		if (lSurvey != null) {
			lNewAnswer = pValues.getAsString(COLUMN_ANSWER);
			// A null stored answer is compared as an empty string.
			lOldAnswer = (lSurvey.isNull(lSurvey.getColumnIndex(COLUMN_ANSWER)) == false ? lSurvey.getString(lSurvey.getColumnIndex(JobSurvey.COLUMN_ANSWER)) : "");
			
			// Date and position are stamped only while EnteredDate is still null, so the first
			// real entry keeps its time and place.
			if (lSurvey.isNull(lSurvey.getColumnIndex(COLUMN_ENTEREDDATE)) == true) {
				if (lNewAnswer != null) {
					// Stored "" with new "" stamps nothing; stored "" with new "5" stamps; stored
					// "x" with new "" also stamps, because the values differ.
					if (lNewAnswer.length() > 0 || lNewAnswer.compareTo(lOldAnswer) != 0) {
						pValues.put(JobSurvey.COLUMN_ENTEREDDATE, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));				
						pValues.put(JobSurvey.COLUMN_GPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
						pValues.put(JobSurvey.COLUMN_GPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
					}
				}
			}
			
			// Any change of answer marks the owning job for upload, found through its primary id
			// in the job table.
			if (lNewAnswer != null) {
				if (lNewAnswer.compareTo(lOldAnswer) != 0) {
					lJobID = getJobID(pID);
					Database.getInstance().job().setUpload(Database.getInstance().job().getPrimaryID(lJobID));
				}
			}
			
			lSurvey.close();
			lSurvey = null;
		}
		
		// The update runs even when no stamping or upload flag was needed; true when any row
		// changed.
		return mDB.update(TABLE_NAME, pValues, COLUMN_ID + "=" + pID, null) > 0;
	}
	
	/**
	 * Only the JobSurvey row is renumbered; rows elsewhere that hold the old id as JobSurveyID are
	 * left as they are.
	 */
	public void updateID(int pOldID, int pNewID) {
		String sql;
		
		sql = String.format("update %s ", TABLE_NAME);
		
		sql += String.format("set %s = %d ", COLUMN_ID, pNewID);
		sql += String.format("where %s = %d ", COLUMN_ID, pOldID);
		
		mDB.execSQL(sql);
	}
	
	/**
	 * Failures are logged as warnings and not rethrown.
	 */
	public void clearAll() {
		try {
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		}
		catch (Exception E) {
			Log.w("DB", E.toString());
		}
	}
	
	/**
	 * Works per job: a job with no non-empty answer loses all its rows, while a job with one
	 * answered row keeps every row, including the empty ones.
	 */
	public void clearSurveyWithNoAnswer() {
		try {
			mDB.execSQL(String.format("delete from %s where %s not in (select %s from %s where %s is not null and %s <> '')", 
					TABLE_NAME, COLUMN_JOBID, COLUMN_JOBID, TABLE_NAME, COLUMN_ANSWER, COLUMN_ANSWER));
		}
		catch (Exception E) {
			Log.w("DB", E.toString());
		}
	}
	
	/**
	 * Defects are removed for each row first, then the rows themselves; any exception stops the
	 * work and is only logged.
	 */
	public void clearByJobID(int pID) {
		try {
			Cursor lCursor = mDB.query(true, TABLE_NAME, null, COLUMN_JOBID + "=" + pID, null, null, null, null,  null);
			int lJobSurveyID;
			
			if (lCursor != null) {
				lCursor.moveToFirst();
				while (lCursor.isAfterLast() == false) {					
					lJobSurveyID = lCursor.getInt(lCursor.getColumnIndex(COLUMN_ID));
					Database.getInstance().surveydefect().deleteByJobSurveyID(lJobSurveyID);		
					lCursor.moveToNext();
				}
				lCursor.close();
				lCursor = null;
			}
			
			mDB.execSQL(String.format("delete from %s where %s = %d", TABLE_NAME, JobSurvey.COLUMN_JOBID, pID));			
		}
		catch (Exception E) {
			Log.w("DB", E.toString());
		}
	}
	
	/**
	 * Produces the fields of a JSON object without the enclosing braces, each line after the first
	 * starting with a comma. The answer comes from pAnswer rather than the stored row, and an
	 * empty string is returned when no row has this id.
	 */
	public String getJSONString(long pID, String pAnswer) {
		Cursor lCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + pID, null, null, null, null,  null);
		String lStr = "";
		
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lCursor.moveToFirst();
				
				lStr += String.format("\"JobSurveyID\":\"%d\"\n", lCursor.getInt(lCursor.getColumnIndex(COLUMN_ID))); 
				lStr += String.format(",\"%s\":\"%d\"\n", COLUMN_JOBID, lCursor.getInt(lCursor.getColumnIndex(COLUMN_JOBID)));
				lStr += String.format(",\"%s\":\"%d\"\n", COLUMN_SURVEYQUESTIONID, lCursor.getInt(lCursor.getColumnIndex(COLUMN_SURVEYQUESTIONID)));
				lStr += String.format(",\"%s\":\"%s\"\n", COLUMN_ANSWER, (pAnswer == null) ? "" : pAnswer);
				// EnteredDate is written as a bare null when missing and as a quoted string
				// otherwise, while every other value is quoted.
				lStr += String.format(",\"%s\":%s\n", COLUMN_ENTEREDDATE, (lCursor.isNull(lCursor.getColumnIndex(COLUMN_ENTEREDDATE)) == true) ? "null" : "\"" + lCursor.getString(lCursor.getColumnIndex(COLUMN_ENTEREDDATE)) + "\"" );
				lStr += String.format(",\"%s\":\"%s\"\n", COLUMN_GPSLATITUDE, lCursor.getDouble(lCursor.getColumnIndex(COLUMN_GPSLATITUDE)));
				lStr += String.format(",\"%s\":\"%s\"\n", COLUMN_GPSLONGITUDE, lCursor.getDouble(lCursor.getColumnIndex(COLUMN_GPSLONGITUDE)));
				lStr += String.format(",\"%s\":\"%d\"\n", COLUMN_SETINDEX, lCursor.getInt(lCursor.getColumnIndex(COLUMN_SETINDEX)));
			}
			lCursor.close();
			lCursor = null;
		}
		
		return lStr;
	}
}
