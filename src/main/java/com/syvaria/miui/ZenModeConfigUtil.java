/*
 * Reads do-not-disturb style settings. Three getters pass through to the MIUI intercept utility
 * and turn any exception into false or 0. Two checks read Settings values directly, and the
 * quiet-mode check prefers the global zen_mode, falling back to a MIUI system setting.
 */
package com.syvaria.miui;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.syvaria.common.util.ReflectUtil;
import com.syvaria.container.miui.MiuiIntercepter;

public final class ZenModeConfigUtil {
	protected static final String TAG = ZenModeConfigUtil.class.getSimpleName();
	private static final String CALL_ACT_OF_REPEATED = "call_act_of_repeated";
	public static final String QUIET_MODE_ENABLE = "quiet_mode_enable";
	private static final int DISABLE = 0;
	private static final int ENABLE = 1;

	public static boolean getZenModeConfigAllwCalls(Context cnt) {
		boolean ret = false;
		try {
			 ret = MiuiIntercepter.getInstance(cnt).getMiuiInterceptUtil().getZenModeConfigAllwCalls();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean getZenModeConfigAllowMessages(Context cnt) {
		boolean ret = false;
		try {
			 ret = MiuiIntercepter.getInstance(cnt).getMiuiInterceptUtil().getZenModeConfigAllowMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static int getZenModeConfigAllwFrom(Context cnt) {
		int ret = 0;
		try {
			 ret =  MiuiIntercepter.getInstance(cnt).getMiuiInterceptUtil().getZenModeConfigAllwFrom();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static boolean isRepeatedCallActionEnable(Context context) {
		// True only when call_act_of_repeated is exactly 1; a missing setting reads as 0.
		return Settings.System.getInt(context.getContentResolver(), CALL_ACT_OF_REPEATED, DISABLE) == ENABLE;
	}
	
	/**
	 * 判断是否设置静音模式：优先读取系统 zen_mode，取不到时读取 MIUI 静音模式设置
	 */
	public static boolean isQuietModeEnable(Context context) {
		Integer ret = null;
		try {
			// Settings.Global.getInt is called reflectively with -1 as the default, so -1 stands
			// for an unset zen_mode and null for a failed call.
			ret = (Integer) ReflectUtil.invokeStaticMethod(
					"android.provider.Settings$Global", "getInt", new Object[] { context.getContentResolver(), "zen_mode", -1 },
					new Class[] { ContentResolver.class, String.class, int.class });
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any set zen_mode other than 1 counts as off: a value of 2 gives false without looking at
		// quiet_mode_enable.
		return ((ret == null) || (ret == -1)) ? (Settings.System.getInt(context.getContentResolver(), QUIET_MODE_ENABLE, DISABLE) == ENABLE) : ret == 1;
	}

	
}
