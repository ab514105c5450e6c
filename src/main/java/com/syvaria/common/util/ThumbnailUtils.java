package com.syvaria.common.util;

import android.graphics.BitmapFactory;

public class ThumbnailUtils {
    /**
     * A power-of-two sample size for the bounds in options: large enough that the decoded image
     * has at most maxNumOfPixels, and, beyond that, as large as keeps its shorter side at least
     * minSideLength. A value of 0 or less drops that rule.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        long w = options.outWidth;
        long h = options.outHeight;
        int size = 1;
        while (maxNumOfPixels > 0 && (w / size) * (h / size) > maxNumOfPixels) {
            size *= 2;
        }
        while (minSideLength > 0 && Math.min(w, h) / (size * 2) >= minSideLength) {
            size *= 2;
        }
        return size;
    }
}
