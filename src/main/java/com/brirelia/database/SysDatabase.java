/*
 * Manages one shared handle to system.db on the application's external storage and hands out
 * SysSetting and Profile helpers bound to it. Building the inner helper opens or creates the file,
 * creates the tables for a new file, ensures a device code is stored, and then closes the handle;
 * open() reopens it read-write. getInstance creates the shared object on first call and reopens
 * the handle on later calls. close() drops the cached helpers so later calls rebuild them against
 * the new handle.
 */
package com.brirelia.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.brirelia.ApplicationLibrary;

import java.io.File;
import java.security.SecureRandom;

public class SysDatabase {
    private DatabaseHelper mDBHelper;
    /**
     * Shared instance: InitialiseDatabase replaces it outright, while getInstance creates it
     * lazily.
     */
    private static SysDatabase mInstance;
    private SysSetting mSetting;
    private Profile mSystem;

    public SysDatabase(){
        mDBHelper = new DatabaseHelper();
        mDBHelper.open();
    }

    public static void InitialiseDatabase(){
        mInstance = new SysDatabase();
    }

    /**
     * Calling this after close() is what reopens the database, since open() acts only when the
     * handle is null or closed.
     */
    public static SysDatabase getInstance(){
        if (mInstance == null){
            mInstance = new SysDatabase();
        }
        else{
            mInstance.mDBHelper.open();
        }
        return mInstance;
    }

    public void close(){
        mDBHelper.close();
    }

    /**
     * Must be paired with endBatch, which always marks the transaction successful, so every write
     * made in between is committed.
     */
    public void startBatch(){
        mDBHelper.db.beginTransaction();
    }

    public void endBatch(){
        mDBHelper.db.setTransactionSuccessful();
        mDBHelper.db.endTransaction();
    }

    /**
     * The compiled statement is tied to the current handle and cannot be used after close().
     */
    public SQLiteStatement compile(String sql){

        return mDBHelper.db.compileStatement(sql);
    }

    /**
     * Created lazily and cached; DatabaseHelper.close clears the cache so that a reopened handle
     * gets a fresh SysSetting.
     */
    public SysSetting setting(){
        if (mSetting == null){
            mSetting = new SysSetting(mDBHelper.db);
        }
        return mSetting;
    }

    public Profile profile(){
        if (mSystem == null){
            mSystem = new Profile(mDBHelper.db);
        }
        return mSystem;
    }

    private class DatabaseHelper{
        private static final String DATABASE_NAME = "system.db";

        private static final int DATABASE_VERSION = 1;

        public SQLiteDatabase db;

        /**
         * Both branches open or create the file, but only a new file gets its tables created. The
         * finally block closes any handle whether or not setup succeeded, which is why the
         * SysDatabase constructor calls open() right afterwards.
         */
        public DatabaseHelper(){
            try {
                ApplicationLibrary library = ApplicationLibrary.getInstance();
                File dbFile = new File(library.getSystemExternalStorage(), DATABASE_NAME);
                boolean fileExists = dbFile.exists();
                if (fileExists) {
                    db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                    updateDB();
                    createDeviceCode();
                    Log.w("DB", "Open system database");
                }
                else{
                    db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                    createDB();
                    createDeviceCode();
                    Log.w("DB", "Create system database");
                }
            }
            catch(SQLiteException e) {
                Log.w("DB", e.toString());
            }
            finally {
                if (db != null) db.close();
            }
        }

        /**
         * Runs only when DeviceCode is empty, so an existing code is kept across opens. Otherwise
         * it draws 8 characters, each picked uniformly from the alphabet string with SecureRandom,
         * and stores them.
         */
        private void createDeviceCode(){
            SysSetting sysSetting = new SysSetting(db);
            if (sysSetting.getSetting(SysSetting.SETTING_DEVICECODE).equalsIgnoreCase("")){
                SecureRandom random = new SecureRandom();
                String chars = "0123456789ABCDEFGHJKLMNOPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
                StringBuilder sb = new StringBuilder(8);

                for(int i = 0; i < 8; i++ )
                    sb.append(chars.charAt(random.nextInt(chars.length())));

                sysSetting.setSetting(SysSetting.SETTING_DEVICECODE, sb.toString());
            }
        }

        /**
         * Creates both tables on a new file and records DATABASE_VERSION, which setSetting stores
         * as the text "1".
         */
        private void createDB(){
            db.execSQL(SysSetting.getTableCreateScript());
            db.execSQL(Profile.getTableCreateScript());
            SysSetting sysSetting = new SysSetting(db);
            sysSetting.setSetting(SysSetting.SETTING_DATABASEVERSION, DATABASE_VERSION);
        }

        private void updateDB(){
        }

        /**
         * Close the database
         */
        public void close(){
            // Clearing the cached helpers here stops them from holding on to the handle being
            // closed.
            if (db != null){
                mSetting = null;
                mSystem = null;
                db.close();
                Log.w("DB", "Close system database");
            }
        }

        /**
         * Open the database
         */
        public void open(){
            // Opens only when there is no handle yet or the handle has been closed; an open handle
            // is left alone.
            boolean openDB = true;
            if (db != null){
                openDB = !db.isOpen();
            }

            if (openDB){
                getWritableDatabase();
                Log.w("DB", "Open system database");
            }
        }

        /**
         * Opens the existing file read-write without the create flag, so the file must already
         * exist; the helper's constructor creates it on first run.
         */
        public SQLiteDatabase getWritableDatabase() {
            String path = ApplicationLibrary.getInstance().getSystemExternalStorage().getPath() + File.separator + DATABASE_NAME;
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            return db;
        }
    }
}
