/*
 * Drives the sign-in screens end to end with StartFlow, built on a temporary folder and optionally
 * on pairs of a table name and its JSON rows, mostly the StartFlow defaults edited with
 * String.replace. Each test opens LoginActivity, acts on its views and dialogs, and follows the
 * activities it starts with next, receiveResult or the started intent. The assertions then read
 * the session, the app database, the system profile store and the served tables. After each test,
 * stop releases the StartFlow that the test created.
 */
package com.brirelia;

import static com.brirelia.StartFlow.firstStart;
import static com.brirelia.StartFlow.idle;
import static com.brirelia.StartFlow.next;
import static com.brirelia.StartFlow.pick;
import static com.brirelia.StartFlow.signIn;
import static com.brirelia.StartFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brirelia.database.Database;
import com.brirelia.database.SysDatabase;
import com.brirelia.form.ServerRun;
import com.brirelia.form.SyncForm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Sign-in, the profile list, the profile screen and Azure AD sign-in, from LoginActivity on the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StartFlow start;

    @After
    public void stop() {
        // Null when a test fails before creating it, hence the check.
        if (start != null)
            start.stop();
    }

    @Test
    public void signInKeepsTheUserAndOpensSiteSelection() throws Exception {
        start = new StartFlow(folder.getRoot().toPath());
        LoginActivity login = start.open();
        assertEquals("Version: 7900", text(login, R.id.version));

        signIn(login, "tom", "pw");

        // Login finishes itself once it hands over to site selection.
        assertTrue(login.isFinishing());
        assertEquals(SiteSelectionActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SessionManager session = new SessionManager(login);
        assertTrue(session.isLoggedIn());
        assertEquals(1, session.getUserID());
        assertEquals("Tom Baker", session.getContactName());
        // Sign-in stores the technician id in the app database's Setting table as well as the user
        // fields in the session.
        assertEquals(11, Database.getInstance().setting().getInt("TechnicianID", 0));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndAutoBlockLocks() throws Exception {
        // AutoBlockLogin is turned on with a limit of 2 attempts, so the first wrong password only
        // shows the server's message and the second locks the account.
        start = new StartFlow(folder.getRoot().toPath(),
                "AppSetting", "[" + StartFlow.SETTING.replace("\"AutoBlockLogin\":false", "\"AutoBlockLogin\":true")
                        .replace("\"AutoBlockLoginAttemp\":3", "\"AutoBlockLoginAttemp\":2") + "}]");
        LoginActivity login = start.open();

        signIn(login, "tom", "nope");
        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
        // After one failure the served user row is not yet locked.
        assertFalse(start.table("Users").getJSONObject(0).optBoolean("Locked"));

        signIn(login, "tom", "nope");
        assertEquals("This account has been locked. Please try again after 10 minutes or contact system administrator to unlock account.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(start.table("Users").getJSONObject(0).getBoolean("Locked"));

        // Once locked, even the right password leaves login open and keeps no session.
        signIn(login, "tom", "pw");
        assertFalse(login.isFinishing());
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    @Test
    public void aPickedProfileSignsInAndSyncsIntoItsOwnDatabase() throws Exception {
        // SyncAllSite is on, so sign-in starts SyncForm rather than site selection.
        start = new StartFlow(folder.getRoot().toPath(),
                "Users", "[" + StartFlow.TOM.replace("\"SyncAllSite\":false", "\"SyncAllSite\":true") + "]");
        // open() signs into the first profile; a second profile is then created against the same
        // server URL.
        int first = new SessionManager(start.open()).profileID();
        int second = SysDatabase.getInstance().profile().create("second tablet", start.backend.url());   // listed after brireLia
        LoginActivity login = StartFlow.reopen();
        ((ViewGroup) login.findViewById(R.id.profile)).getChildAt(0).performClick();
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.list), 1);

        signIn(login, "tom", "pw");
        // The SyncForm started by sign-in is run through ServerRun and must have finished.
        SyncForm sync = ServerRun.sync(shadowOf(login).getNextStartedActivity());
        assertTrue(sync.isFinishing());
        // The picked profile is now the session's profile, and its database received the served
        // site and technician id.
        assertEquals(second, new SessionManager(login).profileID());
        assertEquals("Yard", Database.getInstance().site().getSiteName(2));
        assertEquals(11, Database.getInstance().setting().getInt("TechnicianID", 0));
        // The first profile's database file, opened read-only in its own storage folder, has no
        // Site rows and no TechnicianID setting, so the sync wrote only into the second profile's
        // database.
        File old = new File(ApplicationLibrary.getInstance().getExternalStorageForProfile(first), "brirelia.db");
        SQLiteDatabase firstDb = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, DatabaseUtils.queryNumEntries(firstDb, "Site"));
        assertEquals(0, DatabaseUtils.queryNumEntries(firstDb, "Setting", "SettingName = ?", new String[]{"TechnicianID"}));
        firstDb.close();
    }

    @Test
    public void profileListAddsOpensAndRemovesProfiles() throws Exception {
        start = new StartFlow(folder.getRoot().toPath());
        // With firstStart, login's first started activity is the profile screen, as the next test
        // shows; it is discarded here to reach the profile list.
        LoginActivity login = firstStart();
        shadowOf(login).getNextStartedActivity();
        ((ViewGroup) login.findViewById(R.id.profile).getParent()).getChildAt(1).performClick();
        ProfileListActivity list = (ProfileListActivity) next(login);
        ListView rows = list.findViewById(R.id.profile_list);
        assertEquals(2, rows.getAdapter().getCount());

        // Row 1 starts a profile screen with an empty name; after that screen returns
        // RESULT_CANCELED the list has 3 rows, and row 1 then opens the profile named brireLia.
        pick(rows, 1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("", text(Robolectric.buildActivity(ProfileActivity.class, edit).setup().get(), R.id.profile_name));
        shadowOf(list).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertEquals(3, rows.getAdapter().getCount());
        pick(rows, 1);
        assertEquals("brireLia", text(next(list), R.id.profile_name));

        View row = rows.getAdapter().getView(0, null, rows);
        // The remove button of row 0 deletes that profile, leaving 2 rows with id 1 at the top.
        row.findViewById(R.id.btn_remove).performClick();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(1, rows.getAdapter().getItemId(0));

        list.findViewById(R.id.btn_close).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void profileChecksTheServerAndRefusesBlankUrlAndUnregisteredDevice() throws Exception {
        start = new StartFlow(folder.getRoot().toPath());
        LoginActivity login = firstStart();
        ProfileActivity profile = (ProfileActivity) next(login);
        String code = text(profile, R.id.devicecode);
        // The device code must be eight uppercase letters or digits; if not, the failure message
        // is the code itself.
        assertTrue(code, code.matches("[0-9A-Z]{8}"));

        // An empty URL is refused with an alert before anything else is checked.
        start.saveProfile(profile, "", false);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Web Service URL is invalid"));

        ((EditText) profile.findViewById(R.id.profile_name)).setText("Depot tablet");
        // With a name and the server URL but the last argument false, a toast names the device
        // code and the profile screen stays open; with true it saves and finishes with RESULT_OK.
        start.saveProfile(profile, start.backend.url(), false);
        assertEquals("Device is not registered.\nRegister device " + code + " with brireLia and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        start.saveProfile(profile, start.backend.url(), true);
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The saved profile becomes the session's profile, and its web service URL is stored in
        // the system database.
        int id = new SessionManager(login).profileID();
        assertEquals(start.backend.url(), SysDatabase.getInstance().profile().getWebServiceURL(id));

        // Reopened with the profile id as a long "_id" extra, an edit that changes only the name
        // is saved under the same id.
        profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("_id", (long) id)).setup().get();
        ((EditText) profile.findViewById(R.id.profile_name)).setText("Workshop tablet");
        start.saveProfile(profile, start.backend.url(), false);
        Cursor saved = SysDatabase.getInstance().profile().getProfile(id);
        assertEquals("a new name under the same URL is kept", "Workshop tablet", saved.getString(saved.getColumnIndex("ProfileName")));
        saved.close();
    }

    @Test
    public void azureSignInAsksTheAccountUpdatesTheUserAndSignsIn() throws Exception {
        // AD sign-in is turned on with type 3 and a client id, and standard login is turned off,
        // so only the AD panel is visible.
        start = new StartFlow(folder.getRoot().toPath(), "AppSetting", "[" + StartFlow.SETTING
                .replace("\"ADAuthenticaton\":false,\"ADType\":0,\"ClientID\":\"\"", "\"ADAuthenticaton\":true,\"ADType\":3,\"ClientID\":\"app-1\"")
                .replace("\"DisableStandardLogin\":false", "\"DisableStandardLogin\":true") + "}]");
        LoginActivity login = start.open();
        ViewGroup azure = login.findViewById(R.id.pnl_azurelogin);
        assertEquals(View.VISIBLE, azure.getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.pnl_login).getVisibility());

        // The panel's first child starts AD sign-in; the dialog it shows takes the account name in
        // its EditText.
        azure.getChildAt(0).performClick();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(page).getView()).setText("ann@example.org");
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work that accepting the dialog posted, so the results below are in place.
        idle();

        // The account name is added as the second served Users row, marked ADLogin, and the
        // session records the AD login.
        JSONObject ann = start.table("Users").getJSONObject(1);
        assertEquals("ann@example.org", ann.getString("Username"));
        assertTrue(ann.getBoolean("ADLogin"));
        assertEquals(SiteSelectionActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new SessionManager(login).getADLogin());

        // Reopening login goes straight to site selection again without a new prompt.
        LoginActivity again = StartFlow.reopen();
        assertEquals("the account is kept", SiteSelectionActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
