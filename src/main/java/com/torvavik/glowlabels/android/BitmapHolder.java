package com.torvavik.glowlabels.android;

import android.graphics.Bitmap;

/**
 * The bitmap a TouchImageView was given, handed to onImageChanged.
 */
public class BitmapHolder {

	private final Bitmap bitmap;

	public BitmapHolder(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
