/*
 * Runs the photo-booth capture screen: it shows a camera preview, lets the user switch between
 * color and black-and-white, and on the start button takes a timed burst of three or four shots,
 * which it hands to an ImageProcessor before opening the strip viewer. A run is gated by three
 * flags (shot timer expired, previous photo processed, cycle delay expired), and
 * takePictureIfReady fires a shot only when all three are true; timer tasks post to a main-thread
 * Handler to set them. The camera view reports readiness and teardown through listener callbacks,
 * which enable the start button and track mCameraStarted, and a BoothSetup observer reopens the
 * camera when the capture device position changes. The layout is set in onStart, the camera is set
 * up in onResume and released in onPause, and onStop swaps in an empty view.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;
import com.fenvelix.projectbox.android.pocketbooth.camera.WrappedCamera;
import com.fenvelix.projectbox.android.pocketbooth.widgets.SoundEffectTouchListener;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class Booth
        extends Activity
        implements
        Observer, BoothCameraView.CameraReadyListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Shared settings object fetched in onCreate; this activity observes it from onStart until
     * onStop.
     */
    BoothSetup mBoothSetup;
    /**
     * Captured in setupCameraAndOrientation and applied only later, in onCameraBecameReady.
     */
    int mNeededOrientation;
    private SharedPreferences mPrefs;
    /**
     * Search order for findBestPreviewFormat: an earlier entry wins whenever the camera supports
     * it.
     */
    static final int[] preferredPreviewFormatOrder = {ImageFormat.NV21, ImageFormat.NV16, ImageFormat.YUY2,
            PixelFormat.RGB_888, ImageFormat.RGB_565, PixelFormat.RGB_332, PixelFormat.RGBA_8888,
            PixelFormat.RGBX_8888, PixelFormat.RGBA_5551, PixelFormat.RGBA_4444};
    /**
     * Minimum pause in ms between one picture arriving and the next shot firing.
     */
    final int mPhotoCycleDelay = 1000;
    final String mLogTag = "PocketBooth";
    /**
     * True from onCameraBecameReady until onCameraDidDestroy; update reopens the camera only while
     * this is set.
     */
    boolean mCameraStarted = false;

    protected PBApplication mApp;

    /**
     * mPhotoCount is the shots per strip, mPhotosLeft drops when a shot fires, and mPhotoIdx rises
     * when its image arrives; processing starts when mPhotoIdx equals mPhotoCount.
     */
    int mPhotoCount = 0;
    int mPhotosLeft = 0;
    int mPhotoIdx = 0;
    /**
     * Wait in ms before each shot; takePhotos sets it from the BoothSetup shot delay.
     */
    int mShotDelay = 1000;
    /**
     * Created in takePhotos on the main thread; every timer task posts through it, so it must
     * exist before any timer fires.
     */
    Handler mUIHandler = null;

    Timer mPhotoTimer = null;
    Timer mPhotoCycleDelayTimer = null;
    /**
     * The three gates for takePictureIfReady. Each starts true; the start methods clear their own
     * flag and the matching task sets it again, while mPhotoProcessed is cleared when a shot fires
     * and set in the picture callback.
     */
    boolean mPhotoTimerExpired = true;
    boolean mPhotoProcessed = true;
    boolean mPhotoCycleDelayExpired = true;

    Camera.Size mCameraPreviewSize;
    Camera.Size mCameraPictureSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(mLogTag, "Booth.onCreate");
        mBoothSetup = BoothSetup.getInstance(this);
        mApp = (PBApplication) getApplication();
    }

    /**
     * Needs mPrefs to be set, because colorPreferenceIsOn reads it. The observer is removed around
     * init, so a BoothSetup notification sent while init runs cannot call update and trigger
     * reopenCamera.
     */
    protected void setupCameraAndOrientation() {
        BoothCameraView camView = findViewById(R.id.CameraView);
        mNeededOrientation = getRequestedOrientation();
        mBoothSetup.deleteObserver(this);
        camView.init(getRequestedOrientation(), colorPreferenceIsOn());
        mBoothSetup.addObserver(this);
    }

    private boolean colorPreferenceIsOn() {
        // A missing key counts as color; any stored value other than "PhotoToneColor" counts as
        // black-and-white.
        return mPrefs.getString("PB_PHOTO_TONE", "PhotoToneColor").equals("PhotoToneColor");
    }

    private void setupColorToggle() {
        ToggleButton toggleBtn = findViewById(R.id.SwitchColorButton);
        toggleBtn.setChecked(colorPreferenceIsOn());
        // The state is set before the listener is attached, so restoring it does not call
        // onCheckedChanged and rewrite the preference.
        toggleBtn.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(mLogTag, "Booth.onResume");

        // Loaded once on the first resume; it must precede setupCameraAndOrientation, which reads
        // it.
        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
        }

        setupCameraAndOrientation();

        ImageButton btn = findViewById(R.id.StripViewerButton);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Intent stripViewerIntent = new Intent(Booth.this, StripViewer.class);
                Booth.this.startActivity(stripViewerIntent);

                Booth.this.overridePendingTransition(R.anim.push_entering, R.anim.push_exiting);
            }
        });

        btn.setOnTouchListener(
                SoundEffectTouchListener.metallicButtonSoundListener(this));

        setupColorToggle();

        // The viewer button shows only when at least one saved strip exists.
        if (savedImagesExist()) {
            findViewById(R.id.StripViewerButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.StripViewerButton).setVisibility(View.INVISIBLE);
        }

        BoothCameraView camView = findViewById(R.id.CameraView);
        camView.setOnCameraReadyListener(this);

        // Undoes the disabling and 0.5 dimming that takePhotos applies during a run; the start
        // button is re-enabled separately in onCameraBecameReady.
        findViewById(R.id.StripViewerButton).setEnabled(true);
        findViewById(R.id.buttonInfo).setEnabled(true);
        findViewById(R.id.SwitchColorButton).setEnabled(true);

        findViewById(R.id.StripViewerButton).setAlpha(1.0F);
        findViewById(R.id.buttonInfo).setAlpha(1.0F);
        findViewById(R.id.SwitchColorButton).setAlpha(1.0F);
    }

    /**
     * Returns true only when external storage is mounted and listPhotostrips returns a non-null,
     * non-empty array.
     */
    protected boolean savedImagesExist() {
        boolean rc = false;

        String SDCardCheck = Environment.getExternalStorageState();
        if (SDCardCheck.equals(Environment.MEDIA_MOUNTED)) {
            StripFileManager fileManager = StripFileManager.getSharedManager(this);
            String[] viewableStrips = fileManager.listPhotostrips();
            if (viewableStrips != null && viewableStrips.length != 0) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Tears down the current camera and runs the normal setup again; used after a device-position
     * change or a failed open.
     */
    private void reopenCamera() {
        BoothCameraView camView = findViewById(R.id.CameraView);
        camView.deinit();
        setupCameraAndOrientation();
    }

    public void adjustToOrientation(int desiredOrientation) {
        Log.d(mLogTag, "Our orientation will be " + (desiredOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "Portrait" : "Not portrait"));

        setRequestedOrientation(desiredOrientation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(mLogTag, "Booth.onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(mLogTag, "Booth.onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(mLogTag, "Booth.onStart");
        // The layout is inflated on every start, because onStop replaces it with an empty view;
        // onResume relies on these views being present.
        setContentView(R.layout.booth);
        mApp.getFlurryManager().logApplicationCreated(getApplicationContext());

        mBoothSetup.addObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(mLogTag, "Booth.onPause");
        // Cancels the pending shot timer, then detaches the listener before deinit, so readiness
        // callbacks from the view no longer reach this activity.
        if (mPhotoTimer != null) {
            mPhotoTimer.cancel();
        }
        BoothCameraView camView = findViewById(R.id.CameraView);
        camView.setOnCameraReadyListener(null);
        camView.deinit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(mLogTag, "Booth.onStop");

        // Log Flurry session end
        FlurryAgent.onEndSession(this);
        // Pairs with the addObserver in onStart.
        mBoothSetup.deleteObserver(this);

        View emptyContentView = new View(this);
        setContentView(emptyContentView);
    }

    /**
     * Returns the first entry of preferredPreviewFormatOrder that the camera supports; when none
     * match, it returns NV21 regardless.
     */
    int findBestPreviewFormat(List<Integer> supportedPixelFormats) {
        // Example: if the camera supports [YUY2, NV21], this returns NV21, because NV21 comes
        // earlier in the order.
        for (int i = 0; i < preferredPreviewFormatOrder.length; i++) {
            int possiblePreferred = preferredPreviewFormatOrder[i];
            if (supportedPixelFormats.contains(possiblePreferred)) {
                return possiblePreferred;
            }
        }
        // Let's just use what already worked.
        return ImageFormat.NV21;
    }

    protected void takePhotos() {
        // A new run is refused while the previous strip's processor still holds a processing task.
        if (mApp.mImgProc != null && mApp.mImgProc.getProcessImageTask() != null) {
            Toast.makeText(this, R.string.still_processing_last_strip, Toast.LENGTH_LONG).show();
            return;
        }
        String SDCardCheck = Environment.getExternalStorageState();
        // A run needs mounted external storage; any state other than MEDIA_MOUNTED shows a toast
        // and returns.
        if (!SDCardCheck.equals(Environment.MEDIA_MOUNTED) || SDCardCheck.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Toast.makeText(this, R.string.no_storage_refuse_to_take_picture, Toast.LENGTH_LONG).show();
            return;
        }

        // Every control is disabled and dimmed for the whole run; onResume restores them.
        findViewById(R.id.PhotoStartButton).setEnabled(false);
        findViewById(R.id.StripViewerButton).setEnabled(false);
        findViewById(R.id.buttonInfo).setEnabled(false);
        findViewById(R.id.SwitchColorButton).setEnabled(false);

        findViewById(R.id.PhotoStartButton).setAlpha(0.5F);
        findViewById(R.id.StripViewerButton).setAlpha(0.5F);
        findViewById(R.id.buttonInfo).setAlpha(0.5F);
        findViewById(R.id.SwitchColorButton).setAlpha(0.5F);

        // A 1x3 strip takes 3 shots; any other size takes 4.
        switch (mBoothSetup.getPhotoStripSize()) {
            case PhotoStripSize1x3:
                mPhotoCount = 3;
                break;
            default:
                mPhotoCount = 4;
                break;
        }

        // Example: FourSeconds gives 4000 ms before each shot; any value not listed falls back to
        // 2000.
        switch (mBoothSetup.getShotDelay()) {
            case ThreeSeconds:
                mShotDelay = 3000;
                break;
            case FourSeconds:
                mShotDelay = 4000;
                break;
            case FiveSeconds:
                mShotDelay = 5000;
                break;
            case OneSecond:
                mShotDelay = 1000;
                break;
            default:
                mShotDelay = 2000;
                break;
        }

        mPhotosLeft = mPhotoCount;

        // The new processor replaces the previous one in mApp, so the busy check above looks at
        // this run's processor next time.
        mApp.mImgProc = new ImageProcessor(mApp);
        mPhotoIdx = 0;

        mUIHandler = new Handler();

        // With processed and cycle-delay both true, only the shot timer gates the first picture.
        mPhotoProcessed = true;

        // Give the user 3 seconds to get ready
        (new Timer()).schedule(new TimerTask() {
            public void run() {
                startPhotoTimer();
            }
        }, 3000);
    }

    /**
     * A fresh Timer is created for each shot, and the field keeps only the latest one, which is
     * what onPause cancels.
     */
    public void startPhotoTimer() {
        mPhotoTimerExpired = false;
        mPhotoTimer = new Timer();
        mPhotoTimer.schedule(new PhotoTakerTask(), mShotDelay);
    }

    public void startPhotoDelayCycleTimer() {
        mPhotoCycleDelayExpired = false;
        mPhotoCycleDelayTimer = new Timer();
        mPhotoCycleDelayTimer.schedule(new PhotoCycleDelayTask(), mPhotoCycleDelay);
    }

    public void takePictureIfReady() {
        // Whichever task sets the last open gate gets the shot; calls that find a gate still
        // closed do nothing.
        if (mPhotoTimerExpired && mPhotoProcessed && mPhotoCycleDelayExpired) {
            if (!hasWindowFocus()) {
                Log.d(mLogTag, "takePictureIfReady: Window not focused! I hate that!");
                // The shot is tried again after another shot delay; onPause cancels that timer.
                startPhotoTimer();
                return;
            }
            // Clearing this blocks further shots until the picture callback arrives. mPhotosLeft
            // is decremented before capture, so it is 0 after the last shot, and the next timer is
            // started only while shots remain.
            mPhotoProcessed = false;
            mPhotosLeft--;
            if (mPhotosLeft > 0) startPhotoTimer();
            // Get a shutter noise, picture data, and a preview callback all from one function
            System.gc();
            Log.d(mLogTag, "Taking picture " + mPhotosLeft);
            BoothCameraView camView = findViewById(R.id.CameraView);
            // Kept until the first image callback, which runs it once and then clears it.
            this.takePictureEventCompletionRunnable =
                    PBApplication.getSharedApplication().getFlurryManager()
                            .logStartTakePicture(camView.getWrappedCamera());
            // Both image callbacks below do the same counting and restart steps, so whichever one
            // delivers the picture moves the run forward.
            camView.getWrappedCamera().takePicture(shutterCallback, null, jpegCallback, cameraPreviewCallback);
            Log.d(mLogTag, "Took picture");
        }
    }

    public class PhotoTakerTask extends TimerTask {
        public void run() {
            // Timer tasks run on the timer's own thread. Posting to mUIHandler, which takePhotos
            // creates on the main thread, keeps the flag writes and the camera call on that
            // thread.
            mUIHandler.post(new Runnable() {
                public void run() {
                    mPhotoTimerExpired = true;
                    takePictureIfReady();
                }
            });
        }
    }

    /**
     * Same posting pattern as PhotoTakerTask, but it reopens the cycle-delay gate.
     */
    public class PhotoCycleDelayTask extends TimerTask {
        public void run() {
            mUIHandler.post(new Runnable() {
                public void run() {
                    mPhotoCycleDelayExpired = true;
                    takePictureIfReady();
                }
            });
        }
    }

    private Runnable takePictureEventCompletionRunnable = null;

    // Raw callback, provides image in camera's native format
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Camera.Parameters camParams = camera.getParameters();
            Log.d(mLogTag, "Raw callback: Picture format is " + camParams.getPictureFormat());
        }
    };

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            // Do a quick screen flash for indication
            RelativeLayout whiteFlashView = findViewById(R.id.WhiteFlash);
            // Makes the overlay fully opaque, then fades it to transparent over 500 ms.
            whiteFlashView.setAlpha(1.0F);
            whiteFlashView.animate().alpha(0.0F).setDuration(500);
        }
    };

    // Preview callback, provides image in camera's native format
    Camera.PreviewCallback cameraPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (takePictureEventCompletionRunnable != null) {
                takePictureEventCompletionRunnable.run();
                takePictureEventCompletionRunnable = null;
            }
            // This path runs the flash itself rather than relying on a separate shutter event.
            shutterCallback.onShutter();

            Log.d(mLogTag, "[cb] Starting to process " + mPhotoIdx);
            Camera.Parameters camParams = camera.getParameters();
            Log.d(mLogTag, "Preview callback: Preview format is " + camParams.getPreviewFormat());
            Camera.Size cameraSize = camParams.getPreviewSize();
            int w = cameraSize.width;
            int h = cameraSize.height;
            Log.d(mLogTag, String.format("data size is %d; wxh = %dx%d", data.length, w, h));

            // Expects the preview buffer to be YUV420SP and produces one ARGB int per pixel; a
            // 640x480 preview needs 307,200 ints.
            int rgba[] = new int[w * h];
            YUV420SPtoRGB.convertYUV420SPtoRGB(data, w, h, rgba);

            android.graphics.Bitmap imageBitmap =
                    android.graphics.Bitmap.createBitmap(rgba, w, h, android.graphics.Bitmap.Config.ARGB_8888);

            // Restart right before we start processing the image, since that
            // may take some time
            if (mPhotosLeft > 0) {
                Log.d(mLogTag, "[cb] Restarting the preview");
                // The gate is reopened before addImage, so slow processing does not hold up the
                // next shot; only the cycle delay does.
                mPhotoProcessed = true;
                startPhotoDelayCycleTimer();
            }

            BoothCameraView camView = findViewById(R.id.CameraView);
            // The display rotation travels with each image so the processor can orient it.
            mApp.mImgProc.addImage(ImageProcessor.ProcessableImage.of(
                    Booth.this, imageBitmap, camView.getWrappedCamera().getConfiguration(), getActivityRotationDegrees()));

            Log.d(mLogTag, "[cb] Done");
            mPhotoIdx++;
            // For a 3-shot strip, the third callback brings mPhotoIdx to 3 and starts strip
            // processing.
            if (mPhotoIdx == mPhotoCount) {
                Log.d(mLogTag, "[cb] Last photo, let's process");
                mStartStripProcessing.run();
            }
        }
    };

    // JPEG callback, provides image as JPEG data
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            if (takePictureEventCompletionRunnable != null) {
                takePictureEventCompletionRunnable.run();
                takePictureEventCompletionRunnable = null;
            }
            Log.d(mLogTag, "[cb] Starting to process " + mPhotoIdx);

            // Unlike the preview path, the JPEG path restarts the preview explicitly, but only
            // when more shots remain.
            if (mPhotosLeft > 0) {
                Log.d(mLogTag, "[cb] Restarting the preview");
                BoothCameraView camView = findViewById(R.id.CameraView);
                camView.getWrappedCamera().startPreview();
                mPhotoProcessed = true;
                startPhotoDelayCycleTimer();
            }

            BoothCameraView camView = findViewById(R.id.CameraView);
            // Passes the JPEG bytes as they are, where the preview path passes a converted Bitmap.
            mApp.mImgProc.addImage(ImageProcessor.ProcessableImage.of(
                    Booth.this, data, camView.getWrappedCamera().getConfiguration(), getActivityRotationDegrees()));

            Log.d(mLogTag, "[cb] Done");
            mPhotoIdx++;
            if (mPhotoIdx == mPhotoCount) {
                Log.d(mLogTag, "[cb] Last photo, let's process");
                mStartStripProcessing.run();
            }
        }
    };


    final Runnable mStartStripProcessing = new Runnable() {
        public void run() {
            // Processing is started before the viewer opens, so the viewer opens while it may
            // still be running.
            mApp.mImgProc.processImagesBackground();

            // Go to the strip viewer
            Intent stripViewerIntent = new Intent(Booth.this, StripViewer.class);
            Booth.this.startActivity(stripViewerIntent);

            Booth.this.overridePendingTransition(R.anim.push_entering, R.anim.push_exiting);
        }
    };

    /**
     * Reacts only to device-position changes from mBoothSetup while a camera is running; every
     * other notification is ignored.
     */
    public void update(Observable o, Object arg) {
        if (o == mBoothSetup) {
            if (arg == BoothSetup.Change.ImageCaptureDevicePosition) {
                if (mCameraStarted) {
                    reopenCamera();
                }
            }
        }
    }

    /**
     * Runs each time the camera opens: it applies the saved orientation, marks the camera started
     * and arms the start button.
     */
    public void onCameraBecameReady(BoothCameraView v, WrappedCamera cam) {
        adjustToOrientation(mNeededOrientation);
        mCameraStarted = true;

        ImageButton photoStartButton = findViewById(R.id.PhotoStartButton);

        photoStartButton.setEnabled(true);
        photoStartButton.setAlpha(1.0F);

        photoStartButton.setOnTouchListener(SoundEffectTouchListener.photoStartButtonSoundListener(this));

        photoStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takePhotos();
            }
        });
    }

    public void onCameraWillDestroy(BoothCameraView v, WrappedCamera cam) {
        // Disables the start button before teardown, so no run begins on a closing camera.
        findViewById(R.id.PhotoStartButton).setEnabled(false);
    }

    public void onCameraDidDestroy(BoothCameraView v) {
        mCameraStarted = false;
    }

    public void onCameraOpenFailed(BoothCameraView v) {
        // If a non-back camera fails, the setting falls back to the back camera and reopens; a
        // failing back camera leaves the condition false, so retries end there.
        if (mBoothSetup.getImageCaptureDevicePosition() != CameraFacing.CameraFacingBack) {
            mBoothSetup.setImageCaptureDevicePosition(CameraFacing.CameraFacingBack);
            reopenCamera();
        }
    }

    /**
     * Maps the display's Surface rotation constant to degrees; for example, ROTATION_270 gives
     * 270, and an unlisted value gives 0.
     */
    private int getActivityRotationDegrees() {
        int activityRotation = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                activityRotation = 0;
                break;
            case Surface.ROTATION_180:
                activityRotation = 180;
                break;
            case Surface.ROTATION_270:
                activityRotation = 270;
                break;
            case Surface.ROTATION_90:
                activityRotation = 90;
                break;
        }

        return activityRotation;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(mLogTag, "checked: " + isChecked);
        BoothCameraView camView = findViewById(R.id.CameraView);
        camView.toggleColorSetting(isChecked);

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        if (isChecked) {
            prefsEditor.putString("PB_PHOTO_TONE", "PhotoToneColor");
        } else {
            prefsEditor.putString("PB_PHOTO_TONE", "PhotoToneBandW");
        }
        prefsEditor.apply();
    }

    // Click handler for the info button
    public void infoButtonClicked(View v) {
        Intent infoIntent = new Intent(this, FenvelixInfoActivity.class);
        startActivity(infoIntent);
        overridePendingTransition(R.anim.push_entering, R.anim.push_exiting);
    }
}
