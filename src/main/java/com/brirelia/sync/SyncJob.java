/*
 * Moves field-service jobs both ways between the phone's database and the web service, reporting
 * through a Handler. execute first uploads safety checks. It then runs uploadJob, which recreates
 * each local job on the server under a new ID and sends the job's child rows in a fixed order,
 * deleting each local row once it is accepted. Only when a full (not single-job) upload succeeds
 * and nothing is cancelled does downloadJob run. That phase fetches the site's job list and
 * inserts it, then fetches labour, inventory, comments, assets, defects and attributes and maps
 * them onto the local jobs. The constructor fields siteID, userID and syncByTechnician are passed
 * to every server fetch, while syncSingleJob and syncJobID decide which local jobs are uploaded.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.WebAPI;
import com.brirelia.WebService;
import com.brirelia.database.Database;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a SyncTask. Progress, status and error text go through the inherited sendMessage,
 * sendProgress, setMessage and setErrorMessage helpers to the handler given to execute, and every
 * long loop polls the inherited isCancelled.
 */
public class SyncJob extends SyncTask {

    /**
     * Tag used by the download methods when they log a caught exception.
     */
    private static String TAG = "SyncJob";
    /**
     * siteID, userID and syncByTechnician are passed unchanged to every getXBySite and
     * getJobBySite call, so together they choose which jobs and child rows the server returns.
     */
    private int siteID = 0;
    private int userID = 0;
    private boolean syncByTechnician = false;
    /**
     * When true, only syncJobID is uploaded, and both the download phase and the final clearing of
     * local job tables are skipped.
     */
    private boolean syncSingleJob = false;
    /**
     * Read only when syncSingleJob is true; otherwise the upload takes every row from
     * getUploadRecord.
     */
    private int syncJobID = 0;

    /**
     * Full constructor, used when a single job must be pushed. In that case syncSingleJob is true
     * and jobID is the local primary key of the job to upload.
     */
    public SyncJob(int siteID, int userID, boolean syncByTechnician, boolean syncSingleJob, int jobID) {
        super("Sync job");
        this.siteID = siteID;
        this.userID = userID;
        this.syncByTechnician = syncByTechnician;
        this.syncSingleJob = syncSingleJob;
        this.syncJobID = jobID;
    }

    /**
     * Constructor for a full sync. syncSingleJob is false, so the job ID of 0 is never read.
     */
    public SyncJob(int siteID, int userID, boolean syncByTechnician) {

        this(siteID, userID, syncByTechnician, false, 0);
    }

    /**
     * Constructor that sets site and user to 0 and turns off the technician filter. These values
     * are passed to the server unchanged.
     */
    public SyncJob() {
        this(0, 0, false);
    }

    /**
     * The steps run in a fixed order. The safety-check upload always runs first, and the job
     * upload runs even if it failed, but the download needs both to have succeeded. Example:
     * safety check false and job upload true means the download is skipped and the method returns
     * false. Safety check true, upload true and a failed download returns false, because
     * successful is overwritten by downloadJob.
     */
    @Override
    public boolean execute(android.os.Handler handler) {

        boolean successful = true;

        // A single SyncSafetyCheck instance serves both the upload step and, later, the two
        // download steps.
        SyncSafetyCheck syncSafetyCheck = new SyncSafetyCheck(this, syncSingleJob);

        // Upload safety check before upload job
        boolean uploadSafetyCheck = syncSafetyCheck.uploadSafetyCheck(handler);
        // Replaces the initial true. From here on, successful reflects the job upload until
        // downloadJob overwrites it.
        successful = uploadJob(handler);

        //should only download when no sync single job, no error and not cancel and can download
        if (!syncSingleJob && successful && !isCancelled() & uploadSafetyCheck && canDownlad()) {

            // Download safety check
            syncSafetyCheck.downloadSafetyCheck(handler);
            // Download safety check question
            syncSafetyCheck.downloadSafetyCheckQuestion(handler);
            // Download job after upload all from phone
            successful = downloadJob(handler);

            // Clear job view history record
            Database.getInstance().jobViewHistory().clearOrphanJob();
            // Job view history is trimmed only on the download path, after the fresh job list is
            // stored. A single-job sync therefore never touches it.
            Database.getInstance().jobViewHistory().clearOlderThanMonth();
        }

        // When the download branch ran, successful holds the download result. The upload must
        // already have succeeded for that branch to be entered.
        return successful && uploadSafetyCheck;
    }

    /**
     * Uploads each selected local job and then its children. The children are read by the local
     * (original) job ID and sent under the server's new ID. The sections run in this order:
     * labour, comments, inventory, assets with their defects, job defects, documents, costs,
     * attributes, attendance and defect merge. Each section runs only if everything before it
     * succeeded, so the first failure stops the rest of that job and ends the outer loop. Rows
     * already accepted are deleted one by one, so a retry sends only what is left.
     */
    private boolean uploadJob(Handler handler) {

        // Each method makes its own WebService, so no connection state is shared between the
        // upload and download helpers.
        WebService webService = new WebService();
        boolean successful = true;

        // Get job from phone
        Cursor cursorJob = null;

        // Check whether user want to sync single job or all job
        if (syncSingleJob) {

            // Check whether job exist from phone
            cursorJob = Database.getInstance().job().getJob(syncJobID);
        } else {
            // Check whether job exist from phone
            cursorJob = Database.getInstance().job().getUploadRecord();
        }

        // A null cursor skips the loop but leaves successful true. For a full sync, the clearing
        // block below therefore still runs.
        if (cursorJob != null) {

            sendMessage(handler, "Upload jobs");
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            cursorJob.moveToFirst();

            //set maximum of progress
            sendProgress(handler, 0, cursorJob.getCount());

            // Counts jobs processed, including a job that failed, so the progress bar also
            // advances on the last, failing job.
            int count = 0;

            // Stop as soon as any upload fails
            while (!cursorJob.isAfterLast() && !isCancelled() && successful) {

                // Create the job on the web and get its new job ID
                int originalJobID = cursorJob.getInt(cursorJob.getColumnIndex("_id"));
                // A return value of 0 is treated as failure. Any other value, positive or not, is
                // taken as the server's ID for the job.
                int newJobID = webService.createJob(originalJobID);

                if (newJobID != 0) {
                    // Update job id after complete job creation
                    Database.getInstance().jobField().updatJobID(originalJobID, newJobID);
                    // Children are found by originalJobID, because that is how they are keyed on
                    // the phone.
                    Cursor cursorJobLabour = Database.getInstance().jobLabour().getByJobID(originalJobID);

                    // Upload job labour
                    if (cursorJobLabour != null) {
                        // Jump into the first row
                        cursorJobLabour.moveToFirst();

                        while (!cursorJobLabour.isAfterLast() && successful) {
                            int jobLabourID = cursorJobLabour.getInt(cursorJobLabour.getColumnIndex("_id"));

                            // Deleting each labour row right after the server accepts it means a
                            // later retry resends only the rows that were not yet accepted.
                            if (webService.addJobLabour(jobLabourID, newJobID)) {
                                Database.getInstance().jobLabour().delete(jobLabourID);
                            } else {
                                setErrorMessage(handler, String.format("Job labour for job %d failed to upload", newJobID));
                                successful = false;
                            }
                            // The cursor still advances after a failure, but the loop condition
                            // then sees successful false and stops.
                            cursorJobLabour.moveToNext();
                        }

                        // Close cursor job labour
                        cursorJobLabour.close();
                    }

                    // Every later section is guarded the same way, so one failed comment, asset or
                    // cost skips everything after it for this job.
                    if (successful) {
                        Cursor cursorJobComment = Database.getInstance().jobComment().getByJobID(originalJobID);

                        // Upload job comment
                        if (cursorJobComment != null) {
                            // Jump into the first row
                            cursorJobComment.moveToFirst();

                            while (!cursorJobComment.isAfterLast() && successful) {

                                int jobCommentID = cursorJobComment.getInt(cursorJobComment.getColumnIndex("_id"));

                                // Comments follow the same rule: delete locally on acceptance,
                                // otherwise record the error and stop.
                                if (webService.addJobComment(jobCommentID, newJobID)) {
                                    Database.getInstance().jobComment().delete(jobCommentID);
                                } else {
                                    setErrorMessage(handler, String.format("Comment for job %d failed to upload", newJobID));
                                    successful = false;
                                }
                                cursorJobComment.moveToNext();
                            }

                            // Close cursor job comment
                            cursorJobComment.close();
                        }
                    }

                    if (successful) {
                        Cursor cursorJobInventory = Database.getInstance().jobInventory().getByJobID(originalJobID);

                        // Upload job inventory
                        if (cursorJobInventory != null) {

                            cursorJobInventory.moveToFirst();

                            while (!cursorJobInventory.isAfterLast() && successful) {

                                int jobInventoryID = cursorJobInventory.getInt(cursorJobInventory.getColumnIndex("_id"));

                                // Inventory rows are sent under newJobID and deleted one by one on
                                // success.
                                if (webService.addJobInventory(jobInventoryID, newJobID)) {
                                    Database.getInstance().jobInventory().delete(jobInventoryID);
                                } else {
                                    setErrorMessage(handler, String.format("Inventory for job %d failed to upload", newJobID));
                                    successful = false;
                                }
                                cursorJobInventory.moveToNext();
                            }

                            // Close cursor job inventory
                            cursorJobInventory.close();
                        }
                    }

                    if (successful) {
                        Cursor cursorJobAsset = Database.getInstance().jobAsset().getByJobID(originalJobID);

                        // Upload job asset
                        if (cursorJobAsset != null) {

                            cursorJobAsset.moveToFirst();

                            while (!cursorJobAsset.isAfterLast() && successful) {

                                int jobAssetID = cursorJobAsset.getInt(cursorJobAsset.getColumnIndex("_id"));
                                // AssetID is read as well, so uploadDefect can also pick up
                                // defects stored against the asset rather than the job asset.
                                int assetID = cursorJobAsset.getInt(cursorJobAsset.getColumnIndex("AssetID"));

                                // The asset update is sent first and its defects second. The local
                                // job asset row is deleted only when both succeed, so a failed
                                // defect keeps the asset row for the next attempt.
                                if (webService.updateJobAsset(jobAssetID, newJobID)) {
                                    if (this.uploadDefect(handler, newJobID, jobAssetID, assetID)) {
                                        Database.getInstance().jobAsset().delete(jobAssetID);
                                    } else {
                                        setErrorMessage(handler, String.format("Asset defect for job %d failed to upload", newJobID));
                                        successful = false;
                                    }
                                } else {
                                    setErrorMessage(handler, String.format("Job Asset for job %d failed to upload", newJobID));
                                    successful = false;
                                }
                                cursorJobAsset.moveToNext();
                            }

                            // Close cursor job asset
                            cursorJobAsset.close();
                        }
                    }

                    if (successful) {
                        // Job-level defects are looked up and sent using newJobID, while the other
                        // sections read their rows by originalJobID.
                        successful = this.uploadJobDefect(handler, newJobID);
                    }

                    if (successful) {
                        Cursor cursorJobDocument = Database.getInstance().jobDocument().getByJobID(originalJobID);

                        // Upload job document
                        if (cursorJobDocument != null) {

                            cursorJobDocument.moveToFirst();

                            while (!cursorJobDocument.isAfterLast() && successful) {

                                // Only rows with New equal to 1 are uploaded and deleted. Other
                                // document rows are skipped and stay until deleteByJobID or
                                // clearAll removes them.
                                boolean newJobDocument = (cursorJobDocument.getInt(cursorJobDocument.getColumnIndex("New")) == 1);

                                if (newJobDocument) {
                                    int jobDocumentID = cursorJobDocument.getInt(cursorJobDocument.getColumnIndex("_id"));
                                    String documentPath = cursorJobDocument.getString(cursorJobDocument.getColumnIndex("Path"));
                                    String documentName = cursorJobDocument.getString(cursorJobDocument.getColumnIndex("DocumentName"));

                                    // The file is sent from its stored local path, with
                                    // DocumentName as its name on the server.
                                    if (webService.uploadJobDocument(newJobID, documentPath, documentName)) {
                                        Database.getInstance().jobDocument().delete(jobDocumentID);
                                    } else {
                                        setErrorMessage(handler, String.format("Job document %s for job %d failed to upload", documentName, newJobID));
                                        successful = false;
                                    }
                                }
                                cursorJobDocument.moveToNext();
                            }

                            // Close cursor job document
                            cursorJobDocument.close();
                        }
                    }

                    if (successful) {
                        // Costs follow the same pattern: upload, then delete the local row, and
                        // stop at the first failure.
                        Cursor cursorJobCost = Database.getInstance().jobcost().getByJobID(originalJobID);

                        // Upload job cost
                        if (cursorJobCost != null) {

                            cursorJobCost.moveToFirst();

                            while (!cursorJobCost.isAfterLast() && successful) {

                                int jobCostID = cursorJobCost.getInt(cursorJobCost.getColumnIndex("_id"));

                                if (webService.addJobCost(jobCostID, newJobID)) {
                                    Database.getInstance().jobcost().delete(jobCostID);
                                } else {
                                    setErrorMessage(handler, String.format("Job cost for job %d failed to upload", newJobID));
                                    successful = false;
                                }
                                cursorJobCost.moveToNext();
                            }

                            // Close cursor job cost
                            cursorJobCost.close();
                        }
                    }

                    if (successful) {
                        // Attribute rows are not deleted one by one. They are removed together by
                        // jobField().deleteByJobID once the whole job has gone through.
                        Cursor cursorJobAttribute = Database.getInstance().jobField().getByJobID(originalJobID);

                        // Upload job attribute
                        if (cursorJobAttribute != null) {

                            cursorJobAttribute.moveToFirst();

                            while (!cursorJobAttribute.isAfterLast() && successful) {

                                int jobTypeFieldID = cursorJobAttribute.getInt(cursorJobAttribute.getColumnIndex("JobTypeFieldID"));
                                String value = cursorJobAttribute.getString(cursorJobAttribute.getColumnIndex("Value"));

                                // Each attribute is sent as a JobTypeFieldID and its value string,
                                // under the new job ID.
                                if (!webService.updateJobAttribute(newJobID, jobTypeFieldID, value)) {
                                    setErrorMessage(handler, String.format("Job Attribute for job %d failed to upload", newJobID));
                                    successful = false;
                                }
                                cursorJobAttribute.moveToNext();
                            }

                            cursorJobAttribute.close();
                        }
                    }

                    // Upload job attendance
                    if (successful) {
                        // Attendance is looked up by the local job ID. It can also fail because of
                        // a cancel, which stops this job before the merge step.
                        successful = this.uploadJobAttendance(handler, originalJobID);
                    }

                    if (successful) {
                        // createJobAndMergeDefect reads the local job row by originalJobID. It
                        // must therefore run before deleteJob removes that row below.
                        if (!createJobAndMergeDefect(originalJobID, newJobID)) {
                            successful = false;
                            setErrorMessage(handler, String.format("Merge defect for job %d failed", newJobID));
                        }
                    }

                    if (successful) {
                        // After all child upload, delete job document and job field for current job
                        Database.getInstance().jobDocument().deleteByJobID(newJobID);
                        Database.getInstance().jobField().deleteByJobID(newJobID);

                        // Delete job from phone
                        Database.getInstance().job().deleteJob(originalJobID);

                        // A positive ID gets a numbered message. Any other non-zero ID returned by
                        // createJob falls through to the generic text.
                        if (newJobID > 0) {
                            setMessage(handler, String.format("Job %d uploaded successfully", newJobID));
                        } else {
                            setMessage(handler, "New job created successfully");
                        }
                    }
                } else {

                    setErrorMessage(handler, String.format("Job %d failed to upload", newJobID));
                    successful = false;
                }

                //update the pogress
                count++;
                // The current value is the number of jobs handled so far. It is measured against
                // the maximum set before the loop.
                sendProgress(handler, 1, count);
                cursorJob.moveToNext();
            }

            // Close cursor job if while loop complete
            cursorJob.close();
        }

        // Check whether successful and can delete all top level record
        if (successful && !syncSingleJob && !isCancelled()) {
            // Clear all job records from phone
            Database.getInstance().job().clearJob();

            // These clears run only on this path: a full sync in which every job uploaded and
            // nothing was cancelled. Together with clearJob, they empty the job tables before
            // downloadJob fills them again.
            Database.getInstance().jobLabour().clearAll();
            Database.getInstance().jobComment().clearAll();
            Database.getInstance().jobDocument().clearAll();
            Database.getInstance().jobInventory().clearAll();
            Database.getInstance().jobAsset().clearAll();
            Database.getInstance().jobField().clearAll();

            Database.getInstance().jobDefect().clearAll();
            Database.getInstance().jobDefectPhoto().clearAll();
            Database.getInstance().jobAttendance().clearAll();

            // This is the same document folder that downloadDocument and downloadDefectDocument
            // create and fill.
            File documentDir = new File(ApplicationLibrary.getInstance().getExternalStorage(), "document");

            // Delete document on phone only if no error occur
            if (documentDir.exists()) {
                documentDir.delete();
            }
        }

        return successful;
    }

    /**
     * Sends the defects linked to one job asset in two passes. The first pass finds defects by
     * jobAssetID, the second by assetID. Each defect is sent with updateJobDefect, which returns a
     * server defect ID (0 means failure), and its new photos are uploaded under that ID. The local
     * defect row is deleted only when all its new photos succeed. The second pass's loop also
     * checks successful, so it does nothing if the first pass failed.
     */
    private boolean uploadDefect(Handler handler, int jobID, int jobAssetID, int assetID) {

        WebService webService = new WebService();
        boolean successful = true;

        //<editor-fold defaultstate="collapsed" desc="use process by job asset id">
        // Get list of job defect by job asset id to check from phone
        Cursor cursorJobDefect = Database.getInstance().jobDefect().getDefectByJobAssetID(jobAssetID);

        if (cursorJobDefect != null) {

            // Jump to the first row of job defect
            cursorJobDefect.moveToFirst();

            while (!cursorJobDefect.isAfterLast() && successful) {

                // Get the id of job defect
                int originalJobDefectID = cursorJobDefect.getInt(cursorJobDefect.getColumnIndex("_id"));

                // Upload job defect to web and get the new api job defect id
                int newJobDefectID = webService.updateJobDefect(jobID, originalJobDefectID);

                // A non-zero ID is needed because the photos are attached to the server defect,
                // not to the local one.
                if (newJobDefectID != 0) {

                    Cursor cursorJobDefectPhoto = Database.getInstance().jobDefectPhoto().getByJobDefectID(originalJobDefectID);

                    if (cursorJobDefectPhoto != null) {

                        cursorJobDefectPhoto.moveToFirst();

                        while (!cursorJobDefectPhoto.isAfterLast() && successful) {

                            // Only photos with New equal to 1 are uploaded. Other rows are skipped
                            // without error.
                            boolean newFile = (cursorJobDefectPhoto.getInt(cursorJobDefectPhoto.getColumnIndex("New")) == 1);

                            // New defect photo, let's upload to web
                            if (newFile) {

                                // The File is built only to take the bare file name from the
                                // stored path. The full path is what gets uploaded.
                                File file = new File(cursorJobDefectPhoto.getString(cursorJobDefectPhoto.getColumnIndex("Path")));

                                // The upload name gets a "Defect-" prefix. For example, a stored
                                // path ending in IMG_1.jpg is sent as Defect-IMG_1.jpg.
                                boolean mergePhoto = webService.uploadDefectPhoto(
                                        newJobDefectID,
                                        cursorJobDefectPhoto.getString(cursorJobDefectPhoto.getColumnIndex("Path")),
                                        String.format("Defect-%s", file.getName()));

                                if (!mergePhoto) {
                                    setErrorMessage(handler, String.format("Job defect photo %s for job %d failed to upload", file.getName(), jobID));
                                    successful = false;
                                }
                            }

                            cursorJobDefectPhoto.moveToNext();
                        }

                        cursorJobDefectPhoto.close();
                    }

                    // Photo rows are not deleted here, only the defect row. A defect with a failed
                    // photo keeps its row and is sent again on the next sync.
                    if (successful) {
                        Database.getInstance().jobDefect().delete(originalJobDefectID);
                    }

                } else {

                    setErrorMessage(handler, String.format("Job defect for job %d failed to upload", jobID));
                    successful = false;
                }

                cursorJobDefect.moveToNext();
            }

            cursorJobDefect.close();
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="use process by asset id">
        // Get list of job defect by asset id to check from phone
        cursorJobDefect = Database.getInstance().jobDefect().getDefectByAssetID(assetID);

        // Second pass: defects linked by the asset itself. The cursor variable is reused after the
        // first cursor has been closed.
        if (cursorJobDefect != null) {

            // Jump to the first row of job defect
            cursorJobDefect.moveToFirst();

            while (!cursorJobDefect.isAfterLast() && successful) {

                // Get the id of job defect
                int originalJobDefectID = cursorJobDefect.getInt(cursorJobDefect.getColumnIndex("_id"));

                // Upload job defect to web and get the new api job defect id
                int newJobDefectID = webService.updateJobDefect(jobID, originalJobDefectID);

                // Same handling as the first pass: a 0 ID is a failure, otherwise upload the new
                // photos and then delete the defect.
                if (newJobDefectID != 0) {

                    Cursor cursorJobDefectPhoto = Database.getInstance().jobDefectPhoto().getByJobDefectID(originalJobDefectID);

                    if (cursorJobDefectPhoto != null) {

                        cursorJobDefectPhoto.moveToFirst();

                        while (!cursorJobDefectPhoto.isAfterLast() && successful) {

                            boolean newFile = (cursorJobDefectPhoto.getInt(cursorJobDefectPhoto.getColumnIndex("New")) == 1);

                            // New defect photo, let's upload to web
                            if (newFile) {

                                File file = new File(cursorJobDefectPhoto.getString(cursorJobDefectPhoto.getColumnIndex("Path")));

                                boolean mergePhoto = webService.uploadDefectPhoto(
                                        newJobDefectID,
                                        cursorJobDefectPhoto.getString(cursorJobDefectPhoto.getColumnIndex("Path")),
                                        String.format("Defect-%s", file.getName()));

                                // A failed photo stops both the photo loop and the defect loop
                                // through the shared successful flag.
                                if (!mergePhoto) {
                                    setErrorMessage(handler, String.format("Job defect photo %s for job %d failed to upload", file.getName(), jobID));
                                    successful = false;
                                }
                            }

                            cursorJobDefectPhoto.moveToNext();
                        }

                        cursorJobDefectPhoto.close();
                    }

                    if (successful) {
                        Database.getInstance().jobDefect().delete(originalJobDefectID);
                    }

                } else {

                    setErrorMessage(handler, String.format("Job defect for job %d failed to upload", jobID));
                    successful = false;
                }

                cursorJobDefect.moveToNext();
            }

            cursorJobDefect.close();
        }
        //</editor-fold>

        return successful;
    }

    /**
     * Sends the defects found by the given job ID, using the same per-defect steps as
     * uploadDefect: update the defect, upload its new photos under the returned ID, then delete
     * the local defect only if every photo succeeded. It returns false at the first failure. It
     * returns true if there is no cursor or no rows.
     */
    private boolean uploadJobDefect(Handler handler, int jobID) {

        WebService webService = new WebService();
        boolean successful = true;

        // Get list of job defect by job id to check from phone
        Cursor cursorJobDefect = Database.getInstance().jobDefect().getDefectByJobID(jobID);

        if (cursorJobDefect != null) {

            // Jump to the first row of job defect
            cursorJobDefect.moveToFirst();

            while (!cursorJobDefect.isAfterLast() && successful) {
                // Get the id of job defect
                int originalJobDefectID = cursorJobDefect.getInt(cursorJobDefect.getColumnIndex("_id"));

                // Upload job defect to web and get the new api job defect id
                int newJobDefectID = webService.updateJobDefect(jobID, originalJobDefectID);

                // A 0 returned by updateJobDefect counts as failure, and the photo step is skipped
                // for that defect.
                if (newJobDefectID != 0) {

                    Cursor cursorJobDefectPhoto = Database.getInstance().jobDefectPhoto().getByJobDefectID(originalJobDefectID);

                    if (cursorJobDefectPhoto != null) {

                        cursorJobDefectPhoto.moveToFirst();

                        while (!cursorJobDefectPhoto.isAfterLast() && successful) {

                            boolean newFile = (cursorJobDefectPhoto.getInt(cursorJobDefectPhoto.getColumnIndex("New")) == 1);

                            // New defect photo, let's upload to web
                            if (newFile) {

                                // As in uploadDefect, the File only provides the name used for the
                                // Defect- prefixed upload name.
                                File file = new File(cursorJobDefectPhoto.getString(cursorJobDefectPhoto.getColumnIndex("Path")));

                                boolean mergePhoto = webService.uploadDefectPhoto(
                                        newJobDefectID,
                                        cursorJobDefectPhoto.getString(cursorJobDefectPhoto.getColumnIndex("Path")),
                                        String.format("Defect-%s", file.getName()));

                                if (!mergePhoto) {
                                    setErrorMessage(handler, String.format("Job defect photo %s for job %d failed to upload", file.getName(), jobID));
                                    successful = false;
                                }
                            }
                            cursorJobDefectPhoto.moveToNext();
                        }

                        cursorJobDefectPhoto.close();
                    }

                    if (successful) {
                        // The defect row is removed only after all its new photos were accepted.
                        // Otherwise it stays for the next attempt.
                        Database.getInstance().jobDefect().delete(originalJobDefectID);
                    }
                } else {
                    setErrorMessage(handler, String.format("Job defect for job %d failed to upload", jobID));
                    successful = false;
                }
                cursorJobDefect.moveToNext();
            }

            cursorJobDefect.close();
        }

        return successful;
    }

    /**
     * Asks the server to merge defects into the new job only when the local job has both
     * ScheduleID and CompletedDate set. In every other case, including a null cursor or an empty
     * result, it returns true, so the upload goes on.
     */
    private boolean createJobAndMergeDefect(int oldJobID, int newID) {

        WebService webService = new WebService();

        Cursor cursorJob = Database.getInstance().job().getJob(oldJobID);

        boolean successful = true;

        if (cursorJob != null) {

            // An empty cursor skips the check and leaves successful true.
            if (cursorJob.getCount() >= 1) {
                if (!cursorJob.isNull(cursorJob.getColumnIndex("ScheduleID")) &&
                        !cursorJob.isNull(cursorJob.getColumnIndex("CompletedDate"))) {
                    // The server call's result becomes the method's result. false makes uploadJob
                    // report a merge failure and keep the job on the phone.
                    successful = webService.createJobAndMergeDefect(newID);
                }
            }
            cursorJob.close();
        }
        return successful;
    }

    // Upload job attendance action
    private boolean uploadJobAttendance(Handler handler, int jobID) {

        // Starts false so that a thrown exception, caught below, yields a failed result.
        boolean successful = false;

        try {

            WebAPI webAPI = new WebAPI();
            boolean uploaded;
            // The inner try exists so that webAPI.close runs in the finally block whether the loop
            // finishes, fails or throws.
            try {

                // For each record in the job attendance table
                Cursor cursorJobAttendance = Database.getInstance().jobAttendance().getByJobID(jobID);

                // Reset to true so that a null cursor, meaning nothing to send, counts as success.
                uploaded = true;

                if (cursorJobAttendance != null) {

                    // Jump to the first row
                    cursorJobAttendance.moveToFirst();

                    // Cancelling ends the loop and marks a failure. The rows that were not
                    // sent stay on the phone.
                    while (!cursorJobAttendance.isAfterLast() && !isCancelled() && uploaded) {

                        // Get the job attendance table ID
                        int jobAttendanceID = cursorJobAttendance.getInt(cursorJobAttendance.getColumnIndex("_id"));
                        // The body is getJSONString wrapped in braces. That string must therefore
                        // be the members of one JSON object without its outer braces.
                        String parameter = "{";
                        parameter += Database.getInstance().jobAttendance().getJSONString(jobAttendanceID);
                        parameter += "}";

                        // Upload job attendance information
                        if (webAPI.post("job/jobattendance", parameter)) {
                            Database.getInstance().jobAttendance().deleteByJobAttendanceID(jobAttendanceID);
                        } else {
                            // The server's message is appended to the error so the handler shows
                            // why the post was rejected.
                            String message = webAPI.getMessage();
                            setErrorMessage(handler, String.format("Job Attendance %d for job %d failed to upload. %s", jobAttendanceID, jobID, message));
                            uploaded = false;
                        }
                        cursorJobAttendance.moveToNext();
                    }

                    // If the loop stopped before the end, whether through a failure or a cancel,
                    // the result is false. This is what turns a cancel into a failure, since a
                    // cancel on its own leaves uploaded true.
                    if (!cursorJobAttendance.isAfterLast()) {
                        uploaded = false;
                    }

                    cursorJobAttendance.close();
                }
            } finally {
                webAPI.close();
            }
            successful = uploaded;
        } catch (Exception e) {
            // Logs under the tag DEBUG. The result stays false.
            Log.w("DEBUG", e.getMessage());
        }
        return successful;
    }

    // Important must return success to indicate all action complete successfully
    private boolean downloadJob(Handler handler) {

        boolean successful = true;

        // Set up the settings
        boolean downloadFromWifi = Database.getInstance().setting().getBoolean("DownloadDocumentViaWifi", false);

        // Setup a bool to indicate documents should be downloaded
        boolean downloadDocument = Database.getInstance().setting().getBoolean("DownloadDocument", false);

        // check for wifi connection
        boolean isWiFiConnected = ApplicationLibrary.getInstance().haveWiFiConnection();

        JSONArray arrayJobData;

        try {
            WebService webService = new WebService();

            String jobData = webService.getJobBySite(siteID, userID, syncByTechnician);

            // This check reports failure and returns before any job row is written.
            if (jobData == "") {
                setErrorMessage(handler, "Sync job failed");
                return false;
            }

            sendMessage(handler, "Download jobs");
            // JSONArray
            arrayJobData = new JSONArray(jobData);

            sendProgress(handler, 0, arrayJobData.length());

        } catch (Exception ex) {
            // A fetch or parse exception is shown with setMessage rather than setErrorMessage, and
            // the method returns false.
            setMessage(handler, ex.getMessage());
            return false;
        }

        try {

            // A cancel ends the loop between jobs. Jobs already inserted stay in the table.
            for (int counter = 0; counter < arrayJobData.length() && !isCancelled(); counter++) {

                JSONObject object = arrayJobData.getJSONObject(counter);

                //Get values
                ContentValues values = new ContentValues();

                // JobID is read without a null check. A missing or non-numeric value throws and is
                // caught below, and the whole download then returns false.
                values.put("JobID", object.getInt("JobID"));

                if (!object.isNull("JobStatusID")) {
                    values.put("JobStatusID", object.getInt("JobStatusID"));
                }

                if (!object.isNull("FunctionID")) {
                    values.put("FunctionID", object.getInt("FunctionID"));
                }

                if (!object.isNull("JobTypeID")) {
                    values.put("JobTypeID", object.getInt("JobTypeID"));
                }

                if (!object.isNull("JobPriorityID")) {
                    values.put("JobPriorityID", object.getInt("JobPriorityID"));
                }

                if (!object.isNull("JobDesc")) {
                    values.put("JobDesc", object.getString("JobDesc"));
                }

                if (!object.isNull("ControlledBy")) {
                    values.put("ControlledBy", object.getInt("ControlledBy"));
                }

                if (!object.isNull("SiteID")) {
                    values.put("SiteID", object.getInt("SiteID"));
                }

                if (!object.isNull("BuildingSiteID")) {
                    // The server's BuildingSiteID is stored in the SiteBuildingID column.
                    values.put("SiteBuildingID", object.getInt("BuildingSiteID"));
                }

                if (!object.isNull("SiteBuildingLevelID")) {
                    values.put("SiteBuildingLevelID", object.getInt("SiteBuildingLevelID"));
                }

                if (!object.isNull("SiteBuildingLevelRoomID")) {
                    values.put("SiteBuildingLevelRoomID", object.getInt("SiteBuildingLevelRoomID"));
                }

                if (!object.isNull("EstimatedPrice")) {
                    values.put("EstimatedPrice", object.getDouble("EstimatedPrice"));
                }

                if (!object.isNull("ClientCompanyID")) {
                    values.put("ClientCompanyID", object.getInt("ClientCompanyID"));
                }

                if (!object.isNull("IssuedToCompanyID")) {
                    values.put("IssuedToCompanyID", object.getInt("IssuedToCompanyID"));
                }

                if (!object.isNull("IssuedToContactID")) {
                    values.put("IssuedToContactID", object.getInt("IssuedToContactID"));
                }

                if (!object.isNull("ServiceTypeID")) {
                    values.put("ServiceTypeID", object.getInt("ServiceTypeID"));
                }

                if (!object.isNull("CallerName")) {
                    values.put("CallerName", object.getString("CallerName"));
                }

                if (!object.isNull("CallerPhoneNo")) {
                    values.put("CallerPhoneNo", object.getString("CallerPhoneNo").toString());
                }

                if (!object.isNull("CallerLocation")) {
                    values.put("CallerLocation", object.getString("CallerLocation"));
                }

                if (!object.isNull("ReceivedDate")) {
                    // Each date string from the server passes through MainLibrary.convertAPIDate
                    // before it is stored.
                    values.put("ReceivedDate", MainLibrary.convertAPIDate(object.getString("ReceivedDate")));
                }

                if (!object.isNull("RequiredDate")) {
                    values.put("RequirdDate", MainLibrary.convertAPIDate(object.getString("RequiredDate")));
                }

                if (!object.isNull("ResponseReceived")) {
                    values.put("ResponseReceived", MainLibrary.convertAPIDate(object.getString("ResponseReceived")));
                }

                if (!object.isNull("ResponseRequired")) {
                    values.put("ResponseRequired", MainLibrary.convertAPIDate(object.getString("ResponseRequired")));
                }

                if (!object.isNull("JobStartDate")) {
                    values.put("JobStartDate", MainLibrary.convertAPIDate(object.getString("JobStartDate")));
                }

                if (!object.isNull("CompletedDate")) {
                    values.put("CompletedDate", MainLibrary.convertAPIDate(object.getString("CompletedDate")));
                }

                if (!object.isNull("AssetID")) {

                    // Check whether asset exist, return value 0 if not exist
                    int assetID = Database.getInstance().asset().getPrimaryID(object.getLong("AssetID"));

                    if (assetID > 0) {

                        values.put("AssetID", assetID);

                    } else {
                        // If the asset is not on the phone, it is fetched first and then looked up
                        // again. If it is still missing, AssetID is left out of the row.
                        SyncAsset syncAsset = new SyncAsset();
                        syncAsset.downloadSingleAsset(handler, object.getInt("AssetID"));

                        assetID = Database.getInstance().asset().getPrimaryID(object.getLong("AssetID"));

                        if (assetID > 0) {
                            values.put("AssetID", assetID);
                        }
                    }
                }

                if (!object.isNull("EnteredBy")) {
                    values.put("EnteredBy", object.getInt("EnteredBy"));
                }

                if (!object.isNull("ScheduleID")) {
                    values.put("ScheduleID", object.getInt("ScheduleID"));
                }

                if (!object.isNull("ParentID")) {
                    values.put("ParentID", object.getInt("ParentID"));
                }

                if (!object.isNull("ClientContactName")) {
                    values.put("ClientContactName", object.getString("ClientContactName"));
                }
                if (!object.isNull("ClientContactPhoneNo")) {
                    values.put("ClientContactPhoneNo", object.getString("ClientContactPhoneNo"));
                }

                if (!object.isNull("ClientContactMobileNo")) {
                    values.put("ClientContactMobileNo", object.getString("ClientContactMobileNo"));
                }

                if (!object.isNull("OwnerContactName")) {
                    values.put("OwnerContactName", object.getString("OwnerContactName"));
                }
                if (!object.isNull("OwnerContactPhoneNo")) {
                    values.put("OwnerContactPhoneNo", object.getString("OwnerContactPhoneNo"));
                }

                if (!object.isNull("OwnerContactMobileNo")) {
                    values.put("OwnerContactMobileNo", object.getString("OwnerContactMobileNo"));
                }

                if (!object.isNull("PropertyManagerName")) {
                    values.put("PropertyManagerName", object.getString("PropertyManagerName"));
                }

                if (!object.isNull("PropertyManagerPhoneNo")) {
                    values.put("PropertyManagerPhoneNo", object.getString("PropertyManagerPhoneNo"));
                }

                if (!object.isNull("PropertyManagerMobileNo")) {
                    values.put("PropertyManagerMobileNo", object.getString("PropertyManagerMobileNo"));
                }

                if (!object.isNull("InvoiceNo")) {
                    values.put("InvoiceNo", object.getString("InvoiceNo"));
                }

                if (!object.isNull("RequiredHours")) {
                    // RequiredHours and MatrixTypeID are read and stored as strings, not numbers.
                    values.put("RequiredHours", object.getString("RequiredHours"));
                }

                if (!object.isNull("MatrixTypeID")) {
                    values.put("MatrixTypeID", object.getString("MatrixTypeID"));
                }

                if (!object.isNull("RootCause")) {
                    values.put("RootCause", object.getString("RootCause"));
                }

                if (!object.isNull("PurchaseContractID")) {
                    values.put("PurchaseContractID", object.getInt("PurchaseContractID"));
                }

                if (!object.isNull("SubContractorID")) {
                    values.put("SubContractorID", object.getInt("SubContractorID"));
                }

                // Every downloaded job is stored with New set to 0.
                values.put("New", 0);

                // The job row has to exist before downloadDocument runs, because that method maps
                // the server JobID to the local primary key.
                Database.getInstance().job().createJob(values);

                // This reduces to downloadDocument && (!downloadFromWifi || isWiFiConnected).
                // Example: with downloading on, Wi-Fi-only on and no Wi-Fi, documents are skipped.
                // With Wi-Fi-only off, they are always fetched.
                if (downloadDocument && (!downloadFromWifi || (downloadFromWifi && isWiFiConnected))) {
                    this.downloadDocument(object.getInt("JobID"));
                }

                // Update progress bar of downloading infromation
                sendProgress(handler, 1, counter + 1);
            }

            // A cancel skips all child downloads but leaves successful true.
            if (isCancelled()) {

                // Set warning message for the handler
                setMessage(handler, "Sync job cancelled");
            } else {
                // Child lists are fetched only after every job row exists, because most of them
                // map the server JobID to a local primary key through job().getPrimaryID.
                this.downloadLabour(handler);
                this.downloadInventory(handler);
                this.downloadComment(handler);
                this.downloadJobAsset(handler);
                this.downloadJobDefect(handler);
                this.downloadJobAttribute(handler);

                // Set warning message for the handler
                setMessage(handler, "Sync job completed");
            }

        } catch (Exception e) {
            // Reached only through an exception thrown while jobs are being inserted, or from
            // downloadDocument or the child downloaders if they throw outside their own catch
            // blocks.
            successful = false;
            setMessage(handler, e.getMessage());
        }
        return successful;
    }

    /**
     * Downloads every labour row for the site and links each to its local job. An empty response
     * is skipped silently. Any exception stops the remaining rows and is reported, but the rows
     * already inserted stay, and downloadJob's result is not affected.
     */
    private void downloadLabour(Handler handler) {

        try {
            WebService webService = new WebService();

            String jobData = webService.getJobLabourBySite(siteID, userID, syncByTechnician);

            if (jobData != "") {

                sendMessage(handler, "Download job labour");

                // JSONArray
                JSONArray arrayJobLabourData = new JSONArray(jobData);

                sendProgress(handler, 0, arrayJobLabourData.length());

                for (int counter = 0; counter < arrayJobLabourData.length(); counter++) {

                    JSONObject object = arrayJobLabourData.getJSONObject(counter);

                    //Get values
                    ContentValues values = new ContentValues();

                    values.put("JobLabourID", object.getInt("JobLabourID"));
                    // The server JobID is replaced with the local primary key of the job inserted
                    // by downloadJob.
                    values.put("JobID", Database.getInstance().job().getPrimaryID(object.getLong("JobID")));

                    if (!object.isNull("CompanyContactID")) {
                        values.put("CompanyContactID", object.getInt("CompanyContactID"));
                    }
                    if (!object.isNull("LabourDate")) {
                        values.put("LabourDate", MainLibrary.convertAPIDate(object.getString("LabourDate")));
                    }

                    // LabourHours has no null check. A row without it throws, and the rows after
                    // it are not downloaded.
                    values.put("LabourHours", object.getDouble("LabourHours"));

                    Database.getInstance().jobLabour().createFromContent(values);

                    // Update progress bar of downloading infromation
                    sendProgress(handler, 1, counter + 1);
                }

            }

        } catch (Exception ex) {
            setErrorMessage(handler, ex.getMessage());
            Log.w(this.TAG, ex.getMessage());
        }
    }

    /**
     * Downloads the comments for the site into the comment table, with the same mapping, error and
     * partial-insert rules as downloadLabour.
     */
    private void downloadComment(Handler handler) {

        try {
            WebService webService = new WebService();

            String jobData = webService.getJobCommentBySite(siteID, userID, syncByTechnician);

            if (jobData != "") {

                sendMessage(handler, "Download job comment");

                // JSONArray
                JSONArray arrayJobCommentData = new JSONArray(jobData);

                // Set up the max value
                sendProgress(handler, 0, arrayJobCommentData.length());

                for (int counter = 0; counter < arrayJobCommentData.length(); counter++) {

                    JSONObject object = arrayJobCommentData.getJSONObject(counter);

                    //Get values
                    ContentValues values = new ContentValues();

                    // JobCommentID and the mapped JobID are always stored. Comment is required
                    // too, since getString throws when the key is missing.
                    values.put("JobCommentID", object.getInt("JobCommentID"));
                    values.put("JobID", Database.getInstance().job().getPrimaryID(object.getLong("JobID")));

                    if (!object.isNull("CompanyContactID")) {
                        values.put("CompanyContactID", object.getInt("CompanyContactID"));
                    }
                    if (!object.isNull("CommentDate")) {
                        values.put("CommentDate", MainLibrary.convertAPIDate(object.getString("CommentDate")));
                    }
                    values.put("Comment", object.getString("Comment"));

                    Database.getInstance().jobComment().createFromContent(values);

                    // Update progress bar of downloading infromation
                    sendProgress(handler, 1, counter + 1);
                }

            }

        } catch (Exception ex) {
            setErrorMessage(handler, ex.getMessage());
            Log.w(this.TAG, ex.getMessage());
        }
    }

    /**
     * Downloads the inventory rows for the site. StorePositionInventoryID, JobID, InventoryID,
     * QtyRequested and CreatedBy are read without null checks, so a row missing any of them ends
     * the download at that point.
     */
    private void downloadInventory(Handler handler) {

        try {
            WebService webService = new WebService();

            String jobData = webService.getJobInventoryBySite(siteID, userID, syncByTechnician);

            if (jobData != "") {

                sendMessage(handler, "Download job inventory");

                // JSONArray
                JSONArray arrayJobCommentData = new JSONArray(jobData);

                sendProgress(handler, 0, arrayJobCommentData.length());

                for (int counter = 0; counter < arrayJobCommentData.length(); counter++) {

                    JSONObject object = arrayJobCommentData.getJSONObject(counter);

                    //Get values
                    ContentValues values = new ContentValues();

                    values.put("StorePositionInventoryID", object.getInt("StorePositionInventoryID"));
                    // The job link is stored as the local primary key, as in the other child
                    // downloads.
                    values.put("JobID", Database.getInstance().job().getPrimaryID(object.getLong("JobID")));
                    values.put("InventoryID", object.getInt("InventoryID"));

                    if (!object.isNull("StorePositionID")) {
                        values.put("StorePositionID", object.getInt("StorePositionID"));
                    }

                    values.put("QtyRequested", object.getDouble("QtyRequested"));

                    if (!object.isNull("DateCreated")) {
                        values.put("DateCreated", MainLibrary.convertAPIDate(object.getString("DateCreated")));
                    }
                    values.put("CreatedBy", object.getInt("CreatedBy"));

                    if (!object.isNull("Notes")) {
                        // The server's Notes field is stored in the Note column.
                        values.put("Note", object.getString("Notes"));
                    }

                    Database.getInstance().jobInventory().createFromContent(values);

                    // Update progress bar of downloading infromation
                    sendProgress(handler, 1, counter + 1);
                }

            }

        } catch (Exception ex) {

            setErrorMessage(handler, ex.getMessage());
            Log.w(this.TAG, ex.getMessage());
        }
    }

    /**
     * Downloads the job asset rows for the site. Each row's server JobAssetID becomes the local
     * _id. The boolean flags are stored as 1 or 0, and any asset missing from the phone is fetched
     * afterwards.
     */
    private void downloadJobAsset(Handler handler) {

        try {
            WebService webService = new WebService();

            String jobAssetData = webService.getJobAssetBySite(siteID, userID, syncByTechnician);

            if (jobAssetData != "") {

                sendMessage(handler, "Download job asset");

                // JSONArray
                JSONArray arrayJobAssetData = new JSONArray(jobAssetData);

                // Set up the max value
                sendProgress(handler, 0, arrayJobAssetData.length());

                for (int counter = 0; counter < arrayJobAssetData.length(); counter++) {

                    JSONObject object = arrayJobAssetData.getJSONObject(counter);

                    //Get values
                    ContentValues values = new ContentValues();

                    // Keeping the server's JobAssetID as the local _id lets downloaded defects use
                    // the server JobAssetID directly as their link.
                    values.put("_id", object.getInt("JobAssetID"));

                    // Get the job primary ID
                    values.put("JobID", Database.getInstance().job().getPrimaryID(object.getLong("JobID")));
                    values.put("AssetID", object.getInt("AssetID"));

                    // Maintained, RequiresMoreWork and NoAccess are read with getBoolean and no
                    // null check, so they must be present on every row. Defect is the only flag
                    // allowed to be null.
                    if (object.getBoolean("Maintained")) {
                        values.put("Maintained", 1);
                    } else {
                        values.put("Maintained", 0);
                    }

                    if (object.getBoolean("RequiresMoreWork")) {
                        // The server's RequiresMoreWork is stored in the RequireMoreWork column.
                        values.put("RequireMoreWork", 1);
                    } else {
                        values.put("RequireMoreWork", 0);
                    }

                    if (!object.isNull("Defect")) {

                        if (object.getBoolean("Defect")) {
                            values.put("Defect", 1);
                        } else {
                            values.put("Defect", 0);
                        }
                    }

                    if (!object.isNull("EnteredDate")) {
                        values.put("EnteredDate", MainLibrary.convertAPIDate(object.getString("EnteredDate")));
                    }

                    if (!object.isNull("GPSLatitude")) {
                        values.put("GPSLatitude", object.getString("GPSLatitude").toString());
                    }

                    if (!object.isNull("GPSLongitude")) {
                        values.put("GPSLongitude", object.getString("GPSLongitude"));
                    }

                    if (!object.isNull("OrderIndex")) {
                        values.put("OrderIndex", object.getInt("OrderIndex"));
                    }

                    if (!object.isNull("IntervalID")) {
                        values.put("IntervalID", object.getInt("IntervalID"));
                    }

                    if (!object.isNull("Interval")) {
                        values.put("Interval", object.getDouble("Interval"));
                    }

                    if (object.getBoolean("NoAccess")) {
                        values.put("NoAccess", 1);
                    } else {
                        values.put("NoAccess", 0);
                    }

                    Database.getInstance().jobAsset().createFromContent(values);

                    //Check for asset, if doesn't exist then download it
                    if (Database.getInstance().asset().getPrimaryID(object.getLong("AssetID")) == 0) {
                        SyncAsset syncAsset = new SyncAsset();
                        syncAsset.downloadSingleAsset(handler, object.getInt("AssetID"));
                    }

                    // Update progress bar of downloading infromation
                    sendProgress(handler, 1, counter + 1);
                }
            }
        } catch (Exception ex) {

            setErrorMessage(handler, ex.getMessage());
            Log.w(this.TAG, this.getMessage());
        }
    }

    /**
     * Downloads the defects for the site, then fetches each defect's photos. The server's
     * JobAssetDefectID is stored as JobDefectID. JobAssetID, AssetID and JobID are stored as the
     * server sends them, without mapping to local primary keys.
     */
    private void downloadJobDefect(Handler handler) {

        try {
            WebService webService = new WebService();

            String jobData = webService.getJobDefectBySite(siteID, userID, syncByTechnician);

            if (jobData != "") {

                sendMessage(handler, "Download job defect");

                // JSONArray
                JSONArray arrayJobDefectData = new JSONArray(jobData);

                // Set up the max value
                sendProgress(handler, 0, arrayJobDefectData.length());

                for (int counter = 0; counter < arrayJobDefectData.length(); counter++) {

                    JSONObject object = arrayJobDefectData.getJSONObject(counter);

                    //Get values
                    ContentValues values = new ContentValues();

                    // JobAssetDefectID, JobAssetID and AssetID have no null checks, and neither do
                    // ChargeRequired and PermitRequired further down. A defect missing any of them
                    // ends the loop.
                    values.put("JobDefectID", object.getInt("JobAssetDefectID"));
                    values.put("JobAssetID", object.getInt("JobAssetID"));
                    values.put("AssetID", object.getInt("AssetID"));

                    if (!object.isNull("DefectDate")) {
                        values.put("DefectDate", MainLibrary.convertAPIDate(object.getString("DefectDate")));
                    }

                    if (!object.isNull("DefectDesc")) {
                        values.put("DefectDesc", object.getString("DefectDesc"));
                    }

                    if (!object.isNull("Location")) {
                        values.put("Location", object.getString("Location"));
                    }

                    if (!object.isNull("DefectRiskID")) {
                        values.put("DefectRiskID", object.getInt("DefectRiskID"));
                    }

                    if (!object.isNull("Comment")) {
                        values.put("Comment", object.getString("Comment"));
                    }

                    if (!object.isNull("CompletedDate")) {
                        values.put("CompletedDate", MainLibrary.convertAPIDate(object.getString("CompletedDate")));
                    }

                    if (!object.isNull("EstimatedHours")) {
                        values.put("EstimatedHours", object.getDouble("EstimatedHours"));
                    }

                    if (!object.isNull("JobID")) {
                        // Unlike the other child downloads, the job ID here is the raw server
                        // value, not the local primary key.
                        values.put("JobID", object.getInt("JobID"));
                    }

                    if (!object.isNull("EstimatedCost")) {
                        values.put("EstimatedCost", object.getDouble("EstimatedCost"));
                    }

                    if (!object.isNull("RepairRequiredYear")) {
                        values.put("RepairRequiredYear", object.getInt("RepairRequiredYear"));
                    }

                    if (!object.isNull("DefectCause")) {
                        values.put("DefectCause", object.getString("DefectCause"));
                    }

                    if (!object.isNull("ProbabilityID")) {
                        values.put("ProbabilityID", object.getInt("ProbabilityID"));
                    }

                    if (!object.isNull("ConsequenceID")) {
                        values.put("ConsequenceID", object.getInt("ConsequenceID"));
                    }

                    if (!object.isNull("ResidualProbabilityID")) {
                        values.put("ResidualProbabilityID", object.getInt("ResidualProbabilityID"));
                    }

                    if (!object.isNull("ResidualConsequenceID")) {
                        values.put("ResidualConsequenceID", object.getInt("ResidualConsequenceID"));
                    }

                    if (!object.isNull("Size")) {
                        values.put("Size", object.getDouble("Size"));
                    }

                    if (!object.isNull("SizeUnitOfMeasureID")) {
                        values.put("SizeUnitOfMeasureID", object.getInt("SizeUnitOfMeasureID"));
                    }

                    if (!object.isNull("DefectCategoryID")) {
                        values.put("DefectCategoryID", object.getInt("DefectCategoryID"));
                    }

                    if (object.getBoolean("ChargeRequired")) {
                        values.put("ChargeRequired", 1);
                    } else {
                        values.put("ChargeRequired", 0);
                    }

                    if (object.getBoolean("PermitRequired")) {
                        values.put("PermitRequired", 1);
                    } else {
                        values.put("PermitRequired", 0);
                    }

                    Database.getInstance().jobDefect().createFromContent(values);

                    // Download defect photo
                    this.downloadDefectDocument(object.getInt("JobAssetDefectID"));

                    // Update progress bar of downloading infromation
                    sendProgress(handler, 1, counter + 1);
                }
            }
        } catch (Exception ex) {

            setErrorMessage(handler, ex.getMessage());
            Log.w(this.TAG, ex.getMessage());
        }
    }

    /**
     * Fetches the document list for one server defect. It downloads each file into the shared
     * document folder unless the file is already there, and records it as a defect photo.
     * Exceptions are only logged, so a failed photo never stops the defect download.
     */
    private void downloadDefectDocument(int jobAssetDefectID) {

        try {

            // Check for external document storage
            File externalFolder = new File(ApplicationLibrary.getInstance().getExternalStorage(), "document");

            // Create folder if not exist
            if (!externalFolder.exists()) {
                // Creates the folder, including any missing parents, before any file is written
                // into it.
                externalFolder.mkdirs();
            }

            // Get document information
            WebService webService = new WebService();

            String defectData = webService.getDefectDocument(jobAssetDefectID);

            if (defectData != "") {

                JSONArray arrayDocumentData = new JSONArray(defectData);

                for (int counter = 0; counter < arrayDocumentData.length(); counter++) {

                    JSONObject object = arrayDocumentData.getJSONObject(counter);

                    // Get document id
                    int documentID = object.getInt("DocumentID");

                    // Get document name
                    String documentName = object.getString("DocumentName");
                    // Despite the variable name, this holds MainLibrary.getFileExtension's result,
                    // which becomes the file-name suffix. If it returns ".pdf" for document 42,
                    // the file is document_42.pdf.
                    String fileName = MainLibrary.getFileExtension(documentName);

                    // Create file
                    File photoFile = new File(externalFolder, String.format("document_%d%s", documentID, fileName));

                    // An existing file is reused without downloading it again. The photo row is
                    // still created on every pass.
                    if (!photoFile.exists()) {

                        // Download photo
                        webService.getDocument(documentID, photoFile);
                    }

                    // Get job defect prmary ID
                    int jobDefectID = Database.getInstance().jobDefect().getPrimaryID(jobAssetDefectID);

                    Database.getInstance().jobDefectPhoto().create(jobDefectID, documentName, photoFile.getPath(), 0);
                }
            }

        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    /**
     * Fetches the document list for one server job. It downloads each file into the shared
     * document folder unless it already exists, and adds a job document row linked to the local
     * job. Exceptions are only logged, so downloadJob carries on with the next job.
     */
    private void downloadDocument(int jobID) {

        try {

            // Check for external document storage
            File externalFolder = new File(ApplicationLibrary.getInstance().getExternalStorage(), "document");

            // Create folder if not exist
            if (!externalFolder.exists()) {
                externalFolder.mkdirs();
            }

            // Get document information
            WebService webService = new WebService();

            String defectData = webService.getJobDocument(jobID);

            if (defectData != "") {

                JSONArray arrayDocumentData = new JSONArray(defectData);

                for (int counter = 0; counter < arrayDocumentData.length(); counter++) {

                    JSONObject object = arrayDocumentData.getJSONObject(counter);

                    int documentID = object.getInt("DocumentID");

                    String documentName = object.getString("DocumentName");

                    String fileName = MainLibrary.getFileExtension(documentName);
                    // Files are named by document ID, so documents with the same DocumentName on
                    // different jobs do not overwrite each other.
                    File file = new File(externalFolder, String.format("document_%d%s", documentID, fileName));

                    if (!file.exists()) {
                        // Download file
                        webService.getDocument(documentID, file);
                    }

                    // The job row was inserted just before this call, so the lookup resolves to
                    // the new local row.
                    int jobPrimaryID = Database.getInstance().job().getPrimaryID(jobID);
                    Database.getInstance().jobDocument().create(jobPrimaryID, documentName, file.getPath(), 0);

                }
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

    /**
     * Downloads the job attribute values for the site. Each value is stored with _id set to the
     * local job primary key and JobID set to the raw server ID. Errors are reported and logged,
     * and rows already stored are kept.
     */
    private void downloadJobAttribute(Handler handler) {

        try {
            WebService webService = new WebService();

            String jobData = webService.getJobAttributeBySite(siteID, userID, syncByTechnician);

            if (jobData != "") {

                sendMessage(handler, "Download job attribute");

                // JSONArray
                JSONArray arrayJobFieldData = new JSONArray(jobData);

                sendProgress(handler, 0, arrayJobFieldData.length());

                for (int counter = 0; counter < arrayJobFieldData.length(); counter++) {

                    JSONObject object = arrayJobFieldData.getJSONObject(counter);

                    //Get values
                    ContentValues values = new ContentValues();

                    long jobID = object.getLong("JobID");

                    // The local job's primary key goes into _id, while JobID keeps the server ID.
                    // Both are derived from the same JobID value.
                    values.put("_id", Database.getInstance().job().getPrimaryID(jobID));
                    values.put("JobID", jobID);

                    if (!object.isNull("JobTypeFieldID")) {
                        values.put("JobTypeFieldID", object.getInt("JobTypeFieldID"));
                    }

                    if (!object.isNull("Value")) {
                        values.put("Value", object.getString("Value"));
                    }

                    Database.getInstance().jobField().create(values);

                    // Update progress bar of downloading infromation
                    sendProgress(handler, 1, counter + 1);
                }

            }

        } catch (Exception ex) {
            setErrorMessage(handler, ex.getMessage());
            Log.w(this.TAG, ex.getMessage());
        }
    }
}
