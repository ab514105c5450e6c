package com.syvaria.pushcenter;

import android.app.Application;
import android.content.Context;

import com.syvaria.account.service.helper.SyvariaUCHelper;
import com.syvaria.account.service.manager.SyvariaUCManager;
import com.syvaria.push.MessageCenter;
import com.syvaria.pushcenter.model.PushMsgManager;
import com.syvaria.pushcenter.monitor.PushServiceStateMonitor;

/**
 * The push center's start in the process ":pushcenter", where ProcessManager creates it: it
 * prepares the account client (for the open id) and the push client, activates push for the
 * subscribers found, and starts the online-state monitor. Both methods are public, since
 * ProcessManager calls them by reflection.
 */
public class PushCenterApplication extends Application {

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		AppEnv.context = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SyvariaUCHelper.init(this);
		SyvariaUCManager.getInstance().init(getPackageName(), null, 1);
		MessageCenter.prepare(this);
		// A new process has no push client running yet, so activation is forced.
		PushMsgManager.getInstance().scanAndActivate(true);
		PushServiceStateMonitor.startMonitor();
	}
}
