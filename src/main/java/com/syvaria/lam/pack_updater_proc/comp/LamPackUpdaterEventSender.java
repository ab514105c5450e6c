/*
 * Bridges the pack updater to the main service. init registers a watcher with LamPackUpdater, and
 * when that watcher hears that downloaded packs are ready, it posts a Runnable on the background
 * handler that starts the main service with the matching action.
 */
package com.syvaria.lam.pack_updater_proc.comp;

import android.content.Intent;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.model.LamConst;

public class LamPackUpdaterEventSender {
	private static LamPackUpdaterEventSender msInstance = null;

	public static LamPackUpdaterEventSender getInstance(){
		if(msInstance == null){
			synchronized(LamPackUpdaterEventSender.class){
				if(msInstance == null){
					msInstance = new LamPackUpdaterEventSender();
				}
			}
		}
		return msInstance;
	}

	private LamPackUpdaterEventSender(){
		
	}

	public void init(){
		LamPackUpdater packUpdater = LamPackUpdater.getInstance();
		packUpdater.addWatcher(new XILamPackUpdaterWatcher());
	}

	private class XILamPackUpdaterWatcher implements LamPackUpdater.ILamPackUpdaterWatcher{

		@Override
		public void onDlPacksReady() {
			doSendEventToMain(LamConst.INTERNAL_WORK_ACTION_ON_DL_PACKS_READY);
		}

	}

	/**
	 * The service start runs on the thread of LamEnv.bkgndHandler, not the caller's. The explicit
	 * component intent carries only the action string.
	 */
	private void doSendEventToMain(final String action){
	    LamEnv.bkgndHandler.post(new Runnable(){
	    	public void run(){
                Intent intent = new Intent();
                intent.setClassName(LamEnv.appContext, LamConst.MAIN_SERVICE_CLASSNAME);
                intent.setAction(action);
		        LamEnv.appContext.startService(intent);
	    	}
	    });
	}
}
