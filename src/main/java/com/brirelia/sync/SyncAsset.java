/*
 * Synchronises assets between the local database and the server, in one pass driven by execute.
 * Local asset records flagged for upload go first, with their photos, attribute values and
 * readings, and pending asset comments go up through SyncAssetComment. Only when both uploads
 * succeed and canDownlad returns true does it pull the site's asset list, then asset readings,
 * then reading values. Each of these three downloads fetches XML through WebAPI, empties the
 * matching table and refills it with one compiled statement inside a database batch, reporting
 * progress through the Handler. A single asset fetched as JSON goes through processResult, which
 * inserts or updates the row and then refreshes its attributes and, depending on settings, its
 * photo.
 */
package com.brirelia.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.WebAPI;
import com.brirelia.WebService;
import com.brirelia.database.AssetPhoto;
import com.brirelia.database.Database;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs as a SyncTask; cancellation, messages and progress all go through the inherited
 * isCancelled, sendMessage, setMessage, setErrorMessage and sendProgress.
 */
public class SyncAsset extends SyncTask {

	/**
	 * Constructor
	 */
	public SyncAsset() {
		super("Sync asset");
	}

	@Override
	public boolean execute(Handler handler) {
		// Steps run in a fixed order: upload assets, upload comments, then download assets,
		// readings and reading values.
		boolean isOK;

		// upload new asset and update asset & remove completed upload record
		isOK = uploadAsset(handler);
		
		// upload asset comment record
		SyncAssetComment syncAssetComment = new SyncAssetComment();
		// Download is switched off, so this SyncAssetComment only pushes local comments. Its
		// result is kept apart from isOK, so a comment failure on its own also blocks the
		// downloads below.
		syncAssetComment.setDownload(false);
		boolean isCommentOK = syncAssetComment.execute(handler);

		// download asset
		if (isOK && isCommentOK && canDownlad()) {
			// Reached only when both uploads succeeded and canDownlad allows it. downloadAsset
			// calls clearAll on the asset table before refilling it, so with this order the table
			// is cleared only after an upload pass that reported no failure.
			isOK = downloadAsset(handler);

			// download asset reading
			if (isOK && !this.isCancelled()) {
				// Readings are fetched only after a successful, uncancelled asset download, and
				// reading values only after readings succeed. A false from any step becomes the
				// method's result.
				isOK = downloadAssetReading(handler) && isOK;
				if (isOK)
					isOK = downloadAssetReadingValue(handler);
			}
		}

		// Returns false if any upload or download step failed. A cancelled run can still return
		// true, because the downloads report success when they stop early.
		return isOK;
	}
	
	/**
	 * Download single asset
	 * @param assetID
	 */
	public void downloadSingleAsset(Handler handler, int assetID) {
		// Fetches one asset as JSON by its server ID, and nothing happens when getAsset returns
		// null. Unparsable JSON is logged and passed on as null, which processResult ignores.
		// Passing false stops processResult from sending a progress step.
		WebService webService = new WebService();
		
		String json = webService.getAsset(assetID);
		if (json != null) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException ex) {
				Log.w("DEBUG", ex.getMessage());
			}			
			processResult(handler, jsonObj, false);
		}
	}
	
	/**
	 * Upload asset result from asset form
	 */
	private boolean uploadAsset(Handler handler) {
		// isOK starts true, so a null cursor or an empty upload set counts as success.
		boolean isOK = true;
		Cursor cursor = Database.getInstance().asset().getUploadRecord();
		if (cursor == null)
			return isOK;
		
		WebService webService = new WebService();

		int recordID = 0;
		int count = 0;
		int assetID = 0;
		
		AssetPhoto assetPhotoAdapter;
		Cursor photoCursor;
		
		String filePath;
		File file;
		String remoteFileName;

		sendMessage(handler, "Upload asset");
		cursor.moveToFirst();
		// The total row count is sent with 0 as the progress range before the loop; each processed
		// record then sends the running count with 1.
		sendProgress(handler, 0, cursor.getCount());
		// Cancellation is checked once per record, so a record that has started is finished,
		// including all its photos, before the loop stops. The remaining rows are not touched.
		while (!cursor.isAfterLast() && !this.isCancelled()) {
			recordID = cursor.getInt(cursor.getColumnIndex("_id"));
			
			String assetName = cursor.getString(cursor.getColumnIndex("AssetName"));
			
			// createAsset takes the local _id and returns a server asset ID; the else branch
			// treats 0 as a failed upload.
			assetID = webService.createAsset(recordID);
			if (assetID != 0) {
				// Runs before uploadAttribute, which sends the AssetID column of each attribute
				// row to the server.
				Database.getInstance().assetfield().updatAssetID(recordID, assetID);
				
				// upload file
				assetPhotoAdapter = Database.getInstance().assetphoto();
				photoCursor = assetPhotoAdapter.getByAsset(recordID);
				if (photoCursor != null) {
					photoCursor.moveToFirst();
					while (!photoCursor.isAfterLast()) {
						filePath = photoCursor.getString(photoCursor.getColumnIndex("PicturePath"));
						file = new File(filePath);
						// The remote name puts the server ID in front of the local file name. For
						// example, asset 57 with a file named IMG_1.jpg gives Asset57-IMG_1.jpg.
						remoteFileName = String.format("Asset%d-%s", assetID, file.getName());
						// A failed photo does not stop the loop: the remaining photos are still
						// tried, but isOK turns false.
						if (!webService.uploadAssetDocument(assetID, filePath, remoteFileName)) {
							this.setErrorMessage(handler, String.format("Error uploading photo %s for asset %d", file.getName(), assetID));
							isOK = false;
						}

						photoCursor.moveToNext();
					}
					photoCursor.close();
				}
				
				// Attribute and reading upload, and clearing the upload flag with
				// setUpload(recordID, 0), happen only while isOK is true. A record whose photo
				// failed is therefore left flagged.
				if (isOK) {
					// upload asset attribute & reading
					uploadAttribute(recordID);
					// uploadReading receives the server ID, whereas uploadAttribute receives the
					// local record ID.
					uploadReading(assetID);
					Database.getInstance().asset().setUpload(recordID, 0);
				}
				
				this.setMessage(handler, String.format("Asset %d uploaded successfully", assetID));
			} else {
				// On failure, the record's AssetID column picks the message: non-zero names the
				// existing asset, and zero names the new asset by its AssetName.
				assetID = cursor.getInt(cursor.getColumnIndex("AssetID"));
				if (assetID != 0) 
					this.setErrorMessage(handler, String.format("Asset %d failed to upload", assetID));
				else
					this.setErrorMessage(handler, String.format("New asset (%s) failed to upload", assetName));
				
				isOK = false;
			}
			
			count ++;
			sendProgress(handler, 1, count);
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return isOK;
	}

	/**
	 * Upload asset attribute from asset form
	 */
	private void uploadAttribute(int recordID) {
		// Sends every attribute row of the given local record to the server, one call per row. The
		// result of updateAssetAttribute is not checked, and the rows are left in place.
		Cursor cursor = Database.getInstance().assetfield().getByAssetID(recordID);
		if (cursor == null)
			return ;
		
		WebService webService = new WebService();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			webService.updateAssetAttribute(cursor.getInt(cursor.getColumnIndex("AssetID")), 
					cursor.getInt(cursor.getColumnIndex("AssetTypeFieldID")), 
					cursor.getString(cursor.getColumnIndex("Value")));
			
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Upload reading from asset form
	 */
	private void uploadReading(int assetID) {
		// Pending reading rows are split on AssetReadingValueID. NULL means a new value, added
		// under its AssetReadingID; otherwise the existing value is updated by that ID. A row is
		// deleted locally only after its server call succeeds, so failed rows remain in the table.
		Cursor cursor = Database.getInstance().assetreadingvalue().getByAssetID(assetID);
		if (cursor == null)
			return ;
		
		WebService webService = new WebService();

		long recordID = 0;
		int assetReadingID = 0;
		double readingValue = 0.0f;
		java.util.Date readingDate = null;
		boolean isOK = false;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.isNull(cursor.getColumnIndex("AssetReadingValueID"))) {
				assetReadingID = cursor.getInt(cursor.getColumnIndex("AssetReadingID"));
				readingDate = MainLibrary.convertDateWithTimeZone(cursor.getString(cursor.getColumnIndex("ReadingDate")));
				readingValue = cursor.getDouble(cursor.getColumnIndex("ReadingValue"));
				
				isOK = webService.addAssetReading(assetReadingID, readingDate, readingValue);
				if (isOK) {
					recordID = cursor.getLong(cursor.getColumnIndex("_id"));
					Database.getInstance().assetreadingvalue().delete(recordID);
				}
			} else {
				assetReadingID = cursor.getInt(cursor.getColumnIndex("AssetReadingValueID"));
				readingDate = MainLibrary.convertDateWithTimeZone(cursor.getString(cursor.getColumnIndex("ReadingDate")));
				readingValue = cursor.getDouble(cursor.getColumnIndex("ReadingValue"));
				
				isOK = webService.updateAssetReading(assetReadingID, readingDate, readingValue);
				if (isOK) {
					recordID = cursor.getLong(cursor.getColumnIndex("_id"));
					Database.getInstance().assetreadingvalue().delete(recordID);	
				}
			}
			
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Download asset form
	 */
	private boolean processResult(Handler handler, JSONObject jsonObject, boolean setProgress) {
		// A null object, for example from unparsable JSON, is skipped. The method returns true on
		// every path, and a JSONException is only logged.
		if (jsonObject != null) {
			try {
				ContentValues values = new ContentValues();
				
				// AssetID, AssetName and Scheduled are read without an isNull check. If one is
				// missing, getInt, getString or getBoolean throws JSONException, and the record is
				// dropped before any database write.
				values.put("AssetID", jsonObject.getInt("AssetID"));
				// Optional fields are added only when present and not JSON null. Absent ones are
				// left out of values entirely rather than put as NULL.
				if (!jsonObject.isNull("AssetNo")) {
					values.put("AssetNo", jsonObject.getString("AssetNo"));
				}
				values.put("AssetName", jsonObject.getString("AssetName"));
				if (!jsonObject.isNull("Quantity")) {
					values.put("Quantity", jsonObject.getInt("Quantity"));
				}
				
				if (!jsonObject.isNull("AssetSystemID")) {
					values.put("AssetSystemID", jsonObject.getInt("AssetSystemID"));
				}
				if (!jsonObject.isNull("AssetTypeID")) {
					values.put("AssetTypeID", jsonObject.getInt("AssetTypeID"));
				}
				if (!jsonObject.isNull("AssetConditionID")) {
					// The JSON key AssetConditionID is stored under the column AssetConidtionID,
					// the same column the bulk insert in parseAssets fills.
					values.put("AssetConidtionID", jsonObject.getInt("AssetConditionID"));
				}

				if (!jsonObject.isNull("SiteID")) {
					values.put("SiteID", jsonObject.getInt("SiteID"));
				}
				if (!jsonObject.isNull("SiteBuildingID")) {
					values.put("SiteBuildingID", jsonObject.getInt("SiteBuildingID"));
				}
				if (!jsonObject.isNull("SiteBuildingLevelID")) {
					values.put("SiteBuildingLevelID", jsonObject.getInt("SiteBuildingLevelID"));
				}
				if (!jsonObject.isNull("SiteBuildingLevelRoomID")) {
					values.put("SiteBuildingLevelRoomID", jsonObject.getInt("SiteBuildingLevelRoomID"));
				}
				
				if (!jsonObject.isNull("Location")) {
					values.put("Location", jsonObject.getString("Location"));
				}
				if (!jsonObject.isNull("RegistrationNo")) {
					values.put("RegistrationNo", jsonObject.getString("RegistrationNo"));
				}
				if (!jsonObject.isNull("Rating")) {
					values.put("Rating", jsonObject.getString("Rating"));
				}
				if (!jsonObject.isNull("SerialNumber")) {
					values.put("SerialNumber", jsonObject.getString("SerialNumber"));
				}
				if (!jsonObject.isNull("ModelNumber")) {
					values.put("ModelNumber", jsonObject.getString("ModelNumber"));
				}
				if (!jsonObject.isNull("AssetSize")) {
					values.put("AssetSize", jsonObject.getString("AssetSize"));
				}
				if (!jsonObject.isNull("Barcode")) {
					values.put("Barcode", jsonObject.getString("Barcode"));
				}
				if (!jsonObject.isNull("ExpectedLifeYears")) {
					values.put("ExpectedLifeYears", jsonObject.getInt("ExpectedLifeYears"));
				}
				if (!jsonObject.isNull("InstallationDate")) {
					// Dates go through MainLibrary.convertAPIDate before storage, as they do in
					// parseAssets.
					values.put("InstallationDate", MainLibrary.convertAPIDate(jsonObject.getString("InstallationDate")));
				}
				if (!jsonObject.isNull("ReplacementPrice")) {
					values.put("ReplacementPrice", jsonObject.getDouble("ReplacementPrice"));
				}
				if (!jsonObject.isNull("ObsoleteDate")) {
					values.put("ObsoleteDate", MainLibrary.convertAPIDate(jsonObject.getString("ObsoleteDate")));
				}
				if (!jsonObject.isNull("ManufacturerCompanyID")) {
					// The manufacturer arrives as a string ID, and the ManufacturerCompanyID
					// column receives the company name looked up locally from that ID.
					int companyID = Integer.parseInt(jsonObject.getString("ManufacturerCompanyID"));
					values.put("ManufacturerCompanyID", Database.getInstance().company().getCompanyName(companyID));
				}
				values.put("Scheduled", jsonObject.getBoolean("Scheduled") ? 1 : 0);
				
				// getPrimaryID maps the server AssetID to the local _id. A result of 0 means there
				// is no local row yet, so one is created; otherwise that row is updated in place.
				long recordID = Database.getInstance().asset().getPrimaryID(jsonObject.getInt("AssetID"));
				if (recordID == 0) {
					recordID = Database.getInstance().asset().createAsset(values);
				}
				else {
					Database.getInstance().asset().updateAsset(recordID, values);
				}
				
				// Attributes are refreshed after the row exists so that the local _id is known;
				// downloadAttribute writes it into each attribute row.
				downloadAttribute((int)recordID, jsonObject.getInt("AssetID"));

				// download photo
				boolean downloadPhotoViaWifi = Database.getInstance().setting().getBoolean("DownloadPhotoViaWifi", false);
				boolean downloadPhoto = Database.getInstance().setting().getBoolean("DownloadPhoto", false);				
				// A photo downloads when DownloadPhoto is on and either DownloadPhotoViaWifi is
				// off or Wi-Fi is connected. With DownloadPhoto on, ViaWifi on and no Wi-Fi,
				// nothing is fetched. Unlike parseAssets, this path makes no HasPhoto check.
				if (downloadPhoto && (!downloadPhotoViaWifi || (downloadPhotoViaWifi && ApplicationLibrary.getInstance().haveWiFiConnection()))) 
					downloadAssetPhoto((int)recordID, jsonObject.getInt("AssetID"));				
				
				if (setProgress)
					sendProgress(handler, 1, 1);
				
			} catch (JSONException ex) {
				Log.w("DEBUG", ex.getMessage());
			}
		}
		return true;
	}

	/**
	 * Download asset
	 */
	private boolean downloadAsset(Handler handler) {
		int count = 0;
		sendMessage(handler, "Download asset");
		WebAPI webAPI = new WebAPI();
		try {
			int siteID = Database.getInstance().setting().getInt("DefaultSiteID", 0);
			// The site comes from the DefaultSiteID setting, so a value of 3 requests
			// asset/site/3. With the setting absent, site 0 is requested.
			String urlData = String.format("asset/site/%d", siteID);
			// The table is cleared only after a successful response. A failed request leaves the
			// local assets untouched and still returns true.
			if (webAPI.get(urlData, "application/xml") && webAPI.getResponse() != null) {
				// clear asset table
				Database.getInstance().asset().clearAll();

				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(webAPI.getResponse(), null);
				// nextTag moves to the root element, and the loop then visits the start tags below
				// it. count must appear before Lists for the progress range to be right, because
				// parseAssets receives whatever count holds at that moment, which is 0 if count
				// has not been read yet.
				parser.nextTag();
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					if (this.isCancelled())
						break;
					
					if (parser.getEventType() != XmlPullParser.START_TAG)
						continue;
					String name = parser.getName();

					if (name.equalsIgnoreCase("count")) {
						count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
					} else if (name.equalsIgnoreCase("Lists")) {
						parseAssets(parser, count, handler);
					} else {
						MainLibrary.skip(parser);
					}
				}
				
				// A cancelled download still returns true; only an exception makes it return
				// false.
				if (this.isCancelled())
					setMessage(handler, "Download asset cancelled");
				else
					setMessage(handler, "Download asset completed");
			}
		} catch (Exception ex) {
			// Any exception, whether from parsing, number conversion or the database, is logged
			// and makes the download report failure.
			Log.w("DEBUG", ex.getMessage());
			return false;
		} finally {
			// The connection is closed on every path, the exception path included.
			webAPI.close();
		}
		return true;
	}

	/**
	 * Parsing asset list
	 */
	private void parseAssets(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
		int progress;
		// require matches the name case-sensitively, so the element must be exactly Lists even
		// though downloadAsset matched it ignoring case; any other spelling throws
		// XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, "Lists");

		// The photo settings and the Wi-Fi state are read once for the whole list, so a change of
		// connection during the parse is not noticed.
		boolean downloadPhotoViaWifi = Database.getInstance().setting().getBoolean("DownloadPhotoViaWifi", false);
		boolean haveWiFiConnection = ApplicationLibrary.getInstance().haveWiFiConnection();
		boolean downloadPhoto = Database.getInstance().setting().getBoolean("DownloadPhoto", false);
		sendProgress(handler, 0, count);
		
		Database.getInstance().startBatch();
		// One compiled statement is reused for every asset. Its 26 placeholders follow the column
		// order in the SQL, and every bind index below must match that order.
		SQLiteStatement sqlStatement = Database.getInstance().compile("Insert or replace into Asset (_id, AssetID, AssetNo, AssetName, Quantity, AssetSystemID, AssetTypeID, AssetConidtionID, SiteID, SiteBuildingID, " +
				"SiteBuildingLevelID, SiteBuildingLevelRoomID, Location, ManufacturerCompanyID, Barcode, RegistrationNo, Rating, SerialNumber, ModelNumber, AssetSize, " +
				"InstallationDate, ExpectedLifeYears, ReplacementPrice, ObsoleteDate, Scheduled, RecordVersion) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");		
		try {
			progress = 0;
			long recordID = 0;
			long assetID = 0;
			boolean hasPhoto = false;
			
			while (parser.next() != XmlPullParser.END_TAG) {
				// Cancellation is checked once per asset, and the rows already inserted stay in
				// the table.
				if (this.isCancelled())
					break;				
				
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				String name = parser.getName();
				
				if (name.equalsIgnoreCase("Asset")) {
					parser.require(XmlPullParser.START_TAG, null, "Asset");
					
					recordID = 0;
					assetID = 0;
				    hasPhoto = false;
				    
					// clearBindings resets every placeholder to NULL, so a field missing from this
					// asset is stored as NULL instead of keeping the previous asset's value.
					sqlStatement.clearBindings();
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG)
							continue;

						name = parser.getName();
						
						if (name.equalsIgnoreCase("AssetID")) {
							String elementData = MainLibrary.getElementData(parser, "AssetID", "");
							if (elementData != "") {
								assetID = Long.valueOf(elementData);
								sqlStatement.bindLong(2, assetID);
								
								// When the asset already has a local row, its _id is bound, so
								// INSERT OR REPLACE overwrites that row; otherwise _id stays
								// unbound.
								recordID = Database.getInstance().asset().getPrimaryID(assetID);
								if (recordID != 0) 
									sqlStatement.bindLong(1, recordID);
							}
						} else if (name.equalsIgnoreCase("AssetNo")) {
							sqlStatement.bindString(3, MainLibrary.getElementData(parser, "AssetNo", ""));
						} else if (name.equalsIgnoreCase("AssetName")) {
							sqlStatement.bindString(4, MainLibrary.getElementData(parser, "AssetName", ""));
						} else if (name.equalsIgnoreCase("Quantity")) {
							String elementData = MainLibrary.getElementData(parser, "Quantity", "");
							if (elementData != "") {
								sqlStatement.bindLong(5, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("AssetSystemID")) {
							String elementData = MainLibrary.getElementData(parser, "AssetSystemID", "");
							if (elementData != "") {
								sqlStatement.bindLong(6, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("AssetTypeID")) {
							String elementData = MainLibrary.getElementData(parser, "AssetTypeID", "");
							if (elementData != "") {
								sqlStatement.bindLong(7, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("AssetConditionID")) {
							String elementData = MainLibrary.getElementData(parser, "AssetConditionID", "");
							if (elementData != "") {
								sqlStatement.bindLong(8, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("SiteID")) {
							String elementData = MainLibrary.getElementData(parser, "SiteID", "");
							if (elementData != "") {
								sqlStatement.bindLong(9, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("SiteBuildingID")) {
							String elementData = MainLibrary.getElementData(parser, "SiteBuildingID", "");
							if (elementData != "") {
								sqlStatement.bindLong(10, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("SiteBuildingLevelID")) {
							String elementData = MainLibrary.getElementData(parser, "SiteBuildingLevelID", "");
							if (elementData != "") {
								sqlStatement.bindLong(11, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("SiteBuildingLevelRoomID")) {
							String elementData = MainLibrary.getElementData(parser, "SiteBuildingLevelRoomID", "");
							if (elementData != "") {
								sqlStatement.bindLong(12, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("Location")) {
							sqlStatement.bindString(13, MainLibrary.getElementData(parser, "Location", ""));
						} else if (name.equalsIgnoreCase("ManufacturerCompanyID")) {
							String elementData = MainLibrary.getElementData(parser, "ManufacturerCompanyID", "");
							if (elementData != "") {
								// As in processResult, the ManufacturerCompanyID column receives
								// the company name looked up from the ID.
								sqlStatement.bindString(14, Database.getInstance().company().getCompanyName(Integer.valueOf(elementData)));
							}
						} else if (name.equalsIgnoreCase("Barcode")) {
							sqlStatement.bindString(15, MainLibrary.getElementData(parser, "Barcode", ""));
						} else if (name.equalsIgnoreCase("RegistrationNo")) {
							sqlStatement.bindString(16, MainLibrary.getElementData(parser, "RegistrationNo", ""));
						} else if (name.equalsIgnoreCase("Rating")) {
							sqlStatement.bindString(17, MainLibrary.getElementData(parser, "Rating", ""));
						} else if (name.equalsIgnoreCase("SerialNumber")) {
							sqlStatement.bindString(18, MainLibrary.getElementData(parser, "SerialNumber", ""));
						} else if (name.equalsIgnoreCase("ModelNumber")) {
							sqlStatement.bindString(19, MainLibrary.getElementData(parser, "ModelNumber", ""));
						} else if (name.equalsIgnoreCase("AssetSize")) {
							sqlStatement.bindString(20, MainLibrary.getElementData(parser, "AssetSize", ""));
						} else if (name.equalsIgnoreCase("InstallationDate")) {
							String elementData = MainLibrary.getElementData(parser, "InstallationDate", "");
							if (elementData != "") {
								sqlStatement.bindString(21, MainLibrary.convertAPIDate(elementData));
							}
						} else if (name.equalsIgnoreCase("ExpectedLifeYears")) {
							String elementData = MainLibrary.getElementData(parser, "ExpectedLifeYears", "");
							if (elementData != "") {
								sqlStatement.bindLong(22, Long.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("ReplacementPrice")) {
							String elementData = MainLibrary.getElementData(parser, "ReplacementPrice", "");
							if (elementData != "") {
								sqlStatement.bindDouble(23, Double.valueOf(elementData));
							}
						} else if (name.equalsIgnoreCase("ObsoleteDate")) {
							String elementData = MainLibrary.getElementData(parser, "ObsoleteDate", "");
							if (elementData != "") {
								sqlStatement.bindString(24, MainLibrary.convertAPIDate(elementData));
							}
						} else if (name.equalsIgnoreCase("Scheduled")) {
							String elementData = MainLibrary.getElementData(parser, "Scheduled", "");
							if (elementData != "") {
								// Scheduled binds 1 only for TRUE in any letter case; any other
								// text binds 0.
								if (elementData.equalsIgnoreCase("TRUE"))
									sqlStatement.bindLong(25, 1);
								else
									sqlStatement.bindLong(25, 0);
							}
							else
								sqlStatement.bindLong(25, 0);
						} else if (name.equalsIgnoreCase("HasPhoto")) {
							String elementData = MainLibrary.getElementData(parser, "HasPhoto", "");
							// HasPhoto is not stored; it only decides whether a photo is fetched
							// after the insert.
							hasPhoto = elementData != "" && elementData.equalsIgnoreCase("TRUE");
						} else if (name.equalsIgnoreCase("RecordVersion")) {
							String elementData = MainLibrary.getElementData(parser, "RecordVersion", "");
							if (elementData != "") {
								sqlStatement.bindLong(26, Long.valueOf(elementData));
							}
						} else {
							MainLibrary.skip(parser);
						}
					}
					
					sqlStatement.execute();

					// download photo
					if (hasPhoto && downloadPhoto && (!downloadPhotoViaWifi || (downloadPhotoViaWifi && haveWiFiConnection))) {
						// The local _id is looked up again after the insert, because a new row had
						// no _id before it. Asset 57 then saves its photo as asset57.jpg.
						recordID = Database.getInstance().asset().getPrimaryID(assetID);
						downloadAssetPhoto((int)recordID, (int)assetID);
					}

					progress ++;
					sendProgress(handler, 1, progress);
				} else {
					MainLibrary.skip(parser);
				}
			}
		} finally {
			// The statement and the batch are closed in finally, so a parse error or a
			// cancellation still ends the batch.
			sqlStatement.close();
			Database.getInstance().endBatch();
		}
	}
	
	/**
	 * Download photo
	 */
	private void downloadAssetPhoto(int recordID, int assetID) {
		InputStream inputStream = null;

		WebAPI webAPI = new WebAPI();
		try {
			// Photos are kept in a photo folder under external storage, created on first use.
			File folder = new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo");
			if (!folder.exists())
				folder.mkdirs();

			// There is one file per asset, asset<ID>.jpg, and FileOutputStream overwrites it on
			// each download.
			File file = new File(folder, String.format("asset%d.jpg", assetID));
			try {
				// The request path uses the server asset ID, for example asset/photo/57.
				if (webAPI.get(String.format("asset/photo/%d", assetID), "application/xml") && webAPI.getResponse() != null) {
					inputStream = webAPI.getResponse();
					byte data[] = new byte[2048];
					int count;

					FileOutputStream outputStream = new FileOutputStream(file);
					BufferedOutputStream output = new BufferedOutputStream(outputStream, 2 * 1024);

					// Copies the stream in 2048-byte chunks until read returns -1 at the end of
					// the stream.
					while ((count = inputStream.read(data, 0, 2048)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					inputStream.close();
					
					// update photo path
					Database.getInstance().asset().setPicturePath(recordID, file.getAbsolutePath());
				}
			} catch (IOException ex) {
				// Errors are logged and swallowed, so the caller is not told that the photo
				// failed.
				Log.w("DEBUG", ex.getMessage());
			} catch (Exception ex) {
				Log.w("DEBUG", ex.getMessage());
			}

		} finally {
			webAPI.close();
		}
	}	

	/**
	 * Download asset attribute
	 */
	private void downloadAttribute(int recordID, int assetID) {
		// Replaces the attribute rows for one asset. Existing rows for the server AssetID are
		// cleared, then each element of the returned JSON array is inserted. If an exception
		// occurs partway, it is logged and the rows inserted before it remain.
		WebService webService = new WebService();

		try {
			String json = webService.getAssetAttribute(assetID);
			if (json != "") {
				Database.getInstance().assetfield().clearByAssetID(assetID);
				JSONArray jsonArray = new JSONArray(json);
				JSONObject jsonObject;
				ContentValues values;
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);

					values = new ContentValues();
					// _id holds the local asset record ID passed in, and every attribute of that
					// asset shares it.
					values.put("_id", recordID);
					values.put("AssetID", jsonObject.getInt("AssetID"));
					values.put("AssetTypeFieldID", jsonObject.getInt("AssetTypeFieldID"));
					if (!jsonObject.isNull("Value")) {
						values.put("Value", jsonObject.getString("Value"));
					}

					Database.getInstance().assetfield().create(values);
				}
			}
		} catch (Exception ex) {
			Log.w("DEBUG", ex.getMessage());
		}
	}


	/**
	 * Download reading setting
	 */
	private boolean downloadAssetReading(Handler handler) {
		int count = 0;
		sendMessage(handler, "Download asset reading");
		try {
			WebAPI webAPI = new WebAPI();
			try {
				// The AssetReading table is cleared only after get succeeds.
				if (webAPI.get("assetreading", "application/xml")) {
					Database.getInstance().assetreading().clearAll();

					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(webAPI.getResponse(), null);
					// As in downloadAsset, count must come before readings for the progress range
					// to be right.
					parser.nextTag();
					while (parser.next() != XmlPullParser.END_DOCUMENT) {
						if (this.isCancelled())
							break;
						
						if (parser.getEventType() != XmlPullParser.START_TAG)
							continue;

						String name = parser.getName();
						if (name.equalsIgnoreCase("count")) {
							count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
						} else if (name.equalsIgnoreCase("readings")) {
							parseReadings(parser, count, handler);
						} else {
							MainLibrary.skip(parser);
						}
					}
					
					if (this.isCancelled())
						setMessage(handler, "Download asset reading cancelled");
					else
						setMessage(handler, "Download asset reading completed");
				}
			} finally {
				webAPI.close();
			}
			// Also returns true when get fails or the run is cancelled; only an exception gives
			// false.
			return true;
		} catch (IOException ex) {
			Log.w("DEBUG", ex.getMessage());
			return false;
		} catch (Exception ex) {
			Log.w("DEBUG", ex.getMessage());
			return false;
		}
	}

	/**
	 * Parsing asset readings
	 */
	private void parseReadings(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
		int progress;
		// require needs the exact name Readings, even though the caller matched readings ignoring
		// case.
		parser.require(XmlPullParser.START_TAG, null, "Readings");

		progress = 0;
		sendProgress(handler, 0, count);
		
		Database.getInstance().startBatch();
		// This is a plain INSERT and the caller cleared the table first. A duplicate _id in the
		// feed makes execute throw SQLiteConstraintException, which ends the download as a
		// failure.
		SQLiteStatement sqlStatement = Database.getInstance().compile("Insert into AssetReading (_id, AssetID, ReadingTypeID) values(?,?,?)");		
		try {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (this.isCancelled())
				break;
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			
			if (name.equalsIgnoreCase("assetreading")) {
				parseAssetReading(sqlStatement, parser);
				progress ++;
				sendProgress(handler, 1, progress);
			} else {
				MainLibrary.skip(parser);
			}
		}
		} finally {
			sqlStatement.close();
			Database.getInstance().endBatch();
		}
	}

	/**
	 * Parsing reading setting
	 */
	private void parseAssetReading(SQLiteStatement sqlStatement, XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "AssetReading");

		// AssetReadingID is bound as the row's _id. After clearBindings, any field missing from
		// this element stays NULL.
		sqlStatement.clearBindings();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equalsIgnoreCase("assetreadingid")) {
				String elementData = MainLibrary.getElementData(parser, "AssetReadingID", "");
				if (elementData != "")
					sqlStatement.bindLong(1, Long.valueOf(elementData));
			}
			else if (name.equalsIgnoreCase("assetid")) {
				String elementData = MainLibrary.getElementData(parser, "AssetID", "");
				if (elementData != "")
					sqlStatement.bindLong(2, Long.valueOf(elementData));	
			}
			else if (name.equalsIgnoreCase("readingtypeid")) {
				String elementData = MainLibrary.getElementData(parser, "ReadingTypeID", "");
				if (elementData != "")
					sqlStatement.bindLong(3, Long.valueOf(elementData));
			}
			else {
				MainLibrary.skip(parser);
			}
		}
		
		sqlStatement.execute();
	}

	/**
	 * Download reading value
	 */
	private boolean downloadAssetReadingValue(Handler handler) {
		int count = 0;
		sendMessage(handler, "Download asset reading value");
		try {
			WebAPI webAPI = new WebAPI();
			try {
				// The AssetReadingValue table is cleared only after a successful get.
				if (webAPI.get("assetreading/readingvalue", "application/xml")) {
					Database.getInstance().assetreadingvalue().clearAll();

					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(webAPI.getResponse(), null);
					parser.nextTag();
					while (parser.next() != XmlPullParser.END_DOCUMENT) {
						if (this.isCancelled())
							break;
						
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String name = parser.getName();

						if (name.equalsIgnoreCase("count")) {
							count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
						}
						else if (name.equalsIgnoreCase("Values")) {
							// count must come before Values for the progress range to be right.
							parseReadingValues(parser, count, handler);
						}
						else {
							MainLibrary.skip(parser);
						}
					}

					if (this.isCancelled())
						setMessage(handler, "Download asset reading value cancelled");
					else
						setMessage(handler, "Download asset reading value completed");
				}
			} finally {
				webAPI.close();
			}
			return true;
		} catch (IOException ex) {
			Log.w("DEBUG", ex.getMessage());
			return false;
		} catch (Exception ex) {
			Log.w("DEBUG", ex.getMessage());
			return false;
		}
	}

	/**
	 * Parsing reading value
	 */
	private void parseReadingValues(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
		int progress;
		parser.require(XmlPullParser.START_TAG, null, "Values");

		progress = 0;
		sendProgress(handler, 0, count);
		
		Database.getInstance().startBatch();
		// Server IDs go into AssetReadingValueID. uploadReading later uses that column to tell an
		// update from a new value, which has NULL there.
		SQLiteStatement sqlStatement = Database.getInstance().compile("Insert into AssetReadingValue (AssetReadingValueID, AssetReadingID, ReadingDate, ReadingValue) values(?,?,?,?)");		
		try {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (this.isCancelled()) 
				break;
				
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			
			if (name.equalsIgnoreCase("assetreadingvalue")) {
				parseAssetReadingValue(sqlStatement, parser);
				progress ++;
				sendProgress(handler, 1, progress);
			} else {
				MainLibrary.skip(parser);
			}
		}
		} finally {
			sqlStatement.close();
			Database.getInstance().endBatch();
		}
	}

	/**
	 * Parsing reading value
	 */
	private void parseAssetReadingValue(SQLiteStatement sqlStatement, XmlPullParser parser) throws XmlPullParserException, IOException {
		// require needs the exact name AssetReadingValue, even though the caller matched it
		// ignoring case.
		parser.require(XmlPullParser.START_TAG, null, "AssetReadingValue");

		sqlStatement.clearBindings();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equalsIgnoreCase("assetreadingvalueid")) {
				String elementData = MainLibrary.getElementData(parser, "AssetReadingValueID", "");
				if (elementData != "")
					sqlStatement.bindLong(1, Long.valueOf(elementData));
			}
			else if (name.equalsIgnoreCase("assetreadingid")) {
				String elementData = MainLibrary.getElementData(parser, "AssetReadingID", "");
				if (elementData != "")
					sqlStatement.bindLong(2, Long.valueOf(elementData));	
			}
			else if (name.equalsIgnoreCase("readingdate")) {
				String elementData = MainLibrary.getElementData(parser, "ReadingDate", "");
				// Reading dates are stored after convertAPIDate, and uploadReading reads them back
				// with convertDateWithTimeZone.
				if (elementData != "")
					sqlStatement.bindString(3, MainLibrary.convertAPIDate(elementData));
			}
			else if (name.equalsIgnoreCase("readingvalue")) {
				String elementData = MainLibrary.getElementData(parser, "ReadingValue", "");
				if (elementData != "")
					sqlStatement.bindDouble(4, Double.valueOf(elementData));
			}
			else {
				MainLibrary.skip(parser);
			}
		}
		
		// Executes once per value element, after all of its fields are bound.
		sqlStatement.execute();
	}
}
