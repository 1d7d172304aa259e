/*
 * Text drawing for the native side. A white anti-aliased sans-serif Paint is built from size,
 * weight and slant, then one line is drawn into a new bitmap of the requested size, stretched
 * horizontally by scaleX.
 */
package org.galmeza.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Renders a single line of text into an alpha-only bitmap using Android Paint.
 */
public final class TextRaster {
    private TextRaster() {}

    /**
     * A positive pixels value sets the line height (bottom minus top), a negative one sets the
     * plain text size, and zero means 16. If a size of 20 gave metrics spanning 25, the size would
     * become 16.
     */
    static Paint paint(int pixels, int weight, int slant) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setHinting(Paint.HINTING_ON);
        // Weights of 700 and above are bold, and any nonzero slant is italic.
        paint.setTypeface(Typeface.create("sans-serif",
            (weight >= 700 ? Typeface.BOLD : Typeface.NORMAL) |
            (slant != 0 ? Typeface.ITALIC : Typeface.NORMAL)));
        paint.setColor(0xFFFFFFFF);
        if (pixels == 0) pixels = 16;
        int size = Math.max(1, Math.min(512, Math.abs(pixels)));
        paint.setTextSize(size);
        if (pixels > 0) {
            Paint.FontMetrics f = paint.getFontMetrics();
            paint.setTextSize(pixels * paint.getTextSize() / (f.bottom - f.top));
        }
        return paint;
    }

    public static Bitmap render(String text, int pixels, int weight, int slant,
        float scaleX, float left, float baseline, int width, int height) {
        // Returns null for null text, zero, negative or NaN scaleX, and sizes outside the limits.
        if (text == null || !(scaleX > 0) || width <= 0 || height <= 0
            || width > 8192 || height > 2048) {
            return null;
        }
        Paint paint = paint(pixels, weight, slant);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float unscaled = paint.measureText(text);
        // Measured before scaling, then scaled with the size, so the text's top lands near the
        // baseline argument.
        float baselineOffset = -metrics.top;
        // Scaling the size also scales the height. If hinting makes the width deviate,
        // setTextScaleX restores width = unscaled × scaleX: 100 × 1.5 measured as 147 gives a fit
        // of about 1.020.
        paint.setTextSize(paint.getTextSize() * scaleX);
        float horizontal = paint.measureText(text);
        if (unscaled > 0 && horizontal > 0) {
            float fit = unscaled * scaleX / horizontal;
            if (fit > 0.8f && fit < 1.25f) paint.setTextScaleX(fit);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        // The baseline is rounded to a whole pixel row.
        new Canvas(bitmap).drawText(text, left,
            Math.round(baseline + baselineOffset * scaleX), paint);
        return bitmap;
    }
}
