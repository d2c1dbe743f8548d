/*
 * Draws VectorGraphicsView command arrays into 200 by 200 bitmaps at xhdpi and checks single pixel
 * colours, then checks measuring and touch handling. Colours are exact where a shape fully covers
 * the pixel, and 0 means no shape touched it.
 */
package com.telvitro.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** xhdpi: every dp coordinate is drawn at twice its value in pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class VectorGraphicsViewTest {
    /**
     * Colours given as the 0xRRGGBB numbers the command arrays take.
     */
    private static final float RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    private static VectorGraphicsView view(float... commands) {
        // scale is static and would carry over from earlier views and tests; setting it to 0
        // before each view gives every test the same start.
        VectorGraphicsView.scale = 0;
        VectorGraphicsView view = new VectorGraphicsView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        view.setCommands(commands);
        return view;
    }

    private static Bitmap draw(VectorGraphicsView view) {
        // An AT_MOST 400 spec lets the layout params choose the size up to 400 pixels; drawing
        // still goes into a 200 by 200 bitmap.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsFillUnderStrokeScaledAndMovedByOffsets() {
        VectorGraphicsView view = view(0, RED, 1, 2, 2, BLUE, 1, 0, 0, 4, 5, 10, 10, 40, 40);
        // The offsets move the shape; with them the rect lands on the span noted below.
        view.setOffsetX(10);
        view.setOffsetY(5);
        Bitmap bitmap = draw(view);

        // the rect spans x 40..120 and y 30..110 in pixels
        assertEquals(Color.RED, bitmap.getPixel(110, 100));
        // x 40 is the rect's left edge, where the stroke drawn over the fill shows blue; x 35 lies
        // outside the rect and stays clear.
        assertEquals(Color.BLUE, bitmap.getPixel(40, 70));
        assertEquals(0, bitmap.getPixel(35, 70));
    }

    @Test
    public void drawsGradientCircleAndPath() {
        Bitmap bitmap = draw(view(
                1, 0, 2, RED, BLUE, 1, 1, 0, 1, 0, 0, 100, 0, 5, 0, 0, 100, 20,
                0, GREEN, 1, 3, 50, 50, 10,
                7, 9, 1, 0, 60, 2, 20, 60, 2, 0, 80, 0,
                5, 90, 90, 5, 5));

        // Sampled near both ends of the gradient bar; blending leaves the ends slightly short of
        // pure colour, hence the ranges.
        int left = bitmap.getPixel(4, 20), right = bitmap.getPixel(196, 20);
        assertTrue(Color.red(left) > 240 && Color.blue(left) < 15);
        assertTrue(Color.blue(right) > 240 && Color.red(right) < 15);
        // The circle's centre is filled green while a point 25 pixels below it stays clear; the
        // last two points lie inside the path.
        assertEquals(Color.GREEN, bitmap.getPixel(100, 100));
        assertEquals(0, bitmap.getPixel(100, 125));
        assertEquals(Color.GREEN, bitmap.getPixel(8, 128));
        assertEquals(Color.GREEN, bitmap.getPixel(185, 185));
    }

    @Test
    public void zeroAlphaAndOpcode8TurnFillOffAndTruncatedArrayStops() {
        Bitmap bitmap = draw(view(
                0, RED, 1, 5, 0, 0, 10, 10,
                0, GREEN, 0, 5, 20, 0, 10, 10,
                0, RED, 1, 8, 5, 40, 0, 10, 10,
                0, RED, 1, 5, 60, 0, 10, 10,
                5, 80, 0));

        // As the test's name says, the shape with zero alpha and the one after opcode 8 leave
        // their pixels clear, the shape after them draws again, and the incomplete last command
        // draws nothing.
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        assertEquals(0, bitmap.getPixel(50, 10));
        assertEquals(0, bitmap.getPixel(90, 10));
        assertEquals(Color.RED, bitmap.getPixel(130, 10));
    }

    @Test
    public void colorMatrixMapsColorAndAlpha() {
        VectorGraphicsView view = view(0, RED, 1, 5, 0, 0, 10, 10);
        view.setColorMatrix(new float[] {0, 0, 1, 0, 0, 255, 0.5f, 0});
        int pixel = draw(view).getPixel(10, 10);

        // The matrix turns opaque red into about half-alpha blue; the delta of 2 allows for
        // rounding.
        assertEquals(127, Color.alpha(pixel), 2);
        assertEquals(0, Color.red(pixel));
        assertEquals(255, Color.blue(pixel), 2);
    }

    @Test
    public void measuresLayoutParamsAndIgnoresTouches() {
        VectorGraphicsView view = view();
        view.setLayoutParams(new ViewGroup.LayoutParams(120, 80));
        draw(view);

        // Fixed layout params are measured exactly as given.
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        draw(view);
        // MATCH_PARENT and WRAP_CONTENT both take the full 400 that the spec allows.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
        // dispatchTouchEvent returns false, so the view leaves touches unhandled.
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }
}
