/*
 * Keeps login state, site-selection state, user identity and directory sign-in settings in one
 * named SharedPreferences file. The constructor opens that file and one editor, and every setter
 * reuses that editor. Each setter writes one key, commits it and logs a warning line. Each getter
 * reads straight from the preferences with a fixed default, so a key never written reads as false,
 * -1, 0 or an empty string depending on the key. Every instance uses the same file name, so
 * instances built from different Contexts share the same stored values.
 */
package com.brirelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {
    /**
     * Used here only in the constructor to open the preferences file.
     */
    Context _context;

    private static String TAG = SessionManager.class.getSimpleName();

    SharedPreferences mPref;
    /**
     * One editor shared by all setters; any change put on it but not yet committed is written by
     * the next setter's commit.
     */
    SharedPreferences.Editor mEditor;

    /**
     * 0 is the value of Context.MODE_PRIVATE, so the file is created private to this app.
     */
    int PRIVATE_MODE = 0;

    // Shared Preferences Name
    private static final String PREF_NAME = "brireLiaPref";

    /**
     * These names are the keys inside the file; renaming one leaves earlier values unreachable,
     * and reads then return the getter's default.
     */
    private static final String KEY_IS_LOGGEDIN = "IsLoggedIn";
    private static final String KEY_IS_SITESELECTED = "IsSiteSelected";
    private static final String KEY_PROFILEID = "ProfileID";
    private static final String KEY_USERID = "UserID";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_CONTACTNAME = "ContactName";
    private static final String KEY_ACCESS_SETTING = "AccessSetting";
    private static final String KEY_ADAUTHENTICATION = "ADAuthentication";
    private static final String KEY_ADTYPE = "ADType";
    private static final String KEY_ADCLIENTID = "ADClientID";
    private static final String KEY_ADTENANTID = "ADTenantID";
    private static final String KEY_ADLOGIN = "ADLogin";
    private static final String KEY_OPTIONAL_SAFETYCHECK = "OptionalSafetyCheck";
    private static final String KEY_DISABLESTANDARDLOGIN = "DisableStandardLogin";

    // Constructor
    public SessionManager(Context context){
        this._context = context;
        mPref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        mEditor = mPref.edit();
    }

    public void setProfileID(int iProfileID) {
        mEditor.putInt(KEY_PROFILEID, iProfileID);
        // commit, rather than apply, writes to storage before returning on the calling thread;
        // each setter repeats this pattern.
        mEditor.commit();
        Log.w(TAG, "Profile id modified!");
    }

    public int profileID() {
        // -1 means no profile has been stored yet.
        return mPref.getInt(KEY_PROFILEID, -1);
    }

    public void setLogin(boolean isLoggedIn) {
        mEditor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
        mEditor.commit();
        Log.w(TAG, "User login session modified!");
    }

    public boolean isLoggedIn() {
        return mPref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    public void setSiteSelected(boolean isSiteSelected) {
        mEditor.putBoolean(KEY_IS_SITESELECTED, isSiteSelected);
        mEditor.commit();
        Log.w(TAG, "Site selection modified!");
    }

    public boolean isSiteSelected() {
        return mPref.getBoolean(KEY_IS_SITESELECTED, false);
    }

    public void setUserID(int userID) {
        mEditor.putInt(KEY_USERID, userID);
        mEditor.commit();
        Log.w(TAG, "UserID modified!");
    }

    public int getUserID() {
        // -1 when no user is stored; SiteSelectionActivity sends this value unchanged in its
        // site-list request.
        return mPref.getInt(KEY_USERID, -1);
    }

    public void setUsername(String username) {
        mEditor.putString(KEY_USERNAME, username);
        mEditor.commit();
        Log.w(TAG, "Username modified!");
    }

    public String getUsername() {
        // An unset username reads as an empty string, not null.
        return mPref.getString(KEY_USERNAME, "");
    }

    public void setContactName(String contactName) {
        mEditor.putString(KEY_CONTACTNAME, contactName);
        mEditor.commit();
        Log.w(TAG, "Contact name session modified!");
    }

    public String getContactName() {
        return mPref.getString(KEY_CONTACTNAME, "");
    }

    public void setAccessSetting(boolean isAccessSetting) {
        mEditor.putBoolean(KEY_ACCESS_SETTING, isAccessSetting);
        mEditor.commit();
        Log.w(TAG, "Access Setting modified!");
    }

    public boolean getAccessSetting() {
        return mPref.getBoolean(KEY_ACCESS_SETTING, false);
    }

    public void setADAuthentication(boolean adAuthentication){
        mEditor.putBoolean(KEY_ADAUTHENTICATION, adAuthentication);
        mEditor.commit();
        Log.w(TAG, "ADAutentication session modified");
    }

    public boolean getADAuthentication(){
        return mPref.getBoolean(KEY_ADAUTHENTICATION, false);
    }

    public void setOptionalSafetyCheck(boolean optionalSafetyCheck){
        mEditor.putBoolean(KEY_OPTIONAL_SAFETYCHECK, optionalSafetyCheck);
        mEditor.commit();
        Log.w(TAG, "Optional Safey Check modified");
    }

    public boolean getOptionalSafetyCheck(){
        return mPref.getBoolean(KEY_OPTIONAL_SAFETYCHECK, false);
    }

    public void setADType(int adType){
        mEditor.putInt(KEY_ADTYPE, adType);
        mEditor.commit();
        Log.w(TAG, "ADType session modified");
    }

    public int getADType(){
        // ADType defaults to 0, unlike the ID getters above, which default to -1.
        return mPref.getInt(KEY_ADTYPE, 0);
    }

    public void setADClientID(String adClientID){
        mEditor.putString(KEY_ADCLIENTID, adClientID);
        mEditor.commit();
        Log.w(TAG, "ADClientID session modified");
    }

    public String getADClientID(){
        return mPref.getString(KEY_ADCLIENTID, "");
    }

    public void setADTenantID(String adTenantID){
        mEditor.putString(KEY_ADTENANTID, adTenantID);
        mEditor.commit();
        Log.w(TAG, "ADTenantID session modified");
    }

    public String getADTenantID(){
        return mPref.getString(KEY_ADTENANTID, "");
    }

    /**
     * The boxed Boolean is auto-unboxed for putBoolean, so passing null throws
     * NullPointerException before anything is written.
     */
    public void setADLogin(Boolean adLogin){
        mEditor.putBoolean(KEY_ADLOGIN, adLogin);
        mEditor.commit();
        Log.w(TAG, "ADLogin session modified");
    }

    /**
     * The primitive result is boxed on return, so it is never null.
     */
    public Boolean getADLogin(){
        return mPref.getBoolean(KEY_ADLOGIN, false);
    }

    public void setDisableStandardLogin(boolean disableStandardLogin){
        mEditor.putBoolean(KEY_DISABLESTANDARDLOGIN, disableStandardLogin);
        mEditor.commit();
        Log.w(TAG, "DisableStandardLogin session modified");
    }

    public boolean getDisableStandardLogin(){
        return mPref.getBoolean(KEY_DISABLESTANDARDLOGIN, false);
    }
}
