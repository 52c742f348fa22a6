/*
 * Reads and writes the SQLite Asset table through a database handle passed to the constructor, and
 * supplies the script that creates the table. The listing queries join the asset type, level and
 * room lookup tables and narrow rows by site, building, level and room, with the default site and
 * filter flag read from the shared Database settings. The Upload column marks local changes: new
 * rows default it to 0, while quantity changes, splits and copies set it to 1 so getUploadRecord
 * picks them up. No method binds arguments; ids and values are formatted straight into the SQL
 * text.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Holds no state besides the database handle, so each call reads or writes the table directly and
 * every returned Cursor must be closed by the caller.
 */
public class Asset {
	public static final String TABLE_NAME = "Asset";
	/**
	 * Local autoincrement key, distinct from the nullable AssetID column, which updateAssetID
	 * fills in afterwards.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSETID = "AssetID";
	public static final String COLUMN_ASSETNO = "AssetNo";
	public static final String COLUMN_ASSETNAME = "AssetName";
	public static final String COLUMN_QUANTITY = "Quantity";
	public static final String COLUMN_ASSETSYSTEMID = "AssetSystemID";
	public static final String COLUMN_ASSETTYPEID = "AssetTypeID";
	public static final String COLUMN_ASSETCONDITIONID = "AssetConidtionID";
	public static final String COLUMN_SITEID = "SiteID";
	public static final String COLUMN_BUILDINGID = "SiteBuildingID";
	public static final String COLUMN_LEVELID = "SiteBuildingLevelID";
	public static final String COLUMN_ROOMID = "SiteBuildingLevelRoomID";
	public static final String COLUMN_LOCATION = "Location";
	public static final String COLUMN_MANUFACTURERID = "ManufacturerCompanyID";
	public static final String COLUMN_BARCODE = "Barcode";
	public static final String COLUMN_REGISTRATIONNO = "RegistrationNo";
	public static final String COLUMN_RATING = "Rating";
	public static final String COLUMN_SERIALNO = "SerialNumber";
	public static final String COLUMN_MODELNO = "ModelNumber";
	public static final String COLUMN_ASSETSIZE = "AssetSize";
	public static final String COLUMN_INSTALLATIONDATE = "InstallationDate";
	public static final String COLUMN_EXPECTEDLIFE = "ExpectedLifeYears";
	public static final String COLUMN_PICTUREPATH = "PicturePath";
	/**
	 * Rows with 1 are the ones getUploadRecord returns; createAsset writes 0 when the caller gives
	 * no value.
	 */
	public static final String COLUMN_UPLOAD = "Upload";
	public static final String COLUMN_REPLACEMENTPRICE = "ReplacementPrice";
	public static final String COLUMN_OBSOLETEDATE = "ObsoleteDate";
	public static final String COLUMN_SCHEDULED = "Scheduled";	
	/**
	 * getRecordVersion returns the largest value here, and clearAll resets every remaining row to
	 * null.
	 */
	public static final String COLUMN_RECORDVERSION = "RecordVersion";
	/**
	 * setPicturePath writes 1 here together with the path; clearPicture leaves it unchanged.
	 */
	public static final String COLUMN_PICTURESYNCED = "PictureSynced";
	
	/**
	 * Handle used by every query; this class never opens or closes it.
	 */
	private SQLiteDatabase mDB;
	
	public Asset(SQLiteDatabase db) { mDB = db; }

	/**
	 * Builds a single create-table statement with one column per constant. Only AssetName is
	 * declared not null, so inserts without it fail.
	 */
	public static String getTableCreateScript() {
		String script = "";
		
		script = String.format("create table %s (\n", TABLE_NAME);
		script += String.format("%s integer primary key autoincrement,\n", COLUMN_ID);
		script += String.format("%s integer null,\n", COLUMN_ASSETID);
		script += String.format("%s varchar(40) null,\n", COLUMN_ASSETNO);
		script += String.format("%s varchar(200) not null,\n", COLUMN_ASSETNAME);
		script += String.format("%s integer null,\n", COLUMN_QUANTITY);
		script += String.format("%s integer null,\n", COLUMN_ASSETSYSTEMID);
		script += String.format("%s integer null,\n", COLUMN_ASSETTYPEID);
		script += String.format("%s integer null,\n", COLUMN_ASSETCONDITIONID);
		script += String.format("%s integer null,\n", COLUMN_SITEID);
		script += String.format("%s integer null,\n", COLUMN_BUILDINGID);
		script += String.format("%s integer null,\n", COLUMN_LEVELID);
		script += String.format("%s integer null,\n", COLUMN_ROOMID);
		script += String.format("%s varchar(100) null,\n", COLUMN_LOCATION);
		script += String.format("%s varchar(200) null,\n", COLUMN_MANUFACTURERID);
		script += String.format("%s varchar(50) null,\n", COLUMN_BARCODE);
		script += String.format("%s varchar(20) null,\n", COLUMN_REGISTRATIONNO);
		script += String.format("%s varchar(30) null,\n", COLUMN_RATING);
		script += String.format("%s varchar(50) null,\n", COLUMN_SERIALNO);
		script += String.format("%s varchar(50) null,\n", COLUMN_MODELNO);
		script += String.format("%s varchar(200) null,\n", COLUMN_ASSETSIZE);
		script += String.format("%s datetime null,\n", COLUMN_INSTALLATIONDATE);
		script += String.format("%s integer null,\n", COLUMN_EXPECTEDLIFE);
		script += String.format("%s text null,\n", COLUMN_PICTUREPATH);
		script += String.format("%s integer null,\n", COLUMN_UPLOAD);
		script += String.format("%s decimal(18,2) null,\n", COLUMN_REPLACEMENTPRICE);
		script += String.format("%s datetime null,\n", COLUMN_OBSOLETEDATE);
		script += String.format("%s integer null,\n", COLUMN_SCHEDULED);
		script += String.format("%s integer null,\n", COLUMN_RECORDVERSION);
		// Last column, so it has no trailing comma; a column added after it needs one here.
		script += String.format("%s integer null\n", COLUMN_PICTURESYNCED);
		script += ");";
	
		return script;
	}
		
	/**
	 * Returns only the key, AssetID, name and number of every row, ordered by name.
	 */
	public Cursor getAll() {
		return mDB.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_ASSETID, COLUMN_ASSETNAME, COLUMN_ASSETNO}, 
				null, null, null, null, COLUMN_ASSETNAME);
	}
	
	/**
	 * max() over an empty table or an all-null column still returns one row, with a null Version,
	 * so the isNull check leaves the result at 0. Rows holding 3, null and 7 give 7.
	 */
	public int getRecordVersion() {
		int version = 0;

		String sql = String.format("select max(%s) as Version from %s", 
									COLUMN_RECORDVERSION, TABLE_NAME);
		Cursor c = mDB.rawQuery(sql, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (!c.isNull(c.getColumnIndex("Version"))) {
					version = c.getInt(c.getColumnIndex("Version"));
				}
			}
			c.close();
		}
		
		return version;
	}
	
	/**
	 * Returns one page of assets for a location. orderBy is pasted after "order by" unchanged, so
	 * it must be a valid SQL ordering expression. The left joins keep assets with no type, level
	 * or room, and ifnull turns their missing descriptions into empty strings.
	 */
	public Cursor getDetailAll(long siteID, long buildingID, long levelID, long roomID, String orderBy, int page) {
		String sql = "";
		String where = "";
		int maxRows = 5000;
		// Row offset of the requested page: page 2 with 5000 rows per page skips the first 10000
		// rows.
		int pageNo = page * maxRows;
		
		sql = String.format("select %s.%s, %s.%s, %s.%s, %s.%s, ", TABLE_NAME, COLUMN_ID, 
							TABLE_NAME, COLUMN_ASSETID,
							TABLE_NAME, COLUMN_ASSETNO,
							TABLE_NAME, COLUMN_ASSETNAME);
		sql += String.format("ifnull(LU_AssetType.AssetTypeDesc, '') as AssetTypeDesc, ");
		sql += String.format("ifnull(SiteBuildingLevel.LevelDesc, '') as LevelDesc, ");
		sql += String.format("ifnull(SiteBuildingLevelRoom.RoomDesc, '') as RoomDesc, ");
		sql += String.format("%s.%s, ", TABLE_NAME, COLUMN_UPLOAD);
		sql += String.format("%s.%s, ", TABLE_NAME, COLUMN_BARCODE);
		sql += String.format("%s.%s, ", TABLE_NAME, COLUMN_PICTUREPATH);
		sql += String.format("%s.%s ", TABLE_NAME, COLUMN_QUANTITY);
		
		sql += String.format("from %s ", TABLE_NAME);
		sql += "left outer join LU_AssetType on LU_AssetType._id = Asset.AssetTypeID ";
		sql += "left outer join SiteBuildingLevel on SiteBuildingLevel._id = Asset.SiteBuildingLevelID ";
		sql += "left outer join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Asset.SiteBuildingLevelRoomID ";
		
		// When true and the next level down is 0, only rows whose next level is null or 0 are
		// kept, meaning assets placed directly at that level. Site 4, building 0 and filter on
		// give "Asset.SiteID = 4 and ifnull(Asset.SiteBuildingID, 0) = 0".
		boolean filter = Database.getInstance().setting().getBoolean("AssetLocationFilter", false);
		
        //Show assets based on location.
		int defaultSiteID = Database.getInstance().setting().getInt("DefaultSiteID", 0); 
        // A default site above 0 overrides the siteID argument completely. Without one, siteID -1
        // selects assets with a null or 0 site, and 0 adds no site condition.
        if (defaultSiteID > 0) {
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_SITEID, defaultSiteID);
            if (filter && buildingID == 0)
                where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_BUILDINGID);
        } else {
        	if (siteID > 0) {
                where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_SITEID, siteID);
                if (filter && buildingID == 0)
                    where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_BUILDINGID);
        	} else if (siteID == -1) {
        		where += String.format("ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_SITEID);
        	}
        }
        if (buildingID > 0) {
        	// Joins with "and" only if an earlier condition was written, so the clause never
        	// starts with "and".
        	if (where != "") { where += " and "; }
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_BUILDINGID, buildingID);
            if (filter && levelID == 0)
                where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_LEVELID);
        }
        if (levelID > 0) {
        	if (where != "") { where += " and "; }
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_LEVELID, levelID);
            if (filter && roomID == 0)
                where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_ROOMID);
        }
        if (roomID > 0) {
        	if (where != "") { where += " and "; }
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_ROOMID, roomID);
        }
		
		// With every id at 0 and no default site, no where clause is added and all assets are
		// listed.
		if (where != "") { sql += "where " + where; }
		sql += String.format("order by %s asc limit %d offset %d",
							 orderBy, 
							 maxRows, 
							 pageNo);

		Cursor c = mDB.rawQuery(sql, null);

		if (c != null) {
			// Calling getCount makes the cursor run its query now rather than on first use by the
			// caller.
			c.getCount();
		}
		
		return c;		
	}	
	
	/**
	 * Applies the same joins and conditions as getDetailAll but with no paging, so it gives the
	 * total needed for paging. The two condition blocks must stay identical, or the count and the
	 * pages disagree. A total of 12001 at 5000 per page means pages 0, 1 and 2.
	 */
	public int getDetailAllCount(long siteID, long buildingID, long levelID, long roomID) {
		int total = 0;
		String sql = "";
		String where = "";
		
		// count(*) always yields one row, so a total of 0 means no asset matched.
		sql = String.format("select count(*) as Total ");
		
		sql += String.format("from %s ", TABLE_NAME);
		sql += "left outer join LU_AssetType on LU_AssetType._id = Asset.AssetTypeID ";
		sql += "left outer join SiteBuildingLevel on SiteBuildingLevel._id = Asset.SiteBuildingLevelID ";
		sql += "left outer join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Asset.SiteBuildingLevelRoomID ";
		
		boolean filter = Database.getInstance().setting().getBoolean("AssetLocationFilter", false);
		
        //Show assets based on location.
        int defaultSiteID = Database.getInstance().setting().getInt("DefaultSiteID", 0); 
        if (defaultSiteID > 0) {
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_SITEID, defaultSiteID);
            if (filter && buildingID == 0)
                where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_BUILDINGID);
        } else {
        	if (siteID > 0) {
                where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_SITEID, siteID);
                if (filter && buildingID == 0)
                    where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_BUILDINGID);
        	} else if (siteID == -1) {
        		where += String.format("ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_SITEID);
        	}
        }
        if (buildingID > 0) {
        	if (where != "") { where += " and "; }
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_BUILDINGID, buildingID);
            if (filter && levelID == 0)
                where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_LEVELID);
        }
        if (levelID > 0) {
        	if (where != "") { where += " and "; }
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_LEVELID, levelID);
            if (filter && roomID == 0)
                where += String.format(" and ifnull(%s.%s, 0) = 0 ", TABLE_NAME, Asset.COLUMN_ROOMID);
        }
        if (roomID > 0) {
        	if (where != "") { where += " and "; }
            where += String.format("%s.%s = %d ", TABLE_NAME, Asset.COLUMN_ROOMID, roomID);
        }
		
		if (where != "") { sql += "where " + where; }
		
		Cursor cursor = mDB.rawQuery(sql, null);
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isNull(cursor.getColumnIndex("Total"))) {
					total = cursor.getInt(cursor.getColumnIndex("Total"));
				}
			}
			
			cursor.close();
		}
		
		return total;
	}
	
	/**
	 * Only rows whose Upload is exactly 1 are returned; null and 0 are both left out.
	 */
	public Cursor getUploadRecord() {
		return mDB.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_ASSETID, COLUMN_ASSETNAME, COLUMN_ASSETNO}, 
				COLUMN_UPLOAD + "=1", null, null, null, COLUMN_ASSETNAME);
	}
	
	/**
	 * Closes the cursor itself and reports true when at least one row is flagged.
	 */
	public boolean hasUploadRecord() {
		boolean isExists = false;
		Cursor cursor = getUploadRecord();
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isExists = true;
			}
			cursor.close();
		}
		
		return isExists;
	}
	
	/**
	 * Key and name of every asset, with no location filter, for pick lists.
	 */
	public Cursor getAssetList() {
		String sql = "";
		
		sql = String.format("select _id, AssetName ");
		sql += String.format("from %s ", TABLE_NAME);
		sql += String.format("order by AssetName asc");
		
		return mDB.rawQuery(sql, null);	
	}

	/**
	 * The building condition is always applied, even for 0. Because a null never equals 0,
	 * buildingID 0 matches only rows storing 0. A level or room of 0 or less adds no condition.
	 */
	public Cursor getAssetListByLocation(int buildingID, int levelID, int roomID) {
		String sql = "";
		
		sql = String.format("select _id, AssetName ");
		sql += String.format("from %s ", TABLE_NAME);

		sql += String.format("where %s = %d ", COLUMN_BUILDINGID, buildingID);
		if (levelID > 0) {
			sql += String.format("and %s = %d ", COLUMN_LEVELID, levelID);
		}
		if (roomID > 0) {
			sql += String.format("and %s = %d ", COLUMN_ROOMID, roomID);
		}
		
		sql += String.format("order by AssetName asc");
		
		return mDB.rawQuery(sql, null);
	}	

	/**
	 * Fetches all columns of the row with this local key. moveToFirst positions the cursor on that
	 * row; when nothing matches, the cursor is empty and callers must check its count.
	 */
	public Cursor getAsset(long id) throws SQLException {
		Cursor c = mDB.query(true, TABLE_NAME, null, COLUMN_ID + "=" + id, null,
					null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * Same as getAsset, but it matches the AssetID column instead of the local key.
	 */
	public Cursor getAssetByAssetID(long assetID) throws SQLException {
		Cursor c = mDB.query(true, TABLE_NAME, null, COLUMN_ASSETID + "=" + assetID, null,
					null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}	

	/**
	 * Looks up an asset by barcode. A siteID of 0 or less searches every site. The AssetDetail
	 * label reads "AssetName - SiteName", and in SQLite it becomes null when the asset has no
	 * matching site, because concatenating a null gives null.
	 */
	public Cursor getAssetByBarcode(String barcode, int siteID) throws SQLException {
		String sql = "";
		
		// Quotes are doubled so the barcode stays inside the SQL literal
		String escaped = barcode == null ? null : barcode.replace("'", "''");
		sql = String.format("where %s = '%s'", Asset.COLUMN_BARCODE, escaped);
		sql += siteID > 0 ? String.format(" and %s = %d", Asset.COLUMN_SITEID, siteID) : "";
		
		// The select, join and where text are joined in this order into one statement.
		String where = "select Asset._id, Asset.AssetID, Asset.AssetName || ' - ' || Site.SiteName as AssetDetail ";
		where += "from Asset left outer join Site on Site._id = Asset.SiteID ";
		where += sql;
		
		Cursor c = mDB.rawQuery(where, null);

		if (c != null) {
			c.moveToFirst();
		}
		
		return c;
	}
	
	/**
	 * True when a different row in the same site already holds this barcode; the row being edited
	 * is excluded by its key. A row not yet inserted can pass 0, which excludes nothing because
	 * autoincrement keys start at 1.
	 */
	public boolean barcodeExists(String barcode, int siteID, int assetRowID) throws SQLException {
		boolean isExists = false;
		// Quotes are doubled so the barcode stays inside the SQL literal
		String escaped = barcode == null ? null : barcode.replace("'", "''");
		String where = String.format("%s = '%s'", Asset.COLUMN_BARCODE, escaped);
		where += String.format(" and %s = %d", Asset.COLUMN_SITEID, siteID);
		where += String.format(" and %s <> %d", Asset.COLUMN_ID, assetRowID);
		
		// A null or empty barcode never counts as a duplicate, and no query is run.
		if (barcode != null && !barcode.isEmpty()) {
			Cursor cursor = mDB.query(true, 
									  TABLE_NAME, 
									  new String[] {Asset.COLUMN_ASSETID},
									  where, 
									  null,
									  null, 
									  null, 
									  null, 
									  null);
			
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isExists = true;
				}
				
				cursor.close();
			}
		}
		
		return isExists;
	}
	
	/**
	 * Returns 0 when the local key matches no row or the row's AssetID is still null.
	 */
	public int getAssetID(long id) {
		int assetID = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_ASSETID}, COLUMN_ID + "=" + id, null,
				null, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				if (!cursor.isNull(cursor.getColumnIndex(COLUMN_ASSETID))) {
					assetID = cursor.getInt(cursor.getColumnIndex(COLUMN_ASSETID));
				}
			}
			
			cursor.close();
		}
		
		return assetID;
	}
	
	/**
	 * The "is null" condition means an AssetID is written only once; later calls for the same row
	 * change nothing.
	 */
	public void updateAssetID(int id,int assetID) {
		String sql = "";
		
		sql = "update Asset ";
		sql += String.format("set %s = %d ", COLUMN_ASSETID, assetID);
		sql += String.format("where %s = %d and %s is null", COLUMN_ID, id, COLUMN_ASSETID);
		
		mDB.execSQL(sql);
	}
	
	/**
	 * Reverse of getAssetID, returning 0 when nothing matches. No ordering is given, so if several
	 * rows share an AssetID, the key returned is from whichever row SQLite yields first.
	 */
	public int getPrimaryID(long assetID) {
		int id = 0;
		
		Cursor cursor = mDB.query(true, TABLE_NAME, new String[] {COLUMN_ID}, COLUMN_ASSETID + "=" + assetID, null,
				null, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			}
			
			cursor.close();
		}	
		
		return id;
	}
	
	/**
	 * Adds Upload 0 to the caller's own ContentValues when it is missing, then inserts. The
	 * returned value is the new local key, or -1 if the insert fails.
	 */
	public long createAsset(ContentValues initialValues) {
		if(!initialValues.containsKey(COLUMN_UPLOAD)) {
			initialValues.put(COLUMN_UPLOAD, 0);
		}

		return mDB.insert(TABLE_NAME, null, initialValues);
	}

	/**
	 * True when at least one row with this local key was changed.
	 */
	public boolean updateAsset(long rowId, ContentValues newValues) {
		int ret = mDB.update(TABLE_NAME, newValues, COLUMN_ID + "=" + rowId, null);
		return ret > 0;
	}
	
	/**
	 * Writes only the Upload column, through updateAsset.
	 */
	public boolean setUpload(long id, int uploadStatus) {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_UPLOAD, uploadStatus);
		
		return updateAsset(id, values);
	}
	
	/**
	 * Stores the path and sets PictureSynced to 1 in one update.
	 */
	public boolean setPicturePath(long id, String path) {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_PICTUREPATH, path);
		values.put(COLUMN_PICTURESYNCED, 1);
		
		return updateAsset(id, values);
	}

	public boolean deleteAsset(long rowId) {
		int ret = mDB.delete(TABLE_NAME, COLUMN_ID + "=" + rowId, null);
		return ret > 0;
	}

	/**
	 * Sets the path to null and ignores whether any row was updated.
	 */
	public void clearPicture(long id) {
		ContentValues values = new ContentValues();
		
		values.putNull(COLUMN_PICTUREPATH);
		
		updateAsset(id, values);
	}
	
	/**
	 * Deletes every asset whose local key is not referenced by a positive AssetID in the job
	 * table, then nulls RecordVersion on the rows left, so getRecordVersion returns 0 afterwards.
	 * An exception is logged and swallowed; if the delete throws, the version reset does not run.
	 */
	public void clearAll() {
		try {
			mDB.execSQL(String.format("delete from %s where %s not in (select AssetID from job where AssetID is not null and AssetID > 0)", 
						TABLE_NAME, 
						Asset.COLUMN_ID));
			
			mDB.execSQL(String.format("update %s set %s = null", TABLE_NAME, COLUMN_RECORDVERSION));			
		} catch (Exception e) {
			Log.w("DB", e.toString());
		}
	}	
	
	/**
	 * Returns a fixed first row with key -1, "<Unknown Site>", Section 1 and a total always 0,
	 * then one row per site with its asset count. Sorting by Section keeps the fixed row at the
	 * top, and its key matches the siteID -1 case in getDetailAll.
	 */
	public Cursor getSiteList() {
		int defaultSiteID = 0;
		
		String unallocated = "select -1 as _id, '<Unknown Site>' as SiteName, 1 as Section, 0 as TotalAsset ";
		String select = " union all ";
		String site = "select distinct Site._id, SiteName, 2 as Section, count(Asset._id) as TotalAsset ";
		String from = "from Site ";
		// The left join lets count(Asset._id) report 0 for sites with no assets instead of
		// dropping them.
		from += "left outer join Asset on Asset.SiteID = Site._id ";
		
		//Check whether default site set in system config
		defaultSiteID = Database.getInstance().setting().getInt("DefaultSiteID", 0); 
		
		// With a default site, only that site is listed, below the fixed row.
		if (defaultSiteID > 0) {
			from += String.format("where Site._id = %d ", defaultSiteID);
		}		
		
		from += "group by Site._id, SiteName ";
		
		String sql = unallocated + select + site + from;
		sql += "order by Section, SiteName asc";
		
		return mDB.rawQuery(sql, null);	
	}
	
	/**
	 * Lists every building of the site with its asset count; buildings with no assets show 0
	 * because of the left join.
	 */
	public Cursor getBuildingList(int siteID) {
		String from = "select distinct SiteBuilding._id, BuildingName, count(Asset._id) as TotalAsset ";
		from += "from SiteBuilding ";
		from += "left outer join Asset on Asset.SiteBuildingID = SiteBuilding._id ";
		
		from += String.format("where SiteBuilding.SiteID = %d ", siteID);
		from += "group by SiteBuilding._id, BuildingName ";
		from += "order by BuildingName asc";
		
		return mDB.rawQuery(from, null);	
	}
	
	/**
	 * The inner join starts from Asset, so only levels holding at least one asset in this building
	 * appear, and no counts are given.
	 */
	public Cursor getLevelList(int buildingID) {
		String from = "select distinct SiteBuildingLevel._id, LevelDesc ";
		from += "from Asset join SiteBuildingLevel on SiteBuildingLevel._id = Asset.SiteBuildingLevelID ";
		
		from += String.format("where Asset.SiteBuildingID = %d ", buildingID);
		from += "order by LevelDesc asc";
		
		return mDB.rawQuery(from, null);	
	}	
	
	/**
	 * As with levels, only rooms used by at least one asset on this level appear.
	 */
	public Cursor getRoomList(int levelID) {
		String from = "select distinct SiteBuildingLevelRoom._id, RoomDesc ";
		from += "from Asset join SiteBuildingLevelRoom on SiteBuildingLevelRoom._id = Asset.SiteBuildingLevelRoomID ";
		
		from += String.format("where Asset.SiteBuildingLevelID = %d ", levelID);
		from += "order by RoomDesc asc";
		
		return mDB.rawQuery(from, null);
	}	
	
	//=======================================================================================
	//================================= Split Assets ========================================
	//=======================================================================================
	public void splitAsset(long assetID, int quantity) {
		String sql = "";
		// Fields copied into each new row. Barcode, PicturePath, AssetID, RecordVersion, price,
		// dates after installation, Scheduled and PictureSynced are not listed, so copies get null
		// there.
		String column = COLUMN_ASSETNO + ", " + COLUMN_ASSETNAME + ", " + COLUMN_ASSETSYSTEMID + ", " + 
				COLUMN_ASSETTYPEID + ", " + COLUMN_ASSETCONDITIONID + ", " + COLUMN_SITEID + ", " +
				COLUMN_BUILDINGID + ", " + COLUMN_LEVELID + ", " + COLUMN_ROOMID + ", " +
				COLUMN_LOCATION + ", " + COLUMN_MANUFACTURERID + ", " + COLUMN_REGISTRATIONNO + ", " + 
				COLUMN_RATING;
		column += ", " + COLUMN_SERIALNO + ", " + COLUMN_MODELNO + ", " + COLUMN_ASSETSIZE + ", " + 
				COLUMN_INSTALLATIONDATE + ", " + COLUMN_EXPECTEDLIFE;
		
		// Each new row gets Quantity 1 and Upload 1, so every copy is sent on the next upload.
		sql = String.format("insert into %s(%s, %s, %s) ", TABLE_NAME, column, COLUMN_QUANTITY, COLUMN_UPLOAD);
		sql += String.format("select %s, 1, 1 ", column);
		sql += String.format("from %s ", TABLE_NAME);
		sql += String.format("where %s = %d", COLUMN_ID, assetID);
		
		// Inserts quantity minus one copies: a quantity of 4 adds 3 rows. Quantities of 1 or less
		// add nothing, and the source row is not changed here.
		for (int i=0; i<quantity-1; i++) {
			mDB.execSQL(sql);
		}
	}
	
	/**
	 * Inserts a single copy with the same column list as splitAsset, then returns its local key
	 * read through last_insert_rowid, which reports the most recent insert on this connection.
	 */
	public int copyAsset(long assetID) {
		int ret = 0;
		String sql = "";
		String columnOrg = COLUMN_ASSETNO + ", " + COLUMN_ASSETNAME + ", " + COLUMN_ASSETSYSTEMID + ", " + 
				COLUMN_ASSETTYPEID + ", " + COLUMN_ASSETCONDITIONID + ", " + COLUMN_SITEID + ", " +
				COLUMN_BUILDINGID + ", " + COLUMN_LEVELID + ", " + COLUMN_ROOMID + ", " +
				COLUMN_LOCATION + ", " + COLUMN_MANUFACTURERID + ", " + COLUMN_REGISTRATIONNO + ", " + 
				COLUMN_RATING;
		columnOrg += ", " + COLUMN_SERIALNO + ", " + COLUMN_MODELNO + ", " + COLUMN_ASSETSIZE + ", " + 
				COLUMN_INSTALLATIONDATE + ", " + COLUMN_EXPECTEDLIFE;
		
		String columnCopy = COLUMN_ASSETNO + ", " + COLUMN_ASSETNAME + ", " + COLUMN_ASSETSYSTEMID + ", " + 
				COLUMN_ASSETTYPEID + ", " + COLUMN_ASSETCONDITIONID + ", " + COLUMN_SITEID + ", " +
				COLUMN_BUILDINGID + ", " + COLUMN_LEVELID + ", " + COLUMN_ROOMID + ", " +
				COLUMN_LOCATION + ", " + COLUMN_MANUFACTURERID + ", " + COLUMN_REGISTRATIONNO + ", " + 
				COLUMN_RATING;
		columnCopy += ", " + COLUMN_SERIALNO + ", " + COLUMN_MODELNO + ", " + COLUMN_ASSETSIZE + ", " + 
				COLUMN_INSTALLATIONDATE + ", " + COLUMN_EXPECTEDLIFE;
		
		sql = String.format("insert into %s(%s, %s, %s) ", TABLE_NAME, columnCopy, COLUMN_QUANTITY, COLUMN_UPLOAD);
		sql += String.format("select %s, 1, 1 ", columnOrg);
		sql += String.format("from %s ", TABLE_NAME);
		sql += String.format("where %s = %d", COLUMN_ID, assetID);
		
		//insert record
		mDB.execSQL(sql);
		
		//get created record identity
		sql = "select last_insert_rowid()";
		Cursor c = mDB.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				// The row id is read as an int.
				ret = c.getInt(0);
			}
			
			c.close();	
		}
		
		return ret;
	}
	
	public void increaseQuantity(long assetID) {
		String sql = String.format("update %s ", TABLE_NAME);
		// SQL arithmetic on null gives null, so a row with no quantity keeps a null quantity.
		sql += String.format("set %s = %s + 1 ", COLUMN_QUANTITY, COLUMN_QUANTITY);
		sql += String.format("where %s = %d ", COLUMN_ID, assetID);
		
		mDB.execSQL(sql);
		
		// The row is flagged for upload even if the update changed nothing.
		setUpload(assetID, 1);
	}
	
	public void decreaseQuantity(long assetID) {
		String sql = String.format("update %s ", TABLE_NAME);
		sql += String.format("set %s = %s - 1 ", COLUMN_QUANTITY, COLUMN_QUANTITY);
		// The "> 0" condition stops the quantity from going below 0; at 0 or null the row is left
		// alone, but it is still flagged for upload below.
		sql += String.format("where %s = %d and %s > 0", COLUMN_ID, assetID, COLUMN_QUANTITY);

		mDB.execSQL(sql);
		
		setUpload(assetID, 1);
	}
}
