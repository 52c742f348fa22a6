/*
 * Syncs survey jobs for the technician: it first uploads pending safety check results and building
 * photos, then refreshes safety check data and replaces the local survey jobs with those returned
 * by the web service. execute runs both uploads and starts downloading only when both succeeded.
 * downloadSurveyJob reads the SyncDays setting, fetches a JSON array filtered by the stored site,
 * company and technician IDs, clears the existing survey jobs, and inserts one row per array
 * element. The constructor values are fixed for the task's lifetime and are used only for the job
 * request.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;

import com.brirelia.MainLibrary;
import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveyJob extends SyncTask {

	private static String TAG = "SyncSurveyJob";
	private int siteID;
	private int companyID;
	private int technicianID;

	public SyncSurveyJob(final int siteID, final int companyID, final int technicianID) {
		super("Sync job");
		this.siteID = siteID;
		this.companyID = companyID;
		this.technicianID = technicianID;
	}

	/**
	 * Passes 0 for all three filters to getSurveyJob.
	 */
	public SyncSurveyJob() {
		this(0, 0, 0);
	}

	@Override
	public boolean execute(Handler handler) {

		boolean uploadResult;

		SyncSafetyCheck syncSafetyCheck;
		SyncBuildingPhoto syncBuildingPhoto;

		syncSafetyCheck = new SyncSafetyCheck(this, false);
		syncBuildingPhoto = new SyncBuildingPhoto(this);

		// upload safety check result and upload building photo
		uploadResult = syncSafetyCheck.uploadSafetyCheck(handler)
				& syncBuildingPhoto.uploadBuildingPhoto(handler);


		if (uploadResult) {

			// download safety check and safety check question
			syncSafetyCheck.downloadSafetyCheck(handler);
			syncSafetyCheck.downloadSafetyCheckQuestion(handler);

			return this.downloadSurveyJob(handler);

		}

		// Reached only when an upload failed, so this always returns false.
		return uploadResult;
	}

	/**
	 * Download the survey jobs
	 */
	private boolean downloadSurveyJob(Handler handler) {
		try {

			WebService web = new WebService();

			// The day window defaults to 7 when the SyncDays setting is absent.
			int days = Database.getInstance().setting().getInt("SyncDays", 7);

			String response = web.getSurveyJob(this.siteID, this.companyID, this.technicianID, days);

			// An empty response counts as failure and returns false before any jobs are cleared.
			if (!"".equals(response)) {
				JSONArray jobArray = new JSONArray(response);

				ContentValues values;
				JSONObject jobObject;

				// clear the existing jobs

				Database.getInstance().job().clearSurveyJob();

				this.sendProgress(handler, 0, jobArray.length());

				for (int index = 0; index < jobArray.length() && !this.isCancelled(); index++) {
					jobObject = jobArray.getJSONObject(index);

					values = new ContentValues();

					// getInt and getString throw when a required field is missing or not
					// convertible, ending the loop through the catch below; optional fields are
					// guarded with isNull and simply left out of the row.
					values.put("JobID", jobObject.getInt("JobID"));
					values.put("JobTypeID", jobObject.getInt("JobTypeID"));
					values.put("JobStatusID", jobObject.getInt("JobStatusID"));
					values.put("SiteID", jobObject.getInt("SiteID"));
					if (!jobObject.isNull("SiteBuildingID")) {
						values.put("SiteBuildingID", jobObject.getInt("SiteBuildingID"));
					}
					if (!jobObject.isNull("SiteBuildingLevelID")) {
						values.put("SiteBuildingLevelID", jobObject.getInt("SiteBuildingLevelID"));
					}
					if (!jobObject.isNull("SiteBuildingLevelRoomID")) {
						values.put("SiteBuildingLevelRoomID", jobObject.getInt("SiteBuildingLevelRoomID"));
					}
					values.put("JobDesc", jobObject.getString("JobDesc"));
					if (!jobObject.isNull("ReceivedDate")) {
						values.put("ReceivedDate", MainLibrary.convertAPIDate(jobObject.getString("ReceivedDate")));
					}
					if (!jobObject.isNull("RequiredDate")) {
						// The JSON RequiredDate value is stored under the RequirdDate key, so the
						// two names differ here.
						values.put("RequirdDate", MainLibrary.convertAPIDate(jobObject.getString("RequiredDate")));
					}
					values.put("SurveyScheduleLocationID", jobObject.getInt("SurveyScheduleLocationID"));
					if (!jobObject.isNull("IssuedToContactID")) {
						values.put("IssuedToContactID", jobObject.getInt("IssuedToContactID"));
					}
					values.put("New", 0);
					if (!jobObject.isNull("MatrixTypeID")) {
						values.put("MatrixTypeID", jobObject.getInt("MatrixTypeID"));
					}
					if (!jobObject.isNull("SurveyID")) {
						values.put("SurveyID", jobObject.getInt("SurveyID"));
					}
					if (!jobObject.isNull("SurveyDefectCostID")) {
						values.put("SurveyDefectCostID", jobObject.getInt("SurveyDefectCostID"));
					}
					if (!jobObject.isNull("JobStartDate")) {
						values.put("JobStartDate", MainLibrary.convertAPIDate(jobObject.getString("JobStartDate")));
					}

					Database.getInstance().job().createJob(values);

					// Reports a 1-based count, e.g. 1 after the first job is inserted.
					this.sendProgress(handler, 1, index + 1);

				}

				if (this.isCancelled()) {
					this.setMessage(handler, "Sync survey job cancelled");
				} else {
					setMessage(handler, "Sync survey job completed");
				}

			} else {
				setErrorMessage(handler, "Sync survey job failed");
				return false;
			}

			return true;

		} catch (Exception ex) {
			// Only the exception message is shown, and the method falls through to return false.
			setErrorMessage(handler, ex.getMessage());
		}

		return false;
	}
}
