/*
 * Drives the blur editor under Robolectric from a real saved photo, reached through the home
 * screen as openBlur does, and checks each edit by reading pixels back. Each test starts on a 320
 * px photo of 4 px black and white stripes; main is the blurred layer and overlay is the mask that
 * brush strokes make transparent. Blur strength is measured by roughness, brush reach by mask
 * alpha at points a known distance from a stroke, and zoom by inverting the image matrix both
 * layers share. Dialogs, toasts, started intents and scanned paths are read through Robolectric
 * shadows.
 */
package com.torvavik.photoeffect;

import static com.torvavik.photoeffect.AppTestSupport.dispatch;
import static com.torvavik.photoeffect.AppTestSupport.idleMain;
import static com.torvavik.photoeffect.AppTestSupport.openBlur;
import static com.torvavik.photoeffect.AppTestSupport.stroke;
import static com.torvavik.photoeffect.AppTestSupport.write;
import static com.torvavik.photoeffect.AppTestSupport.writeStripes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torvavik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class BlurActivityTest {

    private Bitmap original;
    private BlurActivity blur;
    private ImageView main, overlay;

    @Before
    public void openStripes() throws Exception {
        File photo = writeStripes("photo.png", 320);
        // Decoded straight from the file and untouched by the editor, so it is the reference for
        // unedited pixels.
        original = BitmapFactory.decodeFile(photo.getPath());
        blur = openBlur(photo);
        main = blur.findViewById(R.id.blur_image);
        overlay = blur.findViewById(R.id.blur_image1);
    }

    private static Bitmap shown(ImageView view) {
        // Expects the view to hold a BitmapDrawable, as both editor layers do in these tests.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The squared steps between neighbouring pixels across the stripes: a blur lowers it. */
    private static long roughness(Bitmap bitmap) {
        long sum = 0;
        // For the 320 px stripes, every eighth row gives 40 rows, each with 79 black-white steps
        // of 255, so the unblurred sum is 40 × 79 × 65025 = 205,479,000.
        for (int y = 0; y < bitmap.getHeight(); y += 8) {
            for (int x = 1; x < bitmap.getWidth(); x++) {
                int step = Color.red(bitmap.getPixel(x, y)) - Color.red(bitmap.getPixel(x - 1, y));
                sum += step * step;
            }
        }
        return sum;
    }

    private static void release(SeekBar bar, int progress) {
        // setProgress alone does not call onStopTrackingTouch, so the stop callback is called by
        // hand to act like a finger lifting off the bar.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private void brush(int progress) {
        // Brush size follows the bar's progress without a release, unlike the blur bar.
        blur.findViewById(R.id.Brush).performClick();
        ((SeekBar) blur.findViewById(R.id.brushsize_seekbar)).setProgress(progress);
    }

    private void clickDialog(int id) {
        // Clicks a button in the most recently shown dialog, such as the yes or no of a
        // confirmation.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void opensThePhotoScaledToTheScreenWidth() throws Exception {
        // A 640 × 320 photo, red on the left half and blue on the right, wider than the screen.
        Bitmap halves = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        for (int x = 320; x < 640; x++) {
            for (int y = 0; y < 320; y++) {
                halves.setPixel(x, y, Color.BLUE);
            }
        }
        BlurActivity wide = openBlur(write(halves, new File(Environment.getExternalStorageDirectory(), "wide.png")));
        Bitmap mask = shown((ImageView) wide.findViewById(R.id.blur_image1));
        // Halving 640 × 320 to a width of 320 keeps the 2:1 aspect, which gives 160 rows.
        assertEquals(320, mask.getWidth());
        assertEquals(160, mask.getHeight());
        // Both samples lie well inside their halves, away from x 160, where scaling blends the two
        // colours.
        assertEquals(Color.RED, mask.getPixel(10, 80));
        assertEquals(Color.BLUE, mask.getPixel(310, 80));
    }

    @Test
    public void anUnreadableFileToastsAndCloses() throws Exception {
        // Text saved under an image name, which no image decoder reads.
        File text = new File(Environment.getExternalStorageDirectory(), "notes.png");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not an image");
        }
        BlurActivity broken = openBlur(text);
        assertEquals("Image not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void blurBarReblursTheOriginalAtTheReleasedRadius() {
        blur.findViewById(R.id.Blur).performClick();
        assertEquals(View.VISIBLE, blur.findViewById(R.id.blur_linearlayout).getVisibility());
        SeekBar bar = blur.findViewById(R.id.blur_seekbar);
        release(bar, 2);
        long light = roughness(shown(main));
        release(bar, 25);
        long strong = roughness(shown(main));
        // Both radii must be smoother than the stripes, and the larger radius smoother still.
        assertTrue(light < roughness(original));
        assertTrue(strong < light);
        // 0 is outside the intrinsic's range and is raised to 1, which still blurs.
        release(bar, 0);
        long least = roughness(shown(main));
        // Radius 1 blurs less than radius 2, so its roughness lies between the light blur's and
        // the original's.
        assertTrue(light < least && least < roughness(original));
    }

    @Test
    public void brushStrokesEraseTheMaskAlongTheirPathAtTheBarsSize() {
        // Untouched, the bar stands at 30, a 50 px brush: 22 px from the path lies inside it.
        blur.findViewById(R.id.Brush).performClick();
        stroke(overlay, 40, 280, 100, 280, 160, 280, 220, 280, 280, 280);
        // Alpha under half means the mask is erased at that point.
        assertTrue(Color.alpha(shown(overlay).getPixel(160, 258)) < 128);

        brush(0);
        // The smallest brush still erases the path itself, but neither a point 40 px away nor row
        // 230, which lies between the two strokes.
        stroke(overlay, 40, 100, 100, 100, 160, 100, 220, 100, 280, 100);
        assertTrue(Color.alpha(shown(overlay).getPixel(160, 100)) < 128);
        assertEquals(255, Color.alpha(shown(overlay).getPixel(160, 140)));
        assertEquals(255, Color.alpha(shown(overlay).getPixel(160, 230)));

        ((SeekBar) blur.findViewById(R.id.brushsize_seekbar)).setProgress(70);
        // At progress 70, a stroke along row 200 reaches row 230, 30 px away, while row 10 stays
        // opaque.
        stroke(overlay, 40, 200, 100, 200, 160, 200, 220, 200, 280, 200);
        assertTrue(Color.alpha(shown(overlay).getPixel(160, 230)) < 128);
        assertEquals(255, Color.alpha(shown(overlay).getPixel(160, 10)));
    }

    private static MotionEvent twoFingers(long down, int action, float x0, float x1) {
        // Two pointers with ids 0 and 1, both at y 160; only their x varies, so the pinch is
        // purely horizontal.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 160;
        }
        // The action passed in already carries pointer index 1 for POINTER_DOWN and POINTER_UP.
        return MotionEvent.obtain(down, down, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomMovesBothLayersAndLaterStrokesLandUnderTheFinger() {
        blur.findViewById(R.id.Zoom).performClick();
        // In zoom mode, this one-finger stroke drags the image 20 px to the right.
        stroke(overlay, 100, 160, 110, 160, 120, 160);
        long down = SystemClock.uptimeMillis();
        dispatch(overlay, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 120, 160, 0));
        // Fingers at 120 and 200 are 80 px apart, with their midpoint at 160.
        dispatch(overlay, twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 200));
        // Now they are 160 px apart about the same midpoint, which doubles the zoom without adding
        // any pan.
        dispatch(overlay, twoFingers(down, MotionEvent.ACTION_MOVE, 80, 240));
        dispatch(overlay, twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 240));
        dispatch(overlay, MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 80, 160, 0));
        Matrix zoomed = overlay.getImageMatrix();
        // Both layers hold one matrix, so every mask pixel stays over the same picture pixel.
        assertEquals(zoomed, main.getImageMatrix());
        float[] point = {260, 160};
        Matrix inverse = new Matrix();
        zoomed.invert(inverse);
        // Maps view x 260 back to an image x; with the image filling the view, 260 = 2 × (x + 20 −
        // 160) + 160 gives x = 190.
        inverse.mapPoints(point);
        // Dragged 20 px right, then zoomed twice about the middle.
        assertEquals(190, point[0], 0.5);

        brush(0);
        // Switching to the brush keeps the zoom.
        assertEquals(zoomed, overlay.getImageMatrix());
        // A vertical stroke at view x 260 therefore erases image column 190, while image column
        // 260 sits off screen at view x 2 × 120 + 160 = 400 and stays opaque.
        stroke(overlay, 260, 100, 260, 130, 260, 160, 260, 190, 260, 220);
        assertTrue(Color.alpha(shown(overlay).getPixel(190, 160)) < 128);
        assertEquals(255, Color.alpha(shown(overlay).getPixel(260, 160)));
    }

    @Test
    public void undoTabStrokesBringBackTheOriginal() {
        brush(70);
        stroke(overlay, 40, 100, 100, 100, 160, 100, 220, 100, 280, 100);
        // Under the stroke, the edited picture differs from the original.
        assertNotEquals(original.getPixel(160, 100), blur.captureEditedBitmap().getPixel(160, 100));

        blur.findViewById(R.id.Undo).performClick();
        assertEquals("Drag your finger on image to do undo.", ShadowToast.getTextOfLatestToast());
        // Entering undo mode shows the original pixel in the main layer.
        assertEquals(original.getPixel(160, 100), shown(main).getPixel(160, 100));
        stroke(overlay, 40, 100, 100, 100, 160, 100, 220, 100, 280, 100);
        // An undo stroke along the same row brings the edited picture back to the original's
        // pixel.
        assertEquals(original.getPixel(160, 100), blur.captureEditedBitmap().getPixel(160, 100));
    }

    @Test
    public void resetAsksAndYesRestoresTheUneditedPhoto() {
        brush(70);
        stroke(overlay, 40, 100, 100, 100, 160, 100, 220, 100, 280, 100);
        int edited = blur.captureEditedBitmap().getPixel(160, 100);

        blur.findViewById(R.id.reset).performClick();
        // No keeps the edit.
        clickDialog(R.id.pic_dialog_no);
        assertEquals(edited, blur.captureEditedBitmap().getPixel(160, 100));

        blur.findViewById(R.id.reset).performClick();
        clickDialog(R.id.pic_dialog_yes);
        // sameAs compares the size and every pixel, so yes must restore the whole picture.
        assertTrue(original.sameAs(blur.captureEditedBitmap()));
    }

    @Test
    public void backAndUpAskBeforeLeaving() {
        // Back and the up arrow open the same confirmation; no stays on the screen and yes
        // finishes it.
        blur.onBackPressed();
        clickDialog(R.id.pic_dialog_no);
        assertFalse(blur.isFinishing());

        shadowOf(blur).clickMenuItem(android.R.id.home);
        clickDialog(R.id.pic_dialog_yes);
        assertTrue(blur.isFinishing());
    }

    @Test
    public void saveWritesTempPngAndOpensTheBokehEditorOnceTheAdCloses() {
        brush(70);
        stroke(overlay, 40, 100, 100, 100, 160, 100, 220, 100, 280, 100);
        shadowOf(blur).clickMenuItem(R.id.action_next);
        // The bokeh editor is started only from work posted to the main looper, so nothing has
        // started before idling.
        assertNull(shadowOf(blur).peekNextStartedActivity());
        idleMain();

        File temp = new File(Environment.getExternalStorageDirectory(), "TorvaVik/temp.png");
        Intent next = shadowOf(blur).getNextStartedActivity();
        assertEquals(BokehActivity.class.getName(), next.getComponent().getClassName());
        // The edited picture reaches BokehActivity as a path in TorvaVik itself, outside the
        // creations folder.
        assertEquals(temp.getPath(), next.getStringExtra("ImagePath"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(temp.getPath()));
        // PNG keeps every pixel, so the file decodes to exactly the captured edit.
        assertTrue(blur.captureEditedBitmap().sameAs(BitmapFactory.decodeFile(temp.getPath())));
    }
}
