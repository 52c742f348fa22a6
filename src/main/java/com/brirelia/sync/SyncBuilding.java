/*
 * Refreshes the buildings for the default site, their photos and, optionally, their documents.
 * execute first uploads building photos through SyncBuildingPhoto and downloads the building list
 * only when that succeeds. Documents follow only after the list downloads and the DownloadDocument
 * setting allows them. The building download makes two passes over the same JSON array: the first
 * fetches photos whose server CRC differs from the local one, and the second recreates every
 * building row and re-attaches its photo file. Photos and documents are saved as files in the
 * photo and document folders under the app's external storage.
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

public class SyncBuilding extends SyncTask {
    private static String TAG = "SyncBuilding";

    public SyncBuilding() {
        super("Sync building");
    }

    @Override
    public boolean execute(Handler handler) {
        boolean ret;
        SyncBuildingPhoto syncBuildingPhoto = new SyncBuildingPhoto(this);
        // The upload runs before any download; a false result skips both downloads and makes
        // execute return false.
        ret = syncBuildingPhoto.uploadBuildingPhoto(handler);
        // Both flags start true, so a skipped step does not fail the whole sync; only a step that
        // ran and returned false does.
        boolean ret1 = true, ret2 = true;
        if (ret) {
                ret1 = downloadBuilding(handler);
            boolean downloadDocumentViaWifi = Database.getInstance().setting().getBoolean("DownloadDocumentViaWifi", false);
            // The Wi-Fi test reduces to "not required, or connected". With DownloadDocumentViaWifi
            // true and no Wi-Fi, the documents are skipped, ret2 stays true, and execute can still
            // return true.
            if (ret1 && Database.getInstance().setting().getBoolean("DownloadDocument", false) && (!downloadDocumentViaWifi || downloadDocumentViaWifi && ApplicationLibrary.getInstance().haveWiFiConnection())) {
                ret2 = downloadBuildingDocument(handler);
            }
        }
        return ret && ret1 && ret2;
    }

    private boolean downloadBuilding(Handler handler) {
        sendMessage(handler, "Sync building");
        try {
            // DefaultSiteID falls back to 0 when the setting is absent, and that value is sent
            // unchanged to the building list request.
            int defaultSiteID = Database.getInstance().setting().getInt("DefaultSiteID", 0);
            WebService webservice = new WebService();
            String result = webservice.listBuildingBySite(defaultSiteID);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                // Settings and Wi-Fi state are read once, so a connection change during the loops
                // does not change which photos are fetched.
                boolean downloadPhotoViaWifi = Database.getInstance().setting().getBoolean("DownloadPhotoViaWifi", false);
                boolean haveWiFiConnection = ApplicationLibrary.getInstance().haveWiFiConnection();
                boolean downloadPhoto = Database.getInstance().setting().getBoolean("DownloadPhoto", false);
                int progress = 0;
                // The total is twice the array length because both passes report on one shared
                // counter. With 3 buildings the total is 6: the first pass reports 1 to 3 and the
                // second reports 4 to 6.
                sendProgress(handler, progress, array.length() * 2);
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    int buildingId = object.getInt("SiteBuildingID");
                    int photoCRC = object.getInt("PhotoCRC");
                    int localPhotoCRC = Database.getInstance().building().getPhotoCRC(buildingId);
                    // A photo is fetched in this pass only when the server has one, its CRC
                    // differs from the stored CRC, and the DownloadPhoto setting is on, subject to
                    // the same Wi-Fi rule used for documents.
                    if (object.getBoolean("HasPhoto") && photoCRC != localPhotoCRC && downloadPhoto) {
                        if (!downloadPhotoViaWifi || downloadPhotoViaWifi && haveWiFiConnection) {
                            downloadBuildingPhoto(buildingId, photoCRC);
                        }
                    }
                    progress++;
                    sendProgress(handler, 1, progress);
                }
                // All buildings are cleared before reinsertion unless the sync is already cancelled.
                // A cancel in the second loop leaves the table only partly filled.
                if (!isCancelled())
                    Database.getInstance().building().clearAll();
                // The second pass rebuilds rows from the same array. Keys read without isNull
                // checks, such as SiteID, BuildingName and AlarmPresent, throw if missing and end
                // the download through the catch.
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    int buildingId = object.getInt("SiteBuildingID");
                    values.put("_id", buildingId);
                    values.put("SiteID", object.getInt("SiteID"));
                    values.put("BuildingName", object.getString("BuildingName"));
                    if (!object.isNull("BuildingCode"))
                        values.put("BuildingCode", object.getString("BuildingCode"));
                    if (!object.isNull("ConstructionDate"))
                        values.put("ConstructionDate", MainLibrary.convertAPIDate(object.getString("ConstructionDate")));
                    if (!object.isNull("Address"))
                        values.put("Location", object.getString("Address"));
                    if (!object.isNull("GPSLatitude"))
                        values.put("GPSLatitude", object.getString("GPSLatitude"));
                    if (!object.isNull("GPSLongitude"))
                        values.put("GPSLongitude", object.getString("GPSLongitude"));

                    if (!object.isNull("OwnerHoldsKey"))
                        values.put("OwnerHoldsKey", object.getBoolean("OwnerHoldsKey"));
                    if (!object.isNull("OperationHours"))
                        values.put("OperationHours", object.getString("OperationHours"));
                    values.put("AlarmPresent", object.getBoolean("AlarmPresent"));
                    if (!object.isNull("AlarmCode"))
                        values.put("AlarmCode", object.getString("AlarmCode"));
                    if (!object.isNull("Asbestos"))
                        values.put("Asbestos", object.getBoolean("Asbestos"));
                    Database.getInstance().building().createFromContent(values);
                    // After the row is recreated, a photo already on disk is linked to it with the
                    // server CRC, and a photo not yet on disk is downloaded. This covers files
                    // fetched in the first pass or in earlier syncs; building 42 maps to
                    // photo/building42.jpg here and in downloadBuildingPhoto.
                    if (object.getBoolean("HasPhoto") && downloadPhoto) {
                        if (!downloadPhotoViaWifi || downloadPhotoViaWifi && haveWiFiConnection) {
                            File dirSubPhoto = new File(ApplicationLibrary.getInstance().getExternalStorage().getPath() + "/" + "photo");
                            File photo = new File(dirSubPhoto, String.format("building%d.jpg", buildingId));
                            if (!photo.exists()) {
                                downloadBuildingPhoto(buildingId, object.getInt("PhotoCRC"));
                            } else {
                                Database.getInstance().building().addPicture(buildingId, photo.getAbsolutePath(), object.getInt("PhotoCRC"));
                            }
                        }
                    }
                    progress++;
                    sendProgress(handler, 1, progress);
                }
                if (isCancelled()) {
                    setMessage(handler, "Sync building cancelled");
                } else {
                    setMessage(handler, "Sync building completed");
                }
                return true;
            } else {
                setErrorMessage(handler, "Sync building failed");
            }
        } catch (Exception e) {
            // Exceptions here are only logged, not sent to the handler, and the false return makes
            // execute skip the document download.
            Log.w(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Creates the photo folder if needed and saves the image for the building. The path and CRC
     * are recorded only when getBuildingPhoto reports success, and the stored CRC is what the
     * first pass of downloadBuilding compares against on the next sync.
     */
    private void downloadBuildingPhoto(int buildingId, int photocrc) {
        File dirPhoto = new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo");
        if (!dirPhoto.exists()) {
            dirPhoto.mkdirs();
        }
        WebService webservice = new WebService();
        File photo = new File(dirPhoto, String.format("building%d.jpg", buildingId));
        if (webservice.getBuildingPhoto(buildingId, photo)) {
            Database.getInstance().building().addPicture(buildingId, photo.getAbsolutePath(), photocrc);
        }
    }

    /**
     * Clears the building document table, then stores a row for each listed document pointing at a
     * file named from its DocumentID. The file is fetched only when it is not already on disk.
     */
    private boolean downloadBuildingDocument(Handler handler) {
        sendMessage(handler, "Sync building document");
        try {
            File dirDocument = new File(ApplicationLibrary.getInstance().getExternalStorage(), "document");
            if (!dirDocument.exists()) {
                dirDocument.mkdirs();
            }
            WebService webservice = new WebService();
            int defaultSiteID = Database.getInstance().setting().getInt("DefaultSiteID", 0);
            String result = webservice.listBuildingDocumentBySite(defaultSiteID);
            if (result != "") {
                JSONArray array = new JSONArray(result);
                // The clear runs before the loop, so a cancel or exception mid-loop leaves only
                // the documents processed so far.
                Database.getInstance().siteBuildingDocument().clearAll();
                sendProgress(handler, 0, array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        break;
                    JSONObject object = array.getJSONObject(i);
                    int buildingId = object.getInt("BuildingID");
                    int documentId = object.getInt("DocumentID");
                    String documentName = object.getString("DocumentName");
                    String extension = MainLibrary.getFileExtension(documentName);
                    // The file name joins the DocumentID with the extension taken from
                    // DocumentName, so document 7 lands in document_7 followed by that extension.
                    // A later sync reuses the file found under this name.
                    File document = new File(dirDocument, String.format("document_%d%s", documentId, extension));
                    if (!document.exists()) {
                        webservice.getDocument(documentId, document);
                    }
                    Database.getInstance().siteBuildingDocument().create(buildingId, documentName, document.getPath());
                    sendProgress(handler, 1, i + 1);
                }
                if (isCancelled()) {
                    setMessage(handler, "Sync building document cancelled");
                } else {
                    setMessage(handler, "Sync building document completed");
                }
                return true;
            } else {
                setErrorMessage(handler, "Sync building document failed");
            }
        } catch (Exception e) {
            setMessage(handler, e.getMessage());
        }
        return false;
    }
}
