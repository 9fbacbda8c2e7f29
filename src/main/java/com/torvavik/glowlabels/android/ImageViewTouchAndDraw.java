package com.torvavik.glowlabels.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * TouchImageView with a mode switch: in IMAGE mode touches pan and zoom, in DRAW mode the view
 * leaves them to whoever draws on it.
 */
public class ImageViewTouchAndDraw extends TouchImageView {

	public enum DrawMode {
		IMAGE, DRAW
	}

	private DrawMode drawMode = DrawMode.DRAW;

	public ImageViewTouchAndDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawMode(DrawMode mode) {
		drawMode = mode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return drawMode == DrawMode.IMAGE && super.onTouchEvent(event);
	}
}
