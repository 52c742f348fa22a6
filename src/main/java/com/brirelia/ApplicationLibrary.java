/*
 * Provides one shared helper bound to an Activity for GPS tracking, network checks, opening a file
 * in a viewer app, dialogs, package version lookup, per-profile storage folders and the profile's
 * web service URL. CreateLibrary builds the instance and getInstance returns it, so getInstance
 * yields null until CreateLibrary has run, and each later CreateLibrary call replaces the
 * instance. startLocationMonitoring registers this object as the LocationListener, and
 * onLocationChanged caches the coordinates. The coordinate getters fall back to the passive
 * provider's last known fix while a cached value is exactly 0. The storage and URL methods read
 * the current profile id from a new SessionManager and look up data through SysDatabase.
 */
package com.brirelia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.brirelia.database.SysDatabase;

import java.io.File;
import java.util.List;

public class ApplicationLibrary implements LocationListener {
    /**
     * Null until CreateLibrary runs; every caller of getInstance shares whatever instance was
     * created last.
     */
    private static ApplicationLibrary mInstance = null;

    public static void CreateLibrary(Activity parent) {
        mInstance = new ApplicationLibrary(parent);
    }

    public static ApplicationLibrary getInstance() {
        return mInstance;
    }

    private Activity mActivity;
    private double mLongitude;
    private double mLatitude;
    private LocationManager mLocationManager;
    /**
     * When true, the first location update unregisters the listener, which makes the next fix a
     * one-shot.
     */
    private boolean mLocationAutoStop;

    /**
     * Both coordinates start at 0.0, which the getters treat as "no fix yet". If the GPS provider
     * is off, a dialog is shown whose only button opens the system location settings; dismissing
     * it leaves GPS off, and monitoring then gets no updates.
     */
    public ApplicationLibrary(Activity parent) {
        mActivity = parent;
        mLongitude = 0.0;
        mLatitude = 0.0;
        mLocationAutoStop = false;

        mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);

        if (mLocationManager != null) {
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.title_gpsdisabled);
                builder.setMessage("Show location settings?");
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mActivity.startActivity(i);
                    }
                });
                builder.show();
            }
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Minimum time in milliseconds between GPS updates; it is passed together with a minimum
     * distance of 0, so only time throttles the updates.
     */
    private static final long UPDATE_INTERVAL = 30000;//30sec

    /**
     * The auto-stop flag is stored even when nothing is registered. Registration needs both the
     * fine and the coarse location permission; if either is missing, the call does nothing without
     * logging. Fixes then arrive through onLocationChanged.
     */
    public void startLocationMonitoring(boolean stopAfterFirstUpdate) {
        mLocationAutoStop = stopAfterFirstUpdate;

        if (mLocationManager != null) {
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        UPDATE_INTERVAL,
                        0,
                        this);
                Log.w("GPS", "Start GPS monitoring");
            }
        }
    }

    /**
     * Unregisters this listener from the GPS updates started by startLocationMonitoring. The log
     * line is written even when there is no LocationManager.
     */
    public void stopLocationMonitoring() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        Log.w("GPS", "Stop GPS monitoring");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites both cached values, so the getters return the latest fix and no
        // longer fall back while the values are non-zero.
        mLongitude = location.getLongitude();
        mLatitude = location.getLatitude();

        Log.w("GPS", String.format("Location changed: lat=%f, lon=%f", mLatitude, mLongitude));
        if (mLocationAutoStop) {
            stopLocationMonitoring();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.w("GPS", "Provider disabled " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.w("GPS", "Provider enabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.w("GPS", String.format("Status changed for %s to [%d]", provider, status));
    }

    /**
     * The passive provider returns a fix that other requesters already obtained, without powering
     * up GPS itself. The cached values stay unchanged when permissions are missing or no fix
     * exists.
     */
    private void calculateBestlocation() {
        if (mLocationManager != null) {
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location temp = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (temp != null) {
                    mLongitude = temp.getLongitude();
                    mLatitude = temp.getLatitude();
                }
            }
        }
    }

    /**
     * A cached value of exactly 0 triggers the passive lookup on every call. For example, before
     * any fix mLongitude is 0.0, so calculateBestlocation runs, and if the passive provider has
     * nothing the method still returns 0.0.
     */
    public double getLongitude() {
        if (mLongitude == 0) {
            calculateBestlocation();
        }
        return mLongitude;
    }

    public double getLatitude() {
        if (mLatitude == 0) {
            calculateBestlocation();
        }
        return mLatitude;
    }

    /**
     * Every reported network is checked by its type name, ignoring case. The result is true if any
     * "WIFI" or "MOBILE" entry is connected; networks of other types never count.
     */
    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }

       return (haveConnectedWifi || haveConnectedMobile);
    }

    /**
     * Same scan as haveNetworkConnection, but only connected "WIFI" entries make the result true.
     */
    public boolean haveWiFiConnection() {
        ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
        }

        return haveConnectedWifi;
    }

    public void showImage(String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (extension == "") {
            String stuff = Uri.fromFile(file).toString();
            if (stuff.length() >= 3)
                extension = stuff.substring(stuff.length() - 3, stuff.length());
        }
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myIntent.setDataAndType(FileProvider.getUriForFile(mActivity.getApplicationContext(),
                    mActivity.getPackageName() + ".provider", file), mimetype);
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            myIntent.setDataAndType(Uri.fromFile(file), mimetype);
        }

        // The activity is started only when at least one app resolves the intent, which avoids
        // ActivityNotFoundException; otherwise only a warning is logged.
        List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(myIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList.isEmpty()) {
            Log.w("DEBUG", "Can not open file");
        }else {
            mActivity.startActivity(myIntent);
        }
    }

    public String getDeviceID() {
        // Reads the "DeviceCode" setting and upper-cases it.
        return SysDatabase.getInstance().setting().getSetting("DeviceCode").toUpperCase();
    }

    public void showMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message is wrapped in a red font tag and rendered as HTML, so any markup in the
        // message is interpreted as well.
        builder.setTitle(R.string.title_warning).setMessage(Html.fromHtml(String.format("<font color='red'>%s</font>", message), Html.FROM_HTML_MODE_LEGACY)).setPositiveButton(R.string.btn_ok, null).show();
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public int getVersionCode(Context context) {
        int result = 0;

        final PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        return result;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getVersionName(Context context)  {
        String result = "";
        final PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        return result;
    }

    public File getSystemExternalStorage() {
        // Returns the app's internal files directory from getFilesDir.
        return mActivity.getFilesDir();
    }

    /**
     * Uses the first entry of getExternalFilesDirs, the primary external storage, plus a folder
     * named after the session's profile; for profile 3 this is ".../profile_3". The folder and its
     * parents are created when absent.
     */
    public File getExternalStorage() {
        SessionManager session = new SessionManager(mActivity.getApplicationContext());
        File[] storages = ContextCompat.getExternalFilesDirs(mActivity.getApplicationContext(), null);
        File mainFolder = (new File(storages[0], String.format("profile_%d", session.profileID())));
        if (!mainFolder.exists()) {
            mainFolder.mkdirs();
        }

        return mainFolder;
    }

    /**
     * Same folder layout as getExternalStorage, but for the given profile id instead of the
     * session's.
     */
    public File getExternalStorageForProfile(int profileId) {
        SessionManager session = new SessionManager(mActivity.getApplicationContext());
        File[] storages = ContextCompat.getExternalFilesDirs(mActivity.getApplicationContext(), null);
        File mainFolder = (new File(storages[0], String.format("profile_%d", profileId)));
        if (!mainFolder.exists()) {
            mainFolder.mkdirs();
        }

        return mainFolder;
    }

    /**
     * Reads the current profile's web service URL and makes sure it ends with "/", so callers can
     * append relative paths; for example ".../api" becomes ".../api/".
     */
    public String getAPIURL() {
        SessionManager session = new SessionManager(mActivity.getApplicationContext());

        String webServiceURL = SysDatabase.getInstance().profile().getWebServiceURL(session.profileID());
        if (!webServiceURL.endsWith("/")) { //add terminate char
            webServiceURL = webServiceURL + "/";
        }

        return webServiceURL;
    }
}
