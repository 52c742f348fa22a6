/*
 * Stores one answer row per safety check question for each job safety check, and reads and exports
 * those rows. create copies question IDs, text and order from SafetyCheckQuestion. updateAnswer
 * fills in an answer and, on the first save, stamps the date and GPS position. clearSkippedAnswer
 * blanks answers outside a given ID list, and getJSONString serialises the answered rows. All
 * instance methods share the SQLiteDatabase given to the constructor, and the joins expect
 * SafetyCheckQuestion to have _id, Question, OrderIndex, SafetyCheckID and next-question columns.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;

import java.util.Locale;

public class JobSafetyCheckAnswer {
	
	private SQLiteDatabase mDB;
	
	public static final String TABLE_NAME = "JobSafetyCheckAnswer";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_JOBSAFETYCHECKID = "JobSafetyCheckID";
	public static final String COLUMN_SAFETYCHECKQUESTIONID = "SafetyCheckQuestionID";
	public static final String COLUMN_QUESTION ="Question";
	public static final String COLUMN_ANSWERYES ="AnswerYes";
	public static final String COLUMN_COMMENT ="Comment";
	public static final String COLUMN_ENTEREDDATE ="EnteredDate";
	public static final String COLUMN_GPSLATITUDE ="GPSLatitude";
	public static final String COLUMN_GPSLONGITUDE ="GPSLongitude";
	public static final String COLUMN_ORDERINDEX ="OrderIndex";
	
	/**
	 * Builds the DDL for the table. Every column except the autoincrement key is nullable, so a
	 * row seeded by create has no answer, comment, date or position until updateAnswer writes
	 * them.
	 */
	public static String getTableCreateScript() {
		
		String sql = "";
		
		sql += String.format("create table %s (\n",TABLE_NAME);
		
		sql += String.format("%s integer primary key autoincrement,\n",COLUMN_ID);
		
		sql += String.format("%s integer null,\n",COLUMN_JOBSAFETYCHECKID);
		sql += String.format("%s integer null,\n",COLUMN_SAFETYCHECKQUESTIONID);
		sql += String.format("%s text null,\n",COLUMN_QUESTION);
		sql += String.format("%s integer null,\n",COLUMN_ANSWERYES);
		sql += String.format("%s text null,\n",COLUMN_COMMENT);
		sql += String.format("%s datetime null,\n",COLUMN_ENTEREDDATE);
		sql += String.format("%s decimal(18,10) null,\n",COLUMN_GPSLATITUDE);
		sql += String.format("%s decimal(18,10) null,\n",COLUMN_GPSLONGITUDE);
		sql += String.format("%s integer null\n",COLUMN_ORDERINDEX);
				
		sql += ");";
		
		return sql;
	}

	//**************
	//** V 1.0     *
	//**************	
	public static String getTableCreateScriptV10() {
		
		// Produces the same text as getTableCreateScript, column for column, so a table built from
		// either script has an identical schema.
		String sql = "";
		
		sql += String.format("create table %s (\n",TABLE_NAME);
		
		sql += String.format("%s integer primary key autoincrement,\n",COLUMN_ID);
		
		sql += String.format("%s integer null,\n",COLUMN_JOBSAFETYCHECKID);
		sql += String.format("%s integer null,\n",COLUMN_SAFETYCHECKQUESTIONID);
		sql += String.format("%s text null,\n",COLUMN_QUESTION);
		sql += String.format("%s integer null,\n",COLUMN_ANSWERYES);
		sql += String.format("%s text null,\n",COLUMN_COMMENT);
		sql += String.format("%s datetime null,\n",COLUMN_ENTEREDDATE);
		sql += String.format("%s decimal(18,10) null,\n",COLUMN_GPSLATITUDE);
		sql += String.format("%s decimal(18,10) null,\n",COLUMN_GPSLONGITUDE);
		sql += String.format("%s integer null\n",COLUMN_ORDERINDEX);
				
		sql += ");";
		
		return sql;
	}	
	
	public JobSafetyCheckAnswer(SQLiteDatabase db) {
		mDB = db;
	}

	/**
	 * Returns every answer row of one job safety check, each with its question's YesNextQuestionID
	 * and NoNextQuestionID, ordered by OrderIndex. The inner join leaves out answer rows whose
	 * question has no matching SafetyCheckQuestion row. The cursor starts on its first row, and
	 * the caller closes it.
	 */
	public Cursor getQuestionByJobSafetyCheckID(long jobSafetyCheckID) {
		
		String sql = "";
		
		sql += String.format("select %s.*, SafetyCheckQuestion.YesNextQuestionID, SafetyCheckQuestion.NoNextQuestionID \n",TABLE_NAME);
		sql += String.format("from JobSafetyCheckAnswer join SafetyCheckQuestion on SafetyCheckQuestion.%s = JobSafetyCheckAnswer.%s\n","_id",COLUMN_SAFETYCHECKQUESTIONID);
		sql += String.format("where %s.%s = %d ",TABLE_NAME,JobSafetyCheckAnswer.COLUMN_JOBSAFETYCHECKID,jobSafetyCheckID);
		sql += String.format("order by %s.%s",TABLE_NAME,JobSafetyCheckAnswer.COLUMN_ORDERINDEX);
		
		Cursor mCursor = mDB.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
	}
	
	/**
	 * Returns the row for one answer ID without moving the cursor; updateAnswer moves it to the
	 * first row itself.
	 */
	public Cursor getQuestionByJobSafetyCheckAnswerID(long jobSafetyCheckAnswerID) {
		
		return mDB.query(TABLE_NAME,null,COLUMN_ID + "=" + jobSafetyCheckAnswerID,null,null,null,null);
	}
	
	/**
	 * Seeds one answer row for each question whose SafetyCheckID equals safetyCheckID or is null,
	 * copying the question's _id, text and OrderIndex, while answer, comment, date and GPS stay
	 * null. For example, with jobSafetyCheckID 7 and safetyCheckID 3, every question with
	 * SafetyCheckID 3 or null gets a row with JobSafetyCheckID 7. Each call inserts a new set of
	 * rows without checking for rows already present for that job.
	 */
	public void create(long jobSafetyCheckID, int safetyCheckID) {
				
		String sql = "";
		
		sql += String.format("insert into %s(%s, %s, %s, %s)\n",TABLE_NAME,
				COLUMN_JOBSAFETYCHECKID,
				COLUMN_SAFETYCHECKQUESTIONID,
				COLUMN_QUESTION,
				COLUMN_ORDERINDEX);
		
		sql += String.format("select %d, %s, %s, %s\n",jobSafetyCheckID,
				"_id",
				"Question",
				"OrderIndex");
		
		sql += String.format("from %s\n","SafetyCheckQuestion");
		
		sql += String.format("where %s = %s or %s is null","SafetyCheckID",
				safetyCheckID,
				"SafetyCheckID");
				
		
		mDB.execSQL(sql);
		
	}
	
    /**
     * Returns true when at least one row was removed, so false covers both an unknown job ID and a
     * job with no answer rows.
     */
    public boolean deleteByJobSafetyCheck(long jobSafetyCheckID) {
    	return mDB.delete(TABLE_NAME, COLUMN_JOBSAFETYCHECKID + "=" + jobSafetyCheckID, null) > 0;
    }
    
    /**
     * A failing delete is only logged as a warning and is not passed to the caller.
     */
    public void clearAll() {
    	try {
    		mDB.execSQL(String.format("delete from %s",TABLE_NAME));
    	} catch(Exception ex) {
    		Log.w("DB", ex.toString());
    	}
    }
    
    /**
     * Treats an answer as entered when AnswerYes is not null, whatever its value, so a stored 0
     * counts as entered just as a non-zero value does.
     */
    public boolean IsAnswerEntered(long jobSafetyCheckAnswerID) {
    	
    	boolean result = false;
    	
    	Cursor mCursor = mDB.query(TABLE_NAME,
    								new String[] {COLUMN_ID,COLUMN_ANSWERYES},
    								COLUMN_ID + "=" + jobSafetyCheckAnswerID,
    								null,null,null,null);
    	
    	if (mCursor != null) {
    		
    		mCursor.moveToFirst();
    		
    		result = !mCursor.isNull(mCursor.getColumnIndex(COLUMN_ANSWERYES));
    		
    		mCursor.close();
    	}
    	return result;
    }
    
    /**
     * Returns the full SafetyCheckQuestion row behind one answer, joined on SafetyCheckQuestionID.
     * The cursor starts on its first row and is empty if either the answer or its question is
     * absent.
     */
    public Cursor GetQuestionDetail(long jobSafetyCheckAnswerID) {
    
    	String sql = "";

		sql += String.format("select %s.*\n","SafetyCheckQuestion");
		sql += String.format("from %s join SafetyCheckQuestion on SafetyCheckQuestion.%s = %s.%s\n",
				TABLE_NAME,
				"_id",
				TABLE_NAME,
				COLUMN_SAFETYCHECKQUESTIONID);
		sql += String.format("where %s.%s = %d ",TABLE_NAME,JobSafetyCheckAnswer.COLUMN_ID,jobSafetyCheckAnswerID);
		
		Cursor mCursor = mDB.rawQuery(sql, null);
		
		if (mCursor != null) mCursor.moveToFirst();
		
		return mCursor;
    }
    
	/**
	 * Writes the given values to one answer row and returns true when a row was updated. A null
	 * EnteredDate marks the first save. In that case the current date and the device position from
	 * ApplicationLibrary are added to the caller's own ContentValues, so later saves keep the
	 * first timestamp and position unless values sets them.
	 */
	public boolean updateAnswer(long jobSafetyCheckAnswerID, ContentValues values) {
		
		Cursor mCursor = getQuestionByJobSafetyCheckAnswerID(jobSafetyCheckAnswerID);
		
		if (mCursor != null) {
		
			mCursor.moveToFirst();
			
			if (mCursor.isNull(mCursor.getColumnIndex(COLUMN_ENTEREDDATE))) {
				values.put(COLUMN_ENTEREDDATE, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
				values.put(COLUMN_GPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
				values.put(COLUMN_GPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
			}
			
			mCursor.close();
		}
			
		return mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + jobSafetyCheckAnswerID,null) > 0;
	}  	
	
	/**
	 * Nulls AnswerYes and EnteredDate on every row of the job whose _id is not in includeClause.
	 * That text is placed into the SQL as is, so it must be a comma-separated ID list; for
	 * example, "4,5,9" keeps those three rows and resets the rest. Comment and GPS columns are
	 * left unchanged. Because EnteredDate becomes null, the next updateAnswer on a reset row
	 * stamps a fresh date and position.
	 */
	public void clearSkippedAnswer(long jobSafetyCheckID, String includeClause) {
		
        String sql = "";
        
        sql += String.format("update %s ",TABLE_NAME);
        sql += String.format("set %s = null, %s = null ",JobSafetyCheckAnswer.COLUMN_ANSWERYES,JobSafetyCheckAnswer.COLUMN_ENTEREDDATE);
        sql += String.format("where %s = %d ",JobSafetyCheckAnswer.COLUMN_JOBSAFETYCHECKID,jobSafetyCheckID);
        sql += String.format("and %s not in (%s)",JobSafetyCheckAnswer.COLUMN_ID,includeClause);
        
        mDB.execSQL(sql);
	}
	
	/**
	 * Builds a comma-separated run of JSON objects, one for each row of the job whose AnswerYes is
	 * set, each ending in a newline, with no enclosing brackets. Every value is written as a JSON
	 * string, and nullable text, date and GPS fields are left out when null. The result is an
	 * empty string when no row qualifies.
	 */
	public String getJSONString(long jobSafetyCheckID) {
		
		Cursor mCursor = mDB.query(true,
								TABLE_NAME,
								null,
								COLUMN_JOBSAFETYCHECKID + "=" + jobSafetyCheckID,
								null,null,null,null,null);
		
		String result = "";
		
		if (mCursor != null) {
		
			if (mCursor.getCount() > 0) {
				
				mCursor.moveToFirst();
				
				while (!mCursor.isAfterLast()) {
										
					if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_ANSWERYES))) {
						
						String strAnswer = "{";
	
						strAnswer += String.format("\"JobSafetyCheckAnswerID\":\"%d\"",mCursor.getInt(mCursor.getColumnIndex(COLUMN_ID)));
						strAnswer += String.format(",\"%s\":\"%d\"",COLUMN_JOBSAFETYCHECKID,mCursor.getInt(mCursor.getColumnIndex(COLUMN_JOBSAFETYCHECKID)));
						
						if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_QUESTION))) {
							strAnswer += String.format(",\"%s\":\"%s\"",COLUMN_QUESTION,mCursor.getString(mCursor.getColumnIndex(COLUMN_QUESTION)).replace("\"", "\\\""));
						}
						
						strAnswer += String.format(",\"%s\":\"%d\"",COLUMN_ANSWERYES,mCursor.getInt(mCursor.getColumnIndex(COLUMN_ANSWERYES)));
						
						if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_COMMENT))) {
							// The comment is escaped for JSON.
							strAnswer += String.format(",\"%s\":\"%s\"",COLUMN_COMMENT,MainLibrary.escapeJsonString(mCursor.getString(mCursor.getColumnIndex(COLUMN_COMMENT))));
						}
						
						if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_ENTEREDDATE))) {
							strAnswer += String.format(",\"%s\":\"%s\"",COLUMN_ENTEREDDATE,mCursor.getString(mCursor.getColumnIndex(COLUMN_ENTEREDDATE)));
						}
						
						if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_GPSLATITUDE))) {
							// Locale.US keeps the decimal separator a dot, and %.10f matches the
							// ten decimal places of the decimal(18,10) column; for example, 51.5
							// is written as "51.5000000000".
							strAnswer += String.format(Locale.US, ",\"%s\":\"%.10f\"",COLUMN_GPSLATITUDE,mCursor.getDouble(mCursor.getColumnIndex(COLUMN_GPSLATITUDE)));
						}
						
						if (!mCursor.isNull(mCursor.getColumnIndex(COLUMN_GPSLONGITUDE))) {
							strAnswer += String.format(Locale.US, ",\"%s\":\"%.10f\"",COLUMN_GPSLONGITUDE,mCursor.getDouble(mCursor.getColumnIndex(COLUMN_GPSLONGITUDE)));
						}
						
						strAnswer += String.format(",\"%s\":\"%d\"",COLUMN_ORDERINDEX,mCursor.getInt(mCursor.getColumnIndex(COLUMN_ORDERINDEX)));
						
						strAnswer += "}\n";
						
						// A comma goes before every object except the first, so two rows come out
						// as "{...}\n,{...}\n".
						if (!result.equals("")) {
							
							result += ",";
						}
						
						result += strAnswer;
						
					}
					
					mCursor.moveToNext();
					
				}
			}
			
			mCursor.close();
		}
		return result;
	}
	
}
