/*
 * Holds buildings belonging to sites in one SQLite table keyed by _id, with descriptive details, a
 * picture path, a photo checksum and an upload flag. Rows arrive either through create, which sets
 * only id, site and name, or through createFromContent, which sets whatever columns it is given.
 * The picture methods work with getUploadRecord: updatePicture sets the path and marks the row
 * Upload=1, getUploadRecord lists marked rows, and setUpload changes the mark.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SiteBuilding {

    //
    // Field names
    //

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SITEID = "SiteID";
    public static final String COLUMN_BUILDINGNAME = "BuildingName";
    public static final String COLUMN_CONSTRUCTIONDATE = "ConstructionDate";
    public static final String COLUMN_LOCATION = "Location";
    public static final String COLUMN_GPSLATITUDE = "GPSLatitude";
    public static final String COLUMN_GPSLONGITUDE = "GPSLongitude";
    public static final String COLUMN_OWNERHOLDSKEY = "OwnerHoldsKey";
    public static final String COLUMN_OPERATIONHOURS = "OperationHours";
    public static final String COLUMN_ALARMPRESENT = "AlarmPresent";
    public static final String COLUMN_ALARMCODE = "AlarmCode";
    public static final String COLUMN_ASBESTOS = "Asbestos";
    public static final String COLUMN_PICTUREPATH = "PicturePath";
    public static final String COLUMN_UPLOAD = "Upload";
    public static final String COLUMN_BUILDINGCODE ="BuildingCode";
    public static final String COLUMN_PHOTOCRC = "PhotoCRC";

    //
    // Database
    //

    public static final String TABLE_NAME = "SiteBuilding";

    private SQLiteDatabase mDB;

    public SiteBuilding(SQLiteDatabase db) {
        mDB = db;
    }

    /**
     * Every column except _id and SiteID may be null; SiteID is declared not null, so an insert
     * without it fails. SQLite treats the declared types only as affinities, so decimal(18,10) and
     * datetime do not force a stored format.
     */
    public static String getTableCreateScript() {
        String script = "";

        script += String.format("create table %s (\n", TABLE_NAME);

        script += String.format("%s integer primary key not null,\n", COLUMN_ID);
        script += String.format("%s integer not null,\n", COLUMN_SITEID);
        script += String.format("%s varchar(50) null,\n", COLUMN_BUILDINGNAME);
        script += String.format("%s datetime null,\n", COLUMN_CONSTRUCTIONDATE);
        script += String.format("%s varchar(500) null,\n", COLUMN_LOCATION);
        script += String.format("%s decimal(18,10) null,\n", COLUMN_GPSLATITUDE);
        script += String.format("%s decimal(18,10) null,\n", COLUMN_GPSLONGITUDE);
        script += String.format("%s integer null,\n", COLUMN_OWNERHOLDSKEY);
        script += String.format("%s varchar(500) null,\n", COLUMN_OPERATIONHOURS);
        script += String.format("%s integer null,\n", COLUMN_ALARMPRESENT);
        script += String.format("%s varchar(500) null,\n", COLUMN_ALARMCODE);
        script += String.format("%s integer null,\n", COLUMN_ASBESTOS);
        script += String.format("%s text null,\n", COLUMN_PICTUREPATH);
        script += String.format("%s integer null,\n", COLUMN_UPLOAD);
        script += String.format("%s varchar(50) null,\n", COLUMN_BUILDINGCODE);
        script += String.format("%s integer null\n", COLUMN_PHOTOCRC);

        script += ");";

        return script;
    }

    //
    // Record operations
    //

    public Cursor getAll() {
        // Returns ids and names of all buildings, sorted by name regardless of site; the caller
        // must close the cursor.
        return mDB.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_BUILDINGNAME}, null, null, null, null, COLUMN_BUILDINGNAME + " asc");
    }

    /**
     * Returns every column of the building with that _id, so the cursor holds at most one row.
     */
    public Cursor getByBuilding(int ID) {
        return mDB.query(TABLE_NAME, null, COLUMN_ID + "=" + ID, null, null, null, null);
    }

    /**
     * Returns the ids and names of one site's buildings, sorted by name; an unknown site gives an
     * empty cursor.
     */
    public Cursor getBySite(int siteID) {
        return mDB.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_BUILDINGNAME}, COLUMN_SITEID + "=" + siteID, null,null, null, COLUMN_BUILDINGNAME + " asc");

    }

    public Cursor getUploadRecord()
    {
        // Returns rows currently flagged Upload=1, as set by updatePicture or by setUpload with 1.
        // Rows whose Upload is 0 or null are excluded.
        return mDB.query(TABLE_NAME, new String[] {COLUMN_ID,COLUMN_PICTUREPATH}, COLUMN_UPLOAD + "=1",null,null, null,null);
    }

    public String getBuildingName(int ID) {
        Cursor cursor = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + ID, null, null, null, null, null);
        String name = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex(COLUMN_BUILDINGNAME));
            }

            cursor.close();
        }

        return name;
    }

    /**
     * Returns the stored PhotoCRC for the building, or 0 when no building has that id.
     */
    public int getPhotoCRC(int ID)
    {
        Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_PHOTOCRC}, COLUMN_ID + "=" + ID, null,null, null, null, null);
        int photoCRC = 0;
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                photoCRC = cursor.getInt(cursor.getColumnIndex(COLUMN_PHOTOCRC));
            }
            cursor.close();
        }
        return photoCRC;

    }

    /**
     * Inserts only id, site and name, leaving every other column null. Upload is among them, so
     * getUploadRecord does not list the new row.
     */
    public long create(int ID, int siteID, String name) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, ID);
        values.put(COLUMN_SITEID, siteID);
        values.put(COLUMN_BUILDINGNAME, name);

        return mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Inserts the given values unchanged. The keys must be the column constants above and SiteID
     * must be present; the result is the new row id or -1.
     */
    public long createFromContent(ContentValues values)
    {
        return mDB.insert(TABLE_NAME,null,values);
    }

    /**
     * Sets the path and checksum without touching Upload, unlike updatePicture. Returns false when
     * no row has that id.
     */
    public boolean addPicture(long ID,String photoURL, int photoCRC)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PICTUREPATH,photoURL);
        values.put(COLUMN_PHOTOCRC, photoCRC);
        boolean result = (mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + ID, null) > 0);
        return result;
    }

    /**
     * Sets the path and marks the row Upload=1 so getUploadRecord returns it. PhotoCRC keeps its
     * previous value.
     */
    public boolean updatePicture(long ID,String photoURL)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PICTUREPATH,photoURL);
        values.put(COLUMN_UPLOAD,1);
        boolean result =  (mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + ID, null) > 0);
        return result;

    }
    /**
     * Sets only the path to null; Upload and PhotoCRC keep their values, and whether any row
     * changed is not reported.
     */
    public void clearPicture(long ID)
    {
        ContentValues values = new ContentValues();
        values.putNull(COLUMN_PICTUREPATH);
        mDB.update(TABLE_NAME, values, COLUMN_ID + "=" + ID, null);
    }

    /**
     * Writes value into Upload, and only 1 makes getUploadRecord list the row. Returns true when a
     * row with that id was updated.
     */
    public boolean setUpload(long ID, int value)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UPLOAD, value);
        boolean result = (mDB.update(TABLE_NAME,values,COLUMN_ID + "=" + ID, null) >0);
        return result;
    }
    /**
     * Deletes every building. Errors are logged under tag DB and not rethrown.
     */
    public void clearAll() {
        try {
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        } catch (Exception ex) {
            Log.w("DB", ex.toString());
        }
    }
}
