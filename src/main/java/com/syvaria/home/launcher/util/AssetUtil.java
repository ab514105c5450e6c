package com.syvaria.home.launcher.util;

import android.content.Context;

import com.syvaria.webengine.utils.FileUtil;

/**
 * Reads a file of the app's assets as text.
 */
public class AssetUtil {

    /** Returns null when the asset is missing or can't be read. */
    public static String readAssetToString(Context context, String assetName) {
        try {
            return FileUtil.readToString(context.getAssets().open(assetName));
        } catch (Exception e) {
            return null;
        }
    }
}
