/*
 * Holds the process-wide context, a handler and a three-thread scheduled executor, set by init and
 * read through static getters by the account engine; until init runs, the getters return null and
 * isTop fails.
 */
package com.syvaria.account.service.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SyvariaUCHelper {

    private static Context mContext;
    private static ScheduledThreadPoolExecutor mExecutor;
    private static Handler mMainHandler;

    public static void init(Context context) {
        // Handler() binds to the calling thread's Looper, so init must run on a thread that has
        // one.
        mMainHandler = new Handler();
        mContext = context;
        mExecutor = new ScheduledThreadPoolExecutor(3, new ThreadFactory() {
            // incrementAndGet starts at 1025, so threads are named core-executor-1025,
            // core-executor-1026 and so on.
            final AtomicInteger idMaker = new AtomicInteger(1024);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "core-executor-" + idMaker.incrementAndGet());
            }
        });

    }

    public static Handler getMainHandler() {
        return mMainHandler;
    }

    public static Context getContext() {
        return mContext;
    }

    public static ScheduledThreadPoolExecutor getExecutor() {
        return mExecutor;
    }

    /**
     * Compares this package with the top activity's package in the most recent running task; an
     * empty task list gives false.
     */
    public static boolean isTop() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list.size() > 0) {
            String packageName = getContext().getPackageName();
            String topActivityPackageName = list.get(0).topActivity.getPackageName();
            if (packageName.equals(topActivityPackageName)) {
                return true;
            }
        }
        return false;
    }
}
