/*
 * Turns a light app record into a launcher shortcut whose intent is filled in by the LAM helper to
 * open the app's url, and also offers building that intent on its own.
 */
package com.syvaria.home.foundation.lightapp;

import android.content.Context;
import android.content.Intent;

import com.syvaria.common.util.BitmapUtil;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.lam.caller_assist.LamAppHelper;

public class LightAppHelper {
	/**
	 * Exceptions are printed and swallowed; the result is null only when the failure comes before
	 * the shortcut is constructed, otherwise a partly filled shortcut is returned.
	 */
	public static LauncherShortcutInfo convertToShortcut(Context context,
			LightApp lamInfo) {
		LauncherShortcutInfo shortcutInfo = null;
		try {
			Intent intent = new Intent();
			LamAppHelper.decorateOpenAppActivityIntent(context, intent,
					lamInfo.appUrl);

			shortcutInfo = new LauncherShortcutInfo();
			shortcutInfo.container = -100L;
			shortcutInfo.title = lamInfo.appLabel;
			shortcutInfo.icon = BitmapUtil
					.getBitmapByLocalPath(lamInfo.iconFilePath);
			shortcutInfo.intent = intent;
			shortcutInfo.strIntent = intent == null ? "" : intent.toUri(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shortcutInfo;
	}

	public static Intent decorateOpenAppActivityIntent(Context context,
			String appUrl) {
		Intent intent = new Intent();
		LamAppHelper.decorateOpenAppActivityIntent(context, intent, appUrl);
		return intent;
	}

}
