package com.torvavik.photoeffect.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at the size the editors show them.
 */
public class ImageLoader {

	/**
	 * Files are read by path, so the context is not kept.
	 */
	public ImageLoader(Context context) {
	}

	/**
	 * Decodes the file scaled to the given width, keeping its aspect. It is sampled down while
	 * decoding, by the largest power of two that keeps it at least that wide, so a large photo
	 * never sits in memory at full size. Returns null when the file can't be decoded as an image.
	 */
	public Bitmap decodeBitmap(String path, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap sampled = BitmapFactory.decodeFile(path, options);
		if (sampled == null) {
			return null;
		}
		int height = Math.round((float) sampled.getHeight() * width / sampled.getWidth());
		return Bitmap.createScaledBitmap(sampled, width, height, true);
	}
}
