/*
 * Tests the home screen: gallery and camera picks, storage permission requests, picker errors, the
 * wait for the interstitial, and the links to creations, the store and the share sheet. A pick
 * goes out as an activity start, and its result comes back through onActivityResult with the
 * request code the menu used. The chosen image or error then reaches onImagesChosen or onError,
 * which happens later, so tests idle until the menu starts the blur editor with the image's path.
 * Storage must be granted before a tap; otherwise the tap only requests permission, and the answer
 * arrives through onRequestPermissionsResult.
 */
package com.torvavik.photoeffect;

import static com.torvavik.photoeffect.AppTestSupport.follow;
import static com.torvavik.photoeffect.AppTestSupport.idleMain;
import static com.torvavik.photoeffect.AppTestSupport.idleUntil;
import static com.torvavik.photoeffect.AppTestSupport.launchMenu;
import static com.torvavik.photoeffect.AppTestSupport.writeStripes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.ads.AdView;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.torvavik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Both storage permissions, in the order the menu requests them.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** What Robolectric starts for each permission request. */
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void galleryPickOpensTheBlurEditorOnTheChosenImage() throws Exception {
        File photo = writeStripes("picked.png", 64);
        // Granted up front, so the tap goes straight to the picker instead of asking for
        // permission.
        shadowOf(app()).grantPermissions(STORAGE);
        MenuActivity menu = launchMenu();
        menu.findViewById(R.id.iv_gallery).performClick();
        // The gallery request is started for result with the gallery request code, which the
        // result sent below must reuse.
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        // Takes the next plain started activity off the queue before the result comes back.
        shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(3111, pick.requestCode);

        // The result carries a file URI to the stripes image, sent under the same request code the
        // pick used.
        shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The result is handled later, so the looper is idled until the menu starts something.
        idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        String image = follow(menu, BlurActivity.class).getIntent().getStringExtra("image");
        // Pixels are compared rather than paths, so the test holds whether the editor gets the
        // picked file or a copy of it.
        assertTrue(BitmapFactory.decodeFile(photo.getPath()).sameAs(BitmapFactory.decodeFile(image)));
        // The progress dialog shown while the pick is processed is closed by the time the editor
        // starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraPickSurvivesRecreationAndOpensTheBlurEditor() throws Exception {
        shadowOf(app()).grantPermissions(STORAGE);
        // The controller is kept so that the activity can be recreated between the capture and its
        // result.
        ActivityController<MenuActivity> home = Robolectric.buildActivity(MenuActivity.class).setup();
        home.get().findViewById(R.id.iv_camera).performClick();
        Intent capture = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes its photo where the picker asked.
        File photo = writeStripes("shot.png", 64);
        ContentResolver resolver = app().getContentResolver();
        // Writing through the URI in EXTRA_OUTPUT plays the camera's part.
        try (OutputStream out = resolver.openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(photo.toPath(), out);
        }

        // The result goes to a recreated instance, so the test passes only if the capture's output
        // location survives recreation.
        MenuActivity recreated = home.recreate().get();
        // This is the request code the menu uses for the camera, delivered with an empty intent as
        // a camera does when it writes to EXTRA_OUTPUT.
        recreated.onActivityResult(4222, Activity.RESULT_OK, new Intent());
        idleUntil(() -> shadowOf(recreated).peekNextStartedActivity() != null);
        String image = follow(recreated, BlurActivity.class).getIntent().getStringExtra("image");
        assertTrue(BitmapFactory.decodeFile(photo.getPath()).sameAs(BitmapFactory.decodeFile(image)));
    }

    @Test
    public void withoutThePermissionATapAsksAndAGrantOpensTheGallery() {
        // Nothing is granted, so each tap only requests storage: the camera tap under one request
        // code, the gallery tap under another.
        MenuActivity camera = launchMenu();
        camera.findViewById(R.id.iv_camera).performClick();
        assertEquals(101, shadowOf(camera).getLastRequestedPermission().requestCode);
        MenuActivity menu = launchMenu();
        menu.findViewById(R.id.iv_gallery).performClick();
        assertEquals(100, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(menu).getLastRequestedPermission().requestedPermissions);

        // A denial opens nothing.
        menu.onRequestPermissionsResult(100, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Both screens' requests went to the permission dialog, and nothing else opened.
        assertEquals(PERMISSION_REQUEST, shadowOf(menu).getNextStartedActivity().getAction());
        assertEquals(PERMISSION_REQUEST, shadowOf(menu).getNextStartedActivity().getAction());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Once both permissions are granted, a granted answer for the gallery's request code goes
        // on to start the gallery pick.
        shadowOf(app()).grantPermissions(STORAGE);
        menu.onRequestPermissionsResult(100, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void pickerErrorsToastAndCloseTheProgress() throws Exception {
        MenuActivity menu = launchMenu();
        // A gallery answer that holds no image leaves the picker with nothing chosen.
        menu.onActivityResult(3111, Activity.RESULT_OK, new Intent());
        // The progress dialog shows as soon as a gallery result arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The empty result reaches the error path later, which toasts and closes the dialog.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("image format not supported", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second result reopens the dialog. onError is then called directly, and the toast shows
        // its message unchanged.
        menu.onActivityResult(3111, Activity.RESULT_OK, new Intent());
        menu.onError("Couldn't read the image");
        assertEquals("Couldn't read the image", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPickWaitsForTheInterstitialToCloseAndOpensAtOnceWhenNoneIsLoaded() throws Exception {
        MenuActivity menu = launchMenu();
        // onImagesChosen is called directly with one image, skipping the picker.
        ChosenImage image = new ChosenImage();
        image.setOriginalPath(writeStripes("picked.png", 64).getPath());
        menu.onImagesChosen(Collections.singletonList(image));
        // The interstitial loaded at start is shown first, so the editor doesn't start yet. The
        // ad's close is posted to the main looper, and idling runs it, which starts the editor.
        assertNull(shadowOf(menu).getNextStartedActivity());
        idleMain();
        assertEquals(image.getOriginalPath(), shadowOf(menu).getNextStartedActivity().getStringExtra("image"));

        // The ad has been shown and none is loaded now, so a second pick starts the editor at
        // once.
        menu.onImagesChosen(Collections.singletonList(image));
        assertEquals(image.getOriginalPath(), shadowOf(menu).getNextStartedActivity().getStringExtra("image"));
    }

    @Test
    public void homeLinksOpenMyCreationsTheStoreAndTheShareSheet() {
        MenuActivity menu = launchMenu();
        // The banner slot is inflated as an AdView.
        assertTrue(menu.findViewById(R.id.adView) instanceof AdView);
        menu.findViewById(R.id.iv_myImages).performClick();
        assertEquals(MyCreationActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.shareimg).performClick();
        Intent share = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.torvavik"));

        // The developer page opens with NO_HISTORY, so it is not kept on the back stack.
        menu.findViewById(R.id.moreapps).performClick();
        Intent more = shadowOf(menu).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", more.getDataString());
        assertTrue((more.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        // With activity checking off, the rate link goes out as a market URI.
        menu.findViewById(R.id.rateus).performClick();
        assertEquals("market://details?id=com.torvavik", shadowOf(menu).getNextStartedActivity().getDataString());
        // With no market app, only a browser answers.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app()).checkActivities(true);
        // Checking is on and only the browser answers, so the market start fails and the menu
        // retries with the http store link.
        menu.findViewById(R.id.rateus).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.torvavik",
                shadowOf(menu).getNextStartedActivity().getDataString());
    }
}
