/*
 * Reads and writes the local SQLite Job table, and builds that table's create script. Rows fall
 * into two groups by SurveyScheduleLocationID: null marks an ordinary job and non-null a survey
 * job, so most queries, picker lists and clear methods come in pairs, one for each group. Each row
 * has two keys: the local autoincrement _id and JobID. Many lookups take one key and return the
 * other, so the parameter named id means different things in different methods. Writes that set
 * Upload to 1 mark rows that the upload queries later return. Methods that return a Cursor leave
 * it open for the caller, while the scalar helpers close their own cursors.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirelia.MainLibrary;

/**
 * Holds one database handle given by the caller and runs every query through it, with no caching,
 * so results always show the current table contents.
 */
public class Job {
	
	public static final String COLUMN_ID = "_id";
	/**
	 * JobID is separate from the local _id and may be null, as createJob shows by branching on
	 * whether it is present.
	 */
	public static final String COLUMN_JOBID = "JobID";
	public static final String COLUMN_JOBSTATUSID = "JobStatusID";
	public static final String COLUMN_JOBTYPEID = "JobTypeID";
	public static final String COLUMN_JOBPRIORITYID = "JobPriorityID";
	public static final String COLUMN_JOBDESC = "JobDesc";
	public static final String COLUMN_CONTROLLEDBY = "ControlledBy";
	public static final String COLUMN_SITEID = "SiteID";
	public static final String COLUMN_BUILDINGID = "SiteBuildingID";
	public static final String COLUMN_LEVELID = "SiteBuildingLevelID";
	public static final String COLUMN_ROOMID = "SiteBuildingLevelRoomID";
	public static final String COLUMN_ESTIMATEDPRICE = "EstimatedPrice";
	public static final String COLUMN_CLIENTCOMPANYID = "ClientCompanyID";
	public static final String COLUMN_ISSUEDTOCOMPANYID = "IssuedToCompanyID";
	public static final String COLUMN_ISSUEDTOCONTACTID = "IssuedToContactID";
	public static final String COLUMN_SERVICETYPEID = "ServiceTypeID";
	public static final String COLUMN_CALLERNAME = "CallerName";
	public static final String COLUMN_CALLERPHONENO = "CallerPhoneNo";
	public static final String COLUMN_CALLERLOCATION = "CallerLocation";
	public static final String COLUMN_RECEIVEDDATE = "ReceivedDate";
	public static final String COLUMN_RESPONSEREQUIRED = "ResponseRequired";
	public static final String COLUMN_RESPONSERECEIVED = "ResponseReceived";
	public static final String COLUMN_REQUIREDDATE = "RequirdDate";
	public static final String COLUMN_COMPLETEDDATE = "CompletedDate";
	public static final String COLUMN_JOBSTARTDATE = "JobStartDate";
	/**
	 * Null here means an ordinary job and non-null means a survey job; nearly every query below
	 * filters on this column.
	 */
	public static final String COLUMN_SURVEYSCHEDULELOCATIONID = "SurveyScheduleLocationID";
	public static final String COLUMN_ASSETID = "AssetID";
	/**
	 * Read as a flag where 1 means the row is waiting for upload; createJob defaults it to 0 and
	 * the accept, complete and setUpload methods set it to 1.
	 */
	public static final String COLUMN_UPLOAD = "Upload";
	public static final String COLUMN_ENTEREDBY = "EnteredBy";
	public static final String COLUMN_NEW = "New";
	public static final String COLUMN_SCHEDULEID = "ScheduleID";
	public static final String COLUMN_PARENTID = "ParentID";
	public static final String COLUMN_MATRIXTYPEID = "MatrixTypeID";
	public static final String COLUMN_SURVEYID = "SurveyID";
	public static final String COLUMN_SURVEYDEFECTCOSTID = "SurveyDefectCostID";
	public static final String COLUMN_CLIENTCONTACTNAME = "ClientContactName";
	public static final String COLUMN_CLIENTCONTACTPHONENO = "ClientContactPhoneNo";
	public static final String COLUMN_CLIENTCONTACTMOBILENO = "ClientContactMobileNo";
	public static final String COLUMN_OWNERCONTACTNAME = "OwnerContactName";
	public static final String COLUMN_OWNERCONTACTPHONENO = "OwnerContactPhoneNo";
	public static final String COLUMN_OWNERCONTACTMOBILENO = "OwnerContactMobileNo";
	public static final String COLUMN_PROPERTYMANAGERNAME = "PropertyManagerName";
	public static final String COLUMN_PROPERTYMANAGERPHONENO = "PropertyManagerPhoneNo";
	public static final String COLUMN_PROPERTYMANAGERMOBILENO = "PropertyManagerMobileNo";
	public static final String COLUMN_INVOICENO = "InvoiceNo";
	public static final String COLUMN_REQUIREDHOURS = "RequiredHours";
	public static final String COLUMN_ROOTCAUSE = "RootCause";
	public static final String COLUMN_FUNCTIONID = "FunctionID";
	public static final String COLUMN_PURCHASECONTRACTID = "PurchaseContractID";
	public static final String COLUMN_SUBCONTRACTORID = "SubContractorID";
	
	public static final String TABLE_NAME = "Job";	      
	
	/**
	 * Opened and closed outside this class; every method assumes it is open.
	 */
	private SQLiteDatabase mDB;	

	public Job(SQLiteDatabase database) {
		mDB = database;								
	}
	
	/**
	 * Builds the DDL by appending one column definition per line. Every line ends in ",\n" except
	 * the last, because SQL allows no trailing comma, so a new column added at the end must move
	 * that comma. The method is static, so the script can be run before any instance exists.
	 */
	public static String getTableCreateScript() {
		String sql;
		
		sql = String.format("create table %s (\n", TABLE_NAME);
		sql = sql + String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		sql = sql + String.format("%s integer null,\n", COLUMN_JOBID);
		sql = sql + String.format("%s integer null,\n", COLUMN_JOBSTATUSID);
		sql = sql + String.format("%s integer null,\n", COLUMN_JOBTYPEID);
		sql = sql + String.format("%s integer null,\n", COLUMN_JOBPRIORITYID);
		// JobDesc is the only column declared not null, so an insert without it fails and
		// mDB.insert returns -1.
		sql = sql + String.format("%s text not null,\n", COLUMN_JOBDESC);
		sql = sql + String.format("%s integer null,\n", COLUMN_CONTROLLEDBY);				
		sql = sql + String.format("%s integer null,\n", COLUMN_SITEID);
		sql = sql + String.format("%s integer null,\n", COLUMN_BUILDINGID);
		sql = sql + String.format("%s integer null,\n", COLUMN_LEVELID);
		sql = sql + String.format("%s integer null,\n", COLUMN_ROOMID);
		// SQLite does not enforce declared sizes such as decimal(18,2) or varchar(50); they only
		// set the column's type affinity.
		sql = sql + String.format("%s decimal(18,2) null,\n", COLUMN_ESTIMATEDPRICE);
		sql = sql + String.format("%s integer null,\n", COLUMN_CLIENTCOMPANYID);
		sql = sql + String.format("%s integer null,\n", COLUMN_ISSUEDTOCOMPANYID);
		sql = sql + String.format("%s integer null,\n", COLUMN_ISSUEDTOCONTACTID);
		sql = sql + String.format("%s integer null,\n", COLUMN_SERVICETYPEID);
		sql = sql + String.format("%s varchar(50) null,\n", COLUMN_CALLERNAME);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_CALLERPHONENO);
		sql = sql + String.format("%s varchar(200) null,\n", COLUMN_CALLERLOCATION);
		// SQLite has no native datetime type, so these columns hold whatever is written to them,
		// such as the strings from MainLibrary.getStringDate in acceptJob and completeJob.
		sql = sql + String.format("%s datetime null,\n", COLUMN_RECEIVEDDATE);
		sql = sql + String.format("%s datetime null,\n", COLUMN_RESPONSEREQUIRED);
		sql = sql + String.format("%s datetime null,\n", COLUMN_RESPONSERECEIVED);
		sql = sql + String.format("%s datetime null,\n", COLUMN_REQUIREDDATE);
		sql = sql + String.format("%s datetime null,\n", COLUMN_COMPLETEDDATE);
		sql = sql + String.format("%s integer null,\n", COLUMN_SURVEYSCHEDULELOCATIONID);
		sql = sql + String.format("%s integer null,\n", COLUMN_ASSETID);
		sql = sql + String.format("%s integer null,\n", COLUMN_UPLOAD);
		sql = sql + String.format("%s integer null,\n", COLUMN_ENTEREDBY);
		sql = sql + String.format("%s integer null,\n", COLUMN_SCHEDULEID);
		sql = sql + String.format("%s integer null,\n", COLUMN_PARENTID);
		sql = sql + String.format("%s varchar(100) null,\n", COLUMN_CLIENTCONTACTNAME);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_CLIENTCONTACTPHONENO);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_CLIENTCONTACTMOBILENO);
		sql = sql + String.format("%s varchar(100) null,\n", COLUMN_OWNERCONTACTNAME);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_OWNERCONTACTPHONENO);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_OWNERCONTACTMOBILENO);
		sql = sql + String.format("%s varchar(100) null,\n", COLUMN_PROPERTYMANAGERNAME);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_PROPERTYMANAGERPHONENO);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_PROPERTYMANAGERMOBILENO);
		sql = sql + String.format("%s varchar(20) null,\n", COLUMN_INVOICENO);
		sql = sql + String.format("%s integer null,\n", COLUMN_NEW);
		sql = sql + String.format("%s integer null,\n", COLUMN_MATRIXTYPEID);
		sql = sql + String.format("%s integer null,\n", COLUMN_SURVEYID);
		sql = sql + String.format("%s integer null,\n", COLUMN_SURVEYDEFECTCOSTID);
		sql = sql + String.format("%s datetime null,\n", COLUMN_JOBSTARTDATE);
		sql = sql + String.format("%s decimal(18,2) null,\n", COLUMN_REQUIREDHOURS);
		sql = sql + String.format("%s text null,\n", COLUMN_ROOTCAUSE);
		sql = sql + String.format("%s integer null,\n", COLUMN_FUNCTIONID);
		sql = sql + String.format("%s integer null,\n", COLUMN_PURCHASECONTRACTID);
		// As the final column, this line has no trailing comma before the closing parenthesis.
		sql = sql + String.format("%s integer null\n", COLUMN_SUBCONTRACTORID);
		sql = sql + ");";

		return sql;
	}
	
	/**
	 * Returns summary columns for ordinary jobs only. With no ORDER BY, row order is whatever
	 * SQLite yields, and the caller must close the cursor.
	 */
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] {
				COLUMN_ID,
				COLUMN_JOBID,
				COLUMN_JOBDESC,
				COLUMN_RECEIVEDDATE, 
				COLUMN_JOBSTATUSID, 
				COLUMN_COMPLETEDDATE  
				}, COLUMN_SURVEYSCHEDULELOCATIONID + " is null " , null, null, null, null);
	}

	/**
	 * Looks up by local _id and returns "" when no row matches. Because JobDesc is declared not
	 * null, a matching row yields real text.
	 */
	public String getJobDescription(long id) {
		String sql = "";
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_JOBDESC}, COLUMN_ID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				sql = cursor.getString(cursor.getColumnIndex(COLUMN_JOBDESC));
			}
			cursor.close();
		}		
		return sql;		
	}
	
	/**
	 * Lists ordinary jobs joined to their lookup and location tables. Each location id filters
	 * only when it is greater than 0, so 0 means "any" at that level. For example, siteId 5 with
	 * every other id 0 and technicianOnly false produces "where SurveyScheduleLocationID is null
	 * and Job.SiteID = 5 order by <sortBy> asc".
	 */
	public Cursor getByLocation(long siteId, long buildingId, long levelId, long roomId, boolean technicianOnly, int order, String sortBy) {
		
		String sql;
		String where;
		
		// The seven Job columns fill the %s placeholders in order. The ifnull calls make a job
		// with no matching LU_JobStatus row, including a null JobStatusID, show 'Job Request', and
		// make a missing priority show ''.
		sql = String.format("select Job.%s, Job.%s, Job.%s, Job.%s, Job.%s, Job.%s, Job.%s, Site.SiteName, SiteBuilding.BuildingName, SiteBuildingLevel.LevelDesc, SiteBuildingLevelRoom.RoomDesc, ifnull(LU_JobStatus.JobStatusDescription, 'Job Request') as JobStatusDescription, ifnull(LU_JobPriority.JobPriorityDesc, '') as JobPriorityDesc, LU_JobStatus.BackgroundColor, LU_JobStatus.FontColor, JobViewHistory.Viewed, LU_JobType.JobTypeDesc ", 
				COLUMN_ID, COLUMN_JOBID, COLUMN_JOBDESC, COLUMN_REQUIREDDATE, COLUMN_JOBSTATUSID, COLUMN_COMPLETEDDATE, COLUMN_UPLOAD
				);
		
		// Left outer joins keep jobs whose lookup or location row is missing, with nulls in those
		// columns. Each fragment ends in a space so the joined string stays valid SQL.
		sql += "from Job left outer join LU_JobStatus on LU_JobStatus._id = Job.JobStatusID ";
		sql += "left outer join LU_JobPriority on LU_JobPriority._id = Job.JobPriorityID ";
		sql += "left outer join LU_JobType on LU_JobType._id = Job.JobTypeID ";
		sql += "left outer join JobViewHistory on JobViewHistory.JobID = Job.JobID ";
		sql += "left outer join Site on Site._id = Job.SiteID ";
		sql += "left outer join SiteBuilding on SiteBuilding._id = Job.SiteBuildingID ";
		sql += "left outer join SiteBuildingLevel on SiteBuildingLevel._id = Job.SiteBuildingLevelID ";
		sql += "left outer join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Job.SiteBuildingLevelRoomID ";
		where = String.format("where %s is null ", Job.COLUMN_SURVEYSCHEDULELOCATIONID);
		// a positive value filters by the company the job is issued to
		if (order>0) where += String.format("and Job.IssuedToCompanyID = %d ", order);
		// Limits results to jobs issued to the stored TechnicianID setting. If that setting is
		// absent, the default 0 is used, so only rows with IssuedToContactID 0 match.
		if (technicianOnly) 
			where += String.format("and Job.IssuedToContactID = %d ", Database.getInstance().setting().getInt("TechnicianID", 0));
		// The location filters are independent of one another: a building filter works without a
		// site filter, and all given filters are ANDed.
		if (siteId>0) where += String.format("and Job.SiteID = %d ", siteId);
		if (buildingId>0) where += String.format("and Job.SiteBuildingID = %d ", buildingId);
		if (levelId>0) where += String.format("and Job.SiteBuildingLevelID = %d ", levelId);
		if (roomId>0) where += String.format(" and Job.SiteBuildingLevelRoomID = %d ", roomId);
		if (where!="") sql += where;
		// sortBy is placed into the SQL as written and the order is always ascending, so sortBy
		// must name a column that this select can reach, for example Job.JobID.
		sql += String.format("order by %s asc", sortBy);
		// The caller owns the returned cursor and must close it.
		return mDB.rawQuery(sql, null);
	}	
	
	/**
	 * Survey counterpart of getByLocation. It keeps rows whose SurveyScheduleLocationID is not
	 * null, has no company filter, selects JobStartDate in place of the required date, and wraps
	 * each location name in ifnull so callers get '' instead of null.
	 */
	public Cursor getSurveyJob(long siteId, long buildingId, long levelId, long roomId, boolean technicianOnly, String sortBy) {
		
		String sql;
		String where;
		
		sql = String.format("select Job.%s, Job.%s, Job.%s, Job.%s, Job.%s, Job.%s, ifnull(Site.SiteName, '') as SiteName, ifnull(SiteBuilding.BuildingName, '') as BuildingName, ifnull(SiteBuildingLevel.LevelDesc, '') as LevelDesc, ifnull(SiteBuildingLevelRoom.RoomDesc, '') as RoomDesc, Job.Upload, LU_JobStatus.BackgroundColor, LU_JobStatus.FontColor ",
				Job.COLUMN_ID, Job.COLUMN_JOBID, Job.COLUMN_JOBDESC, Job.COLUMN_JOBSTARTDATE, Job.COLUMN_SITEID, Job.COLUMN_COMPLETEDDATE  
				);
		
		sql += "from Job left outer join Site on Site._id = Job.SiteID ";		
		sql += "left outer join LU_JobStatus on LU_JobStatus._id = Job.JobStatusID ";
		sql += "left outer join SiteBuilding on SiteBuilding._id = Job.SiteBuildingID ";
		sql += "left outer join SiteBuildingLevel on SiteBuildingLevel._id = Job.SiteBuildingLevelID ";
		sql += "left outer join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Job.SiteBuildingLevelRoomID ";
		where = String.format("where %s is not null ", Job.COLUMN_SURVEYSCHEDULELOCATIONID);
		if (technicianOnly) 
			where += String.format("and Job.IssuedToContactID = %d ", Database.getInstance().setting().getInt("TechnicianID", 0));
		if (siteId>0) where += String.format("and Job.SiteID = %d ", siteId);
		if (buildingId>0) where += String.format("and Job.SiteBuildingID = %d ", buildingId);
		if (levelId>0) where += String.format("and Job.SiteBuildingLevelID = %d ", levelId);
		if (roomId>0) where += String.format(" and Job.SiteBuildingLevelRoomID = %d ", roomId);
		if (where!="") sql += where;
		sql += String.format("order by %s asc", sortBy);
		return mDB.rawQuery(sql, null);
	}

	/**
	 * Looks up by JobID, not _id, and builds "description (SiteName BuildingName)". For example,
	 * "Roof check", site "North" and building "Block A" give "Roof check (North Block A)"; with no
	 * site or building the names become '', giving "Roof check ( )". Returns "" when no row
	 * matches, and if several rows share the JobID only the first one is used.
	 */
	public String getSurveyTitle(int id) {
		String title = "";
		String sql;
		
		sql = String.format("select Job.%s, ifnull(Site.SiteName, '') as SiteName, ifnull(SiteBuilding.BuildingName, '') as BuildingName, ifnull(SiteBuildingLevel.LevelDesc, '') as LevelDesc, ifnull(SiteBuildingLevelRoom.RoomDesc, '') as RoomDesc ",
				Job.COLUMN_JOBDESC
				);
		
		sql += "from Job left outer join Site on Site._id = Job.SiteID ";		
		sql += "left outer join SiteBuilding on SiteBuilding._id = Job.SiteBuildingID ";
		sql += "left outer join SiteBuildingLevel on SiteBuildingLevel._id = Job.SiteBuildingLevelID ";
		sql += "left outer join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Job.SiteBuildingLevelRoomID ";
		sql += String.format("where Job.%s = %d", COLUMN_JOBID, id);
		
		Cursor cursor = mDB.rawQuery(sql, null);        	
    	if (cursor != null)
    	{
    		if (cursor.getCount() > 0)
    		{
    			cursor.moveToFirst();    			
    			title = cursor.getString(cursor.getColumnIndex(Job.COLUMN_JOBDESC));
				title = title + String.format(" (%s %s)", 
						cursor.getString(cursor.getColumnIndex("SiteName")),
						cursor.getString(cursor.getColumnIndex("BuildingName")));
    		}							
    		cursor.close();
    	}
		return title;
	}

	/**
	 * Returns _id and JobID of ordinary jobs flagged Upload = 1. The caller closes the cursor.
	 */
	public Cursor getUploadRecord() {
		return mDB.query(TABLE_NAME, new String[] {
				COLUMN_ID,
				COLUMN_JOBID
				}, COLUMN_SURVEYSCHEDULELOCATIONID + " is null and " + COLUMN_UPLOAD + "=1", null, null, null, null);	
	}	

	/**
	 * Checks both groups and returns true if either one has at least one flagged row, which equals
	 * asking whether any row has Upload = 1. Both cursors are closed here.
	 */
	public boolean hasUploadRecord() {
		Cursor cursor;
		boolean hasRecord = false;
		
		cursor = getUploadRecord();
		if (cursor != null)
		{				
			if (cursor.getCount() > 0) hasRecord = true;
			cursor.close();  
		}

		cursor = getSurveyUploadRecord();
		if (cursor != null)
		{				
			if (cursor.getCount() > 0) hasRecord = true;
			cursor.close();  
		}

		return hasRecord;
	}

	/**
	 * Survey counterpart of getUploadRecord, for rows with a non-null SurveyScheduleLocationID.
	 */
	public Cursor getSurveyUploadRecord() {
		return mDB.query(TABLE_NAME, new String[] {
				COLUMN_ID,
				COLUMN_JOBID
				}, COLUMN_SURVEYSCHEDULELOCATIONID + " is not null and " + COLUMN_UPLOAD + "=1", null, null, null, null);	
	}	

	/**
	 * Returns every column of the row with this local _id, already moved to the first row. When
	 * nothing matches, moveToFirst has no row to reach and the cursor is empty, so callers should
	 * check getCount before reading. The caller closes the cursor.
	 */
	public Cursor getJob(long id) throws SQLException { 
		Cursor mCursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Keyed by JobID. Returns 0 when no row matches; with SQLite cursors a null SiteBuildingID
	 * also reads as 0 through getInt.
	 */
	public int getBuildingID(long id) { 
		int bid = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_BUILDINGID}, COLUMN_JOBID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				bid = cursor.getInt(cursor.getColumnIndex(COLUMN_BUILDINGID));
			}
			cursor.close();
		}		
		return bid;		
	}
	
	/**
	 * Keyed by JobID, and returns 0 when no row matches.
	 */
	public int getSiteID(long id) { 
		int sid = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_SITEID}, COLUMN_JOBID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				sid = cursor.getInt(cursor.getColumnIndex(COLUMN_SITEID));
			}
			cursor.close();
		}		
		return sid;		
	}
	
	/**
	 * Same as getMatrixTypeID but keyed by the local _id instead of JobID.
	 */
	public int getMatrixTypeIDByID(long id) { 
		int mt = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_MATRIXTYPEID}, COLUMN_ID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				mt = cursor.getInt(cursor.getColumnIndex(COLUMN_MATRIXTYPEID));
			}
			cursor.close();
		}		
		return mt;		
	}
	
	/**
	 * Keyed by JobID, and returns 0 when no row matches.
	 */
	public int getMatrixTypeID(long id) { 
		int mt = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_MATRIXTYPEID}, COLUMN_JOBID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				mt = cursor.getInt(cursor.getColumnIndex(COLUMN_MATRIXTYPEID));
			}
			cursor.close();
		}		
		return mt;		
	}
	
	/**
	 * Keyed by JobID, and returns 0 when no row matches.
	 */
	public int getSurveyID(long id) { 
		int sid = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_SURVEYID}, COLUMN_JOBID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				sid = cursor.getInt(cursor.getColumnIndex(COLUMN_SURVEYID));
			}
			cursor.close();
		}		
		return sid;		
	}
	
	/**
	 * Keyed by JobID, and returns 0 when no row matches.
	 */
	public int getSurveyDefectCostID(long id) { 
		int sid = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_SURVEYDEFECTCOSTID}, COLUMN_JOBID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				sid = cursor.getInt(cursor.getColumnIndex(COLUMN_SURVEYDEFECTCOSTID));
			}
			cursor.close();
		}		
		return sid;		
	}

	/**
	 * Maps a JobID to the local _id. A return of 0 means no local row, because autoincrement ids
	 * start at 1; createJob and setUploadByJobID depend on this.
	 */
	public int getPrimaryID(long id) { 
		int jid = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_ID}, COLUMN_JOBID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				jid = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			}
			cursor.close();
		}		
		return jid;		
	}
	
	/**
	 * Reverse of getPrimaryID: maps a local _id to its JobID, or returns 0 when no row matches.
	 */
	public int getJobID(long id) { 
		int jid = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_JOBID}, COLUMN_ID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				jid = cursor.getInt(cursor.getColumnIndex(COLUMN_JOBID));
			}
			cursor.close();
		}		
		return jid;		
	}	

	/**
	 * Keyed by JobID. A return of 0 covers both a missing row and an ordinary job whose column is
	 * null.
	 */
	public int getSurveyScheduleLocationID(long id) { 
		int ssl = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {Job.COLUMN_SURVEYSCHEDULELOCATIONID}, 
				COLUMN_JOBID + "=" + id, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				ssl = cursor.getInt(cursor.getColumnIndex(Job.COLUMN_SURVEYSCHEDULELOCATIONID));
			}
			cursor.close();
		}		
		return ssl;		
	}	
	
	/**
	 * Counts distinct JobID values over rows where IssuedToContactID equals ic OR ControlledBy
	 * equals cb, across both ordinary and survey jobs. Because the query is distinct on one
	 * column, two rows with the same JobID count once. For example, rows with JobIDs 7, 7 and 9
	 * that all match give 2.
	 */
	public int getTotalAssignedJob(int ic, int cb) { 
		int t = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_JOBID}, 
				COLUMN_ISSUEDTOCONTACTID + "=" + ic + " or " + COLUMN_CONTROLLEDBY + " = " + cb, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				t = cursor.getCount();
			}
			cursor.close();
		}		
		return t;		
	}
	
	/**
	 * Counts distinct JobID values among rows linked to the asset, across both groups.
	 */
	public int getTotalAttachedToAsset(int assetID) { 
		int t = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_JOBID}, 
				COLUMN_ASSETID + "=" + assetID, null, null, null, null,	null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				t = cursor.getCount();
			}
			cursor.close();
		}		
		return t;		
	}
	
	/**
	 * Adds default values to the caller's ContentValues in place: Upload becomes 0, so new rows
	 * are not queued for upload, and EnteredBy becomes the user id of the stored technician. With
	 * a JobID, the row is inserted only if no row already has that JobID. Without one, the row is
	 * inserted directly. Returns the new _id, or -1.
	 */
	public long createJob(ContentValues values) {
		long id;
		
		if (values.containsKey(COLUMN_UPLOAD) == false)
			values.put(COLUMN_UPLOAD, 0); 
		if (values.containsKey(COLUMN_ENTEREDBY) == false)
			values.put(COLUMN_ENTEREDBY, Database.getInstance().contact().getUserID(Database.getInstance().setting().getInt("TechnicianID", 0))); 
		
		// getAsInteger returns null both when the key is absent and when the value cannot be
		// converted, and either case takes the plain-insert branch.
		if (values.getAsInteger(Job.COLUMN_JOBID) != null) { //job already carries a server JobID
			int jobId = values.getAsInteger(Job.COLUMN_JOBID);
			
			// -1 is kept when the JobID already exists locally, which is the same value insert
			// returns on failure.
			id = -1;				
			if (getPrimaryID(jobId)==0) { //0 = not stored yet, insert a new record
				id = mDB.insert(TABLE_NAME, null, values);
				if (id!=-1) { //update jobsafetycheck
					// Receives the server JobID and the new local _id only after a successful
					// insert.
					Database.getInstance().jobSafetyCheck().relinkJob(jobId, (int) id);    
				}
			}			
			// Runs whether or not a row was inserted, so a JobID that is already stored still gets
			// this call.
			Database.getInstance().jobViewHistory().create(jobId);
		} else {
			id = mDB.insert(TABLE_NAME, null, values);
		}
		return id;
	}

	/**
	 * Updates by local _id and returns true only if at least one row changed, so an unknown id
	 * gives false.
	 */
	public boolean updateJob(long id, ContentValues values) {
		return mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + id, null) > 0;
	}
	
	/**
	 * Stamps ResponseReceived with the current time as a string and sets Upload to 1, so the row
	 * shows up in the upload queries.
	 */
	public boolean acceptJob(long id) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RESPONSERECEIVED, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
		values.put(COLUMN_UPLOAD, 1);		
		
		return updateJob(id, values);
	}
	
	/**
	 * Stamps CompletedDate with the current time and queues the row for upload in a single update.
	 */
	public boolean completeJob(long id) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_COMPLETEDDATE, MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
		values.put(COLUMN_UPLOAD, 1);
		
		return updateJob(id, values);
	}
	
	/**
	 * Sets CompletedDate to SQL null, so the row reads as not completed, and queues the change for
	 * upload.
	 */
	public boolean clearCompletedDate(long id) {
		ContentValues values = new ContentValues();
		values.putNull(COLUMN_COMPLETEDDATE);
		values.put(COLUMN_UPLOAD, 1);
		
		return updateJob(id, values);
	}
	
	public boolean setUpload(long id) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_UPLOAD, 1);
		
		return updateJob(id, values);
	}
	
	/**
	 * Converts a JobID to _id first. An unknown JobID becomes 0, no row has _id 0, and the update
	 * returns false.
	 */
	public boolean setUploadByJobID(long id) {
		int jid = getPrimaryID(id);
		ContentValues values = new ContentValues();
		values.put(COLUMN_UPLOAD, 1);
		
		return updateJob(jid, values);
	}	

	/**
	 * Returns true only when the row exists and Upload is exactly 1; a missing row, 0 or null
	 * gives false.
	 */
	public boolean recordChanged(long id) {
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_UPLOAD}, 
				COLUMN_ID + "=" + id, null, null, null, null, null);
        boolean isChanged = false;
        
        if (cursor != null)
        {
        	if (cursor.getCount() > 0)
        	{
        		cursor.moveToFirst();        		
        		isChanged =(cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD)) == 1);        		
        	}        	
        	cursor.close();
        }
        return isChanged;
	}	

	/**
	 * Deletes by local _id and returns true if a row was removed.
	 */
	public boolean deleteJob(long id) {
		return mDB.delete(TABLE_NAME, COLUMN_ID + "=" + id, null) > 0;
	}

	/**
	 * Removes rows of both groups. Any exception is logged under the tag "DB" and not rethrown, so
	 * callers cannot detect a failure.
	 */
	public void clearAllJob() {
		try
		{	
			mDB.execSQL(String.format("delete from %s", TABLE_NAME));
		}
        catch (Exception ex)
        {
            Log.w("DB", ex.toString());
        }
	}   

	/**
	 * Removes only ordinary jobs, leaving survey rows in place, and handles exceptions the same
	 * way as clearAllJob.
	 */
	public void clearJob() {
		try
		{
			String s;		
			s = String.format("delete from %s where %s is null", TABLE_NAME, COLUMN_SURVEYSCHEDULELOCATIONID);					
			mDB.execSQL(s);
		}
		catch (Exception ex)
		{
			Log.w("DB", ex.toString());
		}
	}

	/**
	 * Removes only survey jobs and handles exceptions the same way.
	 */
	public void clearSurveyJob() {
		try
		{
			String s;		
			s = String.format("delete from %s where %s is not null", TABLE_NAME, COLUMN_SURVEYSCHEDULELOCATIONID);					
			mDB.execSQL(s);
		}
		catch (Exception ex)
		{
			Log.w("DB", ex.toString());
		}
	}
	
	/**
	 * The inner join returns only sites that at least one ordinary job points to, and distinct
	 * collapses several jobs at the same site into one row. This list is the top level of the
	 * site, building, level and room lists below, each filtered by the id chosen one level up.
	 */
	public Cursor getSiteList() {
    	String sql;
    	 
    	sql = "select distinct Site._id, SiteName, Address ";
    	sql += "from Job join Site on Site._id = Job.SiteID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is null ";
    	sql += "order by SiteName asc";
    	return mDB.rawQuery(sql, null);        		
    }    
    
    /**
     * Lists buildings that ordinary jobs at the given site point to.
     */
    public Cursor getBuildingList(int siteId) {
    	String sql;
    	    	
    	sql = "select distinct SiteBuilding._id, BuildingName ";
    	sql += "from Job join SiteBuilding on SiteBuilding._id = Job.SiteBuildingID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is null ";
    	sql += String.format("and Job.SiteID = %d ", siteId);
    	sql += "order by BuildingName asc";
    	return mDB.rawQuery(sql, null);        		
    }
	
    /**
     * Lists levels that ordinary jobs in the given building point to.
     */
    public Cursor getLevelList(int buildingId) {
    	String sql;
    	    	
    	sql = "select distinct SiteBuildingLevel._id, LevelDesc ";
    	sql += "from Job join SiteBuildingLevel on SiteBuildingLevel._id = Job.SiteBuildingLevelID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is null ";
    	sql += String.format("and Job.SiteBuildingID = %d ", buildingId);
    	sql += "order by LevelDesc asc";
    	return mDB.rawQuery(sql, null);        		
    }
    
    /**
     * Lists rooms that ordinary jobs on the given level point to.
     */
    public Cursor getRoomList(int levelId) {
    	String sql;
    	    	
    	sql = "select distinct SiteBuildingLevelRoom._id, RoomDesc ";
    	sql += "from Job join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Job.SiteBuildingLevelRoomID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is null ";
    	sql += String.format("and Job.SiteBuildingLevelID = %d ", levelId);
    	sql += "order by RoomDesc asc";
    	return mDB.rawQuery(sql, null);        		
    }
    
    /**
     * Survey counterpart of getSiteList; it selects no Address column.
     */
    public Cursor getSiteListForSurvey() {
    	String sql;
    	 
    	sql = "select distinct Site._id, SiteName ";
    	sql += "from Job join Site on Site._id = Job.SiteID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is not null ";
    	sql += "order by SiteName asc";
    	return mDB.rawQuery(sql, null);        		
    }    
    
    /**
     * Lists buildings that survey jobs at the given site point to.
     */
    public Cursor getBuildingListForSurvey(int siteId) {
    	String sql;
    	    	
    	sql = "select distinct SiteBuilding._id, BuildingName ";
    	sql += "from Job join SiteBuilding on SiteBuilding._id = Job.SiteBuildingID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is not null ";
    	sql += String.format("and Job.SiteID = %d ", siteId);
    	sql += "order by BuildingName asc";
    	return mDB.rawQuery(sql, null);        		
    }
	
    /**
     * Lists levels that survey jobs in the given building point to.
     */
    public Cursor getLevelListForSurvey(int buildingId) {
    	String sql;
    	    	
    	sql = "select distinct SiteBuildingLevel._id, LevelDesc ";
    	sql += "from Job join SiteBuildingLevel on SiteBuildingLevel._id = Job.SiteBuildingLevelID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is not null ";
    	sql += String.format("and Job.SiteBuildingID = %d ", buildingId);
    	sql += "order by LevelDesc asc";
    	return mDB.rawQuery(sql, null);        		
    }
    
    /**
     * Lists rooms that survey jobs on the given level point to.
     */
    public Cursor getRoomListForSurvey(int levelId) {
    	String sql;
    	    	
    	sql = "select distinct SiteBuildingLevelRoom._id, RoomDesc ";
    	sql += "from Job join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Job.SiteBuildingLevelRoomID ";
    	sql += "where " + Job.COLUMN_SURVEYSCHEDULELOCATIONID + " is not null ";
    	sql += String.format("and Job.SiteBuildingLevelID = %d ", levelId);
    	sql += "order by RoomDesc asc";
    	return mDB.rawQuery(sql, null);        		
    }
}
