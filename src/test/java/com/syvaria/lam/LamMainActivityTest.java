package com.syvaria.lam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.syvaria.home.foundation.lightapp.LightApp;
import com.syvaria.home.foundation.lightapp.LightAppHelper;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lightapp.help.HelpJavascriptInterface;
import com.syvaria.testing.Await;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Light apps open in the Cordova host, LamMainActivity, from the launcher's light-app shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LamMainActivityTest {

    private static WebView open(Intent intent) throws InterruptedException {
        Await.onMainLooper(LamEnv::isPhase2Inited);
        LamMainActivity activity = Robolectric.buildActivity(LamMainActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(100);
        Await.onMainLooper(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith(".html"));
        return webView;
    }

    @Test
    public void theLaunchersShortcutOpensTheHelpAppWithItsHelpObject() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Await.onMainLooper(() -> !LightAppManager.getInstance().getAllLightApp().isEmpty());
        List<LightApp> lightApps = LightAppManager.getInstance().getAllLightApp();
        Intent shortcut = LightAppHelper.convertToShortcut(app, lightApps.get(0)).intent;
        assertEquals(LamMainActivity.class.getName(),
                app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);

        WebView webView = open(shortcut);

        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file://" + LamEnv.getCurPacksDirPath() + "/help.m.example/help/www/index.html",
                shadow.getLastLoadedUrl());
        Object help = shadow.getJavascriptInterface("help");
        assertTrue(help instanceof HelpJavascriptInterface);
        assertEquals("en", ((HelpJavascriptInterface) help).getLocaleLanguage());
    }

    @Test
    public void anUnknownAppShowsTheOpenFailedPage() throws InterruptedException {
        Intent intent = new Intent("com.syvaria.lam.action.OPEN_APP")
                .putExtra("com.syvaria.lam.app_url", "file:///lam_app/help.m.example/none");

        WebView webView = open(intent);

        assertEquals("file:///android_asset/lam/syspg/open_app_failed.html", shadowOf(webView).getLastLoadedUrl());
    }
}
