/*
 * Gives a ViewPager one fit-centred ImageView per path, loaded through Universal Image Loader.
 * Each page is created when the pager asks for it and removed when the pager drops it.
 */
package com.torvavik.photoeffect.mywork;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One page per creation, showing the whole image.
 */
public class CreationPagerAdapter extends PagerAdapter {

	private final Activity activity;
	private final ArrayList<String> paths;

	public CreationPagerAdapter(Activity activity, ArrayList<String> paths) {
		this.activity = activity;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		// instantiateItem returns the page's view itself as the key, so this identity check is the
		// whole test.
		return view == object;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		// Pages are never reused: each call builds a fresh view, which destroyItem later detaches.
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage("file://" + paths.get(position), imageView);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}
}
