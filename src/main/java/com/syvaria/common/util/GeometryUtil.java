/*
 * Straight-line distance and midpoint of two points given as separate coordinates.
 */
package com.syvaria.common.util;

import android.graphics.PointF;

public class GeometryUtil {
    public static float getDistance(float x1, float y1, float x2, float y2) {
        // hypot avoids overflow when squaring large differences.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static PointF getMiddlePoint(float x1, float y1, float x2, float y2) {
        return new PointF((x1 + x2) / 2, (y1 + y2) / 2);
    }
}
