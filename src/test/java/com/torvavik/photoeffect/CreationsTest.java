/*
 * Covers the saved-creations screens and the share screen under Robolectric. Images are written
 * straight into TorvaVik/Creations on external storage, or saved through the bokeh editor as the
 * app does. The grid and the full-screen pager fill in their pictures through Universal Image
 * Loader, so tests idle until the expected bitmap appears rather than asserting at once. That
 * loader is a singleton and is destroyed after each test. The share screen takes its image from
 * the static BokehActivity.scannedImageUri, so that value must be set, by a save or directly,
 * before the screen is built.
 */
package com.torvavik.photoeffect;

import static com.torvavik.photoeffect.AppTestSupport.follow;
import static com.torvavik.photoeffect.AppTestSupport.idleUntil;
import static com.torvavik.photoeffect.AppTestSupport.launchMenu;
import static com.torvavik.photoeffect.AppTestSupport.openBokeh;
import static com.torvavik.photoeffect.AppTestSupport.write;
import static com.torvavik.photoeffect.AppTestSupport.writePlain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvavik.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CreationsTest {

    /** Image Loader is a singleton: each test's app initialises it anew. */
    @After
    public void releaseImageLoader() {
        ImageLoader.getInstance().destroy();
    }

    /**
     * The creations screens list the files in this folder.
     */
    private static File creation(String name) {
        return new File(Environment.getExternalStorageDirectory(), "TorvaVik/Creations/" + name);
    }

    /** A red creation saved a minute ago, beside a dark one saved now through the bokeh editor. */
    private static void saveTwoCreations() throws Exception {
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The red file's time is set a minute back so that the dark one saved next is the newer of
        // the two.
        write(red, creation("red.png")).setLastModified(System.currentTimeMillis() - 60000);
        saveThroughTheBokehEditor();
    }

    /** Saves a dark creation through the bokeh editor, as the app does, and opens the share screen. */
    private static FinalImageActivity saveThroughTheBokehEditor() throws Exception {
        // The dark grey photo is saved with no stroke, so the saved creation, and any share of it,
        // reads as DKGRAY at (10, 10).
        BokehActivity bokeh = openBokeh(writePlain("dark.png", 320, Color.DKGRAY));
        // The next menu item saves the image and starts the share screen, which follow() then
        // builds.
        shadowOf(bokeh).clickMenuItem(R.id.action_next);
        return follow(bokeh, FinalImageActivity.class);
    }

    /**
     * Returns true only when the child exists and holds a bitmap whose pixel at (10, 10) has the
     * colour. Until loading finishes, a child may be missing or hold no bitmap, so this returns
     * false instead of throwing.
     */
    private static boolean shows(ViewGroup group, int child, int color) {
        if (group.getChildCount() <= child) {
            return false;
        }
        Drawable drawable = ((ImageView) group.getChildAt(child)).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getPixel(10, 10) == color;
    }

    @Test
    public void myCreationsShowsEachNewestFirstAndOpensTheTappedOne() throws Exception {
        saveTwoCreations();
        MenuActivity menu = launchMenu();
        menu.findViewById(R.id.iv_myImages).performClick();
        final GridView grid = follow(menu, MyCreationActivity.class).findViewById(R.id.grid_view);
        // Newest first: the dark creation saved now is child 0, and the red one from a minute
        // earlier is child 1.
        idleUntil(() -> shows(grid, 0, Color.DKGRAY) && shows(grid, 1, Color.RED));
        assertEquals(2, grid.getAdapter().getCount());

        // Tapping the second cell opens the pager at position 1, which is the red creation.
        grid.getChildAt(1).performClick();
        final ViewPager pager = follow((MyCreationActivity) grid.getContext(), FullScreenViewActivity.class)
                .findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The pager adds the current page first, then its neighbours.
        idleUntil(() -> shows(pager, 0, Color.RED));
    }

    @Test
    public void thePagerWithoutAPositionShowsTheFirst() throws Exception {
        saveTwoCreations();
        launchMenu();
        // No position extra is put in this intent, so the pager starts at item 0 while still
        // holding both creations.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenViewActivity.class);
        ViewPager pager = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get()
                .findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void withNoCreationsTheGridIsEmptyUntilOneIsSavedAndTheScreenResumes() throws Exception {
        MenuActivity menu = launchMenu();
        menu.findViewById(R.id.iv_myImages).performClick();
        // The controller is kept so that the screen can be paused and resumed later. The grid
        // starts empty because the folder holds nothing yet.
        ActivityController<MyCreationActivity> screen =
                Robolectric.buildActivity(MyCreationActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        GridView grid = screen.get().findViewById(R.id.grid_view);
        assertEquals(0, grid.getAdapter().getCount());

        write(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), creation("new.png"));
        // The file written after setup appears only after a pause and a resume, so the screen
        // reads the folder again on resume.
        screen.pause().resume();
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void theShareScreenSendsTheImageToAnInstalledAppOrToasts() throws Exception {
        FinalImageActivity share = saveThroughTheBokehEditor();

        // One share app's package gets an activity with an image send filter. With
        // checkActivities(true), Robolectric throws ActivityNotFoundException for any intent that
        // no registered activity answers.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND, "image/*");
        images.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(facebook, images);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The first share button sends an image send intent aimed at the registered package.
        share.findViewById(R.id.fb).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("image/*", sent.getType());
        // Another app gets a content URI that it is granted to read, not a raw file path.
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the URI resolves to the saved dark
        // image.
        Bitmap shared = BitmapFactory.decodeStream(share.getContentResolver().openInputStream(image));
        assertEquals(Color.DKGRAY, shared.getPixel(10, 10));

        // Neither of the other two apps' packages is registered, so each of these buttons only
        // shows its toast.
        share.findViewById(R.id.insta).performClick();
        assertEquals("Instagram doesn't installed", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.whatsapp).performClick();
        assertEquals("WhatsApp doesn't installed", ShadowToast.getTextOfLatestToast());

        // Checking is turned off so that the chooser can start even though nothing registered
        // answers it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        share.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent chosen = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The generic share wraps the same content URI in a chooser and keeps the read grant on
        // the inner intent.
        assertEquals(image, chosen.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((chosen.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theShareScreenWithoutItsImageToastsAndCloses() throws Exception {
        launchMenu();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinalImageActivity.class);
        // After a restart of the process the saved URI is gone; a deleted file can't be decoded.
        for (Uri uri : new Uri[]{null, Uri.fromFile(creation("deleted.png"))}) {
            // The static URI is set directly, with no save, before each build.
            BokehActivity.scannedImageUri = uri;
            // The toast is reset so that the assertion reads this pass's toast, not the one from
            // the last pass.
            ShadowToast.reset();
            FinalImageActivity share = Robolectric.buildActivity(FinalImageActivity.class, intent).setup().get();
            assertEquals("Image not supported", ShadowToast.getTextOfLatestToast());
            assertTrue(share.isFinishing());
        }
    }

    @Test
    public void theShareScreensHomeItemReturnsToTheMenu() throws Exception {
        FinalImageActivity share = saveThroughTheBokehEditor();
        // The home item must be in the toolbar's menu before it can be clicked.
        assertNotNull(((Toolbar) share.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_home));

        shadowOf(share).clickMenuItem(R.id.action_home);
        Intent home = shadowOf(share).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to the menu already in the task instead of stacking a new one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
