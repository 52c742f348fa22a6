/*
 * Drives the settings screen, SettingForm, under Robolectric against a ServerRun server rooted in
 * each test's temporary folder. A company, a technician contact and a site are seeded in the local
 * Database and selected through the CompanyID, TechnicianID and DefaultSiteID settings. The tests
 * check several things: each menu entry flips to its own tab; edited settings are saved on leaving
 * and read back by SettingForm, PettyCashList and its cost dialog; the sync, asset import and
 * asset re-sync buttons start SyncForm with the right extras; the support button uploads the
 * database; and the notification button toggles the service. The nested RunningServices shadow
 * lists a started service in the ActivityManager so the screen can report its status.
 */
package com.brirelia.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.fmxService;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.CustomViewFlipper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /** One control of each tab, in the order of the menu. */
    private static final int[] TABS = {R.id.devicecode, R.id.company, R.id.downloaddocument, R.id.imagesize,
            R.id.startservicebtn, R.id.lockorientation, R.id.show_job_description, R.id.save_site, R.id.btn_importasset,
            R.id.btn_support};
    /**
     * Menu labels, index for index with TABS: menu entry i must read MENUS[i] and show the tab
     * that holds TABS[i], and the label count must equal the flipper's child count.
     */
    private static final String[] MENUS = {"Web Service", "Detail", "Sync", "Camera", "Notification", "Display",
            "Job Display", "General", "Import", "Support"};

    /**
     * JUnit creates this folder before each test and deletes it afterwards; its root is the path
     * handed to ServerRun.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerRun server;

    @Before
    public void setUp() throws Exception {
        // The server starts with an Asset table of two assets on different sites, 5 and 6; only
        // the re-sync test reads it, and there just the site 5 asset is expected back.
        server = new ServerRun(folder.getRoot().toPath(), "Asset", """
                [{"AssetID":31,"AssetName":"Boiler","SiteID":5,"RecordVersion":1},
                 {"AssetID":32,"AssetName":"Chiller","SiteID":6,"RecordVersion":1}]""");
        // Local seed: company 4, contact 9 of company 4 acting as technician, and site 5, chosen
        // through the three settings below so the screen's spinners open on them.
        Database db = Database.getInstance();
        db.company().create(4, "Acme Services", false, true, false, true, 1);
        ContentValues tech = new ContentValues();
        tech.put("_id", 9);
        tech.put("CompanyID", 4);
        tech.put("ContactName", "Tom Tech");
        tech.put("UserID", 2);
        tech.put("IsActive", 1);
        db.contact().create(tech);
        db.site().create(5, "Harbour Site", "1 Quay St", false);
        db.setting().setSetting("CompanyID", 4);
        db.setting().setSetting("TechnicianID", 9);
        db.setting().setSetting("DefaultSiteID", 5);
    }

    @After
    public void tearDown() {
        // Runs after every test; the support test has already stopped the server once on purpose,
        // so stop is called twice there.
        server.stop();
    }

    /** Each menu name shows its group; what is set is saved and read back by the screens. */
    @Test
    public void everyGroupIsShownByItsMenuAndSavedSettingsAreReadBack() {
        // setup() runs create, start and resume, so the form has loaded its settings before
        // anything is read.
        SettingForm form = Robolectric.buildActivity(SettingForm.class).setup().get();
        // The device code field must show the id that ApplicationLibrary reports, and the three
        // spinners open on the seeded company, technician and site because those ids are the saved
        // settings.
        assertEquals(ApplicationLibrary.getInstance().getDeviceID(), text(form, R.id.devicecode));
        assertEquals("Acme Services", ((CustomSpinner) form.findViewById(R.id.company)).getSelectedItemText());
        assertEquals("Tom Tech", ((CustomSpinner) form.findViewById(R.id.technician)).getSelectedItemText());
        assertEquals("Harbour Site", ((CustomSpinner) form.findViewById(R.id.site)).getSelectedItemText());
        ListView menu = form.findViewById(R.id.menu);
        CustomViewFlipper tabs = form.findViewById(R.id.tabview);
        assertEquals(MENUS.length, tabs.getChildCount());
        // The menu is walked from the last entry down. The flipper opens on child 0, so every
        // click but the final one must move it to a different child, and a click that did nothing
        // fails at once.
        for (int i = MENUS.length - 1; i >= 0; i--) {
            // Builds a fresh row view for position i to read its label, without depending on the
            // list having laid out its rows.
            assertEquals(MENUS[i], ((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.text)).getText().toString());
            menu.performItemClick(null, i, 0);
            assertEquals(MENUS[i], i, tabs.getDisplayedChild());
            // The marker control proves the shown child is that tab's layout, not merely some
            // child at the right index.
            assertNotNull(MENUS[i], tabs.getCurrentView().findViewById(TABS[i]));
        }

        ((RadioButton) form.findViewById(R.id.orientationlandscape)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.show_inventorymenu)).setChecked(false);
        ((EditText) form.findViewById(R.id.syncday)).setText("3");
        ((EditText) form.findViewById(R.id.markupPercent)).setText("15");
        // Leaving through the back button is what saves the edits; the form then ends with
        // RESULT_OK and is finishing.
        form.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        // The defaults passed to getInt and getBoolean (0, 7, true) differ from the expected
        // values, so each assertion passes only if the setting was really stored.
        assertEquals(4, Database.getInstance().setting().getInt("CompanyID", 0));
        assertEquals(9, Database.getInstance().setting().getInt("TechnicianID", 0));
        assertEquals(3, Database.getInstance().setting().getInt("SyncDays", 7));
        assertFalse(Database.getInstance().setting().getBoolean("ShowInventoryMenu", true));

        // A second SettingForm must show the saved values, proving they are read back from the
        // database and not held by the first instance.
        form = Robolectric.buildActivity(SettingForm.class).setup().get();
        assertTrue(((RadioButton) form.findViewById(R.id.orientationlandscape)).isChecked());
        assertFalse(((CheckBox) form.findViewById(R.id.show_inventorymenu)).isChecked());
        assertEquals("3", text(form, R.id.syncday));
        // Other screens read the same settings: PettyCashList requests landscape, and the cost
        // dialog opened by its new button pre-fills the 15 percent markup.
        PettyCashList list = Robolectric.buildActivity(PettyCashList.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, list.getRequestedOrientation());
        list.findViewById(R.id.btn_new).performClick();
        Dialog cost = ShadowDialog.getLatestDialog();
        assertEquals("15", ((EditText) cost.findViewById(R.id.markupPercent)).getText().toString());
    }

    /** Sync; import assets from the profile folder's Asset.xml; re-sync assets from the server. */
    @Test
    public void syncImportAndResyncOfAssets() throws Exception {
        // Writes Asset.xml into the app's external storage folder. The first asset has a site, a
        // day-first date and an attribute Blue for field 3; the second has an empty number and no
        // site.
        Files.write(new File(ApplicationLibrary.getInstance().getExternalStorage(), "Asset.xml").toPath(), """
                <?xml version="1.0" encoding="utf-8"?>
                <export>
                  <assets total="2">
                    <asset><assetid>71</assetid><assetname>Lift</assetname><assetno>L-1</assetno><siteid>5</siteid>
                      <quantity>1</quantity><installationdate>04/05/2021</installationdate><extra><x>1</x></extra></asset>
                    <asset><assetid>72</assetid><assetname>Pump</assetname><assetno></assetno></asset>
                  </assets>
                  <attributes><attribute><assetid>71</assetid><assettypefieldid>3</assettypefieldid><value>Blue</value></attribute></attributes>
                </export>""".getBytes(StandardCharsets.UTF_8));
        // An existing local asset that the import is expected to replace.
        ContentValues old = new ContentValues();
        old.put("AssetID", 1);
        old.put("AssetName", "Old fan");
        Database.getInstance().asset().createAsset(old);
        SettingForm form = Robolectric.buildActivity(SettingForm.class).setup().get();

        // The plain sync button starts SyncForm for a result, with no extras at all.
        form.findViewById(R.id.btn_sync).performClick();
        Intent sync = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(SyncForm.class.getName(), sync.getComponent().getClassName());
        assertNull(sync.getExtras());

        // Import starts SyncForm too; running that intent through ServerRun.sync must end with
        // RESULT_OK.
        form.findViewById(R.id.btn_importasset).performClick();
        sync = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Activity.RESULT_OK, shadowOf(ServerRun.sync(sync)).getResultCode());
        // Old fan is gone and both file assets exist, in that order, so the import replaced the
        // local table rather than adding to it.
        assertEquals("Lift, Pump", assetNames());
        Cursor lift = Database.getInstance().asset().getAsset(Database.getInstance().asset().getPrimaryID(71));
        assertEquals("L-1", lift.getString(lift.getColumnIndex("AssetNo")));
        assertEquals(5, lift.getInt(lift.getColumnIndex("SiteID")));
        // The file's 04/05/2021 is stored as 2021-05-04 00:00:00, so the first part is read as the
        // day and the second as the month.
        assertEquals("2021-05-04 00:00:00", lift.getString(lift.getColumnIndex("InstallationDate")));
        lift.close();
        assertEquals("Blue", Database.getInstance().assetfield().getValue(Database.getInstance().asset().getPrimaryID(71), 3));

        // Re-sync clears the local assets as soon as the button is pressed, before SyncForm has
        // run.
        form.findViewById(R.id.btn_syncasset).performClick();
        assertEquals("", assetNames());
        sync = shadowOf(form).getNextStartedActivityForResult().intent;
        assertTrue(sync.getBooleanExtra("SyncAsset", false));
        assertEquals(Activity.RESULT_OK, shadowOf(ServerRun.sync(sync)).getResultCode());
        // Of the server's two assets only Boiler, on site 5, comes back; Chiller is on site 6, and
        // DefaultSiteID is 5.
        assertEquals("Boiler", assetNames());
    }

    /** Without Asset.xml the import fails with its message and the assets stay. */
    @Test
    public void importWithoutAssetXmlFailsAndKeepsTheAssets() {
        // The same existing asset as in the import test, used to show that a failed import leaves
        // it in place.
        ContentValues old = new ContentValues();
        old.put("AssetID", 1);
        old.put("AssetName", "Old fan");
        Database.getInstance().asset().createAsset(old);
        // SyncForm gets only ImportAsset, and no Asset.xml has been written in this test.
        SyncForm sync = ServerRun.sync(new Intent().putExtra("ImportAsset", true));
        // On failure SyncForm stays open instead of finishing, and the reason appears in its log
        // view.
        assertFalse(sync.isFinishing());
        assertTrue(text(sync, R.id.log).contains("Asset.xml file does not exists"));
        assertEquals("Old fan", assetNames());
    }

    /** The database goes to the server with the device, company and technician; a failure says so. */
    @Test
    public void supportSendsTheDatabase() throws Exception {
        SettingForm form = Robolectric.buildActivity(SettingForm.class).setup().get();
        form.findViewById(R.id.btn_support).performClick();
        // The outcome arrives as a toast, so the test waits with ServerRun.await until one has
        // been shown.
        ServerRun.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Database file uploaded successfully.", ShadowToast.getTextOfLatestToast());
        // The server's DeviceDatabase table receives a row with the device id and the names, not
        // the ids, of the selected company and technician.
        JSONObject sent = server.table("DeviceDatabase").getJSONObject(0);
        assertEquals(ApplicationLibrary.getInstance().getDeviceID(), sent.getString("DeviceID"));
        assertEquals("Acme Services", sent.getString("Company"));
        assertEquals("Tom Tech", sent.getString("Technician"));

        // With the server stopped, the same button must report failure.
        server.stop();
        // Without this reset the success toast from above would end the next wait at once.
        ShadowToast.reset();
        form.findViewById(R.id.btn_support).performClick();
        ServerRun.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Database file failed to upload.", ShadowToast.getTextOfLatestToast());
    }

    /** The button starts and stops the notification service and shows its status. */
    @Test
    @Config(shadows = RunningServices.class)
    public void notificationServiceStartsAndStops() {
        // RunningServices is installed for this test only, so starting the service also lists it
        // as running, which is what the status label reports.
        SettingForm form = Robolectric.buildActivity(SettingForm.class).setup().get();
        TextView button = form.findViewById(R.id.startservicebtn);
        assertEquals("Service status: Stopped", text(form, R.id.servicestatuslbl));

        // The first click starts the service, which Robolectric records on the application, and
        // the label and button text switch to the running state.
        button.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(fmxService.class.getName(), started.getComponent().getClassName());
        assertEquals("Service status: Running", text(form, R.id.servicestatuslbl));
        assertEquals("Stop Notification Service", button.getText().toString());

        // The second click stops it; the shadow drops it from the running list, so the label
        // returns to Stopped.
        button.performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(fmxService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("Service status: Stopped", text(form, R.id.servicestatuslbl));
        assertEquals("Start Notification Service", button.getText().toString());
    }

    /**
     * Reads a view's current text as a String; the id must belong to a TextView or a subclass of
     * it.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins all local asset names with ", " in cursor order, giving "" when the table is empty.
     */
    private static String assetNames() {
        StringBuilder names = new StringBuilder();
        Cursor c = Database.getInstance().asset().getAll();
        while (c.moveToNext())
            names.append(names.length() == 0 ? "" : ", ").append(c.getString(c.getColumnIndex("AssetName")));
        c.close();
        return names.toString();
    }

    /** The host's part: the system lists a started service as running until it is stopped. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class RunningServices extends ShadowContextImpl {
        /**
         * Static so every ContextImpl shadow shares one list; because it is static it would
         * outlive a test, which is why reset clears it.
         */
        private static final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

        @Implementation
        protected ComponentName startService(Intent service) {
            // Lets Robolectric record the started service as usual, then adds its component to the
            // running list and republishes it.
            ComponentName name = super.startService(service);
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = service.getComponent();
            running.add(info);
            publish();
            return name;
        }

        @Implementation
        protected boolean stopService(Intent service) {
            // Removes every entry for the stopped component, so repeated starts leave no
            // leftovers, and publishes before the normal stop runs.
            running.removeIf(info -> info.service.equals(service.getComponent()));
            publish();
            return super.stopService(service);
        }

        /**
         * Robolectric calls this between tests, so a service left running in one test is not
         * listed in the next.
         */
        @Resetter
        public static void reset() {
            running.clear();
        }

        private static void publish() {
            // Hands the ActivityManager shadow a copy of the list, which its running-services
            // query returns; later edits to running do not change the copy.
            ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(manager).setServices(new ArrayList<>(running));
        }
    }
}
