/*
 * Stand-in for the company's web service that WebService and WebAPI call, which can't be had
 * here: a small HTTP server on a loopback port whose data is a folder of JSON files, one per table
 * (see Data), read at each request and written back on uploads. It serves only the paths the app
 * calls, in the layouts their callers parse: XML when the request's Content-type is
 * application/xml (nil as i:nil="true"), JSON otherwise. Every reply comes from the data.
 */
package com.brirelia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import static com.brirelia.backend.Data.ids;
import static com.brirelia.backend.Data.in;
import static com.brirelia.backend.Data.num;

public final class Backend {
    private static final DateTimeFormatter API_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final HttpServer server;
    private final Data data;

    /** A list reply; XML callers read Count, then list › item › fields. */
    private record Rows(String list, String item, List<JSONObject> rows) {
    }

    private Backend(HttpServer server, Data data) {
        this.server = server;
        this.data = data;
    }

    /** Port 0 takes any free port; binds 127.0.0.1. */
    public static Backend start(Path dataDir, int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            Backend backend = new Backend(server, new Data(dataDir));
            server.createContext("/api/", backend::handle);
            server.start();
            return backend;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The profile's WebServiceURL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** args: port dataDir */
    public static void main(String[] args) {
        Backend backend = start(Paths.get(args[1]), Integer.parseInt(args[0]));
        System.out.println("Backend stand-in at " + backend.url() + " with data " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = post(path, new JSONObject(body));
            } else {
                reply = get(path.split("/"));
            }
        } catch (Exception ex) {
            reply = ex;
        }
        send(exchange, reply, "application/xml".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-type")));
    }

    //<editor-fold desc="GET">

    private Object get(String[] path) throws Exception {
        // The route is the path up to its first argument; the device code is an argument too.
        int n = 0;
        while (n < path.length && !path[n].matches("-?\\d+|true|false") && !(n == 2 && path[1].equals("device")))
            n++;
        String route = String.join("/", Arrays.copyOfRange(path, 0, n));
        String[] args = Arrays.copyOfRange(path, n, path.length);
        if (path[0].equals("lookup"))
            return lookup(path[1], arg(path, 2));

        switch (route) {
            case "system/appsetting":
                return appSetting();
            case "system/version":
                return appSetting() == null ? "" : appSetting().optString("Version", "");
            case "system/appversion":
                return appSetting() == null ? "" : appSetting().optString("AppVersion", "");
            case "system/appfile":
                return appSetting() == null || appSetting().isNull("AppFile") ? null : data.file(appSetting().getString("AppFile"));
            case "system/device":
                return !data.rows("Devices", r -> r.optString("DeviceCode").equalsIgnoreCase(args[0])).isEmpty();
            case "system/deletedrecord":
                return new Rows("DeletedRecords", "DeletedRecord", versioned("DeletedRecord", arg(args, 0)));
            case "site/authorisation":
                return authorisation(arg(args, 0), arg(args, 1));
            case "company":
                return new Rows("Companies", "Company", versioned("Company", arg(args, 0)));
            case "company/contact":
                return new Rows("CompanyContacts", "CompanyContact", versioned("CompanyContact", arg(args, 0)));
            case "inventory":
                return new Rows("Inventories", "Inventory", data.rows("Inventory"));
            case "survey/answertype":
                return new Rows("SurveyAnswerTypes", "SurveyAnswerType", data.rows("LU_SurveyAnswerType"));
            case "site":
                return new Rows("Sites", "Site", data.rows("Site"));
            case "site/user":
                return sitesOfUser(arg(args, 0));
            case "site/building":
                return new Rows("SiteBuildings", "SiteBuilding", buildings(arg(args, 0)));
            case "site/building/document": {
                Set<Long> buildings = ids(buildings(arg(args, 0)), "SiteBuildingID");
                return new Rows("Documents", "Document", data.rows("Document", r -> in(r, "BuildingID", buildings)));
            }
            case "site/building/photo": {
                JSONObject building = data.find("SiteBuilding", "SiteBuildingID", arg(args, 0));
                return building == null || building.isNull("PhotoFile") ? null : data.file(building.getString("PhotoFile"));
            }
            case "site/contact": {
                Set<Long> buildings = ids(buildings(arg(args, 0)), "SiteBuildingID");
                return new Rows("SiteContacts", "SiteContact", data.rows("SiteBuildingContact", r -> in(r, "SiteBuildingID", buildings)));
            }
            case "site/level":
                return new Rows("SiteBuildingLevels", "SiteBuildingLevel", levels(arg(args, 0)));
            case "site/room": {
                Set<Long> levels = ids(levels(arg(args, 0)), "SiteBuildingLevelID");
                return new Rows("SiteBuildingLevelRooms", "SiteBuildingLevelRoom", data.rows("SiteBuildingLevelRoom", r -> in(r, "SiteBuildingLevelID", levels)));
            }
            case "document": {
                JSONObject document = data.find("Document", "DocumentID", arg(args, 0));
                return document == null ? null : data.file(document.getString("DocumentFile"));
            }
            case "job/site":
            case "job/labour":
            case "job/comment":
            case "job/inventory":
            case "job/asset":
            case "job/defect":
            case "job/attribute":
                return jobList(route.substring(4), jobs(arg(args, 0), arg(args, 1), Boolean.parseBoolean(args[2])));
            case "job/document":
                return new Rows("Documents", "Document", data.rows("Document", r -> num(r, "JobID") == arg(args, 0)));
            case "job/defect/document":
                return new Rows("Documents", "Document", data.rows("Document", r -> num(r, "JobAssetDefectID") == arg(args, 0)));
            case "job/count": {
                long technician = arg(args, 0), controlledBy = arg(args, 1);
                return data.rows("Job", r -> r.isNull("CompletedDate")
                        && (num(r, "IssuedToContactID") == technician || (!r.isNull("ControlledBy") && num(r, "ControlledBy") == controlledBy))).size();
            }
            case "asset": {
                List<JSONObject> assets = assets(r -> num(r, "AssetID") == arg(args, 0));
                return assets.isEmpty() ? null : assets.get(0);
            }
            case "asset/attribute":
                return new Rows("AssetAttributes", "AssetAttribute", data.rows("AssetAssetTypeField", r -> num(r, "AssetID") == arg(args, 0)));
            case "asset/site":
                return new Rows("Lists", "Asset", assets(r -> arg(args, 0) == 0 || num(r, "SiteID") == arg(args, 0)));
            case "asset/photo": {
                List<JSONObject> photos = data.rows("Document", r -> num(r, "AssetID") == arg(args, 0));
                return photos.isEmpty() ? null : data.file(photos.get(photos.size() - 1).getString("DocumentFile"));
            }
            case "asset/comment":
                return new Rows("AssetComments", "AssetComment", versioned("AssetComment", arg(args, 0)));
            case "assetreading":
                return new Rows("Readings", "AssetReading", data.rows("AssetReading"));
            case "assetreading/readingvalue":
                return new Rows("Values", "AssetReadingValue", data.rows("AssetReadingValue"));
            case "matrix/probability":
                return new Rows("MatrixProbabilities", "MatrixProbability", data.rows("LU_MatrixProbability"));
            case "matrix/consequence":
                return new Rows("MatrixConsequences", "MatrixConsequence", data.rows("LU_MatrixConsequence"));
            case "matrix/risk":
                return new Rows("Risks", "MatrixRisk", data.rows("LU_MatrixRisk"));
            case "matrix":
                return new Rows("Matrices", "Matrix", data.rows("LU_MatrixGrid"));
            case "safetycheck/synccheck":
                return new Rows("SafetyChecks", "SafetyCheck", versioned("SafetyCheck", arg(args, 0)));
            case "safetycheck/syncquestion":
                return new Rows("SafetyCheckQuestions", "SafetyCheckQuestion", versioned("SafetyCheckQuestion", arg(args, 0)));
            case "survey/costcategory":
                return new Rows("SurveyCostCategories", "SurveyDefectCostCategory", data.rows("LU_SurveyDefectCostCategory"));
            case "survey/costitem":
                return new Rows("SurveyCostItems", "SurveyDefectCostItem", data.rows("LU_SurveyDefectCostItem"));
            case "survey/job":
            case "survey/jobquestion":
            case "survey/question":
            case "survey/questionanswer":
            case "survey/questiondefect":
            case "survey/defect":
            case "survey/document":
                return surveyList(route.substring(7), surveyJobs(arg(args, 0), arg(args, 1), arg(args, 2), args.length > 3 ? arg(args, 3) : -1));
            case "survey/defect/document":
                return new Rows("Documents", "Document", data.rows("Document", r -> num(r, "JobSurveyDefectID") == arg(args, 0)));
            default:
                return null;
        }
    }

    private static long arg(String[] args, int index) {
        return Long.parseLong(args[index]);
    }

    private JSONObject appSetting() throws Exception {
        List<JSONObject> rows = data.rows("AppSetting");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<JSONObject> versioned(String table, long recordVersion) throws Exception {
        return data.rows(table, r -> num(r, "RecordVersion") > recordVersion);
    }

    /** The lookup name is the app's table name in lower case, without LU_; a missing table is an empty one. */
    private Rows lookup(String name, long recordVersion) throws Exception {
        String table = name.equals("subcontractor") ? "ContractSubContractor" : name;
        for (String fileName : data.tables())
            if (fileName.replace("LU_", "").equalsIgnoreCase(name))
                table = fileName;
        return new Rows(table + "s", table, versioned(table, recordVersion));
    }

    private JSONObject user(String key, Object value) throws Exception {
        for (JSONObject user : data.rows("Users"))
            if (user.has(key) && String.valueOf(user.get(key)).equalsIgnoreCase(String.valueOf(value)))
                return user;
        return null;
    }

    /** A user may pick the sites listed in its Sites, or every site when it has none. */
    private static boolean mayUse(JSONObject user, long siteID) {
        JSONArray sites = user == null ? null : user.optJSONArray("Sites");
        if (sites == null)
            return true;
        for (int i = 0; i < sites.length(); i++)
            if (sites.optLong(i) == siteID)
                return true;
        return false;
    }

    private JSONObject authorisation(long siteID, long technicianID) throws Exception {
        JSONObject user = user("CompanyContactID", technicianID);
        String error = null;
        if (siteID != 0 && data.find("Site", "SiteID", siteID) == null)
            error = "Site not found.";
        else if (user == null || !mayUse(user, siteID))
            error = "You are not authorised for this site.";
        return error == null ? new JSONObject().put("Success", 1) : new JSONObject().put("Success", 0).put("ErrorMessage", error);
    }

    private Rows sitesOfUser(long userID) throws Exception {
        JSONObject user = user("UserID", userID);
        if (user == null)
            return null;
        Set<Long> jobSites = ids(jobs(0, userID, true), "SiteID");
        List<JSONObject> sites = data.rows("Site", r -> mayUse(user, num(r, "SiteID")));
        for (JSONObject site : sites)
            site.put("TechnicianJob", jobSites.contains(num(site, "SiteID")));
        return new Rows("Sites", "Site", sites);
    }

    /** Site 0 is every site. HasPhoto and PhotoCRC come from the building's photo file. */
    private List<JSONObject> buildings(long siteID) throws Exception {
        List<JSONObject> buildings = data.rows("SiteBuilding", r -> siteID == 0 || num(r, "SiteID") == siteID);
        for (JSONObject building : buildings) {
            Path photo = building.isNull("PhotoFile") ? null : data.file(building.getString("PhotoFile"));
            boolean hasPhoto = photo != null && Files.exists(photo);
            CRC32 crc = new CRC32();
            if (hasPhoto)
                crc.update(Files.readAllBytes(photo));
            building.put("HasPhoto", hasPhoto).put("PhotoCRC", hasPhoto ? (int) crc.getValue() : 0);
        }
        return buildings;
    }

    private List<JSONObject> levels(long siteID) throws Exception {
        Set<Long> buildings = ids(buildings(siteID), "SiteBuildingID");
        return data.rows("SiteBuildingLevel", r -> in(r, "SiteBuildingID", buildings));
    }

    /** HasPhoto: a document has been stored for the asset. */
    private List<JSONObject> assets(java.util.function.Predicate<JSONObject> filter) throws Exception {
        Set<Long> withPhoto = ids(data.rows("Document", r -> !r.isNull("AssetID")), "AssetID");
        List<JSONObject> assets = data.rows("Asset", filter);
        for (JSONObject asset : assets)
            asset.put("HasPhoto", withPhoto.contains(num(asset, "AssetID")));
        return assets;
    }

    /** The open jobs of a site (0 = all), only the user's own when byTechnician. */
    private List<JSONObject> jobs(long siteID, long userID, boolean byTechnician) throws Exception {
        JSONObject user = user("UserID", userID);
        long technician = user == null ? -1 : num(user, "CompanyContactID");
        return data.rows("Job", r -> r.isNull("SurveyScheduleLocationID") && r.isNull("CompletedDate")
                && (siteID == 0 || num(r, "SiteID") == siteID)
                && (!byTechnician || num(r, "IssuedToContactID") == technician));
    }

    private Rows jobList(String list, List<JSONObject> jobs) throws Exception {
        Set<Long> jobIDs = ids(jobs, "JobID");
        switch (list) {
            case "site":
                return new Rows("Jobs", "Job", jobs);
            case "labour":
                return new Rows("JobLabours", "JobLabour", data.rows("JobLabour", r -> in(r, "JobID", jobIDs)));
            case "comment":
                return new Rows("JobComments", "JobComment", data.rows("JobComment", r -> in(r, "JobID", jobIDs)));
            case "inventory":
                return new Rows("StorePositionInventories", "StorePositionInventory", data.rows("StorePositionInventory", r -> in(r, "JobID", jobIDs)));
            case "asset":
                return new Rows("JobAssets", "JobAsset", data.rows("JobAsset", r -> in(r, "JobID", jobIDs)));
            case "defect":
                return new Rows("JobDefects", "JobDefect", data.rows("JobDefect", r -> in(r, "JobID", jobIDs) && r.isNull("CompletedDate")));
            default:
                return new Rows("JobFields", "JobField", data.rows("JobField", r -> in(r, "JobID", jobIDs)));
        }
    }

    /**
     * Open survey jobs of a site (0 = all), company and technician (0 = any), required within the
     * coming days (-1 = any date).
     */
    private List<JSONObject> surveyJobs(long siteID, long companyID, long technicianID, long days) throws Exception {
        String until = LocalDateTime.now().plusDays(days).format(API_DATE);
        return data.rows("Job", r -> !r.isNull("SurveyScheduleLocationID") && r.isNull("CompletedDate")
                && (siteID == 0 || num(r, "SiteID") == siteID)
                && (companyID == 0 || num(r, "IssuedToCompanyID") == companyID)
                && (technicianID == 0 || num(r, "IssuedToContactID") == technicianID)
                && (days < 0 || r.isNull("RequiredDate") || r.optString("RequiredDate").compareTo(until) <= 0));
    }

    private Rows surveyList(String list, List<JSONObject> jobs) throws Exception {
        Set<Long> jobIDs = ids(jobs, "JobID");
        Set<Long> surveyIDs = ids(jobs, "SurveyID");
        Set<Long> questionIDs = ids(data.rows("SurveyQuestion", r -> in(r, "SurveyID", surveyIDs)), "SurveyQuestionID");
        Set<Long> jobSurveyIDs = ids(data.rows("JobSurvey", r -> in(r, "JobID", jobIDs)), "JobSurveyID");
        switch (list) {
            case "job":
                return new Rows("Jobs", "Job", jobs);
            case "jobquestion":
                return new Rows("JobSurveys", "JobSurvey", data.rows("JobSurvey", r -> in(r, "JobID", jobIDs)));
            case "question":
                return new Rows("SurveyQuestions", "SurveyQuestion", data.rows("SurveyQuestion", r -> in(r, "SurveyID", surveyIDs)));
            case "questionanswer":
                return new Rows("SurveyQuestionAnswers", "SurveyQuestionAnswer", data.rows("SurveyQuestionAnswer", r -> in(r, "SurveyQuestionID", questionIDs)));
            case "questiondefect":
                return new Rows("SurveyQuestionDefects", "SurveyQuestionDefect", data.rows("SurveyQuestionDefect", r -> in(r, "SurveyQuestionID", questionIDs)));
            case "defect":
                return new Rows("JobSurveyDefects", "JobSurveyDefect", data.rows("JobSurveyDefect", r -> in(r, "JobSurveyID", jobSurveyIDs)));
            default:
                return new Rows("Documents", "Document", data.rows("Document", r -> in(r, "JobSurveyID", jobSurveyIDs)));
        }
    }
    //</editor-fold>

    //<editor-fold desc="POST">

    private Object post(String path, JSONObject body) throws Exception {
        switch (path) {
            case "user/login":
                return login(body.optString("Username"), body.optString("Password"));
            case "user/update":
                return updateUser(body);
            case "user/lock": {
                JSONObject user = user("Username", body.optString("Username"));
                return updateRow("Users", "UserID", user == null ? -1 : num(user, "UserID"), "Locked", true);
            }
            case "user/logout":
                return updateRow("Users", "UserID", num(body, "UserID"), "LastLogout", LocalDateTime.now().format(API_DATE));
            case "system/database": {
                List<JSONObject> rows = data.rows("DeviceDatabase");
                long id = Data.next(rows, "DeviceDatabaseID");
                body.put("DeviceDatabaseID", id).put("UploadedDate", LocalDateTime.now().format(API_DATE));
                data.storeFile(body, "Database", String.format("database%d-%s.db", id, body.optString("DeviceID")));
                rows.add(body);
                data.save("DeviceDatabase", rows);
                return new JSONObject().put("DeviceDatabaseID", id);
            }
            case "site/building/photo":
                return buildingPhoto(body);
            case "job":
                return data.upsert("Job", "JobID", body);
            case "job/labour":
                return data.upsert("JobLabour", "JobLabourID", body);
            case "job/comment":
                return data.upsert("JobComment", "JobCommentID", body);
            case "job/inventory":
                return data.upsert("StorePositionInventory", "StorePositionInventoryID", body);
            case "job/asset":
                return data.upsert("JobAsset", "JobAssetID", body);
            case "job/defect":
                return data.upsert("JobDefect", "JobAssetDefectID", body);
            case "job/cost":
                return data.upsert("JobAdditionalCost", "JobAdditionalCostID", body, "Photo");
            case "job/attribute":
                return field("JobField", "JobID", "JobTypeFieldID", body);
            case "job/jobattendance":
                return data.upsert("JobAttendance", "JobAttendanceID", body, "TechnicianSignature", "StaffSignoffSignature");
            case "job/accept":
                return updateRow("Job", "JobID", num(body, "JobID"), "ResponseReceived", body.optString("ResponseReceived").replace(' ', 'T'));
            case "job/reject": {
                JSONObject job = data.find("Job", "JobID", num(body, "JobID"));
                boolean issued = job != null && num(job, "IssuedToContactID") == num(body, "CompanyContactID");
                return updateRow("Job", "JobID", issued ? num(job, "JobID") : -1, "IssuedToContactID", JSONObject.NULL);
            }
            case "job/complete":
                return updateRow("Job", "JobID", num(body, "JobID"), "CompletedDate", body.optString("CompletedDate").replace(' ', 'T'));
            case "job/mergedefect":
                return mergeDefects("JobDefect", "JobAssetDefectID", num(body, "JobID"));
            case "survey/mergedefect":
                return mergeDefects("JobSurveyDefect", "JobSurveyDefectID", num(body, "JobID"));
            case "job/document":
                return document("JobID", body);
            case "job/defect/document":
                return document("JobAssetDefectID", body);
            case "asset": {
                // The app keeps the manufacturer as a name
                String manufacturer = (String) body.remove("Manufacturer");
                for (JSONObject company : data.rows("Company"))
                    if (company.optString("CompanyName").equalsIgnoreCase(manufacturer))
                        body.put("ManufacturerCompanyID", num(company, "CompanyID"));
                return data.upsert("Asset", "AssetID", body);
            }
            case "asset/attribute":
                return field("AssetAssetTypeField", "AssetID", "AssetTypeFieldID", body);
            case "asset/comment":
                return data.upsert("AssetComment", "AssetCommentID", body);
            case "asset/document":
                return document("AssetID", body);
            case "assetreading/readingvalue":
                return data.upsert("AssetReadingValue", "AssetReadingValueID", body);
            case "safetycheck/jobsafetycheck": {
                JSONArray answers = (JSONArray) body.remove("Answers");
                body.put("JobSafetyCheckID", 0);
                JSONObject check = data.upsert("JobSafetyCheck", "JobSafetyCheckID", body, "Signature");
                for (int i = 0; answers != null && i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    answer.put("JobSafetyCheckAnswerID", 0).put("JobSafetyCheckID", num(check, "JobSafetyCheckID"));
                    data.upsert("JobSafetyCheckAnswer", "JobSafetyCheckAnswerID", answer);
                }
                return check;
            }
            case "survey/jobsurvey":
                return data.upsert("JobSurvey", "JobSurveyID", body);
            case "survey/jobsurvey/remove": {
                List<JSONObject> rows = data.rows("JobSurvey", r -> num(r, "JobSurveyID") != num(body, "JobSurveyID"));
                data.save("JobSurvey", rows);
                return new JSONObject().put("JobSurveyID", num(body, "JobSurveyID"));
            }
            case "survey/defect":
                return data.upsert("JobSurveyDefect", "JobSurveyDefectID", body);
            case "survey/document":
                return document("JobSurveyID", body);
            case "survey/defect/document":
                return document("JobSurveyDefectID", body);
            default:
                return null;
        }
    }

    private JSONObject login(String username, String password) throws Exception {
        JSONObject user = user("Username", username);
        boolean valid = user != null && (password.equals(user.optString("Password", null))
                || (password.equals("ADLOGIN") && user.optBoolean("ADLogin")));
        if (!valid)
            return new JSONObject().put("Success", 0).put("ErrorMessage", "Invalid username or password.");
        if (user.optBoolean("Locked"))
            return new JSONObject().put("Success", 0).put("ErrorMessage", "Your account is locked.");
        JSONObject reply = new JSONObject().put("Success", 1);
        for (String key : new String[]{"UserID", "ContactName", "TabletSetting", "OptionalSafetyCheck", "CompanyID", "CompanyContactID", "SyncAllSite"})
            reply.put(key, user.opt(key) != null ? user.opt(key) : key.endsWith("ID") ? 0 : key.equals("ContactName") ? "" : false);
        return reply;
    }

    /** An Azure AD account: added or refreshed by its user principal name, then signs in as ADLOGIN. */
    private JSONObject updateUser(JSONObject body) throws Exception {
        List<JSONObject> users = data.rows("Users");
        JSONObject user = null;
        for (JSONObject row : users)
            if (row.optString("Username").equalsIgnoreCase(body.optString("Username")))
                user = row;
        if (user == null) {
            user = new JSONObject().put("UserID", Data.next(users, "UserID")).put("Username", body.optString("Username"));
            users.add(user);
        }
        user.put("ContactName", (body.optString("GivenName") + " " + body.optString("Surname")).trim()).put("ADLogin", true);
        for (String key : new String[]{"Mail", "BusinessPhone", "MobilePhone", "Department"})
            user.put(key, body.opt(key));
        data.save("Users", users);
        return new JSONObject().put("UserID", num(user, "UserID"));
    }

    /** Sets one value of a stored row; a missing row is not found (404). */
    private JSONObject updateRow(String table, String key, long id, String name, Object value) throws Exception {
        List<JSONObject> rows = data.rows(table);
        JSONObject row = Data.find(rows, key, id);
        if (row == null)
            return null;
        row.put(name, value);
        data.save(table, rows);
        return new JSONObject().put(key, id);
    }

    /** A value keyed by record and field (job and asset attributes). */
    private JSONObject field(String table, String recordKey, String fieldKey, JSONObject body) throws Exception {
        List<JSONObject> rows = data.rows(table, r -> num(r, recordKey) != num(body, recordKey) || num(r, fieldKey) != num(body, fieldKey));
        JSONObject row = new JSONObject().put(recordKey, num(body, recordKey)).put(fieldKey, num(body, fieldKey)).put("Value", body.opt("Value"));
        rows.add(row);
        data.save(table, rows);
        return row;
    }

    private JSONObject buildingPhoto(JSONObject body) throws Exception {
        List<JSONObject> buildings = data.rows("SiteBuilding");
        JSONObject building = Data.find(buildings, "SiteBuildingID", num(body, "SiteBuildingID"));
        if (building == null)
            return null;
        building.remove("PhotoFile");
        if (body.has("Photo")) {
            building.put("Photo", body.getString("Photo"));
            data.storeFile(building, "Photo", String.format("building%d.jpg", num(building, "SiteBuildingID")));
        }
        data.save("SiteBuilding", buildings);
        return new JSONObject().put("SiteBuildingID", num(building, "SiteBuildingID"));
    }

    /** Stores an uploaded file as a document of the record named by key. */
    private JSONObject document(String key, JSONObject body) throws Exception {
        List<JSONObject> documents = data.rows("Document");
        long id = Data.next(documents, "DocumentID");
        String name = body.optString("DocumentName", "document");
        JSONObject document = new JSONObject().put("DocumentID", id).put(key, num(body, key)).put("DocumentName", name)
                .put("Document", body.getString("Document"));
        data.storeFile(document, "Document", String.format("document%d-%s", id, name.replaceAll("[^\\w.-]", "_")));
        documents.add(document);
        data.save("Document", documents);
        return document;
    }

    /**
     * A job whose defects are still open gets a follow-up job (ParentID) that takes them over.
     */
    private JSONObject mergeDefects(String defectTable, String defectKey, long jobID) throws Exception {
        List<JSONObject> jobs = data.rows("Job");
        JSONObject job = Data.find(jobs, "JobID", jobID);
        if (job == null)
            return null;

        Set<Long> jobSurveyIDs = ids(data.rows("JobSurvey", r -> num(r, "JobID") == jobID), "JobSurveyID");
        List<JSONObject> defects = data.rows(defectTable);
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject defect : defects)
            if ((num(defect, "JobID") == jobID || in(defect, "JobSurveyID", jobSurveyIDs)) && defect.isNull("CompletedDate"))
                open.add(defect);

        long newJobID = 0;
        if (!open.isEmpty()) {
            newJobID = Data.next(jobs, "JobID");
            JSONObject followUp = new JSONObject().put("JobID", newJobID).put("ParentID", jobID)
                    .put("JobDesc", String.format("Defects of job %d", jobID));
            for (String key : new String[]{"JobStatusID", "JobTypeID", "JobPriorityID", "FunctionID", "SiteID", "BuildingSiteID",
                    "ClientCompanyID", "IssuedToCompanyID", "ReceivedDate"})
                followUp.putOpt(key, job.opt(key));
            jobs.add(followUp);
            data.save("Job", jobs);
            for (JSONObject defect : open)
                defect.put("JobID", newJobID);
            data.save(defectTable, defects);
        }
        return new JSONObject().put("JobID", newJobID).put("Defects", open.size()).put(defectKey + "s", new JSONArray(ids(open, defectKey)));
    }
    //</editor-fold>

    private static void send(HttpExchange exchange, Object reply, boolean xml) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        if (reply instanceof Exception) {
            status = 500;
            type = "text/plain";
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        } else if (reply == null || (reply instanceof Path && !Files.exists((Path) reply))) {
            status = 404;
            type = "text/plain";
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        } else if (reply instanceof Path) {
            type = "application/octet-stream";
            body = Files.readAllBytes((Path) reply);
        } else if (reply instanceof Rows) {
            Rows rows = (Rows) reply;
            type = xml ? "application/xml" : type;
            body = (xml ? xml(rows) : new JSONArray(rows.rows()).toString()).getBytes(StandardCharsets.UTF_8);
        } else if (reply instanceof String) {
            body = JSONObject.quote((String) reply).getBytes(StandardCharsets.UTF_8);
        } else {
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The .NET DataContract layout: Count first, then the list, nil as i:nil="true". */
    private static String xml(Rows rows) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Response xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xml.append("<Count>").append(rows.rows().size()).append("</Count>");
        xml.append('<').append(rows.list()).append('>');
        for (JSONObject row : rows.rows()) {
            xml.append('<').append(rows.item()).append('>');
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.opt(key);
                if (value == JSONObject.NULL)
                    xml.append('<').append(key).append(" i:nil=\"true\"/>");
                else if (!(value instanceof JSONObject) && !(value instanceof JSONArray))
                    xml.append('<').append(key).append('>').append(value.toString().replace("&", "&amp;").replace("<", "&lt;")
                            .replace(">", "&gt;")).append("</").append(key).append('>');
            }
            xml.append("</").append(rows.item()).append('>');
        }
        xml.append("</").append(rows.list()).append("></Response>");
        return xml.toString();
    }
}
