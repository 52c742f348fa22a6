/*
 * Runs an ordered list of sync tasks against the web service and shows their progress and a log
 * while they run. onCreate builds the task list from boolean intent extras, or a full default
 * download when none of them selects a path. It then checks the network, the web service version
 * and the device registration in turn, and only when all pass does a background thread run the
 * tasks one by one. Tasks report back through subHandler messages, and the shared fields
 * mTaskIndex, mCancel and mError steer that loop and decide whether the activity returns RESULT_OK
 * or RESULT_CANCELED.
 */
package com.brirelia.form;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.R;
import com.brirelia.SessionManager;
import com.brirelia.WebService;
import com.brirelia.database.Database;
import com.brirelia.sync.ImportAsset;
import com.brirelia.sync.SyncAsset;
import com.brirelia.sync.SyncAssetComment;
import com.brirelia.sync.SyncAssetCondition;
import com.brirelia.sync.SyncAssetSystem;
import com.brirelia.sync.SyncAssetType;
import com.brirelia.sync.SyncAssetTypeDefect;
import com.brirelia.sync.SyncAssetTypeField;
import com.brirelia.sync.SyncAssetTypeFieldValue;
import com.brirelia.sync.SyncAssetTypeFrequency;
import com.brirelia.sync.SyncAssetTypeFrequencyCheck;
import com.brirelia.sync.SyncBuilding;
import com.brirelia.sync.SyncBuildingContact;
import com.brirelia.sync.SyncBuildingLevel;
import com.brirelia.sync.SyncBuildingLevelRoom;
import com.brirelia.sync.SyncCompany;
import com.brirelia.sync.SyncContract;
import com.brirelia.sync.SyncDefectCategory;
import com.brirelia.sync.SyncDeletedRecord;
import com.brirelia.sync.SyncFunction;
import com.brirelia.sync.SyncInventory;
import com.brirelia.sync.SyncJob;
import com.brirelia.sync.SyncJobPriority;
import com.brirelia.sync.SyncJobStatus;
import com.brirelia.sync.SyncJobType;
import com.brirelia.sync.SyncJobTypeField;
import com.brirelia.sync.SyncJobTypeFieldValue;
import com.brirelia.sync.SyncMatrix;
import com.brirelia.sync.SyncPaymentType;
import com.brirelia.sync.SyncPettyCash;
import com.brirelia.sync.SyncReadingType;
import com.brirelia.sync.SyncServiceType;
import com.brirelia.sync.SyncSite;
import com.brirelia.sync.SyncSurveyAnswerType;
import com.brirelia.sync.SyncSurveyDefectCategory;
import com.brirelia.sync.SyncSurveyDefectCostCategory;
import com.brirelia.sync.SyncSurveyDefectCostItem;
import com.brirelia.sync.SyncSurveyJob;
import com.brirelia.sync.SyncSurveyJobSurvey;
import com.brirelia.sync.SyncSurveyQuestion;
import com.brirelia.sync.SyncSurveyQuestionAnswer;
import com.brirelia.sync.SyncSurveyQuestionDefect;
import com.brirelia.sync.SyncSurveyUploadJobSurvey;
import com.brirelia.sync.SyncTask;
import com.brirelia.sync.SyncUnitOfMeasure;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class SyncForm extends Activity implements View.OnClickListener {
	/**
	 * Intent extra keys. onCreate reads the SYNC_* keys with getBoolean, and PARAM_JOBID supplies
	 * the job id for the SYNC_SURVEYJOB and SYNC_JOB paths.
	 */
	public static final String SYNC_UPLOADONLY		= "SyncUploadOnly";
	public static final String SYNC_TECHNICIANJOB	= "SyncTechnicianJob";
	public static final String SYNC_IMPORT_ASSET	= "ImportAsset";
	public static final String SYNC_ASSET			= "SyncAsset";
	public static final String SYNC_INVENTORY		= "SyncInventory";
	public static final String SYNC_PETTYCASH		= "SyncPettyCash";
	public static final String SYNC_SURVEYJOB		= "SyncSurveyJob";
	public static final String SYNC_SURVEY			= "SyncSurvey";
	public static final String SYNC_JOB				= "SyncJob";
	public static final String PARAM_SITELIST		= "SiteList";
	public static final String PARAM_PATH			= "Path";
	public static final String PARAM_FILENAME 		= "Filename";
	public static final String PARAM_JOBID 			= "JobID";
	
    private SessionManager mSession;
	/**
	 * The handler is built on the main thread with the activity, so runnables posted from the
	 * timer and worker threads update views on the main thread.
	 */
	private Handler mHandler = new Handler();
	private Button mCloseBtn;
	private TextView mMessage;
	private TextView mSubMessage;
	private TextView mLog;
	private ProgressBar mProgress; 
	private ProgressBar mStep;
	/**
	 * Index of the next task to run. Only runTask advances it, so it also counts the finished
	 * tasks and sets mProgress.
	 */
	private int mTaskIndex = 0;
	/**
	 * Set only by cancelSync. The worker loop checks it before starting each task.
	 */
	private boolean mCancel = false;
	/**
	 * Set when a pre-check or a task fails. It stops the loop and makes close or back return
	 * RESULT_CANCELED.
	 */
	private boolean mError;
	private Timer timer = new Timer();
	private long startTime = 0;
	
	/**
	 * Insertion order is run order, so uploads added before downloads run first.
	 */
	private Vector<SyncTask> mTask = new Vector<SyncTask>();

	/**
	 * Passed to every task's execute so tasks can update the UI from the worker thread. what 0
	 * sets the step bar maximum and resets it to zero, 1 sets step progress, 2 replaces the
	 * sub-message, 3 appends a plain log line and 4 appends a bold red log line. Each reads its
	 * text from the bundle key "Message".
	 */
	private Handler subHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Bundle b;
			switch (msg.what){
			case 0: // mStep.Max
				mStep.setMax(msg.arg1);
				mStep.setProgress(0);
				break;
			case 1: // mStep.Progress
				mStep.setProgress(msg.arg1);
				break;
			case 2: // mSubMessage.Text
				b = msg.getData();
				if (b != null)
					mSubMessage.setText(b.getString("Message"));
				break;
			case 3: // mLog.Text
				b = msg.getData();
				if (b != null && b.getString("Message")!="")
					mLog.append(String.format("%s\n", b.getString("Message")));
				break;
			case 4: // mLog.Error
				b = msg.getData();
				if (b != null && b.getString("Message")!="")
					mLog.append(Html.fromHtml(String.format("<font color=\"red\"><b>%s</b></front><br>", b.getString("Message"))));
				break;
			}
		}
	};
	/**
	 * Written by the worker thread in runTask after each task and shown by the runnable it posts
	 * next.
	 */
	private String mMessageStr;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_form);
        
        mSession = new SessionManager(this);
        
        // Captured before the timer starts so the first tick, with no delay, shows zero elapsed
        // time.
        startTime = System.nanoTime(); 
        // The timer thread only calls runElapsedCal, which posts the view update to the main
        // thread. It ticks every 1000 ms until onDestroy cancels it.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runElapsedCal();
            }
        }, 0, 1000);
    	
        ((TextView) findViewById(R.id.title)).setText("SYNC");
        
        // The back button is visible here but disabled further down until the sync ends or a check
        // fails.
        mError = false;
        mCloseBtn = (Button) findViewById(R.id.btn_back);
        mCloseBtn.setVisibility(View.VISIBLE);
        mCloseBtn.setText("Back");
        mCloseBtn.setOnClickListener(this);

        mMessage = (TextView) findViewById(R.id.message);
        mSubMessage = (TextView) findViewById(R.id.submessage);
        mLog = (TextView) findViewById(R.id.log);

        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mStep = (ProgressBar) findViewById(R.id.step_bar);

        int userId = mSession.getUserID();
        int siteId = Database.getInstance().setting().getInt("DefaultSiteID",0);
        int companyId = Database.getInstance().setting().getInt("CompanyID", 0);
        // technicianId stays 0 unless SyncByTechnician is set. The survey download tasks receive
        // it.
        int technicianId = 0;
        if (Database.getInstance().setting().getBoolean("SyncByTechnician", false))
        	technicianId = Database.getInstance().setting().getInt("TechnicianID", 0);
        
        // Stays true only when none of the recognised extras is set, in which case the full
        // default download list is built below.
        boolean defaultTask = true;
        Bundle extras = getIntent().getExtras();
		if (extras!=null){
			// This else-if chain adds tasks for at most one of these extras. SYNC_TECHNICIANJOB
			// and SYNC_UPLOADONLY are checked separately afterwards and can add more. For example,
			// SYNC_ASSET plus SYNC_UPLOADONLY gives SyncAsset and SyncAssetComment, then
			// upload-only SyncJob and SyncAsset, then any survey uploads, then SyncDeletedRecord.
			if (extras.getBoolean(SYNC_IMPORT_ASSET)) {
				defaultTask = false;
				mTask.add(new ImportAsset());
			} else if (extras.getBoolean(SYNC_ASSET)){
				defaultTask = false;
				mTask.add(new SyncAsset());
				mTask.add(new SyncAssetComment());
			} else if (extras.getBoolean(SYNC_INVENTORY)){
				defaultTask = false;
				mTask.add(new SyncInventory());
			} else if (extras.getBoolean(SYNC_PETTYCASH)){
				defaultTask = false;
				mTask.add(new SyncPettyCash());
			} else if (extras.getBoolean(SYNC_SURVEYJOB)){
				defaultTask = false;
				int jobId = extras.getInt(PARAM_JOBID);
				mTask.add(new SyncSurveyUploadJobSurvey(jobId));
			} else if (extras.getBoolean(SYNC_SURVEY)){
				defaultTask = false;
				// upload survey job before download new data
				uploadSurveyJob();
				
				mTask.add(new SyncSurveyAnswerType());
				mTask.add(new SyncSurveyQuestion(siteId, companyId, technicianId));
				mTask.add(new SyncSurveyQuestionAnswer(siteId, companyId, technicianId));
				mTask.add(new SyncSurveyQuestionDefect(siteId, companyId, technicianId));
				mTask.add(new SyncSurveyJob(siteId, companyId, technicianId));
				mTask.add(new SyncSurveyJobSurvey(siteId, companyId, technicianId));
			} else if (extras.getBoolean(SYNC_JOB)){
				defaultTask = false;
				int jobId = extras.getInt(PARAM_JOBID);
				mTask.add(new SyncJob(0, 0, false, true, jobId));
			}
			
			if (extras.getBoolean(SYNC_TECHNICIANJOB)){
				defaultTask = false;
				// The asset task runs upload-only, ahead of the technician job sync.
				SyncAsset syncAsset = new SyncAsset();
				syncAsset.setDownload(false);
				mTask.add(syncAsset);
				mTask.add(new SyncJob(siteId, userId, Database.getInstance().setting().getBoolean("SyncByTechnician", false)));
			}
			if (extras.getBoolean(SYNC_UPLOADONLY)) { // Upload only
				defaultTask = false;
				SyncJob syncJob = new SyncJob(siteId, userId, false);
				syncJob.setDownload(false);
				mTask.add(syncJob);
				SyncAsset syncAsset = new SyncAsset();
				syncAsset.setDownload(false);
				mTask.add(syncAsset);
				uploadSurveyJob();
			}
		}
		// Each menu flag defaults to true when unset, so with no settings every group below is
		// included.
		if (defaultTask){
			boolean showAssetMenu = Database.getInstance().setting().getBoolean("ShowAssetMenu",true);
			boolean showJobMenu = Database.getInstance().setting().getBoolean("ShowJobMenu",true);
			boolean showSurveyMenu = Database.getInstance().setting().getBoolean("ShowSurveyMenu",true);
					
			//-- Common download table
			if (showJobMenu || showSurveyMenu)
				mTask.add(new SyncMatrix());
			if (showAssetMenu || showJobMenu){
		    	mTask.add(new SyncAssetSystem());
		    	mTask.add(new SyncAssetType());
		    	mTask.add(new SyncAssetTypeField());
		    	mTask.add(new SyncAssetTypeFieldValue());
		    	mTask.add(new SyncAssetTypeFrequency());
		    	mTask.add(new SyncAssetTypeFrequencyCheck());
		    	mTask.add(new SyncAssetTypeDefect());
		    	mTask.add(new SyncAssetCondition());
		    	mTask.add(new SyncReadingType());
			}
	    	// Sites are downloaded only when no default site is configured.
	    	if (siteId==0){
		    	mTask.add(new SyncSite());
	    	}
	    	mTask.add(new SyncBuilding());
	    	mTask.add(new SyncBuildingLevel());
	    	mTask.add(new SyncBuildingLevelRoom());
	    	mTask.add(new SyncBuildingContact());
			if (showJobMenu){
		    	mTask.add(new SyncJobStatus());
		    	mTask.add(new SyncFunction());
		    	mTask.add(new SyncJobPriority());
		    	mTask.add(new SyncServiceType());
		    	mTask.add(new SyncContract());
			}
			if (showJobMenu || showSurveyMenu){
		    	mTask.add(new SyncJobType());
		    	mTask.add(new SyncJobTypeField());
		    	mTask.add(new SyncJobTypeFieldValue());
			}
			if (showSurveyMenu){
		        mTask.add(new SyncPaymentType());
		    	mTask.add(new SyncUnitOfMeasure());
		    	mTask.add(new SyncDefectCategory());
		    	mTask.add(new SyncSurveyDefectCategory());
		    	mTask.add(new SyncSurveyDefectCostCategory());
		    	mTask.add(new SyncSurveyDefectCostItem());
			}
	    	mTask.add(new SyncCompany());
	    	// The default list ends with an upload-only job task.
	    	SyncJob syncJob = new SyncJob(siteId, userId, false);
	    	syncJob.setDownload(false);
	    	mTask.add(syncJob);
		} else {
			// Appended last whenever an extra-selected path was taken.
			mTask.add(new SyncDeletedRecord());
		}
		
		// Each finished task moves the main bar by one, so the maximum equals the task count.
		mProgress.setMax(mTask.size());
		if (mTask.size()>0)
			mMessage.setText("Initialise web service connection...");
		else
			mMessage.setText("No sync task selected.");
		
		// While the button is disabled, back press cancels the sync instead of leaving.
		mCloseBtn.setEnabled(false);

		// check web service version before sync
		if (ApplicationLibrary.getInstance().haveNetworkConnection()){
			new CheckWebServiceVersion().execute();
		} else {
			// On any failed check the bars are hidden, close is enabled and mError is set so
			// leaving returns RESULT_CANCELED. The version and registration checks repeat this.
			mMessage.setText("No network connection is available, please try again later.");
        	mProgress.setVisibility(View.GONE);
        	mStep.setVisibility(View.GONE);
        	mCloseBtn.setEnabled(true);
        	mError = true;
		}
    }

    @Override
    protected void onDestroy()
    {
    	// Stops the one-second ticks so nothing is posted after the activity is destroyed.
    	if(timer!=null) {
    		timer.cancel();
    	}
    	super.onDestroy();
    }
 	
    /**
     * Called on the timer thread. It posts to the main thread, where it formats whole seconds
     * since startTime into the elapsed label. The null check skips the update when the layout has
     * no such view.
     */
    private void runElapsedCal() {
    	mHandler.post(new Runnable() {
			public void run() {
				TextView elapsed = (TextView)findViewById(R.id.elapsed);
				if (elapsed!=null) {
					long elapse = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTime);
					long hours = (elapse % 3600) / 60;
					long minutes = elapse % 60;
					elapsed.setText(String.format("Elapsed: %02d:%02d",  hours, minutes));
				}
			}
		});
    }

    /**
     * Adds one upload task per row, using that row's JobID column. A null cursor adds nothing. On
     * an empty cursor moveToFirst leaves it after the last row, so the loop body never runs.
     */
    private void uploadSurveyJob(){
		Cursor cursor = Database.getInstance().job().getSurveyUploadRecord();
		if (cursor != null){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				mTask.add(new SyncSurveyUploadJobSurvey(cursor.getInt(cursor.getColumnIndex("JobID"))));
				cursor.moveToNext();
			}
			cursor.close();
		}
    }
    
	/**
	 * Runs on the worker thread. The task's message is read after execute returns so the final
	 * status is shown. The index advances afterwards, so the posted progress equals the number of
	 * completed tasks.
	 */
	private void runTask(){
		if (!mTask.elementAt(mTaskIndex).execute(subHandler))
			mError = true;
		mMessageStr = mTask.elementAt(mTaskIndex).getMessage();
		mTaskIndex++;
	}
	
	/**
	 * Only the task at mTaskIndex can be running. Later tasks never start because the loop sees
	 * mCancel. When every task has finished, there is nothing left to cancel.
	 */
	private void cancelSync(){
		mCancel = true;
		if (mTaskIndex<mTask.size()){
			// only one sub task need to be cancel
			mTask.elementAt(mTaskIndex).cancel();
		}
	}

    /**
     * Fetches the version in the background. It returns 1 for a case-insensitive exact match with
     * the required version, 0 for any other version and -1 when none was returned. onPostExecute
     * acts on this on the main thread.
     */
    private class CheckWebServiceVersion extends AsyncTask<String, String, Integer> {
    	@Override
    	protected Integer doInBackground(String... params) {
    		String version = new WebService().GetVersion();
    		if (version!="") 
    			return (version.compareToIgnoreCase("7.9.0")==0) ? 1 : 0;
    		else
    			return -1;
    	}
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		if (result==1)
    			new CheckRegistered().execute();
    		else {
    			if (result==0)
    				mMessage.setText(String.format("Current web service is not compatible. Web service version %s is required.", "7.9.0"));
    			else
    				mMessage.setText("Can not retrieve web service version. Please verify web service URL and try again.");
            	mProgress.setVisibility(View.GONE);
            	mStep.setVisibility(View.GONE);
            	mCloseBtn.setEnabled(true);
            	mError = true;
    		}
    	}
    }

	/**
	 * Asks the web service in the background whether this device is registered.
	 */
	private class CheckRegistered extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return new WebService().checkDeviceRegistered();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result){
				// Tasks run on a plain thread so a long run is not tied to one AsyncTask. The loop
				// condition is checked before each task.
				new Thread(new Runnable(){
					public void run(){
				        while (mTaskIndex<mTask.size() && !mCancel && !mError) {
				        	mHandler.post(new Runnable() {
								public void run() {
									// Guarded because this runnable may run after the worker has
									// already advanced the index past the last task.
									if (mTaskIndex<mTask.size()){
										mMessageStr = mTask.elementAt(mTaskIndex).getMessage();
										mMessage.setText(mMessageStr);
										mSubMessage.setText("");
									}
								}
							});
				        	runTask();
				        	mHandler.post(new Runnable() {
								public void run() {
									mMessage.setText(mMessageStr);
									mProgress.setProgress(mTaskIndex);
								}
				        	});
				        }
				        // On success the activity finishes with RESULT_OK. After an error it stays
				        // open with close enabled so the log can be read. After a cancel it
				        // finishes with RESULT_CANCELED.
				        mHandler.post(new Runnable() {
							public void run() {
								if (!mCancel){
						        	mCloseBtn.setEnabled(true);
						        	if (!mError){
						        		setResult(RESULT_OK);
						        		finish();
						        	}
								} else {
									setResult(RESULT_CANCELED);
					        		finish();
								}
							}
				        });
					}
				}).start();
			} else {
				// The device id is shown so it can be registered before retrying.
				mMessage.setText(String.format("Device is not registered.\nRegister device %s with brireLia and try again.", ApplicationLibrary.getInstance().getDeviceID()));
				mProgress.setVisibility(View.GONE);
	        	mStep.setVisibility(View.GONE);
	        	mCloseBtn.setEnabled(true);
	        	mError = true;
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Returns RESULT_OK only when no check or task failed.
		if (view==mCloseBtn){
			if (!mError){
        		setResult(RESULT_OK);
        		finish();
        	} else {
        		setResult(RESULT_CANCELED);
        		finish();
        	}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Below API level 7 the platform does not call onBackPressed, so the first back press is
	    // routed there by hand. The key still goes on to the superclass.
	    int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
	    if(sdkVersion < 7 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	    {
	        //Take care of calling this method on earlier versions of the platform where it doesn't exist.
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed()
	{
        // Once close is enabled, back behaves like close. Before that it only requests
        // cancellation, and the worker's final runnable finishes the activity.
        if (mCloseBtn.isEnabled()){
        	if (!mError){
        		setResult(RESULT_OK);
        		finish();
        	} else {
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        } else {
			cancelSync();
        }
	}
}
