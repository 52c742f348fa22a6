package com.brirelia;

import static com.brirelia.StartFlow.await;
import static com.brirelia.StartFlow.idle;
import static com.brirelia.StartFlow.next;
import static com.brirelia.StartFlow.pick;
import static com.brirelia.StartFlow.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.brirelia.backend.Backend;
import com.brirelia.form.SyncForm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The start (README): the backend stand-in on 127.0.0.1 with a copy of stubs/backend/data, the app
 * booted from the manifest's launcher activity with the host's part set, then sign-in, site selection
 * and the sync as a user goes through them; each screen shown is saved as a PNG in target/screens/.
 * Not a test (surefire does not pick it up): run main().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreens {
    private static final Path DATA = Paths.get("target/start-data");
    /**
     * Output folder; files from earlier runs stay until a shot with the same number and name
     * overwrites them.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Numbers the shots in the order they are taken, so one run writes 1-login, 2-profile,
     * 3-login, 4-site-selection, 5-sync and 6-main-menu.
     */
    private int shots;

    public static void main(String[] args) {
        // Turns off Robolectric's preinstrumented Android jars; it has to be set before JUnitCore
        // starts the Robolectric runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartScreens.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.out.println(result.wasSuccessful() ? "Screens saved in " + SCREENS.getAbsolutePath() : "The start failed");
        // System.exit ends the JVM even while other threads are still alive, and it hands the
        // shell 0 or 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        copyData();
        SCREENS.mkdirs();
        // Port 0 is passed in, so the address is never built here; it is always read back from
        // backend.url().
        Backend backend = Backend.start(DATA, 0);
        System.out.println("Backend stand-in at " + backend.url());
        try {
            // AsyncTask work now runs inline on the test thread, so only its posted results wait
            // for idle().
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Host.prepare();
            // The manifest's launcher intent makes login start as it would from the home screen;
            // PackageManager returns null here if the package declares no launcher activity.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.brirelia");
            Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            idle();
            shoot(login, "login");

            // No URL yet: the profile screen. Its device code is registered as an administrator would.
            Intent profileIntent = shadowOf(login).peekNextStartedActivity();
            // The profile intent was only peeked just before this step, so next() can still take
            // it, and the peeked copy lets receiveResult match login's request later.
            Activity profile = next(login);
            // The code is read from the profile screen and registered before the URL is saved.
            register(text(profile, R.id.devicecode));
            ((EditText) profile.findViewById(R.id.url)).setText(backend.url());
            shoot(profile, "profile");
            profile.findViewById(R.id.btn_close).performClick();
            idle();
            assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
            // Login does not receive the profile screen's result by itself here, so it is
            // delivered by hand, using the peeked intent and RESULT_OK.
            shadowOf(login).receiveResult(profileIntent, Activity.RESULT_OK, null);

            ((EditText) login.findViewById(R.id.username)).setText("tom");
            ((EditText) login.findViewById(R.id.password)).setText("tech123");
            shoot(login, "login");
            login.findViewById(R.id.btn_Login).performClick();
            idle();

            SiteSelectionActivity sites = (SiteSelectionActivity) next(login);
            shoot(sites, "site-selection");
            // Picking the first site starts SyncForm; its intent is peeked first so the sync's
            // result can be handed back to the same request.
            pick(sites.getListView(), 0);
            Intent syncIntent = shadowOf(sites).peekNextStartedActivity();
            SyncForm sync = (SyncForm) next(sites);
            // Polls isFinishing and idles the looper between checks, giving up after about 1000
            // rounds of 10 ms, roughly ten seconds.
            await(sync::isFinishing);
            shoot(sync, "sync");
            // The site list gets the sync's own result code, so a failed sync takes whatever path
            // the site list follows on failure.
            shadowOf(sites).receiveResult(syncIntent, shadowOf(sync).getResultCode(), null);

            shoot(next(sites), "main-menu");
        } finally {
            backend.stop();
        }
    }

    /** A clean copy of the stand-in's data, so the repository's stays as it is. */
    private static void copyData() throws Exception {
        // Deletes the old copy deepest path first, because reverse sort order puts a folder's
        // contents before the folder itself and File.delete cannot remove a non-empty directory;
        // failed deletes are ignored.
        if (Files.exists(DATA)) {
            try (Stream<Path> old = Files.walk(DATA)) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Path from = Paths.get("stubs/backend/data");
        // The walk yields the source folder first, and copying a directory creates an empty one,
        // so DATA is recreated before any file is copied into it; Files.copy throws if a target
        // already exists, which the wipe above prevents.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, DATA.resolve(from.relativize(file).toString()));
        }
    }

    /**
     * Appends a row with the code and a description to the copied Devices.json, then rewrites the
     * whole file indented by 2; the repository's own data is not touched.
     */
    private static void register(String deviceCode) throws Exception {
        Path devices = DATA.resolve("Devices.json");
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(devices), StandardCharsets.UTF_8));
        rows.put(new JSONObject().put("DeviceCode", deviceCode).put("Description", "Robolectric host"));
        Files.write(devices, rows.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private void shoot(Activity activity, String name) throws Exception {
        // Idles first so pending layout and posted results land before drawing.
        idle();
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size, which the w360dp-h640dp qualifier on the
        // class decides; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + file);
    }
}
