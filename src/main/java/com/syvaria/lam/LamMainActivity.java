/*
 * Hosts web apps in a Cordova activity, swapping in LamWebView and wrapping Cordova's root layout
 * in a LinearLayout inside a FrameLayout exposed through getTopFL, with an optional debug address
 * bar. onCreate and onNewIntent both go through doInitOn, which, until LamEnv finishes phase 2,
 * runs phase 1, shows an initing splash and defers intent handling to the phase 2 callback on the
 * main handler. Each load goes through doLoadUrl, which skips a repeat of the current URL, writes
 * events and tracks the current app name that openApp and quitApp rely on. Splash screens are
 * full-screen dialogs holding a WebView, and a growing token makes a show or removal posted for an
 * older splash do nothing.
 */
package com.syvaria.lam;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.comp.LamWebView;
import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamProcess;
import com.syvaria.lam.model.LamTool;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class LamMainActivity extends CordovaActivity {
    private static JLogger logger = JLogger.getLogger("LamMainActivity");

    private FrameLayout mTopFL = null;
    private TextView mAddressBarForDebug = null;

    /**
     * Last URL passed to doLoadUrl; loading it again is skipped.
     */
    private String mCurrentUrl = null;
    /**
     * Set only when a lam app URL loads, and cleared by quitApp for the matching app.
     */
    private LamAppName mCurrentAppName = null;
    /**
     * Splash generation counter: each show and each completed removal increments it, and queued
     * show or remove work runs only while its token still equals it. It starts at 1, so the token
     * 0 returned while splashes are disabled never matches.
     */
    private int mLastSplashToken = 1;
    /**
     * The splash dialog on screen; cordova-android 3.7.2 has no such field, so it is kept here.
     */
    protected Dialog splashDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        doInitOn(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        doInitOn(intent, true);
    }

    /**
     * If phase 2 is done the intent is processed at once; otherwise phase 1 runs now and
     * processing waits for phase 2's callback, which also removes the initing splash.
     */
    private void doInitOn(final Intent intent, final boolean isNewIntent) {
        if (!LamEnv.isPhase2Inited()) {
            LamEnv.tryInitPhase1(getApplicationContext(), LamProcess.MAIN);
            // The start URL is loaded only when phase 2 is not already in progress and the
            // constant is non-empty.
            if (!LamEnv.isPhase2Initing()) {
                if (!TextUtils.isEmpty(LamConst.SYS_START_URL)) {
                    loadUrl(LamConst.SYS_START_URL);
                }
            }

            // show initing...
            final int splashToken = showSplashScreenOnUrl(null, LamConst.SYS_INITING_SPLASH_URL, -1);

            // init async...
            LamEnv.tryInitPhase2Async(new Runnable() {
                @Override
                public void run() {
                    // Uses the token captured above, so it removes only the initing splash; if
                    // another splash has replaced it, the removal is skipped.
                    removeSplashScreenDelayed(0, splashToken);
                    doProcIntent(intent, isNewIntent);
                }
            }, LamEnv.mainHandler);
        } else {
            // already inited
            doProcIntent(intent, isNewIntent);
        }
    }

    /**
     * Only the open-app action is acted on and any other action is ignored; when the debug
     * constant is set, ACTION_MAIN is treated as open-app.
     */
    private void doProcIntent(Intent intent, boolean isNewIntent) {
        String action = intent.getAction();

        if (LamConst.DEBUGGING_LAM_ACTIVITY_MAIN_ACTION_AS_OPEN_APP &&
                Intent.ACTION_MAIN.equals(action)) {
            action = LamConst.LAM_MAIN_ACTIVITY_ACTION_OPEN_APP;
        }

        if (LamConst.LAM_MAIN_ACTIVITY_ACTION_OPEN_APP.equals(action)) {
            String appUrl = intent.getStringExtra(LamConst.LAM_MAIN_ACTIVITY_EXTRA_APP_URL);
            // A missing or empty extra falls back to the debug default URL, which is then still
            // checked for null and for being a lam app URL.
            if (TextUtils.isEmpty(appUrl)) {
                appUrl = LamConst.DEBUGGING_LAM_ACTIVITY_DEFAULT_APP_URL;
            }

            if (appUrl != null && LamTool.isLamAppUrl(appUrl)) {
                loadUrl(appUrl);
            } else {
                logger.error("invalid app url: " + appUrl);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed before super so the dialog window does not outlive the activity.
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected CordovaWebView makeWebView() {
        // Cordova builds its web view through this hook, so the activity runs on LamWebView.
        return new LamWebView(this);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void createViews() {
        // super builds root and appView; root is then moved into a vertical LinearLayout inside
        // the new FrameLayout, which becomes the content view.
        super.createViews();

        FrameLayout topFL = new FrameLayout(this);
        topFL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));

        LinearLayout rootWr = new LinearLayout(this);
        rootWr.setOrientation(LinearLayout.VERTICAL);
        rootWr.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // root must leave its current parent first, since a view cannot be added to a second
        // parent.
        ViewGroup rootParent = (ViewGroup) root.getParent();
        rootParent.removeView(root);
        rootWr.addView(root);
        topFL.addView(rootWr); //強行套一層linearlayout
        //添加输入框（需要的话）
        if (LamConst.DEBUGGING_SHOW_NAVIGATOR_BAR) {
            LinearLayout navBar = new LinearLayout(this);
            navBar.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            navBar.setOrientation(LinearLayout.HORIZONTAL);
            navBar.setGravity(Gravity.RIGHT);

            final EditText addr = new EditText(this);
            addr.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
            ));
            navBar.addView(addr); //直接为线性布局添加文本框

            Button btn = new Button(this);
            btn.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            btn.setText(" GO ");
            navBar.addView(btn);

            // Trims the typed text, ignores an empty entry, focuses appView and goes through
            // loadUrl, so repeat skipping and events apply as usual.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = addr.getText().toString().trim();
                    if (!TextUtils.isEmpty(url)) {
                        appView.requestFocus();
                        appView.requestFocusFromTouch();
                        loadUrl(url);
                    }
                }
            });

            // added to root, not topFL
            root.addView(navBar);

            // Non-null only when the debug bar exists, so doLoadUrl updates its text only then.
            mAddressBarForDebug = addr;
        }

        mTopFL = topFL;

        // Replaces Cordova's content view with the wrapper.
        setContentView(topFL);
    }

    public FrameLayout getTopFL() {
        return mTopFL;
    }

    @Override
    public void loadUrl(String url) {
        // -1 makes doLoadUrl use the one-argument appView.loadUrl.
        doLoadUrl(url, -1);
    }

    @Deprecated
    @Override
    public void loadUrl(String url, int time) {
        doLoadUrl(url, time);
    }

    /**
     * url must be non-null, since equals is called on it. Loading the current URL again, e.g.
     * openApp twice for the same app, only logs a skip: no reload and no events.
     */
    private void doLoadUrl(String url, int time) {
        if (url.equals(mCurrentUrl)) {
            logger.info(String.format("act load url skip: %s, time=%d", url, time));
            return;
        }

        logger.info(String.format("act load url: %s, time=%d", url, time));

        // change current app
        EventReporter.getInstance().writeEvent("load_url", url, null);
        // Recorded before the web view loads, so a request for the same URL made while this load
        // runs is skipped.
        mCurrentUrl = url;
        // Only lam app URLs change mCurrentAppName; other URLs leave the previous app name in
        // place.
        if (LamTool.isLamAppUrl(url)) {
            LamAppName appName = LamTool.extractAppNameFromUrl(url);
            logger.info("current app: " + appName);
            EventReporter.getInstance().writeEvent("act_open_app", appName.toString(), null);
            mCurrentAppName = appName;
        }

        // Through the web view, whose loadUrl routes lam URLs.
        if (time == -1) {
            appView.loadUrl(url);
        } else {
            appView.loadUrl(url, time);
        }

        if (mAddressBarForDebug != null) {
            mAddressBarForDebug.setText(url);
        }
    }

    public LamAppName getCurrentAppName() {
        return mCurrentAppName;
    }

    public void openApp(LamAppName appName) {
        logger.info("will open app: " + appName);
        // Builds the app's URL with LamTool and routes it through loadUrl, so opening the app that
        // is already current is skipped.
        loadUrl(LamTool.makeLamAppUrl(appName));
    }

    public void quitApp(LamAppName appName) {
        // appName must be non-null; a name other than the current app is ignored, otherwise the
        // app is cleared and the quit-done URL loads.
        if (appName.equals(mCurrentAppName)) {
            logger.info("will quit app: " + appName);
            EventReporter.getInstance().writeEvent("act_quit_app", appName.toString(), null);
            mCurrentAppName = null;
            loadUrl(LamConst.SYS_QUIT_APP_DONE_URL);
        }
    }

    /**
     * Returns the new token, or 0 when splashes are disabled. Any current splash is removed first,
     * the token is bumped, and the dialog is built later on the main handler only if no newer show
     * or removal has bumped the token in the meantime.
     */
    public int showSplashScreenOnUrl(LamAppName appName, final String url, final long time) {
        final LamMainActivity activity = LamMainActivity.this;
        final int token;

        if (LamConst.DEBUGGING_DISABLE_SPLASH) {
            token = 0;
            return token;
        }

        // The previous splash is removed before this one's token is issued.
        doCallSuperRemoveSplashScreen();
        token = ++mLastSplashToken;

        Runnable runnable = new Runnable() {
            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                // A newer show or a completed removal since posting makes this run a no-op.
                if (token != mLastSplashToken) {
                    return;
                }
                // Use a full-screen dialog for splash screen
                WebView webView = new WebView(activity);
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));

                WebSettings webSettings = webView.getSettings();
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webSettings.setJavaScriptEnabled(true);

                String realUrl = LamEnv.realizeLamUrl(url);
                webView.loadUrl(realUrl);

                // Translucent, title-less theme; its window copies the activity's fullscreen flag
                // below.
                splashDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                // Check to see if we are in fullscreen mode. If so, set to full screen mode
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                splashDialog.setContentView(webView);
                // Not cancelable, so the back key leaves it up and only code dismisses it.
                splashDialog.setCancelable(false);
                splashDialog.show();

                // Set Runnable to remove splash screen just in case
                long timeFix = time;
                // Out-of-range durations are clamped: time -1 becomes MAX_SPLASH_DURATION, so each
                // shown splash gets a scheduled removal.
                if (timeFix < 0 || timeFix > LamConst.MAX_SPLASH_DURATION) {
                    timeFix = LamConst.MAX_SPLASH_DURATION;
                }

                removeSplashScreenDelayed(timeFix, token);
            }
        };

        // Posted rather than run inline, so the token is returned before the dialog exists.
        LamEnv.mainHandler.post(runnable);
        
        logger.info(String.format("show splash: token=%d, url=%s, time=%d", token, url, time));
        return token;
    }

    // just call super after 'time'
    public void removeSplashScreenDelayed(long time, final int token) {

        // Schedules removal only if the token is current and a dialog exists; otherwise it just
        // logs. The delayed run checks again, then removes and bumps the token, e.g. 2 becomes 3,
        // so a second removal for token 2 is skipped.
        if (token == mLastSplashToken && splashDialog != null) {
            LamEnv.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (token == mLastSplashToken) {
                        logger.info(String.format("remove splash: token=%d", token));
                        doCallSuperRemoveSplashScreen();
                        ++mLastSplashToken;
                    } else {
                        logger.warn(String.format("remove splash skip: token=%d, want=%d", token, mLastSplashToken));
                    }
                }
            }, time);
        } else {
            logger.warn(String.format("remove splash skip2: token=%d, want=%d", token, mLastSplashToken));
        }
    }

    private void doCallSuperRemoveSplashScreen() {
        // Calls Cordova's own removeSplashScreen rather than this class's override, which would go
        // back through the token check.
        super.removeSplashScreen();
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    @Override
    protected void showSplashScreen(int time) {
        // Cordova's splash hook is redirected to the general waiting page, passing the current
        // app.
        showSplashScreenOnUrl(mCurrentAppName, LamConst.SYS_GENERAL_WAITING_SPLASH_URL, time);
    }

    @Override
    public void removeSplashScreen() {
        // Removes whichever splash is current, after a zero delay on the main handler.
        removeSplashScreenDelayed(0, mLastSplashToken);
    }

}
