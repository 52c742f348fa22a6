package com.brirelia.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.Host;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    private Database db;

    @Before
    public void setUp() {
        Host.boot("http://127.0.0.1:1/brirelia");
        db = Database.getInstance();
        db.site().create(5, "Harbour Site", "1 Quay St", false);
    }

    /** J10: details, contacts, a document opened through the provider, the photo and the map. */
    @Test
    public void buildingInfoShowsDetailsContactsDocumentPhotoAndMap() throws Exception {
        ContentValues b = new ContentValues();
        b.put("_id", 7);
        b.put("SiteID", 5);
        b.put("BuildingName", "North Wing");
        b.put("BuildingCode", "NW");
        b.put("AlarmPresent", 1);
        b.put("AlarmCode", "4321");
        b.put("OwnerHoldsKey", 0);
        b.put("GPSLatitude", -33.5);
        b.put("GPSLongitude", 151.25);
        db.building().createFromContent(b);
        ContentValues contact = new ContentValues();
        contact.put("_id", 1);
        contact.put("SiteBuildingID", 7);
        contact.put("ContactName", "Jo Warden");
        contact.put("Mobile", "0400 000 000");
        db.siteBuildingContact().createFromContent(contact);
        File plan = new File(ApplicationLibrary.getInstance().getExternalStorage(), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            out.write("%PDF".getBytes());
        }
        db.siteBuildingDocument().create(7, "Floor plan", plan.getPath());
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
        assertEquals("North Wing", text(form, R.id.buildingtitle));
        assertEquals("Yes", text(form, R.id.alarmpresent));
        assertEquals("No", text(form, R.id.keydetail));
        ListView contacts = form.findViewById(R.id.contactlist);
        assertEquals(1, contacts.getAdapter().getCount());

        ListView menu = form.findViewById(R.id.menu);
        menu.performItemClick(null, 2, 0);
        CustomViewFlipper tabs = form.findViewById(R.id.tabview);
        assertEquals(R.id.documentlist, tabs.getCurrentView().getId());
        ListView docs = form.findViewById(R.id.documentlist);
        docs.performItemClick(null, 0, docs.getAdapter().getItemId(0));
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals("content://com.brirelia.provider/profile_1/plan.pdf", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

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

        form.findViewById(R.id.btn_new).performClick();
        assertEquals("geo:-33.500000,151.250000", shadowOf(form).getNextStartedActivity().getDataString());
    }

    /** J11: a blank manufacturer name is refused; a name is saved as company 1000. */
    @Test
    public void companyFormRefusesBlankNameAndSavesAName() {
        ActivityController<CompanyForm> controller = Robolectric.buildActivity(CompanyForm.class).setup();
        CompanyForm form = controller.get();
        form.findViewById(R.id.btn_ok).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("can not be blank"));
        assertFalse(form.isFinishing());
        assertEquals(0, db.company().getAll().getCount());

        ((EditText) form.findViewById(R.id.companyname)).setText("Acme Pumps");
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Acme Pumps", db.company().getCompanyName(1000));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String jpeg(String name) throws IOException {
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
