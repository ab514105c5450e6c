/*
 * When auto-upgrade is enabled and an updater instance exists, prepare creates the instance, whose
 * constructor registers a watcher with AppUpdater. The watcher logs files that are ready and new
 * versions. When launcher notifications are enabled, it also sends an unread value for the
 * settings activity through LauncherUtil.
 */
package com.syvaria.home.foundation;

import android.os.Bundle;

import com.syvaria.common.updater.AppUpdater;
import com.syvaria.common.updater.UpdateVersion;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;

public class UpdaterModel {
	
	private static final Object sInstanceLocker = new Object();
	private static UpdaterModel sInstance = null;
	public static void prepare() {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				sInstance = new UpdaterModel();
			}
		}
	}
	
	private UpdaterModel() {
		// getInstance may return null here, so it is checked before registering; otherwise no
		// watcher is registered.
		if (BuildInfo.ENABLE_AUTO_UPGRADE && AppUpdater.getInstance() != null) {
			AppUpdater.getInstance().registerWatcher(new AppUpdater.IAppUpdaterWatcher() {
				public void onReadyFile(String file) {
					android.util.Log.e("UpdateModel", "onReadyFile version="+AppUpdater.getInstance().getNewVersion()+" file="+file);
					if (BuildInfo.ENABLE_UPGRADE_DIALOG){
					}
				}
				
				public void onNewVersion(UpdateVersion newVersion) {
					android.util.Log.e("UpdateModel", "onNewVersion version="+newVersion);
					if(BuildInfo.ENABLE_UPGRADE_LAUNCHER_NOTIFICATION){
						Bundle data = new Bundle();
						data.putInt("unread", 134217729);
						LauncherUtil.notifyAppMessageService(SyvariaApplication.getInstance(), "", "com.syvaria.home.launcher.SettingsActivity", data);
					}
				}
			});
		}
	}
}
