/*
 * Opens a device camera through CameraSupport, shows its live preview in a single internally
 * managed SurfaceView, and sizes that preview to fill a photo-strip region computed for the screen
 * density. init must run first: it computes the region, opens the camera (retrying on runtime
 * errors), creates the SurfaceView and applies rotation, preview and picture sizes and the color
 * effect. When the surface is created, StartCamera applies the flash mode, attaches the surface,
 * starts the preview and notifies the CameraReadyListener. onMeasure and onLayout rescale the
 * region and mPreviewSize to the actual view size. surfaceDestroyed and deinit release the camera,
 * and deinit also resets the retry state so init can be called again.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.common.base.Optional;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraConfiguration;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraSupportFactory;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraUtilities;
import com.fenvelix.projectbox.android.pocketbooth.camera.UnsupportedCameraException;
import com.fenvelix.projectbox.android.pocketbooth.camera.WrappedCamera;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class BoothCameraView extends ViewGroup implements SurfaceHolder.Callback, Observer {

    public static final String mLogTag = "Pocketbooth";

    /**
     * Created lazily on the first init and kept across later init calls.
     */
    private CameraSupport cameraSupport;
    /**
     * Assigned only after init succeeds, so it stays null until the first successful open;
     * release, toggleColorSetting and StartCamera all read it.
     */
    private WrappedCamera wrappedCamera;

    // surface
    int mBoundaryWidth, mBoundaryHeight;
    // camera/preview/photo

    Rect mCameraPreviewRegion;
    /**
     * The density-adjusted camera region rescaled to the view's current size; rebuilt by
     * setScaledCameraRegion on every measure and layout pass.
     */
    Rect mCameraRegionScaled;

    /**
     * Camera region in pixels for the current density, in the view's orientation; filled by
     * setupMetrics.
     */
    int mCameraRegionLeft, mCameraRegionTop, mCameraRegionRight, mCameraRegionBottom;

    /**
     * Strip regions measured in units of the 320x480 boundary below; setupMetrics subtracts the
     * offsets and multiplies by density.
     */
    final int mCamera4stripRegionLeft = 78, mCamera4stripRegionTop = 128,
            mCamera4stripRegionRight = 282, mCamera4stripRegionBottom = 408;
    final int mCamera3stripRegionLeft = 41, mCamera3stripRegionTop = 128,
            mCamera3stripRegionRight = 319, mCamera3stripRegionBottom = 408;

    int mCameraOffsetLeft = 20;
    int mCameraOffsetTop = 45;

    final int mBoundaryWidthMDPI = 320;
    final int mBoundaryHeightMDPI = 480;
    /**
     * Preview size read back from the camera, with width and height swapped when the preview is
     * shown rotated by 90 or 270 degrees, so its aspect matches the screen.
     */
    Camera.Size mPreviewSize;

    int mScreenOrientation;

    SurfaceView mSurfaceView;

    BoothSetup mBoothSetup;

    /**
     * Created on first use, on the thread running init, so retries run on that thread's looper.
     */
    private Handler mRetryHandler;
    private int mCameraInitRetries = 0;
    /**
     * Cleared after a successful open, so later failures show the error dialog at once; deinit
     * sets it back to true.
     */
    private boolean mShouldRetry = true;

    CameraFacing mCameraFacing;
    protected CameraReadyListener mCameraReadyListener;

    /**
     * onCameraBecameReady runs right after the preview starts; onCameraOpenFailed is posted to a
     * Handler instead; the two destroy callbacks bracket release in surfaceDestroyed.
     */
    public static interface CameraReadyListener {
        /*
         * Called when the camera is successfully opened and ready to accept a
         * camera-work callback
         */
        public void onCameraBecameReady(BoothCameraView inCameraView,
                                        WrappedCamera inCamera);

        /*
         * Called if opening the camera failed with an exception
         */
        public void onCameraOpenFailed(BoothCameraView inCameraView);

        /*
         * Camera is about to be destroyed, probably due to the Activity shutting
         * down
         */
        public void onCameraWillDestroy(BoothCameraView inCameraView,
                                        WrappedCamera inCamera);

        /*
         * Camera is destroyed, probably due to the Activity shutting down. You
         * must not call any methods of boothCameraView or camera after this
         * point
         */
        public void onCameraDidDestroy(BoothCameraView inCameraView);
    }

    /**
     * Each constructor takes the shared setup from BoothSetup.getInstance, which later supplies
     * strip size, camera facing and flash mode.
     */
    public BoothCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBoothSetup = BoothSetup.getInstance(getContext());
    }

    public BoothCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoothSetup = BoothSetup.getInstance(getContext());
    }

    public BoothCameraView(Context context) {
        super(context);
        mBoothSetup = BoothSetup.getInstance(getContext());
    }

    /**
     * Only releases the camera; the SurfaceView and retry state are handled by deinit.
     */
    public void release() {
        if (wrappedCamera == null) {
            Log.e(mLogTag, "no camera to release");
            return;
        }
        wrappedCamera.release();
    }

    public CameraSupport getCameraSupport() {
        return this.cameraSupport;
    }

    public WrappedCamera getWrappedCamera() {
        return this.wrappedCamera;
    }

    /**
     * Must run before measuring, since onMeasure and setScaledCameraRegion read the fields set
     * here.
     */
    protected void setupMetrics() {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // boundary size in pixels for the current display density
        mBoundaryWidth = (int) Math.ceil(mBoundaryWidthMDPI
                * metrics.density);
        mBoundaryHeight = (int) Math.ceil(mBoundaryHeightMDPI
                * metrics.density);

         // A strip size matching neither case leaves the region fields at their previous values.
         switch (mBoothSetup.getPhotoStripSize()) {
             case PhotoStripSize1x3:
                 mCameraRegionLeft = mCamera3stripRegionLeft;
                 mCameraRegionTop = mCamera3stripRegionTop;
                 mCameraRegionRight = mCamera3stripRegionRight;
                 mCameraRegionBottom = mCamera3stripRegionBottom;
                 break;

             case PhotoStripSize1x4:
                 mCameraRegionLeft = mCamera4stripRegionLeft;
                 mCameraRegionTop = mCamera4stripRegionTop;
                 mCameraRegionRight = mCamera4stripRegionRight;
                 mCameraRegionBottom = mCamera4stripRegionBottom;
                 break;
         }

        // Example for a 1x4 strip at density 2.0: left (78-20)*2=116, top (128-45)*2=166, right
        // ceil(262*2)=524, bottom ceil(363*2)=726.
        mCameraRegionLeft = (int) ((mCameraRegionLeft - mCameraOffsetLeft) * metrics.density);
        mCameraRegionTop = (int) ((mCameraRegionTop - mCameraOffsetTop) * metrics.density);
        mCameraRegionRight = (int) Math.ceil((mCameraRegionRight - mCameraOffsetLeft) * metrics.density);
        mCameraRegionBottom = (int) Math.ceil((mCameraRegionBottom - mCameraOffsetTop) * metrics.density);

        // For ROTATION_0 the x and y axes are swapped, so the example above becomes left 166, top
        // 116, right 726, bottom 524, in a 960 by 640 boundary.
        if (mScreenOrientation == Surface.ROTATION_0) {
            int c;

            c = mCameraRegionLeft;
            mCameraRegionLeft = mCameraRegionTop;
            mCameraRegionTop = c;

            c = mCameraRegionRight;
            mCameraRegionRight = mCameraRegionBottom;
            mCameraRegionBottom = c;

            c = mBoundaryHeight;
            mBoundaryHeight = mBoundaryWidth;
            mBoundaryWidth = c;
        }
    }

    /**
     * Skipped while a retry is counted, that is while init has not yet opened a camera.
     */
    public void toggleColorSetting(boolean colorOn) {
        if (mCameraInitRetries <= 0) {
            Camera camera = wrappedCamera.getCamera();
            Camera.Parameters parameters = camera.getParameters();

            if (colorOn) {
                parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
            } else {
                parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * screenOrientation is stored for setupMetrics; both arguments are captured so a delayed retry
     * can repeat the same call.
     */
    public void init(final int screenOrientation, final boolean colorOn) {
        mScreenOrientation = screenOrientation;
        setupMetrics();
        if (cameraSupport == null) {
            cameraSupport = CameraSupportFactory.getCameraSupport();
        }

        WrappedCamera toCreate;

        mCameraFacing = mBoothSetup.getImageCaptureDevicePosition();

        try {

            // getCamera is called here so that an open failure surfaces inside this try block.
            toCreate = cameraSupport.newWrapperFor(Optional.of(mCameraFacing));
            toCreate.getCamera();

        } catch (UnsupportedCameraException exception) {

            // When the chosen facing is not available, the opposite one is used and saved back to
            // the setup, so later starts go straight to it.
            CameraFacing newCameraFacing = (mCameraFacing == CameraFacing.CameraFacingBack) ?
                    CameraFacing.CameraFacingFront : CameraFacing.CameraFacingBack;

            // not present or another reason
            mBoothSetup.setImageCaptureDevicePosition(newCameraFacing);
            mCameraFacing = newCameraFacing;
            toCreate = cameraSupport.newWrapperFor(Optional.of(mCameraFacing));

        } catch (RuntimeException e) {

            android.util.Log.d(mLogTag, "Caught exception: " + e);

            // With a limit of 4, failures one to four each schedule a retry one second later; the
            // fifth failure shows the dialog.
            if (mShouldRetry && mCameraInitRetries < 4) {

                // Counted when posted, so the pending first retry already shows as retrying.
                mCameraInitRetries++;
                if (mRetryHandler == null) {
                    mRetryHandler = new Handler();
                }
                mRetryHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        init(screenOrientation, colorOn);
                    }
                }, 1000);
                // Returns without touching wrappedCamera; the posted retry runs init again from
                // the start.
                return;
            }

            String message = "We were unable to connect to the camera. Please try restarting the app.\n\nIf the problem persists, please make sure this app has permission to access the camera.";

            new AlertDialog.Builder(getContext()).setTitle("Camera Error")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

            return;
        }
        // Reached only on success, so the retry counter is reset and further retries are disabled
        // until deinit.
        wrappedCamera = toCreate;
        createSurfaceForCamera(wrappedCamera, colorOn);
        mShouldRetry = false;
        mCameraInitRetries = 0;
    }

    /**
     * Gives the display orientation that makes the preview upright for the current screen
     * rotation.
     */
    private int getRotationForCamera(int screenRotationDegrees,
                                     WrappedCamera wrappedCamera) {
        CameraConfiguration cameraInfo = wrappedCamera.getConfiguration();
        int result;

        if (cameraInfo.getFacing() == CameraFacing.CameraFacingFront) {
            // Front example: preview orientation 270 and screen 90 give (270+90)%360=0, then
            // (360-0)%360=0.
            result = (cameraInfo.getPreviewOrientationDegrees() + screenRotationDegrees)
                    % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Back example: preview orientation 90 and screen 0 give (90-0+360)%360=90; adding 360
            // keeps the value non-negative before the modulo.
            result = (cameraInfo.getPreviewOrientationDegrees()
                    - screenRotationDegrees + 360)
                    % 360;
        }

        return result;
    }

    private void createSurfaceForCamera(WrappedCamera camera, boolean colorOn) {

        // The SurfaceView is made once and reused; this view gets its surface callbacks, which
        // drive StartCamera.
        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(getContext());
            mSurfaceView.getHolder().addCallback(this);
            mSurfaceView.getHolder().setType(
                    SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            addView(mSurfaceView);
        }

        updateCameraPreviewRotation(wrappedCamera, colorOn);
    }

    private void updateCameraPreviewRotation(WrappedCamera wrappedCamera, boolean colorOn) {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        // 90 is kept if the display reports a value outside the four rotation constants.
        int screenRotationDegrees = 90;
        switch (wm.getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_0:
                screenRotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                screenRotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                screenRotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                screenRotationDegrees = 270;
                break;
        }

        android.util.Log.d("PocketBooth",
                String.format("Screen rotation is %d", screenRotationDegrees));

        int cameraRotation = getRotationForCamera(screenRotationDegrees,
                wrappedCamera);
        wrappedCamera.getCamera().setDisplayOrientation(cameraRotation);

        Camera.Parameters params = wrappedCamera.getCamera().getParameters();

        // Both sizes are chosen by passing the hardware lists to findSizeForAspect with 4/3 and 0;
        // a null result keeps the camera's current size.
        CameraUtilities.CameraSize bestPreviewSize = CameraUtilities.findSizeForAspect(
                CameraUtilities.cameraSizesForHardwareSizes(params
                        .getSupportedPreviewSizes()), 4.f / 3.f, 0.f);
        CameraUtilities.CameraSize bestPictureSize = CameraUtilities.findSizeForAspect(
                CameraUtilities.cameraSizesForHardwareSizes(params
                        .getSupportedPictureSizes()), 4.f / 3.f, 0.f);

        if (colorOn) {
            params.setColorEffect(Camera.Parameters.EFFECT_NONE);
        } else {
            params.setColorEffect(Camera.Parameters.EFFECT_MONO);
        }

        if (null != bestPreviewSize) {
            params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        }
        if (null != bestPictureSize) {
            params.setPictureSize(bestPictureSize.width,
                    bestPictureSize.height);
        }

        wrappedCamera.getCamera().setParameters(params);

        // Read back after setParameters so it reflects what the camera accepted.
        mPreviewSize = params.getPreviewSize();

        // Example: a 640x480 preview shown at 90 degrees is stored as 480x640.
        if (cameraRotation == 90 || cameraRotation == 270) {
            int s = mPreviewSize.width;
            mPreviewSize.width = mPreviewSize.height;
            mPreviewSize.height = s;
        }
    }

    /*
     * Carefully maintains aspect by growing to keep the original in bounds
     */
    protected Rect getRegionForAspectRatio(Rect innerRegion, double aspect) {

        double innerAspect = (double) innerRegion.width()
                / innerRegion.height();

        Rect out = new Rect();

        // Example: a 100x100 region at 0..100 with aspect 0.75 keeps its width, newHeight=133,
        // center 50, so top=-16 and bottom=116; with aspect 4/3 the height is kept and left=-16,
        // right=116.
        if (aspect < innerAspect) {
            out.left = innerRegion.left;
            out.right = innerRegion.right;

            int newHeight = (int) (out.width() / aspect);
            int innerCenter = (innerRegion.top + innerRegion.bottom) / 2;

            // Halving newHeight with integer division can make an odd height one pixel short.
            out.top = innerCenter - newHeight / 2;
            out.bottom = newHeight / 2 + innerCenter;

        } else {
            out.top = innerRegion.top;
            out.bottom = innerRegion.bottom;

            int newWidth = (int) (out.height() * aspect);
            int innerCenter = (innerRegion.left + innerRegion.right) / 2;

            out.left = innerCenter - newWidth / 2;
            out.right = newWidth / 2 + innerCenter;
        }

        return out;
    }

    /**
     * Example: a 480-pixel-wide view over a 640-pixel boundary gives xScale 0.75, so a region left
     * of 116 becomes 87.
     */
    protected void setScaledCameraRegion(int l, int t, int r, int b) {

        double xScale = (double) (r - l) / mBoundaryWidth;
        double yScale = (double) (b - t) / mBoundaryHeight;
        mCameraRegionScaled = new Rect(
                (int) (mCameraRegionLeft * xScale), (int) (mCameraRegionTop
                * yScale), (int) Math.ceil((double) mCameraRegionRight
                * xScale),
                (int) Math.ceil(mCameraRegionBottom * yScale));
        Log.d(mLogTag, "mCameraRegionScaled: " + mCameraRegionScaled);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        // AT_MOST and EXACTLY both take the offered size; only UNSPECIFIED falls back to the
        // camera region size.
        switch (wMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                width = wSize;
                break;
            default:
                // we should have been given an explicit size, so return our
                // defaults

                width = mCameraRegionRight - mCameraRegionLeft;
        }
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (hMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                height = hSize;
                break;
            default:
                // we should have been given an explicit size, so return our
                // defaults

                height = mCameraRegionBottom - mCameraRegionTop;
        }
        setMeasuredDimension(width, height);

        // Uses the origin 0,0 because only the width and height matter for the scale factors.
        setScaledCameraRegion(0, 0, width, height);

        // we need to measure our child to match the specifications we have
        // been given (remember, our internals are pure magic but our interface
        // to calling code is supposed to be well-behaved Android code)
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            // Any child other than mSurfaceView is rejected, since layout positions only the
            // preview surface.
            if (child != mSurfaceView) {
                throw new UnsupportedOperationException(
                        "BoothCameraView has a child other than its own internally-managed SurfaceView (probably an old, stale SurfaceView)");
            }

            // Without a preview size (before init succeeds) the child is left unmeasured.
            if (null != mPreviewSize) {
                // resize it so that it fits within the aligned output area
                mCameraPreviewRegion = getRegionForAspectRatio(
                        mCameraRegionScaled,
                        (double) mPreviewSize.width / mPreviewSize.height);

                int widthSpec = MeasureSpec.makeMeasureSpec(
                        mCameraPreviewRegion.width(), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(
                        mCameraPreviewRegion.height(), MeasureSpec.EXACTLY);

                measureChild(child, widthSpec, heightSpec);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // r-l and b-t equal the measured size, so this gives the same region as the measure pass.
        setScaledCameraRegion(l, t, r, b);

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            if (child != mSurfaceView) {
                throw new UnsupportedOperationException(
                        "BoothCameraView has a child other than its own internally-managed SurfaceView, which is unsupported");
            }

            if (null != mPreviewSize) {

                mCameraPreviewRegion = getRegionForAspectRatio(
                        mCameraRegionScaled,
                        (double) mPreviewSize.width / mPreviewSize.height);

                // Scales the preview region to cover the whole view while keeping its aspect,
                // centering it so the overflow is cut equally from both sides; width and height
                // end up holding the right and bottom edges for child.layout.
                Float x = Float.valueOf(0.f);
                Float y = Float.valueOf(0.f);
                Float width = Float.valueOf(getMeasuredWidth());
                Float height = Float.valueOf(getMeasuredHeight());
                Float targetWidth = Float.valueOf(width);
                Float targetHeight = Float.valueOf(height);

                Float originalWidth = Float.valueOf(mCameraPreviewRegion
                        .width());
                Float originalHeight = Float.valueOf(mCameraPreviewRegion
                        .height());

                Float widthDiff = Float
                        .valueOf(targetWidth / originalWidth);
                Float heightDiff = Float.valueOf(targetHeight
                        / originalHeight);

                // Example: view 480x640, preview region 400x300 gives factors 1.2 and 2.13;
                // width=640/300*400=853.3, x=-186.7, right=666.7, so the child lays out at
                // -186,0,666,640.
                if (widthDiff < heightDiff) {

                    width = (targetHeight / originalHeight) * originalWidth;
                    x = (-(width - targetWidth) / 2.0f);
                    width += x;
                } else if (widthDiff > heightDiff) {

                    height = (targetWidth / originalWidth) * originalHeight;
                    y = (-(height - targetHeight) / 2.0f);
                    height += y;
                }

                Log.d(mLogTag, "x " + x + " y " + y + " width " + width
                        + " height " + height + " targetwidth targetheight "
                        + targetWidth + " " + targetHeight);

                // intValue truncates toward zero, so -186.7 becomes -186. When the two factors are
                // equal, neither branch runs and the child fills 0,0 to the view size.
                child.layout(x.intValue(), y.intValue(), width.intValue(),
                        height.intValue());

            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d(mLogTag, "Surface changed!!!!!!!!!");

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(mLogTag, "Delaying before starting camera");
        // Runs the preview start directly, on the thread that delivers this callback.
        new StartCamera().run();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // notify the listener that we are cleaning up
        if (mCameraReadyListener != null) {
            // Called before release so the listener can still use the camera.
            mCameraReadyListener.onCameraWillDestroy(this, wrappedCamera);
        }
        this.release();

        // Stops setup change notifications that were registered when the preview started.
        mBoothSetup.deleteObserver(this);

        // notify anybody who cares that we have been cleaned up
        if (mCameraReadyListener != null) {
            mCameraReadyListener.onCameraDidDestroy(this);
        }
    }

    /**
     * Undoes init so it can be called again, including a fresh set of up to four retries.
     */
    public void deinit() {
        release();

        if (mSurfaceView != null) {
            removeView(mSurfaceView);
            mSurfaceView = null;
        }
        // A pending retry is dropped; the next init starts a new retry cycle.
        if (mRetryHandler != null) {
            mRetryHandler.removeCallbacksAndMessages(null);
        }
        mCameraInitRetries = 0;
        mShouldRetry = true;
    }

    /**
     * Registered as an observer once the preview starts, but changes to the setup are ignored.
     */
    public void update(Observable observable, Object data) {
        return;
    }

    /**
     * Runnable that configure and start the preview on the camera
     *
     */
    private final class StartCamera implements Runnable {

        @Override
        public void run() {
            Log.d(mLogTag, "Starting camera");

            // The adapter holds the camera parameters at this point; flash changes go into them
            // and are applied together below.
            CameraFlashAdapter flashAdapter = CameraFlashAdapter.createCameraAdapter(wrappedCamera.getCamera().getParameters());

            // Set flash mode to the one the user last selected.

            if (mBoothSetup.getSupportedFlashModes().isEmpty()) {
                // Filled in only while the setup's list is empty, so the first successful start
                // records the modes.
                mBoothSetup.setSupportedFlashModes(flashAdapter.supportedFlashModes());
            }
            if (flashAdapter.hasFlash()) {

                flashAdapter.setFlashMode(mBoothSetup.getFlashMode());
            }

            Camera cam = wrappedCamera.getCamera();
            // Applies the adapter's parameters even when the camera has no flash, leaving them as
            // read above.
            cam.setParameters(flashAdapter.mParams);

            try {
                cam.setPreviewDisplay(mSurfaceView.getHolder());
            } catch (IOException ioe) {
                // An IOException is only logged; startPreview is still attempted.
                android.util.Log.d(mLogTag, "IOException: " + ioe.getMessage());
            }

            try {
                wrappedCamera.startPreview();
            } catch (UnsupportedCameraException e) {
                if (mCameraReadyListener != null) {
                    // Posted rather than called directly, so the listener runs on a later turn of
                    // this thread's looper; the early return skips the ready callback and observer
                    // registration.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            mCameraReadyListener.onCameraOpenFailed(BoothCameraView.this);
                        }
                    });
                }

                return;
            }

            if (mCameraReadyListener != null) {
                mCameraReadyListener.onCameraBecameReady(BoothCameraView.this, wrappedCamera);
            }

            // Registered only after a successful start; surfaceDestroyed removes it.
            mBoothSetup.addObserver(BoothCameraView.this);
        }

    }

    public void setOnCameraReadyListener(CameraReadyListener listener) {
        mCameraReadyListener = listener;
    }

}
