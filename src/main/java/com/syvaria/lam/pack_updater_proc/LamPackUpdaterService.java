package com.syvaria.lam.pack_updater_proc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamProcess;
import com.syvaria.lam.pack_updater_proc.comp.LamPackUpdater;

/**
 * The pack updater's service, in its own process: starting it brings up the updater (its timer
 * starts with the init); TOUCH makes it check for new packs at once.
 */
public class LamPackUpdaterService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		LamEnv.tryInitPhase1(this, LamProcess.PACK_UPDATER);
		LamEnv.tryInitPhase2Async(new Runnable() {
			@Override
			public void run() {
				if (intent != null && LamConst.INTERNAL_PACK_UPDATER_ACTION_TOUCH.equals(intent.getAction())) {
					LamPackUpdater.getInstance().touch();
				}
			}
		}, LamEnv.bkgndHandler);
		return START_STICKY;
	}
}
