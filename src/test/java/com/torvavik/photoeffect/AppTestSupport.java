package com.torvavik.photoeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.torvavik.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Reaches each screen the way the app does: the launcher intent starts MenuActivity, and every
 * later screen is built from the intent the screen before it started.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static MenuActivity launchMenu() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
    }

    /** Builds and shows the next activity that the given one started, checking its type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads post to it. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idleMain();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The blur editor on a photo, opened as the home screen opens it once the picker has chosen. */
    static BlurActivity openBlur(File photo) {
        MenuActivity menu = launchMenu();
        ChosenImage image = new ChosenImage();
        image.setOriginalPath(photo.getPath());
        menu.onImagesChosen(Collections.singletonList(image));
        idleMain();
        return follow(menu, BlurActivity.class);
    }

    /** The bokeh editor, reached through the blur editor's save of the photo. */
    static BokehActivity openBokeh(File photo) {
        BlurActivity blur = openBlur(photo);
        shadowOf(blur).clickMenuItem(R.id.action_next);
        idleMain();
        return follow(blur, BokehActivity.class);
    }

    /** A size x size photo of one colour, written as PNG under external storage. */
    static File writePlain(String name, int size, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return write(bitmap, new File(Environment.getExternalStorageDirectory(), name));
    }

    /** A size x size photo of 4 px black and white stripes, written as PNG under external storage. */
    static File writeStripes(String name, int size) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, (x / 4) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        return write(bitmap, new File(Environment.getExternalStorageDirectory(), name));
    }

    static File write(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Sends a one-finger stroke through the view's touch listener and its own handling. */
    static void stroke(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        dispatch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            dispatch(view, MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        dispatch(view, MotionEvent.obtain(down, down + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    static void dispatch(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
