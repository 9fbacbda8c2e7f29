/*
 * Shows the creation image paths as a grid of square, center-cropped cells, each columnWidth
 * pixels wide, and loads every cell through Universal Image Loader. A tap on a cell opens
 * FullScreenViewActivity with that cell's index.
 */
package com.torvavik.photoeffect.mywork;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvavik.photoeffect.FullScreenViewActivity;

import java.util.ArrayList;

/**
 * Square cells, columnWidth wide, one per creation. Tapping one opens it full screen.
 */
public class CreationGridAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<String> paths;
	private final int columnWidth;

	public CreationGridAdapter(Activity activity, ArrayList<String> paths, int columnWidth) {
		this.activity = activity;
		this.paths = paths;
		this.columnWidth = columnWidth;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell already has its scale type and square layout params, so only a new
		// ImageView is set up.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
		}
		ImageLoader.getInstance().displayImage("file://" + paths.get(position), imageView);
		// Set on every bind, because a recycled view would otherwise open the position it showed
		// before; only the index travels in the intent.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FullScreenViewActivity.class);
				intent.putExtra("position", position);
				activity.startActivity(intent);
			}
		});
		return imageView;
	}
}
