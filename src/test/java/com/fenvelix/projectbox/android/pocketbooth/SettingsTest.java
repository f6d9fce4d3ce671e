/*
 * Robolectric tests for BoothSetup's preference-backed settings, for CameraFlashAdapter's mapping
 * between its FlashMode values and camera parameters, for StripProperties' reading of strip
 * images, and for PBApplication's memory log line. Each test first calls Host.newProcess(), then
 * fetches the BoothSetup instance and the default SharedPreferences, so values written straight
 * into prefs are what the getters read back. An observer registered in setUp records each change
 * notification in the changes list, and the setter test compares that list in order. The flash
 * tests build camera parameters through Robolectric's Camera shadow with a chosen list of
 * supported flash modes.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BoothSetup setup;
    private SharedPreferences prefs;
    /**
     * Filled by the observer from setUp with one entry per notification; JUnit makes a new test
     * instance per method, so each test starts with an empty list.
     */
    private final List<Object> changes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        setup = BoothSetup.getInstance(Host.context());
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.context());
        // Records the second argument of each update, which the setter test below expects to be a
        // BoothSetup.Change constant.
        setup.addObserver((observable, change) -> changes.add(change));
    }

    @Test
    public void defaultsComeFromThePreferencesFile() {
        // Reads the raw stored string before any getter runs, so the default must come from the
        // preference file itself, not from a getter's fallback.
        assertEquals("PhotoStripSize1x4", prefs.getString("PB_FRAME_FORMAT", null));
        assertEquals(BoothSetup.PhotoStripSize.PhotoStripSize1x4, setup.getPhotoStripSize());
        assertEquals(BoothSetup.PhotoTone.PhotoToneColor, setup.getPhotoTone());
        assertEquals(BoothSetup.FilmStock.FilmStockGlossy, setup.getFilmStock());
        assertEquals(BoothSetup.FilmBorderColor.FilmBorderColorBlack, setup.getFilmBorderColor());
        assertEquals(BoothSetup.ShotDelay.TwoSeconds, setup.getShotDelay());
        assertEquals(CameraFlashAdapter.FlashMode.FLASH_MODE_AUTO, setup.getFlashMode());
        assertEquals(CameraFacing.CameraFacingBack, setup.getImageCaptureDevicePosition());
    }

    @Test
    public void gettersFallBackOnUnknownValues() {
        // Every key gets the unparseable value "x", and commit writes synchronously, so each
        // getter below must fall back; the photo tone falls back to PhotoToneBandW, not to the
        // PhotoToneColor the file supplies by default.
        prefs.edit().putString("PB_FRAME_FORMAT", "x").putString("PB_PHOTO_TONE", "x").putString("PB_FILM_STOCK", "x")
                .putString("PB_FILM_BORDER_COLOR", "x").putString("PB_SHOT_DELAY", "x")
                .putString("PB_FLASH_CONFIGURATION", "x").putString("PB_IMAGE_CAPTURE_DEVICE_POSITION", "x").commit();
        assertEquals(BoothSetup.PhotoStripSize.PhotoStripSize1x4, setup.getPhotoStripSize());
        assertEquals(BoothSetup.PhotoTone.PhotoToneBandW, setup.getPhotoTone());
        assertEquals(BoothSetup.FilmStock.FilmStockGlossy, setup.getFilmStock());
        assertEquals(BoothSetup.FilmBorderColor.FilmBorderColorBlack, setup.getFilmBorderColor());
        assertEquals(BoothSetup.ShotDelay.TwoSeconds, setup.getShotDelay());
        assertEquals(CameraFlashAdapter.FlashMode.FLASH_MODE_AUTO, setup.getFlashMode());
        assertEquals(CameraFacing.CameraFacingBack, setup.getImageCaptureDevicePosition());

        prefs.edit().clear().commit(); // missing keys: the border colour and shot delay read the film stock's default
        assertEquals(BoothSetup.FilmBorderColor.FilmBorderColorBlack, setup.getFilmBorderColor());
        assertEquals(BoothSetup.ShotDelay.TwoSeconds, setup.getShotDelay());
    }

    @Test
    public void settersNotifyOnlyOnARealChange() {
        // Each value set here equals what the setup already holds, so no setter may notify.
        setup.setPhotoStripSize(BoothSetup.PhotoStripSize.PhotoStripSize1x4);
        setup.setPhotoTone(BoothSetup.PhotoTone.PhotoToneColor);
        setup.setFilmStock(BoothSetup.FilmStock.FilmStockGlossy);
        setup.setFilmBorderColor(BoothSetup.FilmBorderColor.FilmBorderColorBlack);
        setup.setShotDelay(BoothSetup.ShotDelay.TwoSeconds);
        setup.setFlashMode(CameraFlashAdapter.FlashMode.FLASH_MODE_AUTO);
        setup.setImageCaptureDevicePosition(CameraFacing.CameraFacingBack);
        assertTrue(changes.isEmpty());

        // Each real change adds exactly one Change, and the list comparison below checks both the
        // count (seven) and the call order.
        setup.setPhotoStripSize(BoothSetup.PhotoStripSize.PhotoStripSize1x3);
        setup.setPhotoTone(BoothSetup.PhotoTone.PhotoToneSepia);
        setup.setFilmStock(BoothSetup.FilmStock.FilmStockMatte);
        setup.setFilmBorderColor(BoothSetup.FilmBorderColor.FilmBorderColorWhite);
        setup.setShotDelay(BoothSetup.ShotDelay.FiveSeconds);
        setup.setFlashMode(CameraFlashAdapter.FlashMode.FLASH_MODE_OFF);
        setup.setImageCaptureDevicePosition(CameraFacing.CameraFacingFront);
        assertEquals(Arrays.asList(BoothSetup.Change.StripSize, BoothSetup.Change.PhotoTone, BoothSetup.Change.FilmStock,
                BoothSetup.Change.FilmBorderColor, BoothSetup.Change.ShotDelay, BoothSetup.Change.FlashMode,
                BoothSetup.Change.ImageCaptureDevicePosition), changes);
        assertEquals(BoothSetup.PhotoStripSize.PhotoStripSize1x3, setup.getPhotoStripSize());
        assertEquals(BoothSetup.ShotDelay.FiveSeconds, setup.getShotDelay());
        // The flash mode is stored as a string, here "CameraFlashOff" for FLASH_MODE_OFF.
        assertEquals("CameraFlashOff", prefs.getString("PB_FLASH_CONFIGURATION", null));
        assertEquals(CameraFacing.CameraFacingFront, setup.getImageCaptureDevicePosition());

        setup.setFlashMode(CameraFlashAdapter.FlashMode.FLASH_MODE_TORCH); // no stored form: reads back as auto
        assertEquals(CameraFlashAdapter.FlashMode.FLASH_MODE_AUTO, setup.getFlashMode());
    }

    /**
     * Opens a shadow camera and replaces its supported flash list with the given strings in the
     * given order; the adapter built on these parameters reads that list.
     */
    private static Camera.Parameters parameters(String... flashModes) {
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setSupportedFlashModes(flashModes);
        return params;
    }

    @Test
    public void flashAdapterFallsBackAlongItsChain() {
        CameraFlashAdapter onOff = CameraFlashAdapter.createCameraAdapter(parameters("on", "off"));
        // Supported modes come back as FlashMode values in the order the parameters list them.
        assertEquals(Arrays.asList(CameraFlashAdapter.FlashMode.FLASH_MODE_ON, CameraFlashAdapter.FlashMode.FLASH_MODE_OFF),
                onOff.supportedFlashModes());
        // With only on and off available, both torch and red-eye end up at on.
        assertEquals(CameraFlashAdapter.FlashMode.FLASH_MODE_ON, onOff.adjustToSupportedFlashModes(CameraFlashAdapter.FlashMode.FLASH_MODE_TORCH));
        assertEquals(CameraFlashAdapter.FlashMode.FLASH_MODE_ON, onOff.adjustToSupportedFlashModes(CameraFlashAdapter.FlashMode.FLASH_MODE_RED_EYE));

        CameraFlashAdapter offOnly = CameraFlashAdapter.createCameraAdapter(parameters("off"));
        // With only off, torch ends at off; with only torch, auto finds nothing it can use and the
        // adapter returns FLASH_MODE_UNDEFINED.
        assertEquals(CameraFlashAdapter.FlashMode.FLASH_MODE_OFF, offOnly.adjustToSupportedFlashModes(CameraFlashAdapter.FlashMode.FLASH_MODE_TORCH));
        CameraFlashAdapter torchOnly = CameraFlashAdapter.createCameraAdapter(parameters("torch"));
        assertEquals(CameraFlashAdapter.FlashMode.FLASH_MODE_UNDEFINED, torchOnly.adjustToSupportedFlashModes(CameraFlashAdapter.FlashMode.FLASH_MODE_AUTO));

        Camera.Parameters noFlash = Camera.open().getParameters();
        // Removing both flash keys leaves parameters with no flash support; the adapter then
        // reports no flash yet still lists off as its one mode.
        noFlash.remove("flash-mode");
        noFlash.remove("flash-mode-values");
        CameraFlashAdapter none = CameraFlashAdapter.createCameraAdapter(noFlash);
        assertFalse(none.hasFlash());
        assertEquals(Arrays.asList(CameraFlashAdapter.FlashMode.FLASH_MODE_OFF), none.supportedFlashModes());
    }

    @Test
    public void flashAdapterSetsTheModeAndFitsThePictureSize() {
        Camera.Parameters params = parameters("auto", "on", "off", "red-eye");
        // Sets a current mode before the adapter is built.
        params.setFlashMode("off");
        CameraFlashAdapter adapter = CameraFlashAdapter.createCameraAdapter(params);
        assertTrue(adapter.hasFlash());
        // Torch is not among the four supported modes, so the adapter writes "on"; red-eye is
        // supported and is written unchanged.
        adapter.setFlashMode(CameraFlashAdapter.FlashMode.FLASH_MODE_TORCH);
        assertEquals("on", params.getFlashMode());
        adapter.setFlashMode(CameraFlashAdapter.FlashMode.FLASH_MODE_RED_EYE);
        assertEquals("red-eye", params.getFlashMode());

        // Sizes are listed largest first; for 1024x768 the expected pick is 1280x960, a listed
        // size at least as large as the target, rather than 640x480 or the larger ones, and
        // 640x480 matches exactly.
        params.set("picture-size-values", "2048x1536,1600x1200,1280x960,640x480");
        params.setPictureSize(2048, 1536);
        adapter.fitPictureTo(1024, 768);
        assertEquals(1280, params.getPictureSize().width);
        adapter.fitPictureTo(640, 480);
        assertEquals(640, params.getPictureSize().width);
    }

    @Test
    public void stripPropertiesTellPosesAndPrintSizeFromTheRatio() throws Exception {
        // 417x1260 is about 1:3, matching a 2x6 inch print and three poses; 306x1680 is about
        // 1:5.5, close to the 1:5.33 of a 1.5x8 inch print with four poses.
        StripProperties three = new StripProperties(Host.strip("three.jpg", 417, 1260));
        assertEquals(StripType.ThreePose, three.getStripType());
        assertEquals(2.0f, three.getPrintWidthInches(), 0f);
        assertEquals(6.0f, three.getPrintHeightInches(), 0f);
        StripProperties four = new StripProperties(Host.strip("four.jpg", 306, 1680));
        assertEquals(StripType.FourPose, four.getStripType());
        assertEquals(1.5f, four.getPrintWidthInches(), 0f);
        assertEquals(8.0f, four.getPrintHeightInches(), 0f);
    }

    @Test
    public void memoryStatusGoesToTheLog() {
        // Drops earlier log entries so that get(0) is the line logMemoryStatus writes.
        ShadowLog.clear();
        ((PBApplication) Host.context()).logMemoryStatus();
        String line = ShadowLog.getLogsForTag("PocketBooth").get(0).msg;
        // Expects heap and large heap in whole MiB, then the native/dalvik/other breakdown;
        // passing line as the message shows the real text when the match fails.
        assertTrue(line, line.matches("\\[heap \\d+ MiB; large heap \\d+ MiB\\] native/dalvik/other \\[privdirty pss shardirty\\]: .*"));
    }
}
