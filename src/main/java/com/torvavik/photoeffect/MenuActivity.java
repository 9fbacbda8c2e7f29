/*
 * Acts as the home screen: it takes a photo from the camera or the gallery and hands its path to
 * BlurActivity, and it also opens saved creations, store links and a share-the-app text. A tap
 * checks storage permission and either starts a picker or requests the permission, and
 * onRequestPermissionsResult then resumes the same action. The picker result arrives in
 * onActivityResult and is submitted to the matching picker, which calls back onImagesChosen or
 * onError. continueToBlur then shows the interstitial ad if one is loaded and opens BlurActivity
 * when the ad closes; otherwise it opens BlurActivity at once. pickedPath survives recreation
 * through the saved-instance bundle, so the camera picker can be rebuilt.
 */
package com.torvavik.photoeffect;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.torvavik.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

public class MenuActivity extends Activity implements ImagePickerCallback, View.OnClickListener {

	private CameraImagePicker cameraPicker;
	private ImagePicker galleryPicker;
	/**
	 * Value returned by cameraPicker.pickImage(), kept in the saved state under "picker_path" so
	 * the camera picker can be reinitialized after the activity is recreated.
	 */
	private String pickedPath;
	/**
	 * Original path of the chosen image, set in onImagesChosen and sent to BlurActivity as the
	 * "image" extra.
	 */
	private String imagePath;
	private ProgressDialog progressDialog;
	private static String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		// Configures the process-wide ImageLoader singleton with memory and disk caching, and with
		// the launcher icon shown while an image loads. init has to run before any display call
		// made through that loader.
		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		optionsBuilder.showImageOnLoading(ContextCompat.getDrawable(this, R.mipmap.ic_launcher));
		configBuilder.defaultDisplayImageOptions(optionsBuilder.build());
		imageLoader.init(configBuilder.build());

		ImageView img = findViewById(R.id.iv_camera);
		img.setOnClickListener(this);
		img = findViewById(R.id.iv_gallery);
		img.setOnClickListener(this);
		img = findViewById(R.id.iv_myImages);
		img.setOnClickListener(this);
		img = findViewById(R.id.rateus);
		img.setOnClickListener(this);
		img = findViewById(R.id.shareimg);
		img.setOnClickListener(this);
		img = findViewById(R.id.moreapps);
		img.setOnClickListener(this);



		AdView ad = findViewById(R.id.adView);
		ad.loadAd(new AdRequest.Builder().build());



		// The gallery picker is built up front, while the camera picker is only created in
		// launchCamera or when a camera result arrives.
		galleryPicker = new ImagePicker(this);
		galleryPicker.setImagePickerCallback(this);
		
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
		// onAdClosed and onAdFailedToLoad both open BlurActivity only while waitingForAd is set.
		// Clearing the flag first means a single pick leads to at most one BlurActivity launch.
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdClosed() {
				if (waitingForAd) {
					waitingForAd = false;
					openBlurActivity();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				if (waitingForAd) {
					waitingForAd = false;
					openBlurActivity();
				}
			}

		});
		loadInterstitialAd();
	}

	/**
	 * Becomes true only when continueToBlur has shown an ad, which defers opening BlurActivity to
	 * the ad listener.
	 */
	private boolean waitingForAd = false;

	private void openBlurActivity() {
		Intent intent = new Intent(MenuActivity.this, BlurActivity.class);
		intent.putExtra("image", imagePath);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("picker_path", pickedPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("picker_path")) {
				pickedPath = savedInstanceState.getString("picker_path");
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// 3111 results are passed to the gallery picker and 4222 results to the camera picker.
			// A non-OK result, such as a cancelled pick, is ignored and no progress dialog is
			// shown.
			if (requestCode == 3111) {
				showProgress();
                if (galleryPicker == null) {
                    galleryPicker = new ImagePicker(this);
                    galleryPicker.setImagePickerCallback(this);
                }
                galleryPicker.submit(data);
            }
            else if (requestCode == 4222) {
                showProgress();
                // cameraPicker is null when the activity was recreated while the camera was open.
                // The picker is then rebuilt from pickedPath, which onRestoreInstanceState has put
                // back.
                if (cameraPicker == null) {
                    cameraPicker = new CameraImagePicker(this);
                    cameraPicker.setImagePickerCallback(this);
                    cameraPicker.reinitialize(pickedPath);
                }
                cameraPicker.submit(data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        try {
            // An empty list makes get(0) throw. Like any other failure here, that closes the
            // progress dialog and shows the "not supported" toast.
            ChosenImage image = images.get(0);
            imagePath = image.getOriginalPath();
            continueToBlur();

        } catch (Exception e) {
            dismissProgress();
            Toast.makeText(MenuActivity.this, "image format not supported",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void continueToBlur() {
        dismissProgress();
        // If an ad was shown, opening BlurActivity waits for the listener. Otherwise it opens
        // straight away.
        if (showAdIfLoaded()) {
            waitingForAd = true;
        } else {
            openBlurActivity();
        }
    }

    @Override
    public void onError(String message) {
        dismissProgress();
        Toast.makeText(MenuActivity.this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera:
                // Only WRITE_EXTERNAL_STORAGE is checked, although both storage permissions are
                // requested. Code 101 (camera) or 100 (gallery) tells onRequestPermissionsResult
                // which action to resume.
                if (hasPermission(storagePermissions[0])) {
                    launchCamera();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);

                }
                break;
            case R.id.iv_gallery:
                if (hasPermission(storagePermissions[0])) {
                    galleryPicker.pickImage();
                }
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                break;
            case R.id.iv_myImages:
                startActivity(new Intent(MenuActivity.this, MyCreationActivity.class));
                break;
            case R.id.moreapps: {
                // The flags open the store page in its own document task that is not kept in
                // history. If no app can handle the intent, a plain VIEW intent for the same URL
                // is tried.
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(in);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
                }
                break;
            }
            case R.id.rateus: {
                // The market: URI opens this app's store listing. If nothing handles that scheme,
                // the fallback opens the same listing as a web URL.
                Intent in = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + getApplicationContext()
                                .getPackageName()));
                in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(in);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/details?id="
                                    + getApplicationContext().getPackageName())));
                }
                break;
            }
            case R.id.shareimg:
                shareApp();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // Only the first grant result (WRITE_EXTERNAL_STORAGE) is checked. A denial does
                // nothing, so the user has to tap again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    galleryPicker.pickImage();
                }
            }

            break;
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
            }
            break;
            default:
                break;
        }

    }

    private boolean hasPermission(String perm) {
        // Below API 23, permissions are granted at install time, so the check passes without
        // asking.
        return(!needsRuntimePermission() ||
                PackageManager.PERMISSION_GRANTED==ContextCompat.checkSelfPermission(this, perm));
    }
    private boolean showAdIfLoaded() {
        boolean adShown = false;
        // Returns true only when an ad was already loaded and has now been shown.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            adShown = true;
        }
        return adShown;
    }

    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void launchCamera() {
        // A new camera picker is made on every launch. The path it returns is saved in pickedPath
        // for the recreation case handled in onActivityResult.
        cameraPicker = new CameraImagePicker(MenuActivity.this);
        cameraPicker.setCacheLocation(200);
        cameraPicker.setImagePickerCallback(MenuActivity.this);
        cameraPicker.shouldGenerateMetadata(true);
        cameraPicker.shouldGenerateThumbnails(true);
        pickedPath = cameraPicker.pickImage();
    }

    private void dismissProgress() {
        try {
            // progressDialog is null if no result has been processed yet, so the resulting
            // exception is swallowed here.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private boolean needsRuntimePermission() {
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey guys look at this Blur Bokeh App, Please download and review it."
                        + "==> https://play.google.com/store/apps/details?id="
                        + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private void showProgress() {
            // A new non-cancelable dialog is created each time, so the user cannot dismiss it
            // until dismissProgress runs.
            progressDialog = new ProgressDialog(MenuActivity.this);
            progressDialog.setTitle("Loading Image");
            progressDialog.setMessage("Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
}
