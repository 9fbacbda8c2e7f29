package com.torvavik.glowlabels.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view that shows its bitmap fitted into the view and lets one finger drag it and two
 * fingers pinch-zoom it. The image matrix is the fitted matrix followed by the user's zoom and
 * pan, so getImageMatrix() maps bitmap pixels to view pixels at all times.
 */
public class TouchImageView extends ImageView {

	/** The user's zoom and pan, applied after the fit. */
	private final Matrix userMatrix = new Matrix();
	private float lastX, lastY, lastDistance;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Called once from the constructor, before any subclass field is initialised.
	 */
	protected void init() {
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Called each time a new bitmap is set through setImageBitmap or displayBitmap, never from
	 * ImageView's own constructor.
	 */
	protected void onImageChanged(BitmapHolder holder) {
	}

	/**
	 * Sets the bitmap. With reset, the view returns to the fitted view, followed by matrix if one is
	 * given.
	 */
	public void displayBitmap(Bitmap bitmap, boolean reset, Matrix matrix) {
		if (reset) {
			userMatrix.reset();
			if (matrix != null) {
				userMatrix.set(matrix);
			}
		}
		setImageBitmap(bitmap);
	}

	/**
	 * Keeps the current zoom and pan.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		updateImageMatrix();
		onImageChanged(new BitmapHolder(bitmap));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateImageMatrix();
	}

	private void updateImageMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
		matrix.postConcat(userMatrix);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				lastDistance = distance(event);
				lastX = midX(event);
				lastY = midY(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1) {
					float distance = distance(event);
					if (lastDistance > 0) {
						float scale = distance / lastDistance;
						userMatrix.postScale(scale, scale, midX(event), midY(event));
					}
					lastDistance = distance;
					userMatrix.postTranslate(midX(event) - lastX, midY(event) - lastY);
					lastX = midX(event);
					lastY = midY(event);
				} else {
					userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
				}
				updateImageMatrix();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on the screen carries on the drag from where it is.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(remaining);
				lastY = event.getY(remaining);
				break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float midX(MotionEvent event) {
		return (event.getX(0) + event.getX(1)) / 2f;
	}

	private static float midY(MotionEvent event) {
		return (event.getY(0) + event.getY(1)) / 2f;
	}
}
