/*
 * Starts the application with automatic upgrades on, serves a version manifest from a local HTTP
 * server, and checks that the Settings tile's unread badge changes from hidden to shown. The
 * server's URL is written into the updater's preferences before the Launcher starts. The main
 * looper's clock is then moved past the first scheduled check, and the service intent that the
 * check sends is caught and delivered by hand to a LauncherService built by Robolectric, which
 * then shows the badge.
 */
package com.syvaria.home.foundation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import com.syvaria.common.updater.AppUpdaterUtil;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.launcher.CellLayout;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.services.LauncherService;
import com.syvaria.testing.Await;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The self-update badge, from the start of an application whose preset checks for updates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdaterModelTest.AutoUpgradeStart.class)
public class UpdaterModelTest {

    /** The start on a device whose preset has automatic upgrades on, as the Redmi preset has. */
    public static class AutoUpgradeStart extends SyvariaApplication {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Set right after the base context is attached, which the platform does before the
            // application's onCreate, so the flag is on by the time start-up reads it.
            BuildInfo.ENABLE_AUTO_UPGRADE = true;
        }
    }

    @Test
    public void automaticCheckFindingANewerVersionMarksTheSettingsTile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The served version is one above the installed version code, so the check always sees a
        // newer release; for example, installed code 10 gives 11.
        byte[] latest = ("{\"version\":" + (AppUpdaterUtil.getVersionCode(app) + 1)
                + ",\"versionName\":\"2.0\",\"url\":\"app.apk\"}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // update URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest.json", exchange -> {
            // The declared length equals the byte array's length, so the whole body is sent before
            // the exchange is closed.
            exchange.sendResponseHeaders(200, latest.length);
            exchange.getResponseBody().write(latest);
            exchange.close();
        });
        server.start();
        // commit writes at once, so the URL is in place before the Launcher and its update check
        // start.
        app.getSharedPreferences("appupdater_config", Context.MODE_PRIVATE).edit().putString("PREF_UPDATE_URL",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json").commit();
        LauncherConfig.getInstance().setWelcomeShowed();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        View loading = launcher.findViewById(R.id.loading);
        Await.onMainLooper(() -> loading.getVisibility() == View.GONE);
        // Screen index 2 holds the Settings tile, and its badge must be hidden before the check
        // has run.
        View unread = settingsTile(launcher.mWorkspace.getCellLayout(2)).findViewById(R.id.layout_unread);
        assertEquals(View.GONE, unread.getVisibility());

        // The first automatic check runs a minute after the start; its news goes to the launcher service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent[] message = new Intent[1];
        // Started services are taken off one at a time and those with other actions are skipped;
        // the first with ACTION_APPLICATION_MESSAGE is kept in the one-element array, which the
        // lambda may write to because the array reference itself does not change.
        Await.onMainLooper(() -> {
            Intent sent = shadowOf(app).getNextStartedService();
            message[0] = sent != null && LauncherService.ACTION_APPLICATION_MESSAGE.equals(sent.getAction()) ? sent : message[0];
            return message[0] != null;
        });
        server.stop(0);
        // The caught intent is delivered to a new service instance by hand, and the main looper is
        // idled so that the badge update posted from it runs.
        Robolectric.buildService(LauncherService.class, message[0]).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, unread.getVisibility());
    }

    /**
     * Returns the child whose tag is the app entry for SettingsActivity, and fails the test if the
     * screen has none.
     */
    private static View settingsTile(CellLayout screen) {
        for (int i = 0; i < screen.getChildCount(); i++) {
            Object tag = screen.getChildAt(i).getTag();
            if (tag instanceof LauncherAppInfo
                    && "com.syvaria.home.launcher.SettingsActivity".equals(((LauncherAppInfo) tag).getClassName())) {
                return screen.getChildAt(i);
            }
        }
        throw new AssertionError("no Settings tile");
    }
}
