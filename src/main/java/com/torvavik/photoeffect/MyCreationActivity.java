/*
 * Lists the saved creations in a fixed three-column grid. Each time the screen resumes, it
 * rebuilds the repository, sizes the columns from the screen width, reloads the image paths and
 * attaches a new CreationGridAdapter. That way, images saved elsewhere show up on return. The
 * toolbar's up arrow acts as back.
 */
package com.torvavik.photoeffect;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torvavik.R;
import com.torvavik.photoeffect.mywork.CreationGridAdapter;
import com.torvavik.photoeffect.mywork.CreationRepository;

import java.util.ArrayList;

public class MyCreationActivity extends AppCompatActivity {

	private CreationGridAdapter creationAdapter;
	private GridView gridView;
	private CreationRepository creationRepository;
	/**
	 * Replaced on every onResume with the list returned by getImagePaths.
	 */
	private ArrayList<String> creationPaths = new ArrayList<>();
	/**
	 * Pixel width of one cell, worked out in configureGrid and passed to the adapter.
	 */
	private int columnWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creation);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("My Creation");

	}

	private void configureGrid() {
		// 8dp turned into pixels for the current density. For example, at density 2.0 this gives
		// 16px.
		final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8, getResources().getDisplayMetrics()); //pixel

		final float spacing = 4* padding;
		// Takes four padding widths (the two outer paddings and the two gaps between three
		// columns) from the screen width and splits the rest three ways. With a 1080 width and
		// 16px padding, that gives (1080 - 64) / 3 = 338.67, cast down to 338.
		columnWidth = (int)((creationRepository.getScreenWidth()-spacing)/3);
		gridView.setNumColumns(3);
		gridView.setColumnWidth(columnWidth);
		// NO_STRETCH keeps columns at exactly columnWidth, so cells match the size the adapter was
		// given.
		gridView.setStretchMode(GridView.NO_STRETCH);
		int paddingPx = (int) padding;
		gridView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		gridView.setHorizontalSpacing(paddingPx);
		gridView.setVerticalSpacing(paddingPx);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {
		super.onResume();
		try {
			gridView = findViewById(R.id.grid_view);
            creationRepository = new CreationRepository(this);
			// configureGrid needs gridView and creationRepository, so it must run after both are
			// assigned and before the adapter reads columnWidth.
			configureGrid();
			creationPaths = creationRepository.getImagePaths();
			creationAdapter = new CreationGridAdapter(this, creationPaths,columnWidth);
			gridView.setAdapter(creationAdapter);
		} catch (Exception e) {

			// Any failure is only logged, which leaves the grid with whatever adapter it had
			// before.
			e.printStackTrace();
		}

	}

}
