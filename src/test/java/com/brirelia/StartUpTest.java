/*
 * Checks the first start-up steps in order: the application library is created on a plain
 * activity, then the system database is initialised, then the main database. The device ID must be
 * eight capital letters or digits, and it must survive a second system-database initialisation
 * unchanged. Each database file must exist and hold the listed tables, which are checked by
 * opening the file read-only and querying sqlite_master.
 */
package com.brirelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirelia.database.Database;
import com.brirelia.database.SysDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private Activity activity;

    @Before
    public void setUp() {
        Host.prepare();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startUpCreatesBothDatabasesAndTheDeviceCode() {
        ApplicationLibrary.CreateLibrary(activity);
        SysDatabase.InitialiseDatabase();
        Database.InitialiseDatabase();

        String code = ApplicationLibrary.getInstance().getDeviceID();
        assertTrue(code, code.matches("[0-9A-Z]{8}"));
        SysDatabase.InitialiseDatabase();
        assertEquals("the code is made once", code, ApplicationLibrary.getInstance().getDeviceID());

        // The system database lives in the app's internal files folder, while the main database
        // lives in external storage.
        assertTables(new File(activity.getFilesDir(), "system.db"), "SysSetting", "Profile");
        assertTables(new File(ApplicationLibrary.getInstance().getExternalStorage(), "brirelia.db"),
                "Setting", "Site", "Asset", "Job", "JobSurvey", "JobSafetyCheck", "LU_SurveyDefectCostItem");
        assertTrue(ApplicationLibrary.getInstance().haveWiFiConnection());
    }

    private static void assertTables(File db, String... names) {
        assertTrue(db.getPath(), db.exists());
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            for (String name : names) {
                // The table name is bound as a parameter, so the query matches exactly one name;
                // any count other than 1 fails with that name as the message.
                try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{name})) {
                    assertEquals(name, 1, c.getCount());
                }
            }
        }
    }
}
