/*
 * Wraps the JobSurveyDefect SQLite table. Static methods build its create statement, and an
 * instance bound to a database handle reads, inserts, updates and deletes defect rows. Each row
 * has a local autoincrement _id and a separate JobSurveyDefectID, and several methods translate
 * between the two or look rows up by JobSurveyID, question or schedule location. Methods returning
 * a Cursor leave it open on its first row for the caller to read and close. Scalar lookups close
 * their cursor and fall back to 0, an empty string or false. Deleting one defect first removes its
 * photos through the shared Database instance.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

public class JobSurveyDefect {
    public static final String TABLE_NAME = "JobSurveyDefect";

    public static final String COLUMN_ID = "_id";
    /**
     * Separate from the local _id; getPrimaryID, getJobSurveyIDByDefectID and checkExists look
     * rows up by this value, and updatJobSurveyDefectID fills it only while it is still null.
     */
    public static final String COLUMN_JOBSURVEYDEFECTID = "JobSurveyDefectID";
    public static final String COLUMN_JOBSURVEYID = "JobSurveyID";
    public static final String COLUMN_SURVEYQUESTIONID = "SurveyQuestionID";
    public static final String COLUMN_DEFECTDATE = "DefectDate";
    public static final String COLUMN_DEFECTDESC = "DefectDesc";
    public static final String COLUMN_LOCATION = "Location";
    public static final String COLUMN_DEFECTRISKID = "DefectRiskID";
    public static final String COLUMN_COMMENT = "Comment";
    public static final String COLUMN_COMPLETEDDATE = "CompletedDate";
    public static final String COLUMN_ESTIMATEDHOURS = "EstimatedHours";
    public static final String COLUMN_CHARGEREQUIRED = "ChargeRequired";
    public static final String COLUMN_JOBID = "JobID";
    public static final String COLUMN_SURVEYSCHEDULELOCATIONID = "SurveyScheduleLocationID";
    public static final String COLUMN_ROOMID = "RoomID";
    public static final String COLUMN_LEVELID = "LevelID";
    public static final String COLUMN_ASSETID = "AssetID";
    public static final String COLUMN_ESTIMATEDCOST = "EstimatedCost";
    public static final String COLUMN_REPAIRREQUIREDYEAR = "RepairRequiredYear";
    public static final String COLUMN_DEFECTCAUSE = "DefectCause";
    public static final String COLUMN_PROBABILITYID = "ProbabilityID";
    public static final String COLUMN_CONSEQUENCEID = "ConsequenceID";
    public static final String COLUMN_RESIDUALPROBABILITYID = "ResidualProbabilityID";
    public static final String COLUMN_RESIDUALCONSEQUENCEID = "ResidualConsequenceID";
    public static final String COLUMN_SIZE = "Size";
    public static final String COLUMN_SIZEUNITOFMEASUREID = "SizeUnitOfMeasureID";
    public static final String COLUMN_DEFECTCATEGORYID = "DefectCategoryID";
    public static final String COLUMN_SURVEYDEFECTCOSTITEMID = "SurveyDefectCostItemID";
    public static final String COLUMN_PERMITREQUIRED = "PermitRequired";

    /**
     * Handle supplied by the caller; this class never opens or closes it, so it must stay open as
     * long as the object is used.
     */
    private SQLiteDatabase mDB;

    public JobSurveyDefect(SQLiteDatabase db) {
        mDB = db;
	}

    // Database creation sql statement
    public static String getTableCreateScript() {
        // Builds the full schema with one column per line. Every line except the last ends with a
        // comma, so a column added at the end needs a comma on the line before it. LevelID is
        // declared before RoomID, so the table's column order differs from the order of the
        // constants.
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBSURVEYDEFECTID);
        sql += String.format("%s integer null,\n", COLUMN_JOBSURVEYID);
        sql += String.format("%s integer null,\n", COLUMN_SURVEYQUESTIONID);
        sql += String.format("%s datetime null,\n", COLUMN_DEFECTDATE);
        sql += String.format("%s text null,\n", COLUMN_DEFECTDESC);
        sql += String.format("%s varchar(200) null,\n", COLUMN_LOCATION);
        sql += String.format("%s integer null,\n", COLUMN_DEFECTRISKID);
        sql += String.format("%s text null,\n", COLUMN_COMMENT);
        sql += String.format("%s datetime null,\n", COLUMN_COMPLETEDDATE);
        sql += String.format("%s decimal(18,2) null,\n", COLUMN_ESTIMATEDHOURS);
        sql += String.format("%s integer null,\n", COLUMN_CHARGEREQUIRED);
        sql += String.format("%s integer null,\n", COLUMN_JOBID);
        sql += String.format("%s integer null,\n", COLUMN_SURVEYSCHEDULELOCATIONID);
        sql += String.format("%s integer null,\n", COLUMN_LEVELID);
        sql += String.format("%s integer null,\n", COLUMN_ROOMID);
        sql += String.format("%s integer null,\n", COLUMN_ASSETID);
        sql += String.format("%s decimal(18,2) null,\n", COLUMN_ESTIMATEDCOST);
        sql += String.format("%s integer null,\n", COLUMN_REPAIRREQUIREDYEAR);
        sql += String.format("%s text null,\n", COLUMN_DEFECTCAUSE);
        sql += String.format("%s integer null,\n", COLUMN_PROBABILITYID);
        sql += String.format("%s integer null,\n", COLUMN_CONSEQUENCEID);
        sql += String.format("%s integer null,\n", COLUMN_RESIDUALPROBABILITYID);
        sql += String.format("%s integer null,\n", COLUMN_RESIDUALCONSEQUENCEID);
        sql += String.format("%s decimal(18,2) null,\n", COLUMN_SIZE);
        sql += String.format("%s integer null,\n", COLUMN_SIZEUNITOFMEASUREID);
        sql += String.format("%s integer null,\n", COLUMN_DEFECTCATEGORYID);
        sql += String.format("%s integer null,\n", COLUMN_SURVEYDEFECTCOSTITEMID);
        sql += String.format("%s integer null\n", COLUMN_PERMITREQUIRED);
        sql += ");";
        return sql;
    }

    /**
     * Produces the same table with only its first thirteen columns, _id through JobID; the columns
     * from SurveyScheduleLocationID onward are absent from a table built this way.
     */
    public static String getTableCreateScriptV8() {
        String sql = String.format("create table %s (\n", TABLE_NAME);
        sql += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
        sql += String.format("%s integer null,\n", COLUMN_JOBSURVEYDEFECTID);
        sql += String.format("%s integer null,\n", COLUMN_JOBSURVEYID);
        sql += String.format("%s integer null,\n", COLUMN_SURVEYQUESTIONID);
        sql += String.format("%s datetime null,\n", COLUMN_DEFECTDATE);
        sql += String.format("%s text null,\n", COLUMN_DEFECTDESC);
        sql += String.format("%s varchar(200) null,\n", COLUMN_LOCATION);
        sql += String.format("%s integer null,\n", COLUMN_DEFECTRISKID);
        sql += String.format("%s text null,\n", COLUMN_COMMENT);
        sql += String.format("%s datetime null,\n", COLUMN_COMPLETEDDATE);
        sql += String.format("%s decimal(18,2) null,\n", COLUMN_ESTIMATEDHOURS);
        sql += String.format("%s integer null,\n", COLUMN_CHARGEREQUIRED);
        sql += String.format("%s integer null\n", COLUMN_JOBID);
        sql += ");";
        return sql;
    }

    public Cursor getDefect(long id) throws SQLException {
        // Selects every column of the row with this local _id. The cursor stays open for the
        // caller to close, and when nothing matches it is empty, so callers should check getCount
        // before reading.
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns every defect of one job survey, positioned on the first; the caller closes the
     * cursor.
     */
    public Cursor getSurveyDefect(long id) throws SQLException {
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_JOBSURVEYID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Counts a job survey's defects by loading the matching rows and closing the cursor; gives 0
     * when none match or no cursor comes back.
     */
    public int getTotalDefect(long id) throws SQLException {
        int total = 0;
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_JOBSURVEYID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    /**
     * The branch depends on the parent of question q_id. For a dynamic type, every defect of job
     * survey id is returned and q_id and location_id play no part; otherwise rows match on
     * question and schedule location only and id is unused. Example: q_id 7 with location_id 3
     * under a non-dynamic parent selects rows with SurveyQuestionID 7 and SurveyScheduleLocationID
     * 3 from any job survey.
     */
    public Cursor getSurveyDefectByQuestionID(long id, long q_id, long location_id) throws SQLException {
        Database db = Database.getInstance();
        boolean isDynamic = db.question().isParentQuestionDynamicType(q_id);
        Cursor cursor = null;
        if (isDynamic == true)
            cursor = mDB.query(true, TABLE_NAME, null,
                    COLUMN_JOBSURVEYID + "=" + id,
                    null, null, null, null, null);
        else
            cursor = mDB.query(true, TABLE_NAME, null,
                    COLUMN_SURVEYQUESTIONID + "=" + q_id + " and " + COLUMN_SURVEYSCHEDULELOCATIONID + "=" + location_id,
                    null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Maps a local _id to its JobSurveyID, or 0 when no row has that _id.
     */
    public int getJobSurveyID(long id) {
        int jobsurveyid = 0;
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[]{COLUMN_JOBSURVEYID}, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                jobsurveyid = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBSURVEYID));
            }
            cursor.close();
        }
        return jobsurveyid;
    }

    /**
     * Same lookup keyed by JobSurveyDefectID; with several matches the first returned row is used,
     * and no match gives 0.
     */
    public int getJobSurveyIDByDefectID(long id) {
        int jobsurveyid = 0;
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[]{COLUMN_JOBSURVEYID}, COLUMN_JOBSURVEYDEFECTID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                jobsurveyid = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBSURVEYID));
            }
            cursor.close();
        }
        return jobsurveyid;
    }

    /**
     * Translates a JobSurveyDefectID into the local _id, or 0 if none matches, so the result can
     * be passed to getDefect, update or deleteDefect.
     */
    public int getPrimaryID(long id) {
        int primaryid = 0;
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[]{COLUMN_ID}, COLUMN_JOBSURVEYDEFECTID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                primaryid = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            }
            cursor.close();
        }
        return primaryid;
    }

    /**
     * The is-null condition makes this a one-time assignment: a row that already has a
     * JobSurveyDefectID keeps it. Example: id 12 and defectid 500 set 500 on row 12 only if that
     * row had none.
     */
    public void updatJobSurveyDefectID(int id, int defectid) {
        String sql = String.format("update %s ", TABLE_NAME);
        sql += String.format("set %s = %d ", COLUMN_JOBSURVEYDEFECTID, defectid);
        sql += String.format("where %s = %d and %s is null", COLUMN_ID, id, COLUMN_JOBSURVEYDEFECTID);
        mDB.execSQL(sql);
    }

    /**
     * Moves every defect of job survey id to currentSurveyID in one statement; id here is a
     * JobSurveyID, not a local _id.
     */
    public void updateJobSurveyID(int id, int currentSurveyID) {
        String sql = String.format("update %s ", TABLE_NAME);
        sql += String.format("set %s = %d ", COLUMN_JOBSURVEYID, currentSurveyID);
        sql += String.format("where %s = %d ", COLUMN_JOBSURVEYID, id);
        mDB.execSQL(sql);
    }

    /**
     * Returns the description of local row id, or an empty string when no row matches.
     */
    public String getDefectDescription(long id) {
        String desc = "";
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[]{COLUMN_DEFECTDESC}, COLUMN_ID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                desc = cursor.getString(cursor.getColumnIndex(COLUMN_DEFECTDESC));
            }
            cursor.close();
        }
        return desc;
    }

    /**
     * True when at least one row carries JobSurveyDefectID id; the local _id is not consulted.
     */
    public boolean checkExists(int id) {
        boolean exists = false;
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_JOBSURVEYDEFECTID + "=" + id,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * Inserts a defect for job survey id and stamps DefectDate with the current time as formatted
     * by MainLibrary. JobSurveyDefectID stays null until updatJobSurveyDefectID sets it. Returns
     * the new local _id, or -1 if the insert fails.
     */
    public long create(int id, int question_id, String desc, int location_id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SURVEYQUESTIONID, question_id);
        values.put(COLUMN_JOBSURVEYID, id);
        values.put(COLUMN_DEFECTDESC, desc);
        values.put(COLUMN_SURVEYSCHEDULELOCATIONID, location_id);
        values.put(COLUMN_DEFECTDATE, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
        return mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Inserts the values as given with no existence check, so a repeated call adds another row.
     */
    public long createFromContent(ContentValues values) {
        return mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Updates by local _id; true only if at least one row changed, so an unknown id gives false.
     */
    public boolean update(long defectid, ContentValues values) {
        return mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + defectid, null) > 0;
    }

    public boolean deleteDefect(long defectid) {
        // Photos go first, matched on their JobSurveyDefectID column against this local _id, so
        // none are left linked to the removed defect.
        Database.getInstance().surveyphoto().clearPhotoWithDefect((int) defectid);
        return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + defectid, null) > 0;
    }

    // Deletes all defects belonging to the given job survey
    public void deleteByJobSurveyID(long id) {
        // Failures are logged and swallowed, so the caller gets no sign that the delete did not
        // run. Unlike deleteDefect, this does not remove the defects' photos.
        try {
            String sql = String.format("delete from %s where %s = %d", TABLE_NAME, COLUMN_JOBSURVEYID, id);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }

    public void clearAll() {
        // Empties the table; errors are logged and not rethrown.
        try {
            String sql = String.format("delete from %s", TABLE_NAME);
            mDB.execSQL(sql);
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }
}
