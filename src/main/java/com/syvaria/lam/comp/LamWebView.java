/*
 * Hosts apps inside a Cordova web view by routing each loadUrl call by URL kind: app URLs open
 * asynchronously, while system pages and other URLs load at once. Opening an app closes the
 * current one and shows a splash. It then looks up and loads the app's runtime on the background
 * handler. Back on the main handler it either starts the runtime and loads the app page or falls
 * back to an error page. The open app's name, runtime, pack-manager watcher and splash token are
 * shared state read by the page-finished hook, the lifecycle handlers and the host callback.
 */
package com.syvaria.lam.comp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvaria.lam.LamMainActivity;
import com.syvaria.lam.interf.ILamHostCallback;
import com.syvaria.lam.interf.ILamPackObject;
import com.syvaria.lam.model.LamAppMeta;
import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamPackName;
import com.syvaria.lam.model.LamTool;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.json.JSONObject;

public class LamWebView extends CordovaWebView {
    private static JLogger logger = JLogger.getLogger("LamWebView");
    /**
     * Name of the app currently open, or null while a system page or general URL is shown; it is
     * set before the runtime finishes loading.
     */
    private LamAppName mAppName = null;
    /**
     * Runtime of the open app; it stays null until the background load succeeds on the main
     * thread, and again after any close.
     */
    private LamAppRuntime mAppRuntime = null;
    /**
     * Turns true at the first page finish that had a history clear pending, so only that page
     * skips the clear.
     */
    private boolean mFinishedPageEver = false;
    /**
     * Token of the splash shown while an app opens, handed back to the activity when removing it;
     * 0 means no splash is waiting.
     */
    private int mShowingSplashToken = 0;
    /**
     * Set whenever a first page of an app or system page is loaded, so history can be cleared
     * again once that page finishes.
     */
    private boolean mWantClearHistory = false;
    /**
     * Counts loads, so an app lookup finishing after a newer load can tell it is out of date.
     */
    private int mLoadSeq = 0;
    /**
     * Watcher registered with the pack manager for the open app; the watcher treats itself as
     * current only while it is the instance stored here.
     */
    private XWeakILamPackManagerWatcher mUsingIPackManagerWatcher = null;

    public LamWebView(Context context) {
        super(context);
    }

    public LamWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LamWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LamWebView(Context context, AttributeSet attrs, int defStyle,
            boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    @Override
    public CordovaChromeClient makeWebChromeClient(CordovaInterface cordova) {
        return new LamChromeClient(cordova, this);
    }

    @Override
    public CordovaWebViewClient makeWebViewClient(CordovaInterface cordova) {
        // Versions below Ice Cream Sandwich get the plain client and later ones the IceCream
        // subclass; both forward page finish and URL overrides through LamWebViewClient.Proc.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? new LamWebViewClient(cordova, this)
                : new LamWebViewClient_IceCream(cordova, this);
    }

    @Override
    public void loadUrl(String url) {
        // -1 marks a call without a timeout, so doCallSuperLoadUrl picks the one-argument super
        // overload.
        doLoadUrl(url, -1);
    }

    @Deprecated
    @Override
    public void loadUrl(String url, int time) {
        doLoadUrl(url, time);
    }

    private void doLoadUrl(String url, int time) {
        logger.info(String.format("view load url: %s, time=%d", url, time));
        // Every load bumps the sequence, so a pending app lookup sees that its captured number is
        // stale and discards its runtime.
        this.mLoadSeq++;
        if (LamTool.isLamAppUrl(url)) {
            LamAppName appName = LamTool.extractAppNameFromUrl(url);
            doOpenAppAsync(appName, time, false);
        } else if (LamTool.isLamSysUrl(url)) {
            // The event is reported against the app that was open, because mAppName is only
            // cleared inside doOpenSysPage.
            doOpenSysPage(url, time, this.mAppName);
        } else {
            logger.info("load general url: " + url + " ," + time);
            doCallSuperLoadUrl(url, time, false);
        }
    }

    /**
     * Opens an app in two hops: the background handler finds the app meta, checks its host version
     * and loads the runtime, then the main handler applies the result only if no other load
     * happened meanwhile; reloading only chooses the splash and failure URLs.
     */
    private void doOpenAppAsync(final LamAppName appName, final int time, final boolean reloading) {
        doCloseAppAndSo();
        if (reloading) {
            logger.info("reloading app: " + appName);
        } else {
            logger.info("opening app: " + appName);
        }
        this.mAppName = appName;
        // Captured for the main-thread check; any later call to doLoadUrl or doOpenAppAsync
        // changes mLoadSeq and makes this open stale.
        final int loadSeq = ++this.mLoadSeq;
        this.mAppRuntime = null;
        this.mShowingSplashToken = doGetLamActivity().showSplashScreenOnUrl(appName,
                !reloading ? LamConst.SYS_OPENING_APP_SPLASH_URL : LamConst.SYS_RELOADING_APP_SPLASH_URL, -1L);
        LamEnv.bkgndHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean hostVersionOK;
                LamPackManager packManager = LamPackManager.getInstance();
                LamAppMeta app = packManager.getApp(appName);
                // The host counts as compatible only when compareVersion of the app's required
                // host version against MY_HOST_VERSION returns zero or less; a missing app is
                // never compatible.
                if (app != null
                        && LamTool.compareVersion(app.needHostVersion, LamConst.MY_HOST_VERSION) <= 0) {
                    hostVersionOK = true;
                } else {
                    hostVersionOK = false;
                }
                // The runtime is loaded off the main thread and only for a compatible app.
                final LamAppRuntime appRuntime = !hostVersionOK ? null : packManager.loadApp(app);
                LamEnv.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer load has started, so the runtime built here is closed and the
                        // view's state is left untouched.
                        if (loadSeq != mLoadSeq) {
                            if (appRuntime != null) {
                                appRuntime.close();
                            }
                            return;
                        }
                        if (appRuntime != null) {
                            mAppRuntime = appRuntime;
                            // init receives the host callback and whether the view is not paused;
                            // only a true result goes on to load the app page as a first page.
                            if (appRuntime.init(new XILamHostCallback(), !isPaused())) {
                                EventReporter.getInstance().writeEvent(
                                        "view_open_app", appName.toString(), null);
                                // A fresh watcher for each session ties pack-list changes to this
                                // view until the next close drops it.
                                doPrepareSession(new XWeakILamPackManagerWatcher(LamWebView.this));
                                doCallSuperLoadUrl(LamTool.makeLamAppUrl(appName), time, true);
                                return;
                            }
                        }
                        // Reached when the app is missing or incompatible, its runtime failed to
                        // load, or init returned false; in the last case mAppRuntime still holds
                        // that runtime when the fallback load runs.
                        logger.error("app failed: " + appName);
                        if (appRuntime == null) {
                            logger.error("app runtime failed: " + appName);
                        }
                        // An app that was found but needs a newer host gets the incompatible page;
                        // every other failure gets the open- or reload-failed page, and loadUrl
                        // sends it back through doLoadUrl, which bumps mLoadSeq again.
                        if (app != null && !hostVersionOK) {
                            loadUrl(LamConst.SYS_OPEN_APP_INCOMPATIBLE_URL, 0);
                        } else {
                            loadUrl(!reloading ? LamConst.SYS_OPEN_APP_FAILED_URL
                                    : LamConst.SYS_RELOAD_APP_FAILED_URL, 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes any open app, reports the page with the app it was shown for, and loads it as a first
     * page with no pack watcher.
     */
    private void doOpenSysPage(String sysUrl, int time, LamAppName forAppName) {
        doCloseAppAndSo();
        Map<String, String> eventPm = new HashMap<String, String>();
        eventPm.put("sys_url", sysUrl);
        EventReporter.getInstance().writeEvent("view_sys_page",
                forAppName != null ? forAppName.toString() : null, eventPm);
        doPrepareSession(null);
        doCallSuperLoadUrl(sysUrl, time, true);
    }

    /**
     * Reports and closes the open app, then drops the watcher; with nothing open it only clears
     * the session.
     */
    private void doCloseAppAndSo() {
        if (this.mAppName != null) {
            EventReporter.getInstance().writeEvent("view_close_app",
                    this.mAppName.toString(), null);
        }
        if (this.mAppRuntime != null) {
            logger.info("unload app: " + this.mAppRuntime.getAppName());
            this.mAppRuntime.close();
        }
        this.mAppRuntime = null;
        this.mAppName = null;
        doClearSession();
    }

    /**
     * Replaces the session watcher: the old one is unregistered first, and passing null leaves
     * none registered, as for system pages.
     */
    private void doPrepareSession(XWeakILamPackManagerWatcher packManagerWatcher) {
        doClearSession();
        if (packManagerWatcher != null) {
            this.mUsingIPackManagerWatcher = packManagerWatcher;
            LamPackManager packManager = LamPackManager.getInstance();
            packManager.addWatcher(packManagerWatcher);
        }
    }

    private void doClearSession() {
        if (this.mUsingIPackManagerWatcher != null) {
            LamPackManager packManager = LamPackManager.getInstance();
            packManager.removeWatcher(this.mUsingIPackManagerWatcher);
            this.mUsingIPackManagerWatcher = null;
        }
    }

    /**
     * Performs the actual WebView load after mapping Lam URLs to real ones through
     * LamEnv.realizeLamUrl.
     */
    private void doCallSuperLoadUrl(String url, int time, boolean isFirstPage) {
        logger.info(String.format("view real load url: %s, time=%d, fp=%s", url, time, String.valueOf(isFirstPage)));
        url = LamEnv.realizeLamUrl(url);
        if (time == -1) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, time);
        }
        // History is cleared in a posted call right away and flagged for another clear at page
        // finish, where onPageFinished decides whether that second clear runs.
        if (isFirstPage) {
            LamEnv.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearHistory();
                }
            });
            this.mWantClearHistory = true;
        }
        this.requestFocus();
        this.requestFocusFromTouch();
    }

    @Override
    public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
        super.handleResume(keepRunning, activityResultKeepRunning);
        // The runtime resumes after Cordova does, but it is paused and destroyed before Cordova in
        // the two handlers below.
        if (this.mAppRuntime != null) {
            this.mAppRuntime.onResume();
        }
    }

    @Override
    public void handlePause(boolean keepRunning) {
        if (this.mAppRuntime != null) {
            this.mAppRuntime.onPause();
        }
        super.handlePause(keepRunning);
    }

    @Override
    public void handleDestroy() {
        if (this.mAppRuntime != null) {
            this.mAppRuntime.onDestroy();
        }
        super.handleDestroy();
    }

    private LamMainActivity doGetLamActivity() {
        // Throws ClassCastException if the view's context is not a LamMainActivity.
        return (LamMainActivity)getContext();
    }

    /**
     * Services handed to an app runtime at init; its methods read mAppRuntime and mAppName at call
     * time, so they reflect whichever app is open then.
     */
    private class XILamHostCallback implements ILamHostCallback {
        @Override
        public JSONObject getHostDesc() {
            // Returns null rather than a partial object if building the JSON fails.
            JSONObject object = null;
            try {
                object = new JSONObject();
                object.put("my_cat", LamConst.MY_PACK_CAT);
            } catch (Exception e) {
                logger.error("XILamHostCallback.getHostDescJson exception!", e);
                object = null;
            }
            return object;
        }

        @Override
        public String realizeLamUrl(String url) {
            return LamEnv.realizeLamUrl(url);
        }

        @Override
        public Context getAppContext() {
            return getContext().getApplicationContext();
        }

        @Override
        public Activity getActivity() {
            return doGetLamActivity();
        }

        @Override
        public FrameLayout getTopFL() {
            return doGetLamActivity().getTopFL();
        }

        @Override
        public WebView getWebView() {
            return LamWebView.this;
        }

        @Override
        public Handler getMainHandler() {
            return LamEnv.mainHandler;
        }

        @Override
        public Handler getBkgndHandler() {
            return LamEnv.bkgndHandler;
        }

        @Override
        public Object queryInterface(String organization, String artifact, String componentName) {
            // Stays null when no runtime is loaded, the pack is not part of it, or the pack has no
            // such component.
            Object component = null;
            if (mAppRuntime != null) {
                LamPackName packName = LamPackName.create(organization, artifact);
                ILamPackObject packObject = mAppRuntime.findPackObject(packName);
                if (packObject != null) {
                    component = packObject.queryInterface(componentName);
                }
            }
            return component;
        }

        @Override
        public void quit() {
            logger.info("will quit me: " + mAppName);
            // The name is copied before posting so the activity quits the app that was open at the
            // call, even if another opens meanwhile; with no app open nothing happens.
            if (mAppName != null) {
                final LamAppName appName = mAppName;
                LamEnv.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doGetLamActivity().quitApp(appName);
                    }
                });
            }
        }

        @Override
        public List<JSONObject> getAllAppDesc() {
            // No apps gives an empty list, but a single app whose description fails to dump makes
            // the whole result null.
            List<JSONObject> ret = new ArrayList<JSONObject>();
            LamPackManager packManager = LamPackManager.getInstance();
            List<LamAppMeta> allApps = packManager.getAllApps();
            for (LamAppMeta app: allApps) {
                JSONObject desc = LamAppMeta.dumpAsDesc(app);
                if (desc != null) {
                    ret.add(desc);
                } else {
                    ret = null;
                    break;
                }
            }
            return ret;
        }

        @Override
        public JSONObject getCurrentAppDesc() {
            JSONObject object = null;
            // Null while no app is open; otherwise whatever dumpAsDesc returns for the current
            // meta.
            if (mAppName != null) {
                LamPackManager packManager = LamPackManager.getInstance();
                LamAppMeta app = packManager.getApp(mAppName);
                object = LamAppMeta.dumpAsDesc(app);
            }
            return object;
        }

        @Override
        public boolean openApp(String organization, String name) {
            LamAppName appName = LamAppName.create(organization, name);
            boolean opened;
            LamPackManager packManager = LamPackManager.getInstance();
            // Only an app known to the pack manager is handed to the activity; the result says
            // whether that happened, not whether the open later succeeds.
            if (!packManager.isAppExists(appName)) {
                opened = false;
            } else {
                doGetLamActivity().openApp(appName);
                opened = true;
            }
            return opened;
        }
    }

    /**
     * Called by both web view clients when a page finishes; it handles a pending history clear,
     * splash removal and focus.
     */
    public void onPageFinished() {
        if (this.mWantClearHistory) {
            logger.info("web view clear history when page finished.");
            this.mWantClearHistory = false;
            // The very first finished page keeps its history entry.
            if (!this.mFinishedPageEver) {
                this.mFinishedPageEver = true;
            } else {
                clearHistory();
            }
        }
        if (this.mShowingSplashToken != 0) {
            logger.info("web view remove splash when page finished.");
            int splashToken = this.mShowingSplashToken;
            // The token is reset first, so only the first finished page after a splash tries to
            // remove it.
            this.mShowingSplashToken = 0;
            // Apps delay removal by their readyDelay, and pages without a runtime use 0; a
            // negative readyDelay skips removal here even though the token is already dropped.
            int delay = this.mAppRuntime != null ? this.mAppRuntime.getAppMeta().readyDelay : 0;
            if (delay >= 0) {
                doGetLamActivity().removeSplashScreenDelayed(delay, splashToken);
            }
        }
        this.requestFocus();
        this.requestFocusFromTouch();
    }

    /**
     * Holds the view weakly, so its registration with the pack manager does not keep the view
     * alive.
     */
    private static class XWeakILamPackManagerWatcher implements LamPackManager.ILamPackManagerWatcher {
        private WeakReference<LamWebView> mWeakOwner;

        public XWeakILamPackManagerWatcher(LamWebView owner) {
            mWeakOwner = new WeakReference<LamWebView>(owner);
        }
        @Override
        public void onAppListChanged(List<LamAppName> added, List<LamAppName> removed, List<LamAppName> updated,
                List<LamAppName> updatedRefresh) {
            final LamWebView owner = this.mWeakOwner.get();
            // A collected view or a superseded watcher unregisters itself at its first callback.
            if (owner == null || owner.mUsingIPackManagerWatcher != this) {
                logger.error("LamWebView leak pack manager watcher!");
                LamPackManager packManager = LamPackManager.getInstance();
                packManager.removeWatcher(this);
            } else {
                // Reload the current app when its pack was refreshed.
                if (!LamConst.DEBUGGING_DISABLE_RELOAD_APP_WHEN_UPDATED_FROM_INVALID_VERSION
                        && owner.mAppName != null) {
                    // Only an app listed in updatedRefresh triggers a reload, posted to the main
                    // handler with time 0 and the reloading splash.
                    if (updatedRefresh != null && updatedRefresh.contains(owner.mAppName)) {
                        final LamAppName appName = owner.mAppName;
                        LamEnv.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.doOpenAppAsync(appName, 0, true);
                            }
                        });
                    }
                }
            }
        }
    }
}
