/*
 * Holds inventory items and the store position each one sits in, in a single SQLite table reached
 * through a caller-supplied database. Rows are added by plain inserts from create or
 * createFromContent and removed all at once by clearAll. Most reads return cursors, and
 * getStoreList derives the list of positions from the item rows themselves. getInventoryName
 * returns one item's name as a string, and every returned cursor must be closed by the caller.
 */
package com.brirelia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Inventory {
    private SQLiteDatabase mDB;
    public static final String TABLE_NAME = "Inventory";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_INVENTORYNAME = "InventoryName";
    public static final String COLUMN_QTYONHAND = "QtyOnHand";
    public static final String COLUMN_STOREPOSITIONID = "StorePositionID";
    public static final String COLUMN_POSITIONNAME = "PositionName";

    public Inventory(SQLiteDatabase database) {
        mDB = database;
    }

    public static String getTableCreateScript(){
        String createTable;

        createTable = String.format ("create table %s (\n", TABLE_NAME);
        // There is no primary key on _id, so the same id can be stored more than once.
        createTable += String.format("%s integer not null,\n", COLUMN_ID);
        createTable += String.format("%s varchar(100) null,\n", COLUMN_INVENTORYNAME);
        // In SQLite, decimal(18,2) gives the column NUMERIC affinity; the precision and scale are
        // not enforced.
        createTable += String.format("%s decimal(18,2) null,\n", COLUMN_QTYONHAND);
        createTable += String.format("%s integer null,\n", COLUMN_STOREPOSITIONID);
        createTable += String.format("%s varchar(30) null\n", COLUMN_POSITIONNAME);

        createTable += ");" ;

        return createTable;
    }

    /**
     * Rows are sorted by InventoryName ascending. getByStorePosition returns the same columns
     * restricted to one position.
     */
    public Cursor getAll(){
        return mDB.query(TABLE_NAME,new String []
                        {COLUMN_ID, COLUMN_INVENTORYNAME, COLUMN_QTYONHAND}
                ,null ,null ,null ,null ,COLUMN_INVENTORYNAME + " asc");
    }

    public Cursor getByStorePosition(int storePositionID) {
        return mDB.query(TABLE_NAME,new String []
                        {COLUMN_ID, COLUMN_INVENTORYNAME, COLUMN_QTYONHAND}
                ,COLUMN_STOREPOSITIONID + "=" + storePositionID ,null ,null ,null ,COLUMN_INVENTORYNAME + " asc");
    }

    public Cursor getInventoryList() {

        String selectQuery;
        selectQuery =  "select distinct _id, InventoryName ";
        selectQuery += "from Inventory ";

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * An ID of 0 or below applies no filter and returns every item. For ID 4 the query ends with
     * where StorePositionID = 4.
     */
    public Cursor getInventoryByStore(int ID) {
        String selectQuery;
        selectQuery =  "select distinct _id, InventoryName ";
        selectQuery += "from Inventory ";
        if (ID > 0)
            selectQuery += String.format("where StorePositionID = %d", ID);

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * StorePositionID is renamed _id. Distinct works on the pair of columns, so one position
     * stored with two different names appears twice. Items without a position are left out.
     */
    public Cursor getStoreList() {
        String selectQuery;
        selectQuery =  "select distinct StorePositionID as _id, PositionName ";
        selectQuery += "from Inventory ";
        selectQuery += "where StorePositionID is not null ";

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Inserts without checking for an existing _id, so calling this twice with one id leaves two
     * rows. Returns the new rowid, which is separate from _id, or -1 on failure.
     */
    public long create(int _rowid, String inventoryName, double qtyOnHand, int storePositionID, String PositionName){
        long result;
        ContentValues values;

        values = new ContentValues();
        values.put(COLUMN_ID, _rowid);
        values.put(COLUMN_INVENTORYNAME, inventoryName);
        values.put(COLUMN_QTYONHAND, qtyOnHand);
        values.put(COLUMN_STOREPOSITIONID, storePositionID);
        values.put(COLUMN_POSITIONNAME, PositionName);

        result = mDB.insert(TABLE_NAME,null,values);
        return result;
    }

    /**
     * Returns an empty string when no row has this id. If several rows share the id, the first row
     * in the cursor wins.
     */
    public String getInventoryName(int inventoryID) {
        String result = "";
        Cursor cur = mDB.query(true, TABLE_NAME, null, COLUMN_ID+"="+inventoryID, null, null, null, null, null);
        if(null != cur)  {
            if(cur.getCount() > 0) {
                cur.moveToFirst();
                result = cur.getString(cur.getColumnIndex(COLUMN_INVENTORYNAME));
            }
            cur.close();
        }
        return result;
    }

    /**
     * Like create, this inserts without checking _id, and the caller chooses which columns to
     * fill.
     */
    public long createFromContent(ContentValues initialValues)
    {
        return mDB.insert(TABLE_NAME, null, initialValues);
    }

    public void clearAll(){
        try {
            // Failures are logged under tag DB, not thrown.
            mDB.execSQL(String.format("delete from %s", TABLE_NAME));
        }
        catch (Exception e) {
            Log.w("DB", e.toString());
        }
    }
}
