package com.syvaria.home.foundation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.syvaria.home.BuildInfo;

/**
 * Runs before each load of the desktop and fits the app filter to the device: home apps (other
 * launchers and this one) get no tile, and with the white list on, this app's own screens are
 * always let through.
 */
public class LauncherEnvChecker {

	public static void checkEnvAndFilterApp(Context context) {
		AppManager appManager = AppManager.getInstance();
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(home, 0)) {
			appManager.insertAppToBlackList(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		if (BuildInfo.ENABLE_WHITE_LIST) {
			Intent launcher = new Intent(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			launcher.setPackage(context.getPackageName());
			for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(launcher, 0)) {
				appManager.insertWhiteApp(ri.activityInfo.packageName, ri.activityInfo.name);
			}
		}
	}
}
