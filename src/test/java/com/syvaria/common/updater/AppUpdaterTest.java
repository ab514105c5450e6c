/*
 * Runs AppUpdater against a local HTTP server that serves a version description and an APK. It
 * checks how a check compares the served version with the installed one, how a download completes,
 * and how the downloaded file is copied out. The check URL is written into the updater's own
 * preferences before prepare, with automatic checks off, so the test's own calls drive every
 * check. Callbacks land in blocking queues that Await drains on the main looper.
 */
package com.syvaria.common.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import com.syvaria.testing.Await;
import com.syvaria.testing.WorkLoopers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdaterTest {
    /**
     * These are the exact bytes the server sends as the APK, and the copied file must equal them.
     */
    private static final byte[] APK = "new apk bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /**
     * It is written by the test thread and read by the server thread on each request, so it is
     * volatile; changing it lets one server report first the same version and then a newer one.
     */
    private volatile int servedVersion;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is rebuilt on every request, so a change to servedVersion between checks takes
        // effect. Its url is the relative "app.apk", and a download can succeed only if it
        // resolves against the check URL to /update/app.apk, the one other path served.
        server.createContext("/update/latest.json", exchange -> {
            byte[] body = ("{\"version\":" + servedVersion + ",\"versionName\":\"2.0\",\"size\":\"13B\","
                    + "\"updateLog\":\"fixes\",\"url\":\"app.apk\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/update/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    // Points the updater at the local server and prepares it with automatic checks off.
    private AppUpdater prepareWithAutoUpdateOff(Application app) {
        // commit writes synchronously, so the local URL is stored before prepare runs.
        app.getSharedPreferences("appupdater_config", Context.MODE_PRIVATE).edit()
                .putString("PREF_UPDATE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/update/latest.json")
                .commit();
        AppUpdateConfig config = new AppUpdateConfig();
        config.setAutoUpdate(false);
        AppUpdater.prepare(app, config);
        return AppUpdater.getInstance();
    }

    @Test
    public void checksTheConfiguredUrlThenDownloadsANewerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUpdater updater = prepareWithAutoUpdateOff(app);
        int installed = AppUpdaterUtil.getVersionCode(app);
        BlockingQueue<Object[]> checks = new LinkedBlockingQueue<>();

        servedVersion = installed;
        updater.checkNow((status, version) -> checks.add(new Object[] {status, version}));
        // Status 1 with a null version means the served version equals the installed one, so
        // nothing is new.
        Object[] same = Await.onMainLooper(checks);
        assertEquals(1, same[0]);
        assertNull(same[1]);
        assertFalse(updater.hasNewVersion());

        // One above the installed code is enough to count as new: status 0, with the parsed
        // UpdateVersion whose versionName is "2.0".
        servedVersion = installed + 1;
        updater.checkNow((status, version) -> checks.add(new Object[] {status, version}));
        Object[] newer = Await.onMainLooper(checks);
        assertEquals(0, newer[0]);
        assertEquals("2.0", ((UpdateVersion) newer[1]).versionName);
        assertTrue(updater.hasNewVersion());

        BlockingQueue<Object[]> downloads = new LinkedBlockingQueue<>();
        updater.downloadNow(new IAppDownloadListener() {
            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadProgress(int progress) {
            }

            @Override
            public void onDownloadCompleted(int status, String filePath) {
                downloads.add(new Object[] {status, filePath});
            }
        });
        // Status 0 means the download finished; the file path it reports is not checked here.
        assertEquals(0, Await.onMainLooper(downloads)[0]);
        File copy = new File(app.getCacheDir(), "update.apk");
        // copyReadyFile writes the downloaded APK to the given path and returns true when it did
        // so.
        assertTrue(updater.copyReadyFile(copy.getPath()));
        assertArrayEquals(APK, Files.readAllBytes(copy.toPath()));
        // A file already at the path is kept.
        Files.write(copy.toPath(), new byte[] {1});
        // The copy returns false and the existing one-byte file stays untouched.
        assertFalse(updater.copyReadyFile(copy.getPath()));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(copy.toPath()));
    }

    // With automatic checks off, a check the user asks for queues no automatic one after it.
    @Test
    public void aManualCheckLeavesAutomaticChecksOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepareWithAutoUpdateOff(app);
        servedVersion = AppUpdaterUtil.getVersionCode(app);
        BlockingQueue<Integer> checks = new LinkedBlockingQueue<>();

        AppUpdater.getInstance().checkNow((status, version) -> checks.add(status));
        assertEquals(1, (int) Await.onMainLooper(checks));
        // Idling the updater's worker thread lets the manual check finish; after that the thread
        // must hold no further queued work.
        WorkLoopers.idle("AppUpdater-Thread");

        assertFalse(WorkLoopers.holdsWork("AppUpdater-Thread"));
    }
}
