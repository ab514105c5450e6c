package com.syvaria.common.foundation.tts.snda.tts.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Tells which version of an app is installed. */
public class InstallManager {
    private final Context mContext;

    public InstallManager(Context context) {
        mContext = context;
    }

    /**
     * The installed version code of pkg, or 0 when it is not installed; with enabledOnly a disabled
     * app counts as not installed.
     */
    public int getInstalledVersion(String pkg, boolean enabledOnly) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(pkg, 0);
            if (enabledOnly && !info.applicationInfo.enabled) {
                return 0;
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
