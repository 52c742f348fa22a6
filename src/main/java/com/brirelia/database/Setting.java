/*
 * Stores application settings as key and value text rows in one SQLite table, and reads them back
 * with typed conversions. A Setting instance wraps a database handle passed in by its caller.
 * setSetting writes by first checking whether the key exists and then inserting or updating.
 * getSetting, getInt and getBoolean all read through the same key lookup. Numbers are kept as
 * decimal text and booleans as "1" or "0", so a value written by one typed setter can be read back
 * by the matching typed getter.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Setting {

    //
    // Field names
    //

    public static final String COLUMN_KEY = "SettingName";
    /**
     * These column names are used by getTableCreateScript and by every query and ContentValues
     * here, so renaming one changes the schema and all access together; a table already created
     * under the old name would no longer match.
     */
    public static final String COLUMN_VALUE = "SettingValue";

    //
    // Setting key
    //

    public static final String SETTING_TECHNICIANID = "TechnicianID";
    /**
     * Each constant's string, not its Java name, is what gets stored in SettingName. Renaming a
     * constant is harmless, but changing its string orphans any row already saved under the old
     * key. For example, SETTING_SHOWASSETROOM stores under "ShowAssetLevelRoom" and
     * SETTING_SHOWDEFECTRISKRESIDUAL under "ShowRiskResidual".
     */
    public static final String SETTING_DATABASEVERSION = "DatabaseVersion";
    public static final String SETTING_DELETEDRECORDVERSION = "DeletedRecordVersion";
    public static final String SETTING_COMPANYID = "CompanyID";
    public static final String SETTING_SITEID = "SiteID";
    public static final String SETTING_BUILDINGID = "BuildingID";
    public static final String SETTING_LEVELID = "LevelID";
    public static final String SETTING_ROOMID = "RoomID";
    /**
     * Site.getSyncList reads this key through the literal "DefaultSiteID" rather than this
     * constant, so the two strings must stay equal for the default site to be listed first.
     */
    public static final String SETTING_DEFAULTSITEID = "DefaultSiteID";
    public static final String SETTING_ASSETSYSTEMID = "AssetSystemID";
    public static final String SETTING_ASSETTYPEID = "AssetTypeID";
    public static final String SETTING_ASSETCONDITIONID = "AssetConditionID";
    public static final String SETTING_MANUFACTURER = "Manufacturer";
    public static final String SETTING_BARCODE = "Barcode";
    public static final String SETTING_ORIENTATIONLOCK = "OrientationLock";
    public static final String SETTING_ORIENTATIONTYPE = "OrientationType";

    public static final String SETTING_SAVESITE = "SaveSite";
    public static final String SETTING_SAVEBUILDING = "SaveBuilding";
    public static final String SETTING_SAVELEVEL = "SaveLevel";
    public static final String SETTING_SAVEROOM = "SaveRoom";
    public static final String SETTING_SAVEASSETSYSTEM = "SaveAssetSystem";
    public static final String SETTING_SAVEASSETTYPE = "SaveAssetType";
    public static final String SETTING_SAVEASSETCONDITION = "SaveAssetCondition";
    public static final String SETTING_SAVEMANUFACTURER = "SaveManufacturer";
    public static final String SETTING_SAVELOCATION = "SaveLocation";
    public static final String SETTING_SAVEASSETBARCODE = "SaveAssetBarcode";
    public static final String SETTING_GRIDVISIBLEHEIGHT = "GridVisibleHeight";
    public static final String SETTING_ASSETLOCATION = "AssetLocation";
    public static final String SETTING_SYNCEBYTECHNICIAN = "SyncByTechnician";
    public static final String SETTING_EDITDOWNLOADJOB = "EditDownloadJob";
    public static final String SETTING_ALLOWASSETSPLIT = "AllowAssetSplit";
    public static final String SETTING_SHOWQTYPANELONASSETLIST = "ShowQTYPanelOnAssetList";
    public static final String SETTING_DEFECTREQUIREPHOTO = "DefectRequirePhoto";
    public static final String SETTING_DOWNLOADPHOTO = "DownloadPhoto";
    public static final String SETTING_DOWNLOADPHOTOVIAWIFI ="DownloadPhotoViaWifi";
    public static final String SETTING_IMAGESIZE = "ImageSize";
    public static final String SETTING_DEFAULTMARKUP = "DefaultMarkUp";
    public static final String SETTING_ASSETLOCATIONFILTER = "AssetLocationFilter";
    public static final String SETTING_SYNCDAYS = "SyncDays";
    public static final String SETTING_CAMERAFLASHMODE = "CameraFlashMode";
    public static final String SETTING_DOWNLOADDOCUMENT = "DownloadDocument";
    public static final String SETTING_DOWNLOADDOCUMENTVIAWIFI = "DownloadDocumentViaWifi";
    public static final String SETTING_FILTERASSETTYPE ="FilterAssetType";
    public static final String SETTING_SHOWASSETMENU = "ShowAssetMenu";
    public static final String SETTING_SHOWINVENTORUMENU ="ShowInventoryMenu";
    public static final String SETTING_SHOWSURVEYMENU ="ShowSurveyMenu";
    public static final String SETTING_SHOWUPLOADMENU ="ShowUploadMenu";
    public static final String SETTING_SHOWJOBMENU ="ShowJobMenu";
    public static final String SETTING_SHOWPETTYCASHMENU="ShowPettyCashMenu";

    //
    // Setting text key
    //

    public static final String SETTING_SHOWASSETSITE = "ShowAssetSite";
    /**
     * Keys in this group and the ones below are plain strings like the rest. They are written with
     * setSetting and read with getSetting or getBoolean, and a key never written reads back as the
     * default passed to getInt or getBoolean.
     */
    public static final String SETTING_SHOWASSETTYPE = "ShowAssetType";
    public static final String SETTING_SHOWASSETBUILDING = "ShowAssetBuilding";
    public static final String SETTING_SHOWASSETROOM = "ShowAssetLevelRoom";
    public static final String SETTING_SHOWASSETSYSTEM = "ShowAssetSystem";
    public static final String SETTING_SHOWASSETCONDITION = "ShowAssetCondition";
    public static final String SETTING_SHOWASSETMANUFACTURER = "ShowAssetManufacturer";
    public static final String SETTING_SHOWASSETBARCODE = "ShowAssetBarcode";
    public static final String SETTING_SHOWASSETLOCATION = "ShowAssetLocation";
    public static final String SETTING_SHOWASSETSIZE = "ShowAssetSize";
    public static final String SETTING_SHOWASSETRATING = "ShowAssetRating";
    public static final String SETTING_SHOWASSETMODELNO = "ShowAssetModelNo";
    public static final String SETTING_SHOWASSETSERIALNO = "ShowAssetSerialNo";
    public static final String SETTING_SHOWASSETREGISTRATIONNO = "ShowAssetRegistrationNo";
    public static final String SETTING_SHOWASSETLEVEL = "ShowAssetLevel";
    public static final String SETTING_SHOWASSETNUMBER = "ShowAssetNumber";
    public static final String SETTING_SHOWASSETINSTALLATIONDATE = "ShowAssetInstallationDate";
    public static final String SETTING_SHOWASSETOBSOLETEDATE = "ShowAssetObsoleteDate";
    public static final String SETTING_SHOWASSETREPLACEMENTPRICE = "ShowAssetReplacementPrice";
    public static final String SETTING_SHOWASSETEXPECTEDLIFEYEARS = "ShowAssetExpectedLifeYears";
    public static final String SETTING_SHOWASSETQUANTITY = "ShowAssetQuantity";

    //
    // defect text key
    //

    public static final String SETTING_SHOWDEFECTASSET = "ShowDefectAsset";
    public static final String SETTING_SHOWDEFECTCATEGORY = "ShowDefectCategory";
    public static final String SETTING_SHOWDEFECTCAUSE = "ShowDefectCause";
    public static final String SETTING_SHOWDEFECTCHARGE = "ShowDefectCharge";
    public static final String SETTING_SHOWDEFECTCOMPLETEDATE = "ShowDefectCompletedDate";
    public static final String SETTING_SHOWDEFECTCOST = "ShowDefectCost";
    public static final String SETTING_SHOWDEFECTCOSTITEM = "ShowDefectCostItem";
    public static final String SETTING_SHOWDEFECTHOUR = "ShowDefectHour";
    public static final String SETTING_SHOWDEFECTLEVEL = "ShowDefectLevel";
    public static final String SETTING_SHOWDEFECTPERMIT = "ShowDefectPermit";
    public static final String SETTING_SHOWDEFECTREQUIREDYEAR = "ShowDefectRequiredYear";
    public static final String SETTING_SHOWDEFECTRISK = "ShowDefectRisk";
    public static final String SETTING_SHOWDEFECTRISKRESIDUAL = "ShowRiskResidual";
    public static final String SETTING_SHOWDEFECTROOM = "ShowDefectRoom";
    public static final String SETTING_SHOWDEFECTSIZE = "ShowDefectSize";

    //
    // job text key
    //

    public static final String SETTING_SHOWJOBCLIENT = "ShowJobClient";
    public static final String SETTING_SHOWJOBSITE = "ShowJobSite";
    public static final String SETTING_SHOWJOBBUILDING = "ShowJobBuilding";
    public static final String SETTING_SHOWJOBLEVEL = "ShowJobLevel";
    public static final String SETTING_SHOWJOBROOM = "ShowJobRoom";
    public static final String SETTING_SHOWJOBLOCATION = "ShowJobLocation";
    public static final String SETTING_SHOWJOBFUNCTION = "ShowJobFunction";
    public static final String SETTING_SHOWJOBTYPE = "ShowJobType";
    public static final String SETTING_SHOWJOBPRIORITY = "ShowJobPriority";
    public static final String SETTING_SHOWJOBCALLERNAME = "ShowJobCallerName";
    public static final String SETTING_SHOWJOBCALLERPHONE = "ShowJobCallerPhone";
    public static final String SETTING_SHOWJOBDESC = "ShowJobDesc";
    public static final String SETTING_SHOWJOBRECEIVEDDATE = "ShowJobReceivedDate";
    public static final String SETTING_SHOWJOBSTARTDATE = "ShowJobStartDate";
    public static final String SETTING_SHOWJOBCOMPLETED = "ShowJobCompleted";
    public static final String SETTING_SHOWJOBTECHNICIAN = "ShowJobTechnician";
    public static final String SETTING_SHOWJOBCONTROLLEDBY = "ShowJobControlledBy";
    public static final String SETTING_SHOWJOBPAYMENTTYPE = "ShowJobPaymentType";
    public static final String SETTING_SHOWJOBREQUIREDHOURS = "ShowJobRequiredHours";
    public static final String SETTING_SHOWJOBSERVICETYPE = "ShowJobServiceType";
    public static final String SETTING_SHOWLOCATIONONJOBLIST = "ShowLocationOnJobList";
    public static final String SETTING_SHOWJOBWORKDONE = "ShowJobWorkDone";
    public static final String SETTING_SHOWJOBREQUIREDDATE = "ShowJobRequiredDate";
    public static final String SETTING_SHOWJOBISSUEDTOCOMPANY = "ShowJobIssuedToCompany";
    public static final String SETTING_SHOWJOBPURCHASECONTRACT = "ShowJobPurchaseContract";
    public static final String SETTING_SHOWJOBRESPONSEREQUIRED = "ShowJobResponseRequired";
    public static final String SETTING_SHOWJOBRESPONSERECEIVED = "ShowJobResponseReceived";
    public static final String SETTING_SHOWJOBESTIMATEDCOST = "ShowJobEstimatedCost";
    public static final String SETTING_SHOWJOBATTRIBUTETAB = "ShowJobAttributeTab";
    public static final String SETTING_SHOWJOBCOMMENTTAB = "ShowJobCommentTab";
    public static final String SETTING_SHOWJOBDOCUMENTTAB = "ShowJobDocumentTab";
    public static final String SETTING_SHOWJOBINVENTORYTAB = "ShowJobInventoryTab";
    public static final String SETTING_SHOWJOBLABOURTAB = "ShowJobLabourTab";
    public static final String SETTING_SHOWJOBPETTYCASHTAB = "ShowJobPettyCashTab";

    //
    // Database
    //

    public static final String TABLE_NAME = "Setting";

    /**
     * Database handle supplied through the constructor and used for every query. This class
     * neither opens nor closes it, so it must stay open for as long as the Setting object is used.
     */
    private SQLiteDatabase mDB;

    public Setting(SQLiteDatabase db) {
        mDB = db;
    }

    /**
     * Builds the DDL for the settings table, which yields "create table Setting (SettingName
     * varchar(50) primary key not null, SettingValue text null);" with a line break after each
     * clause. The primary key keeps each key unique, so setSetting can treat a non-empty lookup as
     * exactly one existing row.
     */
    public static String getTableCreateScript() {
        String script = "";
        script += String.format("create table %s (\n", TABLE_NAME);
        script += String.format("%s varchar(50) primary key not null,\n", COLUMN_KEY);
        script += String.format("%s text null\n", COLUMN_VALUE);
        script += ");";

        return script;
    }

    /**
     * Upserts one key: it queries for the key, then inserts when no row exists and updates
     * otherwise. The check must come first because the key column is the primary key, so inserting
     * an existing key fails and insert returns -1. Returns true when the insert yields a row id or
     * the update changes at least one row.
     */
    public boolean setSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);

        // The key is bound as a selection argument, so keys containing quotes or other SQL
        // characters are matched literally.
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_KEY + "=?", new String[]{key}, null, null, null, null);
        boolean isEmpty = true;
        // A null cursor is handled the same as no matching row, and leads to an insert.
        if (cursor != null) {
            isEmpty = (cursor.getCount() <= 0);
            cursor.close();
        }

        if (isEmpty)
            return mDB.insert(TABLE_NAME, null, values) != -1;
        else
            return mDB.update(TABLE_NAME, values, COLUMN_KEY + "=?", new String[]{key}) > 0;
    }

    /**
     * Stores the number as decimal text, so 42 becomes "42". getInt can parse it back only if it
     * fits in an int; a value such as 3000000000 is stored, but getInt then returns 0.
     */
    public boolean setSetting(String key, long value) {
        return setSetting(key, Long.toString(value));
    }

    /**
     * Maps true to 1 and false to 0 and stores them through the long overload. The row therefore
     * holds "1" or "0", the only forms getBoolean reads as intended.
     */
    public boolean setSetting(String key, boolean value) {
        return setSetting(key, value ? 1 : 0);
    }

    /**
     * Returns the stored text for key, or an empty string when no row matches or the cursor is
     * null. Because the key is the primary key, at most one row matches, so reading the first row
     * is enough. A SQL NULL value comes back from cursor.getString, and getInt handles that null
     * as well as the empty string.
     */
    public String getSetting(String key) {
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_KEY + "=?", new String[]{key}, null, null, null, null);
        String value = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
            }

            // The cursor is closed whether or not a row was found, so no lookup leaves a cursor
            // open.
            cursor.close();
        }

        return value;
    }

    /**
     * Reads key as an int. A missing, null or empty value is replaced by def before parsing, but a
     * value that is present and not a valid int yields 0 rather than def. For example, with def 5
     * a missing key gives 5, "12" gives 12, and "abc" or "3000000000" gives 0.
     */
    public int getInt(String key, int def) {
        String value = getSetting(key);
        if (value == null || value.isEmpty())
            value = String.format("%d", def);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads through getInt with def mapped to 1 or 0, and reports true only for exactly 1. A
     * missing key therefore returns def and "1" returns true, while "2", "0" or text such as
     * "true" (which parses to 0) return false.
     */
    public boolean getBoolean(String key, boolean def) {
        int value = getInt(key, def ? 1 : 0);
        return value == 1;
    }
}
