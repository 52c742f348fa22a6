package com.brirelia.form;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brirelia.ApplicationLibrary;
import com.brirelia.Host;
import com.brirelia.R;
import com.brirelia.backend.Backend;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in with a test's own tables, the app booted on it with this device registered,
 * and SyncForm run to its end (tests of inventory, petty cash, settings and the notification).
 */
public final class ServerRun {
    /**
     * The folder where each table is a <name>.json file.
     */
    public final Path data;
    public final Backend backend;

    /** Writes the tables (name, JSON array pairs), starts the stand-in and boots the app on it. */
    public ServerRun(Path data, String... tables) throws Exception {
        this.data = data;
        for (int i = 0; i < tables.length; i += 2)
            write(tables[i], tables[i + 1]);
        // The URL is taken from the started backend, not fixed.
        backend = Backend.start(data, 0);
        Host.boot(backend.url());
        // Written after the caller's tables, so these replace any AppSetting or Devices a test
        // passes.
        write("AppSetting", "[{\"Version\":\"7.9.0\"}]");
        write("Devices", "[{\"DeviceCode\":\"" + ApplicationLibrary.getInstance().getDeviceID() + "\"}]");
    }

    public void write(String table, String json) throws Exception {
        Files.write(data.resolve(table + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    public JSONArray table(String table) throws Exception {
        Path file = data.resolve(table + ".json");
        // A table never written reads as an empty array.
        return Files.exists(file) ? new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONArray();
    }

    public void stop() {
        backend.stop();
    }

    /** Opens SyncForm with the intent a screen started; its tasks run until it finishes or fails. */
    public static SyncForm sync(Intent intent) {
        SyncForm sync = Robolectric.buildActivity(SyncForm.class, intent).setup().get();
        // A failed sync stays open with Back enabled, so that is the second way to stop waiting.
        await(() -> sync.isFinishing() || sync.findViewById(R.id.btn_back).isEnabled());
        return sync;
    }

    /** Runs the main looper until the condition holds; background tasks post their ends there. */
    public static void await(BooleanSupplier condition) {
        // Fails after 20 seconds. Each pass drains the main looper, then sleeps 10 ms so
        // background work can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
