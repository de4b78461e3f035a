/*
 * Simpler signature pad that draws black strokes onto a white off-screen bitmap, with no eraser or
 * cropping. Down, move and up build a Path, up commits it to cacheCanvas, and onDraw shows the
 * bitmap plus the live path, as in SignatureView. saveBitmap() encodes the bitmap as a PNG,
 * scaling it down until the encoded size drops below the limit, and then writes it to a file.
 */
package com.prinevia.suremobilekey.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignatureView11 extends View {

	private Paint paint;

	private Bitmap cachedBitmap;

	private Canvas cacheCanvas;

	private Path path;

	private float cur_x;

	private float cur_y;

	public SignatureView11(Context context) {
		super(context);
		this.init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(15.0f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.BLACK);

		this.path = new Path();

		this.cachedBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		this.cacheCanvas = new Canvas(cachedBitmap);
		this.cacheCanvas.drawColor(Color.WHITE);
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

		// The bitmap grows only, as in SignatureView, but the new area is filled white before old
		// content is copied, so every pixel outside the strokes is opaque white.
		Bitmap newBmp = Bitmap.createBitmap(bw >= w ? bw : w, bh >= h ? bh : h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(newBmp);
		canvas.drawColor(Color.WHITE);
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
		canvas.drawPath(this.path, this.paint);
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
			this.cacheCanvas.drawPath(this.path, this.paint);
			this.path.reset();
			break;
		}
		this.invalidate();
		return true;
	}

	private void touchMove(final MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float dx = Math.abs(x - this.cur_x);
		float dy = Math.abs(y - this.cur_y);
		// Uses the same 3 px jitter filter and midpoint smoothing as SignatureView.
		if (dx >= 3 || dy >= 3) {
			float cx = (x + this.cur_x) / 2;
			float cy = (y + this.cur_y) / 2;
			this.path.quadTo(this.cur_x, this.cur_y, cx, cy);
			this.cur_x = x;
			this.cur_y = y;
		}
	}

	/**
	 * Fills the bitmap white, then puts the pen back to black, the colour that init sets.
	 */
	public void clear() {
		if (null != this.cacheCanvas) {
			paint.setColor(Color.WHITE);
			this.cacheCanvas.drawPaint(paint);
			paint.setColor(Color.BLACK);
			this.cacheCanvas.drawColor(Color.WHITE);
			this.invalidate();
		}
	}

	public void saveBitmap(String path) throws IOException {
		Bitmap bitmap = this.cachedBitmap;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect; only reducing the pixel size
		// makes the output smaller.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bytes = baos.toByteArray();
		float ratio = 1.0f;
		// shrink the image step by step until the PNG is under 10 KB
		while (bytes.length / 1024f >= 10) {
			baos.reset();
			Matrix matrix = new Matrix();
			// Each pass rescales the original cachedBitmap, not the previous result: 800x400
			// becomes 720x360 at 0.9, then 648x324 at 0.81.
			ratio = ratio * 0.9f;
			matrix.setScale(ratio, ratio);
			bitmap = Bitmap.createBitmap(this.cachedBitmap, 0, 0, this.cachedBitmap.getWidth(), this.cachedBitmap.getHeight(), matrix, true);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bytes = baos.toByteArray();
		}
		if (bytes != null) {
			File file = new File(path);
			// The file is created if it is missing, and its contents are then replaced by the PNG
			// bytes.
			if (!file.exists())
				file.createNewFile();
			try (OutputStream outStream = new FileOutputStream(file)) {
				outStream.write(bytes);
			}
		}
	}

	/**
	 * Returns the live bitmap, which later strokes and clear() change.
	 */
	public Bitmap getCachedBitmap() {
		return cachedBitmap;
	}

}
