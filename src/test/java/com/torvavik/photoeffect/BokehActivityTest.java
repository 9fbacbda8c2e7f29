/*
 * Drives the bokeh editor under Robolectric on a flat dark 320 px photo. It draws finger strokes
 * on the editor's BokehDrawView and reads back the image that each save writes. Setup opens a
 * fresh editor before every test. save() taps the next menu item and decodes the file at the
 * static BokehActivity.scannedImageUri, and added() measures how much the sprites lifted a square
 * above the photo's own colour. Strokes and setting changes come before save(), because each
 * assertion reads the image that the save just wrote.
 */
package com.torvavik.photoeffect;

import static com.torvavik.photoeffect.AppTestSupport.follow;
import static com.torvavik.photoeffect.AppTestSupport.openBokeh;
import static com.torvavik.photoeffect.AppTestSupport.stroke;
import static com.torvavik.photoeffect.AppTestSupport.writePlain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvavik.R;
import com.torvavik.photoeffect.util.BokehDrawView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BokehActivityTest {

    /**
     * Every pixel of the test photo has this colour, and its red, green and blue are equal, so
     * added() can take three times the red as the photo's own brightness for a pixel.
     */
    private static final int DARK = 0xFF202020;
    private BokehActivity bokeh;
    private BokehDrawView view;

    @Before
    public void openOnADarkPhoto() throws Exception {
        // writePlain writes a 320 px square image filled with DARK, and openBokeh starts the
        // editor on it.
        bokeh = openBokeh(writePlain("dark.png", 320, DARK));
        view = bokeh.findViewById(R.id.bokeh_view);
    }

    private Bitmap save() {
        // Each save writes a new file and points the static scannedImageUri at it, so the decode
        // reads the image this call just wrote, not an earlier one.
        shadowOf(bokeh).clickMenuItem(R.id.action_next);
        return BitmapFactory.decodeFile(BokehActivity.scannedImageUri.getPath());
    }

    /** How much brighter than the photo the sprites made a 120 px square from (left, top). */
    private static long added(Bitmap picture, int left, int top) {
        // The sum is zero over an untouched square and grows with each brighter pixel; for
        // example, one pixel at 0x303030 adds 3·0x30 − 3·0x20 = 48. The square must fit in the 320
        // px image, so left and top can be at most 200.
        long sum = 0;
        for (int x = left; x < left + 120; x++) {
            for (int y = top; y < top + 120; y++) {
                int pixel = picture.getPixel(x, y);
                sum += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) - 3 * Color.red(DARK);
            }
        }
        return sum;
    }

    @Test
    public void opensTheSavedImage() {
        // The view shows the decoded photo at its full 320 px width, and the centre keeps the
        // photo's colour because nothing has been drawn yet.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(DARK, shown.getPixel(160, 160));
    }

    @Test
    public void anUnreadableImageToastsAndCloses() {
        // This path names a file that doesn't exist, so decoding fails and the editor toasts and
        // finishes during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BokehActivity.class)
                .putExtra("ImagePath", "/missing.png");
        BokehActivity broken = Robolectric.buildActivity(BokehActivity.class, intent).setup().get();
        assertEquals("Image not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void aViewWithoutAnImageSwitchesToImageModeAndBack() {
        // A view built in code has no drawable; switching to image mode and back must not fail,
        // and the mode set last is the one reported.
        BokehDrawView empty = new BokehDrawView(bokeh, null);
        empty.setDrawMode(BokehDrawView.DrawMode.IMAGE);
        empty.setDrawMode(BokehDrawView.DrawMode.DRAW);
        assertEquals(BokehDrawView.DrawMode.DRAW, empty.getDrawMode());
    }

    @Test
    public void aStrokeScattersSpritesOfTheChosenShapeWhereTheFingerWent() {
        LinearLayout shapes = bokeh.findViewById(R.id.shape_list);
        // Picks the fourth shape. Its label, the entry's second child, takes the active colour,
        // and the first entry's label does not.
        shapes.getChildAt(3).performClick();
        int active = bokeh.getResources().getColor(R.color.drawable_active);
        assertEquals(active, ((TextView) ((LinearLayout) shapes.getChildAt(3)).getChildAt(1)).getCurrentTextColor());
        assertNotEquals(active, ((TextView) ((LinearLayout) shapes.getChildAt(0)).getChildAt(1)).getCurrentTextColor());

        // All three touch points lie inside the top-left 120 px square, so sprites land there and
        // the square at (200, 200) keeps the photo's colour.
        stroke(view, 20, 20, 40, 30, 60, 40);
        Bitmap picture = save();
        assertTrue(added(picture, 0, 0) > 0);
        assertEquals(0, added(picture, 200, 200));
    }

    @Test
    public void theOpacityBarDimsTheSprites() {
        stroke(view, 20, 20, 40, 30, 60, 40);
        // The same stroke, saved at the opacity the editor starts with, gives the bright
        // reference.
        long full = added(save(), 0, 0);
        ((SeekBar) bokeh.findViewById(R.id.opacity_seekbar)).setProgress(60);
        // After progress is set to 60, the same stroke is saved again; its sprites must still add
        // light, but less than before.
        long dim = added(save(), 0, 0);
        assertTrue(dim > 0 && dim < full);
    }

    @Test
    public void undoTakesAwayTheLastStrokeOnlyAndClearTakesAll() {
        stroke(view, 20, 20, 40, 30, 60, 40);
        // A second stroke, far from the first, lies inside the square at (200, 200).
        stroke(view, 220, 220, 240, 230, 260, 240);
        bokeh.findViewById(R.id.Undo).performClick();
        save();
        // Each redraw after one undo still shows the first stroke.
        Bitmap picture = save();
        assertTrue(added(picture, 0, 0) > 0);
        assertEquals(0, added(picture, 200, 200));

        bokeh.findViewById(R.id.clear).performClick();
        // Clear removes the remaining stroke too, so the saved image is the bare photo.
        assertEquals(0, added(save(), 0, 0));
    }

    @Test
    public void saveWritesANewCreationAndOpensTheShareScreenOnIt() {
        stroke(view, 20, 20, 40, 30, 60, 40);
        save();
        // The URI is kept because the second save replaces the static value.
        Uri first = BokehActivity.scannedImageUri;
        FinalImageActivity share = follow(bokeh, FinalImageActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.finalimg)).getDrawable()).getBitmap();
        // The share screen shows exactly the image that the first save wrote and prints that
        // file's path.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(first.getPath())));
        assertEquals(first.getPath(), ((TextView) share.findViewById(R.id.ic_path)).getText().toString());

        save();
        // Saves go to this folder under the external storage root. Two saves leave two files, so
        // the second did not overwrite the first.
        File folder = new File(Environment.getExternalStorageDirectory(), "TorvaVik/Creations");
        assertNotEquals(first, BokehActivity.scannedImageUri);
        assertEquals(2, folder.list().length);
        assertEquals(folder, new File(BokehActivity.scannedImageUri.getPath()).getParentFile());
        // The first saved file was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(first.getPath()));
    }
}
