/*
 * Started service for the main process that runs Lam initialisation and reacts to internal work
 * requests. Each start runs phase 1 at once, then queues the action handling to run after phase 2
 * on the background handler. The startup action only triggers initialisation. A downloaded-packs
 * action applies the new packs if the pack manager accepts them. A push message naming new packs
 * starts the updater when its global version is missing or is newer than the current one.
 */
package com.syvaria.lam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.comp.LamPackManager;
import com.syvaria.lam.comp.LamPackUpdaterProxy;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamProcess;
import com.syvaria.lam.model.LamTool;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;

import org.json.JSONObject;

public class LamMainService extends Service {
	
	private static JLogger logger = JLogger.getLogger("LamWorkService");
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		LamEnv.tryInitPhase1(this, LamProcess.MAIN);
		LamEnv.tryInitPhase2Async(new Runnable() { // will be called in background thread
			@Override
			public void run() {
				// START_STICKY lets the system recreate the service with a null intent, so a null
				// intent here only causes initialisation.
				if (intent != null) {
					String action = intent.getAction();
					if (LamConst.LAM_APP_SERVICE_ACTION_STARTUP_LAM.equals(action)) {
						// do nothing. just trigger Lam init
					} else if (LamConst.INTERNAL_WORK_ACTION_ON_DL_PACKS_READY.equals(action)) {
						procOnDlPacksReady();
					} else if (LamConst.INTERNAL_WORK_ACTION_ON_RECV_PUSH_MSG.equals(action)) {
						String pushMsg = intent.getStringExtra(LamConst.INTERNAL_WORK_EXTRA_PUSH_MSG);
						procOnRecvPushMsg(pushMsg);
					}
				}
			}
		
		}, LamEnv.bkgndHandler);
		

		return Service.START_STICKY;
	}
	
	
	private void procOnDlPacksReady() {
		LamPackManager packManager = LamPackManager.getInstance();
		// New packs are applied only when acceptNewPacks returns true. Otherwise nothing changes.
		if (packManager.acceptNewPacks()) {
			packManager.applyNewPacks();
		}
	}
	
	private void procOnRecvPushMsg(String pushMsg) {
		
		try {
			
			// Null or malformed JSON and a missing "cmd" key all throw. They end up in
			// the catch below, so the message is dropped.
			JSONObject json = new JSONObject(pushMsg);
			
			/**
			 * cmd
			 */
			String cmd = json.getString("cmd");
			
			if (LamConst.PUSHJSON_CMD_HAS_NEW_PACKS.equals(cmd)) {
				
				String newGplVer = json.optString(LamConst.PUSHJSON_EXTRA_NEW_GPL_VERSION);
				logger.info("push: has new packs: " + newGplVer);
				
				/**
				 * 统计, 收到推送
				 */
				EventReporter.getInstance().writeEvent("push_has_new_packs", newGplVer, null);
				
				// A push without a version still starts an update. A push with a version continues
				// only when compareVersion against the current version is above zero, and any
				// result of zero or below returns here.
				if (TextUtils.isEmpty(newGplVer)) {
					/**
					 * 虽说缺失了全局版本, 但是我们总不能放弃更新吧?
					 * 当前版本开始更新即可
					 */
				} else {
					LamPackManager packManager = LamPackManager.getInstance();
					String curGplVer = packManager.getCurGplVer();
					if (LamTool.compareVersion(newGplVer, curGplVer) <= 0) {
						/**
						 * 竟然不是新的!?
						 * pass
						 */
						return;
					}
				}
				
				/**
				 * 否则, 就让更新器启动更新吧~
				 */
				LamPackUpdaterProxy.getInstance().touch();
				
			}
						
		} catch (Exception e) {
			logger.error("proc on recv push msg exception: ", e);
		}
		
	}

}
