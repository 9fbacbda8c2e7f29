/*
 * Shows the edited image whose URI BokehActivity.scannedImageUri holds, prints its path, and lets
 * the user send it to other apps. onCreate binds the views, then decodes the file and displays a
 * copy; if there is no URI or the file cannot be decoded, the screen closes instead. onClick wraps
 * the same file in a FileProvider content URI with a read grant, and either sends it to one fixed
 * app package or offers a system chooser. The toolbar's up arrow acts as back, and the menu's home
 * item returns to MenuActivity.
 */
package com.torvavik.photoeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.torvavik.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class FinalImageActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // The intent is built before the switch so the three app-specific cases can share it. The
        // file is exposed as a content URI under the FILE_PROVIDER authority instead of a raw file
        // path, and the flag below lets the receiving app read it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER, new File(imageUri.getPath())));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String packageName;
        String message;
        // Each app case pins the intent to one package with setPackage. If that app is not
        // installed, startActivity throws ActivityNotFoundException, which the catch turns into a
        // toast naming the app.
        switch (v.getId()) {
            case R.id.fb:
                packageName = "com.facebook.katana";
                message = "Facebook doesn't installed";
                try {
                    shareIntent.setPackage(packageName);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.insta:
                packageName = "com.instagram.android";
                message = "Instagram doesn't installed";
                try {
                    shareIntent.setPackage(packageName);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.whatsapp:
                packageName = "com.whatsapp";
                message = "WhatsApp doesn't installed";
                try {
                    shareIntent.setPackage(packageName);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share_btn:
                message = "AA not found";

                try {
                    Intent shareIntent1 = new Intent(Intent.ACTION_SEND);
                    shareIntent1.setType("image/*");
                    shareIntent1.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER, new File(imageUri.getPath())));
                    shareIntent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent1, "Share Image using"));
                } catch (Exception e) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /** Shares the image as a content URI that the receiving app is granted to read. */
    private static final String FILE_PROVIDER = "com.torvavik.fileprovider";

    /**
     * Set only in onCreate. The click handlers read it, and they can only run after onCreate has
     * found a non-null URI that decodes.
     */
    private Uri imageUri;
    private ImageView previewImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_image);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Share Image");
        AdView ad = findViewById(R.id.adView);
        ad.loadAd(new AdRequest.Builder().build());
        bindViews();
        // This reads BokehActivity.scannedImageUri, set before this screen starts. A null URI
        // (the process was restarted), or a path that BitmapFactory cannot decode, closes the
        // screen with a toast.
        imageUri = BokehActivity.scannedImageUri;
        String path = imageUri == null ? null : imageUri.getPath();
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, "Image not supported", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The bitmap that is displayed is a mutable ARGB_8888 copy of the decoded file.
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        previewImage.setImageBitmap(mutableBitmap);
        TextView t = findViewById(R.id.ic_path);
        // Shows the filesystem path of the decoded image, so the user can see where the file is.
        t.setText(path);
    }

    @Override
    protected void onDestroy() {
        // Removes the keep-screen-on flag from this window before the activity is torn down.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_home jumps to MenuActivity, and android.R.id.home (the up arrow enabled in
        // onCreate) behaves like back. Both cases still return the superclass's result.
        switch (item.getItemId()) {
            case R.id.action_home:
                goToMenu();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    public void goToMenu() {
        Intent intent = new Intent(this, MenuActivity.class);
        // With CLEAR_TOP, if MenuActivity is already in the task, every activity above it,
        // including this one, is finished and that instance is brought forward instead of a new
        // one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * This must run before previewImage is used in onCreate.
     */
    void bindViews() {

        // All four buttons share this activity as their listener, so onClick tells them apart by
        // view id.
        previewImage = findViewById(R.id.finalimg);

        LinearLayout fb = findViewById(R.id.fb);
        LinearLayout shareBtn = findViewById(R.id.share_btn);
        LinearLayout insta = findViewById(R.id.insta);
        LinearLayout whatsapp = findViewById(R.id.whatsapp);

        fb.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        insta.setOnClickListener(this);
        whatsapp.setOnClickListener(this);
    }


}
