/*
 * Reads the running package's version code and name from the package manager and caches each in a
 * static field, so later calls skip the lookup.
 */
package com.syvaria.common.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppUpdaterUtil {

    private static String sVersionName;
    
    private static int sVersionCode = 0;

    // 获取当前版本号
    public static int getVersionCode(Context context) {
        // Zero means not cached, so a package whose version code really is 0 is looked up on every
        // call; a failed lookup also returns 0.
        if (sVersionCode != 0) {
            return sVersionCode;
        }

        try {
            String pkName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().
                getPackageInfo(pkName, 0);
            sVersionCode = pi.versionCode;
            return sVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    // 获取当前版本名称
    public static String getVersionName(Context context) {
        // A null or empty name is never cached, and a failed lookup returns null.
        if (!TextUtils.isEmpty(sVersionName)) {
            return sVersionName;
        }

        try {
            String pkName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().
                getPackageInfo(pkName, 0);
            sVersionName = pi.versionName;
            return sVersionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

}
