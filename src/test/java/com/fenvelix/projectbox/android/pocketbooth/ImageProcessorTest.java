/*
 * Builds photo strips with ImageProcessor and checks their size, slot content, frame, orientation
 * and tone, then checks the pixel filters and the NV21 conversion on their own. Each test writes
 * settings into the default shared preferences before creating a processor. It then adds pictures
 * as JPEG bytes or bitmaps, with a camera configuration and a display rotation, and runs
 * processing on the test thread. Pixels are sampled at slot centres. In a 1x3 strip each slot is
 * 420 high, so slot i's centre is at y = 420 * i + 210, and x = 208 is the middle of the 417-pixel
 * width.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.fenvelix.projectbox.android.pocketbooth.Filters.ARGBPixelAntiqueFilter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.ARGBPixelOldFilter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.ContrastFilter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.Filter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.HighContrastGrayscaleFilter;
import com.fenvelix.projectbox.android.pocketbooth.camera.BasicCameraConfiguration;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraConfiguration;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    /**
     * The two halves of the test picture; channels of 20 and 220 stay far apart after JPEG coding.
     */
    private static final int RED = Color.rgb(220, 20, 20);
    private static final int BLUE = Color.rgb(20, 20, 220);
    /**
     * A back camera with no turn, so only the EXIF or display rotation changes the picture.
     */
    private static final CameraConfiguration BACK_0 = BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 0);

    private PBApplication app;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = (PBApplication) Host.context();
        BoothSetup.getInstance(app); // writes the default settings, as the booth does
    }

    /**
     * commit writes synchronously, so the value is in place before the next processor is built.
     */
    private void set(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /**
     * Runs processing directly, with a task the processor creates, so the strip is ready when the
     * call returns.
     */
    private static Bitmap strip(ImageProcessor processor) {
        return processor.processImages(processor.new ProcessImageTask(processor));
    }

    /**
     * Each channel may differ by up to 11, which absorbs JPEG loss and scaling; alpha is not
     * compared.
     */
    private static void assertColor(int expected, int actual) {
        String message = String.format("expected #%06x, got #%06x", expected & 0xffffff, actual & 0xffffff);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    /** A 200x100 picture, red on the left half and blue on the right, as a JPEG with an EXIF orientation. */
    private byte[] picture(int exifOrientation) throws Exception {
        Bitmap bitmap = Host.solid(200, 100, BLUE);
        Paint red = new Paint();
        red.setColor(RED);
        new Canvas(bitmap).drawRect(0, 0, 100, 100, red);
        // ExifInterface edits a file by its path, so the JPEG goes to a temporary file in the
        // cache dir and is read back with its new tag.
        File file = File.createTempFile("picture", ".jpg", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Host.jpeg(bitmap));
        }
        // Orientation 0 writes no tag at all.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void stripStacksThePhotosInTheFramesOfTheSettings() {
        set("PB_FRAME_FORMAT", "PhotoStripSize1x3");
        set("PB_FILM_BORDER_COLOR", "FilmBorderColorWhite");
        ImageProcessor processor = new ImageProcessor(app);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int color : colors) {
            processor.addImage(ImageProcessor.ProcessableImage.of(app, Host.jpeg(Host.solid(640, 480, color)), BACK_0, 0));
        }
        Bitmap strip = strip(processor);

        assertEquals(417, strip.getWidth());
        assertEquals(1260, strip.getHeight());
        for (int i = 0; i < 3; i++) {
            // Each slot centre shows its photo's colour, in the order the photos were added.
            assertColor(colors[i], strip.getPixel(208, 420 * i + 210));
        }
        assertColor(Color.WHITE, strip.getPixel(4, 30));      // frame slices from the top
        assertColor(Color.WHITE, strip.getPixel(412, 1230));  // and mirrored at the bottom
    }

    @Test
    public void aPhotoWhoseCachedFileIsGoneLeavesItsSlotEmpty() {
        set("PB_FRAME_FORMAT", "PhotoStripSize1x3");
        ImageProcessor processor = new ImageProcessor(app);
        // Only the first photo's cached file exists when the delete runs, because the other two
        // are added afterwards.
        processor.addImage(ImageProcessor.ProcessableImage.of(app, Host.jpeg(Host.solid(640, 480, RED)), BACK_0, 0));
        for (File cached : app.getCacheDir().listFiles((dir, name) -> name.startsWith("photo"))) {
            assertTrue(cached.delete());
        }
        processor.addImage(ImageProcessor.ProcessableImage.of(app, Host.jpeg(Host.solid(640, 480, BLUE)), BACK_0, 0));
        processor.addImage(ImageProcessor.ProcessableImage.of(app, Host.jpeg(Host.solid(640, 480, BLUE)), BACK_0, 0));
        Bitmap strip = strip(processor);
        // The first slot's red channel is 0, where the red photo would give about 220, so that
        // slot stayed empty.
        assertEquals(0, Color.red(strip.getPixel(208, 210)));
        assertColor(BLUE, strip.getPixel(208, 420 + 210));
        assertColor(BLUE, strip.getPixel(208, 840 + 210));
    }

    @Test
    public void defaultSettingsGiveTheBlack1x4Frame() {
        // No settings are written in this test, so only the defaults BoothSetup wrote in setUp
        // apply.
        ImageProcessor.StripConfig config = new ImageProcessor(app).mStripCfg;
        assertEquals(R.drawable.frame_1x4_black, config.photoFrameDrawableId);
        assertEquals(4, config.numFrames);
        assertEquals(306, config.stripWidth);
        assertEquals(1680, config.stripHeight);
        // 1680 / 4 gives slots 420 high, the same slot height as in the 1x3 strip.
        assertEquals(config.stripHeight, config.numFrames * config.imageHeight);
    }

    @Test
    public void photosAreTurnedByExifAndCameraRotation() throws Exception {
        set("PB_FRAME_FORMAT", "PhotoStripSize1x3");
        ImageProcessor processor = new ImageProcessor(app);
        processor.addImage(ImageProcessor.ProcessableImage.of(app, picture(6), BACK_0, 0));
        processor.addImage(ImageProcessor.ProcessableImage.of(app, picture(0), BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90), 0));
        processor.addImage(ImageProcessor.ProcessableImage.of(app, picture(0), BasicCameraConfiguration.of(CameraFacing.CameraFacingFront, 270), 0));
        Bitmap strip = strip(processor);
        // EXIF 6 and a back camera at 90 turn the picture a quarter clockwise: red on top.
        for (int slot = 0; slot < 2; slot++) {
            // y 110 and 310 fall in the upper and lower halves of the 420-pixel slot.
            assertColor(RED, strip.getPixel(208, 420 * slot + 110));
            assertColor(BLUE, strip.getPixel(208, 420 * slot + 310));
        }
        // The front camera at 270 is mirrored: red at the bottom.
        assertColor(BLUE, strip.getPixel(208, 840 + 110));
        assertColor(RED, strip.getPixel(208, 840 + 310));

        processor = new ImageProcessor(app);
        processor.addImage(ImageProcessor.ProcessableImage.of(app, picture(2), BACK_0, 0));
        processor.addImage(ImageProcessor.ProcessableImage.of(app, picture(3), BACK_0, 0));
        // The display's 90 is passed as the last argument.
        processor.addImage(ImageProcessor.ProcessableImage.of(app, picture(0), BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90), 90));
        strip = strip(processor);
        // EXIF 2 mirrors and EXIF 3 turns half way: red on the right; the display's turn undoes the camera's.
        int[][] expected = {{BLUE, RED}, {BLUE, RED}, {RED, BLUE}};
        for (int slot = 0; slot < 3; slot++) {
            // x 110 and 306 fall in the left and right halves of the 417-pixel width.
            assertColor(expected[slot][0], strip.getPixel(110, 420 * slot + 210));
            assertColor(expected[slot][1], strip.getPixel(306, 420 * slot + 210));
        }
    }

    @Test
    public void toneSettingPicksTheFilters() {
        set("PB_FRAME_FORMAT", "PhotoStripSize1x3");
        String[] tones = {"PhotoToneColor", "PhotoToneBandW", "PhotoToneSepia", "PhotoToneOld"};
        // Each expected colour equals one that filtersMapKnownPixels derives from (200,100,50).
        // Colour leaves it unchanged, black and white matches the high-contrast grayscale, sepia
        // matches contrast followed by antique, and old matches the old filter.
        int[] expected = {Color.rgb(200, 100, 50), Color.rgb(114, 114, 114), Color.rgb(184, 144, 111), Color.rgb(132, 122, 117)};
        for (int i = 0; i < tones.length; i++) {
            set("PB_PHOTO_TONE", tones[i]);
            ImageProcessor processor = new ImageProcessor(app);
            // a preview frame, as cameras that grab preview frames deliver it
            processor.addImage(ImageProcessor.ProcessableImage.of(app, Host.solid(400, 400, Color.rgb(200, 100, 50)), BACK_0, 0));
            assertColor(expected[i], strip(processor).getPixel(208, 210));
        }
    }

    @Test
    public void matteStockLaysTheTextureOver() {
        set("PB_FRAME_FORMAT", "PhotoStripSize1x3");
        set("PB_FILM_STOCK", "FilmStockMatte");
        ImageProcessor processor = new ImageProcessor(app);
        // Pure white shows the texture alone: the centre darkens to a grey of 242.
        processor.addImage(ImageProcessor.ProcessableImage.of(app, Host.solid(400, 400, Color.WHITE), BACK_0, 0));
        assertColor(Color.rgb(242, 242, 242), strip(processor).getPixel(208, 210));
    }

    /**
     * Reads (1,1), a pixel in the second row, so a filter that works row by row must reach beyond
     * the first row.
     */
    private static int filtered(Filter filter, int color) {
        Bitmap bitmap = Host.solid(2, 2, color);
        filter.applyFilter(bitmap);
        return bitmap.getPixel(1, 1);
    }

    @Test
    public void filtersMapKnownPixels() {
        int color = Color.rgb(200, 100, 50);
        // Worked for 1.15: (200-128)*1.15+128 = 210.8, (100-128)*1.15+128 = 95.8 and
        // (50-128)*1.15+128 = 38.3. The int cast drops the fractions, giving 210, 95 and 38.
        assertEquals(Color.rgb(210, 95, 38), filtered(new ContrastFilter(1.15f), color));
        assertEquals(Color.rgb(114, 114, 114), filtered(new HighContrastGrayscaleFilter(1.15f), color));
        assertEquals(Color.rgb(184, 144, 111), filtered(new ARGBPixelAntiqueFilter(), Color.rgb(210, 95, 38)));
        assertEquals(Color.rgb(255, 255, 237), filtered(new ARGBPixelAntiqueFilter(), Color.WHITE)); // clamped
        assertColor(Color.rgb(132, 122, 117), filtered(new ARGBPixelOldFilter(), Color.rgb(200, 100, 50)));
        // A mid grey of 90 passes through the old filter unchanged.
        assertEquals(Color.rgb(90, 90, 90), filtered(new ARGBPixelOldFilter(), Color.rgb(90, 90, 90)));
    }

    @Test
    public void previewFramesConvertFromNv21() {
        // 2x2 pixels: the Y row 16, 235 / 128, 128, then the V,U pair of the block.
        int[] out = new int[4];
        // With U and V at 128 the chroma adds nothing, so each pixel is a grey set by its Y: 16
        // maps to black, 235 to 254 and 128 to 130.
        YUV420SPtoRGB.convertYUV420SPtoRGB(new byte[]{16, (byte) 235, (byte) 128, (byte) 128, (byte) 128, (byte) 128}, 2, 2, out);
        assertEquals(Color.rgb(0, 0, 0), out[0]);
        assertEquals(Color.rgb(254, 254, 254), out[1]);
        assertEquals(Color.rgb(130, 130, 130), out[2]);
        // A V of 255 in the shared pair raises red and lowers green for all four pixels; out[3] is
        // the bottom-right one.
        YUV420SPtoRGB.convertYUV420SPtoRGB(new byte[]{(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 255, (byte) 128}, 2, 2, out);
        assertEquals(Color.rgb(255, 27, 130), out[3]);
        // A U of 255 raises blue instead and lowers green.
        YUV420SPtoRGB.convertYUV420SPtoRGB(new byte[]{(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 255}, 2, 2, out);
        assertEquals(Color.rgb(130, 80, 255), out[3]);
    }
}
