package com.syvaria.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Decoders return null for a null or empty source and for data that does not decode.
 */
public class BitmapUtil {
    public static Bitmap getBitmapByLocalPath(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap getBitmapByInputStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        return BitmapFactory.decodeStream(stream);
    }

    public static Bitmap getBitmapByBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * PNG keeps the alpha of icons. With needRecycle the bitmap is recycled after encoding.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Decodes a local file, halving the size until its width is at most maxWidth (0 or less: no
     * limit).
     */
    public static Bitmap getBitmapInLocale(String path, int maxWidth) {
        if (path == null || path.length() == 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0) {
            return null;
        }
        int sample = 1;
        while (maxWidth > 0 && opts.outWidth / sample > maxWidth) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Scales to the given width, keeping the aspect ratio.
     */
    public static Bitmap convertToWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), height, true);
    }

    /**
     * Box blur: each iteration averages every pixel with its neighbours within hRadius across,
     * then within vRadius down. The source bitmap is left unchanged.
     */
    public static Drawable BoxBlurFilter(Bitmap bitmap, float hRadius, float vRadius, int iterations) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < iterations; i++) {
            blur(pixels, tmp, w, h, (int) hRadius);
            blur(tmp, pixels, h, w, (int) vRadius);
        }
        Bitmap out = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(out);
    }

    /**
     * Blurs each row of in (width x height) and writes it transposed into out, so two calls blur
     * both ways and restore the orientation.
     */
    private static void blur(int[] in, int[] out, int width, int height, int radius) {
        int span = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, width)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / span) << 24) | ((r / span) << 16) | ((g / span) << 8) | (b / span);
                int pIn = in[row + clamp(x + radius + 1, width)];
                int pOut = in[row + clamp(x - radius, width)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}
