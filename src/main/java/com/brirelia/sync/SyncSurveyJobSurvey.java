/*
 * Pulls a technician's job survey answers from the web service and rebuilds the local job survey
 * and survey photo tables from them. execute fetches answers within the SyncDays window, clears
 * both tables, and inserts one row per answer. It then calls downloadSurveyDocument and
 * downloadJobSurveyDefect in that order. downloadJobSurveyDefect replaces the survey defect table
 * and calls downloadDefectDocument for each defect, which needs that defect's row already stored
 * to resolve its local IDs. Answers to list-type questions are mapped through the local question
 * and answer tables, so those must be filled beforehand for the mapping to find anything.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.os.Handler;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.WebService;
import com.brirelia.database.Database;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSurveyJobSurvey extends SyncTask{
	private static String TAG = "SyncSurveyJobSurvey";	
	/**
	 * Site, company and technician IDs are sent with every web service request the class makes,
	 * except the per-defect document request, which sends only the defect ID.
	 */
	private int siteID;
	private int companyID;
	private int technicianID;

	public SyncSurveyJobSurvey(int siteID, int companyID, int technicianID) {
		super("Sync job survey");
		this.siteID = siteID;
		this.companyID = companyID;
		this.technicianID = technicianID;
	}

	public SyncSurveyJobSurvey() {
		this(0, 0, 0);
	}
		
	/**
	 * Returns false when the answer response is empty or an exception escapes, and true otherwise,
	 * including after a cancel; failures inside the two download helpers are caught there and do
	 * not change this result.
	 */
	@Override
	public boolean execute(Handler handler){
    	try {
			WebService service = new WebService();
			// The sync window in days comes from the SyncDays setting, with 7 passed as the
			// default to the lookup.
			int syncDays = Database.getInstance().setting().getInt("SyncDays", 7);
			String rawResult = service.getSurveyJobQuestion(siteID, companyID, technicianID, syncDays);
			// This is a content check, so any empty result from the service is treated as a
			// failure and does not go on to JSON parsing.
			if (!"".equals(rawResult)){				
				// Both tables are cleared before the response is parsed, so a response that is not
				// valid JSON leaves them empty and the method returns false through the catch
				// below.
				Database.getInstance().jobsurvey().clearAll();
				// Survey photo links are rebuilt by the two document helpers; files already in the
				// document folder are not deleted here and are reused there.
				Database.getInstance().surveyphoto().clearAll();
				JSONArray jsonArray = new JSONArray(rawResult);
				// The first progress call passes 0 with the row total, and each later call passes
				// 1 with the count of rows stored so far, e.g. 1, 2, 3 for a three-row array.
				sendProgress(handler, 0, jsonArray.length());
				for (int i = 0; i < jsonArray.length(); ++i) {
					// Cancelling ends only this loop; the document and defect downloads after it
					// still run.
					if (isCancelled()) {
						break;
					}
					JSONObject jsonObject = jsonArray.getJSONObject(i);
    				ContentValues values = new ContentValues();
					// getInt throws on a missing key, which aborts the whole sync and leaves the
					// earlier rows stored.
					values.put("_id", jsonObject.getInt("JobSurveyID"));
					values.put("JobID", jsonObject.getInt("JobID"));
					values.put("SurveyQuestionID", jsonObject.getInt("SurveyQuestionID"));
					if (!jsonObject.isNull("Answer")) {
						// list-type questions store the answer's ID instead of its text
						if (Database.getInstance().question().isQuestionListType(jsonObject.getInt("SurveyQuestionID"))) {
							int answerID = Database.getInstance().questionanswer().getAnswerID(jsonObject.getInt("SurveyQuestionID"), jsonObject.getString("Answer"));
							// When no answer matches the text (an ID of zero or less), the Answer
							// column is left out of the row rather than storing the text.
							if (answerID > 0) {
								values.put("Answer", answerID);
							}
						} else {
							values.put("Answer", jsonObject.getString("Answer"));
						}
					}
					if (!jsonObject.isNull("EnteredDate")) {
						values.put("EnteredDate", MainLibrary.convertAPIDate(jsonObject.getString("EnteredDate")));
					}
					if (!jsonObject.isNull("GPSLatitude")) {
						values.put("GPSLatitude", jsonObject.getString("GPSLatitude"));
					}
					if (!jsonObject.isNull("GPSLongitude")) {
						values.put("GPSLongitude", jsonObject.getString("GPSLongitude"));
					}
					if (!jsonObject.isNull("SetIndex")) {
						values.put("SetIndex", jsonObject.getInt("SetIndex"));
					}
                	Database.getInstance().jobsurvey().createSurvey(values);
					sendProgress(handler, 1, i + 1);
				}
				// Runs after the photo table was cleared above, so the links it creates are not
				// wiped by this sync.
				downloadSurveyDocument();
				downloadJobSurveyDefect(handler);
				if (isCancelled()) {
					setMessage(handler, "Sync job survey cancelled");
				} else {
					setMessage(handler, "Sync job survey completed");
				}
			} else {
				setErrorMessage(handler, "Sync job survey failed");
				return false;
			}			
		} catch (Exception e) { 
			setErrorMessage(handler, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Replaces the survey defect table with the service's defect list, which is requested without
	 * the SyncDays window. An empty response leaves the existing defects untouched. Any exception
	 * is reported through setMessage rather than as an error, and leaves execute's result
	 * unchanged.
	 */
	private void downloadJobSurveyDefect(Handler handler) {
		try {
			WebService service = new WebService();
			String rawResult = service.getSurveyDefect(siteID, companyID, technicianID);
			if (!"".equals(rawResult)) {
				sendMessage(handler, "Download survey defect");
				// The table is cleared only after a non-empty response but before parsing, so
				// invalid JSON still empties it.
				Database.getInstance().surveydefect().clearAll();
				JSONArray jsonArray = new JSONArray(rawResult);
				sendProgress(handler, 0, jsonArray.length());
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					ContentValues values = new ContentValues();
					// Kept in a local because it drives the existence check and the per-defect
					// document download below.
					int jobSurveyDefectID = jsonObject.getInt("JobSurveyDefectID");
					values.put("JobSurveyDefectID", jsonObject.getInt("JobSurveyDefectID"));
					values.put("JobSurveyID", jsonObject.getInt("JobSurveyID"));
					values.put("SurveyQuestionID", jsonObject.getInt("SurveyQuestionID"));
					if (!jsonObject.isNull("DefectDate")) {
						values.put("DefectDate", MainLibrary.convertAPIDate(jsonObject.getString("DefectDate")));
					}
					if (!jsonObject.isNull("DefectDesc")) {
						values.put("DefectDesc", jsonObject.getString("DefectDesc"));
					}
					// The key is read in lower case and stored under the Location column; the key
					// and column spellings differ, and each is used as written.
					if (!jsonObject.isNull("location")) {
						values.put("Location", jsonObject.getString("location"));
					}
					if (!jsonObject.isNull("DefectRiskID")) {
						values.put("DefectRiskID", jsonObject.getInt("DefectRiskID"));
					}
					if (!jsonObject.isNull("Comment")) {
						values.put("Comment", jsonObject.getString("Comment"));
					}
					if (!jsonObject.isNull("CompletedDate")) {
						values.put("CompletedDate", MainLibrary.convertAPIDate(jsonObject.getString("CompletedDate")));
					}
					if (!jsonObject.isNull("EstimatedHours")) {
						values.put("EstimatedHours", jsonObject.getDouble("EstimatedHours"));
					}
					if (!jsonObject.isNull("JobID")) {
						values.put("JobID", jsonObject.getInt("JobID"));
					}
					if (!jsonObject.isNull("SurveyScheduleLocationID")) {
						values.put("SurveyScheduleLocationID", jsonObject.getInt("SurveyScheduleLocationID"));
					}
					if (!jsonObject.isNull("AssetID")) {
						// The server's AssetID is replaced by the local asset primary ID, so
						// assets need to be in the local table first for getPrimaryID to resolve
						// it.
						int primaryID = Database.getInstance().asset().getPrimaryID(jsonObject.getInt("AssetID"));
						values.put("AssetID", primaryID);
					}
					if (!jsonObject.isNull("LevelID")) {
						values.put("LevelID", jsonObject.getInt("LevelID"));
					}
					if (!jsonObject.isNull("RoomID")) {
						values.put("RoomID", jsonObject.getInt("RoomID"));
					}
					if (!jsonObject.isNull("EstimatedCost")) {
						values.put("EstimatedCost", jsonObject.getDouble("EstimatedCost"));
					}
					if (!jsonObject.isNull("RepairRequiredYear")) {
						values.put("RepairRequiredYear", jsonObject.getInt("RepairRequiredYear"));
					}
					if (!jsonObject.isNull("DefectCause")) {
						values.put("DefectCause", jsonObject.getString("DefectCause"));
					}
					if (!jsonObject.isNull("ProbabilityID")) {
						values.put("ProbabilityID", jsonObject.getInt("ProbabilityID"));
					}
					if (!jsonObject.isNull("ConsequenceID")) {
						values.put("ConsequenceID", jsonObject.getInt("ConsequenceID"));
					}
					if (!jsonObject.isNull("ResidualProbabilityID")) {
						values.put("ResidualProbabilityID", jsonObject.getInt("ResidualProbabilityID"));
					}
					// The key ResidualconSequenceID is read as spelled and stored as
					// ResidualConsequenceID.
					if (!jsonObject.isNull("ResidualconSequenceID")) {
						values.put("ResidualConsequenceID", jsonObject.getInt("ResidualconSequenceID"));
					}
					if (!jsonObject.isNull("Size")) {
						values.put("Size", jsonObject.getDouble("Size"));
					}
					if (!jsonObject.isNull("SizeUnitOfMeasureID")) {
						values.put("SizeUnitOfMeasureID", jsonObject.getInt("SizeUnitOfMeasureID"));
					}
					if (!jsonObject.isNull("DefectCategoryID")) {
						values.put("DefectCategoryID", jsonObject.getInt("DefectCategoryID"));
					}
					if (!jsonObject.isNull("SurveyDefectCostItemID")) {
						values.put("SurveyDefectCostItemID", jsonObject.getInt("SurveyDefectCostItemID"));
					}
					// ChargeRequired and PermitRequired are required keys: getBoolean throws if
					// either is absent, which ends the defect loop.
					if (jsonObject.getBoolean("ChargeRequired")) {
						values.put("ChargeRequired", 1);
					} else {
						values.put("ChargeRequired", 0);
					}
					if (jsonObject.getBoolean("PermitRequired")) {
						values.put("PermitRequired", 1);
					} else {
						values.put("PermitRequired", 0);
					}
					// Because the table was cleared above, this skips only a defect ID that
					// appears twice in the same response; documents are still fetched for the
					// repeat.
					if (!Database.getInstance().surveydefect().checkExists(jobSurveyDefectID)) {
						Database.getInstance().surveydefect().createFromContent(values);
					}
					// This makes one extra service request per defect, placed after the insert
					// because downloadDefectDocument looks up this defect's local row.
					downloadDefectDocument(jobSurveyDefectID);
					sendProgress(handler, 1, i + 1);
				}
			}
		} catch (Exception e) {
			// Defects stored before the failing one remain in the table.
			setMessage(handler, e.getMessage());
		}

	}

	/**
	 * Downloads each listed survey document not yet in the document folder under external storage,
	 * then links it to its job survey in the survey photo table. Errors are only logged, and one
	 * failure skips the rest of the list.
	 */
	private void downloadSurveyDocument() {
		File storedDocumenFolder = new File(ApplicationLibrary.getInstance().getExternalStorage(), "document");
		if (!storedDocumenFolder.exists()) {
			storedDocumenFolder.mkdirs();
		}
		try {
			WebService service = new WebService();
			String rawResult = service.getSurveyDocument(siteID, companyID, technicianID);
			if (rawResult != "") {
				JSONArray jsonArray = new JSONArray(rawResult);
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int jobSurveyID = jsonObject.getInt("JobSurveyID");
					int documentID = jsonObject.getInt("DocumentID");
					String fileExtension = MainLibrary.getFileExtension(jsonObject.getString("DocumentName"));
					// The name is document_ plus the document ID plus whatever getFileExtension
					// returns for DocumentName, e.g. ID 42 gives document_42 followed by that
					// suffix; defect documents use the same scheme.
					File documentFile = new File(storedDocumenFolder, String.format("document_%d%s", documentID, fileExtension));
					// An existing file is reused without checking its contents, so files persist
					// across syncs and are shared by every link to the same document ID.
					if (!documentFile.exists()) {
						service.getDocument(documentID, documentFile);
					}
					// The check on job survey and path keeps one link per pair even if the list
					// repeats a document.
					if (!Database.getInstance().surveyphoto().checkSurveyPhotoExists(jobSurveyID, documentFile.getPath())) {
						Database.getInstance().surveyphoto().create(jobSurveyID, documentFile.getPath(), 0);
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}
	}

	/**
	 * Uses the same download and naming scheme for one defect's documents, linking each to the
	 * defect's job survey and local defect row.
	 */
	private void downloadDefectDocument(int jobSurveyDefectID) {
		File storedDocumenFolder = new File(ApplicationLibrary.getInstance().getExternalStorage(), "document");
		if (!storedDocumenFolder.exists()) {
			storedDocumenFolder.mkdirs();
		}
		try {
			WebService service = new WebService();
			String rawResult = service.getSurveyDefectDocument(jobSurveyDefectID);
			if (rawResult != "") {
				JSONArray jsonArray = new JSONArray(rawResult);
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int documentID = jsonObject.getInt("DocumentID");
					String fileExtension = MainLibrary.getFileExtension(jsonObject.getString("DocumentName"));
					File documentFile = new File(storedDocumenFolder, String.format("document_%d%s", documentID, fileExtension));
					if (!documentFile.exists()) {
						service.getDocument(documentID, documentFile);
					}
					// Both IDs are looked up by the server defect ID, so they depend on the defect
					// row stored just before this call.
					int jobSurveyID = Database.getInstance().surveydefect().getJobSurveyIDByDefectID(jobSurveyDefectID);
					int jobSurveyDefectPrimaryID = Database.getInstance().surveydefect().getPrimaryID(jobSurveyDefectID);
					if (!Database.getInstance().surveyphoto().checkExists(jobSurveyID, jobSurveyDefectPrimaryID, documentFile.getPath())) {
						Database.getInstance().surveyphoto().createDefectPhoto(jobSurveyID, jobSurveyDefectPrimaryID, documentFile.getPath(), 0);
					}			
				}
			}
		} catch (Exception e) {
			// Only logged, so the calling defect loop goes on to the next defect.
			Log.w(TAG, e.getMessage());
		}
	}
}
