/*
 * Runs a pack update end to end against a local LamPackServer. fill() writes a GPL 1.1 and a pack
 * 1.1 derived from the bundled help pack. newProcess() wipes LamEnv's phase flags and the listed
 * singletons, so the updater service and later the main service each start as in a fresh process.
 * The only link between them is the recorded start of the main service. helpTile() puts the help
 * shortcut on the home screen first. lightAppTiles() then reads the stored tiles to see which apps
 * kept or gained a tile.
 */
package com.syvaria.lam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.RecordingCallbacks;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.foundation.lightapp.LightAppHelper;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.lam.caller_assist.LamAppHelper;
import com.syvaria.lam.caller_assist.LamAppRow;
import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.pack_updater_proc.LamPackUpdaterService;
import com.syvaria.testing.Await;
import com.syvaria.testing.WorkLoopers;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import lampackserver.LamPackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The pack updater, in its own process, fetches a newer GPL and pack; the main service applies them. */
@RunWith(RobolectricTestRunner.class)
public class LamPackUpdaterTest {

    /**
     * Each entry is "class#field" relative to com.syvaria.lam. A new process-wide static that is
     * not listed here keeps its value from the previous simulated process.
     */
    private static final String[] PROCESS_STATICS = {
        "comp.LamEnv#_initPhase1Done", "comp.LamEnv#_initPhase2Done", "comp.LamEnv#_initPhase2Doing",
        "comp.LamEnv#_initPhase2HandlerThread", "comp.LamMainDb#msInstance", "comp.LamPackManager#msInstance",
        "comp.LamPackUpdaterProxy#msInstance", "comp.LamAppsContentObserverNotifier#msInstance",
        "pack_updater_proc.comp.LamPackUpdater#msInstance", "pack_updater_proc.comp.LamPackUpdaterDb#msInstance",
        "pack_updater_proc.comp.LamPackUpdaterEventSender#msInstance",
    };

    /** Another process of the app starts: the light apps' statics are fresh there. */
    private static void newProcess() throws Exception {
        for (String entry : PROCESS_STATICS) {
            String[] parts = entry.split("#");
            Field field = Class.forName("com.syvaria.lam." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            // boolean fields become false and all others become null. A field of any other
            // primitive type would make Field.set throw.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** Fills the server's folder: its GPL 1.1 names only the given app's pack 1.1, a copy of the bundled help one. */
    private static void fill(Path root, String base, String appName) throws Exception {
        Path pack = root.resolve("packs/help.m.example_" + appName + "_1.1.pack");
        Path bundled = Path.of("src/main/assets/lam/packs.init/help.m.example_help_1.0.pack");
        try (Stream<Path> files = Files.walk(bundled)) {
            // The first walked entry is the bundled folder itself. It relativizes to the empty
            // path, so the pack folder is created before its contents.
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = pack.resolve(bundled.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path manif = pack.resolve("META-INF");
        // Plain text replacement: if the manifest spells the version differently, or the quoted
        // app name is absent, nothing changes and no error is raised.
        Files.writeString(manif, Files.readString(manif).replace("\"version\": \"1.0\"", "\"version\": \"1.1\"")
                .replace("\"help\"", "\"" + appName + "\""));
        Files.createDirectories(root.resolve("repo"));
        // download_basic_url is the server's base URL with "packs" appended directly.
        Files.writeString(root.resolve("repo/gpl.r.default.json"), "{\"version\": \"1.1\", \"download_basic_url\": \"" + base
                + "packs\", \"pack_list\": [{\"organization\": \"help.m.example\", \"artifact\": \"" + appName
                + "\", \"version\": \"1.1\", \"relative_path\": \"help.m.example_" + appName + "_1.1.pack\"}]}");
    }

    /**
     * The pack server offers the app's pack 1.1 alone; the updater fetches it and the main service applies it, then
     * tells the apps' observers.
     */
    private static void update(String appName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Await.onMainLooper(LamEnv::isPhase2Inited);
        // Reports a connected Wi-Fi network to the code under test before the updater starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Path folder = Files.createTempDirectory("packserver");
        LamPackServer server = new LamPackServer(folder.toFile());
        try {
            fill(folder, server.getBaseUrl(), appName);
            // commit() writes synchronously, so the server URL is stored before the updater
            // service reads it.
            app.getSharedPreferences(LamConst.PACK_SERVER_PREF_FILE, Context.MODE_PRIVATE).edit()
                    .putString(LamConst.PREF_PACK_SERVER_URL, server.getBaseUrl()).commit();
            // Reset before the updater so it starts as in its own process, with none of the main
            // process's singletons.
            newProcess();

            Robolectric.buildService(LamPackUpdaterService.class,
                    new Intent(LamConst.INTERNAL_PACK_UPDATER_ACTION_TOUCH)).create().startCommand(0, 1);
            Intent ready = new Intent(LamConst.INTERNAL_WORK_ACTION_ON_DL_PACKS_READY).setClassName(app, LamConst.MAIN_SERVICE_CLASSNAME);
            // Waits for the updater to start the main service with the packs-ready intent, which
            // carries the work to the main side.
            Await.onMainLooper(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(ready::filterEquals));
            // Reset again so the main service starts as in a fresh main process rather than
            // reusing the updater's singletons.
            newProcess();
            Robolectric.buildService(LamMainService.class, ready).create().startCommand(0, 2);

            // Waits until the provider lists the app at version 1.1, meaning the packs were
            // applied.
            Await.onMainLooper(() -> LamAppHelper.queryAllApps(app).stream()
                    .anyMatch(row -> row.appUrl.endsWith("/" + appName) && "1.1".equals(row.appVer)));
            // Once the background thread has applied the packs, the pack manager tells its watchers on the main
            // looper, and they tell the apps' observers from the background thread.
            WorkLoopers.settle(2, Duration.ZERO, LamConst.BKGND_HANDLER_THREAD_NAME);
        } finally {
            // The server stops in finally, so a failed wait does not leave it running.
            server.stop();
        }
    }

    /** The home screen holds the help app's tile, put there as the launcher puts light apps. */
    private static void helpTile() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Await.onMainLooper(() -> !shadowOf(app.getContentResolver())
                .getContentObservers(LamConst.MAIN_PROVIDER_APPS_CONTENT_URI).isEmpty());
        new RecordingCallbacks().load(LauncherModel.getInstance());
        LauncherModel.getInstance().addShortcutToScreen(
                LightAppHelper.convertToShortcut(app, LightAppManager.getInstance().getAllLightApp().get(0)));
        assertEquals(Collections.singletonList(LamMainProviderTest.HELP_URL), lightAppTiles());
    }

    /** The light apps of the home screen's stored tiles. */
    private static List<String> lightAppTiles() {
        List<String> urls = new ArrayList<String>();
        // Only shortcut items count, and each contributes the app URL taken from its intent.
        for (ItemInfo item : LauncherBiz.getInstance().getAllItemInfoList()) {
            if (item instanceof LauncherShortcutInfo) {
                urls.add(LightAppManager.getInstance().extractAppUrlFromIntent(((LauncherShortcutInfo) item).intent));
            }
        }
        return urls;
    }

    @Test
    public void aNewerPackFromTheServerIsDownloadedAndAppliedAndItsAppKeepsOneTile() throws Exception {
        helpTile();

        update("help");

        List<LamAppRow> apps = LamAppHelper.queryAllApps(RuntimeEnvironment.getApplication());
        // The updated help pack replaces the old one instead of adding a second row.
        assertEquals(1, apps.size());
        assertEquals(LamMainProviderTest.HELP_URL, apps.get(0).appUrl);
        assertEquals(Collections.singletonList(LamMainProviderTest.HELP_URL), lightAppTiles());
    }

    @Test
    public void anAppThatTheNewPacksLackLosesItsTile() throws Exception {
        helpTile();

        // The new packs hold a guide app in place of help.
        update("guide");

        // Afterwards the only light-app tile is the guide app's, and help's tile is gone.
        assertEquals(Collections.singletonList("file:///lam_app/help.m.example/guide"), lightAppTiles());
    }
}
