package com.syvaria.common.util;

import com.syvaria.common.v3.utils.SystemUtil;

/**
 * The older name of the v3 SystemUtil: its static helpers (getSdkVersion, getScreenWidth,
 * getScreenHeight, vibrator) are reached through this class.
 */
public class AndroidSystemUtil extends SystemUtil {
}
