/*
 * Tests the Cordova host that opens light apps. One test builds the launcher and waits for its
 * help shortcut tile. It clicks the tile and resolves the started intent to LamMainActivity. It
 * then opens that intent and checks the loaded page and the "help" JavaScript object. The other
 * test opens an unknown app URL directly and expects the failure page. mController is shared with
 * the @After hook, which tears the host down so its watchdog stops with the test.
 */
package com.syvaria.lam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lightapp.help.HelpJavascriptInterface;
import com.syvaria.testing.Await;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Light apps open in the Cordova host, LamMainActivity, from the launcher's light-app shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LamMainActivityTest {

    /**
     * Set by open() and used by destroy(). It is null when a test fails before the host is built.
     */
    private ActivityController<LamMainActivity> mController;

    /** Cordova's 20 s load watchdog stops when the host goes, as the test does. */
    @After
    public void destroy() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Waits for phase 2 init, builds and sets up the host, then finds the WebView by id 100. It
     * waits until the last loaded URL ends in ".html". String.valueOf turns a null URL into
     * "null", so the wait keeps going until some page has been requested.
     */
    private WebView open(Intent intent) throws InterruptedException {
        Await.onMainLooper(LamEnv::isPhase2Inited);
        mController = Robolectric.buildActivity(LamMainActivity.class, intent).setup();
        LamMainActivity activity = mController.get();
        WebView webView = (WebView) activity.findViewById(100);
        Await.onMainLooper(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith(".html"));
        return webView;
    }

    /** The home screen's tiles whose item is a shortcut. */
    private static void shortcuts(View view, List<View> found) {
        if (view.getTag() instanceof LauncherShortcutInfo) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shortcuts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void theLaunchersShortcutOpensTheHelpAppWithItsHelpObject() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the welcome as shown before the launcher is built.
        LauncherConfig.getInstance().setWelcomeShowed();
        Launcher launcher = Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Tiles cannot appear until the light-app manager knows at least one app.
        Await.onMainLooper(() -> !LightAppManager.getInstance().getAllLightApp().isEmpty());
        // The launcher puts the light apps on its screens 30 s after it has loaded.
        List<View> tiles = new ArrayList<View>();
        Await.onMainLooper(() -> {
            // Each poll moves the main looper's clock on by one second, so the 30 s delay passes
            // after about 30 polls. The list is cleared so every pass is a fresh scan.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tiles.clear();
            shortcuts(launcher.getWindow().getDecorView(), tiles);
            return !tiles.isEmpty();
        });
        assertEquals("Help", ((LauncherShortcutInfo) tiles.get(0).getTag()).title);

        tiles.get(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent is resolved through the package manager, so an implicit intent passes
        // as long as it maps to LamMainActivity.
        assertEquals(LamMainActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        WebView webView = open(started);

        ShadowWebView shadow = shadowOf(webView);
        // The expected URL is the current packs directory, then the pack folder help.m.example,
        // then the app path help/www/index.html.
        assertEquals("file://" + LamEnv.getCurPacksDirPath() + "/help.m.example/help/www/index.html",
                shadow.getLastLoadedUrl());
        Object help = shadow.getJavascriptInterface("help");
        assertTrue(help instanceof HelpJavascriptInterface);
        // "en" is what the interface reports under the default test locale.
        assertEquals("en", ((HelpJavascriptInterface) help).getLocaleLanguage());
    }

    @Test
    public void anUnknownAppShowsTheOpenFailedPage() throws InterruptedException {
        // The pack help.m.example holds no app "none", so opening it must fail.
        Intent intent = new Intent("com.syvaria.lam.action.OPEN_APP")
                .putExtra("com.syvaria.lam.app_url", "file:///lam_app/help.m.example/none");

        WebView webView = open(intent);

        // The failure page is served from the app's assets, not from a pack.
        assertEquals("file:///android_asset/lam/syspg/open_app_failed.html", shadowOf(webView).getLastLoadedUrl());
    }
}
