/*
 * Loads the picture named by the ImagePath extra, at screen width, into a square BokehDrawView and
 * turns each finger stroke on it into sprites of the chosen shape and opacity. The shape cells and
 * the opacity bar only update the fields shapeType and alpha, and the Undo and Clear tabs only
 * pass a mode to the view. onTouch reads those fields for every sprite it adds, and when the
 * finger lifts it hands the stroke's sprite count to the view as one undo entry. Save renders the
 * view into a new PNG, publishes its Uri in scannedImageUri and then starts FinalImageActivity.
 */
package com.torvavik.photoeffect;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torvavik.R;
import com.torvavik.photoeffect.mywork.CreationRepository;
import com.torvavik.photoeffect.util.BokehDrawView;
import com.torvavik.photoeffect.util.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Editor that scatters bokeh sprites over the image BlurActivity saved. Each stroke of the finger
 * is one undo step. Save writes the picture with its sprites into the creations folder and opens
 * FinalImageActivity on it.
 */
public class BokehActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The file of the last saved creation. FinalImageActivity shows and shares it.
     */
    public static Uri scannedImageUri;

    /**
     * Receives every sprite and undo entry; the saved picture is rendered from this view, not from
     * the decoded bitmap.
     */
    private BokehDrawView bokehView;
    /**
     * One cell per shape type, in type order 0 to 9, each an icon and a word.
     */
    private LinearLayout shapeList;
    /**
     * Parts of the Undo and Clear tabs; until one tab is first tapped, their colours come from the
     * layout alone.
     */
    private ImageView undoIcon, clearIcon;
    private TextView undoText, clearText;
    /**
     * Read from resources in onCreate; selectShape and highlightTabs paint with these two colours
     * only.
     */
    private int activeColor, inactiveColor;
    /**
     * shapeType is the tapped cell's position in shapeList; alpha starts at 255 and then follows
     * the opacity bar's progress.
     */
    private int shapeType = 0, alpha = 255;
    /**
     * Sprites the current stroke has added, handed to addUndoEntry when the finger lifts.
     */
    private int strokeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bokeh);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.Bokeh));

        int width = getResources().getDisplayMetrics().widthPixels;
        // decodeBitmap samples and scales the file to the screen width, keeping its aspect, and
        // returns null when the file has no readable image size.
        Bitmap bitmap = new ImageLoader(this).decodeBitmap(getIntent().getStringExtra("ImagePath"), width);
        if (bitmap == null) {
            Toast.makeText(this, "Image not supported", Toast.LENGTH_LONG).show();
            finish();
            // finish() only schedules the close, so this return keeps the rest of set-up from
            // running with a null bitmap.
            return;
        }
        activeColor = getResources().getColor(R.color.drawable_active);
        inactiveColor = getResources().getColor(R.color.drawable_deactive);

        bokehView = findViewById(R.id.bokeh_view);
        // The picture area is square, as wide as the screen, like the blur editor's.
        bokehView.getLayoutParams().height = width;
        bokehView.setImageBitmap(bitmap);
        // The view gets the starting opacity before any sprite can be added.
        bokehView.setalpha(alpha);
        bokehView.setOnTouchListener(this);

        shapeList = findViewById(R.id.shape_list);
        // Every cell clicks through to onClick, which finds its shape type from the cell's
        // position.
        for (int i = 0; i < shapeList.getChildCount(); i++) {
            shapeList.getChildAt(i).setOnClickListener(this);
        }
        // Highlights cell 0, matching the field's starting value.
        selectShape(0);

        SeekBar opacitySeekBar = findViewById(R.id.opacity_seekbar);
        // Set before the listener is attached, so onProgressChanged is not called for this
        // starting value.
        opacitySeekBar.setProgress(alpha);
        opacitySeekBar.setOnSeekBarChangeListener(this);

        undoIcon = findViewById(R.id.undoimage);
        undoText = findViewById(R.id.undotext);
        clearIcon = findViewById(R.id.clearimage);
        clearText = findViewById(R.id.cleartext);
        findViewById(R.id.Undo).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
    }

    private void selectShape(int type) {
        shapeType = type;
        for (int i = 0; i < shapeList.getChildCount(); i++) {
            LinearLayout cell = (LinearLayout) shapeList.getChildAt(i);
            int color = i == type ? activeColor : inactiveColor;
            ((ImageView) cell.getChildAt(0)).setColorFilter(color);
            ((TextView) cell.getChildAt(1)).setTextColor(color);
        }
    }

    private void highlightTabs(boolean undo) {
        // true colours Undo active and Clear inactive, and false does the reverse, so the two tabs
        // never show as active together.
        undoIcon.setColorFilter(undo ? activeColor : inactiveColor);
        undoText.setTextColor(undo ? activeColor : inactiveColor);
        clearIcon.setColorFilter(undo ? inactiveColor : activeColor);
        clearText.setTextColor(undo ? inactiveColor : activeColor);
    }

    @Override
    public void onClick(View v) {
        // indexOfChild gives -1 for any view outside shapeList, so only the Undo and Clear tabs
        // reach the switch; a tap on the cell at position 3 selects type 3.
        int type = shapeList.indexOfChild(v);
        if (type >= 0) {
            selectShape(type);
            return;
        }
        switch (v.getId()) {
            case R.id.Undo:
                highlightTabs(true);
                // The view gets mode 1 here and -1 from the Clear tab; no other code here sets it.
                bokehView.setActionMode(1);
                break;
            case R.id.clear:
                highlightTabs(false);
                bokehView.setActionMode(-1);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is not masked, so only single-pointer down, move and up match a case; any
        // other action passes through the switch untouched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokeCount = 0;
                // A stroke's first sprite lands where the finger touches down.
            case MotionEvent.ACTION_MOVE:
                // The down and each move add one sprite at the touch point with the shape and
                // opacity current at that moment, so a down followed by four moves adds five
                // sprites.
                bokehView.addShape(event.getX(), event.getY(), alpha, shapeType);
                strokeCount++;
                break;
            case MotionEvent.ACTION_UP:
                // A lift with no counted sprites adds no empty undo entry; otherwise the whole
                // stroke, say five sprites, becomes one undo step.
                if (strokeCount > 0) {
                    bokehView.addUndoEntry(strokeCount);
                }
                strokeCount = 0;
                break;
        }
        // Returning true consumes the down, so the rest of the stroke is delivered here too.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        alpha = progress;
        // addShape is given the field, while setalpha updates the view as well.
        bokehView.setalpha(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
                saveCreation();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // The superclass call still runs after either action, and its result is what is returned
        // for every item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the picture as the view shows it, sprites included, as a new PNG in the creations
     * folder, so that earlier creations stay.
     */
    private void saveCreation() {
        // Sized to the view rather than to the decoded bitmap, so the file holds exactly the
        // square on screen with every sprite the view draws.
        Bitmap picture = Bitmap.createBitmap(bokehView.getWidth(), bokehView.getHeight(),
                Bitmap.Config.ARGB_8888);
        bokehView.draw(new Canvas(picture));
        File folder = new CreationRepository(this).getFolder();
        // Creates TorvaVik/Creations and its parents when they are missing; if that fails,
        // createTempFile throws the IOException handled below.
        folder.mkdirs();
        try {
            // createTempFile picks a name of Bokeh_, a generated number and .png that no file in
            // the folder has yet.
            File file = File.createTempFile("Bokeh_", ".png", folder);
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so the quality value 100 does not change the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            // Asks the media scanner to index the new file so that galleries list it; the call
            // does not wait for the scan.
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, null);
            // The intent carries no extra, so this field is how FinalImageActivity learns which
            // file to show.
            scannedImageUri = Uri.fromFile(file);
            startActivity(new Intent(this, FinalImageActivity.class));
        } catch (IOException e) {
            // Any failure to create or write the file ends here; no activity starts and
            // scannedImageUri keeps its earlier value.
            Toast.makeText(this, "Image could not be saved", Toast.LENGTH_LONG).show();
        }
    }
}
