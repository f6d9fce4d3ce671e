/*
 * Robolectric tests that drive StripViewer through its page pager, arrow and delete buttons, tap
 * zoom, share flow and back key, plus the choice of Sharer per app. Each test resets state with
 * Host.newProcess and Host.device, writes strip images with Host.strip, then builds the activity
 * with an intent that may carry a GalleryStartPosition extra. Dialogs are handled through
 * ShadowAlertDialog: fetch the latest dialog, click an item or button, then idle the main looper
 * so any posted work has run before the assertions. Share tests install fake packages and
 * ACTION_SEND handlers through the shadow package manager, so the activity's app query finds them.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.fenvelix.projectbox.android.pocketbooth.camera.BasicCameraConfiguration;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;

import com.fenvelix.projectbox.android.pocketbooth.ImageSharers.EmailSharer;
import com.fenvelix.projectbox.android.pocketbooth.ImageSharers.GenericSharer;
import com.fenvelix.projectbox.android.pocketbooth.ImageSharers.OldTwitterSharer;
import com.fenvelix.projectbox.android.pocketbooth.ImageSharers.Sharer;
import com.fenvelix.projectbox.android.pocketbooth.ImageSharers.TwitterSharer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StripViewerTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.device();
    }

    private static StripViewer open(Intent intent) {
        // setup() takes the activity through creation, start and resume until it is visible, so
        // its views exist before the test looks them up.
        return Robolectric.buildActivity(StripViewer.class, intent).setup().get();
    }

    private static ViewPager pager(StripViewer viewer) {
        return viewer.findViewById(R.id.StripThumbPager);
    }

    private static boolean shown(StripViewer viewer, int id) {
        return viewer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void clickItem(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Looks the item up by its label so callers don't depend on item order; idling afterwards
        // runs whatever the click posted to the main thread.
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(label);
        shadowOf(dialog).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagerOpensAtTheLastStripAndArrowsStopAtTheEnds() throws Exception {
        // Three strips are written, c.jpg last; the pager is expected to hold three pages, open on
        // the last index (2) with c.jpg there, hide the next arrow and show the previous one.
        Host.strip("b.jpg", 300, 900);
        Host.strip("a.jpg", 300, 900);
        Host.strip("c.jpg", 300, 900);
        StripViewer viewer = open(new Intent());
        ViewPager pager = pager(viewer);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("c.jpg", ((ThumbAdapter) pager.getAdapter()).getFileForPosition(2).getName());
        assertFalse(shown(viewer, R.id.StripNextBtn));
        assertTrue(shown(viewer, R.id.StripPrevBtn));

        // Two previous clicks go from index 2 to 0; at index 0 the previous arrow hides and next
        // shows, and one next click returns to index 1.
        viewer.findViewById(R.id.StripPrevBtn).performClick();
        viewer.findViewById(R.id.StripPrevBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(shown(viewer, R.id.StripPrevBtn));
        assertTrue(shown(viewer, R.id.StripNextBtn));
        viewer.findViewById(R.id.StripNextBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());

        // A GalleryStartPosition extra picks the opening page and is removed from the intent once
        // read; 7 with only three strips opens on the last index, 2.
        viewer = open(new Intent().putExtra("GalleryStartPosition", 1));
        assertEquals(1, pager(viewer).getCurrentItem());
        assertFalse(viewer.getIntent().hasExtra("GalleryStartPosition"));
        assertEquals(2, pager(open(new Intent().putExtra("GalleryStartPosition", 7))).getCurrentItem());
    }

    @Test
    public void anUnreadableStripGivesAnEmptyPage() throws Exception {
        Host.strip("a.jpg", 300, 900);
        // Overwrites b.jpg with three bytes so it cannot decode; the pager still has two pages and
        // opens on the broken one at index 1.
        File broken = new File(Host.strip("b.jpg", 300, 900).getPath());
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[]{1, 2, 3});
        }
        ActivityController<StripViewer> controller = Robolectric.buildActivity(StripViewer.class, new Intent()).setup();
        ViewPager pager = pager(controller.get());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getChildCount());
        controller.pause().stop().destroy(); // recycles the pages' bitmaps
    }

    @Test
    public void tapZoomsAndTapAgainUnzooms() throws Exception {
        Host.strip("a.jpg", 300, 900);
        StripViewer viewer = open(new Intent());
        // The page's first child is the image; a click replaces it with a ScrollView holding the
        // zoomed image, and a click on that image puts the plain ImageView back.
        ViewGroup page = (ViewGroup) pager(viewer).getChildAt(0);
        ImageView image = (ImageView) page.getChildAt(0);
        image.performClick();
        animate(viewer);
        assertTrue(page.getChildAt(0) instanceof ScrollView);

        // Path from the page: ScrollView, then its content group, then the zoomed ImageView.
        ImageView zoomed = (ImageView) ((ViewGroup) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getChildAt(0);
        zoomed.performClick();
        animate(viewer);
        assertTrue(page.getChildAt(0) instanceof ImageView);
    }

    /** Draws frames, as the display does, until the view animations have run. */
    private static void animate(StripViewer viewer) {
        View decor = viewer.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this needs the decor view to be
        // laid out already, as setup() leaves it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty frames 20 ms apart advance the clock 600 ms in total, drawing after each step so
        // view animations move forward.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteAsksThenReloadsAtThatIndexOrCloses() throws Exception {
        File first = Host.strip("a.jpg", 300, 900);
        File second = Host.strip("b.jpg", 300, 900);
        // Opening at index 0 and confirming with the positive button deletes a.jpg; the pager
        // reloads with one strip at that same index and the activity stays open, while deleting
        // the last strip finishes it.
        StripViewer viewer = open(new Intent().putExtra("GalleryStartPosition", 0));
        viewer.findViewById(R.id.DeliveryPictureDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The delete button only asks first; nothing is removed until the positive button is
        // clicked.
        assertEquals(viewer.getString(R.string.delete_picture_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.exists());
        assertEquals(1, pager(viewer).getAdapter().getCount());
        assertEquals(0, pager(viewer).getCurrentItem());
        assertFalse(viewer.isFinishing());

        viewer.findViewById(R.id.DeliveryPictureDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(second.exists());
        assertTrue(viewer.isFinishing());
    }

    private static ResolveInfo shareApp(String packageName, String label, int versionCode) {
        // Builds a ResolveInfo whose activity is packageName + ".Send", and installs a package
        // with the given label and versionCode so the sharer code can read both.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = app;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.versionName = "1.0";
        pkg.versionCode = versionCode;
        pkg.applicationInfo = app;
        shadowOf(Host.context().getPackageManager()).installPackage(pkg);
        return info;
    }

    @Test
    public void shareSavesToTheGalleryOrSendsToThePickedApp() throws Exception {
        File strip = Host.strip("a.jpg", 300, 900);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        // Registers both apps as ACTION_SEND handlers for image/jpeg, Photos first and Mail
        // second.
        shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(send,
                Arrays.asList(shareApp("org.example.photos", "Photos", 1), shareApp("org.example.mail", "Mail", 1)));
        StripViewer viewer = open(new Intent());

        viewer.findViewById(R.id.DeliveryPictureShare).performClick();
        // The share button offers two items; the long press in a later test adds a third, Delete.
        assertArrayEquals(new CharSequence[]{"Save to Gallery", "Share"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        clickItem("Save to Gallery");
        // Saving copies the strip into the public Pictures directory with "Pocketbooth_" before
        // its name, and the copy must have the same byte length.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pocketbooth_a.jpg");
        assertTrue(copy.exists());
        assertEquals(strip.length(), copy.length());
        assertEquals("Saved image to gallery.", ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.DeliveryPictureShare).performClick();
        clickItem("Share");
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        // Two apps are listed, with Mail first although it was registered second.
        assertEquals(2, apps.getListView().getAdapter().getCount());
        assertEquals("org.example.mail", ((ResolveInfo) apps.getListView().getAdapter().getItem(0)).activityInfo.packageName);
        // Choosing Mail starts its .Send activity with the email text, the subject and a stream
        // URI whose path is the strip file's absolute path.
        shadowOf(apps).clickOnItem(0);
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
        assertEquals(viewer.getString(R.string.shareintent_email_text), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(viewer.getString(R.string.shareintent_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(strip.getAbsolutePath(), ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void sharerIsChosenPerApp() {
        Intent send = new Intent(Intent.ACTION_SEND);
        android.content.Context ctx = Robolectric.buildActivity(FenvelixInfoActivity.class).setup().get();
        ResolveInfo unreadable = shareApp("org.example.other", "Other", 1);
        unreadable.activityInfo.packageName = "com.twitter.android"; // its version can't be read
        assertTrue(Sharer.getSharerFor(ctx, unreadable, send) instanceof OldTwitterSharer);
        // Twitter at versionCode 119 gets TwitterSharer and at 118 OldTwitterSharer, so 119 is the
        // lowest version treated as new.
        assertTrue(Sharer.getSharerFor(ctx, shareApp("com.twitter.android", "Twitter", 119), send) instanceof TwitterSharer);
        assertTrue(Sharer.getSharerFor(ctx, shareApp("com.twitter.android", "Twitter", 118), send) instanceof OldTwitterSharer);
        // A label containing both GMail and Twitter is expected to give EmailSharer, while
        // Twidroyd gets TwitterSharer under a package other than Twitter's.
        assertTrue(Sharer.getSharerFor(ctx, shareApp("org.example.gmail", "GMail Twitter", 1), send) instanceof EmailSharer);
        assertTrue(Sharer.getSharerFor(ctx, shareApp("org.example.twid", "Twidroyd", 1), send) instanceof TwitterSharer);
        Sharer generic = Sharer.getSharerFor(ctx, shareApp("org.example.chat", "Chat", 1), send);
        assertTrue(generic instanceof GenericSharer);
        assertEquals("org.example.chat.Send", send.getComponent().getClassName());

        // startShare fills the extras per sharer: the generic one sets text and subject, a new
        // Twitter sets the Twitter text and no subject, and an old Twitter sets no text.
        generic.startShare();
        assertEquals(ctx.getString(R.string.shareintent_text), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ctx.getString(R.string.shareintent_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent tweet = new Intent(Intent.ACTION_SEND);
        Sharer.getSharerFor(ctx, shareApp("com.twitter.android", "Twitter", 200), tweet).startShare();
        assertEquals(ctx.getString(R.string.shareintent_twitter_text), tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(tweet.hasExtra(Intent.EXTRA_SUBJECT));
        Intent oldTweet = new Intent(Intent.ACTION_SEND);
        Sharer.getSharerFor(ctx, shareApp("com.twitter.android", "Twitter", 100), oldTweet).startShare();
        assertFalse(oldTweet.hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithoutAppsSaysSoAndLongPressAddsDelete() throws Exception {
        Host.strip("a.jpg", 300, 900);
        StripViewer viewer = open(new Intent());
        ImageView image = (ImageView) ((ViewGroup) pager(viewer).getChildAt(0)).getChildAt(0);
        // A long press on the page image opens the share menu with Delete added; with no
        // ACTION_SEND apps registered, choosing Share shows the no-apps message instead of a list.
        image.performLongClick();
        assertArrayEquals(new CharSequence[]{"Save to Gallery", "Share", "Delete"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        clickItem("Share");
        assertEquals(viewer.getString(R.string.no_share_apps_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backWhileProcessingAsksAndLeavesOnlyOnYes() throws Exception {
        PBApplication app = (PBApplication) Host.context();
        // A fresh processor gets one image whose getBitmap blocks on the latch, so processing is
        // still running when back is pressed.
        app.mImgProc = new ImageProcessor(app);
        CountDownLatch photoArrives = new CountDownLatch(1);
        app.mImgProc.addImage(new ImageProcessor.ProcessableImage(new PhotoStorage() {
            public Bitmap getBitmap(Bitmap.Config config) {
                return getBitmap(config, 1, 1);
            }

            public Bitmap getBitmap(Bitmap.Config config, int w, int h) {
                try {
                    photoArrives.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return Host.solid(w, h, Color.RED);
            }

            public void recycle() {
            }
        }, BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 0), 0));
        app.mImgProc.processImagesBackground();
        StripViewer viewer = open(new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // onKeyDown returns true, consuming the key, and shows the prompt; the negative button
        // leaves the activity open.
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(viewer.getString(R.string.back_while_processing_message), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(viewer.isFinishing());

        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Yes shows a ProgressDialog while processing is still blocked; releasing the latch lets
        // it complete, after which the activity finishes and the processor's task reads null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        photoArrives.countDown();
        // Waits for the activity to finish, since the background processing completes at its own
        // pace.
        Host.runUntil(viewer::isFinishing);
        assertTrue(viewer.isFinishing());
        assertEquals(null, app.mImgProc.getProcessImageTask());
    }

    @Test
    public void infoButtonOpensTheInfoScreen() throws Exception {
        Host.strip("a.jpg", 300, 900);
        StripViewer viewer = open(new Intent());
        // The info button starts FenvelixInfoActivity.
        viewer.findViewById(R.id.buttonInfoStrip).performClick();
        assertEquals(FenvelixInfoActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }
}
