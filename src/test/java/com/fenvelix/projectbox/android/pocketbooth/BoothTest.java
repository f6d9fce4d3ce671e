/*
 * Drives the booth activity end to end under Robolectric, with the host side (camera list,
 * storage, surfaces, focus) set up through Host. Each test clears the app's singletons and
 * installs two cameras in setUp, then starts Booth and acts on its views, preferences and camera
 * parameters. Two shadow classes replace android.hardware.Camera in the tests that name them. One
 * delivers a JPEG for each picture; the other makes opening fail while a static flag is set.
 * Static counters and flags in these shadows outlive a test, so the tests that read them reset
 * them first.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import android.support.v4.view.ViewPager;

import com.fenvelix.projectbox.android.library.layout.ImageFitterLayout;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoothTest {

    /** The camera as the device gives it: takePicture delivers a real JPEG to the app's callbacks. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Counts takePicture calls across the whole JVM; the strip test zeroes it before clicking.
         */
        static int pictures;
        /**
         * Robolectric fills this with the Camera the shadow stands for, so the JPEG callback
         * receives the same object the app opened.
         */
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            pictures++;
            // The shutter callback runs before the JPEG one and the raw callback is never called,
            // so the app sees only shutter and JPEG events.
            shutter.onShutter();
            // Every shot is the same 640x480 reddish JPEG, so the strip's content does not depend
            // on which shot is which.
            jpeg.onPictureTaken(Host.jpeg(Host.solid(640, 480, Color.rgb(200, 30, 30))), camera);
        }
    }

    /** A camera that another app holds while busy is set: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every open call reads this flag; the retry test raises it before starting the booth and
         * lowers it after pause.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // When not busy, opening falls through to Robolectric's own camera shadow, so the
            // camera list from Host.device still applies.
            return ShadowCamera.open(cameraId);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared before the cameras are added, so no setting left by an
        // earlier test decides which camera opens.
        Host.newProcess();
        Host.device();
    }

    /**
     * Starts Booth directly rather than through the launcher, then has Host create the camera
     * surface and give the window focus.
     */
    private ActivityController<Booth> startBooth() {
        ActivityController<Booth> controller = Robolectric.buildActivity(Booth.class).setup();
        Host.display(controller);
        return controller;
    }

    @Test
    public void startOpensTheBackCameraAndEnablesThePhotoButton() throws Exception {
        // The first start goes through the manifest's launcher entry, and the cast checks that
        // this entry is Booth.
        Booth booth = (Booth) Host.launch().get();
        // Start-up is expected to have replaced the default uncaught-exception handler with one
        // from the com.crashlytics package, and to have logged under the FlurryAgent tag.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.crashlytics"));
        assertFalse(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
        assertTrue(booth.findViewById(R.id.BoothOuterFrame) instanceof ImageFitterLayout);
        // Camera id 0 is the back camera from Host.device, so the default position opens the back
        // camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // No strip exists yet, so the viewer button stays hidden.
        assertEquals(View.INVISIBLE, booth.findViewById(R.id.StripViewerButton).getVisibility());

        // A strip file is written first and a second booth is started afterwards; that order is
        // what makes the viewer button visible in the second booth.
        Host.strip("20240101000000.jpg", 300, 900);
        ActivityController<Booth> controller = startBooth();
        booth = controller.get();
        BoothCameraView cameraView = booth.findViewById(R.id.CameraView);
        // The preview is running once Host.display has created the surface.
        assertTrue(shadowOf(cameraView.getWrappedCamera().getCamera()).isPreviewing());
        assertTrue(booth.findViewById(R.id.PhotoStartButton).isEnabled());
        assertEquals(View.VISIBLE, booth.findViewById(R.id.StripViewerButton).getVisibility());
        // BoothSetup is expected to report at least one supported flash mode.
        assertFalse(BoothSetup.getInstance(booth).getSupportedFlashModes().isEmpty());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void photoButtonTakesAStripAndShowsItInTheViewer() throws Exception {
        // Reset because the static count survives earlier tests.
        JpegCamera.pictures = 0;
        ActivityController<Booth> controller = startBooth();
        Booth booth = controller.get();
        BoothSetup setup = BoothSetup.getInstance(booth);
        // A 1x3 strip with a one-second delay keeps the run short: three shots after the
        // countdown.
        setup.setPhotoStripSize(BoothSetup.PhotoStripSize.PhotoStripSize1x3);
        setup.setShotDelay(BoothSetup.ShotDelay.OneSecond);

        booth.findViewById(R.id.PhotoStartButton).performClick();
        assertFalse(booth.findViewById(R.id.PhotoStartButton).isEnabled());
        // The window has no focus when the first shot is due (3 s countdown, 1 s delay); the shot
        // is taken once focus is back.
        controller.windowFocusChanged(false);
        // A 3 s countdown plus a 1 s delay is 4000 ms; the extra 500 ms leaves a margin before
        // checking that no shot was taken without focus.
        long due = System.currentTimeMillis() + 4500;
        Host.runUntil(() -> System.currentTimeMillis() > due);
        assertEquals(0, JpegCamera.pictures);
        controller.windowFocusChanged(true);
        // The viewer is started only after the last shot, so waiting for it means all three
        // pictures were taken.
        Host.runUntil(() -> shadowOf(booth).peekNextStartedActivity() != null);
        assertEquals(3, JpegCamera.pictures);

        Intent viewerIntent = shadowOf(booth).getNextStartedActivity();
        assertEquals(StripViewer.class.getName(), viewerIntent.getComponent().getClassName());
        StripViewer viewer = Robolectric.buildActivity(StripViewer.class, viewerIntent).setup().get();
        // Processing may already be done when the viewer opens; either way it shows the strip when done.
        ProgressBar progress = viewer.findViewById(R.id.imageProcessingProgressBar);
        // The viewer hides its progress bar when processing ends, whether that happened before or
        // after it opened.
        Host.runUntil(() -> progress.getVisibility() == View.INVISIBLE);

        File[] strips = StripFileManager.getSharedManager(booth).getStripStorageDir().listFiles();
        assertEquals(1, strips.length);
        StripProperties properties = new StripProperties(strips[0]);
        // A 1x3 strip is 417 pixels wide and 1260 high, which is three slots of 420.
        assertEquals(417, properties.getImageWidthPixels());
        assertEquals(1260, properties.getImageHeightPixels());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.StripThumbPager)).getAdapter().getCount());

        // Each strip written closes its file.
        int open = new File("/proc/self/fd").list().length;
        // Linux lists each open descriptor of this process under /proc/self/fd; if each of the
        // three writes leaked one, the count would reach open + 3.
        for (int i = 0; i < 3; i++) {
            StripFileManager.getSharedManager(booth).writeBitmap(Host.solid(30, 90, Color.GRAY));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 3);
    }

    @Test
    public void photoButtonRefusesWithoutStorageOrWhileProcessing() throws Exception {
        Booth booth = startBooth().get();
        ImageButton photo = booth.findViewById(R.id.PhotoStartButton);
        photo.performClick();
        // With storage present and no processing, the click starts a session of four photos, the
        // default 1x4 format.
        assertEquals(4, booth.mPhotoCount); // 1x4, the default format

        // A processor running in the background makes the next click refuse with the
        // still-processing toast.
        booth.mApp.mImgProc = new ImageProcessor(booth.mApp);
        booth.mApp.mImgProc.processImagesBackground();
        photo.performClick();
        assertEquals(booth.getString(R.string.still_processing_last_strip), ShadowToast.getTextOfLatestToast());

        // The processor is cleared first, so missing storage is the only reason left for the next
        // refusal.
        booth.mApp.mImgProc = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        photo.performClick();
        assertEquals(booth.getString(R.string.no_storage_refuse_to_take_picture), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourToggleSetsTheColourEffectAndStoresTheTone() {
        Booth booth = startBooth().get();
        ToggleButton toggle = booth.findViewById(R.id.SwitchColorButton);
        // The camera the view wraps is read back to check the effect the toggle wrote into its
        // parameters.
        Camera camera = ((BoothCameraView) booth.findViewById(R.id.CameraView)).getWrappedCamera().getCamera();
        // Checked means colour; each click flips the tone and writes both the camera effect and
        // the PB_PHOTO_TONE preference.
        assertTrue(toggle.isChecked());

        toggle.performClick();
        assertEquals(Camera.Parameters.EFFECT_MONO, camera.getParameters().getColorEffect());
        assertEquals("PhotoToneBandW", PreferenceManager.getDefaultSharedPreferences(booth).getString("PB_PHOTO_TONE", null));

        toggle.performClick();
        assertEquals(Camera.Parameters.EFFECT_NONE, camera.getParameters().getColorEffect());
        assertEquals("PhotoToneColor", PreferenceManager.getDefaultSharedPreferences(booth).getString("PB_PHOTO_TONE", null));
    }

    @Test
    public void infoScreenSendsItsLinksAndGoesBack() {
        Booth booth = startBooth().get();
        // The info button starts FenvelixInfoActivity; the test then builds that activity from the
        // captured intent.
        booth.findViewById(R.id.buttonInfo).performClick();
        Intent infoIntent = shadowOf(booth).getNextStartedActivity();
        assertEquals(FenvelixInfoActivity.class.getName(), infoIntent.getComponent().getClassName());

        FenvelixInfoActivity info = Robolectric.buildActivity(FenvelixInfoActivity.class, infoIntent).setup().get();
        info.findViewById(R.id.buttonPBDownload).performClick();
        Intent link = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The first download button sends an ACTION_VIEW intent with a market: link; the second
        // sends an https link.
        assertEquals("market", link.getData().getScheme());
        info.findViewById(R.id.buttonPBPartyDownload).performClick();
        assertEquals("https", shadowOf(info).getNextStartedActivity().getData().getScheme());

        info.onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void missingFacingSwitchesToTheOtherAndStoresIt() throws Exception {
        // Only a front-facing camera exists, so the default back position has no match. The booth
        // is expected to switch to the front camera, store that position and still enable the
        // photo button.
        ShadowCamera.clearCameraInfo();
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Booth booth = startBooth().get();
        assertEquals(CameraFacing.CameraFacingFront, BoothSetup.getInstance(booth).getImageCaptureDevicePosition());
        assertTrue(booth.findViewById(R.id.PhotoStartButton).isEnabled());
    }

    @Test
    public void openFailureFallsBackToTheBackCamera() {
        Booth booth = startBooth().get();
        BoothSetup setup = BoothSetup.getInstance(booth);
        setup.setImageCaptureDevicePosition(CameraFacing.CameraFacingFront);
        // Id 1 is the front camera from Host.device.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // a change of position reopens the camera

        // The failure callback is called directly; the expected response is to store the back
        // position and reopen id 0.
        booth.onCameraOpenFailed((BoothCameraView) booth.findViewById(R.id.CameraView));
        assertEquals(CameraFacing.CameraFacingBack, setup.getImageCaptureDevicePosition());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aPendingCameraRetryIgnoresTheToggleAndEndsOnPause() {
        // With the flag raised every open throws, so starting the booth leaves a camera retry
        // scheduled on the main looper.
        BusyCamera.busy = true;
        ActivityController<Booth> controller = Robolectric.buildActivity(Booth.class).setup();
        Booth booth = controller.get();
        BoothCameraView cameraView = booth.findViewById(R.id.CameraView);
        // The tone preference is still written while the retry is pending, though by the test's
        // name the camera is left alone.
        booth.findViewById(R.id.SwitchColorButton).performClick(); // the first retry is pending
        assertEquals("PhotoToneBandW", PreferenceManager.getDefaultSharedPreferences(booth).getString("PB_PHOTO_TONE", null));

        // Pausing before the flag drops and before the looper runs past the retry time checks that
        // pause cancels the retry, so no camera is opened.
        controller.pause();
        BusyCamera.busy = false;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(cameraView.getWrappedCamera());
        // Resume opens the camera now that the flag is down.
        controller.resume();
        assertNotNull(cameraView.getWrappedCamera());
    }

    @Test
    public void runtimeFailureIsRetriedFourTimesThenShowsTheCameraError() {
        // With no camera info at all, each open fails at runtime.
        ShadowCamera.clearCameraInfo();
        Robolectric.buildActivity(Booth.class).setup();
        // No dialog has appeared after 3500 ms; 1000 ms later the Camera Error dialog is shown, so
        // the retries end between those two points.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Camera Error", shadowOf(dialog).getTitle());
    }
}
