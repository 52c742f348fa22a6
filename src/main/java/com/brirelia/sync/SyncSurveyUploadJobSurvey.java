/*
 * Uploads one job's locally recorded survey to the web service and, once all of it has gone
 * through, completes the job on the server and removes it from the local database. execute first
 * pushes any outstanding safety check through SyncSafetyCheck and only then walks the job's
 * completed survey questions, removing, updating or adding each answer on the server and then
 * sending its photos and defects. A single success flag carries across all rows and steps, so one
 * failure stops later photo and defect work and blocks job completion. Progress, log and error
 * messages go to the caller's Handler through the SyncTask helpers.
 */
package com.brirelia.sync;

import android.database.Cursor;
import android.os.Handler;

import com.brirelia.MainLibrary;
import com.brirelia.WebService;
import com.brirelia.database.Database;
import com.brirelia.database.Job;
import com.brirelia.database.JobSurveyDefect;
import com.brirelia.database.JobSurveyPhoto;

import java.io.File;
import java.util.Date;

public class SyncSurveyUploadJobSurvey extends SyncTask {
	/**
	 * Server-side job ID; 0 when built with the no-argument constructor. It is passed to
	 * createSurveyDefect and completeJob and used for the local job lookups.
	 */
	private int jobID;
	
	public SyncSurveyUploadJobSurvey(int jobID){
		super("Upload job survey");
		
		this.jobID = jobID;
	}
	
	/**
	 * Leaves jobID at 0, so every lookup and server call below uses job 0.
	 */
	public SyncSurveyUploadJobSurvey(){
		this(0);
	}
	
	@Override
	public boolean execute(Handler h) {
		//Upload outstanding safety check
		SyncSafetyCheck syncSafetyCheck = new SyncSafetyCheck(this,false);
		
		// The survey is sent only if the safety check upload succeeds; otherwise execute returns
		// false without touching any survey rows.
		boolean success = syncSafetyCheck.uploadSafetyCheck(h);
		
		//Upload job survey
		if (success)
			success = uploadSurveyJob(h);
		
		return (success  );
	}

	private boolean uploadSurveyJob(Handler h) {
	 	WebService service = new WebService();
		
		// One row per completed question of this job; a null cursor skips the loop and goes
		// straight to the completion step with success still true.
		Cursor cursor = Database.getInstance().jobsurvey().getCompletedQuestion(this.jobID);
		
		boolean success = true;
		
		if (cursor != null) {
			// Message what 0 tells the Handler the total row count; each visited row later sends
			// what 1 with the running count.
			sendProgress(h, 0, cursor.getCount());
			
			int progress = 0;
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Cancelling stops at the next row boundary; the completion step below is then
				// skipped because it checks isCancelled again.
				if (isCancelled()) {
					break;
				}
				
				int jobSurveyID = cursor.getInt(cursor.getColumnIndex("_id"));
						
				// Rows flagged DeleteOnUpload are only removed on the server; the photo and defect
				// steps belong to the other branch and are skipped for them.
				if (cursor.getInt(cursor.getColumnIndex("DeleteOnUpload")) == 1) {
					if (!service.removeJobSurvey(jobSurveyID)) { 
						setErrorMessage(h, String.format("Error removing job survey %d", jobSurveyID));
						success = false;
					}
				} else {
					// A positive _id means the answer already exists on the server and is updated;
					// zero or negative means it is new and is added, getting a server ID back.
					if (jobSurveyID > 0) {
						// Rows with no entered date or no answer send nothing here but still go on
						// to the photo and defect steps.
						if (!cursor.isNull(cursor.getColumnIndex("EnteredDate")) && !cursor.isNull(cursor.getColumnIndex("Answer"))) {
							Date enteredDate = MainLibrary.convertDateWithTimeZone(cursor.getString(cursor.getColumnIndex("EnteredDate")));
							String answer = cursor.getString(cursor.getColumnIndex("Answer"));
							String controlType = cursor.getString(cursor.getColumnIndex("ControlType"));
							
							// For list questions the Answer column holds an answer ID, so the
							// value is swapped for its SurveyAnswerDesc text; if no answer row is
							// found the raw ID string is sent.
							if (controlType.equals("list")) {
								int answerID = cursor.getInt(cursor.getColumnIndex("Answer"));
								
								Cursor questionAnswerCursor = Database.getInstance().questionanswer().getQuestionAnswer(answerID);
								
								if (questionAnswerCursor != null) { 
									if (questionAnswerCursor.getCount() > 0)
										answer = questionAnswerCursor.getString(questionAnswerCursor.getColumnIndex("SurveyAnswerDesc"));
									
									questionAnswerCursor.close();
								}
							}
							
							if (!service.updateSurveyData(jobSurveyID, answer, enteredDate, cursor.getDouble(cursor.getColumnIndex("GPSLatitude")), 
									cursor.getDouble(cursor.getColumnIndex("GPSLongitude")))) {
								setErrorMessage(h,String.format("Error updating job survey for job survey id %d", jobSurveyID));
								success = false;
							}
						}	
					} else {
						String answer = cursor.getString(cursor.getColumnIndex("Answer"));
						String controlType = cursor.getString(cursor.getColumnIndex("ControlType"));
						
						if (controlType.equals("list")) {
							int answerID = cursor.getInt(cursor.getColumnIndex("Answer"));
							
							Cursor questionAnswerCursor = Database.getInstance().questionanswer().getQuestionAnswer(answerID);
							
							if (questionAnswerCursor != null) {
								if (questionAnswerCursor.getCount() > 0) {
									answer = questionAnswerCursor.getString(questionAnswerCursor.getColumnIndex("SurveyAnswerDesc"));
								}

								questionAnswerCursor.close();
							}
						}
						
						// The returned server ID replaces jobSurveyID, so the photo and defect
						// steps below work with the new value; 0 signals failure.
						jobSurveyID = service.addSurveyData(jobSurveyID, answer);
						if (jobSurveyID == 0) {
							setErrorMessage(h, String.format("Error adding job survey"));
							success = false;
						}
					}
					
					// success is shared with earlier rows, so after any failure in this job the
					// photo and defect uploads are skipped for every later row while answer
					// updates are still attempted.
					if (success) {
						JobSurveyPhoto surveyPhoto = Database.getInstance().surveyphoto();
						
						Cursor surveyPhotoCursor = surveyPhoto.getPhotoWithNoDefect((long)jobSurveyID);
						
						if (surveyPhotoCursor != null) {
							String referenceNo = cursor.getString(cursor.getColumnIndex("ReferenceNo"));
							
							surveyPhotoCursor.moveToFirst();
							while (!surveyPhotoCursor.isAfterLast()) {
								if (surveyPhotoCursor.getInt(surveyPhotoCursor.getColumnIndex("Upload")) == 1) {
									File file = new File(surveyPhotoCursor.getString(surveyPhotoCursor.getColumnIndex("PicturePath")));
									
									String fileName = file.getName();
									
									if (surveyPhotoCursor.getInt(surveyPhotoCursor.getColumnIndex("New")) == 1) {
										// New photos get a name built from the survey and
										// question, e.g. survey 42, reference Q7 and photo.jpg
										// give JobSurvey42-QuestionQ7-photo.jpg; other photos keep
										// their own file name.
										fileName = String.format("JobSurvey%d-Question%s-%s", jobSurveyID, referenceNo, file.getName());
									}
									
									if (!service.uploadSurveyPhoto(jobSurveyID, surveyPhotoCursor.getString(surveyPhotoCursor.getColumnIndex("PicturePath")),fileName)) {
										setErrorMessage(h, String.format("Error uploading photo %s for job survey %d", file.getName(), jobSurveyID));
										success = false;
									}
								}
								
								surveyPhotoCursor.moveToNext();
							}
							
							surveyPhotoCursor.close();
						}
					
						if (success) {
							// Local photo records are cleared only when every upload so far has
							// succeeded, so failed photos stay for the next run.
							surveyPhoto.clearPhotoWithNoDefect(jobSurveyID);
						}
						
						JobSurveyDefect surveyDefect = Database.getInstance().surveydefect();
						
						
						//Upload survey defect which already uploaded with job survey ID
						Cursor surveyDefectCursor = surveyDefect.getSurveyDefect((long)jobSurveyID);	
						if (surveyDefectCursor != null) {
							surveyDefectCursor.moveToFirst();
							while (!surveyDefectCursor.isAfterLast()) {
								//Create survey defect
								int surveysDefectID = surveyDefectCursor.getInt(surveyDefectCursor.getColumnIndex("_id"));
								 
								// The returned server defect ID is stored on the local defect row
								// and used to name and attach its photos; 0 means creation failed.
								int jobSurveyDefectID = service.createSurveyDefect(this.jobID, surveysDefectID);
								
								if (jobSurveyDefectID == 0) {
									setMessage(h, "Error creating survey defect");
									success = false;
								} else
								{ 
									int id = surveyDefectCursor.getInt(surveyDefectCursor.getColumnIndex("_id"));
									Database.getInstance().surveydefect().updatJobSurveyDefectID(id, jobSurveyDefectID);
								
									Cursor surveyDefectPhotoCursor = Database.getInstance().surveyphoto().getDefectPhoto(surveyDefectCursor.getInt(surveyDefectCursor.getColumnIndex("_id")));
									
									if (surveyDefectPhotoCursor != null) {
										surveyDefectPhotoCursor.moveToFirst();
										while (!surveyDefectPhotoCursor.isAfterLast()) {
											if (surveyDefectPhotoCursor.getInt(surveyDefectPhotoCursor.getColumnIndex("Upload")) == 1) {
												File file = new File(surveyDefectPhotoCursor.getString(surveyDefectPhotoCursor.getColumnIndex("PicturePath")));
												
												String fileName = file.getName();
												
												if (surveyDefectPhotoCursor.getInt(surveyDefectPhotoCursor.getColumnIndex("New")) == 1) {
													// e.g. server defect 15 and photo.jpg give
													// SurveyDefect15-photo.jpg.
													fileName = String.format("SurveyDefect%d-%s", jobSurveyDefectID, file.getName());
												}
												
												if (!service.uploadSurveyDefectPhoto(jobSurveyDefectID, surveyDefectPhotoCursor.getString(surveyDefectPhotoCursor.getColumnIndex("PicturePath")), fileName)) {
													setErrorMessage(h, String.format("Error uploadng photo %s for job %d", file.getName(), this.jobID));
													success = false;
												}
											}
											
											surveyDefectPhotoCursor.moveToNext();
										}
										
										surveyDefectPhotoCursor.close();
									}
									
									
									// Defect photos are cleared only while no failure has
									// occurred.
									if (success) 
										Database.getInstance().surveyphoto().clearPhotoWithDefect(surveyDefectCursor.getInt(surveyDefectCursor.getColumnIndex("_id")));
								}
								
								surveyDefectCursor.moveToNext();
							}
							
							surveyDefectCursor.close();
						}
					}
					
					if(success) { 
						JobSurveyDefect surveyDefectRemove = Database.getInstance().surveydefect();
						
						//All current defect uploaded, remove current defect record
						surveyDefectRemove.deleteByJobSurveyID((long)jobSurveyID);
					}
					
					if (success) {
						//Upload survey defect based on current job record
						int questionID = Database.getInstance().jobsurvey().getQuestionID((long)jobSurveyID);
						
						int ScheduledLocationID = Database.getInstance().job().getSurveyScheduleLocationID(this.jobID);
						
						Cursor jobSurveyDefectCursor = Database.getInstance().surveydefect().getSurveyDefectByQuestionID((long)jobSurveyID, questionID, ScheduledLocationID);
						
						if (jobSurveyDefectCursor != null) {
							jobSurveyDefectCursor.moveToFirst();
							while (!jobSurveyDefectCursor.isAfterLast()) {
								// Unlike the earlier defect loop, this one stops at the first
								// failure, leaving the remaining defects for a later run.
								if (!success) {
									break;
								}
								
								//Create survey defect
								int surveysDefectID = jobSurveyDefectCursor.getInt(jobSurveyDefectCursor.getColumnIndex("_id"));
								 
								int jobSurveyDefectID = service.createSurveyDefect(this.jobID, surveysDefectID);
								
								if (jobSurveyDefectID == 0) {
									setErrorMessage(h, "Error creating survey defect");
									success = false;
								} else {
									Cursor surveyDefectPhotoCursor = Database.getInstance().surveyphoto().getDefectPhoto(jobSurveyDefectCursor.getInt(jobSurveyDefectCursor.getColumnIndex("_id")));
									
									if (surveyDefectPhotoCursor != null) {
										surveyDefectPhotoCursor.moveToFirst();
										while (!surveyDefectPhotoCursor.isAfterLast()) {
											// Stops sending further photos of this defect after
											// the first failure.
											if (!success) {
												break;
											}
											
											if (surveyDefectPhotoCursor.getInt(surveyDefectPhotoCursor.getColumnIndex("Upload")) == 1) {
												File file = new File(surveyDefectPhotoCursor.getString(surveyDefectPhotoCursor.getColumnIndex("PicturePath")));
												
												String fileName = file.getName();
												
												if (surveyDefectPhotoCursor.getInt(surveyDefectPhotoCursor.getColumnIndex("New")) == 1) {
													fileName = String.format("SurveyDefect%d-%s", jobSurveyDefectID, file.getName());
												}
												
												if (!service.uploadSurveyDefectPhoto(jobSurveyDefectID, surveyDefectPhotoCursor.getString(surveyDefectPhotoCursor.getColumnIndex("PicturePath")), fileName)) {
													setErrorMessage(h, String.format("Error uploadng photo %s for job %d", file.getName(), this.jobID));
													success = false;
												}
											}
											
											surveyDefectPhotoCursor.moveToNext();
										}
										
										surveyDefectPhotoCursor.close();
									}
									
									if (success) {
										Database.getInstance().surveyphoto().clearPhotoWithDefect(jobSurveyDefectCursor.getInt(jobSurveyDefectCursor.getColumnIndex("_id")));
									}
								}
								
								// The local defect is deleted only when creating it on the server
								// succeeded.
								if (jobSurveyDefectID != 0)
									Database.getInstance().surveydefect().deleteDefect(surveysDefectID);
								
								jobSurveyDefectCursor.moveToNext();
							}
							
							jobSurveyDefectCursor.close();
						}
					}
				}
			
				// Every visited row counts, including removed and skipped ones, so the final count
				// matches the total sent at the start unless the loop is cancelled.
				progress += 1;
				sendProgress(h, 1, progress);
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		// Completion runs only after the safety check and every row succeeded and no cancel was
		// requested.
		if ((success) && (isCancelled() == false)) {
			//Complete job
			int ID = Database.getInstance().job().getPrimaryID(this.jobID);
			
			Job jobTable = Database.getInstance().job();
			
			Cursor jobCursor = jobTable.getJob((long)ID);
			
			if (jobCursor != null) {
				// A completed job is merged and completed on the server before local removal; if
				// completeJob fails, the local job and survey rows are kept and false is returned.
				if (!jobCursor.isNull(jobCursor.getColumnIndex("CompletedDate"))) {
					//Merge survey defect
					service.createJobAndMergeSurveyDefect(jobID);
					
					String dateString = jobCursor.getString(jobCursor.getColumnIndex("CompletedDate"));
					
					Date dtCompleted = MainLibrary.convertDateWithTimeZone(dateString);
					
					if (service.completeJob(this.jobID, dtCompleted)) {
						Database.getInstance().jobsurvey().clearByJobID(this.jobID);
						
						Database.getInstance().job().deleteJob((long)ID);
						
						setMessage(h, String.format("Job %d uploaded successfully", this.jobID));
					} else {
						setErrorMessage(h, String.format("Complete job %d failed", this.jobID));
						success = false;
					}
				} else {
					// A job with no completed date is removed locally without any server
					// completion call.
					Database.getInstance().jobsurvey().clearByJobID(this.jobID);
					
					Database.getInstance().job().deleteJob((long)ID);
				}
				
				jobCursor.close();
			}
		}
		
		return success;
	}
}
