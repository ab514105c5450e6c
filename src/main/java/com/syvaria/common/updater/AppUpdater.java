/*
 * Runs app update checks and downloads through an engine and passes the results on to listeners
 * and watchers. One instance, built by prepare(), owns a handler thread: manual checks and
 * downloads are posted to it. When automatic checking is on, a check runs one minute after start
 * and again eight hours after each finished check or download. Engine callbacks change shared
 * state under mLocker, then post each notification to the main looper, so listeners and watchers
 * run on the main thread.
 */
package com.syvaria.common.updater;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.syvaria.common.util.FileUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class AppUpdater {
    /**
     * 1 × 60 × 1000 = 60,000 ms before the first automatic check.
     */
    private final static int CHECK_NEW_VERSION_DELAY = 1 * 60 * 1000; // 1min

    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, counted from each engine callback; it fits easily in an
     * int.
     */
    private final static int CHECK_NEW_VERSION_INTERVAL = 8 * 60 * 60 * 1000; // 8hours

    /**
     * Notified on the main thread until unregistered: onNewVersion only after an automatic check
     * with status 0, onReadyFile after a download with status 0 and a non-empty path.
     */
    public interface IAppUpdaterWatcher {
        void onNewVersion(UpdateVersion version);

        void onReadyFile(String newVersionFilePath);
    }

    private static AppUpdater sInstance = null;

    private static final Object sInstanceLocker = new Object();

    /**
     * Preferences are prepared first because the constructor's init() reads them. start() runs
     * whenever the unlocked check saw no instance; if two threads race, both call it, but
     * startCheckNewVersion() drops any pending check before posting, so only one stays queued.
     */
    public static void prepare(Context context, AppUpdateConfig config) {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                AppUpdatePreferences.prepare(context);
                if (sInstance == null) {
                    sInstance = new AppUpdater(context, config);
                }
                sInstance.start();
            }
        }
    }

    /**
     * Clears the automatic flag and drops the pending check but keeps the instance and its thread;
     * since sInstance stays set, a later prepare() neither rebuilds nor restarts it.
     */
    public static void unprepare() {
        if (sInstance != null) {
            synchronized (sInstanceLocker) {
                sInstance.stop();
            }
        }
    }

    public static AppUpdater getInstance() {
        return sInstance;
    }

    private Object mLocker = new Object();

    private AppUpdateConfig mConfig;

    private BaseUpdateEngine mUpdateEngine;

    private Context mContext;

    /**
     * Set by a status-0 check callback or restored in init(); read without locking.
     */
    private UpdateVersion mNewVersion;

    /**
     * Path from this process's last successful download; copyReadyFile() prefers it to the
     * engine's path.
     */
    private String mNewVersionFile;

    private Handler mMainHandler;

    private HandlerThread mWorkThread;

    private Handler mWorkHandler;

    /**
     * Emptied after the next status delivery, whether that check was manual or automatic.
     */
    private CopyOnWriteArrayList<IAppUpdateListener> mUpdateListeners = new CopyOnWriteArrayList<IAppUpdateListener>();

    private CopyOnWriteArrayList<IAppDownloadListener> mDownloadListener = new CopyOnWriteArrayList<IAppDownloadListener>();

    private CopyOnWriteArrayList<IAppUpdaterWatcher> mWatchers = new CopyOnWriteArrayList<IAppUpdaterWatcher>();

    /**
     * Runs on the work thread and first removes any other queued copy of itself so it cannot run
     * twice; the next run is queued by the engine's callback in update() or download(), not here.
     */
    private Runnable CHECK_NEW_VERSION_TASK = new Runnable() {

        @Override
        public void run() {

            synchronized (mWorkHandler) {
                mWorkHandler.removeCallbacks(this);
            }

            update(false);
        }
    };

    /**
     * Only download() reads the status, so a download request made while one runs is dropped.
     * update() sets it only when no download is running.
     */
    private enum Status {
        NORMAIL, UPDATING, UPDATEED, DOWNLOADING
    }

    /**
     * Null until the first update() or download() and written only under mLocker. update() leaves
     * DOWNLOADING in place, its callback resets only UPDATING, and download() refuses to start
     * while DOWNLOADING.
     */
    private Status mStatus;

    /**
     * mContext and mConfig are set before createUpdateEngine() reads them. The engine exists
     * before init() queries it. The thread is started before its looper backs mWorkHandler.
     */
    private AppUpdater(Context context, AppUpdateConfig config) {

        mContext = context;
        mConfig = config;
        mUpdateEngine = createUpdateEngine();

        mMainHandler = new Handler(context.getMainLooper());

        mWorkThread = new HandlerThread("AppUpdater-Thread");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
        init();
    }

    /**
     * Restores a version saved by an earlier check and keeps it only while the engine still calls
     * it newer; otherwise the stored string is blanked.
     */
    private void init() {

        String strVer = AppUpdatePreferences.getInstance().getUpdateVersion();
        if (!TextUtils.isEmpty(strVer)) {
            UpdateVersion version = UpdateVersion.unserialize(strVer);
            if (mUpdateEngine.isNewVersion(version)) {
                mNewVersion = version;
            } else {
                AppUpdatePreferences.getInstance().setUpdateVersion("");
            }
        }
    }

    private BaseUpdateEngine createUpdateEngine() {
        return new UMengUpdateEngine(mContext, mConfig);
    }

    /**
     * Locks mConfig, as stop() and the reschedule in the callbacks do, so the flag test and the
     * scheduling happen as one step.
     */
    private void start() {
        synchronized (mConfig) {
            if (mConfig.isAutoUpdate()) {
                startCheckNewVersion(CHECK_NEW_VERSION_DELAY);
            }
        }
    }

    private void stop() {
        synchronized (mConfig) {
            mConfig.setAutoUpdate(false);
            cancelCheckNewVersion();
        }
    }

    public void registerWatcher(IAppUpdaterWatcher watcher) {
        synchronized (mWatchers) {
            if (!mWatchers.contains(watcher)) {
                mWatchers.add(watcher);
            }
        }
    }

    public void unregisterWatcher(IAppUpdaterWatcher watcher) {
        synchronized (mWatchers) {
            mWatchers.remove(watcher);
        }
    }

    /**
     * 获取最新版本
     * @return
     */
    public UpdateVersion getNewVersion() {
        return mNewVersion;
    }

    public boolean hasNewVersionFileReady() {
        return !TextUtils.isEmpty(mUpdateEngine.getDownloadFile());
    }

    /**
     * 是否存在新版本
     * @return
     */
    public boolean hasNewVersion() {
        // Asks the engine again on each call, so a cached version it no longer calls newer reports
        // false.
        return mNewVersion == null ? false : mUpdateEngine.isNewVersion(mNewVersion);
    }

    /**
     * Uses the file from this process's last download, else the engine's path. Returns false when
     * neither exists, otherwise the result of FileUtil.copyFile().
     */
    public boolean copyReadyFile(String path) {
        boolean result = false;
        String newVersionFile = mNewVersionFile;

        if (TextUtils.isEmpty(mNewVersionFile)) {
            newVersionFile = mUpdateEngine.getDownloadFile();
            if (TextUtils.isEmpty(newVersionFile)) {
                return result;
            }
        }

        result = FileUtil.copyFile(newVersionFile, path, false);

        return result;
    }

    /**
     * Adds the listener once, then queues a manual check. The list is emptied at any status
     * delivery, so an automatic check that finishes first can answer this listener instead.
     */
    public void checkNow(IAppUpdateListener listener) {

        synchronized (mUpdateListeners) {
            if (!mUpdateListeners.contains(listener)) {
                mUpdateListeners.add(listener);
            }
        }

        mWorkHandler.post(new Runnable() {

            @Override
            public void run() {
                update(true);
            }
        });
    }

    /**
     * The listener gets no result after removal; the check itself keeps running.
     */
    public void cancelCheck(IAppUpdateListener listener) {

        synchronized (mUpdateListeners) {
            mUpdateListeners.remove(listener);
        }
    }

    /**
     * A null listener is skipped but the download still starts. If one is already running,
     * download() drops the request, yet the listener added here still gets the running download's
     * events.
     */
    public void downloadNow(IAppDownloadListener listener) {

        synchronized (mDownloadListener) {

            if (listener != null && !mDownloadListener.contains(listener)) {
                mDownloadListener.add(listener);
            }
        }

        mWorkHandler.post(new Runnable() {

            @Override
            public void run() {
                download(true);
            }
        });
    }

    public void cancelDownload(IAppDownloadListener listener) {

        synchronized (mDownloadListener) {
            mDownloadListener.remove(listener);
        }
    }

    /**
     * Removing before posting keeps at most one automatic check queued; the shared lock stops the
     * task and cancelCheckNewVersion() from interleaving with it.
     */
    private void startCheckNewVersion(int delay) {

        synchronized (mWorkHandler) {
            mWorkHandler.removeCallbacks(CHECK_NEW_VERSION_TASK);
            mWorkHandler.postDelayed(CHECK_NEW_VERSION_TASK, delay);
        }
    }

    private void cancelCheckNewVersion() {

        synchronized (mWorkHandler) {
            mWorkHandler.removeCallbacks(CHECK_NEW_VERSION_TASK);
        }
    }

    /**
     * 版本更新
     * @param manually
     * @return
     */
    private boolean update(final boolean manually) {

        // The callback may come later, so it takes mLocker again before touching mStatus.
        synchronized (mLocker) {
            if (mStatus != Status.DOWNLOADING) {
                mStatus = Status.UPDATING;
            }

            mUpdateEngine.update(manually, new IAppUpdateListener() {

                @Override
                public void onUpdateChanged(int status, UpdateVersion version) {

                    synchronized (mLocker) {
                        if (mStatus == Status.UPDATING) {
                            mStatus = Status.NORMAIL;
                        }
                    }

                    // Only status 0 records a version: it replaces mNewVersion and is stored for
                    // init() at the next start. A null serialization leaves the stored string as
                    // it was.
                    if (status == 0) {

                        mNewVersion = version;

                        String strVersion = UpdateVersion.serialize(mNewVersion);
                        if (!TextUtils.isEmpty(strVersion)) {
                            AppUpdatePreferences.getInstance().setUpdateVersion(strVersion);
                        }
                    }

                    fireOnUpdateStatusChanged(status, version);

                    // Watchers hear only of versions found by automatic checks; a manual check
                    // answers its listeners alone.
                    if (!manually && status == 0) {
                        fireHasNewVersion(version);
                    }

                    synchronized (mConfig) {
                        if (mConfig.isAutoUpdate()) {
                            startCheckNewVersion(CHECK_NEW_VERSION_INTERVAL);
                        }
                    }
                }
            });
        }

        return true;
    }

    /**
     * 版本下载
     * @param manually
     * @return
     */
    private boolean download(final boolean manually) {

        synchronized (mLocker) {

            // A second request during a download returns false without calling the engine; mStatus
            // goes back to NORMAIL only in onDownloadCompleted().
            if (mStatus == Status.DOWNLOADING) {
                return false;
            }

            mStatus = Status.DOWNLOADING;

            mUpdateEngine.download(new IAppDownloadListener() {

                @Override
                public void onDownloadStarted() {
                    fireOnDownloadStart();
                }

                @Override
                public void onDownloadProgress(int progress) {
                    fireOnDownloadProgress(progress);
                }

                @Override
                public void onDownloadCompleted(int status, String filePath) {

                    synchronized (mLocker) {
                        mStatus = Status.NORMAIL;
                    }

                    // Both notifications go to the same main looper in order, so watchers get
                    // onReadyFile before download listeners get onDownloadCompleted.
                    if (status == 0 && !TextUtils.isEmpty(
                        filePath)) {
                        mNewVersionFile = filePath;
                        fireReadyFile(filePath);
                    }

                    fireOnDownloadCompleted(status, filePath);

                    synchronized (mConfig) {
                        if (mConfig.isAutoUpdate()) {
                            startCheckNewVersion(CHECK_NEW_VERSION_INTERVAL);
                        }
                    }
                }
            });
        }

        return true;
    }

    /**
     * Each fire method posts to the main looper with final copies of its arguments. Locking the
     * list makes register and unregister calls wait until dispatch ends, while the copy-on-write
     * list iterates a snapshot.
     */
    private void fireHasNewVersion(final UpdateVersion version) {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (mWatchers) {
                    for (IAppUpdaterWatcher watcher : mWatchers) {
                        watcher.onNewVersion(version);
                    }
                }
            }
        });
    }

    private void fireReadyFile(final String dir) {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (mWatchers) {
                    for (IAppUpdaterWatcher watcher : mWatchers) {
                        watcher.onReadyFile(dir);
                    }
                }
            }
        });
    }

    private void fireOnUpdateStatusChanged(final int status, final UpdateVersion version) {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (mUpdateListeners) {
                    for (IAppUpdateListener listener : mUpdateListeners) {
                        listener.onUpdateChanged(status, version);
                    }

                    // Every listener present at delivery gets exactly one result and must call
                    // checkNow() again to get another.
                    mUpdateListeners.clear();
                }
            }
        });
    }

    private void fireOnDownloadStart() {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (mDownloadListener) {
                    for (IAppDownloadListener listener : mDownloadListener) {
                        listener.onDownloadStarted();
                    }
                }
            }
        });

    }

    private void fireOnDownloadProgress(final int progress) {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (mDownloadListener) {
                    for (IAppDownloadListener listener : mDownloadListener) {
                        listener.onDownloadProgress(progress);
                    }
                }
            }
        });
    }

    private void fireOnDownloadCompleted(final int status, final String filePath) {

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mDownloadListener) {

                    for (IAppDownloadListener listener : mDownloadListener) {
                        listener.onDownloadCompleted(status, filePath);
                    }

                    // Download listeners are dropped only here, after completion; start and
                    // progress callbacks keep them registered.
                    mDownloadListener.clear();
                }
            }
        });
    }
}
