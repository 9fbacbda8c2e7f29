/*
 * Places randomly varied sprite bitmaps over an image in a touch image view, and supports undo and
 * clear-all for them. addShape stores each new shape as one entry in five parallel lists for its
 * type (position, bitmap variant, tint color, rotation, size). onDraw lets the superclass draw the
 * image, draws the shared static overlay bitmap through the image matrix, applies any pending undo
 * or clear, and then rebuilds and draws every stored shape with additive blending at the current
 * alpha. An undo step works only if addUndoEntry is called after the addShape calls it covers,
 * because it records the type of the latest addShape. In DRAW mode single-finger touches only
 * update a path, while IMAGE mode hands touches to the superclass.
 */
package com.torvavik.photoeffect.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torvavik.R;
import com.torvavik.glowlabels.android.BitmapHolder;
import com.torvavik.glowlabels.android.TouchImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BokehDrawView extends TouchImageView {
	/**
	 * Paint alpha for every shape in onDraw, in the 0–255 range of Paint.setAlpha; at the starting
	 * 0 shapes are fully transparent until addShape or setalpha sets a value.
	 */
	private int alpha = 0;

	/**
	 * For each type, entry i of its points, indexes, colors, rotations and sizes lists describes
	 * the same shape; addShape appends to all five and undo removes from all five, so the five
	 * lengths must stay equal. The index lists hold positions in that type's bitmap array.
	 */
	private List<Integer> circleIndexes = new ArrayList<Integer>();
	private List<Integer> flowerIndexes = new ArrayList<Integer>();
	private List<Integer> heartIndexes = new ArrayList<Integer>();
	private List<Integer> triangleIndexes = new ArrayList<Integer>();
	private List<Integer> butterflyIndexes = new ArrayList<Integer>();
	private List<Integer> bigFlowerIndexes = new ArrayList<Integer>();
	private List<Integer> snowIndexes = new ArrayList<Integer>();
	private List<Integer> circleTriangleIndexes = new ArrayList<Integer>();
	private List<Integer> flowerSnowIndexes = new ArrayList<Integer>();
	private List<Integer> heartButterflyIndexes = new ArrayList<Integer>();
	/**
	 * Number of shapes each undo entry covers, parallel to undoTypes; the last element is the next
	 * one undone.
	 */
	private List<Integer> undoCounts = new ArrayList<Integer>();

	/**
	 * Decoded per instance while it is constructed; getResources works here because field
	 * initializers run after the superclass constructor has stored the context.
	 */
	private Bitmap[] circleBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehcircle1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehcircle2) };
	private Bitmap[] flowerBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflower1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflower2) };
	private Bitmap[] heartBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehheart1),
			BitmapFactory.decodeResource(getResources(), R.drawable.bokehheart2) };
	private Bitmap[] triangleBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehtriangle1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehtriangle2) };
	private Bitmap[] butterflyBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehbutterfly1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehbutterfly2) };
	private Bitmap[] bigFlowerBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflowerbig1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflowerbig2) };
	private Bitmap[] snowBitmaps = {
			BitmapFactory.decodeResource(getResources(), R.drawable.bokehsnow1),
			BitmapFactory.decodeResource(getResources(), R.drawable.bokehsnow2) };
	/**
	 * Mixed set with four entries, so its stored variant indexes run 0–3; sizes for all four are
	 * based on the width of entry 0.
	 */
	private Bitmap[] circleTriangleBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehcircle1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehcircle2),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehtriangle1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehtriangle2) };
	/**
	 * Six entries, so variant indexes run 0–5, and every size is based on the width of entry 0
	 * only.
	 */
	private Bitmap[] flowerSnowBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflower1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflower2),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflowerbig2),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehflowerbig1),
			BitmapFactory.decodeResource(getResources(), R.drawable.bokehsnow1),
			BitmapFactory.decodeResource(getResources(), R.drawable.bokehsnow2) };
	private Bitmap[] heartButterflyBitmaps = {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehheart1),
			BitmapFactory.decodeResource(getResources(), R.drawable.bokehheart2),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehbutterfly1),
			BitmapFactory.decodeResource(getResources(),
					R.drawable.bokehbutterfly2) };

	/**
	 * Tint colors; the per-type color lists hold an index 0–5 into this array, not a color value.
	 */
	private int[] colors = { Color.RED, Color.GREEN, Color.CYAN,
			Color.parseColor("#FF8C00"), Color.parseColor("#6B8E23"),
			Color.parseColor("#FF4500") };

	private List<Integer> circleColors = new ArrayList<Integer>();
	private List<Integer> flowerColors = new ArrayList<Integer>();
	private List<Integer> heartColors = new ArrayList<Integer>();
	private List<Integer> triangleColors = new ArrayList<Integer>();
	private List<Integer> butterflyColors = new ArrayList<Integer>();
	private List<Integer> bigFlowerColors = new ArrayList<Integer>();
	private List<Integer> snowColors = new ArrayList<Integer>();
	private List<Integer> circleTriangleColors = new ArrayList<Integer>();
	private List<Integer> flowerSnowColors = new ArrayList<Integer>();
	private List<Integer> heartButterflyColors = new ArrayList<Integer>();

	/**
	 * onDraw reads this flag and sets it back to 0 once an undo is done, so each undo takes one
	 * step. addShape also sets it back to 0, so redraws after new shapes neither undo nor clear.
	 */
	private int actionMode = 0; // 1: undo last entry, -1: clear all

	/**
	 * Type of the latest addShape call, read by addUndoEntry to label the next undo entry.
	 */
	private int shapeType;
	private List<Integer> undoTypes = new ArrayList<Integer>();

	/**
	 * Static, so every instance shares one overlay, and getOverlayBitmap exposes it;
	 * onImageChanged recycles and replaces it. No code in this class draws shapes into it; they go
	 * to the view canvas.
	 */
	protected static Bitmap overlayBitmap;
	protected Canvas overlayCanvas;

	public enum DrawMode {
		IMAGE, DRAW
	}

	/**
	 * Last touch point accepted by touchMove; small moves do not update it.
	 */
	protected float lastX, lastY;
	protected Paint paint;
	/**
	 * View-to-overlay transform built by updateMatrix and set on overlayCanvas.
	 */
	protected Matrix matrix = new Matrix();
	protected DrawMode drawMode = DrawMode.DRAW;
	private OnDrawStartListener drawStartListener;

	/**
	 * Stored points are view coordinates, truncated to int, and are used as the top-left corner of
	 * the drawn bitmap, not its center.
	 */
	private List<Point> circlePoints;
	private List<Point> flowerPoints;
	private List<Point> heartPoints;
	private List<Point> trianglePoints;
	private List<Point> butterflyPoints;
	private List<Point> bigFlowerPoints;
	private List<Point> snowPoints;
	private List<Point> circleTrianglePoints;
	private List<Point> flowerSnowPoints;
	private List<Point> heartButterflyPoints;

	/**
	 * Rotation in whole degrees, 0–359.
	 */
	private List<Integer> circleRotations;
	private List<Integer> flowerRotations;
	private List<Integer> heartRotations;
	private List<Integer> triangleRotations;
	private List<Integer> butterflyRotations;
	private List<Integer> bigFlowerRotations;
	private List<Integer> snowRotations;
	private List<Integer> circleTriangleRotations;
	private List<Integer> flowerSnowRotations;
	private List<Integer> heartButterflyRotations;

	/**
	 * Side length in pixels of the square each shape is scaled to before rotation.
	 */
	private List<Integer> circleSizes;
	private List<Integer> flowerSizes;
	private List<Integer> heartSizes;
	private List<Integer> triangleSizes;
	private List<Integer> butterflySizes;
	private List<Integer> bigFlowerSizes;
	private List<Integer> snowSizes;
	private List<Integer> circleTriangleSizes;
	private List<Integer> flowerSnowSizes;
	private List<Integer> heartButterflySizes;
	protected Path path;

	/**
	 * The index and color lists get values from their field initializers; the points, rotations
	 * and sizes lists are created here, after the superclass constructor returns.
	 */
	public BokehDrawView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		circlePoints = new ArrayList<Point>();
		flowerPoints = new ArrayList<Point>();
		heartPoints = new ArrayList<Point>();
		trianglePoints = new ArrayList<Point>();
		butterflyPoints = new ArrayList<Point>();
		bigFlowerPoints = new ArrayList<Point>();
		snowPoints = new ArrayList<Point>();
		circleTrianglePoints = new ArrayList<Point>();
		flowerSnowPoints = new ArrayList<Point>();
		heartButterflyPoints = new ArrayList<Point>();

		circleRotations = new ArrayList<Integer>();
		flowerRotations = new ArrayList<Integer>();
		heartRotations = new ArrayList<Integer>();
		triangleRotations = new ArrayList<Integer>();
		butterflyRotations = new ArrayList<Integer>();
		bigFlowerRotations = new ArrayList<Integer>();
		snowRotations = new ArrayList<Integer>();
		circleTriangleRotations = new ArrayList<Integer>();
		flowerSnowRotations = new ArrayList<Integer>();
		heartButterflyRotations = new ArrayList<Integer>();

		circleSizes = new ArrayList<Integer>();
		flowerSizes = new ArrayList<Integer>();
		heartSizes = new ArrayList<Integer>();
		triangleSizes = new ArrayList<Integer>();
		butterflySizes = new ArrayList<Integer>();
		bigFlowerSizes = new ArrayList<Integer>();
		snowSizes = new ArrayList<Integer>();
		circleTriangleSizes = new ArrayList<Integer>();
		flowerSnowSizes = new ArrayList<Integer>();
		heartButterflySizes = new ArrayList<Integer>();

		this.path = new Path();
	}

	/**
	 * Returns a value from min up to min + max - 1, so max is the width of the range, not its
	 * upper bound. For example, randomInt(100, 25) gives 25–124. Random.nextInt throws
	 * IllegalArgumentException if max is not positive.
	 */
	private int randomInt(int max, int min) {
		Random rand = new Random();
		return rand.nextInt(max) + min;
	}

	/**
	 * Bitmap.createBitmap with a rotation matrix returns a bitmap sized to hold the rotated image,
	 * so any angle that is not a multiple of 90 makes it larger. A 60 px square at 45 degrees
	 * becomes about 85 px wide, which moves the visible center away from the stored top-left
	 * point.
	 */
	private Bitmap rotateBitmap(Bitmap src, float degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
				src.getHeight(), matrix, true);
		return bmp;
	}

	/**
	 * Scale factors are target over source per axis; a 300 px wide source scaled to 60 uses 0.2.
	 * onDraw passes the same size for width and height, so a non-square source is stretched to a
	 * square.
	 */
	private Bitmap scaleBitmap(Bitmap bit, int width, int height) {
		int srcWidth = bit.getWidth();
		int srcHeight = bit.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / srcWidth, (float) height / srcHeight);
		Bitmap bmp = Bitmap.createBitmap(bit, 0, 0, srcWidth, srcHeight,
				matrix, true);
		return bmp;
	}

	/**
	 * Works on a mutable ARGB_8888 copy, so the shared source bitmap stays unchanged. The copy is
	 * drawn onto its own canvas through a LightingColorFilter that multiplies each RGB channel by
	 * the matching channel of color divided by 255 and adds 1 to blue. With Color.RED, red is kept
	 * while green and blue drop to at most 1.
	 */
	private Bitmap tintBitmap(Bitmap bitmap, int color) {
		Bitmap bit = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setColorFilter(new LightingColorFilter(color, 1));
		Canvas canvas = new Canvas(bit);
		canvas.drawBitmap(bit, 0, 0, paint);

		return bit;
	}

	/**
	 * Returns the nine values in Matrix order, where indexes 2 and 5 are the X and Y translation
	 * that updateMatrix reads.
	 */
	public static float[] getMatrixValues(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	/**
	 * Starts a new path at the touch point and notifies the listener, if one is set, before any
	 * move is handled.
	 */
	private void touchDown(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;

		if (drawStartListener != null)
			drawStartListener.onDrawStart();
	}

	/**
	 * Moves smaller than 4 px on both axes are ignored and lastX/lastY stay put. From (10,10) to
	 * (20,14), dx is 10, so a curve to the midpoint (15,12) is added. The path then restarts at
	 * (15,12), so it only ever holds the latest segment start.
	 */
	private void touchMove(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= 4 || dy >= 4) {
			path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);

			path.reset();
			path.moveTo((lastX + x) / 2, (lastY + y) / 2);

			lastX = x;
			lastY = y;
		}
	}

	private void resetPath() {
		path.reset();
	}

	public interface OnDrawStartListener {
		public void onDrawStart();
	}

	/**
	 * Null until an image with a bitmap has been set, and again after onImageChanged drops it.
	 */
	public static Bitmap getOverlayBitmap() {
		return overlayBitmap;
	}

	@Override
	protected void init() {
		super.init();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(false);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(10);

		path = new Path();
	}
	
	/**
	 * Stores one shape of the given type (0–9) with random variant, size, color and rotation. Any
	 * other type stores nothing but still sets shapeType and alpha and redraws. The alpha argument
	 * applies to all existing shapes too, since onDraw uses one value for every shape. For
	 * example, three calls with type 2 followed by addUndoEntry(3) let one undo remove those three
	 * hearts.
	 */
	public void addShape(float x, float y, int alpha, int type) {
		shapeType = type;
		this.alpha = alpha;
		actionMode = 0;
		// The int casts drop the fraction, so 12.9 becomes 12.
		Point point = new Point((int) x, (int) y);

		// each shape gets a random rotation, bitmap variant, size and color
		switch (type) {
		case 0:
			circleRotations.add(randomInt(360, 0));
			circleIndexes.add(randomInt(circleBitmaps.length, 0));
			// Size runs from 25 up to 24 plus a third of the first variant's width; a 300 px wide
			// bitmap gives 25–124.
			circleSizes.add(randomInt(circleBitmaps[0].getWidth() / 3, 25));
			circleColors.add(randomInt(colors.length, 0));
			circlePoints.add(point);

			break;

		case 1:
			flowerRotations.add(randomInt(360, 0));
			flowerIndexes.add(randomInt(flowerBitmaps.length, 0));
			flowerSizes.add(randomInt(flowerBitmaps[0].getWidth() / 3, 25));
			flowerColors.add(randomInt(colors.length, 0));
			flowerPoints.add(point);
			break;

		case 2:
			heartRotations.add(randomInt(360, 0));
			heartIndexes.add(randomInt(heartBitmaps.length, 0));
			heartSizes.add(randomInt(heartBitmaps[0].getWidth() / 3, 25));
			heartColors.add(randomInt(colors.length, 0));
			heartPoints.add(point);
			break;

		case 3:
			triangleRotations.add(randomInt(360, 0));
			triangleIndexes.add(randomInt(triangleBitmaps.length, 0));
			triangleSizes.add(randomInt(triangleBitmaps[0].getWidth() / 3, 25));
			triangleColors.add(randomInt(colors.length, 0));
			trianglePoints.add(point);
			break;


		case 4:
			butterflyRotations.add(randomInt(360, 0));
			butterflyIndexes.add(randomInt(butterflyBitmaps.length, 0));
			butterflySizes.add(randomInt(butterflyBitmaps[0].getWidth() / 3, 25));
			butterflyColors.add(randomInt(colors.length, 0));
			butterflyPoints.add(point);
			break;
		case 5:
			bigFlowerRotations.add(randomInt(360, 0));
			bigFlowerIndexes.add(randomInt(bigFlowerBitmaps.length, 0));
			bigFlowerSizes.add(randomInt(bigFlowerBitmaps[0].getWidth() / 3, 25));
			bigFlowerColors.add(randomInt(colors.length, 0));
			bigFlowerPoints.add(point);
			break;
		case 6:
			snowRotations.add(randomInt(360, 0));
			snowIndexes.add(randomInt(snowBitmaps.length, 0));
			snowSizes.add(randomInt(snowBitmaps[0].getWidth() / 3, 25));
			snowColors.add(randomInt(colors.length, 0));
			snowPoints.add(point);
			break;
		case 7:
			circleTriangleRotations.add(randomInt(360, 0));
			circleTriangleIndexes.add(randomInt(circleTriangleBitmaps.length,
					0));
			circleTriangleSizes.add(randomInt(circleTriangleBitmaps[0].getWidth() / 3, 25));
			circleTriangleColors.add(randomInt(colors.length, 0));
			circleTrianglePoints.add(point);
			break;
		case 8:
			flowerSnowRotations.add(randomInt(360, 0));
			flowerSnowIndexes.add(randomInt(flowerSnowBitmaps.length, 0));
			flowerSnowSizes.add(randomInt(flowerSnowBitmaps[0].getWidth() / 3, 25));
			flowerSnowColors.add(randomInt(colors.length, 0));
			flowerSnowPoints.add(point);
			break;
		case 9:
			heartButterflyRotations.add(randomInt(360, 0));
			heartButterflyIndexes.add(randomInt(heartButterflyBitmaps.length, 0));
			heartButterflySizes.add(randomInt(heartButterflyBitmaps[0].getWidth() / 3, 25));
			heartButterflyColors.add(randomInt(colors.length, 0));
			heartButterflyPoints.add(point);
			break;
		}
		invalidate();
	}

	/**
	 * Labels the entry with the type of the latest addShape, or type 0 if none has run. count
	 * should match the number of shapes of that type added since the previous entry, because undo
	 * removes that many from the end of that type's lists.
	 */
	public void addUndoEntry(int count) {
		undoCounts.add(count);
		undoTypes.add(shapeType);
	}

	@Override
	protected void onImageChanged(BitmapHolder l) {
		super.onImageChanged(l);

		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}

		if (l != null && l.getBitmap() != null) {
			overlayBitmap = Bitmap.createBitmap(l.getWidth(), l.getHeight(),
					Bitmap.Config.ARGB_8888);
			overlayCanvas = new Canvas(overlayBitmap);
			overlayCanvas.drawColor(Color.TRANSPARENT);
			// Runs after overlayCanvas is assigned, so updateMatrix's check can pass and the new
			// canvas gets the view-to-bitmap transform.
			updateMatrix();
		}
	}

	/**
	 * 1 asks for one undo step and -1 asks for a full clear; both are carried out by the next
	 * onDraw, which invalidate schedules.
	 */
	public void setActionMode(int mode) {
		this.actionMode = mode;
		invalidate();
	}

	// maps view coordinates onto the overlay bitmap, once an image has made one
	protected void updateMatrix() {
		// Does nothing in IMAGE mode or before an overlay exists, so the previous matrix stays in
		// place.
		if (drawMode == DrawMode.DRAW && overlayCanvas != null) {
			Matrix inverse = new Matrix(getImageMatrix());
			matrix.reset();
			// Translation is read before the in-place invert. The result is a translate by minus
			// the image offset, then a scale by the inverse scale. With image scale 2 and offset
			// (40,30), view point (140,130) maps to (50,50) in the bitmap, for an image matrix
			// that only scales and translates.
			float[] values = getMatrixValues(inverse);
			inverse.invert(inverse);
			float[] inverseValues = getMatrixValues(inverse);
			matrix.postTranslate(-values[2], -values[5]);
			matrix.postScale(inverseValues[Matrix.MSCALE_X], inverseValues[Matrix.MSCALE_Y]);
			// After this, drawing on overlayCanvas in view coordinates lands on the matching
			// bitmap pixels.
			overlayCanvas.setMatrix(matrix);
		}
	}

	public void clearAll() {
		// removeAll with the list itself as argument empties it. No invalidate is done here, so a
		// caller outside onDraw must trigger a redraw to see the cleared state.
		circlePoints.removeAll(circlePoints);
		circleIndexes.removeAll(circleIndexes);
		circleColors.removeAll(circleColors);
		circleRotations.removeAll(circleRotations);
		circleSizes.removeAll(circleSizes);

		flowerPoints.removeAll(flowerPoints);
		flowerIndexes.removeAll(flowerIndexes);
		flowerColors.removeAll(flowerColors);
		flowerRotations.removeAll(flowerRotations);
		flowerSizes.removeAll(flowerSizes);

		heartPoints.removeAll(heartPoints);
		heartIndexes.removeAll(heartIndexes);
		heartColors.removeAll(heartColors);
		heartRotations.removeAll(heartRotations);
		heartSizes.removeAll(heartSizes);

		trianglePoints.removeAll(trianglePoints);
		triangleIndexes.removeAll(triangleIndexes);
		triangleColors.removeAll(triangleColors);
		triangleRotations.removeAll(triangleRotations);
		triangleSizes.removeAll(triangleSizes);

		butterflyPoints.removeAll(butterflyPoints);
		butterflyIndexes.removeAll(butterflyIndexes);
		butterflyColors.removeAll(butterflyColors);
		butterflyRotations.removeAll(butterflyRotations);
		butterflySizes.removeAll(butterflySizes);

		bigFlowerPoints.removeAll(bigFlowerPoints);
		bigFlowerIndexes.removeAll(bigFlowerIndexes);
		bigFlowerColors.removeAll(bigFlowerColors);
		bigFlowerRotations.removeAll(bigFlowerRotations);
		bigFlowerSizes.removeAll(bigFlowerSizes);

		snowPoints.removeAll(snowPoints);
		snowIndexes.removeAll(snowIndexes);
		snowColors.removeAll(snowColors);
		snowRotations.removeAll(snowRotations);
		snowSizes.removeAll(snowSizes);

		circleTrianglePoints.removeAll(circleTrianglePoints);
		circleTriangleIndexes.removeAll(circleTriangleIndexes);
		circleTriangleColors.removeAll(circleTriangleColors);
		circleTriangleRotations.removeAll(circleTriangleRotations);
		circleTriangleSizes.removeAll(circleTriangleSizes);

		flowerSnowPoints.removeAll(flowerSnowPoints);
		flowerSnowIndexes.removeAll(flowerSnowIndexes);
		flowerSnowColors.removeAll(flowerSnowColors);
		flowerSnowRotations.removeAll(flowerSnowRotations);
		flowerSnowSizes.removeAll(flowerSnowSizes);

		heartButterflyPoints.removeAll(heartButterflyPoints);
		heartButterflyIndexes.removeAll(heartButterflyIndexes);
		heartButterflyColors.removeAll(heartButterflyColors);
		heartButterflyRotations.removeAll(heartButterflyRotations);
		heartButterflySizes.removeAll(heartButterflySizes);

		// The undo history is cleared as well, so a later undo cannot point at shapes that are
		// gone.
		undoCounts.removeAll(undoCounts);
		undoTypes.removeAll(undoTypes);
	}

	public DrawMode getDrawMode() {
		return drawMode;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Every shape's bitmap is rebuilt from its stored parameters on each draw, so the stored
	 * random values keep each shape looking the same across redraws. Pending undo or clear is
	 * applied before drawing, so the same frame shows the result.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint drawPaint = new Paint();
		if (overlayBitmap != null) {
			int c = canvas.getSaveCount();
			canvas.save();
			// Drawn through the image matrix so overlay pixels line up with the image pixels on
			// screen.
			canvas.drawBitmap(overlayBitmap, getImageMatrix(), null);
			canvas.restoreToCount(c);
		}
		// One alpha for every shape, taken from the latest addShape or setalpha call.
		drawPaint.setAlpha(alpha);
		drawPaint.setAntiAlias(true);
		// ADD blending sums source and destination channels and clamps them, so overlapping shapes
		// brighten toward white instead of covering each other.
		drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

		int index, bitmapIndex, rotation, size;

		// undo removes the shapes added by the last recorded entry
		if (actionMode == 1 && undoTypes.size() != 0) {
			// undoCounts and undoTypes always grow and shrink together, so this last index is
			// valid for both.
			index = undoCounts.size() - 1;
			switch (undoTypes.get(index)) {
			case 0:
				size = circlePoints.size();
				if (size != 0) {
					// Removes from the end downward, which keeps lower indexes valid and the five
					// lists aligned. With 5 circles and a count of 2, indexes 4 and 3 go and 0–2
					// remain.
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						circlePoints.remove(i);
						circleIndexes.remove(i);
						circleColors.remove(i);
						circleRotations.remove(i);
						circleSizes.remove(i);
					}
				}

				break;
			case 1:
				size = flowerPoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						flowerPoints.remove(i);
						flowerIndexes.remove(i);
						flowerColors.remove(i);
						flowerRotations.remove(i);
						flowerSizes.remove(i);
					}
				}
				break;
			case 2:
				size = heartPoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						heartPoints.remove(i);
						heartIndexes.remove(i);
						heartColors.remove(i);
						heartRotations.remove(i);
						heartSizes.remove(i);
					}
				}
				break;
			case 3:
				size = trianglePoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						trianglePoints.remove(i);
						triangleIndexes.remove(i);
						triangleColors.remove(i);
						triangleRotations.remove(i);
						triangleSizes.remove(i);
					}
				}
				break;
			case 4:
				size = butterflyPoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						butterflyPoints.remove(i);
						butterflyIndexes.remove(i);
						butterflyColors.remove(i);
						butterflyRotations.remove(i);
						butterflySizes.remove(i);
					}
				}
				break;
			case 5:
				size = bigFlowerPoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						bigFlowerPoints.remove(i);
						bigFlowerIndexes.remove(i);
						bigFlowerColors.remove(i);
						bigFlowerRotations.remove(i);
						bigFlowerSizes.remove(i);
					}
				}
				break;
			case 6:
				size = snowPoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						snowPoints.remove(i);
						snowIndexes.remove(i);
						snowColors.remove(i);
						snowRotations.remove(i);
						snowSizes.remove(i);
					}
				}
				break;
			case 7:
				size = circleTrianglePoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						circleTrianglePoints.remove(i);
						circleTriangleIndexes.remove(i);
						circleTriangleColors.remove(i);
						circleTriangleRotations.remove(i);
						circleTriangleSizes.remove(i);
					}
				}
				break;
			case 8:
				size = flowerSnowPoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						flowerSnowPoints.remove(i);
						flowerSnowIndexes.remove(i);
						flowerSnowColors.remove(i);
						flowerSnowRotations.remove(i);
						flowerSnowSizes.remove(i);
					}
				}
				break;
			case 9:
				size = heartButterflyPoints.size();
				if (size != 0) {
					for (int i = size - 1; i >= size - undoCounts.get(index); i--) {
						heartButterflyPoints.remove(i);
						heartButterflyIndexes.remove(i);
						heartButterflyColors.remove(i);
						heartButterflyRotations.remove(i);
						heartButterflySizes.remove(i);
					}
				}
				break;
			}
			// The entry is dropped even when its type's lists were already empty, so each undo
			// request uses up exactly one entry.
			undoCounts.remove(index);
			undoTypes.remove(index);
			actionMode = 0;
		} else if (actionMode == -1) {
			// Unlike undo, mode -1 is not reset here, so every redraw clears again until the mode
			// is changed.
			clearAll();
		}

		if (circlePoints.size() != 0 || flowerPoints.size() != 0
				|| heartPoints.size() != 0 || trianglePoints.size() != 0
				|| butterflyPoints.size() != 0 || bigFlowerPoints.size() != 0
				|| snowPoints.size() != 0 || circleTrianglePoints.size() != 0
				|| flowerSnowPoints.size() != 0
				|| heartButterflyPoints.size() != 0) {
			// Types are drawn in the fixed order 0 to 9, and each type in insertion order. Each
			// shape is tinted, scaled to a square, rotated and then drawn with its enlarged
			// bitmap's top-left at the stored point.
			for (index = 0; index < circlePoints.size(); index++) {
				bitmapIndex = circleIndexes.get(index);
				rotation = circleRotations.get(index);
				Bitmap circleTmp = circleBitmaps[bitmapIndex];
				circleTmp = tintBitmap(circleTmp, colors[circleColors.get(index)]);
				circleTmp = scaleBitmap(circleTmp, circleSizes.get(index),
						circleSizes.get(index));
				circleTmp = rotateBitmap(circleTmp, rotation);
				canvas.drawBitmap(circleTmp, circlePoints.get(index).x,
						circlePoints.get(index).y, drawPaint);
			}

			// Same pipeline as circles, using the flower lists and arrays.
			for (index = 0; index < flowerPoints.size(); index++) {
				bitmapIndex = flowerIndexes.get(index);
				rotation = flowerRotations.get(index);
				Bitmap flowerTmp = flowerBitmaps[bitmapIndex];
				flowerTmp = tintBitmap(flowerTmp, colors[flowerColors.get(index)]);
				flowerTmp = scaleBitmap(flowerTmp, flowerSizes.get(index),
						flowerSizes.get(index));
				flowerTmp = rotateBitmap(flowerTmp, rotation);
				canvas.drawBitmap(flowerTmp, flowerPoints.get(index).x,
						flowerPoints.get(index).y, drawPaint);
			}

			for (index = 0; index < heartPoints.size(); index++) {
				bitmapIndex = heartIndexes.get(index);
				rotation = heartRotations.get(index);
				Bitmap heartTmp = heartBitmaps[bitmapIndex];
				heartTmp = tintBitmap(heartTmp, colors[heartColors.get(index)]);
				heartTmp = scaleBitmap(heartTmp, heartSizes.get(index),
						heartSizes.get(index));
				heartTmp = rotateBitmap(heartTmp, rotation);
				canvas.drawBitmap(heartTmp, heartPoints.get(index).x,
						heartPoints.get(index).y, drawPaint);
			}

			for (index = 0; index < trianglePoints.size(); index++) {
				bitmapIndex = triangleIndexes.get(index);
				rotation = triangleRotations.get(index);
				Bitmap triangleTmp = triangleBitmaps[bitmapIndex];
				triangleTmp = tintBitmap(triangleTmp,
						colors[triangleColors.get(index)]);
				triangleTmp = scaleBitmap(triangleTmp, triangleSizes.get(index),
						triangleSizes.get(index));
				triangleTmp = rotateBitmap(triangleTmp, rotation);
				canvas.drawBitmap(triangleTmp, trianglePoints.get(index).x,
						trianglePoints.get(index).y, drawPaint);
			}
			for (index = 0; index < butterflyPoints.size(); index++) {
				bitmapIndex = butterflyIndexes.get(index);
				rotation = butterflyRotations.get(index);
				Bitmap butterflyTmp = butterflyBitmaps[bitmapIndex];
				butterflyTmp = tintBitmap(butterflyTmp,
						colors[butterflyColors.get(index)]);
				butterflyTmp = scaleBitmap(butterflyTmp,
						butterflySizes.get(index), butterflySizes.get(index));
				butterflyTmp = rotateBitmap(butterflyTmp, rotation);
				canvas.drawBitmap(butterflyTmp, butterflyPoints.get(index).x,
						butterflyPoints.get(index).y, drawPaint);
			}

			for (index = 0; index < bigFlowerPoints.size(); index++) {
				bitmapIndex = bigFlowerIndexes.get(index);
				rotation = bigFlowerRotations.get(index);
				Bitmap bigFlowerTmp = bigFlowerBitmaps[bitmapIndex];
				bigFlowerTmp = tintBitmap(bigFlowerTmp,
						colors[bigFlowerColors.get(index)]);
				bigFlowerTmp = scaleBitmap(bigFlowerTmp,
						bigFlowerSizes.get(index), bigFlowerSizes.get(index));
				bigFlowerTmp = rotateBitmap(bigFlowerTmp, rotation);
				canvas.drawBitmap(bigFlowerTmp, bigFlowerPoints.get(index).x,
						bigFlowerPoints.get(index).y, drawPaint);
			}

			for (index = 0; index < snowPoints.size(); index++) {
				bitmapIndex = snowIndexes.get(index);
				rotation = snowRotations.get(index);
				Bitmap snowTmp = snowBitmaps[bitmapIndex];
				snowTmp = tintBitmap(snowTmp, colors[snowColors.get(index)]);
				snowTmp = scaleBitmap(snowTmp, snowSizes.get(index),
						snowSizes.get(index));
				snowTmp = rotateBitmap(snowTmp, rotation);
				canvas.drawBitmap(snowTmp, snowPoints.get(index).x,
						snowPoints.get(index).y, drawPaint);
			}

			// Variant indexes here run 0–3 across the circle and triangle images.
			for (index = 0; index < circleTrianglePoints.size(); index++) {
				bitmapIndex = circleTriangleIndexes.get(index);
				rotation = circleTriangleRotations.get(index);
				Bitmap circleTriangleTmp = circleTriangleBitmaps[bitmapIndex];
				circleTriangleTmp = tintBitmap(circleTriangleTmp,
						colors[circleTriangleColors.get(index)]);
				circleTriangleTmp = scaleBitmap(circleTriangleTmp,
						circleTriangleSizes.get(index),
						circleTriangleSizes.get(index));
				circleTriangleTmp = rotateBitmap(circleTriangleTmp, rotation);
				canvas.drawBitmap(circleTriangleTmp,
						circleTrianglePoints.get(index).x,
						circleTrianglePoints.get(index).y, drawPaint);
			}

			// Variant indexes here run 0–5 across the flower, big flower and snow images.
			for (index = 0; index < flowerSnowPoints.size(); index++) {
				bitmapIndex = flowerSnowIndexes.get(index);
				rotation = flowerSnowRotations.get(index);
				Bitmap flowerSnowTmp = flowerSnowBitmaps[bitmapIndex];
				flowerSnowTmp = tintBitmap(flowerSnowTmp,
						colors[flowerSnowColors.get(index)]);
				flowerSnowTmp = scaleBitmap(flowerSnowTmp,
						flowerSnowSizes.get(index), flowerSnowSizes.get(index));
				flowerSnowTmp = rotateBitmap(flowerSnowTmp, rotation);
				canvas.drawBitmap(flowerSnowTmp, flowerSnowPoints.get(index).x,
						flowerSnowPoints.get(index).y, drawPaint);
			}

			// Last type drawn, so these shapes are composited over all earlier ones.
			for (index = 0; index < heartButterflyPoints.size(); index++) {
				bitmapIndex = heartButterflyIndexes.get(index);
				rotation = heartButterflyRotations.get(index);
				Bitmap heartButterflyTmp = heartButterflyBitmaps[bitmapIndex];
				heartButterflyTmp = tintBitmap(heartButterflyTmp,
						colors[heartButterflyColors.get(index)]);
				heartButterflyTmp = scaleBitmap(heartButterflyTmp,
						heartButterflySizes.get(index),
						heartButterflySizes.get(index));
				heartButterflyTmp = rotateBitmap(heartButterflyTmp, rotation);
				canvas.drawBitmap(heartButterflyTmp,
						heartButterflyPoints.get(index).x,
						heartButterflyPoints.get(index).y, drawPaint);
			}
		}

	}

	/**
	 * In DRAW mode a single-pointer event is always consumed, including actions with no case here.
	 * Multi-pointer events in DRAW mode return false, and IMAGE mode hands every event to the
	 * superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawMode == DrawMode.DRAW) {
			if (event.getPointerCount() == 1) {
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each handled action schedules a redraw, so any new path state is drawn on
					// the next frame.
					touchDown(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touchMove(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					resetPath();
					invalidate();
					break;
				}

				return true;
			}
		} else if (drawMode == DrawMode.IMAGE) {
			return super.onTouchEvent(event);
		}

		return false;
	}

	/**
	 * Recomputes the overlay matrix only on a real change. Before an image is loaded there is no
	 * overlay, and onImageChanged sets the matrix once it makes one.
	 */
	public void setDrawMode(DrawMode mode) {
		if (mode != drawMode) {
			drawMode = mode;
			// Switching to IMAGE leaves the last DRAW matrix on the overlay canvas, because
			// updateMatrix does nothing in that mode.
			updateMatrix();
		}
	}

	/**
	 * A null listener turns off the callback, since touchDown checks for null.
	 */
	public void setOnDrawStartListener(OnDrawStartListener listener) {
		drawStartListener = listener;
	}

	/**
	 * Copies the argument's settings into the existing paint object, so references from getPaint
	 * stay valid and later changes to the argument do not carry over.
	 */
	public void setPaint(Paint paint) {
		this.paint.set(paint);
	}

	/**
	 * Changes the alpha of every stored shape on the next draw, not just newly added ones.
	 */
	public void setalpha(int alpha) {
		this.alpha = alpha;
		invalidate();
	}
}
