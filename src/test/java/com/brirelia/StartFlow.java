package com.brirelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brirelia.backend.Backend;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * The start as a user meets it: the backend stand-in on a test's own data, and the app
 * opened from LoginActivity. AsyncTasks run at once on the calling thread; their results wait on the
 * main looper until idle().
 */
final class StartFlow {
    /**
     * SETTING has no closing brace, so a caller can append more fields. Every use must add the
     * "}".
     */
    static final String SETTING = "{\"Version\":\"7.9.0\",\"AppVersion\":\"7.9.0.0\",\"ADAuthenticaton\":false,\"ADType\":0,"
            + "\"ClientID\":\"\",\"TenantID\":\"\",\"DisableStandardLogin\":false,\"AutoBlockLogin\":false,"
            + "\"AutoBlockLoginAttemp\":3,\"AutoBlockLoginTime\":10";
    /**
     * Signing in uses tom's Password "pw", and Sites [1] limits him to the first site.
     */
    static final String TOM = "{\"UserID\":1,\"Username\":\"tom\",\"Password\":\"pw\",\"ContactName\":\"Tom Baker\",\"CompanyID\":1,"
            + "\"CompanyContactID\":11,\"TabletSetting\":true,\"SyncAllSite\":false,\"Sites\":[1]}";

    final Path data;
    final Backend backend;

    /** The default tables (AppSetting, Users tom/pw, two sites), then the test's own (name, JSON) pairs. */
    StartFlow(Path dir, String... tables) throws Exception {
        data = dir;
        write("AppSetting", "[" + SETTING + "}]");
        write("Users", "[" + TOM + "]");
        write("Site", "[{\"SiteID\":1,\"SiteName\":\"Depot\",\"Address\":\"1 Main St\"},{\"SiteID\":2,\"SiteName\":\"Yard\",\"Address\":\"2 Side St\"}]");
        // Tables come in (name, JSON) pairs. An odd count throws, and a pair named like a default
        // overwrites that default's file.
        for (int i = 0; i < tables.length; i += 2)
            write(tables[i], tables[i + 1]);
        backend = Backend.start(dir, 0);
        // Set on every StartFlow, so tasks started from here on run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void write(String table, String json) throws Exception {
        Files.write(data.resolve(table + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    JSONArray table(String table) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(data.resolve(table + ".json")), StandardCharsets.UTF_8));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For SyncForm, whose tasks run on a thread of their own. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idle plus 10 ms sleep, about ten seconds in all before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The first start: no URL yet, so LoginActivity opens the profile screen. */
    static LoginActivity firstStart() {
        Host.prepare();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    /** The activity `from` started last, opened as the user sees it. */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Throws if `from` started nothing, because the next started intent is then null.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    /** Types the URL and saves; the device code shown is registered first when asked (as an administrator does). */
    ProfileActivity saveProfile(ProfileActivity profile, String url, boolean register) throws Exception {
        // The device code is read from the profile screen before saving, so the registration is in
        // place when the save checks it.
        if (register)
            write("Devices", "[{\"DeviceCode\":\"" + text(profile, R.id.devicecode) + "\"}]");
        ((EditText) profile.findViewById(R.id.url)).setText(url);
        profile.findViewById(R.id.btn_close).performClick();
        idle();
        return profile;
    }

    /** First start, the profile set to the stand-in, then the app opened again: the login screen after its service check. */
    LoginActivity open() throws Exception {
        // On a first start, the activity LoginActivity opens is the profile screen.
        ProfileActivity profile = saveProfile((ProfileActivity) next(firstStart()), backend.url(), true);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        return reopen();
    }

    /** The app opened again. */
    static LoginActivity reopen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_Login).performClick();
        idle();
    }

    static void pick(AdapterView<?> list, int position) {
        // A fresh row view is built from the adapter, and the click goes through the list's item
        // listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Signed in as tom, site 1 picked and synced (the sync's result given): the main menu. */
    brirelia mainMenu() throws Exception {
        LoginActivity login = open();
        signIn(login, "tom", "pw");
        SiteSelectionActivity sites = (SiteSelectionActivity) next(login);
        pick(sites.getListView(), 0);
        // The sync screen is never run. Its OK result is handed straight back, and site selection
        // goes on to the main menu.
        shadowOf(sites).receiveResult(shadowOf(sites).getNextStartedActivity(), Activity.RESULT_OK, null);
        return (brirelia) next(sites);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void stop() {
        backend.stop();
    }
}
