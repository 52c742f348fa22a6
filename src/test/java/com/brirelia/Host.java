/*
 * Sets up a Robolectric environment like a ready device. prepare grants four permissions, marks
 * external storage mounted, registers a connected Wi-Fi network as active beside a disconnected
 * mobile one, and gives the GPS and passive providers one shared, current last fix. boot calls
 * prepare first, then builds a plain host activity and initialises the library, the system
 * database, a profile and the app database in that order, returning the activity.
 */
package com.brirelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.brirelia.database.Database;
import com.brirelia.database.SysDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device holds before the app runs: the permissions LoginActivity
 * checks, mounted external storage, a connected Wi-Fi network and a GPS fix (also the passive
 * provider's last fix).
 */
public final class Host {
    private Host() {
    }

    /**
     * The host's part, then what LoginActivity.initialiseAndStart sets up before any other screen
     * runs: the library bound to an activity, both databases and a profile pointing at url.
     */
    public static Activity boot(String url) {
        // The device state must exist before the activity is built, so everything initialised from
        // it sees the prepared permissions, storage, network and location.
        prepare();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationLibrary.CreateLibrary(host);
        // The system database is initialised before a profile is created in it, and the new
        // profile id is put in the session before Database.InitialiseDatabase runs.
        SysDatabase.InitialiseDatabase();
        new SessionManager(host.getApplicationContext())
                .setProfileID(SysDatabase.getInstance().profile().create("brireLia", url));
        Database.InitialiseDatabase();
        return host;
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // NetworkInfo has no public constructor, so the shadow builds one: connected, of type
        // Wi-Fi, subtype 0, available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance does not fill in the name that getTypeName() returns, so it is set through
        // reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Robolectric's default networks are cleared first, so only the two registered here exist.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Wi-Fi is the active network, so a connectivity check sees a connected Wi-Fi link.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8688);
        fix.setLongitude(151.2093);
        // Stamped with the current time so the fix is as new as the test run.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The passive provider gets the same fix object, so either provider reports the same
        // position.
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
    }
}
