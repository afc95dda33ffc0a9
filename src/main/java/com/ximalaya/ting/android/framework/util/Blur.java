/*
 * Shrinks the source to a quarter of each side, blurs that copy with a horizontal and then a
 * vertical sliding average, and can shift each colour channel, clamped to 0 to 255. The first
 * boxBlur pass reads pixels and writes tmp; the second reads tmp and writes back into pixels.
 */
package com.ximalaya.ting.android.framework.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur on a downscaled copy, with a brightness shift applied to every channel.
 */
public class Blur {
    private static final int SCALE = 4;

    /**
     * @param radius    blur radius in pixels of the source
     * @param lightness added to each colour channel (negative darkens)
     * @return a new, smaller bitmap; the source is left untouched
     */
    public static Bitmap fastBlur(Context context, Bitmap src, int radius, int lightness) {
        if (src == null) {
            return null;
        }
        int w = Math.max(1, src.getWidth() / SCALE);
        int h = Math.max(1, src.getHeight() / SCALE);
        Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, true);
        // The pixels are rewritten in place, so a copy is made whenever the scaled bitmap is the
        // source itself, immutable or not ARGB_8888; the scaled bitmap is then recycled, but the
        // source never is.
        if (bitmap == src || !bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (bitmap != src) {
                bitmap.recycle();
            }
            bitmap = copy;
        }
        // The radius shrinks with the image: radius 20 on a 400x300 source works on 100x75 with r
        // 5, an 11-pixel window; any radius under 8 becomes 1.
        int r = Math.max(1, radius / SCALE);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, r, true);
        boxBlur(tmp, pixels, w, h, r, false);
        if (lightness != 0) {
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                // Alpha is kept; with lightness 200 a red of 128 would be 328 and is clamped to
                // 255.
                pixels[i] = (p & 0xff000000)
                        | (clamp(((p >> 16) & 0xff) + lightness) << 16)
                        | (clamp(((p >> 8) & 0xff) + lightness) << 8)
                        | clamp((p & 0xff) + lightness);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One pass of a sliding-window average along rows (horizontal) or columns. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            // Positions before the start repeat the edge pixel, so with r 1 the first window sums
            // pixel 0 twice and pixel 1 once.
            for (int i = -r; i <= r; i++) {
                int p = in[index(line, Math.min(Math.max(i, 0), len - 1), w, horizontal)];
                a += (p >>> 24); red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            int div = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                out[index(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // After writing position i the window slides one step: it drops the pixel at i-r
                // and adds the one at i+r+1, both clamped to the line's ends.
                int pOut = in[index(line, Math.max(i - r, 0), w, horizontal)];
                int pIn = in[index(line, Math.min(i + r + 1, len - 1), w, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
