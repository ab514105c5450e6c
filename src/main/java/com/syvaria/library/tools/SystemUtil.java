package com.syvaria.library.tools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.syvaria.common.util.StringUtil;

/** Device and app identities sent with requests (headers jj_mid and jj_aid). */
public class SystemUtil {

    /** A stable sign of this device: MD5 of its Android id, maker and model. */
    public static String getDeviceSign(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return StringUtil.MD5(StringUtil.getSafeString(androidId) + "|" + Build.MANUFACTURER + "|" + Build.MODEL);
    }

    /** The id of this app: its package name. */
    public static String getGeneralAppId(Context context) {
        return context.getPackageName();
    }
}
