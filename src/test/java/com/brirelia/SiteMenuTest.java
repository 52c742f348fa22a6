/*
 * Follows the app past sign-in: site selection from the list or a scanned code, the SyncForm
 * download and its cancel by the back key, the main menu's tiles, toolbar and logout, and the app
 * update the menu offers. Tests build StartFlow with edited table rows, then sign in or call
 * mainMenu, and step through the started activities with next, receiveResult and the started
 * intents. scan presses the first toolbar button, types a code into the scanner dialog, accepts it
 * and idles so the code is handled.
 */
package com.brirelia;

import static com.brirelia.StartFlow.await;
import static com.brirelia.StartFlow.idle;
import static com.brirelia.StartFlow.next;
import static com.brirelia.StartFlow.pick;
import static com.brirelia.StartFlow.signIn;
import static com.brirelia.StartFlow.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirelia.database.Database;
import com.brirelia.form.SyncForm;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Site selection, the sync screen and the main menu, from LoginActivity on the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteMenuTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StartFlow start;

    @After
    public void stop() {
        if (start != null)
            start.stop();
    }

    /** The code scanner stand-in: its button is first in the toolbar, the code is typed in its dialog. */
    private static void scan(SiteSelectionActivity sites, String code) {
        ((LinearLayout) sites.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // The latest alert dialog is the scanner, and its view is the EditText that takes the
        // code.
        AlertDialog scanner = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(scanner).getView()).setText(code);
        scanner.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sitesArePickedFromTheListOrByCodeAndSwitchedFromTheMenu() throws Exception {
        // The default user's "[1]" becomes "[1,2]" and three sites are served; the list then shows
        // 2 rows, so sites outside the user's list are left out.
        start = new StartFlow(folder.getRoot().toPath(), "Users", "[" + StartFlow.TOM.replace("[1]", "[1,2]") + "]",
                "Site", "[{\"SiteID\":1,\"SiteName\":\"Depot\",\"Address\":\"1 Main St\"},{\"SiteID\":2,\"SiteName\":\"Yard\",\"Address\":\"2 Side St\"},"
                        + "{\"SiteID\":3,\"SiteName\":\"Office\",\"Address\":\"3 High St\"}]");
        LoginActivity login = start.open();
        signIn(login, "tom", "pw");
        SiteSelectionActivity sites = (SiteSelectionActivity) next(login);
        assertEquals("SITE SELECTION", text(sites, R.id.title));
        assertEquals(2, sites.getListView().getCount());

        // Site 3 is served but not in the user's list, so the code is refused and no activity
        // starts.
        scan(sites, "https://qr.example/site?siteid=3");
        assertEquals("You are not authorised for this site.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sites).getNextStartedActivity());

        // Row 1 is site 2, which is why the menu later shows Yard.
        pick(sites.getListView(), 1);
        Intent sync = shadowOf(sites).getNextStartedActivity();
        assertEquals(SyncForm.class.getName(), sync.getComponent().getClassName());
        // A site pick starts SyncForm with no extras at all.
        assertNull(sync.getExtras());
        // Only after the sync returns RESULT_OK is the site marked selected and the menu opened.
        shadowOf(sites).receiveResult(sync, Activity.RESULT_OK, null);
        assertTrue(new SessionManager(sites).isSiteSelected());
        brirelia menu = (brirelia) next(sites);
        assertEquals("Yard", text(menu, R.id.sitename_title));
        assertEquals("2 Side St", text(menu, R.id.address_title));

        menu.findViewById(R.id.switchsite_btn).performClick();
        SiteSelectionActivity again = (SiteSelectionActivity) next(menu);
        // Switching opens site selection over the menu; picking site 1 by code and syncing
        // finishes it without starting another menu, and 1 is stored as DefaultSiteID.
        scan(again, "https://qr.example/site?siteid=1");
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());
        assertNull("back to the open menu", shadowOf(again).getNextStartedActivity());
        assertEquals(1, Database.getInstance().setting().getInt("DefaultSiteID", 0));
    }

    @Test
    public void syncScreenRunsTheDefaultDownloadWithTablesMissingAndTheBackKeyCancels() throws Exception {
        // SyncAllSite is on, so sign-in goes straight to SyncForm; the cost category, cost item
        // and Company rows are served for the default download.
        start = new StartFlow(folder.getRoot().toPath(),
                "Users", "[" + StartFlow.TOM.replace("\"SyncAllSite\":false", "\"SyncAllSite\":true") + "]",
                "LU_SurveyDefectCostCategory", "[{\"SurveyDefectCostID\":1,\"SurveyDefectCostDesc\":\"Roofing\"}]",
                "LU_SurveyDefectCostItem", "[{\"SurveyDefectCostItemID\":4,\"SurveyDefectCostID\":1,\"CostCategoryID\":1,\"CostItemDesc\":\"Tile\",\"Cost\":12.5}]",
                "Company", "[{\"CompanyID\":1,\"CompanyName\":\"Brirelia Services\",\"IsClient\":false,\"IsSupplier\":true,"
                        + "\"IsManufacturer\":false,\"IsActive\":true,\"RecordVersion\":1}]");
        LoginActivity login = start.open();
        signIn(login, "tom", "pw");
        // peek leaves the intent queued, so next still opens SyncForm, and the intent is kept for
        // receiveResult after the sync.
        Intent first = shadowOf(login).peekNextStartedActivity();
        SyncForm sync = (SyncForm) next(login);
        assertEquals("SYNC", text(sync, R.id.title));

        // await waits until the download finishes the sync screen by itself.
        await(sync::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        assertEquals("Yard", Database.getInstance().site().getSiteName(2));
        // A cost of 12.5 with description Tile reads back as "12.50 - Tile": the cost with two
        // decimals, then the description.
        assertEquals("12.50 - Tile", Database.getInstance().surveyDefectCostItem().getCostItemName(4));
        // The log must not be empty; on failure the message shows the log text.
        assertTrue(text(sync, R.id.log), text(sync, R.id.log).length() > 0);

        shadowOf(login).receiveResult(first, Activity.RESULT_OK, null);
        brirelia menu = (brirelia) next(login);
        // With all sites synced the menu shows "All Sites" and hides the switch-site button.
        assertEquals("All Sites", text(menu, R.id.sitename_title));
        assertEquals(View.GONE, menu.findViewById(R.id.switchsite_btn).getVisibility());

        GridView grid = menu.findViewById(R.id.gridview);
        // The last tile starts a SyncForm upload.
        pick(grid, grid.getCount() - 1);
        SyncForm upload = (SyncForm) next(menu);
        // The upload's progress bar has a maximum of 3, one step per upload named in the message.
        assertEquals("SyncJob, SyncAsset, SyncDeletedRecord", 3, ((ProgressBar) upload.findViewById(R.id.progress_bar)).getMax());
        // The back key cancels the running upload, which finishes with RESULT_CANCELED.
        upload.onBackPressed();
        await(upload::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
    }

    @Test
    public void mainMenuShowsUserSiteAndTilesAndBothLogoutsUploadThenSignOut() throws Exception {
        start = new StartFlow(folder.getRoot().toPath());
        brirelia menu = start.mainMenu();
        assertEquals("Tom Baker", text(menu, R.id.title));
        assertEquals("V 7900", text(menu, R.id.version));
        assertEquals("Depot", text(menu, R.id.sitename_title));
        GridView grid = menu.findViewById(R.id.gridview);
        String[] captions = new String[grid.getCount()];
        // Each caption comes from a fresh view (null convertView), so IconAdapter inflates every
        // tile; the order asserted is the grid's tile order.
        for (int i = 0; i < captions.length; i++)
            captions[i] = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.caption)).getText().toString();
        assertArrayEquals(new String[]{"ASSET", "JOB", "SURVEY", "INVENTORY", "PETTY CASH", "SETTINGS", "UPLOAD"}, captions);

        ((LinearLayout) menu.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // Toolbar button 0 opens a geo: URI, and button 1 starts an upload-only sync.
        assertTrue(shadowOf(menu).getNextStartedActivity().getData().toString().startsWith("geo:"));

        ((LinearLayout) menu.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getBooleanExtra(SyncForm.SYNC_UPLOADONLY, false));

        menu.findViewById(R.id.title).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The title opens a popup menu, and its logout item is chosen through the popup's click
        // listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.logout_menu));
        Intent upload = shadowOf(menu).getNextStartedActivity();
        assertTrue(upload.getBooleanExtra(SyncForm.SYNC_UPLOADONLY, false));
        // The logout first starts an upload-only sync; only after that returns RESULT_OK does it
        // record LastLogout on the served user, clear the session and finish the menu.
        shadowOf(menu).receiveResult(upload, Activity.RESULT_OK, null);

        assertTrue(start.table("Users").getJSONObject(0).has("LastLogout"));
        assertFalse(new SessionManager(menu).isLoggedIn());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void anotherAppVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The served AppVersion differs from the app's and names an APK file, which is written as
        // three bytes under the server's files folder.
        start = new StartFlow(folder.getRoot().toPath(), "AppSetting", "[" + StartFlow.SETTING
                .replace("\"AppVersion\":\"7.9.0.0\"", "\"AppVersion\":\"7.9.1.0\",\"AppFile\":\"brirelia.apk\"") + "}]");
        Files.createDirectories(start.data.resolve("files"));
        Files.write(start.data.resolve("files/brirelia.apk"), new byte[]{1, 2, 3});
        brirelia menu = start.mainMenu();
        File apk = new File(ApplicationLibrary.getInstance().getExternalStorage(), "app/brirelia.apk");
        Signature signer = new Signature(new byte[]{7});
        // The downloaded archive and the installed app get the same package name and the same
        // single signature, so the file is a match for the installed app.
        PackageInfo archive = new PackageInfo();
        archive.packageName = menu.getPackageName();
        archive.signatures = new Signature[]{signer};
        shadowOf(menu.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(menu.getPackageManager()).getInternalMutablePackageInfo(menu.getPackageName()).signatures = new Signature[]{signer};

        // Accepting the update dialog downloads the file into the app folder of external storage.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The download must be a byte-for-byte copy of the served file.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(menu).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI with read permission, started in a new task.
        assertEquals("content", install.getData().getScheme());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }
}
