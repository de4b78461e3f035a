/*
 * Signature pad that collects finger strokes into an off-screen bitmap and can trim that bitmap to
 * the drawn area. Touch down starts a Path, move extends it with smoothed curves, and up paints it
 * onto cacheCanvas with the pen or eraser paint that mode selects, then empties the path. onDraw
 * shows the stored bitmap plus the unfinished path, so a stroke appears before it is committed.
 * crop() scans the bitmap for ink, stores padded bounds in the offset fields, and returns the
 * cut-out or null.
 */
package com.prinevia.suremobilekey.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

	public static final int COLOR_BLACK = Color.BLACK;

	public static final int COLOR_RED = Color.RED;

	public static final int COLOR_GREEN = Color.GREEN;

	public static final int COLOR_BLUE = Color.BLUE;

	public static final int COLOR_GRAY = Color.GRAY;

	public static final float THICK_1 = 8.0f;

	public static final float THICK_2 = 10.0f;

	public static final float THICK_3 = 15.0f;

	public static final float THICK_4 = 20.0f;

	public static final float THICK_5 = 25.0f;

	public static final int MODE_PENCIL = 0;

	public static final int MODE_ERASER = 1;

	public static final int PADDING = 5;

	/**
	 * Uses the CLEAR transfer mode, so its strokes turn covered pixels transparent instead of
	 * adding colour.
	 */
	private Paint eraserPaint;
	
	/**
	 * Holds MODE_PENCIL or MODE_ERASER; any other value means the current path is neither shown
	 * nor committed.
	 */
	private int mode;

	private Paint paint;

	private Bitmap cachedBitmap;

	private Canvas cacheCanvas;

	private Path path;

	private float cur_x;

	private float cur_y;

	/**
	 * Padded ink bounds from the most recent crop(); because these are fields, a scan that finds
	 * no ink keeps the earlier value (0 before the first call).
	 */
	private int offsetLeft;

	private int offsetRight;

	private int offsetBottom;

	private int offsetTop;

	public SignatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public SignatureView(Context context) {
		super(context);
		this.init();
	}

	private void init() {
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		mode = MODE_PENCIL;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(20.0f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(COLOR_BLACK);

		eraserPaint = new Paint();
		eraserPaint.setAlpha(0);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserPaint.setAntiAlias(true);
		eraserPaint.setDither(true);
		eraserPaint.setStyle(Paint.Style.STROKE);
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setStrokeWidth(50);
		eraserPaint.setMaskFilter(null);

		this.path = new Path();

		// A 10x10 placeholder keeps the bitmap and its canvas non-null until onSizeChanged
		// supplies the real size.
		this.cachedBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		this.cacheCanvas = new Canvas(cachedBitmap);
		this.cacheCanvas.drawColor(Color.TRANSPARENT);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int bw = 0;
		int bh = 0;
		if (this.cachedBitmap != null) {
			bw = this.cachedBitmap.getWidth();
		}
		if (this.cachedBitmap != null) {
			bh = this.cachedBitmap.getHeight();
		}
		if (bw >= w && bh >= h) {
			return;
		}

		Bitmap newBmp = Bitmap.createBitmap(bw >= w ? bw : w, bh >= h ? bh : h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(newBmp);
		if (this.cachedBitmap != null) {
			canvas.drawBitmap(this.cachedBitmap, 0, 0, null);
		}
		this.cachedBitmap = newBmp;
		this.cacheCanvas = canvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(this.cachedBitmap, 0, 0, null);
		if (mode == MODE_PENCIL) {
			canvas.drawPath(this.path, this.paint);
		} else if (mode == MODE_ERASER) {
			canvas.drawPath(this.path, this.eraserPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.cur_x = x;
			this.cur_y = y;
			this.path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			this.touchMove(event);
			break;
		case MotionEvent.ACTION_UP:
			// Committing to the cache makes the stroke permanent; the reset stops onDraw from
			// drawing it a second time.
			if (mode == MODE_PENCIL) {
				this.cacheCanvas.drawPath(this.path, this.paint);
			} else if (mode == MODE_ERASER) {
				this.cacheCanvas.drawPath(this.path, this.eraserPaint);
			}
			this.path.reset();
			break;
		}
		this.invalidate();
		return true;
	}

	private void touchMove(final MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Moves under 3 px on both axes are skipped. Each accepted point becomes a control point
		// and the curve ends at the midpoint: cur (10,10) and event (16,12) give end (13,11), and
		// cur becomes (16,12).
		float dx = Math.abs(x - this.cur_x);
		float dy = Math.abs(y - this.cur_y);
		if (dx >= 3 || dy >= 3) {
			float cx = (x + this.cur_x) / 2;
			float cy = (y + this.cur_y) / 2;
			this.path.quadTo(this.cur_x, this.cur_y, cx, cy);
			this.cur_x = x;
			this.cur_y = y;
		}
	}

	public void setPenColor(int color) {
		this.paint.setColor(color);
	}

	public void setPenThick(float width) {
		this.paint.setStrokeWidth(width);
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}

	/**
	 * Wipes the stored bitmap to transparent; a stroke still in progress stays in path.
	 */
	public void clear() {
		if (null != this.cacheCanvas) {
			this.cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			this.invalidate();
		}
	}

	/**
	 * Four scans each start at one edge and stop at the first pixel that is not exactly
	 * TRANSPARENT or WHITE, so partly transparent anti-aliased pixels count as ink.
	 */
	public Bitmap crop() {
		int h = this.cachedBitmap.getHeight();
		int w = this.cachedBitmap.getWidth();
		int top = 0;
		int left = 0;
		int right = 0;
		int bottom = 0;

		EX_FOR: for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int pixel = cachedBitmap.getPixel(x, y);
				if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
					continue;
				}
				offsetTop = y;
				break EX_FOR;
			}
		}

		EX_FOR: for (int y = h - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				int pixel = cachedBitmap.getPixel(x, y);
				if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
					continue;
				}
				offsetBottom = y;
				break EX_FOR;
			}
		}

		EX_FOR: for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int pixel = cachedBitmap.getPixel(x, y);
				if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
					continue;
				}
				offsetLeft = x;
				break EX_FOR;
			}
		}

		EX_FOR: for (int x = w - 1; x >= 0; x--) {
			for (int y = 0; y < h; y++) {
				int pixel = cachedBitmap.getPixel(x, y);
				if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
					continue;
				}
				offsetRight = x;
				break EX_FOR;
			}
		}

		// Adds 5 px on each side, clamped to the bitmap: with w 800, a right edge of 797 is left
		// unchanged, while 90 becomes 95.
		offsetLeft = offsetLeft < PADDING ? 0 : offsetLeft - PADDING;
		offsetRight = offsetRight <= w - PADDING ? offsetRight + PADDING : offsetRight;
		offsetTop = offsetTop >= PADDING ? offsetTop - PADDING : 0;
		offsetBottom = offsetBottom <= h - PADDING ? offsetBottom + PADDING : offsetBottom;

		left = offsetLeft;
		right = offsetRight;
		top = offsetTop;
		bottom = offsetBottom;

		int width = right - left;
		int height = bottom - top;
		// Ink from x 40 to 90 pads to 35..95, a width of 60, so null is returned.
		if (width < 100 || height < 50) {
			return null;
		}

		Bitmap cropBmp = Bitmap.createBitmap(this.cachedBitmap, left, top, width, height, null, false);
		return cropBmp;
	}

	/**
	 * Returns the live bitmap rather than a copy, so later strokes keep changing it.
	 */
	public Bitmap getCachedBitmap() {
		return cachedBitmap;
	}

	public int getOffsetBottom() {
		return offsetBottom;
	}

	public int getOffsetLeft() {
		return offsetLeft;
	}

	public int getOffsetRight() {
		return offsetRight;
	}

	public int getOffsetTop() {
		return offsetTop;
	}

}
