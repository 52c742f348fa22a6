/*
 * Keeps one shared SQLite database file on external storage, creates or migrates its schema when
 * the file is opened, and hands out lazily built table wrapper objects that all use the same
 * connection. Construction happens in two stages. The inner DatabaseHelper opens or creates the
 * file, runs createDB or updateDB, and closes it in its finally block. The Database constructor
 * then reopens the file read-write through open(). Each accessor caches its wrapper until close(),
 * which clears the caches and closes the handle; a later getInstance() reopens the file, and
 * accessors rebuild their wrappers on the new handle.
 */
package com.brirelia.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.brirelia.ApplicationLibrary;

import java.io.File;

public class Database 
{
	/**
	 * Null until InitialiseDatabase or the first getInstance call. close() never resets it, so
	 * after a close the same object and its helper are reused and reopened rather than rebuilt.
	 */
	private static Database mInstance = null;				//single instance of the database
	/**
	 * Owns the SQLiteDatabase handle in its public db field. Every wrapper, batch transaction and
	 * compiled statement reaches the file through that one field, so they all act on the same
	 * connection.
	 */
	private DatabaseHelper mDBHelper;
	/**
	 * Lazy wrapper caches. Each stays null until its accessor is first called and is set back to
	 * null by DatabaseHelper.close(), so after a close the next accessor call builds a fresh
	 * wrapper on the reopened handle.
	 */
	private Job mJob;
	private JobDocument mJobDocument;
	private JobLabour mJobLabour;
	private JobComment mJobComment;
	private JobInventory mJobInventory;
	private JobAsset mJobAsset;
	private JobDefect mJobDefect;
	private JobDefectPhoto mJobDefectPhoto;
	private JobField mJobField;
	private JobAttendance mJobAttendance;
	private Asset mAsset;
	private AssetField mAssetField;
	private AssetPhoto mAssetPhoto;
	private AssetSystem mAssetSystem;
	private AssetType mAssetType;
	private AssetTypeField mAssetTypeField;
	private AssetTypeFieldValue mAssetTypeFieldValue;
	private AssetTypeDefect mAssetTypeDefect;
	private AssetTypeFrequency mAssetTypeFrequency;
	private AssetTypeFrequencyCheck mAssetTypeFrequencyCheck;
	private AssetCondition mAssetCondition;
	private AssetReading mAssetReading;
	private AssetReadingValue mAssetReadingValue;
	private AssetComment mAssetComment;
	private Site mSite;
	private SiteBuilding mBuilding;
	private SiteBuildingLevel mLevel;
	private SiteBuildingLevelRoom mRoom;
	private Company mCompany;
	private CompanyContact mContact;
	private Setting mSetting;
	private JobStatus mJobStatus;
	private JobType mJobType;
	private JobTypeField mJobTypeField;
	private JobTypeFieldValue mJobTypeFieldValue;
	private JobPriority mJobPriority;
	private JobViewHistory mJobViewHistory;
	private ServiceType mServiceType;
	private SurveyQuestion mSurveyQuestion;
	private SurveyQuestionAnswer mSurveyQuestionAnswer;
	private SurveyQuestionDefect mSurveyQuestionDefect;
	private SurveyAnswerType mSurveyAnswerType;
	private JobSurvey mJobSurvey;
	private JobSurveyPhoto mJobSurveyPhoto;
	private JobSurveyDefect mJobSurveyDefect;
	private Inventory mInventory;
	private ReadingType mReadingType;
	private PaymentType mPaymentType;
	private JobCost mJobCost;
	private SafetyCheck mSafetyCheck;
	private SafetyCheckQuestion mSafetyCheckQestion;
	private JobSafetyCheck mJobSafetyCheck;
	private JobSafetyCheckAnswer mJobSafetyCheckAnswer;
	private SiteBuildingContact mBuildingContact;
	private BuildingDocument mBuildingDocument;
	private MatrixProbability mMatrixProbability;
	private MatrixConsequence mMatrixConsequence;
	private MatrixRisk mMatrixRisk;
	private MatrixGrid mMatrixGrid;
	private UnitOfMeasure mUnitOfMeasure;
	private SurveyDefectCategory mSurveyDefectCategory;
	private SurveyDefectCostCategory mSurveyDefectCostCategory;
	private SurveyDefectCostItem mSurveyDefectCostItem;
	private DefectCategory mDefectCategory;
	private Function mFunction;
	private Contract mContract;
	private ContractSubContractor mSubContractor;
	
	/**
	 * Always builds a new instance, which opens the file and runs creation or migration again, and
	 * replaces whatever mInstance held. getInstance, by contrast, keeps an existing instance and
	 * only reopens its handle.
	 */
	public static void InitialiseDatabase()
	{
		mInstance =new Database();
	}
	
	/**
	 * On the first call the constructor opens the file. On later calls the cached instance is
	 * returned after open(), which reopens only when the handle is null or closed, so callers can
	 * call close() and later fetch the instance again. Every caller receives the same object.
	 */
	public static Database getInstance() 
	{
		if (mInstance == null)
			mInstance =new Database();
		else
			mInstance.mDBHelper.open();
		
		return mInstance;
	}
	
	/**
	 * Delegates to the helper, which clears the wrapper caches and closes the handle, or does
	 * nothing if the handle was never set. The instance itself stays in mInstance, so a later
	 * getInstance() reopens it.
	 */
	public void close()
    {
    	mDBHelper.close();
    }

    /**
     * Opens a transaction on the shared handle. Writes made through any wrapper until endBatch
     * belong to it, because every wrapper was built on this same handle.
     */
    public void startBatch()
    {
    	mDBHelper.db.beginTransaction();
    }
    
    /**
     * Marks the transaction successful before ending it, so it always commits everything done
     * since startBatch; no path here rolls back. With no transaction open,
     * setTransactionSuccessful throws IllegalStateException.
     */
    public void endBatch()
    {
    	mDBHelper.db.setTransactionSuccessful();
    	mDBHelper.db.endTransaction();
    }
    
    /**
     * Prepares the SQL on the handle open at the moment of the call. The statement is tied to that
     * connection, not to one reopened after a later close().
     */
    public SQLiteStatement compile(String sql) 
    {
    	return mDBHelper.db.compileStatement(sql);
	}
    
    /**
     * The helper constructor leaves its handle closed whether creation or migration succeeded, so
     * open() is needed here to put a usable read-write handle into mDBHelper.db before any
     * accessor is called.
     */
    public Database() 
    {
    	mDBHelper = new DatabaseHelper();  
    	mDBHelper.open();
	}

    /**
     * This lazy pattern is shared by every accessor in this class. It builds the wrapper on first
     * use with the handle current at that moment, then returns the cached object. Because close()
     * sets the field back to null, a call after a close rebuilds it on the reopened handle instead
     * of returning one built on the closed handle.
     */
    public Job job()
    {
    	if (mJob == null)
    		mJob = new Job(mDBHelper.db);
    	return mJob;
    }
    
    public JobDocument jobDocument()
    {
    	if (mJobDocument == null)
    		mJobDocument = new JobDocument(mDBHelper.db);
    	return mJobDocument;
    }
    
    public JobLabour jobLabour()
    {
    	if (mJobLabour == null)
    		mJobLabour = new JobLabour(mDBHelper.db);
    	return mJobLabour;
    }
    
    public JobComment jobComment()
    {
    	if (mJobComment == null)
    		mJobComment = new JobComment(mDBHelper.db);
    	return mJobComment;
    }
    
    public JobInventory jobInventory()
    {
    	if (mJobInventory == null)
    		mJobInventory = new JobInventory(mDBHelper.db);
    	return mJobInventory;
    }
    
    public JobAsset jobAsset()
    {
    	if (mJobAsset == null)
    		mJobAsset = new JobAsset(mDBHelper.db);
    	return mJobAsset;
    }
    
    public JobDefect jobDefect()
    {
    	if (mJobDefect == null)
    		mJobDefect = new JobDefect(mDBHelper.db);
    	return mJobDefect;
    }
    
    public JobDefectPhoto jobDefectPhoto()
    {
    	if (mJobDefectPhoto == null)
    		mJobDefectPhoto = new JobDefectPhoto(mDBHelper.db);
    	return mJobDefectPhoto;
    }
    
    public JobField jobField()
    {
    	if (mJobField == null)
    		mJobField = new JobField(mDBHelper.db);
    	return mJobField;
    }
    
    public JobAttendance jobAttendance()
    {
    	if (mJobAttendance == null)
    		mJobAttendance = new JobAttendance(mDBHelper.db);
    	return mJobAttendance;
    }
    
    public Asset asset()
    {
    	if (mAsset == null)
    		mAsset = new Asset(mDBHelper.db);
    	return mAsset;
    }
    
    public AssetField assetfield()
    {
    	if (mAssetField == null)
    		mAssetField = new AssetField(mDBHelper.db);
    	return mAssetField;
    }
    
    public AssetPhoto assetphoto()
    {
    	if (mAssetPhoto == null)
    		mAssetPhoto = new AssetPhoto(mDBHelper.db);
    	return mAssetPhoto;
    }
    
    public AssetSystem assetsystem()
    {
    	if (mAssetSystem == null)
    		mAssetSystem = new AssetSystem(mDBHelper.db);
    	return mAssetSystem;
    }
    
    public AssetType assettype()
    {
    	if (mAssetType == null)
    		mAssetType = new AssetType(mDBHelper.db);
    	return mAssetType;
    }
    
    public AssetTypeField assettypefield()
    {
    	if (mAssetTypeField == null)
    		mAssetTypeField = new AssetTypeField(mDBHelper.db);
    	return mAssetTypeField;
    }
    
    public AssetTypeFieldValue assettypefieldvalue()
    {
    	if (mAssetTypeFieldValue == null)
    		mAssetTypeFieldValue = new AssetTypeFieldValue(mDBHelper.db);
    	return mAssetTypeFieldValue;
    }
    
    public AssetTypeDefect assettypedefect()
    {
    	if (mAssetTypeDefect == null)
    		mAssetTypeDefect = new AssetTypeDefect(mDBHelper.db);
    	return mAssetTypeDefect;
    }
    
    public AssetTypeFrequency assettypefrequency()
    {
    	if (mAssetTypeFrequency == null)
    		mAssetTypeFrequency = new AssetTypeFrequency(mDBHelper.db);
    	return mAssetTypeFrequency;
    }
    
    public AssetTypeFrequencyCheck assettypefrequencycheck()
    {
    	if (mAssetTypeFrequencyCheck == null)
    		mAssetTypeFrequencyCheck = new AssetTypeFrequencyCheck(mDBHelper.db);
    	return mAssetTypeFrequencyCheck;
    }
    
    public AssetCondition assetcondition()
    {
    	if (mAssetCondition == null)
    		mAssetCondition = new AssetCondition(mDBHelper.db);
    	return mAssetCondition;
    }
    
    public AssetReading assetreading()
    {
    	if (mAssetReading == null)
    		mAssetReading = new AssetReading(mDBHelper.db);
    	return mAssetReading;
    }
    
    public AssetReadingValue assetreadingvalue()
    {
    	if (mAssetReadingValue == null)
    		mAssetReadingValue = new AssetReadingValue(mDBHelper.db);
    	return mAssetReadingValue;
    }
    
    public Site site()
    {
    	if (mSite == null)
    		mSite = new Site(mDBHelper.db);
    	return mSite;
    }
    
    public SiteBuilding building()
    {
    	if (mBuilding == null)
    		mBuilding = new SiteBuilding(mDBHelper.db);
    	return mBuilding;   	
    }
    
    public SiteBuildingLevel level()
    {
    	if (mLevel == null)
    		mLevel = new SiteBuildingLevel(mDBHelper.db);
    	return mLevel;   	
    }

    public SiteBuildingLevelRoom room()
    {
    	if (mRoom == null)
    		mRoom = new SiteBuildingLevelRoom(mDBHelper.db);
    	return mRoom;   	
    }    
    
    public Company company()
    {
    	if (mCompany == null)
    		mCompany = new Company(mDBHelper.db);
    	return mCompany;
    }
    
    public CompanyContact contact()
    {
    	if (mContact == null)
    		mContact = new CompanyContact(mDBHelper.db);
    	return mContact;
    }
    
    /**
     * This cached Setting is built on the reopened handle. DatabaseHelper builds its own separate
     * Setting objects during createDB and updateDB on the handle of that phase, and those are not
     * cached here.
     */
    public Setting setting()
    {
    	if (mSetting == null)
    		mSetting = new Setting(mDBHelper.db);
    	return mSetting;
    }
    
    public JobStatus jobstatus()
    {
    	if (mJobStatus == null)
    		mJobStatus = new JobStatus(mDBHelper.db);
    	return mJobStatus;
    }
    
    public Function function()
    {
    	if (mFunction == null)
    		mFunction = new Function(mDBHelper.db);
    	return mFunction;
    }
   
    public JobType jobtype()
    {
    	if (mJobType == null)
    		mJobType = new JobType(mDBHelper.db);
    	return mJobType;
    }
    
    public JobTypeField jobTypeField()
    {
    	if (mJobTypeField == null)
    		mJobTypeField = new JobTypeField(mDBHelper.db);
    	return mJobTypeField;
    }
    
    public JobTypeFieldValue jobTypeFieldValue()
    {
    	if (mJobTypeFieldValue == null)
    		mJobTypeFieldValue = new JobTypeFieldValue(mDBHelper.db);
    	return mJobTypeFieldValue;
    }
    
    public JobPriority jobpriority()
    {
    	if (mJobPriority == null)
    		mJobPriority = new JobPriority(mDBHelper.db);
    	return mJobPriority;
    }
    
    public JobViewHistory jobViewHistory()
    {
    	if (mJobViewHistory == null)
    		mJobViewHistory = new JobViewHistory(mDBHelper.db);
    	return mJobViewHistory;
    }
    
    public ServiceType servicetype()
    {
    	if (mServiceType == null)
    		mServiceType = new ServiceType(mDBHelper.db);
    	return mServiceType;
    }
    
    public SurveyAnswerType answertype()
    {
    	if (mSurveyAnswerType == null)
    		mSurveyAnswerType = new SurveyAnswerType(mDBHelper.db);
    	return mSurveyAnswerType;
    }
    
    public SurveyQuestion question()
    {
    	if (mSurveyQuestion == null)
    		mSurveyQuestion = new SurveyQuestion(mDBHelper.db);
    	return mSurveyQuestion;
    }
    
    public SurveyQuestionAnswer questionanswer()
    {
    	if (mSurveyQuestionAnswer == null)
    		mSurveyQuestionAnswer = new SurveyQuestionAnswer(mDBHelper.db);
    	return mSurveyQuestionAnswer;
    }
    
    public SurveyQuestionDefect questiondefect()
    {
    	if (mSurveyQuestionDefect == null)
    		mSurveyQuestionDefect = new SurveyQuestionDefect(mDBHelper.db);
    	return mSurveyQuestionDefect;
    }
    
    public JobSurvey jobsurvey()
    {
    	if (mJobSurvey == null)
    		mJobSurvey = new JobSurvey(mDBHelper.db);
    	return mJobSurvey;
    }
    
    public JobSurveyPhoto surveyphoto()
    {
    	if (mJobSurveyPhoto == null)
    		mJobSurveyPhoto = new JobSurveyPhoto(mDBHelper.db);
    	return mJobSurveyPhoto;
    }
    
    public JobSurveyDefect surveydefect()
    {
    	if (mJobSurveyDefect == null)
    		mJobSurveyDefect = new JobSurveyDefect(mDBHelper.db);
    	return mJobSurveyDefect;
    }
    
    public Inventory inventory()
    {
    	if (mInventory == null)
    		mInventory = new Inventory(mDBHelper.db);
    	return mInventory;
    }
    
    public ReadingType readingtype()
    {
    	if (mReadingType == null)
    		mReadingType = new ReadingType(mDBHelper.db);
    	return mReadingType;
    }
    
    public PaymentType paymenttype()
    {
    	if (mPaymentType == null)
    		mPaymentType = new PaymentType(mDBHelper.db);
    	return mPaymentType;
    }
    
    public JobCost jobcost()
    {
    	if (mJobCost == null)
    		mJobCost = new JobCost(mDBHelper.db);
    	return mJobCost;
    }
    
    public SafetyCheck safetyCheck()
    {
    	if (mSafetyCheck == null)
    		mSafetyCheck = new SafetyCheck(mDBHelper.db);
    	return mSafetyCheck;
    }
    
    public SafetyCheckQuestion safetyCheckQuestion()
    {
    	if (mSafetyCheckQestion == null)
    		mSafetyCheckQestion = new SafetyCheckQuestion(mDBHelper.db);
    	return mSafetyCheckQestion;
    }
    
    public JobSafetyCheck jobSafetyCheck()
    {
    	if (mJobSafetyCheck == null)
    		mJobSafetyCheck = new JobSafetyCheck(mDBHelper.db);
    	return mJobSafetyCheck;
    }    
    
    public JobSafetyCheckAnswer jobSafetyCheckAnswer()
    {
    	if (mJobSafetyCheckAnswer == null)
    		mJobSafetyCheckAnswer = new JobSafetyCheckAnswer(mDBHelper.db);
    	return mJobSafetyCheckAnswer;
    }
    
    public SiteBuildingContact siteBuildingContact()
    {
    	if (mBuildingContact == null)
    		mBuildingContact = new SiteBuildingContact(mDBHelper.db);
    	return mBuildingContact;
    }
    
    public BuildingDocument siteBuildingDocument()
    {
    	if (mBuildingDocument == null)
    		mBuildingDocument = new BuildingDocument(mDBHelper.db);
    	return mBuildingDocument;
    }
    
    public MatrixProbability matrixProbability()
    {
    	if (mMatrixProbability == null)
    		mMatrixProbability = new MatrixProbability(mDBHelper.db);
    	return mMatrixProbability;
    }
    
    public MatrixConsequence matrixConsequence()
    {
    	if (mMatrixConsequence == null)
    		mMatrixConsequence = new MatrixConsequence(mDBHelper.db);
    	return mMatrixConsequence;
    }    
    
    public MatrixRisk matrixRisk()
    {
    	if (mMatrixRisk == null)
    		mMatrixRisk = new MatrixRisk(mDBHelper.db);
    	return mMatrixRisk;
    }
    
    public MatrixGrid matrixGrid()
    {
    	if (mMatrixGrid == null)
    		mMatrixGrid = new MatrixGrid(mDBHelper.db);
    	return mMatrixGrid;
    }
    
    public UnitOfMeasure unitOfMeasure()
    {
    	if (mUnitOfMeasure == null)
    		mUnitOfMeasure = new UnitOfMeasure(mDBHelper.db);
    	return mUnitOfMeasure;
    }
    
    public SurveyDefectCategory surveyDefectCategory()
    {
    	if (mSurveyDefectCategory == null)
    		mSurveyDefectCategory = new SurveyDefectCategory(mDBHelper.db);
    	return mSurveyDefectCategory;
    }
    
    public SurveyDefectCostCategory surveyDefectCostCategory()
    {
    	if (mSurveyDefectCostCategory == null)
    		mSurveyDefectCostCategory = new SurveyDefectCostCategory(mDBHelper.db);
    	return mSurveyDefectCostCategory;
    }
    
    public SurveyDefectCostItem surveyDefectCostItem()
    {
    	if (mSurveyDefectCostItem == null)
    		mSurveyDefectCostItem = new SurveyDefectCostItem(mDBHelper.db);
    	return mSurveyDefectCostItem;
    }
    
    public DefectCategory defectCategory()
    {
    	if (mDefectCategory == null)
    		mDefectCategory = new DefectCategory(mDBHelper.db);
    	return mDefectCategory;
    }
    
    public AssetComment  assetComment()
    {
    	if (mAssetComment == null)
    		mAssetComment = new AssetComment(mDBHelper.db);
    	return mAssetComment;
    }
    
    /**
     * On new files the Contract table comes from createDB. On existing files it comes from
     * migration step 22, and ContractSubContractor from step 24.
     */
    public Contract contract()
    {
		if (mContract == null)
    		mContract = new Contract(mDBHelper.db);
    	return mContract;

    }
    
     public ContractSubContractor contractSubContractor()
    {
		if (mSubContractor == null)
    		mSubContractor = new ContractSubContractor(mDBHelper.db);
    	return mSubContractor;

    }
    
    /**
     * A non-static inner class, so close() can clear the outer Database's wrapper fields directly.
     * The schema version is kept by hand as the DatabaseVersion setting, read by updateDB and
     * written by createDB and updateDB.
     */
    private class DatabaseHelper
    {        		   
        /**
         * Used by both the constructor and getWritableDatabase to build the path, so both always
         * point at the same file under the app's external storage directory.
         */
        private static final String DATABASE_NAME = "brirelia.db";
        /**
         * Schema version that createDB stamps on new files and updateDB stamps after its chain of
         * steps. updateDB writes this number even if no step reaches it, so raising it without
         * adding a matching updateToVersion step marks existing files as current while their
         * schema lacks the new changes.
         */
        private static final int DATABASE_VERSION = 25;
        
        /**
         * Public so the outer Database can use it directly. It is replaced on each reopen. After
         * the constructor it holds a closed handle, or null if storage was not mounted or the file
         * could not be opened.
         */
        public SQLiteDatabase db;          
        
        public DatabaseHelper()
        {
        	// Nothing is created or migrated unless external storage is mounted. Otherwise only
        	// the log line is written, db stays null, and the Database constructor's open() then
        	// tries to open the file directly.
        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	{
        		try
        		{
	        		// Whether the file already exists decides the path. An existing file keeps its
	        		// data and is migrated by updateDB; a missing one is created and given the
	        		// whole current schema by createDB.
	        		File file = new File(ApplicationLibrary.getInstance().getExternalStorage(), DATABASE_NAME);     		
	        		if (file.exists())
	        		{
	        			db = SQLiteDatabase.openOrCreateDatabase(file, null);
	        			updateDB();
	        			Log.w("DB", "Open database");       			        			
	        		}
	        		else
	        		{
	        			db = SQLiteDatabase.openOrCreateDatabase(file, null);
	        			createDB();
	        			Log.w("DB", "Create database");       			        			
	        		}
        		}
        		catch (SQLiteException se)
        		{      
        			Log.w("DB", se.toString());				
        		}
				finally
				{
					// Closed whatever the outcome, because the outer constructor always reopens
					// the file read-write through open() and getWritableDatabase.
					if (db != null) db.close();
				}
        	}  
        	else
        	{
        		Log.w("DB", "SD Card not ready");
        	}
        }

		/** CreateDB **/
		
		private void createDB()
		{
			// Builds every table directly at the current schema instead of replaying the
			// updateToVersion steps. So a table or column that a new step adds to existing files
			// must also appear in the matching getTableCreateScript, or new installs and migrated
			// installs will differ. These statements run outside any transaction.
			db.execSQL(Job.getTableCreateScript());	
			db.execSQL(Asset.getTableCreateScript());	
			db.execSQL(AssetField.getTableCreateScript());
			db.execSQL(AssetPhoto.getTableCreateScript());
			db.execSQL(AssetSystem.getTableCreateScript());
			db.execSQL(AssetType.getTableCreateScript());
			db.execSQL(AssetTypeField.getTableCreateScript());
			db.execSQL(AssetTypeFieldValue.getTableCreateScript());
			db.execSQL(AssetCondition.getTableCreateScript());
			db.execSQL(AssetReading.getTableCreateScript());	
			db.execSQL(Site.getTableCreateScript());
			db.execSQL(SiteBuilding.getTableCreateScript());
			db.execSQL(SiteBuildingLevel.getTableCreateScript());
			db.execSQL(SiteBuildingLevelRoom.getTableCreateScript());
			db.execSQL(Company.getTableCreateScript());
			// The Setting table must exist before the version stamp at the end of this method
			// writes into it.
			db.execSQL(Setting.getTableCreateScript());
			db.execSQL(JobStatus.getTableCreateScript());
			db.execSQL(JobType.getTableCreateScript());
			db.execSQL(JobPriority.getTableCreateScript());
			db.execSQL(ServiceType.getTableCreateScript());
			db.execSQL(CompanyContact.getTableCreateScript());
			db.execSQL(SurveyQuestion.getTableCreateScript());
			db.execSQL(SurveyQuestionAnswer.getTableCreateScript());
			db.execSQL(SurveyQuestionDefect.getTableCreateScript());
			db.execSQL(SurveyAnswerType.getTableCreateScript());
			db.execSQL(JobSurvey.getTableCreateScript());
			db.execSQL(JobSurveyPhoto.getTableCreateScript());
			db.execSQL(JobSurveyDefect.getTableCreateScript());
			db.execSQL(JobDocument.getTableCreateScript());
			db.execSQL(JobLabour.getTableCreateScript());
			db.execSQL(JobComment.getTableCreateScript());
			db.execSQL(JobInventory.getTableCreateScript());
			db.execSQL(Inventory.getTableCreateScript());
			db.execSQL(JobAsset.getTableCreateScript());
			db.execSQL(AssetTypeDefect.getTableCreateScript());
			db.execSQL(AssetTypeFrequency.getTableCreateScript());
			db.execSQL(AssetTypeFrequencyCheck.getTableCreateScript());
			db.execSQL(ReadingType.getTableCreateScript());
			db.execSQL(PaymentType.getTableCreateScript());
			db.execSQL(JobCost.getTableCreateScript());
			db.execSQL(JobTypeField.getTableCreateScript());
			db.execSQL(JobTypeFieldValue.getTableCreateScript());
			db.execSQL(JobField.getTableCreateScript());
			db.execSQL(JobDefect.getTableCreateScript());
			db.execSQL(JobDefectPhoto.getTableCreateScript());			
			db.execSQL(SafetyCheck.getTableCreateScript());
			db.execSQL(SafetyCheckQuestion.getTableCreateScript());
			db.execSQL(JobSafetyCheck.getTableCreateScript());
			db.execSQL(JobSafetyCheckAnswer.getTableCreateScript());
			db.execSQL(SiteBuildingContact.getTableCreateScript());
			db.execSQL(BuildingDocument.getTableCreateScript());
			db.execSQL(MatrixProbability.getTableCreateScript());
			db.execSQL(MatrixConsequence.getTableCreateScript());
			db.execSQL(MatrixRisk.getTableCreateScript());
			db.execSQL(MatrixGrid.getTableCreateScript());
			db.execSQL(UnitOfMeasure.getTableCreateScript());
			db.execSQL(SurveyDefectCategory.getTableCreateScript());
			db.execSQL(SurveyDefectCostCategory.getTableCreateScript());
			db.execSQL(AssetReadingValue.getTableCreateScript());
			db.execSQL(SurveyDefectCostItem.getTableCreateScript());
			db.execSQL(DefectCategory.getTableCreateScript());
			db.execSQL(AssetComment.getTableCreateScript());
			db.execSQL(JobViewHistory.getTableCreateScript());
			db.execSQL(JobAttendance.getTableCreateScript());
			db.execSQL(Function.getTableCreateScript());
			db.execSQL(Contract.getTableCreateScript());
			db.execSQL(ContractSubContractor.getTableCreateScript());
			// Stamps the new file with DATABASE_VERSION. The next time the helper runs it finds
			// the file, goes to updateDB, reads 25 and skips every step.
			new Setting(db).setSetting("DatabaseVersion", (long) DATABASE_VERSION);	        			
		}        
        
		/** UpdateDB **/
		
		private void updateDB()
		{
			// A file with no DatabaseVersion setting reads as 0, so every step from 2 to 25 runs
			// on it, starting with the column additions of step 2.
			int dbversion = 0;
			
			Setting setting = new Setting(db);
			dbversion = setting.getInt("DatabaseVersion", 0);
			
			// A stored 209 is handled as 20, so steps 2 to 20 are skipped and steps 21 to 25 run.
			// A stored value of 25 or more skips the whole block and leaves the schema untouched.
			if(dbversion == 209)
				dbversion = 20;
			if (dbversion < DATABASE_VERSION)
			{
				// All steps and the final version stamp share one transaction. If any statement
				// throws, the finally block ends the transaction without success, so every change
				// and the stamp roll back, the stored version stays as it was, and the next open
				// retries from the same point while the exception propagates to the constructor.
				db.beginTransaction();
				try
				{
				// Each step acts only when the version passed in is below its target, and returns
				// the new version, so the chain works as a ladder. For example, a stored 17 passes
				// unchanged through steps 2 to 17, then step 18 returns 18, step 19 returns 19,
				// and so on until step 25 returns 25.
				dbversion = updateToVersion2(dbversion);
				dbversion = updateToVersion3(dbversion);
				dbversion = updateToVersion4(dbversion);
				dbversion = updateToVersion5(dbversion);
				dbversion = updateToVersion6(dbversion);
				dbversion = updateToVersion7(dbversion);
				dbversion = updateToVersion8(dbversion);
				dbversion = updateToVersion9(dbversion);
				dbversion = updateToVersion10(dbversion);
				dbversion = updateToVersion11(dbversion);
				dbversion = updateToVersion12(dbversion);
				dbversion = updateToVersion13(dbversion);
				dbversion = updateToVersion14(dbversion);
				dbversion = updateToVersion15(dbversion);
				dbversion = updateToVersion16(dbversion);
				dbversion = updateToVersion17(dbversion);
				dbversion = updateToVersion18(dbversion);
				dbversion = updateToVersion19(dbversion);
				dbversion = updateToVersion20(dbversion);
				dbversion = updateToVersion21(dbversion);
				dbversion = updateToVersion22(dbversion);
				dbversion = updateToVersion23(dbversion);
				dbversion = updateToVersion24(dbversion);
				dbversion = updateToVersion25(dbversion);
				// Written inside the transaction, so the new version commits only together with
				// the schema changes it describes.
				setting.setSetting("DatabaseVersion", (long) DATABASE_VERSION);
				db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
			}
		}
		
		/** UpdateToVersion2 */
		
		private int updateToVersion2(int dbversion)
		{
			// In SQLite, ALTER TABLE ADD appends a column whose value is NULL on existing rows, so
			// these additions keep existing data. The table and column names are fixed literals
			// passed through String.format.
			if (dbversion < 2)
			{
				db.execSQL(String.format("alter table %s add %s decimal(18,2) null", "Asset", "ReplacementPrice"));

				// New tables here use their V2 scripts, giving them their version-2 shape. Later
				// steps then add columns to some of them, for example NoAccess on JobAsset in step
				// 18, whereas createDB builds the final shape in one go.
				db.execSQL(JobAsset.getTableCreateScriptV2());
				db.execSQL(AssetTypeDefect.getTableCreateScriptV2());
				db.execSQL(AssetTypeFrequency.getTableCreateScriptV2());
				db.execSQL(AssetTypeFrequencyCheck.getTableCreateScriptV2());
				db.execSQL(AssetReading.getTableCreateScriptV2());
				db.execSQL(ReadingType.getTableCreateScriptV2());
				
				db.execSQL(String.format("alter table %s add %s integer null", "Job", "ScheduleID"));
				db.execSQL(String.format("alter table %s add %s integer null", "Job", "ParentID"));
				
				db.execSQL(String.format("alter table %s add %s text null", "JobDocument", "Path"));
				db.execSQL(String.format("alter table %s add %s integer null", "JobDocument", "New"));
				
				db.execSQL(String.format("alter table %s add %s varchar(100) null", "Job", "ClientContactName"));
				db.execSQL(String.format("alter table %s add %s varchar(20) null", "Job", "ClientContactPhoneNo"));
				db.execSQL(String.format("alter table %s add %s varchar(20) null", "Job", "ClientContactMobileNo"));
				
				db.execSQL(String.format("alter table %s add %s varchar(100) null", "Job", "OwnerContactName"));
				db.execSQL(String.format("alter table %s add %s varchar(20) null", "Job", "OwnerContactPhoneNo"));
				db.execSQL(String.format("alter table %s add %s varchar(20) null", "Job", "OwnerContactMobileNo"));

				db.execSQL(String.format("alter table %s add %s varchar(100) null", "Job", "PropertyManagerName"));
				db.execSQL(String.format("alter table %s add %s varchar(20) null", "Job", "PropertyManagerPhoneNo"));
				db.execSQL(String.format("alter table %s add %s varchar(20) null", "Job", "PropertyManagerMobileNo"));
				db.execSQL(String.format("alter table %s add %s varchar(20) null", "Job", "InvoiceNo"));
				
				// The target replaces the incoming version only after every statement above has
				// succeeded. A failing statement throws out of the method first.
				dbversion = 2;
				Log.w("DB", "Updated database to version 2");				
			}
			return dbversion;
		}

		/** UpdateVersion3 */
		
		private int updateToVersion3(int dbversion)
		{
			if (dbversion < 3)
			{
				// The SQL table names used in these steps can differ from the wrapper class names;
				// several lookup tables carry an LU_ prefix, such as LU_AssetType here.
				db.execSQL(String.format("alter table %s add %s integer null", "LU_AssetType", "AssetSystemID"));
				db.execSQL(PaymentType.getTableCreateScriptV3());
				db.execSQL(JobCost.getTableCreateScriptV3());
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_ServiceType", "IsExpense"));

				dbversion = 3;
				Log.w("DB", "Updated database to version 3");				
			}
			return dbversion;
		}
		
		/** UpdateVersion4 */
		
		private int updateToVersion4(int dbversion)
		{
			if (dbversion < 4)
			{
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobAdditionalCost", "Claim"));

				dbversion = 4;
				Log.w("DB", "Updated database to version 4");				
			}
			return dbversion;
		}
	
		/** UpdateVersion5 */
		
		private int updateToVersion5(int dbversion)
		{
			if (dbversion < 5)
			{
				// The job type field tables start at their version-5 shape; step 18 later adds
				// RecordVersion to LU_JobTypeField and LU_JobTypeFieldValue.
				db.execSQL(JobTypeField.getTableCreateScriptV5());
				db.execSQL(JobTypeFieldValue.getTableCreateScriptV5());
				db.execSQL(JobField.getTableCreateScriptV5());
				
				dbversion = 5;
				Log.w("DB", "Updated database to version 5");				
			}
			return dbversion;
		}
		
		private int updateToVersion6(int dbversion)
		{
			if (dbversion < 6)
			{
				db.execSQL(String.format("alter table %s add %s datetime null\n", "Asset", "ObsoleteDate"));
				
				dbversion = 6;
				Log.w("DB", "Updated database to version 6");				
			}
			return dbversion;
		}
		
		private int updateToVersion7(int dbversion)
		{
			if (dbversion < 7)
			{
				// Location is added to JobSurveyDefect here, but step 8 drops and recreates that
				// table. On a file below version 7 both steps run in the same migration, so the
				// column survives only if the V8 script defines it.
				db.execSQL(String.format("alter table %s add %s integer null\n", "Asset", "Scheduled"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "SurveyQuestionAnswer", "ServiceTypeID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "SurveyQuestionAnswer", "SupplierID"));
				db.execSQL(String.format("alter table %s add %s varchar(200) null\n", "JobSurveyDefect", "Location"));
				
				dbversion = 7;
				Log.w("DB", "Updated database to version 7");				
			}
			return dbversion;
		}
		
		private int updateToVersion8(int dbversion)
		{
			if (dbversion < 8)
			{
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_AssetType", "ExpectedLifeYears"));
				db.execSQL(String.format("alter table %s add %s datetime null\n", "SiteBuilding", "ConstructionDate"));
				
				db.execSQL(JobDefect.getTableCreateScriptV8());
				db.execSQL(JobDefectPhoto.getTableCreateScriptV8());
				// Dropping and recreating JobSurveyDefect discards its rows and any columns added
				// earlier. JobSurveyDefectItem is dropped without a replacement table.
				db.execSQL(String.format("drop table %s", "JobSurveyDefect"));
				db.execSQL(JobSurveyDefect.getTableCreateScriptV8());
				db.execSQL("drop table JobSurveyDefectItem");
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyPhoto", "New"));
				
				dbversion = 8;
				Log.w("DB", "Updated database to version 8");				
			}
			return dbversion;
		}
		
		private int updateToVersion9(int dbversion)
		{
			if (dbversion < 9)
			{				
				// This column lands on the JobSurveyDefect table that step 8 rebuilt, so it must
				// stay after step 8 in the chain.
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "SurveyScheduleLocationID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "Job", "New"));
				
				dbversion = 9;
				Log.w("DB", "Updated database to version 9");				
			}
			return dbversion;
		}		
			
		private int updateToVersion10(int dbversion)
		{
			if (dbversion < 10)
			{
				// SafetyCheck and its question table are created before LU_JobType gains
				// SafetyCheckID, and the per-job tables follow. Plain integer columns carry no
				// declared link, so the order matters only for readability.
				db.execSQL(SafetyCheck.getTableCreateScriptV10());
				db.execSQL(SafetyCheckQuestion.getTableCreateScriptV10());
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobType", "SafetyCheckID"));
				db.execSQL(JobSafetyCheck.getTableCreateScriptV10());
				db.execSQL(JobSafetyCheckAnswer.getTableCreateScriptV10());
								
				dbversion = 10;
				Log.w("DB", "Updated database to version 10");				
			}
			return dbversion;
		}	
		
		private int updateToVersion11(int dbversion)
		{
			if (dbversion < 11)
			{	
				// The largest step. It extends JobSurveyDefect with location, cost and risk
				// columns, adds building detail columns to SiteBuilding, and creates the building
				// contact, document, risk matrix, unit and survey defect category tables, all
				// inside the shared transaction.
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "LevelID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "RoomID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "AssetID"));
				db.execSQL(String.format("alter table %s add %s decimal(18,2) null\n", "JobSurveyDefect", "EstimatedCost"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "RepairRequiredYear"));
				db.execSQL(String.format("alter table %s add %s text null\n", "JobSurveyDefect", "DefectCause"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "SurveyQuestion", "QuestionLevel"));
				db.execSQL(String.format("alter table %s add %s varchar(1000) null\n", "SurveyQuestion", "OrderIndexStr"));
				
				db.execSQL(String.format("alter table %s add %s varchar(500) null\n", "SiteBuilding", "Location"));	
				db.execSQL(String.format("alter table %s add %s decimal(18,10) null\n", "SiteBuilding", "GPSLatitude"));	
				db.execSQL(String.format("alter table %s add %s decimal(18,10) null\n", "SiteBuilding", "GPSLongitude"));	
				db.execSQL(String.format("alter table %s add %s integer null\n", "SiteBuilding", "OwnerHoldsKey"));
				db.execSQL(String.format("alter table %s add %s varchar(500) null\n", "SiteBuilding", "OperationHours"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "SiteBuilding", "AlarmPresent"));
				db.execSQL(String.format("alter table %s add %s varchar(500) null\n", "SiteBuilding", "AlarmCode"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "SiteBuilding", "Asbestos"));				
				db.execSQL(String.format("alter table %s add %s text null\n", "SiteBuilding", "PicturePath"));		
				db.execSQL(String.format("alter table %s add %s integer null\n", "SiteBuilding", "Upload"));	
				db.execSQL(String.format("alter table %s add %s varchar(50) null\n", "SiteBuilding", "BuildingCode"));
				
				db.execSQL(SiteBuildingContact.getTableCreateScriptV11());
				db.execSQL(BuildingDocument.getTableCreateScriptV11());
				db.execSQL(MatrixProbability.getTableCreateScriptV11());
				db.execSQL(MatrixConsequence.getTableCreateScriptV11());
				db.execSQL(MatrixRisk.getTableCreateScriptV11());
				db.execSQL(MatrixGrid.getTableCreateScriptV11());
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "Job", "MatrixTypeID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "ProbabilityID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "ConsequenceID"));
														
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "ResidualProbabilityID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "ResidualConsequenceID"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyPhoto", "Upload"));
				
				db.execSQL(UnitOfMeasure.getTableCreateScriptV11());	
				db.execSQL(String.format("alter table %s add %s decimal(18,2) null\n", "JobSurveyDefect", "Size"));	
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "SizeUnitOfMeasureID"));		
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_SurveyAnswerType", "Photo"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_SurveyAnswerType", "Sketch"));
				
				db.execSQL(SurveyDefectCategory.getTableCreateScriptV11());
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "DefectCategoryID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "Job", "SurveyID"));	
				
				dbversion = 11;
				Log.w("DB", "Updated database to version 11");
			}
			return dbversion;
		}
		
		private int updateToVersion12(int dbversion)
		{
			if (dbversion < 12)
			{				
				// Adds set and ordering columns to JobSurvey and a parent link to SurveyQuestion,
				// then creates the cost category and cost item tables that the new ID columns on
				// Job and JobSurveyDefect refer to by value.
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurvey", "SetIndex"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "SurveyQuestion", "ParentID"));
				
				db.execSQL(String.format("alter table %s add %s varchar(1000) null\n", "JobSurvey", "OrderIndexStr"));
				db.execSQL(SurveyDefectCostCategory.getTableCreateScriptV12());
				db.execSQL(SurveyDefectCostItem.getTableCreateScriptV12());
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "Job", "SurveyDefectCostID"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "SurveyDefectCostItemID"));
				db.execSQL(String.format("alter table %s add %s datetime null\n", "Job", "JobStartDate"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurvey", "DeleteOnUpload"));
				
				dbversion = 12;
				Log.w("DB", "Updated database to version 12");				
			}
			return dbversion;
		}	
		
		private int updateToVersion13(int dbversion)
		{
			if (dbversion < 13)
			{							
				db.execSQL(String.format("alter table %s add %s text null\n", "SurveyQuestion", "Explanation"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSurveyDefect", "PermitRequired"));
				
				dbversion = 13;
				Log.w("DB", "Updated database to version 13");				
			}
			return dbversion;
		}
		
		private int updateToVersion14(int dbversion)
		{
			if (dbversion < 14)
			{
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobStatus", "BackgroundColor"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobStatus", "FontColor"));

				db.execSQL(String.format("alter table %s add %s integer null\n", "CompanyContact", "IsActive"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobPriority", "DaysOffset"));
				db.execSQL(String.format("alter table %s add %s decimal(18,2) null\n", "Job", "RequiredHours"));
				
				db.execSQL(String.format("alter table %s add %s datetime null\n", "JobDefect", "InspectedDate"));
				// Unlike the others, these two columns omit the null keyword. SQLite columns stay
				// nullable unless declared NOT NULL, so existing rows still get NULL here.
				db.execSQL(String.format("alter table %s add %s decimal(18,10)\n", "JobDefect", "GPSLatitude"));
				db.execSQL(String.format("alter table %s add %s decimal(18,10)\n", "JobDefect", "GPSLongitude"));
				
				// LU_AssetType and Site are dropped and rebuilt from their V14 scripts, which
				// discards their rows. The columns that steps 3 and 8 added to LU_AssetType remain
				// only if the V14 script defines them.
				db.execSQL(String.format("drop table %s", "LU_AssetType"));
				db.execSQL(AssetType.getTableCreateScriptV14());
				
				db.execSQL(String.format("drop table %s", "Site"));
				db.execSQL(Site.getTableCreateScriptV14());
				
				db.execSQL(AssetReadingValue.getTableCreateScriptV14());
								
				dbversion = 14;
				Log.w("DB", "Updated database to version 14");				
			}
			return dbversion;
		}
		
		private int updateToVersion15(int dbversion)
		{
			if (dbversion < 15)
			{
				// JobDefect gains the same risk, size, category and permit columns that
				// JobSurveyDefect received in steps 11 and 13. Its EstimatedCost column is only
				// added in step 20.
				db.execSQL(String.format("alter table %s add %s text null\n", "AssetTypeDefect", "Control"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "RepairRequiredYear"));
				db.execSQL(String.format("alter table %s add %s text null\n", "JobDefect", "DefectCause"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "ProbabilityID"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "ConsequenceID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "ResidualProbabilityID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "ResidualConsequenceID"));
				
				db.execSQL(String.format("alter table %s add %s decimal(18,2) null\n", "JobDefect", "Size"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "SizeUnitOfMeasureID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "DefectCategoryID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobDefect", "PermitRequired"));
				
				db.execSQL(DefectCategory.getTableCreateScript15());
				
				dbversion = 15;
				Log.w("DB", "Updated database to version 15");	
			}
			return dbversion;
		}
		
		private int updateToVersion16(int dbversion)
		{
			if (dbversion < 16)
			{
				// Address is added to the Site table rebuilt in step 14, so this step must follow
				// that rebuild.
				db.execSQL(String.format("alter table %s add %s varchar(600) null\n", "Site", "Address"));
			
				dbversion = 16;
				Log.w("DB", "Updated database to version 16");	
			}
			return dbversion;
		}
		
		private int updateToVersion17(int dbversion)
		{
			if (dbversion < 17)
			{
				// Besides the new columns, the AssetComment and JobViewHistory tables are created
				// from their version-17 scripts.
				db.execSQL(String.format("alter table %s add %s integer null\n", "SiteBuilding", "PhotoCRC"));
				
				db.execSQL(AssetComment.getTableCreateScript17());
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "Asset", "RecordVersion"));
				
				db.execSQL(JobViewHistory.getTableCreateScript17());
				
				dbversion = 17;
				Log.w("DB", "Updated database to version 17");	
			}
			return dbversion;	
		}
		
		private int updateToVersion18(int dbversion)
		{
			if (dbversion < 18)
			{	
				// Adds RecordVersion to many lookup and reference tables, along with two single
				// columns on JobSafetyCheck and JobAsset. Existing rows get NULL in each new
				// column.
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobSafetyCheck", "JobNumber"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "JobAsset", "NoAccess"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobType", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobTypeField", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobTypeFieldValue", "RecordVersion"));
								
				db.execSQL(String.format("alter table %s add %s integer null\n", "AssetTypeFrequency", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "AssetTypeFrequencyCheck", "RecordVersion"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_ServiceType", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobStatus", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobPriority", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "Company", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "CompanyContact", "RecordVersion"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_AssetSystem", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_AssetType", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_AssetTypeField", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_AssetTypeFieldValue", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "AssetTypeDefect", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_AssetCondition", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_ReadingType", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_PaymentType", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_UnitOfMeasure", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_DefectCategory", "RecordVersion"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_SurveyDefectCategory", "RecordVersion"));
																								
				dbversion = 18;
				Log.w("DB", "Updated database to version 18");	
			}			
			return dbversion;
		}

		private int updateToVersion19(int dbversion)
		{
			if (dbversion < 19)
			{
				// Added to the Site table as rebuilt in step 14 and extended in step 16.
				db.execSQL(String.format("alter table %s add %s integer null\n", "Site", "TechnicianJob"));
				
				dbversion = 19;
				Log.w("DB", "Updated database to version 19");	
			}			
			return dbversion;
		}
		
		private int updateToVersion20(int dbversion)
		{
			if (dbversion < 20)
			{
				// This completes the cost column set on JobDefect started in step 15. A stored 209
				// resumes right after this step.
				db.execSQL(String.format("alter table %s add %s decimal(18,2) null\n", "JobDefect", "EstimatedCost"));
			
				dbversion = 20;
				Log.w("DB", "Updated database to version 20");	
			}			
			return dbversion;
		}

		private int updateToVersion21(int dbversion)
		{
			if (dbversion < 21)
			{
				// Creates the JobAttendance table from its version-21 script and adds RootCause to
				// Job.
				db.execSQL(JobAttendance.getTableCreateScriptV21());
			
				db.execSQL(String.format("alter table %s add %s text null\n", "Job", "RootCause"));
				
				dbversion = 21;
				Log.w("DB", "Updated database to version 21");	
			}			
			return dbversion;
		}
		
		private int updateToVersion22(int dbversion)
		{
			if (dbversion < 22)
			{
				// Creates the Function and Contract tables and adds FunctionID to three lookup
				// tables and to Job. It then empties those three lookup tables, so after this step
				// they hold no rows from before the migration. Job rows are kept, with FunctionID
				// and PurchaseContractID NULL.
				db.execSQL(Function.getTableCreateScriptV22());			
				db.execSQL(Contract.getTableCreateScriptV22());			
			
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobPriority", "FunctionID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobType", "FunctionID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_ServiceType", "FunctionID"));				
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "Job", "FunctionID"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "Job", "PurchaseContractID"));	
				
				db.execSQL(String.format("delete from %s", "LU_JobPriority"));
				db.execSQL(String.format("delete from %s", "LU_JobType"));
				db.execSQL(String.format("delete from %s", "LU_ServiceType"));
				
				dbversion = 22;
				Log.w("DB", "Updated database to version 22");	
			}			
			return dbversion;
		}
		
		private int updateToVersion23(int dbversion)
		{
			if (dbversion < 23)
			{
				// The column is added before the delete, so Company ends up empty but already has
				// IsActive in place for rows written later.
				db.execSQL(String.format("alter table %s add %s integer null\n", "Company", "IsActive"));
			
				db.execSQL(String.format("delete from %s", "Company"));
				
				dbversion = 23;
				Log.w("DB", "Updated database to version 23");	
			}			
			return dbversion;
		}
		
		private int updateToVersion24(int dbversion)
		{
			if (dbversion < 24)
			{				
				// Gives Asset a PictureSynced column and LU_JobPriority an OrderIndex column, then
				// empties LU_JobPriority again. On a file already at version 22 or 23, this is the
				// first clearing of rows written after step 22.
				db.execSQL(String.format("alter table %s add %s integer null\n", "Asset", "PictureSynced"));
				db.execSQL(String.format("alter table %s add %s integer null\n", "LU_JobPriority", "OrderIndex"));
				
				db.execSQL(String.format("delete from %s", "LU_JobPriority"));
				
				db.execSQL(String.format("alter table %s add %s integer null\n", "Job", "SubContractorID"));
				db.execSQL(ContractSubContractor.getTableCreateScriptV24());
								
				dbversion = 24;
				Log.w("DB", "Updated database to version 24");	
			}			
			return dbversion;
		}
		
		private int updateToVersion25(int dbversion)
		{
			
			if (dbversion < 25)
			{	
				// The last step. Its target, 25, must equal DATABASE_VERSION. It adds IsTechnician
				// and then empties CompanyContact, and unlike the earlier steps it writes no log
				// line.
				db.execSQL(String.format("alter table %s add %s integer null\n", "CompanyContact", "IsTechnician"));
				
				db.execSQL(String.format("delete from %s", "CompanyContact"));
				
				dbversion = 25;
			}
			return dbversion;
		}
		
		/** Open/Close **/
		
		public void close()
        {
        	// Skipped when db is null, which happens if the file was never opened. Otherwise each
        	// cached wrapper in the outer Database is cleared before the handle closes, so no
        	// accessor can return an object built on the closed handle; the accessors rebuild
        	// lazily after the next getInstance() reopens.
        	if (db != null)
        	{        		
        		mJob = null;
        		mJobDocument = null;
        		mJobLabour = null;
        		mJobComment = null;
        		mJobInventory = null;
        		mJobAsset = null;
        		mJobDefect = null;
        		mJobDefectPhoto = null;
        		mJobField = null;
        		mJobAttendance = null;
        		mAsset = null;
        		mAssetField = null;
        		mAssetPhoto = null;
        		mAssetSystem = null;
        		mAssetType = null;        			
        		mAssetTypeField = null;
        		mAssetTypeFieldValue = null;
        		mAssetTypeDefect = null;
        		mAssetTypeFrequency = null;
        		mAssetTypeFrequencyCheck = null;
        		mAssetCondition = null;
        		mAssetReading = null;
        		mAssetReadingValue = null;
        		mAssetComment = null;
        		mSite = null;
        		mBuilding = null;
        		mBuildingContact = null;
        		mBuildingDocument = null;
        		mLevel = null;
        		mRoom = null;
        		mCompany = null;
        		mContact = null;
        		mSetting = null;
        		mJobStatus = null;
        		mJobType = null;
        		mJobTypeField = null;
        		mJobTypeFieldValue = null;
        		mJobPriority = null;	
        		mJobViewHistory = null;
        		mServiceType = null;
        		mSurveyQuestion = null;
        		mSurveyQuestionAnswer = null;
        		mSurveyQuestionDefect = null;
        		mSurveyAnswerType = null;
        		mJobSurvey = null;
        		mJobSurveyPhoto = null;
        		mJobSurveyDefect = null;
        		mInventory = null;
        		mReadingType = null;
        		mPaymentType = null;
        		mJobCost = null;
				mSafetyCheck = null;
				mSafetyCheckQestion = null;
				mJobSafetyCheck = null;
				mJobSafetyCheckAnswer = null;
				mMatrixProbability = null;
				mMatrixConsequence = null;
				mMatrixRisk = null;
				mMatrixGrid = null;			
				mUnitOfMeasure = null;
				mSurveyDefectCategory = null;
				mSurveyDefectCostCategory = null;
				mSurveyDefectCostItem = null;	
				mDefectCategory = null;
				
				mFunction = null;
				mContract = null;
				mSubContractor = null;
				
				// The closed handle stays in db rather than being set to null, which is why open()
				// also checks isOpen().
				db.close();
                Log.w("DB", "Close database");                                                
        	}
        }

		public void open()
		{
			// Reopens when db is null, as after an unmounted-storage start, or when it holds a
			// handle closed by close() or by the constructor's finally block.
			boolean bOpen = db == null || !db.isOpen();
			if (bOpen)
			{
				getWritableDatabase();
				Log.w("DB", "Open database");
			}
		}
		
		public SQLiteDatabase getWritableDatabase()
		{
			// Opens the existing file read-write without asking SQLite to create it, so the file
			// must already exist from the constructor's creation path. The new handle replaces db,
			// and wrappers built on an earlier handle are not updated, which is why close() clears
			// them.
			db = SQLiteDatabase.openDatabase(ApplicationLibrary.getInstance().getExternalStorage().getPath() + File.separator + DATABASE_NAME, null,SQLiteDatabase.OPEN_READWRITE);
			return db; 
		}  
        
    }
}
