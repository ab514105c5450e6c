/*
 * Reads device and app facts from a Context. Screen metrics are cached in static fields after the
 * first read, and dp/pixel conversion builds on the cached density. Build and package info,
 * vibration, status-bar height and activity lookup are also here. Failures are mostly swallowed in
 * favour of fallbacks such as "unknown", 0 or false.
 */
package com.syvaria.common.v3.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class SystemUtil {
    /**
     * -1 means not yet read. A positive value, once stored, is never refreshed, so a later
     * rotation still returns the first width and height. A zero metric is not cached and is read
     * again on each call.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    private static float screenDensity = -1;
    private static int screenDensityDpi = -1;

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getScreenWidth(Context context) {
        if (screenWidth > 0) {
            return screenWidth;
        }
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        return screenWidth;
    }

    public static int getScreenHeight(Context context) {
        if (screenHeight > 0) {
            return screenHeight;
        }
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        return screenHeight;
    }

    public static float getScreenDensity(Context context) {
        if (screenDensity > 0) {
            return screenDensity;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenDensity = displayMetrics.density;
        return screenDensity;
    }

    public static int getScreenDensityDpi(Context context) {
        if (screenDensityDpi > 0) {
            return screenDensityDpi;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenDensityDpi = displayMetrics.densityDpi;
        return screenDensityDpi;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density 2.75
     * gives 27.5 + 0.5, which is 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = getScreenDensity(context);
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Plain division with no rounding: 28 px at density 2.75 gives about 10.18.
     */
    public static float px2dip(Context context, int px) {
        final float scale = getScreenDensity(context);
        return px / scale;
    }

    public static int getInputHeight() {
        return 400;
    }

    /**
     * A repeat index of -1 plays the pattern once. Any exception, including a missing vibrator
     * service, is ignored.
     */
    public static void vibrator(Context context, long[] pattern) {
        try {
            Vibrator vibratorService = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibratorService.vibrate(pattern, -1);

        } catch (Exception e) {
        }
    }

    public static String getPackageName(Context context) {
        String p = "unknown";
        try {
            p = context.getPackageName();
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * "unknown" is returned only when the lookup throws; otherwise versionName is returned as
     * read.
     */
    public static String getVersionName(Context context) {
        String versionName = "unknown";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static String getSDK() {
        return Build.VERSION.SDK;
    }

    public static String getProduct() {
        return Build.MODEL;
    }

    /**
     * Same reflection as UiUtil.getStatusBarHeight, but getDimensionPixelOffset truncates instead
     * of rounding. So the two can differ by one pixel for fractional sizes.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelOffset(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * getActivityInfo throws when the component is not found; that exception and any other turn
     * into false.
     */
    public static boolean isExistActivity(Context context, String packageName, String className) {
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
            return info != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
