/*
 * Keeps sign-out records in SQLite: it builds the table script, reads rows by key or by job, and
 * inserts or updates rows. When a signature path is supplied, it records the current GPS position
 * next to that signature. Deleting a row also removes its signature image files. getJSONString
 * turns one row into a JSON fragment. Every instance method works through the one SQLiteDatabase
 * given to the constructor, which must already be open and hold this table. getJSONString also
 * calls Database.getInstance().job(), so that helper must be ready whenever a row is serialised.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;

import java.io.File;
import java.util.Locale;

public class JobAttendance {
	
	public static final String TABLE_NAME = "JobAttendance";
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_JOBID = "JobID";
	public static final String COLUMN_SUPPLIERCOMPANYID = "SupplierCompanyID";
	public static final String COLUMN_COMPANYCONTACTID = "CompanyContactID";
	public static final String COLUMN_SIGNOUTDATE = "SignOutDate";
	public static final String COLUMN_SIGNOUTGPSLATITUDE = "SignOutGPSLatitude";
	public static final String COLUMN_SIGNOUTGPSLONGITUDE = "SignOutGPSLongitude";
	public static final String COLUMN_TECHNICIANSIGNATUREPATH = "TechnicianSignaturePath";
	public static final String COLUMN_STAFFSIGNOFFID = "StaffSignoffID";
	public static final String COLUMN_STAFFSIGNOFFSIGNATUREPATH = "StaffSignoffSignaturePath";
	public static final String COLUMN_STAFFSIGNOFFDATE = "StaffSignoffDate";
	public static final String COLUMN_STAFFSIGNOFFGPSLATITUDE = "StaffSignoffGPSLatitude";
	public static final String COLUMN_STAFFSIGNOFFGPSLONGITUDE = "StaffSignoffGPSLongitude";

	/**
	 * Shared handle used by every query here; nothing in this class closes it.
	 */
	private SQLiteDatabase mDB;

	public JobAttendance(SQLiteDatabase database) {
		mDB = database;
	}
	
	/**
	 * The GPS columns are declared decimal(18,10) without a null clause, but SQLite still accepts
	 * NULL there, and the null checks in update and getJSONString rely on that.
	 */
	public static String getTableCreateScript(){
		String script = String.format("create table %s (\n", TABLE_NAME);
		script = script + String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script = script + String.format("%s integer null,\n", COLUMN_JOBID);
		script = script + String.format("%s integer null,\n", COLUMN_SUPPLIERCOMPANYID);
		script = script + String.format("%s integer null,\n", COLUMN_COMPANYCONTACTID);
		script = script + String.format("%s datetime null,\n", COLUMN_SIGNOUTDATE);
		script = script + String.format("%s decimal(18,10),\n", COLUMN_SIGNOUTGPSLATITUDE);
		script = script + String.format("%s decimal(18,10),\n", COLUMN_SIGNOUTGPSLONGITUDE);
		script = script + String.format("%s text null,\n", COLUMN_TECHNICIANSIGNATUREPATH);
		script = script + String.format("%s integer null,\n", COLUMN_STAFFSIGNOFFID);
		script = script + String.format("%s text null,\n", COLUMN_STAFFSIGNOFFSIGNATUREPATH);
		script = script + String.format("%s datetime null,\n", COLUMN_STAFFSIGNOFFDATE);
		script = script + String.format("%s decimal(18,10),\n", COLUMN_STAFFSIGNOFFGPSLATITUDE);
		script = script + String.format("%s decimal(18,10)\n", COLUMN_STAFFSIGNOFFGPSLONGITUDE);
		script = script + ");";
		return script;
	}

	/**
	 * Currently produces exactly the same text as getTableCreateScript, so editing one script does
	 * not change the other.
	 */
	public static String getTableCreateScriptV21(){
		String script = String.format("create table %s (\n", TABLE_NAME);
		script = script + String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script = script + String.format("%s integer null,\n", COLUMN_JOBID);
		script = script + String.format("%s integer null,\n", COLUMN_SUPPLIERCOMPANYID);
		script = script + String.format("%s integer null,\n", COLUMN_COMPANYCONTACTID);
		script = script + String.format("%s datetime null,\n", COLUMN_SIGNOUTDATE);
		script = script + String.format("%s decimal(18,10),\n", COLUMN_SIGNOUTGPSLATITUDE);
		script = script + String.format("%s decimal(18,10),\n", COLUMN_SIGNOUTGPSLONGITUDE);
		script = script + String.format("%s text null,\n", COLUMN_TECHNICIANSIGNATUREPATH);
		script = script + String.format("%s integer null,\n", COLUMN_STAFFSIGNOFFID);
		script = script + String.format("%s text null,\n", COLUMN_STAFFSIGNOFFSIGNATUREPATH);
		script = script + String.format("%s datetime null,\n", COLUMN_STAFFSIGNOFFDATE);
		script = script + String.format("%s decimal(18,10),\n", COLUMN_STAFFSIGNOFFGPSLATITUDE);
		script = script + String.format("%s decimal(18,10)\n", COLUMN_STAFFSIGNOFFGPSLONGITUDE);
		script = script + ");";
		return script;
	}

	/**
	 * Returns a cursor already moved to its first row; when no row has this id the cursor is empty
	 * and moveToFirst just reports false. The caller owns and must close it.
	 */
	public Cursor getJobAttendance(long rowId) throws SQLException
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
	 * Unlike getJobAttendance, the cursor comes back positioned before the first row, so callers
	 * must move it themselves, and close it.
	 */
	public Cursor getByJobID(int jobID){
		String query = "select JobAttendance.* ";
		query = query +	"from JobAttendance ";
		query = query + String.format("where JobID = %d ", jobID);
		Cursor cursor = mDB.rawQuery(query, null);
		return cursor;
	}
	
	/**
	 * The caller's ContentValues is modified in place. Coordinates are taken at insert time only
	 * for a signature whose path is non-empty. The return is the new row id, or -1 if the insert
	 * fails.
	 */
	public long create(ContentValues initialValues) {
		String fileName = initialValues.getAsString(COLUMN_TECHNICIANSIGNATUREPATH);
		if (fileName != null && fileName.length() > 0){
			initialValues.put(COLUMN_SIGNOUTGPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
			initialValues.put(COLUMN_SIGNOUTGPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
		}
		
		// This check is independent of the technician one, so when both paths are present both
		// coordinate pairs get the same current position.
		fileName = initialValues.getAsString(COLUMN_STAFFSIGNOFFSIGNATUREPATH);
		if (fileName != null && fileName.length() > 0){
			initialValues.put(COLUMN_STAFFSIGNOFFGPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
			initialValues.put(COLUMN_STAFFSIGNOFFGPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
		}

		return mDB.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * Coordinates are filled only while the stored longitude is still NULL, so the first capture
	 * is kept. For example, if TechnicianSignaturePath is first set to a file, SignOut latitude
	 * and longitude are added; a later update with a new path finds the longitude set and leaves
	 * both coordinates alone. Latitude is not checked, only longitude.
	 */
	public boolean update(long jobAttendanceID, ContentValues values){
		Cursor cursor = getJobAttendance(jobAttendanceID);
		if (cursor != null){
			String fileName = values.getAsString(COLUMN_TECHNICIANSIGNATUREPATH);
			if (fileName != null && fileName.length() > 0){
				int index = cursor.getColumnIndex(COLUMN_SIGNOUTGPSLONGITUDE);
				// getCount is tested first so isNull is never called on an empty cursor, which is
				// what getJobAttendance returns for an unknown id.
				if (cursor.getCount() > 0 && cursor.isNull(index)){
					values.put(COLUMN_SIGNOUTGPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
					values.put(COLUMN_SIGNOUTGPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
				}
			}
			
			fileName = values.getAsString(COLUMN_STAFFSIGNOFFSIGNATUREPATH);
			if (fileName != null && fileName.length() > 0){
				int index = cursor.getColumnIndex(COLUMN_STAFFSIGNOFFGPSLONGITUDE);
				if (cursor.getCount() > 0 && cursor.isNull(index)){
					values.put(COLUMN_STAFFSIGNOFFGPSLONGITUDE, ApplicationLibrary.getInstance().getLongitude());
					values.put(COLUMN_STAFFSIGNOFFGPSLATITUDE, ApplicationLibrary.getInstance().getLatitude());
				}
			}
			cursor.close();
		}
	
    	int count = 0;
    	
		// Runs even when the row lookup found nothing; in that case no row matches and the method
		// returns false.
		count = mDB.update(TABLE_NAME, values, COLUMN_ID +
				"=" + jobAttendanceID, null);
				
		return count > 0;
    	
	}
	
	/**
	 * The signature paths must be read before the row is deleted, because the row is the only
	 * place they are stored. Files are deleted only if they exist. A failed file deletion is
	 * ignored, and the row is still removed.
	 */
	public boolean deleteByJobAttendanceID(long jobAttendanceID){
		Cursor cursor = mDB.query(true, TABLE_NAME, 
				new String[]{COLUMN_TECHNICIANSIGNATUREPATH, COLUMN_STAFFSIGNOFFSIGNATUREPATH},
                COLUMN_ID + "=" + jobAttendanceID, null,
                null, null, null, null);
		
		if (cursor != null){
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_TECHNICIANSIGNATUREPATH));
				if (fileName != null && fileName.length() > 0){
					File file = new File(fileName);
					if (file.exists())
						file.delete();
				}
				
				fileName = cursor.getString(cursor.getColumnIndex(COLUMN_STAFFSIGNOFFSIGNATUREPATH));
				if (fileName != null && fileName.length() > 0){
					File file = new File(fileName);
					if (file.exists())
						file.delete();
				}
			}
			
			cursor.close();
		}
		
		// True only when a row with this id was actually removed.
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + jobAttendanceID, null) > 0;
		

	}

	/**
	 * Removes every row but leaves signature image files on disk. Any exception is logged as a
	 * warning and swallowed, so callers get no failure signal.
	 */
	public void clearAll(){
		try{
			String script = String.format("delete from %s", TABLE_NAME);
			mDB.execSQL(script);
			
		}catch(Exception ex){
			Log.w("DB", ex.toString());
		}
	}

	/**
	 * Produces comma-separated "key":"value" pairs with no surrounding braces, leaving the caller
	 * to wrap them. It returns "" when the id has no row. Only the first pair lacks a leading
	 * comma, so JobID must stay first. Every value, numbers included, is written as a quoted
	 * string, and date strings are inserted without escaping.
	 */
	public String getJSONString(long jobAttendanceID){
		String json = "";

		Cursor cursor = mDB.query(true, TABLE_NAME, null,
                COLUMN_ID + "=" + jobAttendanceID, null,
                null, null, null, null);

		if (cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				// JobID
				int jobID = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBID));
				// The stored JobID is not written directly; it goes through the job helper's
				// getJobID before output.
				json = json + String.format("\"%s\":\"%d\"\n", COLUMN_JOBID, Database.getInstance().job().getJobID(jobID));

				// SupplierCompanyID
				json = json + String.format(",\"%s\":\"%d\"\n", COLUMN_SUPPLIERCOMPANYID, cursor.getInt(cursor.getColumnIndex(COLUMN_SUPPLIERCOMPANYID)));

				// CompanyContactID
				json = json + String.format(",\"%s\":\"%d\"\n", COLUMN_COMPANYCONTACTID, cursor.getInt(cursor.getColumnIndex(COLUMN_COMPANYCONTACTID)));

				// SignOutDate
				int index = cursor.getColumnIndex(COLUMN_SIGNOUTDATE);
				// Nullable fields are left out entirely when NULL, rather than written as empty or
				// null values.
				if (!cursor.isNull(index))
					json = json + String.format(",\"%s\":\"%s\"\n", COLUMN_SIGNOUTDATE, cursor.getString(index));

				// SignOutGPSLatitude
				index = cursor.getColumnIndex(COLUMN_SIGNOUTGPSLATITUDE);
				// Locale.US forces a dot as the decimal separator whatever the device locale;
				// %.10f pads to ten places, so a latitude of -33.8688 becomes "-33.8688000000".
				if (!cursor.isNull(index))
					json = json + String.format(Locale.US, ",\"%s\":\"%.10f\"", COLUMN_SIGNOUTGPSLATITUDE, cursor.getDouble(index));

				// SignOutGPSLongitude
				index = cursor.getColumnIndex(COLUMN_SIGNOUTGPSLONGITUDE);
				if (!cursor.isNull(index))
					json = json + String.format(Locale.US, ",\"%s\":\"%.10f\"", COLUMN_SIGNOUTGPSLONGITUDE, cursor.getDouble(index));

				// TechnicianSignaturePath
				index = cursor.getColumnIndex(COLUMN_TECHNICIANSIGNATUREPATH);
				if (!cursor.isNull(index)){
					String fileName = cursor.getString(index);
					// The image contents go into the JSON as base64 under the key
					// TechnicianSignature, not under the path column name.
					String base64 = MainLibrary.convertFileToBase64(fileName);
					json = json + String.format(",\"TechnicianSignature\":\"%s\"\n", base64);
				}

				// StaffSignoffID
				json = json + String.format(",\"%s\":\"%d\"\n", COLUMN_STAFFSIGNOFFID, cursor.getInt(cursor.getColumnIndex(COLUMN_STAFFSIGNOFFID)));

				// StaffSignoffSignaturePath
				index = cursor.getColumnIndex(COLUMN_STAFFSIGNOFFSIGNATUREPATH);
				// Same handling as the technician signature, emitted under the key
				// StaffSignoffSignature.
				if (!cursor.isNull(index)){
					String fileName = cursor.getString(index);
					String base64 = MainLibrary.convertFileToBase64(fileName);
					json = json + String.format(",\"StaffSignoffSignature\":\"%s\"\n", base64);
				}

				// StaffSignoffDate
				index = cursor.getColumnIndex(COLUMN_STAFFSIGNOFFDATE);
				if (!cursor.isNull(index))
					json = json + String.format(",\"%s\":\"%s\"\n", COLUMN_STAFFSIGNOFFDATE, cursor.getString(index));

				// StaffSignoffGPSLatitude
				index = cursor.getColumnIndex(COLUMN_STAFFSIGNOFFGPSLATITUDE);
				if (!cursor.isNull(index))
					json = json + String.format(Locale.US, ",\"%s\":\"%.10f\"", COLUMN_STAFFSIGNOFFGPSLATITUDE, cursor.getDouble(index));

				// StaffSignoffGPSLongitude
				index = cursor.getColumnIndex(COLUMN_STAFFSIGNOFFGPSLONGITUDE);
				if (!cursor.isNull(index))
					json = json + String.format(Locale.US, ",\"%s\":\"%.10f\"", COLUMN_STAFFSIGNOFFGPSLONGITUDE, cursor.getDouble(index));

			}
			// The cursor is closed whether or not a row was found; this is the only cleanup path.
			cursor.close();
		}

		return json;
	}

}
