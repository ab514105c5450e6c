package com.syvaria.common.util;

import android.graphics.Bitmap;

public class ImageUtil {
    /**
     * The largest scale (at most 1) at which w x h fits within maxW x maxH; a limit of 0 or less
     * leaves that side free.
     */
    public static float calcShrinkScale(int w, int h, int maxW, int maxH) {
        float scale = 1f;
        if (maxW > 0 && w > maxW) {
            scale = Math.min(scale, (float) maxW / w);
        }
        if (maxH > 0 && h > maxH) {
            scale = Math.min(scale, (float) maxH / h);
        }
        return scale;
    }

    /**
     * Returns the same bitmap for a scale of 1.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, float scale) {
        if (scale == 1f) {
            return bitmap;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
