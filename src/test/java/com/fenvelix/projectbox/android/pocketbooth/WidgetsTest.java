/*
 * Robolectric tests for the booth's custom widgets: button press and release sounds,
 * PBDisplayFitter's scale and offsets, ScaledImageView's image matrix and measured size,
 * MotionlessGallery keeping its selection through a drag, and ImageFitterLayout placing children
 * against a boundary in its background image or against sibling views. The layout tests measure
 * with given specs, lay out, then compare each child's four edges as one string. In the booth
 * layout, the boundary is 320x480 in the image's pixels, so at 640x960 every boundary coordinate
 * doubles.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fenvelix.projectbox.android.library.layout.ImageFitterLayout;
import com.fenvelix.projectbox.android.pocketbooth.widgets.MotionlessGallery;
import com.fenvelix.projectbox.android.pocketbooth.widgets.PBDisplayFitter;
import com.fenvelix.projectbox.android.pocketbooth.widgets.ScaledImageView;
import com.fenvelix.projectbox.android.pocketbooth.widgets.SoundEffectTouchListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.device();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are the same instant, and the meta state is 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void buttonsPlayTheirSoundsOnPressAndRelease() throws Exception {
        Booth booth = Robolectric.buildActivity(Booth.class).setup().get();
        View button = booth.findViewById(R.id.StripViewerButton);
        // mSoundPool is read by reflection with a null instance, so it is a static field shared by
        // every SoundEffectTouchListener.
        Field pool = SoundEffectTouchListener.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((android.media.SoundPool) pool.get(null));
        // Forgets sounds played before this point, so the checks below see only these touches.
        sounds.clearPlayed();

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        assertTrue(sounds.wasResourcePlayed(R.raw.button_click_down));
        assertFalse(sounds.wasResourcePlayed(R.raw.button_click_up));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        assertTrue(sounds.wasResourcePlayed(R.raw.button_click_up));

        sounds.clearPlayed();
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        // Dragging to x = -20, off the button, plays the release sound without any ACTION_UP.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -20, 5)); // dragged off the button
        assertTrue(sounds.wasResourcePlayed(R.raw.button_click_up));
    }

    @Test
    public void displayFitterOffsetsFollowTheGravity() {
        // Centred gravity gives offsets of 50 and 25, half of the bottom-right 100 and 50, and
        // top-left gives 0 and 0; with the last boolean false the console becomes 133x100, so the
        // 4:3 shape fills the 100 height and overflows the width instead of fitting 100x75.
        PBDisplayFitter centre = new PBDisplayFitter(400, 300, 0.5, 0.5, 100, 100, true);
        assertEquals(0.5, centre.mScale, 1e-9);
        assertEquals(100, centre.mConsoleWidth);
        assertEquals(75, centre.mConsoleHeight);
        assertEquals(50f, centre.mOffsX, 0f);
        assertEquals(25f, centre.mOffsY, 0f);
        PBDisplayFitter topLeft = new PBDisplayFitter(400, 300, 0.5, 0.5, 100, 100, true, Gravity.TOP | Gravity.LEFT);
        assertEquals(0f, topLeft.mOffsX, 0f);
        assertEquals(0f, topLeft.mOffsY, 0f);
        PBDisplayFitter bottomRight = new PBDisplayFitter(400, 300, 0.5, 0.5, 100, 100, true, Gravity.BOTTOM | Gravity.RIGHT);
        assertEquals(100f, bottomRight.mOffsX, 0f);
        assertEquals(50f, bottomRight.mOffsY, 0f);
        PBDisplayFitter cover = new PBDisplayFitter(400, 300, 0.5, 0.5, 100, 100, false);
        assertEquals(100, cover.mConsoleHeight);
        assertEquals(133, cover.mConsoleWidth);
    }

    @Test
    public void scaledImageViewFitsTheConsoleImage() {
        ScaledImageView view = new ScaledImageView(Host.context());
        // At 100x100 the expected matrix matches the centred fitter above: scale 0.5, shifted by
        // minus its offsets (-50, -25).
        view.setImage(Host.solid(400, 300, 0xff336699), 0.5, 0.5);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        assertEquals(0.5f, values[Matrix.MSCALE_X], 1e-6f);
        assertEquals(-50f, values[Matrix.MTRANS_X], 1e-4f);
        assertEquals(-25f, values[Matrix.MTRANS_Y], 1e-4f);

        // With unspecified specs the view asks for the image at that 0.5 scale, 400x300 giving
        // 200x150.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void motionlessGalleryIgnoresTouches() {
        MotionlessGallery gallery = new MotionlessGallery(Host.context());
        gallery.setAdapter(new ArrayAdapter<>(Host.context(), android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        gallery.layout(0, 0, 300, 100);
        // Down is consumed at x = 250, yet dragging to x = 20 and releasing leaves the selection
        // at the first item.
        assertTrue(gallery.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 50)));
        gallery.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 50));
        gallery.onTouchEvent(touch(MotionEvent.ACTION_UP, 20, 50));
        assertEquals(0, gallery.getSelectedItemPosition());
    }

    private static void assertBounds(View view, int left, int top, int right, int bottom) {
        // Comparing one joined string shows all four edges in a failure message.
        assertEquals(left + "," + top + "," + right + "," + bottom,
                view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom());
    }

    /** Adds a child with these params and lays the layout out at 640x960. */
    private static View placeChild(ViewGroup layout, ImageFitterLayout.LayoutParams params) {
        View child = new View(Host.context());
        layout.addView(child, params);
        layout.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 640, 960);
        return child;
    }

    @Test
    public void imageFitterLayoutPlacesChildrenAgainstTheBoundary() {
        ViewGroup booth = (ViewGroup) LayoutInflater.from(Host.context()).inflate(R.layout.booth, null);
        // twice the 320x480 boundary: the boundary fills the layout
        booth.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        booth.layout(0, 0, 640, 960);
        assertBounds(booth.findViewById(R.id.CameraView), 0, 0, 640, 960);
        // The start button spans 240..400 by 770..930, that is 120..200 by 385..465 in boundary
        // pixels, doubled.
        assertBounds(booth.findViewById(R.id.PhotoStartButton), 240, 770, 400, 930);
        assertEquals(booth.findViewById(R.id.CameraView), booth.getChildAt(0)); // under the console image

        // taller than the boundary: it is centred vertically
        booth.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        booth.layout(0, 0, 640, 1000);
        // 1000 - 960 leaves 40 spare pixels, split 20 above and below, so every child moves down
        // 20: the start button goes from 770 to 790.
        assertBounds(booth.findViewById(R.id.CameraView), 0, 20, 640, 980);
        assertBounds(booth.findViewById(R.id.PhotoStartButton), 240, 790, 400, 950);

        // wider than the boundary: it is centred horizontally
        booth.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        booth.layout(0, 0, 700, 960);
        // 700 - 640 leaves 60 spare pixels, 30 on each side.
        assertBounds(booth.findViewById(R.id.CameraView), 30, 0, 670, 960);

        // wrap_content in a wider parent: it shrinks to the image, and the boundary moves with it
        booth.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        // AT_MOST 1000 yields 640, the width that keeps the 320:480 shape at the exact 960 height.
        assertEquals(640, booth.getMeasuredWidth());
        booth.layout(0, 0, 640, 960);
        assertBounds(booth.findViewById(R.id.CameraView), 0, 0, 640, 960);

        // a boundary that ends at the image's right edge keeps the image's left margin to its left
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.src, "@drawable/wood_bg")
                .addAttribute(R.attr.boundaryLeft, "80px").addAttribute(R.attr.boundaryRight, "320px")
                .addAttribute(R.attr.boundaryBottom, "480px").build();
        ImageFitterLayout layout = new ImageFitterLayout(Host.context(), attrs);
        ImageFitterLayout.LayoutParams params = new ImageFitterLayout.LayoutParams(10, 10);
        params.alignBoundaryLeft = true;
        params.alignBoundaryRight = true;
        // Both expected side edges are twice the attribute values, 80px to 160 and 320px to 640,
        // and the child spans the full 960 height despite its 10x10 params.
        assertBounds(placeChild(layout, params), 160, 0, 640, 960);
    }

    @Test
    public void imageFitterLayoutShowsAnImageSetAfterInflation() {
        // A drawable set after inflation must reach one of the layout's ImageView children; the
        // loop checks whether any child holds that very drawable object.
        ImageFitterLayout booth = (ImageFitterLayout) LayoutInflater.from(Host.context()).inflate(R.layout.booth, null);
        BitmapDrawable image = new BitmapDrawable(Host.context().getResources(), Host.solid(320, 480, Color.RED));
        booth.setImageDrawable(image);
        boolean shown = false;
        for (int i = 0; i < booth.getChildCount(); i++) {
            View child = booth.getChildAt(i);
            shown |= child instanceof ImageView && ((ImageView) child).getDrawable() == image;
        }
        assertTrue(shown);
    }

    @Test
    public void imageFitterLayoutPlacesChildrenAgainstASibling() {
        ViewGroup booth = (ViewGroup) LayoutInflater.from(Host.context()).inflate(R.layout.booth, null);
        ImageFitterLayout.LayoutParams params = new ImageFitterLayout.LayoutParams(10, 10);
        // The left edge comes from PhotoStartButton's left, 240; the top sibling is absent, so
        // pixelTop 100, doubled, gives 200, and the right and bottom edges reach the layout's 640
        // and 960.
        params.alignSiblingLeft = true;
        params.siblingIdLeft = R.id.PhotoStartButton;
        params.alignSiblingTop = true;
        params.siblingIdTop = R.id.StripPrevBtn; // not in this layout: the pixel alignment applies
        params.alignPixelTop = true;
        params.pixelTop = 100;
        assertBounds(placeChild(booth, params), 240, 200, 640, 960);
        // from the XML: top and bottom at the strip-viewer button's
        assertBounds(booth.findViewById(R.id.buttonInfo), 24, 800, 136, 888);
    }
}
