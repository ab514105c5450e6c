/*
 * Application subclass that sets up process-wide state and the main-thread and worker-thread
 * runners other code uses. attachBaseContext first works out whether this is the main process by
 * comparing the package name with the process name. onCreate then uses that result to decide
 * whether to start the launcher parts. Worker tasks are kept in a map by the caller's Runnable so
 * they can be cancelled by that same object.
 */
package com.syvaria.home;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;

import com.syvaria.common.AppEnv;
import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.container.miui.MiuiIntercepter;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.foundation.PrepareTool;
import com.syvaria.home.foundation.ProcessManager;
import com.syvaria.home.launcher.services.LauncherService;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;
import com.syvaria.phone.FreeCallManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SyvariaApplication extends Application {
	
	private static final JLogger logger = JLogger.getLogger("SyvariaApplication");


	private long mMainThreadId;
	private ScheduledThreadPoolExecutor mWorkThreads;
	/**
	 * Maps the caller's Runnable to the future of the wrapper actually scheduled, because the pool
	 * only knows the wrapper. If one Runnable is scheduled twice, only the second future is kept,
	 * and the first wrapper to run removes the key.
	 */
	private final Map<Runnable, ScheduledFuture<?>> mDelayedTasks =
			Collections.synchronizedMap(new HashMap<Runnable, ScheduledFuture<?>>());
	private Handler mMainHandler;
	/**
	 * Stays false when the process name cannot be found, because equals with null is false.
	 */
	private boolean isMainProcess = false;
    private boolean isRtl = false;
	
    private static SyvariaApplication sInstance = null;
    
    public static SyvariaApplication getInstance() {
        return sInstance;
    };
    
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		final String curProcessName = getCurProcessName();
		String packageName = base.getPackageName();
		isMainProcess = packageName.equals(curProcessName);
		
		ProcessManager.prepare(base);
		ProcessManager.getInstance().onPluginAppAttachBaseContext();
		MiuiIntercepter.prepare(base);
		PrepareTool.initOem(base);
		FreeCallManager.init(base);

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		init();		
		final int pid = android.os.Process.myPid();
		final String procName = getCurProcessName();
		logger.warn("onCreate oemType=" + Plaforms.getCurPlatformType() + " process=" + procName + " pid=" + pid);
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale may have changed, so RTL is worked out again and TTS is stopped and prepared
        // again.
        initLayoutDirection();
		TTSManager.unprepare();
		TTSManager.prepare();
		PrepareTool.checkResources(this);
	}

	private void init() {
		// This must come before initLayoutDirection, which reaches the instance through
		// getInstance().
		sInstance = this;
		mMainThreadId = Thread.currentThread().getId();
		mMainHandler = new Handler();
		// Three core threads; because incrementAndGet starts from 1024, the first thread is named
		// worker-1025.
		mWorkThreads = new ScheduledThreadPoolExecutor(3, new ThreadFactory() {
            final AtomicInteger idMaker = new AtomicInteger(1024);
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "worker-" + idMaker.incrementAndGet());
			}});
		
		// The context, handler and executor are made public before the prepare steps below run.
		AppEnv.context = this;
        AppEnv.mainHandler = mMainHandler;
        AppEnv.coreExecutor = mWorkThreads;
        
        initAtOnce();
        initLayoutDirection();
        PrepareTool.prepare(this, isMainProcess);
        // Only the main process starts the launcher service and model and records the start event.
        if(isMainProcess){
            LauncherService.startLauncherMode(this);
            LauncherModel.prepare(this);
            EventReporter.getInstance().writeEvent("client_app_start", null, null);
        }
        ProcessManager.getInstance().onPluginAppCreate();
    }

    private void initLayoutDirection(){
        String LANGUAGE_RTL_AR = "ar";
        String LANGUAGE_RTL_FA = "fa";
        String LANGUAGE_RTL_IW = "iw";
        String language = getResources().getConfiguration().locale.getLanguage();
        // For example, a locale of fa_IR gives language "fa" and turns RTL on; "iw" is the
        // language code Java's Locale reports for Hebrew.
        getInstance().setRtl(LANGUAGE_RTL_AR.equalsIgnoreCase(language) || LANGUAGE_RTL_FA.equalsIgnoreCase(language)  || LANGUAGE_RTL_IW.equalsIgnoreCase(language));
    }
    
    private void initAtOnce() {
        System.loadLibrary("family_jni");
	}
    
	/**
	 * Finds this pid among the running processes and returns null if there is no match or the
	 * lookup throws, for example when the process list is null.
	 */
	private String getCurProcessName() {
        String processName = null;
        try {
            processName = null;
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                    break;
                }
            }
            
        } catch (Exception e) {
            processName = null;
        }
        
        return processName;
    }
	
    /**
     * Returns "" if the package cannot be found.
     */
    public String getVersionName() {
        String versionName = "";
        String pkName = this.getPackageName();
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(pkName, 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
	
	public LauncherModel getLauncherModel() {
		return LauncherModel.getInstance();			
	}
	
	/**
	 * Compares with the id of the thread that ran onCreate, which is the main thread.
	 */
	public boolean isInMainThread() {
		return mMainThreadId == Thread.currentThread().getId();
	}
	
	/**
	 * mMainHandler is created in init, so these methods only work once onCreate has run.
	 */
	public void runOnMainThread(Runnable r) {
		mMainHandler.post(r);
	}
	public void runOnMainThread(Runnable r,long delayms) {
		mMainHandler.postDelayed(r,delayms);
	}
	
	public void removeFromMainThread(Runnable r) {
	    mMainHandler.removeCallbacks(r);
	}
	
	public void runOnWorkThread(Runnable r) {
		runOnWorkThread(r, 0);
	}
	
	public void runOnWorkThread(final Runnable r, int delayMS) {
		// The entry is put before the task can take it out, so none stays behind.
		synchronized (mDelayedTasks) {
			// The map's own lock is the one held here, so the wrapper's remove waits until put has
			// finished, and it clears the entry before running r.
			ScheduledFuture<?> future = mWorkThreads.schedule(new Runnable() {
				@Override
				public void run() {
					mDelayedTasks.remove(r);
					r.run();
				}
			}, delayMS, TimeUnit.MILLISECONDS);
			mDelayedTasks.put(r, future);
		}
	}
	
	public void removeFromWorkThread(Runnable r) {
		ScheduledFuture<?> future = mDelayedTasks.remove(r);
		if (future != null) {
			// With false, a task that has already started is left to finish.
			future.cancel(false);
		}
		mWorkThreads.remove(r);
	}

    public boolean isRtl() {
        return isRtl;
    }

    public void setRtl(boolean isRtl) {
        this.isRtl = isRtl;
    }
    

}
