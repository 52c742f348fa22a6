/*
 * Runs a full-screen camera activity: a SurfaceView shows the preview, and an overlay adds zoom,
 * flash, capture and cancel buttons. The surface callbacks own the camera lifecycle:
 * surfaceCreated opens and configures the camera, surfaceChanged (re)starts the preview and marks
 * it running, and surfaceDestroyed stops and releases it. A captured JPEG is downsampled by a
 * power of two to about the "ImageSize" setting and written either to the path given in the
 * "filename" extra or to a new timestamped file in the profile's photo folder. The file path is
 * then returned with the "ID" extra and RESULT_OK. The flash mode cycles through three codes and
 * is persisted under "CameraFlashMode".
 */
package com.brirelia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brirelia.database.Database;
import com.brirelia.database.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CameraView extends Activity implements SurfaceHolder.Callback {
    private final static String TAGS = "CameraView";
    /**
     * These codes also index mFlashIcons, so the order of the codes and the order of the icons
     * must match.
     */
    private final static Integer FLASH_MODE_AUTO = 0;
    private final static Integer FLASH_MODE_ON = 1;
    private final static Integer FLASH_MODE_OFF = 2;

    private SurfaceView  mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * True from surfaceChanged until surfaceDestroyed; the flash and focus tap handlers act only
     * while it is set.
     */
    private Boolean mPreviewRunning;
    private LayoutInflater controlInflater = null;
    private View viewControl = null;
    private Button zoomOutBtn;
    private Button zoomInBtn;
    private Button takeBtn;
    /**
     * Tracks the camera zoom level. It is initialised from the camera in surfaceCreated and kept
     * between 0 and getMaxZoom by the zoom handlers.
     */
    private int zoomIndex;
    /**
     * When the caller passes a path in the "filename" extra, the photo is written there instead of
     * to a generated name.
     */
    private String originalFile;
    /**
     * Copied from the caller's "ID" extra and returned unchanged in the result; it stays 0 when
     * the intent has no extras.
     */
    private long id;
    private Integer mFlashMode = FLASH_MODE_AUTO;
    private Integer[] mFlashIcons = { R.drawable.icon_flash_auto, R.drawable.icon_flash_on, R.drawable.icon_flash_off };

    /**
     * Capture is re-enabled whether or not focusing succeeded. The background tap disables capture
     * before starting the focus, so no picture can be taken while focusing.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            takeBtn.setEnabled(true);
        }
    };

    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            Setting setting = Database.getInstance().setting();
            // The target longest side defaults to 630 when the setting is missing, and a stored 0
            // is also mapped to 630.
            int imageSize = setting.getInt("ImageSize", 630);
            if (imageSize == 0)
                imageSize = 630;

            File file = null;

            if (originalFile != null) {
                file = new File(originalFile);
            }
            else {
                // A generated file goes into the "photo" subfolder of the current profile's
                // external folder and is named after the technician id and the current time.
                File path = new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo");
                if (!path.exists())
                    path.mkdirs();
                int technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
                file = new File(path, String.format("photo-%s-%s", technicianID, DateFormat.format("dd-MM-yyyy-hh-mm-ss.jpg", new Date())));
            }

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass decodes only the image dimensions, without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                int scalingFactor = 1;
                if ((options.outHeight > imageSize) || (options.outWidth > imageSize)) {
                    // The sample size is 2 raised to the rounded log base 0.5 of (imageSize /
                    // longest side). For example, with 4000x3000 and 630, the ratio is 0.1575, the
                    // log is about 2.67, which rounds to 3, so the factor is 8 and the image
                    // decodes to 500x375. Because of the rounding, the result can land somewhat
                    // above or below imageSize.
                    scalingFactor =
                            (int) Math.pow(2, (int) Math.round(Math.log(imageSize /
                                    (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                }

                BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                bfOptions.inSampleSize = scalingFactor;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfOptions);

                // Writes at JPEG quality 90 and overwrites an existing file at that path.
                FileOutputStream fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.close();
            } catch (IOException e) {
                Log.w(TAGS, e.toString());
                // If the write fails, the caller receives RESULT_CANCELED with no filename and the
                // activity closes.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // Returns the path and RESULT_OK once the photo has been written.
            Intent intent = new Intent();
            intent.putExtra("filename", file.getAbsolutePath());
            intent.putExtra("ID", id);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Setup full screen
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Setup layout
        setContentView(R.layout.camera_surface);    //inflates Surface view
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        mSurfaceHolder = mSurfaceView.getHolder();

        //Push callback to this
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPreviewRunning = false;

        //Setup flash mode
        mFlashMode = Database.getInstance().setting().getInt("CameraFlashMode", FLASH_MODE_AUTO);

        //Setup Overlay Controller
        controlInflater = LayoutInflater.from(getBaseContext());
        // The overlay is inflated without a parent and added as a second full-size content view,
        // so its controls are drawn over the camera surface.
        viewControl = controlInflater.inflate(R.layout.camera_control, null);
        WindowManager.LayoutParams layoutParamsControl =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.addContentView(viewControl, layoutParamsControl);

        //Setup Button ZoomOut
        zoomOutBtn = (Button) viewControl.findViewById(R.id.btn_zoomout);
        // This handler raises the zoom level by one step, but only up to getMaxZoom.
        zoomOutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (zoomIndex < mCamera.getParameters().getMaxZoom()) {
                    zoomIndex++;
                    Camera.Parameters params = mCamera.getParameters();
                    params.setZoom(zoomIndex);
                    mCamera.setParameters(params);
                }
            }
        });

        //Setup Button ZoomIn
        zoomInBtn = (Button) viewControl.findViewById(R.id.btn_zoomin);
        // This handler lowers the zoom level by one step, but not below 0.
        zoomInBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (zoomIndex > 0) {
                    zoomIndex -= 1;
                    Camera.Parameters params = mCamera.getParameters();
                    params.setZoom(zoomIndex);
                    mCamera.setParameters(params);
                }
            }
        });

        //Setup Button Torch
        ImageButton btnTorch = (ImageButton) viewControl.findViewById(R.id.camera_flash);
        btnTorch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //Cycle the flash mode while the preview is running
                if (mPreviewRunning) {
                    // The incremented value can reach 3; setCameraFlash wraps it to 0 before it is
                    // saved, so the stored value stays between 0 and 2.
                    mFlashMode += 1;
                    setCameraFlash();
                    Database.getInstance().setting().setSetting("CameraFlashMode", mFlashMode);
                }
            }
        });

        //Setup Button TakePicture
        takeBtn = (Button) viewControl.findViewById(R.id.btn_takepicture);
        takeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Capture stays disabled until the picture callback finishes the activity, so a
                // second takePicture cannot be issued while one is running.
                takeBtn.setEnabled(false);
                mCamera.takePicture(null, null, mPictureCallback);
            }
        });

        //Setup Button Cancel
        Button cancelBtn = (Button) viewControl.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        //Tap on the background triggers auto focus
        LinearLayout cameraBackground = (LinearLayout) viewControl.findViewById(R.id.camera_background);
        cameraBackground.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mPreviewRunning) {
                    // Capture is disabled until mAutoFocusCallback re-enables it.
                    takeBtn.setEnabled(false);
                    mCamera.autoFocus(mAutoFocusCallback);
                }
            }
        });

        // Without extras, originalFile stays null and a new file name is generated.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            originalFile = bundle.getString("filename");
            id = bundle.getLong("ID");
        }
    }
    //Change the flash mode
    private void setCameraFlash() {
        // Any value above 2 wraps to auto, so the cycle is 0, 1, 2, 0; this also brings an
        // out-of-range stored setting back into range. A mode the camera does not list is not
        // applied, but its icon is still shown. A null list means the camera has no flash, and the
        // button is hidden.
        if (mFlashMode > FLASH_MODE_OFF)
            mFlashMode = FLASH_MODE_AUTO;

        Camera.Parameters mParameters = mCamera.getParameters();
        List<String> sflash = mParameters.getSupportedFlashModes();
        if (sflash != null) {
            if (mFlashMode == FLASH_MODE_AUTO) {
                if (sflash.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    mCamera.setParameters(mParameters);
                }
            }
            else if (mFlashMode == FLASH_MODE_ON){
                if(sflash.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    mCamera.setParameters(mParameters);
                }
            } else {
                if (sflash.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(mParameters);
                }
            }

            ImageButton imageButton = (ImageButton) viewControl.findViewById(R.id.camera_flash);
            imageButton.setImageResource(mFlashIcons[mFlashMode]); //set resource when flash exists
        }
        else { //Hide flash button
            ImageButton imageButton = (ImageButton) viewControl.findViewById(R.id.camera_flash);
            imageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (mPreviewRunning) {
            mCamera.stopPreview();
        }
        mCamera.startPreview();
        mPreviewRunning = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Camera.open() without an index opens the first back-facing camera. The zoom buttons are
        // hidden when the camera reports no zoom range.
        mCamera = Camera.open();
        try {
            zoomIndex = mCamera.getParameters().getZoom();
            mCamera.setPreviewDisplay(surfaceHolder);

            if (mCamera.getParameters().getMaxZoom() == 0) {
                zoomOutBtn.setVisibility(View.GONE);
                zoomInBtn.setVisibility(View.GONE);
            }

            //Set flash mode
            setCameraFlash();

            //Set auto focus mode
            Camera.Parameters mParameters = mCamera.getParameters();
            List<String> afocus = mParameters.getSupportedFocusModes();
            if (afocus != null) {
                if (afocus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.setParameters(mParameters);
                }
            }
        } catch (IOException e) {
            Log.w(TAGS, e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The flag is cleared first so that overlay taps stop using the camera. The camera is then
        // released so other apps can open it.
        mPreviewRunning = false;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search and D-pad center take a picture directly, without disabling the capture button,
        // and report the key as not handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                mCamera.takePicture(null, null, mPictureCallback);
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
