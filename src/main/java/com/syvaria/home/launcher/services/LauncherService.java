package com.syvaria.home.launcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.syvaria.home.biz.LauncherModel;

/**
 * Runs while the app is in launcher mode, keeping the home process up. It also takes the unread
 * counts that other parts send with APPLICATION_MESSAGE (extras packagename, classname and a
 * data bundle with unread; an empty package means this app) onto the desktop tiles.
 */
public class LauncherService extends Service {

	public static final String ACTION_APPLICATION_MESSAGE = "com.syvaria.family.action.APPLICATION_MESSAGE";

	public static void startLauncherMode(Context context) {
		context.startService(new Intent(context, LauncherService.class));
	}

	public static void exitLauncherMode(Context context) {
		context.stopService(new Intent(context, LauncherService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_APPLICATION_MESSAGE.equals(intent.getAction())) {
			String packageName = intent.getStringExtra("packagename");
			String className = intent.getStringExtra("classname");
			Bundle data = intent.getBundleExtra("data");
			LauncherModel model = LauncherModel.getInstance();
			if (model != null && data != null && !TextUtils.isEmpty(className)) {
				model.updateAppMessageUnread(TextUtils.isEmpty(packageName) ? getPackageName() : packageName,
						className, data.getInt("unread"));
			}
		}
		return START_STICKY;
	}
}
