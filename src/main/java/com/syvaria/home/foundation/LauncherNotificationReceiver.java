/*
 * Passes notification broadcasts to LauncherNoticier to show or clear a package's badge. On the
 * has-notification action it calls notifyMsg, and on the cancel action it calls cancelMsg. Each
 * call goes ahead only after checkValid accepts the package, and any other action is ignored.
 */
package com.syvaria.home.foundation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvaria.library.log.JLogger;

public class LauncherNotificationReceiver extends BroadcastReceiver {

	private static final JLogger logger = JLogger.getLogger("LauncherNotificationReceiver");

	public static final String ACTION_APP_HAS_NOTIFICATION = "com.android.server.NotificationManagerService.action.has_notification";
	public static final String ACTION_APP_CANCEL_NOTIFICATION = "com.android.server.NotificationManagerService.action.cancel_notification";
	public static final String EXTRA_APP_PACKAGE_NAME = "extra_app_package_name";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Logs every action it receives, including the ones that are then ignored.
		logger.warn("onReceive action="+action);
		if(ACTION_APP_HAS_NOTIFICATION.equals(action)){
			// The package name is null if the sender left out the extra, and checkValid decides
			// whether to act on it.
			String pkg = intent.getStringExtra(EXTRA_APP_PACKAGE_NAME);
			if(LauncherNoticier.getInstance(context).checkValid(pkg)){
				LauncherNoticier.getInstance(context).notifyMsg(pkg);
			}
		}else if(ACTION_APP_CANCEL_NOTIFICATION.equals(action)){
			String pkg = intent.getStringExtra(EXTRA_APP_PACKAGE_NAME);
			if(LauncherNoticier.getInstance(context).checkValid(pkg)){
				LauncherNoticier.getInstance(context).cancelMsg(pkg);
			}
		}
	}

}
