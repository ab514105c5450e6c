package com.syvaria.lam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvaria.lam.caller_assist.LamAppHelper;
import com.syvaria.lam.caller_assist.LamAppRow;
import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.pack_updater_proc.LamPackUpdaterService;
import com.syvaria.testing.Await;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** Fills the server's folder: its GPL names the help pack 1.1, a copy of the bundled one. */
    private static void fill(Path root, String base) throws Exception {
        Path pack = root.resolve("packs/help.m.example_help_1.1.pack");
        Path bundled = Path.of("001_com/src/main/assets/lam/packs.init/help.m.example_help_1.0.pack");
        try (Stream<Path> files = Files.walk(bundled)) {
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
        Files.writeString(manif, Files.readString(manif).replace("\"version\": \"1.0\"", "\"version\": \"1.1\""));
        Files.createDirectories(root.resolve("repo"));
        Files.writeString(root.resolve("repo/gpl.r.default.json"), "{\"version\": \"1.1\", \"download_basic_url\": \"" + base
                + "packs\", \"pack_list\": [{\"organization\": \"help.m.example\", \"artifact\": \"help\", \"version\": \"1.1\","
                + " \"relative_path\": \"help.m.example_help_1.1.pack\"}]}");
    }

    @Test
    public void aNewerPackFromTheServerIsDownloadedAndApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Await.onMainLooper(LamEnv::isPhase2Inited);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Path folder = Files.createTempDirectory("packserver");
        LamPackServer server = new LamPackServer(folder.toFile());
        try {
            fill(folder, server.getBaseUrl());
            app.getSharedPreferences(LamConst.PACK_SERVER_PREF_FILE, Context.MODE_PRIVATE).edit()
                    .putString(LamConst.PREF_PACK_SERVER_URL, server.getBaseUrl()).commit();
            newProcess();

            Robolectric.buildService(LamPackUpdaterService.class,
                    new Intent(LamConst.INTERNAL_PACK_UPDATER_ACTION_TOUCH)).create().startCommand(0, 1);
            Intent ready = new Intent(LamConst.INTERNAL_WORK_ACTION_ON_DL_PACKS_READY).setClassName(app, LamConst.MAIN_SERVICE_CLASSNAME);
            Await.onMainLooper(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(ready::filterEquals));
            newProcess();
            Robolectric.buildService(LamMainService.class, ready).create().startCommand(0, 2);

            Await.onMainLooper(() -> "1.1".equals(LamAppHelper.queryAllApps(app).get(0).appVer));
            List<LamAppRow> apps = LamAppHelper.queryAllApps(app);
            assertEquals(1, apps.size());
            assertEquals(LamMainProviderTest.HELP_URL, apps.get(0).appUrl);
        } finally {
            server.stop();
        }
    }
}
