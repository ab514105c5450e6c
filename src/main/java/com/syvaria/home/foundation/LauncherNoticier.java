package com.syvaria.home.foundation;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.home.BuildInfo;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.launcher.LauncherConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the notifications each app has showing and puts the count on its desktop tiles.
 */
public class LauncherNoticier {

	private static final Object sInstanceLocker = new Object();
	private static LauncherNoticier sInstance = null;

	public static LauncherNoticier getInstance(Context context) {
		synchronized (sInstanceLocker) {
			if (sInstance == null) {
				sInstance = new LauncherNoticier();
			}
			return sInstance;
		}
	}

	private final Map<String, Integer> mCounts = new HashMap<String, Integer>();

	/** A package counts when launcher notifications are on and it has a tile on the desktop. */
	public boolean checkValid(String packageName) {
		return !TextUtils.isEmpty(packageName) && BuildInfo.ENABLE_LAUNCHER_NOTIFICATION
				&& LauncherConfig.getInstance().isEnableLauncherNotification()
				&& LauncherModel.getInstance() != null
				&& LauncherModel.getInstance().isAppExistInScreen(packageName);
	}

	public void notifyMsg(String packageName) {
		update(packageName, 1);
	}

	public void cancelMsg(String packageName) {
		update(packageName, -1);
	}

	/** Forgets the count; the model calls it when a tile's count is set to 0. */
	public void clear(String packageName) {
		synchronized (mCounts) {
			mCounts.remove(packageName);
		}
	}

	private void update(String packageName, int delta) {
		int count;
		synchronized (mCounts) {
			Integer old = mCounts.get(packageName);
			count = Math.max(0, (old == null ? 0 : old) + delta);
			mCounts.put(packageName, count);
		}
		for (LauncherAppInfo app : LauncherBiz.getInstance().getAppInfosByPackageName(packageName)) {
			LauncherModel.getInstance().updateAppMessageUnread(packageName, app.getClassName(), count);
		}
	}
}
