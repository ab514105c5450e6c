/*
 * Drives a separately installed TTS service through a bound remote interface and broadcasts. init
 * registers two receivers and binds the service, and onServiceConnected stores the binder,
 * activates it on a background executor and marks the provider ready. speak sends a TtsTask tagged
 * with CALLER, and status broadcasts on the CALLER action are turned by mBR into listener
 * callbacks. A disconnect, a speak with no binder, or a fresh install of the service package each
 * lead to remount, which tears down and rebuilds everything on the core executor.
 */
package com.syvaria.common.foundation.tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.syvaria.common.AppEnv;
import com.syvaria.common.foundation.tts.snda.tts.service.ITtsService;
import com.syvaria.common.foundation.tts.snda.tts.service.SndaTts;
import com.syvaria.common.foundation.tts.snda.tts.service.TtsTask;
import com.syvaria.common.foundation.tts.snda.tts.utility.InstallManager;
import com.syvaria.library.tools.PlatformProxy;

public class SndaTTSProvider extends BaseTTSProvider {
	
	private static final String TAG = "SndaTTSProvider";
	private static final String TTSSERVICE = "com.snda.tts.service";
	private static final String TTSSERVICE_BINDNAME = "com.snda.tts.service.TtsService";
	private static final String CALLER = "Syvaria.Family";
	private Object binderLocker = new Object();
	private ITtsService mServiceBinder = null;
	private Context mContext;
	private InstallManager mManager;
	private boolean ttsBound = false;
	private boolean receiverBound = false;
	/**
	 * Counts reconnect attempts after disconnects; it is reset to 0 on each connection, and no
	 * more attempts are scheduled once it reaches 3.
	 */
	private int tryCount = 0;
	/**
	 * Starts the service first when its package is installed, then shutdown() unregisters
	 * receivers and unbinds, so init() begins again from an unregistered, unbound state.
	 */
	private Runnable remountTask = new Runnable() {
		
		@Override
		public void run() {
			Log.d(TAG, "remount!");
			if (checkTtsValid()) {
				Intent intent = new Intent(TTSSERVICE_BINDNAME);
				PlatformProxy.startService(mContext, intent);
			}
			shutdown();
			init();
		}
	};

	SndaTTSProvider(Context context) {
		this.mContext = context;
		this.mManager = new InstallManager(mContext);
		this.providerType = TTSProviderType.TingTing;
		init();
	}

	private void init() {
		bindReceiver();
		bindService();
	}

	private void bindReceiver() {
		// mBR hears the CALLER action, whose "type" extra carries speech status, plus the engine's
		// init success and failure actions; mPnReceiver hears package installs through the
		// "package" data scheme.
		IntentFilter intentFilter = new IntentFilter(CALLER);
		intentFilter.addAction(SndaTts.STATUS_INIT_SUCCEEDED);
		intentFilter.addAction(SndaTts.STATUS_INIT_FAILED);
		this.mContext.registerReceiver(mBR, intentFilter);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		this.mContext.registerReceiver(mPnReceiver, filter);
		receiverBound = true;
	}

	private void bindService() {
		// ttsBound stays true from the bind request until unbindService, so repeated calls before
		// the connection arrives issue only one bind.
		if (mServiceBinder == null && !ttsBound) {
			Log.d(TAG, "bind begin");
			PlatformProxy.bindService(this.mContext, new Intent(TTSSERVICE_BINDNAME),
					this.mConnection, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "bind end");
			ttsBound = true;
		}
	}

	private void unbindReceiver() {
		if (receiverBound) {
			this.mContext.unregisterReceiver(mBR);
			this.mContext.unregisterReceiver(mPnReceiver);
			receiverBound = false;
		}
	}	
	
	private void unbindService() {
		if (this.mServiceBinder != null) {
			synchronized (binderLocker) {
				this.mContext.unbindService(mConnection);
				this.mServiceBinder = null;
				ttsBound = false;
				// Clearing inited makes TTSManager.speak0 remount before it starts the next task.
				inited = false;				
			}
		}
	}

	@Override
	public boolean speak(String content) {
		Log.d(TAG, "mServiceBinder=" + this.mServiceBinder + " content=" + content);
		boolean result = false;
		// With no binder the call only schedules a remount and returns false; the text is not kept
		// for later.
		if (this.mServiceBinder != null) {
			result = speak0(content);
		} else {
			remount();
		} 
		return result;
	}

	private boolean speak0(String content) {
		boolean result = true;
		TtsTask ttsTask = new TtsTask();
		ttsTask.boolField1 = true;
		ttsTask.boolField3 = true;
		ttsTask.boolField4 = true;
		ttsTask.longField2 = 1L;
		ttsTask.caller = CALLER;
		ttsTask.content = content;
		ttsTask.intField5 = 1;
		try {
			int ret0 = this.mServiceBinder.method9();
			int ret = this.mServiceBinder.speak(ttsTask);
			Log.d(TAG, "speak result=" + ret + " res=" + ret0);
			// Both -1 and -2 broadcast action.snda_tts.conn_failed, and any negative reply or any
			// exception from either remote call makes the result false.
			if (ret == -1) {
				Intent i = new Intent("action.snda_tts.conn_failed");
				this.mContext.sendBroadcast(i);
			} else if (ret == -2) {
				Intent i = new Intent("action.snda_tts.conn_failed");
				this.mContext.sendBroadcast(i);
			} 
			
			if (ret < 0) {
				result = false;
			}
		} catch (Exception e) {
			Log.d(TAG, "speak error=" + e);
			result = false;
		}
		return result;		
	}

	@Override
	public boolean stop() {
		boolean result = false;
		if (this.mServiceBinder != null) {
			try {
				// Stops only this caller's speech; a non-negative reply counts as success, and a
				// RemoteException leaves false.
				int ret = this.mServiceBinder.stopCaller(CALLER);
				result = ret >= 0;
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.d(TAG, "stop error=" + e);
			}
		}
		return result;
	}

	@Override
	public boolean shutdown() {
		// Receivers are unregistered even when no binder is held, and false is returned on every
		// path.
		unbindReceiver();
		ITtsService binder = this.mServiceBinder;
		if (binder != null) {
			try {
				binder.stopCaller(CALLER);
				binder.stopCallerAll(CALLER);
				unbindService();
				inited = false;
			} catch (RemoteException e) {
				Log.d(TAG, "shutdonw error=" + e);
			}
		}
		return false;
	}

	@Override
	public boolean checkTtsValid() {
		// Valid only when the service package is installed with a version above 0.
		int curVersion = this.mManager.getInstalledVersion(TTSSERVICE, false);
		return curVersion > 0;
	}
	
	@Override
	public void remount() {
		// Removing a still-queued remountTask before executing it keeps back-to-back triggers from
		// queuing it more than once.
		AppEnv.coreExecutor.remove(remountTask);
		AppEnv.coreExecutor.execute(remountTask);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			Log.d(TAG, "onserviceConnected!");
			// A connection resets the retry budget that onServiceDisconnected spends.
			tryCount = 0;
			synchronized (binderLocker) {
				mServiceBinder = ITtsService.Stub.asInterface(service);
			}
			Log.d(TAG, "onserviceConnected 111!");
			
			try {
				// activate is a remote call, so it runs on the core executor and rechecks the
				// binder, which a disconnect may have cleared. setInited runs right after posting,
				// before activation finishes.
				AppEnv.coreExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							ITtsService binder = mServiceBinder;
							if (binder == null) {
								return;
							}
							binder.activate();
							Log.d(TAG, "tts activate completed!");
						} catch (RemoteException e) {
							e.printStackTrace();
							Log.d(TAG, "onServiceConnected error=" + e);
						}						
					}
				});

				setInited();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "onServiceConnected error=" + e);
			}
			Log.d(TAG, "bind service");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (binderLocker) {
				mServiceBinder = null;
			}
			Log.d(TAG, "unbind service tryCount=" + tryCount);
			// Up to three remounts run 200 ms after a disconnect; later disconnects only clear the
			// binder until a new connection resets tryCount.
			if (tryCount < 3) {
				AppEnv.mainHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						remount();
					}
				}, 200);
				tryCount++;
			}
			
		}
	};
	
	private BroadcastReceiver mBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			Log.d(TAG, "on Reciver intent.getAction()="
					+ intent.getAction());
			// A finish status maps to onCompleted and a manual stop to onFailed(600002); begin and
			// phone stops are ignored.
			if (intent.getAction().equals(CALLER)) {
				Bundle extras = intent.getExtras();
				String type = extras.getString("type");
				Log.d(TAG, "type=" + type);
				if (type.equals(SndaTts.STATUS_SPEAK_BEGIN)) {
				} else if (type.equals(SndaTts.STATUS_SPEAK_FINISH)) {
					if (listener != null) {
						listener.onCompleted();
					}
				} else if (type.equals(SndaTts.STATUS_STOPPED_MANUALLY)) {
					if (listener != null) {
						listener.onFailed(600002);
					}
				} else if (type.equals(SndaTts.STATUS_STOPPED_BY_PHONE)) {
				}
			} else if (intent.getAction().equals(
					SndaTts.STATUS_INIT_SUCCEEDED)) {
				// The engine has finished initializing, and if no binder is held yet, ttsBound is
				// cleared so bindService issues a fresh bind.
				if (mServiceBinder == null) {
					ttsBound = false;
					bindService();
				}
			} else if (intent.getAction().equals(
					SndaTts.STATUS_INIT_FAILED)) {
				// Init failure is reported to the listener as 600001.
				if (listener != null) {
					listener.onFailed(600001);
				}
			}
		}
	};

	private BroadcastReceiver mPnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				Uri data = intent.getData();
				String pn = data.getSchemeSpecificPart();
				// Only an install of the TTS service package triggers a remount, so a newly
				// installed engine gets bound.
				if (TTSSERVICE.equals(pn)) {
					remount();
				}
			}
		}
	};
}
