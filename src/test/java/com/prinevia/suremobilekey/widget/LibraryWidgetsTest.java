/*
 * Checks two custom views under Robolectric with native graphics. The first is a layout whose
 * measured height follows its measured width. The second is a signature view that caches a bitmap
 * sized to its largest layout, paints touch strokes into it, clears it back to white and exports
 * it as a PNG. The signature tests feed synthetic touches through the touch helper, then read
 * pixels back from the cache or from the decoded file.
 */
package com.prinevia.suremobilekey.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class LibraryWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ratioRelativeLayoutIsAsTallAsItIsWide() {
        RatioRelativeLayout layout = new RatioRelativeLayout(context);
        // The width is exactly 300 and the height at most 100, yet the assertions expect a height
        // of 300, so the width wins over the AT_MOST bound.
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals(300, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
    }

    /**
     * Builds an event at (x, y) with zero down and event times and no meta state, and calls
     * onTouchEvent directly, so no touch dispatch is involved. The event is recycled afterwards.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void signatureViewDrawsStrokesAndSavesASmallPng() throws Exception {
        SignatureView11 view = new SignatureView11(context);
        view.layout(0, 0, 400, 300);
        assertEquals(400, view.getCachedBitmap().getWidth());
        assertEquals(300, view.getCachedBitmap().getHeight());
        // A smaller size keeps the larger cache.
        view.layout(0, 0, 100, 100);
        assertEquals(400, view.getCachedBitmap().getWidth());

        // The stroke runs along y = 150 from x = 50 to x = 250, so pixel (100, 150) lies on it and
        // reads black until clear() repaints it white.
        touch(view, MotionEvent.ACTION_DOWN, 50, 150);
        touch(view, MotionEvent.ACTION_MOVE, 150, 150);
        touch(view, MotionEvent.ACTION_MOVE, 250, 150);
        touch(view, MotionEvent.ACTION_UP, 250, 150);
        assertEquals(Color.BLACK, view.getCachedBitmap().getPixel(100, 150));
        view.clear();
        assertEquals(Color.WHITE, view.getCachedBitmap().getPixel(100, 150));

        // Noise makes a PNG far above 10 KB, so the export scales it down until it fits.
        Bitmap cache = view.getCachedBitmap();
        int[] pixels = new int[400 * 300];
        // The fixed seed 7 gives the same black and white pattern on every run, so the file size
        // the assertion checks is repeatable.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextBoolean() ? Color.BLACK : Color.WHITE;
        }
        cache.setPixels(pixels, 0, 400, 0, 0, 400, 300);
        File file = new File(context.getCacheDir(), "signature.png");
        view.saveBitmap(file.getPath());
        assertTrue(file.length() < 10 * 1024);
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(saved.getWidth() < 400);
        // The delta of 4 lets rounding in the scaled size pass while the 4:3 shape is kept. For
        // example, 200 x 150 gives 600 on both sides.
        assertEquals(saved.getWidth() * 3, saved.getHeight() * 4, 4);
    }

    @Test
    public void signatureViewSavesOnAWhiteBackground() throws Exception {
        SignatureView11 view = new SignatureView11(context);
        view.layout(0, 0, 400, 300);
        touch(view, MotionEvent.ACTION_DOWN, 50, 150);
        touch(view, MotionEvent.ACTION_MOVE, 150, 150);
        touch(view, MotionEvent.ACTION_UP, 150, 150);
        File file = new File(context.getCacheDir(), "white.png");
        view.saveBitmap(file.getPath());
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The bottom-middle pixel is away from the stroke at y = 150, so reading white there shows
        // that the file has a white background rather than an empty one.
        assertEquals(Color.WHITE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() - 1));
    }
}
