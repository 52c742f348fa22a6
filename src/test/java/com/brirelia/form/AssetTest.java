package com.brirelia.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.Host;
import com.brirelia.R;
import com.brirelia.backend.Backend;
import com.brirelia.database.Database;
import com.brirelia.sync.SyncAsset;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.CustomViewFlipper;

import org.json.JSONArray;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The ASSET tile: asset list, asset form, building info, manufacturer. */
@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Backend backend;
    private Activity host;
    private Database db;

    @Before
    public void setUp() {
        backend = Backend.start(folder.getRoot().toPath(), 0);
        host = Host.boot(backend.url());
        db = Database.getInstance();
        // Site 5, building 7, level 11 and room 13 form a single chain; the tests tap rows by
        // these ids and compare navigation titles built from these names.
        db.site().create(5, "Harbour Site", "1 Quay St", false);
        ContentValues building = new ContentValues();
        building.put("_id", 7);
        building.put("SiteID", 5);
        building.put("BuildingName", "North Wing");
        // Alarm 1 and key 0 appear as Yes and No on the building screen, and the two coordinates
        // become the geo: URI its map button opens.
        building.put("AlarmPresent", 1);
        building.put("OwnerHoldsKey", 0);
        building.put("GPSLatitude", -33.5);
        building.put("GPSLongitude", 151.25);
        db.building().createFromContent(building);
        db.level().create(11, 7, "Ground");
        db.room().create(13, 11, "Plant Room");
        db.assetsystem().create(2, "HVAC", 0);
        ContentValues type = new ContentValues();
        type.put("_id", 3);
        type.put("AssetTypeDesc", "Chiller");
        type.put("AssetSystemID", 2);
        // Expected life 20 on type 3 is copied into the form's expected-life field when the type
        // is picked.
        type.put("ExpectedLifeYears", 20);
        db.assettype().createFromContent(type);
        // TechnicianID points at contact 60, which is created just below.
        db.setting().setSetting("TechnicianID", 60);
        ContentValues tech = new ContentValues();
        tech.put("_id", 60);
        tech.put("ContactName", "Sam Tech");
        db.contact().create(tech);
        // Both fields belong to type 3: field 21 (field type 1) takes typed text through a dialog,
        // and field 22 (field type 2) is set to True by a single tap, as the form test shows.
        field(21, "Refrigerant", 1);
        field(22, "Serviced", 2);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Drill down site, building, level, room; building info; quantity +/-; back up a level. */
    @Test
    public void assetListDrillsDownToTheRoomAndChangesQuantity() {
        // The chiller sits in level 11 and room 13, while the boiler has only site and building,
        // so it counts at building level but not inside the room.
        long chiller = asset("Chiller", "B100", 11, 13);
        asset("Boiler", null, null, null);
        db.setting().setSetting("ShowQTYPanelOnAssetList", true);
        // With ShowQTYPanelOnAssetList set before the list is built, each row shows its quantity
        // buttons.
        AssetList list = Robolectric.buildActivity(AssetList.class).setup().get();
        assertEquals("2", text(list, R.id.assetcount));

        ListView nav = list.findViewById(R.id.sitelist);
        // Rows are tapped by adapter id, so 5 selects the site row whatever its position.
        tap(nav, 5);
        idle();
        // After the site tap, the first row's info button is expected to start BuildingForm
        // through the host activity, with request code 16 and building 7 as a long _id extra.
        nav.getChildAt(0).findViewById(R.id.btn_info).performClick();
        ShadowActivity.IntentForResult info = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(BuildingForm.class.getName(), info.intent.getComponent().getClassName());
        assertEquals(16, info.requestCode);
        assertEquals(7L, info.intent.getLongExtra("_id", 0));

        // Tapping building 7 and then level 11 extends the breadcrumb; the room is not yet part of
        // it.
        tap(nav, 7);
        tap(nav, 11);
        assertEquals("Harbour Site > North Wing > Ground", text(list, R.id.navigation_title));
        tap(nav, 13);
        // Only the chiller is in room 13.
        assertEquals("1", text(list, R.id.assetcount));

        idle();
        View row = list.getListView().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.quantity_pnl).getVisibility());
        // Each quantity button writes to the database at once: up takes Quantity from 1 to 2, and
        // down brings it back to 1.
        row.findViewById(R.id.btn_quantity_up).performClick();
        assertEquals(2, column(chiller, "Quantity"));
        idle();
        // The row is looked up again after idling, because the first click may have refreshed the
        // list and replaced the row's views.
        list.getListView().getChildAt(0).findViewById(R.id.btn_quantity_down).performClick();
        assertEquals(1, column(chiller, "Quantity"));

        // Two backs leave the room and then the level, returning to the building, where the boiler
        // counts again.
        list.findViewById(R.id.navigation_back).performClick();
        list.findViewById(R.id.navigation_back).performClick();
        assertEquals("back at the building: both its assets", "2", text(list, R.id.assetcount));
    }

    /** Search by typed text, the code scanner and a keyboard-wedge scan; no match warns. */
    @Test
    public void assetListFindsAnAssetByBarcodeAndWarnsWhenNothingMatches() {
        long chiller = asset("Chiller", "B100", 11, 13);
        AssetList list = Robolectric.buildActivity(AssetList.class).setup().get();
        // Toolbar buttons are picked by position: 0 opens the typed search, 1 the scanner and 2
        // the sync; reordering the toolbar breaks these steps.
        ViewGroup toolbar = list.findViewById(R.id.toolbar);

        toolbar.getChildAt(0).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.inputvalue)).setText("B100");
        // A typed match opens AssetForm on that asset with request code 2, which assertOpened
        // checks.
        search.findViewById(R.id.btn_ok).performClick();
        assertOpened(list, chiller);

        toolbar.getChildAt(1).performClick();
        AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(scan).getView()).setText("B100");
        // The scanner dialog's view is an EditText; its positive button does the lookup, and the
        // form opens only once the looper has run.
        scan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertOpened(list, chiller);

        // A keyboard-wedge scanner types keys and then Enter: the down and up pairs for B, 1, 0, 0
        // build the code, and the Enter key-up alone triggers the lookup.
        for (int key : new int[]{KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0}) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertOpened(list, chiller);

        toolbar.getChildAt(0).performClick();
        search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.inputvalue)).setText("Z999");
        search.findViewById(R.id.btn_ok).performClick();
        // With no match, no activity is started and an alert names the unmatched code instead.
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertEquals("No match found for barcode Z999",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Copy opens the copy; delete is refused for an asset a job uses; sync asks SyncForm. */
    @Test
    public void assetListCopiesRefusesToDeleteAnAssetAJobUsesAndSyncs() {
        long chiller = asset("Chiller", "B100", 11, 13);
        long boiler = asset("Boiler", null, null, null);
        ContentValues job = new ContentValues();
        job.put("JobDesc", "Service the chiller");
        // The job refers to the chiller's local id, which makes the chiller undeletable; the
        // boiler has no job.
        job.put("AssetID", chiller);
        db.job().createJob(job);
        AssetList list = Robolectric.buildActivity(AssetList.class).setup().get();

        // Deleting the chiller only warns; deleting the boiler removes it from both the list count
        // and the table, leaving one row.
        longPress(list, chiller, "Delete");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Can not delete asset attached to jobs."));
        longPress(list, boiler, "Delete");
        assertEquals("1", text(list, R.id.assetcount));
        assertEquals(1, count("select _id from Asset"));

        // Copy inserts a second Chiller row and opens the form on the new row's id, not on the
        // original's.
        longPress(list, chiller, "Copy");
        long copyId = shadowOf(list).getNextStartedActivityForResult().intent.getLongExtra("_id", 0);
        assertTrue(copyId != chiller);
        assertEquals(2, count("select _id from Asset where AssetName = 'Chiller'"));

        ((ViewGroup) list.findViewById(R.id.toolbar)).getChildAt(2).performClick();
        // The sync button starts SyncForm with the SyncAsset flag set and request code 3.
        ShadowActivity.IntentForResult sync = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SyncForm.class.getName(), sync.intent.getComponent().getClassName());
        assertTrue(sync.intent.getBooleanExtra("SyncAsset", false));
        assertEquals(3, sync.requestCode);
    }

    /**
     * A new asset from the list's place, its type's defaults and attributes, a photo, a
     * comment, the main picture, raising a job, then Save.
     */
    @Test
    public void assetFormCreatesAnAssetThroughItsTabsAndSavesIt() throws IOException {
        // The intent extras place the new asset at site 5, building 7, level 11 and room 13, so
        // the room spinner starts on Plant Room.
        ActivityController<AssetForm> controller = newAsset("Chiller 1");
        AssetForm form = controller.get();
        assertEquals("Plant Room", ((CustomSpinner) form.findViewById(R.id.room)).getSelectedItemText());
        // Picking type 3 copies its expected life of 20 into the form.
        pick(form, R.id.assettype, 3);
        assertEquals("20", text(form, R.id.expectedlifeyears));
        // The asset's row already exists before Save, so the tabs can attach attributes, photos
        // and comments to its id.
        long id = Long.parseLong(single("select _id from Asset where AssetName = 'Chiller 1'"));

        // Tab 1 shows the attribute list: one tap stores True for field 22, and field 21 takes
        // typed text through a dialog.
        tab(form, 1);
        assertEquals(R.id.attributelist, ((CustomViewFlipper) form.findViewById(R.id.tabview)).getCurrentView().getId());
        tap(form.findViewById(R.id.attributelist), 22);
        assertEquals("True", db.assetfield().getValue((int) id, 22));
        setAttribute(form, 21, "R134a");
        assertEquals("R134a", db.assetfield().getValue((int) id, 21));

        tab(form, 2);
        String photo = addPhoto(form);
        // One returned picture gives one cell in the photos grid.
        assertEquals(1, ((GridView) form.findViewById(R.id.gridview)).getAdapter().getCount());

        tab(form, 4);
        form.findViewById(R.id.btn_new).performClick();
        // The comment dialog is a fragment found by its tag, so the looper must run first for the
        // fragment transaction to complete.
        idle();
        DialogFragment comment = (DialogFragment) form.getFragmentManager().findFragmentByTag("asset_comment_dialog");
        ((EditText) comment.getView().findViewById(R.id.comment)).setText("Belt worn");
        comment.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals(1, ((ListView) form.findViewById(R.id.commentlist)).getAdapter().getCount());

        tab(form, 0);
        // The main picture on tab 0 uses camera request 5, unlike the photos tab's 10, and the
        // returned file appears at once in the photo view.
        form.findViewById(R.id.takephoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(5, camera.requestCode);
        String main = jpeg("main.jpg");
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", main));
        assertNotNull(((ImageView) form.findViewById(R.id.photo)).getDrawable());

        ((ViewGroup) form.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // Toolbar button 0 on the form raises a job for this asset, passing its id as an int
        // AssetID extra with request code 1.
        ShadowActivity.IntentForResult raise = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(JobForm.class.getName(), raise.intent.getComponent().getClassName());
        assertEquals((int) id, raise.intent.getIntExtra("AssetID", 0));
        assertEquals(1, raise.requestCode);

        // After Save, the row holds the place, the type and the main picture, and its Upload flag
        // is 1.
        save(controller);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Cursor c = db.asset().getAsset(id);
        assertEquals(5, c.getInt(c.getColumnIndex("SiteID")));
        assertEquals(13, c.getInt(c.getColumnIndex("SiteBuildingLevelRoomID")));
        assertEquals(3, c.getInt(c.getColumnIndex("AssetTypeID")));
        assertEquals(main, c.getString(c.getColumnIndex("PicturePath")));
        assertEquals(1, c.getInt(c.getColumnIndex("Upload")));
        c.close();
        assertEquals(photo, single("select PicturePath from AssetPhoto where _id = " + id));
        // The comment typed on tab 4 is stored against the asset's id.
        assertEquals(1, count("select _id from AssetComment where AssetID = " + id));
    }

    /** Editing a synced asset flags it for upload; a reading is added and given a value. */
    @Test
    public void assetFormEditsAnAssetAndRecordsAReading() {
        // The asset gets server id 900 and Upload 0, like a synced record; the reading below
        // refers to 900, not to the local id.
        long id = asset("Pump", null, null, null);
        db.asset().updateAssetID((int) id, 900);
        db.asset().setUpload(id, 0);
        db.readingtype().create(41, "Run hours", 0);
        ContentValues reading = new ContentValues();
        reading.put("_id", 31);
        reading.put("AssetID", 900);
        reading.put("ReadingTypeID", 41);
        db.assetreading().create(reading);
        // An existing asset is opened by passing its local row id as a long _id extra.
        ActivityController<AssetForm> controller = Robolectric.buildActivity(AssetForm.class, new Intent().putExtra("_id", id)).setup();
        AssetForm form = controller.get();
        // The reading-type spinner starts on the only type there is, Run hours.
        assertEquals("Run hours", ((CustomSpinner) form.findViewById(R.id.readingtype)).getSelectedItemText());

        // On tab 3, New adds a reading row; tapping that row opens a value dialog, and 12.5 is
        // stored for the row's id.
        tab(form, 3);
        form.findViewById(R.id.btn_new).performClick();
        ListView readings = form.findViewById(R.id.readinglist);
        assertEquals(1, readings.getAdapter().getCount());
        readings.performItemClick(null, 0, readings.getAdapter().getItemId(0));
        Dialog value = ShadowDialog.getLatestDialog();
        ((EditText) value.findViewById(R.id.inputvalue)).setText("12.5");
        value.findViewById(R.id.btn_ok).performClick();
        assertEquals(12.5, db.assetreadingvalue().getValue(readings.getAdapter().getItemId(0)), 0);

        // Upload is cleared again after the reading step, so the final 1 can only come from the
        // serial-number edit and Save.
        db.asset().setUpload(id, 0);
        ((EditText) form.findViewById(R.id.serialno)).setText("SN-1");
        save(controller);
        assertEquals(1, column(id, "Upload"));
    }

    /** What Save refuses, the settings that prefill and hide fields, and split by quantity. */
    @Test
    public void assetFormRefusesBadInputPrefillsHidesAndSplits() {
        asset("Chiller", "B100", 11, 13);
        AssetForm form = Robolectric.buildActivity(AssetForm.class).setup().get();
        // A blank form lists every problem in one warning and stays open.
        form.findViewById(R.id.btn_back).performClick();
        String warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(warning, warning.contains("Asset name can not be blank") && warning.contains("Site must be selected"));
        assertFalse(form.isFinishing());

        // These settings must be in place before the form is built: the saved manufacturer
        // prefills its field, and the barcode panel is hidden.
        db.setting().setSetting("SaveManufacturer", true);
        db.setting().setSetting("Manufacturer", "Acme");
        db.setting().setSetting("ShowAssetBarcode", false);
        ActivityController<AssetForm> controller = newAsset("Chiller 2");
        form = controller.get();
        assertEquals("Acme", text(form, R.id.manufacturer));
        assertEquals(View.GONE, form.findViewById(R.id.barcode_pnl).getVisibility());
        ((EditText) form.findViewById(R.id.barcode)).setText("B100");
        // The barcode panel is hidden, but its field still counts: B100 clashes with the chiller's
        // barcode at the same site.
        form.findViewById(R.id.btn_back).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Barcode already exists for this site"));

        ((EditText) form.findViewById(R.id.barcode)).setText("");
        ((EditText) form.findViewById(R.id.quantity)).setText("3");
        // Quantity 3 makes Save ask about splitting, so the form is not finishing yet and save()
        // does not pause it.
        save(controller);
        AlertDialog split = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to split asset?", shadowOf(split).getMessage().toString());
        split.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        // Choosing Yes finishes the form, and the pause is given here by hand because AssetForm
        // stores its data in onPause; afterwards there are three rows with quantity 1.
        controller.pause();
        assertEquals(3, count("select _id from Asset where AssetName = 'Chiller 2' and Quantity = 1"));
    }

    /** A new asset saved here goes to the server with its photo and attributes in the asset sync. */
    @Test
    public void aNewAssetSavedHereIsUploadedByTheAssetSync() throws Exception {
        ActivityController<AssetForm> controller = newAsset("Chiller 9");
        AssetForm form = controller.get();
        pick(form, R.id.assettype, 3);
        setAttribute(form, 21, "R134a");
        tab(form, 2);
        String photo = addPhoto(form);
        // Type, attribute and photo are all in place before Save, so the sync has all three to
        // send.
        save(controller);
        db.setting().setSetting("DefaultSiteID", 5);

        // The sync runs on the test thread with a handler on the main looper, and it must report
        // true.
        assertTrue(new SyncAsset().execute(new Handler(Looper.getMainLooper())));

        Path data = folder.getRoot().toPath();
        JSONObject asset = only(data, "Asset");
        assertEquals("Chiller 9", asset.getString("AssetName"));
        assertEquals(13, asset.getInt("SiteBuildingLevelRoomID"));
        int assetID = asset.getInt("AssetID");
        JSONObject attribute = only(data, "AssetAssetTypeField");
        assertEquals(assetID, attribute.getInt("AssetID"));
        assertEquals(21, attribute.getInt("AssetTypeFieldID"));
        assertEquals("R134a", attribute.getString("Value"));
        JSONObject document = only(data, "Document");
        assertEquals(assetID, document.getInt("AssetID"));
        // The document is named Asset<server id>-photo.jpg, and its stored file under files/ must
        // match the local photo byte for byte.
        assertEquals("Asset" + assetID + "-photo.jpg", document.getString("DocumentName"));
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()),
                Files.readAllBytes(data.resolve("files").resolve(document.getString("DocumentFile"))));
        // After the sync, the local row's AssetID column holds the id the server assigned.
        assertEquals("the local asset is the server's now", String.valueOf(assetID),
                single("select AssetID from Asset where AssetName = 'Chiller 9'"));
    }

    /** Details, contacts, a document opened through the provider, the photo and the map. */
    @Test
    public void buildingInfoShowsDetailsContactsDocumentPhotoAndMap() throws Exception {
        ContentValues contact = new ContentValues();
        contact.put("_id", 1);
        contact.put("SiteBuildingID", 7);
        contact.put("ContactName", "Jo Warden");
        // Contact and document both belong to building 7; the document's path is a real file in
        // external storage.
        db.siteBuildingContact().createFromContent(contact);
        File plan = new File(ApplicationLibrary.getInstance().getExternalStorage(), "plan.pdf");
        Files.write(plan.toPath(), "%PDF".getBytes());
        db.siteBuildingDocument().create(7, "Floor plan", plan.getPath());
        // A viewer activity with a VIEW filter for content-scheme PDFs is registered, so the
        // document's open intent has something to resolve to.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/pdf");
        pm.addIntentFilterForActivity(viewer, filter);

        BuildingForm form = Robolectric.buildActivity(BuildingForm.class,
                new Intent().putExtra("_id", 7L)).setup().get();
        // The building's name, its Yes and No flags and its one contact are shown as soon as the
        // screen opens.
        assertEquals("North Wing", text(form, R.id.buildingtitle));
        assertEquals("Yes", text(form, R.id.alarmpresent));
        assertEquals("No", text(form, R.id.keydetail));
        assertEquals(1, ((ListView) form.findViewById(R.id.contactlist)).getAdapter().getCount());

        ((ListView) form.findViewById(R.id.menu)).performItemClick(null, 2, 0);
        // Menu item 2 switches the flipper to the document list.
        CustomViewFlipper tabs = form.findViewById(R.id.tabview);
        assertEquals(R.id.documentlist, tabs.getCurrentView().getId());
        ListView docs = form.findViewById(R.id.documentlist);
        // Opening the document gives a content URI under the app's provider, with read permission
        // granted, rather than a file path.
        docs.performItemClick(null, 0, docs.getAdapter().getItemId(0));
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals("content://com.brirelia.provider/profile_1/plan.pdf", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The returned picture is shown at once and saved as the building's PicturePath, where
        // getUploadRecord finds it.
        form.findViewById(R.id.takephoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CameraView.class.getName(), camera.intent.getComponent().getClassName());
        String photo = jpeg("building.jpg");
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", photo));
        assertNotNull(((ImageView) form.findViewById(R.id.photo)).getDrawable());
        Cursor c = db.building().getUploadRecord();
        assertTrue(c.moveToFirst());
        assertEquals(photo, c.getString(c.getColumnIndex("PicturePath")));
        c.close();

        // On this screen btn_new opens the map: the building's coordinates are formatted with six
        // decimals into a geo: URI.
        form.findViewById(R.id.btn_new).performClick();
        assertEquals("geo:-33.500000,151.250000", shadowOf(form).getNextStartedActivity().getDataString());
    }

    /** Reached from the asset form; a blank manufacturer name is refused, a name is saved. */
    @Test
    public void companyFormRefusesBlankNameAndSavesAName() {
        AssetForm asset = Robolectric.buildActivity(AssetForm.class).setup().get();
        // The new-manufacturer button on the asset form starts CompanyForm with request code 4.
        asset.findViewById(R.id.newmanufacturer).performClick();
        ShadowActivity.IntentForResult start = shadowOf(asset).getNextStartedActivityForResult();
        assertEquals(CompanyForm.class.getName(), start.intent.getComponent().getClassName());
        assertEquals(4, start.requestCode);
        CompanyForm form = Robolectric.buildActivity(CompanyForm.class, start.intent).setup().get();
        // A blank name is refused with a warning: the form stays open and no company row is
        // written.
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("can not be blank"));
        assertFalse(form.isFinishing());
        assertEquals(0, count("select _id from Company"));

        ((EditText) form.findViewById(R.id.companyname)).setText("Acme Pumps");
        // In this empty table the saved company is found at id 1000, and the form finishes with
        // RESULT_OK.
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Acme Pumps", db.company().getCompanyName(1000));
        // The result goes back to the asset form so its handling of request 4 runs; no assertion
        // follows it.
        shadowOf(asset).receiveResult(start.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    // ---- the test's own data and user steps

    private void field(int id, String name, int type) {
        // Each field belongs to asset type 3 in the General category, and its OrderNo equals its
        // id.
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("AssetTypeID", 3);
        v.put("CategoryName", "General");
        v.put("FieldName", name);
        v.put("FieldTypeID", type);
        v.put("OrderNo", id);
        db.assettypefield().create(v);
    }

    /**
     * Creates an asset at site 5, building 7; a null level or room leaves that column null, Upload
     * starts at 1, and the new row id is returned.
     */
    private long asset(String name, String barcode, Integer level, Integer room) {
        ContentValues v = new ContentValues();
        v.put("AssetName", name);
        v.put("Barcode", barcode);
        v.put("Quantity", 1);
        v.put("SiteID", 5);
        v.put("SiteBuildingID", 7);
        v.put("SiteBuildingLevelID", level);
        v.put("SiteBuildingLevelRoomID", room);
        v.put("Upload", 1);
        return db.asset().createAsset(v);
    }

    private ActivityController<AssetForm> newAsset(String name) {
        // The controller is returned rather than the activity, so save() can pause the same
        // instance.
        ActivityController<AssetForm> form = Robolectric.buildActivity(AssetForm.class, new Intent().putExtra("SiteID", 5)
                .putExtra("BuildingID", 7).putExtra("LevelID", 11).putExtra("RoomID", 13)).setup();
        ((EditText) form.get().findViewById(R.id.assetname)).setText(name);
        return form;
    }

    /** Save, and the pause the system gives a finishing screen (AssetForm stores in onPause). */
    private static void save(ActivityController<AssetForm> form) {
        // The form is paused only when it is finishing, so a refused save or a confirmation prompt
        // leaves the form resumed.
        form.get().findViewById(R.id.btn_back).performClick();
        idle();
        if (form.get().isFinishing())
            form.pause();
    }

    /** Opens the spinner's list and taps the row with this id, as a user picks. */
    private static void pick(Activity a, int spinner, long id) {
        ((ViewGroup) a.findViewById(spinner)).getChildAt(0).performClick();
        // The spinner opens a dialog holding a list, and the row is matched by adapter id, not by
        // position; if no id matches, nothing is clicked.
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItemId(i) == id)
                rows.performItemClick(null, i, id);
    }

    /**
     * Tabs are chosen by their position in the side menu list, not by id.
     */
    private static void tab(Activity a, int index) {
        ((ListView) a.findViewById(R.id.menu)).performItemClick(null, index, 0);
    }

    private static void setAttribute(AssetForm form, long fieldId, String value) {
        // The attribute row is found by field id, and its dialog's OK stores the value at once.
        tap(form.findViewById(R.id.attributelist), fieldId);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputvalue)).setText(value);
        input.findViewById(R.id.btn_ok).performClick();
    }

    /** Photos tab: New opens the camera (request 10), which returns a picture. */
    private static String addPhoto(AssetForm form) throws IOException {
        // The picture comes from jpeg(), not from the camera; only the filename in the result
        // matters to the form.
        form.findViewById(R.id.btn_new).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CameraView.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(10, camera.requestCode);
        String photo = jpeg("photo.jpg");
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", photo));
        return photo;
    }

    /**
     * Finds the row by adapter id and clicks the child view at that position, adjusted for
     * scrolling; a row scrolled out of view has no child, so the click gets a null view, and if no
     * id matches nothing is clicked.
     */
    private static void tap(ListView list, long id) {
        idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id)
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, id);
    }

    /** Long-presses the asset's row and picks an item of the context menu. */
    private static void longPress(AssetList list, long assetId, String item) {
        // The context menu appears as an AlertDialog whose list items are MenuItems, and the item
        // is chosen by its exact title.
        idle();
        ListView rows = list.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItemId(i) == assetId)
                rows.getChildAt(i - rows.getFirstVisiblePosition()).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(item))
                shadowOf(menu).clickOnItem(i);
        idle();
    }

    private static void assertOpened(Activity list, long assetId) {
        // Consumes the next started activity, so each call checks one open: AssetForm, the asset's
        // id as a long _id extra, and request code 2.
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AssetForm.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(assetId, opened.intent.getLongExtra("_id", 0));
        assertEquals(2, opened.requestCode);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The SQL is built with String.format from fixed column names; parseLong throws if the column
     * is null.
     */
    private long column(long assetId, String name) {
        return Long.parseLong(single(String.format("select %s from Asset where _id = %d", name, assetId)));
    }

    private String single(String sql) {
        // simpleQueryForString takes the first column of the first row and throws
        // SQLiteDoneException when no row matches.
        return db.compile(sql).simpleQueryForString();
    }

    private long count(String sql) {
        // Any query is wrapped as a subquery, so count(*) counts the rows it returns.
        return db.compile("select count(*) from (" + sql + ")").simpleQueryForLong();
    }

    private static JSONObject only(Path data, String table) throws Exception {
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(data.resolve(table + ".json"))));
        assertEquals(table, 1, rows.length());
        return rows.getJSONObject(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String jpeg(String name) throws IOException {
        // Writes a solid blue 40x30 JPEG into the photo folder of external storage, the folder
        // SketchView saves into, and returns its absolute path as a camera result would.
        File dir = new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo");
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }
}
