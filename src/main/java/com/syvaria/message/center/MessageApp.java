/*
 * Bootstraps the message center's shared services when the base context is attached, then starts
 * the logging and event-reporting library in onCreate. It provides a three-thread scheduled
 * executor for background work and forwards task-stack calls to the static TaskCacheMgr. After
 * each add it notifies the registered callback. Adding, popping and package-wide removal are
 * synchronized on this instance, but removing one task by title is not, so that call can overlap
 * them.
 */
package com.syvaria.message.center;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.global.tts.TTSManager;
import com.syvaria.library.SyvariaLibrary;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;
import com.syvaria.library.tools.PlatformProxy;
import com.syvaria.library.tools.UrlUtil;
import com.syvaria.message.cache.TaskCacheMgr;
import com.syvaria.message.center.db.MsgDbBiz;
import com.syvaria.message.center.util.AppUtil;
import com.syvaria.message.model.MessageCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageApp extends Application implements IApplication {
    /**
     * Passed to EventReporter.createInstance as the report version.
     */
    private static final String REPORT_VERSION = "1.5";    
    private ScheduledThreadPoolExecutor mExecutorPool;
    /**
     * Holds a single listener. A later registerCallback replaces it, and null turns notifications
     * off.
     */
    private MessageCallback mCallback;
    
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        
        // Recorded first so the package name is set before any prepare call below runs.
        BuildInfo.APP_PACKAGE_NAME = base.getPackageName();
        
        // Set before the prepare calls so that they, and components started later, can reach the
        // app through AppEnv.
        AppEnv.app = AppEnv.a = AppEnv.instance = this;
        
        MsgDbBiz.prepare();
        TTSManager.prepare(this);
        AppUtil.prepare(this);
        MessageCenterUtil.prepare(this);
        
        // The service's onCreate runs on the main thread after this method returns, so the
        // executor below exists before its observer posts work.
        startDaemonService(this);
        
        OemManager.prepare(this);
        
        // Three core threads. Names start at workThread_1025 because incrementAndGet runs before
        // the first use.
        mExecutorPool = new ScheduledThreadPoolExecutor(3, new ThreadFactory() {
            final AtomicInteger atomicInteger = new AtomicInteger(1024);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "workThread_"
                        + atomicInteger.incrementAndGet());
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prepareSyvariaLib(this);
    }

    private void prepareSyvariaLib(Context context) {
        SyvariaLibrary.initialize(context);
        JLogger.initialize(context, "Syvaria_MessageCenter");
        JLogger.debugAllowDumpAllToFile(true, true);
        String eventReportUrl = context.getString(R.string.event_report_url);
        // Every event report URL carries the OEM type as a query parameter.
        eventReportUrl = UrlUtil.jointUrlParams(eventReportUrl,
                new String[] { "oemtype=" + OemManager.getInstance().getOemType() });
        // The reporter pulls runtime pairs through this callback rather than receiving them once,
        // so buildRuntimeInfo is called on demand.
        EventReporter.createInstance(context, null, eventReportUrl,
                REPORT_VERSION, new EventReporter.IReportCallback() {

                    @Override
                    public List<Pair<String, String>> getRuntimeInfos() {
                        return buildRuntimeInfo();
                    }
                }, EventReporter.EventReportPolicy.REPORT_HEADERS_WHEN_NON_WIFI);
    }

    /**
     * Builds a new list on each call with the single pair oem_type mapped to the OEM key. The
     * report URL carries the OEM type instead.
     */
    private static List<Pair<String, String>> buildRuntimeInfo() {
        List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();

        ret.add(Pair.create("oem_type", OemManager.getInstance().getOemKey()));
        return ret;
    }
    
    private void startDaemonService(Context context) {
        Intent intent = new Intent(DaemonService.DAEMON_SERVICE_ACTION);
        PlatformProxy.startService(context, intent);
    }    
    
    @Override
    public void runOnWorkThread(Runnable command) {
        // mExecutorPool is created in attachBaseContext, so these work-thread calls depend on that
        // having run.
        mExecutorPool.execute(command);
    }

    @Override
    public void runOnWorkThread(Runnable command, long delayTime) {
        // The delay is in milliseconds, so a delayTime of 2000 runs the command after about two
        // seconds.
        mExecutorPool.schedule(command, delayTime, TimeUnit.MILLISECONDS);
    }        

    @Override
    public void registerCallback(MessageCallback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized void addTask(String pkgName, String uuidTitle, Uri uri) {
        // Uses the same key form as TaskCacheMgr.removeTaskBy(pkgName, uuidTitle): "a" and "b"
        // give "a_b", so both locate the same entry. pkgName still goes along so the cache can
        // pick the priority or ordinary stack.
        String uuidKey = pkgName + "_" + uuidTitle;
        if (!TextUtils.isEmpty(uuidKey)) {
            TaskCacheMgr.addTask(pkgName, uuidKey, uri);
            
            if (null != mCallback) {
                // The callback receives the current top, which can be an older priority task
                // rather than the one just added.
                mCallback.onChanged(TaskCacheMgr.getTopTask());
            }
        }        
    }

    @Override
    public void removeTaskBy(String pkgName, String uuidTitle) {
        TaskCacheMgr.removeTaskBy(pkgName, uuidTitle);
    }

    @Override
    public synchronized Uri getNewTask(String pkgName) {
        // Drops the top task and returns the Uri of the task below it, reading priority tasks
        // first.
        return TaskCacheMgr.getNewTask(pkgName);
    }

    @Override
    public synchronized Uri removeTaskBy(String pkgName) {
        // Removes every key that starts with pkgName, so "com.a" also clears "com.ab_..." entries,
        // and returns the new top Uri or null.
        return TaskCacheMgr.removeTaskBy(pkgName);
    }    
}
