/*
 * Drives the sketch and camera screens under Robolectric with native graphics, so bitmaps are
 * really drawn, compressed to JPEG and decoded again. The sketch test sends touch events to the
 * drawing board, presses OK, and then checks the saved file's folder, name, size and pixels. The
 * camera test calls the fake surface's callbacks itself, toggles the flash and starts focusing. It
 * then hands the picture callback a frame built in the test and checks the downsampled file. Both
 * tests read the result intent's filename extra and decode that file with the shared decode
 * helper.
 */
package com.brirelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.brirelia.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** SketchView and CameraView, the picture screens many forms call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchCameraTest {
    @Before
    public void setUp() {
        // Both tests later call ApplicationLibrary.getInstance() and Database.getInstance()
        // without creating them, so they depend on this boot running before each test.
        Host.boot("http://127.0.0.1:1/brirelia");
    }

    @Test
    public void sketchDrawsAStrokeAndSavesItAsAJpeg() throws Exception {
        SketchView sketch = Robolectric.buildActivity(SketchView.class).setup().get();
        // Runs any posted work first, so the OK button's state belongs to a settled, empty board.
        shadowOf(Looper.getMainLooper()).idle();
        View ok = sketch.findViewById(R.id.btn_ok);
        assertFalse("nothing drawn, nothing to save", ok.isEnabled());

        // The board is taken to be the first child of the content container; if the layout puts
        // another view first, the touches go to that view instead.
        View board = ((ViewGroup) sketch.findViewById(R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke, all sharing the same down time: down at (20,20), then ten moves each 20 px
        // further on both axes and 1 ms later, ending at (220,220), then up at the same point.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++)
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 20 + 20 * i, 20 + 20 * i, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 220, 220, 0));
        assertTrue(ok.isEnabled());
        ok.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
        File saved = new File(shadowOf(sketch).getResultIntent().getStringExtra("filename"));
        // The sketch lands in the photo folder of external storage, the same folder AssetTest's
        // jpeg helper writes into.
        assertEquals(new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo"), saved.getParentFile());
        // The name must start with sketch-0- and end in .jpg; any text may stand between them.
        assertTrue(saved.getName(), saved.getName().matches("sketch-0-.*\\.jpg"));
        Bitmap picture = decode(saved);
        // The test sets no ImageSize, so the expected 630 is the value it relies on when that
        // setting is left as it is; only the longer side is checked, so either orientation passes.
        assertEquals("longest side scaled to ImageSize", 630, Math.max(picture.getWidth(), picture.getHeight()));
        // A pixel with a red channel below 100 counts as dark; more than 200 of them shows the
        // diagonal survived drawing, scaling and JPEG compression.
        int dark = 0;
        for (int x = 0; x < picture.getWidth(); x++)
            for (int y = 0; y < picture.getHeight(); y++)
                if (Color.red(picture.getPixel(x, y)) < 100) dark++;
        assertTrue("the stroke is in the picture: " + dark, dark > 200);
        // The stroke runs from top-left toward bottom-right, so the top-right corner lies away
        // from it and must stay near white.
        assertTrue("white elsewhere", Color.red(picture.getPixel(picture.getWidth() - 1, 0)) > 240);
    }

    /**
     * Robolectric's camera shadow opens a camera with parameters and runs the preview, but its
     * takePicture hands the JPEG callback an empty byte array: it has no frame to give. So the
     * capture itself is fed a frame made here.
     */
    @Test
    public void cameraPreviewsSwitchesFlashAndSavesAFrameDownsampledToImageSize() throws Exception {
        // Set before the camera activity is built, so the screen already has 200 when the frame
        // arrives.
        Database.getInstance().setting().setSetting("ImageSize", 200);
        // ID 42 goes in as a long extra and must come back unchanged in the result intent.
        CameraView camera = Robolectric.buildActivity(CameraView.class,
                new Intent().putExtra("ID", 42L)).setup().get();
        SurfaceView surface = camera.findViewById(R.id.surface_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The test calls each registered callback itself: first the surface is created, then it
        // gets a 640x480 size, the order a real surface follows before a preview can start.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        assertEquals("no zoom on this camera", View.GONE, camera.findViewById(R.id.btn_zoomin).getVisibility());

        // One tap on the flash button stores mode 1 under CameraFlashMode; the read uses 0 as its
        // default, so an unsaved tap would fail.
        camera.findViewById(R.id.camera_flash).performClick();
        assertEquals(1, Database.getInstance().setting().getInt("CameraFlashMode", 0));
        // Tapping the preview background starts focusing, and the take-picture button must be
        // disabled while that runs.
        camera.findViewById(R.id.camera_background).performClick();
        assertFalse("no capture while focusing", camera.findViewById(R.id.btn_takepicture).isEnabled());

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, frame);
        // An 800x600 JPEG at quality 90 goes straight to the screen's picture callback, skipping
        // the take-picture button.
        camera.mPictureCallback.onPictureTaken(frame.toByteArray(), null);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(42L, result.getLongExtra("ID", 0));
        File saved = new File(result.getStringExtra("filename"));
        assertTrue(saved.getName(), saved.getName().matches("photo-0-.*\\.jpg"));
        Bitmap picture = decode(saved);
        // With ImageSize 200, the 800-px side shrinks by a factor of 4, so the 600-px side becomes
        // 150 and the 4:3 shape is kept.
        assertEquals(200, picture.getWidth());
        assertEquals(150, picture.getHeight());
    }

    /**
     * Reads the whole file into memory; BitmapFactory returns null for bytes it cannot decode, so
     * a bad file shows up as a NullPointerException in the caller's size checks.
     */
    private static Bitmap decode(File f) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
