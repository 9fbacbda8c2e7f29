/*
 * Shows every saved creation full screen in a swipeable ViewPager, starting at the item the caller
 * chose. CreationRepository supplies the list of image paths, and CreationPagerAdapter turns each
 * path into a page. The toolbar's up arrow acts as back.
 */
package com.torvavik.photoeffect;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.torvavik.R;
import com.torvavik.photoeffect.mywork.CreationPagerAdapter;
import com.torvavik.photoeffect.mywork.CreationRepository;

public class FullScreenViewActivity extends AppCompatActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_view);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("Share Image");
		ViewPager viewPager = findViewById(R.id.pager);
		CreationRepository creationRepository = new CreationRepository(getApplicationContext());


		// The index of the tapped item, passed by the caller as the "position" extra. It is 0 when
		// the extra is absent, so the pager then opens at the first image.
		int position = getIntent().getIntExtra("position",0);


		// The path list is read once here, so creations saved while this screen is open do not
		// appear until it is recreated.
		CreationPagerAdapter creationPagerAdapter = new CreationPagerAdapter(this, creationRepository.getImagePaths());


		viewPager.setAdapter(creationPagerAdapter);
		// setCurrentItem runs after setAdapter because the pager needs its adapter in place before
		// it can move to a page.
		viewPager.setCurrentItem(position);
		// displaying selected image first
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

}
