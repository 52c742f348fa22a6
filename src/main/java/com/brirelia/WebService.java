/*
 * Wraps each web service endpoint as a method. Downloads return the reply text for callers to
 * parse, state changes and uploads report success as a boolean, and creating calls return the id
 * the server assigns. Every call goes through get, post or download, and each of these opens its
 * own WebAPI and closes it in a finally block, so no connection is shared between calls. Upload
 * bodies are built as comma-separated JSON members by field and its column helpers, and post wraps
 * them in braces. createJob, createAsset and addSurveyData write the new server id back into the
 * local database, so uploads that carry those ids must run after them.
 */
package com.brirelia;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.brirelia.database.Database;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.function.Function;

/**
 * The calls to the company's web service, made through WebAPI. A failed call returns the literal
 * "" (callers compare by reference), 0 or false. Uploads read the local rows themselves and send
 * every value as a quoted string (a number left empty as null), the way the database classes'
 * getJSONString build their bodies; files go as Base64.
 */
public class WebService {
    /**
     * Log tag for the warnings each transport helper writes when a call throws.
     */
    private static final String TAGS = "WebService";

    /**
     * Holds no fields; each call creates its own WebAPI, so instances carry no state between
     * calls.
     */
    public WebService() {
    }

    //<editor-fold desc="Transport">

    /**
     * Returns the reply text of a GET, or "" when the call fails or the reply is empty.
     */
    private String get(String api) {
        // A fresh WebAPI is used for each call, and the finally block closes it whether the call
        // succeeds, returns false or throws.
        WebAPI webAPI = new WebAPI();
        try {
            // webAPI.get reports success as a boolean, and the reply text is read only after a
            // true result.
            if (webAPI.get(api)) {
                String reply = webAPI.getJsonResponse();
                // A successful but empty reply is treated like a failure, so callers cannot tell
                // an empty answer apart from an error.
                if (reply.length() > 0)
                    return reply;
            }
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null", so something is
            // always logged.
            Log.w(TAGS, String.valueOf(ex.getMessage()));
        } finally {
            webAPI.close();
        }
        // Reached after an exception, a false result from WebAPI or an empty reply.
        return "";
    }

    /**
     * Posts the members wrapped in braces and returns the reply text, or "" on failure.
     */
    private String post(String api, String members) {
        // An empty member list sends nothing. This happens, for example, when row found no record
        // and returned "".
        if (members.length() == 0)
            return "";

        WebAPI webAPI = new WebAPI();
        try {
            // Members are built without braces so the helpers can keep appending to them. They are
            // wrapped here once, so a body with one member becomes {"JobID":"5"} followed by a
            // newline inside the braces.
            if (webAPI.post(api, "{" + members + "}")) {
                String reply = webAPI.getJsonResponse();
                if (reply.length() > 0)
                    return reply;
            }
        } catch (Exception ex) {
            Log.w(TAGS, String.valueOf(ex.getMessage()));
        } finally {
            webAPI.close();
        }
        return "";
    }

    /**
     * Posts the members and returns the id the server hands back under key, 0 on failure.
     */
    private int postForID(String api, String members, String key) {
        String reply = post(api, members);
        // post already returns "" for failures and empty replies, so only a real reply gets
        // parsed.
        if (reply != "") {
            try {
                // A reply that is not a JSON object, or that lacks the key, throws and falls
                // through to 0. A server id of 0 therefore looks the same as a failure.
                return new JSONObject(reply).getInt(key);
            } catch (Exception ex) {
                Log.w(TAGS, String.valueOf(ex.getMessage()));
            }
        }
        return 0;
    }

    /**
     * Copies the body of a GET into target.
     */
    private boolean download(String api, File target) {
        // Streams the raw response body instead of the reply text, so binary bodies are copied
        // byte for byte.
        WebAPI webAPI = new WebAPI();
        try {
            // A null response stream counts as a failure, and no target file is opened.
            if (webAPI.get(api) && webAPI.getResponse() != null) {
                InputStream input = webAPI.getResponse();
                OutputStream output = new FileOutputStream(target);
                // read returns -1 at the end of the stream and can fill less than 2048 bytes on
                // any pass, so only count bytes are written each time.
                byte data[] = new byte[2048];
                int count;
                while ((count = input.read(data, 0, 2048)) != -1) {
                    output.write(data, 0, count);
                }
                // If an exception is thrown mid-copy, false is returned and the target may hold
                // only part of the body.
                output.close();
                input.close();
                return true;
            }
        } catch (Exception ex) {
            Log.w(TAGS, String.valueOf(ex.getMessage()));
        } finally {
            webAPI.close();
        }
        return false;
    }

    /**
     * Sends a file as Base64 with the record it belongs to.
     */
    private boolean uploadFile(String api, String key, int id, String filePath, String documentName) {
        // A null or missing path returns false without contacting the server.
        if (filePath == null || !new File(filePath).exists())
            return false;

        // The id goes as a quoted string like every other field, so id 42 becomes "key":"42".
        String json = field("", key, id);
        json = field(json, "DocumentName", documentName);
        json = field(json, "Document", MainLibrary.convertFileToBase64(filePath));
        return post(api, json) != "";
    }
    //</editor-fold>

    //<editor-fold desc="Body building">

    /**
     * Adds "key":"value" to the members; a null value is left out.
     */
    private static String field(String json, String key, Object value) {
        // Because null values are skipped, callers can leave out an optional value by passing
        // null, as acceptJob does with a null date.
        if (value == null)
            return json;

        // A comma goes in front only when members already exist, and each member ends with a
        // newline, which JSON accepts as whitespace. Every value is escaped and quoted, so
        // field("", "JobID", 7) produces "JobID":"7" with no leading comma.
        return json + String.format("%s\"%s\":\"%s\"\n", json.length() == 0 ? "" : ",", key,
                MainLibrary.escapeJsonString(value.toString()));
    }

    /**
     * Adds the named columns of the current row under their own names.
     */
    private static String columns(String json, Cursor cursor, String... names) {
        // A column that is missing from the cursor or NULL in the row comes back from text as
        // null, so field skips it.
        for (String name : names) {
            json = field(json, name, text(cursor, name));
        }
        return json;
    }

    /**
     * Adds 0/1 columns as true/false.
     */
    private static String flags(String json, Cursor cursor, String... names) {
        for (String name : names) {
            String value = text(cursor, name);
            // Any stored value other than "0" counts as true. So "1" becomes "true", "0" becomes
            // "false", and a NULL column is left out.
            json = field(json, name, value == null ? null : String.valueOf(!value.equals("0")));
        }
        return json;
    }

    /**
     * Adds number columns; one left empty in a form goes as null, so the server keeps no value.
     */
    private static String numbers(String json, Cursor cursor, String... names) {
        for (String name : names) {
            String value = text(cursor, name);
            // Only an empty string becomes an unquoted null. A NULL column is left out entirely,
            // and any other value goes quoted. For example, "" gives "EstimatedPrice":null and
            // "12.5" gives "EstimatedPrice":"12.5".
            json = "".equals(value) ? json + String.format("%s\"%s\":null\n", json.length() == 0 ? "" : ",", name)
                    : field(json, name, value);
        }
        return json;
    }

    /**
     * The members that fields builds from the row the cursor is on, or "" when there is no row.
     */
    private static String row(Cursor cursor, Function<Cursor, String> fields) {
        // fields reads whatever row the cursor is already positioned on, because nothing here
        // moves it. A null cursor yields "".
        String json = "";
        if (cursor != null) {
            if (cursor.getCount() > 0)
                json = fields.apply(cursor);
            // The cursor is closed here after fields has finished with it, even when it held no
            // rows, so callers must not use it afterwards.
            cursor.close();
        }
        return json;
    }

    private static String text(Cursor cursor, String column) {
        // Returns null both for a column the cursor lacks and for a NULL value, which lets field
        // omit either case.
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    private static int number(Cursor cursor, String column) {
        // A missing or NULL column gives 0. The leading id members use this, so such rows send "0"
        // rather than leaving the id out.
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
    }

    /**
     * The server id of a local Asset row, or null when there is none.
     */
    private static Integer serverAssetID(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index))
            return null;
        // The column holds a local Asset row id, and getAssetID maps that id to the server id.
        int assetID = Database.getInstance().asset().getAssetID(cursor.getInt(index));
        // A 0 from getAssetID becomes null, so field leaves AssetID out instead of sending "0".
        return assetID != 0 ? assetID : null;
    }
    //</editor-fold>

    //<editor-fold desc="Auth, device, version, app">

    public String getAppSetting() {
        return get("system/appsetting");
    }

    public String GetVersion() {
        return get("system/version");
    }

    public String GetAppVersion() {
        return get("system/appversion");
    }

    public boolean checkDeviceRegistered() {
        // Any reply other than the text true (in any case) counts as not registered, including ""
        // on failure.
        return get(String.format("system/device/%s", ApplicationLibrary.getInstance().getDeviceID())).equalsIgnoreCase("true");
    }

    public String authenticateUser(String username, String password) {
        // Returns the raw reply text for the caller to parse, or "" on failure. A null username or
        // password is left out of the body.
        String json = field("", "Username", username);
        json = field(json, "Password", password);
        return post("user/login", json);
    }

    public boolean updateUser(String userPrincipalName, String givenName, String surname, String businessPhone,
                              String mobilePhone, String mail, String jobTitle, String department) {
        // Only the non-null profile values are sent, so a null argument omits that key.
        String json = field("", "Username", userPrincipalName);
        json = field(json, "GivenName", givenName);
        json = field(json, "Surname", surname);
        json = field(json, "BusinessPhone", businessPhone);
        json = field(json, "MobilePhone", mobilePhone);
        json = field(json, "Mail", mail);
        json = field(json, "JobTitle", jobTitle);
        json = field(json, "Department", department);
        return post("user/update", json) != "";
    }

    public boolean LockAccount(String username) {
        return post("user/lock", field("", "Username", username)) != "";
    }

    public boolean Logout(int userID) {
        // The int is boxed and sent quoted, so user 12 goes as "UserID":"12".
        return post("user/logout", field("", "UserID", userID)) != "";
    }

    public String checkAuthorisation(int siteID, int technicianID) {
        // The site id comes first in the path, then the technician id, as in
        // site/authorisation/3/17.
        return get(String.format("site/authorisation/%d/%d", siteID, technicianID));
    }

    public boolean getAppFile(File target) {
        return download("system/appfile", target);
    }

    public boolean uploadDatabase(String deviceID, String companyText, String technicianText) {
        // The whole brirelia.db file from external storage is sent in one body. If the file is
        // absent, false is returned without a call.
        File file = new File(ApplicationLibrary.getInstance().getExternalStorage(), "brirelia.db");
        if (!file.exists())
            return false;

        String json = field("", "DeviceID", deviceID);
        json = field(json, "Company", companyText);
        json = field(json, "Technician", technicianText);
        json = field(json, "Database", MainLibrary.convertFileToBase64(file.getPath()));
        return post("system/database", json) != "";
    }
    //</editor-fold>

    //<editor-fold desc="Reference lists">

    public String getLookup(String table, int recordVersion) {
        // The table name and version form the path, as in lookup/<table>/5.
        return get(String.format("lookup/%s/%d", table, recordVersion));
    }

    public String getCompany(int recordVersion) {
        return get(String.format("company/%d", recordVersion));
    }

    public String getCompanyContact(int recordVersion) {
        return get(String.format("company/contact/%d", recordVersion));
    }

    public String getInventory() {
        return get("inventory");
    }

    public String getSurveyAnswerType() {
        return get("survey/answertype");
    }

    public String listSite() {
        return get("site");
    }

    public String listSiteByUserID(int userID) {
        return get(String.format("site/user/%d", userID));
    }
    //</editor-fold>

    //<editor-fold desc="Site downloads">

    public String listBuildingBySite(int siteID) {
        return get(String.format("site/building/%d", siteID));
    }

    public String listBuildingDocumentBySite(int siteID) {
        return get(String.format("site/building/document/%d", siteID));
    }

    public String listSiteContact(int siteID) {
        return get(String.format("site/contact/%d", siteID));
    }

    public String listBuildingLevelBySite(int siteID) {
        return get(String.format("site/level/%d", siteID));
    }

    public String listBuildingLevelRoomBySite(int siteID) {
        return get(String.format("site/room/%d", siteID));
    }

    public boolean getBuildingPhoto(int buildingID, File target) {
        return download(String.format("site/building/photo/%d", buildingID), target);
    }

    public boolean getDocument(int documentID, File target) {
        return download(String.format("document/%d", documentID), target);
    }

    /**
     * A null path sends the building with no photo, which clears it on the server.
     */
    public boolean uploadBuildingPhoto(int buildingID, String filePath) {
        String json = field("", "SiteBuildingID", buildingID);
        // A missing file is treated like a null path, so SiteBuildingID goes with no Photo member.
        if (filePath != null && new File(filePath).exists())
            json = field(json, "Photo", MainLibrary.convertFileToBase64(filePath));
        return post("site/building/photo", json) != "";
    }
    //</editor-fold>

    //<editor-fold desc="Job downloads">

    private String getJobList(String list, int siteID, int userID, boolean syncByTechnician) {
        // The boolean is formatted with %s, so the last segment is the text true or false, as in
        // job/site/3/12/true.
        return get(String.format("job/%s/%d/%d/%s", list, siteID, userID, syncByTechnician));
    }

    public String getJobBySite(int siteID, int userID, boolean syncByTechnician) {
        // All seven job lists share this path shape and differ only in the list segment passed to
        // getJobList.
        return getJobList("site", siteID, userID, syncByTechnician);
    }

    public String getJobLabourBySite(int siteID, int userID, boolean syncByTechnician) {
        return getJobList("labour", siteID, userID, syncByTechnician);
    }

    public String getJobCommentBySite(int siteID, int userID, boolean syncByTechnician) {
        return getJobList("comment", siteID, userID, syncByTechnician);
    }

    public String getJobInventoryBySite(int siteID, int userID, boolean syncByTechnician) {
        return getJobList("inventory", siteID, userID, syncByTechnician);
    }

    public String getJobAssetBySite(int siteID, int userID, boolean syncByTechnician) {
        return getJobList("asset", siteID, userID, syncByTechnician);
    }

    public String getJobDefectBySite(int siteID, int userID, boolean syncByTechnician) {
        return getJobList("defect", siteID, userID, syncByTechnician);
    }

    public String getJobAttributeBySite(int siteID, int userID, boolean syncByTechnician) {
        return getJobList("attribute", siteID, userID, syncByTechnician);
    }

    public String getJobDocument(int jobID) {
        return get(String.format("job/document/%d", jobID));
    }

    public String getDefectDocument(int jobAssetDefectID) {
        return get(String.format("job/defect/document/%d", jobAssetDefectID));
    }

    public String getAsset(int assetID) {
        return get(String.format("asset/%d", assetID));
    }

    public String getAssetAttribute(int assetID) {
        return get(String.format("asset/attribute/%d", assetID));
    }
    //</editor-fold>

    //<editor-fold desc="Survey downloads">

    public String getSurveyJob(int siteID, int companyID, int technicianID, int days) {
        // The four survey lists that take days put it last in the path, as in
        // survey/job/3/1/17/30.
        return get(String.format("survey/job/%d/%d/%d/%d", siteID, companyID, technicianID, days));
    }

    public String getSurveyJobQuestion(int siteID, int companyID, int technicianID, int days) {
        return get(String.format("survey/jobquestion/%d/%d/%d/%d", siteID, companyID, technicianID, days));
    }

    public String getSurveyQuestion(int siteID, int companyID, int technicianID, int days) {
        return get(String.format("survey/question/%d/%d/%d/%d", siteID, companyID, technicianID, days));
    }

    public String getSurveyQuestionAnswer(int siteID, int companyID, int technicianID, int days) {
        return get(String.format("survey/questionanswer/%d/%d/%d/%d", siteID, companyID, technicianID, days));
    }

    public String getSurveyQuestionDefect(int siteID, int companyID, int technicianID, int days) {
        return get(String.format("survey/questiondefect/%d/%d/%d/%d", siteID, companyID, technicianID, days));
    }

    public String getSurveyDefect(int siteID, int companyID, int technicianID) {
        return get(String.format("survey/defect/%d/%d/%d", siteID, companyID, technicianID));
    }

    public String getSurveyDocument(int siteID, int companyID, int technicianID) {
        return get(String.format("survey/document/%d/%d/%d", siteID, companyID, technicianID));
    }

    public String getSurveyDefectDocument(int jobSurveyDefectID) {
        return get(String.format("survey/defect/document/%d", jobSurveyDefectID));
    }
    //</editor-fold>

    //<editor-fold desc="Job and survey state">

    public int GetJobCount(int technicianID, int controlledBy) {
        try {
            // Only NumberFormatException is caught. The reply is trimmed first, so a trailing
            // newline still parses.
            String reply = get(String.format("job/count/%d/%d", technicianID, controlledBy));
            if (reply != "")
                return Integer.parseInt(reply.trim());
        } catch (NumberFormatException ex) {
            Log.w(TAGS, String.valueOf(ex.getMessage()));
        }
        // A failure or an empty reply gives 0, the same value as a real count of zero.
        return 0;
    }

    public boolean acceptJob(int jobID, int technicianID, Date responseReceived) {
        String json = field("", "JobID", jobID);
        // The technician id is sent under the key CompanyContactID.
        json = field(json, "CompanyContactID", technicianID);
        // A null date is left out of the body instead of being formatted.
        json = field(json, "ResponseReceived", responseReceived == null ? null : MainLibrary.getStringDate(responseReceived));
        return post("job/accept", json) != "";
    }

    public boolean rejectJob(int jobID, int technicianID) {
        String json = field("", "JobID", jobID);
        json = field(json, "CompanyContactID", technicianID);
        return post("job/reject", json) != "";
    }

    public boolean completeJob(int jobID, Date completedDate) {
        String json = field("", "JobID", jobID);
        // A null completion date sends JobID alone.
        json = field(json, "CompletedDate", completedDate == null ? null : MainLibrary.getStringDate(completedDate));
        return post("job/complete", json) != "";
    }

    public boolean createJobAndMergeDefect(int jobID) {
        return post("job/mergedefect", field("", "JobID", jobID)) != "";
    }

    public boolean createJobAndMergeSurveyDefect(int jobID) {
        return post("survey/mergedefect", field("", "JobID", jobID)) != "";
    }

    public boolean removeJobSurvey(int jobSurveyID) {
        return post("survey/jobsurvey/remove", field("", "JobSurveyID", jobSurveyID)) != "";
    }
    //</editor-fold>

    //<editor-fold desc="Job uploads">

    /**
     * Sends the local job and returns its server JobID, which is also stored on the local row so
     * that what is sent later for this job (attendance, safety checks) carries it.
     */
    public int createJob(int jobID) {
        // If the job has no local row, row returns "" and post sends nothing, so 0 is returned.
        String json = row(Database.getInstance().job().getJob(jobID), cursor -> {
            // The id is read with number, so a NULL JobID is sent as "0" rather than left out.
            String body = field("", "JobID", number(cursor, "JobID"));
            body = columns(body, cursor, "JobStatusID", "JobTypeID", "JobPriorityID", "JobDesc", "ControlledBy", "SiteID");
            // The local SiteBuildingID column is sent under the key BuildingSiteID.
            body = field(body, "BuildingSiteID", text(cursor, "SiteBuildingID"));
            body = columns(body, cursor, "SiteBuildingLevelID", "SiteBuildingLevelRoomID", "ClientCompanyID",
                    "IssuedToCompanyID", "IssuedToContactID", "ServiceTypeID", "CallerName", "CallerPhoneNo", "CallerLocation",
                    "ReceivedDate", "ResponseRequired", "ResponseReceived");
            // The local RequirdDate column is sent under the key RequiredDate.
            body = field(body, "RequiredDate", text(cursor, "RequirdDate"));
            body = columns(body, cursor, "CompletedDate", "JobStartDate");
            // AssetID is mapped from the local row id to the server id, or left out when no server
            // id exists.
            body = field(body, "AssetID", serverAssetID(cursor, "AssetID"));
            body = columns(body, cursor, "EnteredBy", "ScheduleID", "ParentID",
                    "ClientContactName", "ClientContactPhoneNo", "ClientContactMobileNo",
                    "OwnerContactName", "OwnerContactPhoneNo", "OwnerContactMobileNo",
                    "PropertyManagerName", "PropertyManagerPhoneNo", "PropertyManagerMobileNo",
                    "InvoiceNo", "RequiredHours", "MatrixTypeID", "RootCause", "FunctionID", "PurchaseContractID", "SubContractorID");
            // EstimatedPrice is the only column here that goes through numbers, so an empty entry
            // reaches the server as null.
            body = numbers(body, cursor, "EstimatedPrice");
            return body;
        });

        int newJobID = postForID("job", json, "JobID");
        // On 0 the local row keeps its old JobID and the caller receives 0.
        if (newJobID != 0) {
            ContentValues values = new ContentValues();
            values.put("JobID", newJobID);
            // The new id is written to the row found by the original local jobID.
            Database.getInstance().job().updateJob(jobID, values);
        }
        return newJobID;
    }

    public boolean addJobLabour(int jobLabourID, int jobID) {
        String json = row(Database.getInstance().jobLabour().getLabour(jobLabourID), cursor -> {
            String body = field("", "JobLabourID", number(cursor, "JobLabourID"));
            // The jobID argument is sent, not a column of the row, so the caller decides which job
            // id the server sees.
            body = field(body, "JobID", jobID);
            body = columns(body, cursor, "CompanyContactID", "LabourDate", "LabourHours");
            return body;
        });
        return post("job/labour", json) != "";
    }

    public boolean addJobComment(int jobCommentID, int jobID) {
        String json = row(Database.getInstance().jobComment().getComment(jobCommentID), cursor -> {
            String body = field("", "JobCommentID", number(cursor, "JobCommentID"));
            body = field(body, "JobID", jobID);
            body = columns(body, cursor, "CompanyContactID", "CommentDate", "Comment");
            return body;
        });
        return post("job/comment", json) != "";
    }

    public boolean addJobInventory(int jobInventoryID, int jobID) {
        String json = row(Database.getInstance().jobInventory().getInventory(jobInventoryID), cursor -> {
            // The row's StorePositionInventoryID comes from its own column, and the local Note
            // column goes under the key Notes.
            String body = field("", "StorePositionInventoryID", number(cursor, "StorePositionInventoryID"));
            body = field(body, "JobID", jobID);
            body = columns(body, cursor, "InventoryID", "StorePositionID", "QtyRequested", "DateCreated", "CreatedBy");
            body = field(body, "Notes", text(cursor, "Note"));
            return body;
        });
        return post("job/inventory", json) != "";
    }

    /**
     * The local _id of a JobAsset row is its server JobAssetID.
     */
    public boolean updateJobAsset(int jobAssetID, int jobID) {
        String json = row(Database.getInstance().jobAsset().getJobAsset(jobAssetID), cursor -> {
            // JobAssetID comes from the argument, which doubles as the local _id used for the
            // lookup.
            String body = field("", "JobAssetID", jobAssetID);
            body = field(body, "JobID", jobID);
            // The row is joined with Asset, whose AssetID column shadows the job asset's own
            body = field(body, "AssetID", Database.getInstance().jobAsset().getAssetID(jobAssetID));
            body = flags(body, cursor, "Maintained");
            // The local column RequireMoreWork is sent as RequiresMoreWork, using the same
            // 0-is-false rule as flags.
            String requireMoreWork = text(cursor, "RequireMoreWork");
            body = field(body, "RequiresMoreWork", requireMoreWork == null ? null : String.valueOf(!requireMoreWork.equals("0")));
            body = flags(body, cursor, "Defect", "NoAccess");
            body = columns(body, cursor, "EnteredDate", "GPSLatitude", "GPSLongitude", "OrderIndex", "IntervalID", "Interval");
            return body;
        });
        return post("job/asset", json) != "";
    }

    /**
     * Returns the server JobAssetDefectID of the defect.
     */
    public int updateJobDefect(int jobID, int jobDefectID) {
        String json = row(Database.getInstance().jobDefect().getDefect(jobDefectID), cursor -> {
            // The local JobDefectID column is sent under the key JobAssetDefectID.
            String body = field("", "JobAssetDefectID", number(cursor, "JobDefectID"));
            body = field(body, "JobID", jobID);
            body = columns(body, cursor, "JobAssetID", "AssetID", "DefectDate", "DefectDesc", "Location", "DefectRiskID",
                    "Comment", "CompletedDate", "InspectedDate", "GPSLatitude", "GPSLongitude",
                    "DefectCause", "ProbabilityID", "ConsequenceID", "ResidualProbabilityID",
                    "ResidualConsequenceID", "SizeUnitOfMeasureID", "DefectCategoryID");
            // An empty estimate, year or size goes as null, and a NULL one is left out.
            body = numbers(body, cursor, "EstimatedHours", "EstimatedCost", "RepairRequiredYear", "Size");
            body = flags(body, cursor, "ChargeRequired", "PermitRequired");
            return body;
        });
        // Returns 0 on failure. Unlike createJob, nothing is written back locally here.
        return postForID("job/defect", json, "JobAssetDefectID");
    }

    /**
     * A jobID of 0 sends a petty cash claim, which belongs to no job.
     */
    public boolean addJobCost(int jobCostID, int jobID) {
        String json = row(Database.getInstance().jobcost().getCost(jobCostID), cursor -> {
            // A jobID of 0 becomes null, which field omits, so the body carries no JobID member.
            String body = field("", "JobID", jobID == 0 ? null : jobID);
            body = columns(body, cursor, "Description", "TotalIncGST", "ServiceTypeID", "PaymentTypeID", "CostDate");
            body = numbers(body, cursor, "MarkupPercent");
            body = flags(body, cursor, "Claim");
            String photoPath = text(cursor, "PhotoPath");
            // A photo path that no longer exists sends the cost without PhotoName and Photo.
            if (photoPath != null && new File(photoPath).exists()) {
                // Only the file name, without its directory, is sent as PhotoName.
                body = field(body, "PhotoName", new File(photoPath).getName());
                body = field(body, "Photo", MainLibrary.convertFileToBase64(photoPath));
            }
            return body;
        });
        return post("job/cost", json) != "";
    }

    public boolean updateJobAttribute(int jobID, int jobTypeFieldID, String value) {
        String json = field("", "JobID", jobID);
        json = field(json, "JobTypeFieldID", jobTypeFieldID);
        json = field(json, "Value", value);
        return post("job/attribute", json) != "";
    }

    public boolean uploadJobDocument(int jobID, String filePath, String documentName) {
        // uploadFile returns false without a call when the file is missing.
        return uploadFile("job/document", "JobID", jobID, filePath, documentName);
    }

    public boolean uploadDefectPhoto(int jobAssetDefectID, String filePath, String documentName) {
        return uploadFile("job/defect/document", "JobAssetDefectID", jobAssetDefectID, filePath, documentName);
    }
    //</editor-fold>

    //<editor-fold desc="Asset uploads">

    /**
     * Sends the local asset and returns its server AssetID, which is also stored on a new row.
     * The manufacturer is kept locally as a name, so it goes as one.
     */
    public int createAsset(int assetRowID) {
        String json = row(Database.getInstance().asset().getAsset(assetRowID), cursor -> {
            // A local asset without a server id sends AssetID "0", because number turns NULL into
            // 0.
            String body = field("", "AssetID", number(cursor, "AssetID"));
            body = columns(body, cursor, "AssetNo", "AssetName", "Quantity", "AssetSystemID", "AssetTypeID");
            // The local AssetConidtionID column is sent under the key AssetConditionID.
            body = field(body, "AssetConditionID", text(cursor, "AssetConidtionID"));
            body = columns(body, cursor, "SiteID", "SiteBuildingID", "SiteBuildingLevelID", "SiteBuildingLevelRoomID", "Location");
            // The column is read with text, not number, so the stored name passes through as it
            // is.
            body = field(body, "Manufacturer", text(cursor, "ManufacturerCompanyID"));
            body = columns(body, cursor, "Barcode", "RegistrationNo", "Rating", "SerialNumber", "ModelNumber", "AssetSize",
                    "InstallationDate", "ExpectedLifeYears", "ReplacementPrice", "ObsoleteDate");
            body = flags(body, cursor, "Scheduled");
            return body;
        });

        int assetID = postForID("asset", json, "AssetID");
        // On 0 the local row is left unchanged and 0 is returned.
        if (assetID != 0)
            Database.getInstance().asset().updateAssetID(assetRowID, assetID);
        return assetID;
    }

    public boolean updateAssetAttribute(int assetID, int assetTypeFieldID, String value) {
        String json = field("", "AssetID", assetID);
        json = field(json, "AssetTypeFieldID", assetTypeFieldID);
        json = field(json, "Value", value);
        return post("asset/attribute", json) != "";
    }

    public boolean addAssetReading(int assetReadingID, Date readingDate, double readingValue) {
        // AssetReadingValueID 0 marks a new reading. updateAssetReading uses the same endpoint
        // with a real id.
        String json = field("", "AssetReadingValueID", 0);
        json = field(json, "AssetReadingID", assetReadingID);
        json = field(json, "ReadingDate", MainLibrary.getStringDate(readingDate));
        // The double is boxed and sent through toString, so 12.5 goes as "12.5" and 3 goes as
        // "3.0".
        json = field(json, "ReadingValue", readingValue);
        return post("assetreading/readingvalue", json) != "";
    }

    public boolean updateAssetReading(int assetReadingValueID, Date readingDate, double readingValue) {
        String json = field("", "AssetReadingValueID", assetReadingValueID);
        json = field(json, "ReadingDate", MainLibrary.getStringDate(readingDate));
        json = field(json, "ReadingValue", readingValue);
        return post("assetreading/readingvalue", json) != "";
    }

    public boolean uploadAssetDocument(int assetID, String filePath, String documentName) {
        return uploadFile("asset/document", "AssetID", assetID, filePath, documentName);
    }
    //</editor-fold>

    //<editor-fold desc="Survey uploads">

    /**
     * Adds a survey answer kept under a local id (0 or below) and returns its server id. The
     * answer row, its photos and its defects are moved to the new id, since the caller goes on
     * with that one.
     */
    public int addSurveyData(int jobSurveyID, String answer) {
        // getJSONString builds the body itself, so the answer is escaped here. Backslashes are
        // doubled first so that the backslashes added for quotes and newlines are not doubled
        // again. For example, a"b becomes a\"b, and a line break becomes the two characters \n.
        String json = Database.getInstance().jobsurvey().getJSONString(jobSurveyID, answer == null ? null : answer.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"));

        int newJobSurveyID = postForID("survey/jobsurvey", json, "JobSurveyID");
        if (newJobSurveyID != 0) {
            // The answer row gets the new id first, then its photos and defects, so all three
            // share it. When the post fails, none of them move and the local id stays.
            Database.getInstance().jobsurvey().updateID(jobSurveyID, newJobSurveyID);
            Database.getInstance().surveyphoto().updateJobSurveyID(jobSurveyID, newJobSurveyID);
            Database.getInstance().surveydefect().updateJobSurveyID(jobSurveyID, newJobSurveyID);
        }
        return newJobSurveyID;
    }

    public boolean updateSurveyData(int jobSurveyID, String answer, Date enteredDate, double latitude, double longitude) {
        String json = field("", "JobSurveyID", jobSurveyID);
        json = field(json, "Answer", answer);
        json = field(json, "EnteredDate", enteredDate == null ? null : MainLibrary.getStringDate(enteredDate));
        // Coordinates are always sent, since a double cannot be null, so 0.0 goes as "0.0".
        json = field(json, "GPSLatitude", latitude);
        json = field(json, "GPSLongitude", longitude);
        return post("survey/jobsurvey", json) != "";
    }

    /**
     * Returns the server JobSurveyDefectID of the defect.
     */
    public int createSurveyDefect(int jobID, int surveyDefectID) {
        String json = row(Database.getInstance().surveydefect().getDefect(surveyDefectID), cursor -> {
            // A defect with no server id yet sends JobSurveyDefectID "0".
            String body = field("", "JobSurveyDefectID", number(cursor, "JobSurveyDefectID"));
            body = field(body, "JobID", jobID);
            body = columns(body, cursor, "JobSurveyID", "SurveyQuestionID", "DefectDate", "DefectDesc");
            // Location is sent here under the lowercase key location.
            body = field(body, "location", text(cursor, "Location"));
            body = columns(body, cursor, "DefectRiskID", "Comment", "CompletedDate",
                    "SurveyScheduleLocationID", "LevelID", "RoomID");
            body = field(body, "AssetID", serverAssetID(cursor, "AssetID"));
            body = numbers(body, cursor, "EstimatedHours", "EstimatedCost", "RepairRequiredYear", "Size");
            body = columns(body, cursor, "DefectCause", "ProbabilityID", "ConsequenceID",
                    "ResidualProbabilityID");
            // The ResidualConsequenceID column is sent under the key ResidualconSequenceID.
            body = field(body, "ResidualconSequenceID", text(cursor, "ResidualConsequenceID"));
            body = columns(body, cursor, "SizeUnitOfMeasureID", "DefectCategoryID", "SurveyDefectCostItemID");
            body = flags(body, cursor, "ChargeRequired", "PermitRequired");
            return body;
        });
        // Returns 0 when the post fails or the reply lacks JobSurveyDefectID. Nothing is written
        // locally here.
        return postForID("survey/defect", json, "JobSurveyDefectID");
    }

    public boolean uploadSurveyPhoto(int jobSurveyID, String filePath, String documentName) {
        // The photo is linked by the server JobSurveyID, which addSurveyData stores after creating
        // the answer.
        return uploadFile("survey/document", "JobSurveyID", jobSurveyID, filePath, documentName);
    }

    public boolean uploadSurveyDefectPhoto(int jobSurveyDefectID, String filePath, String documentName) {
        return uploadFile("survey/defect/document", "JobSurveyDefectID", jobSurveyDefectID, filePath, documentName);
    }
    //</editor-fold>
}
