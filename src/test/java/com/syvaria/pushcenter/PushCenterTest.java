package com.syvaria.pushcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.syvaria.home.foundation.ProcessManager;
import com.syvaria.push.util.SharepreferenceHelper;
import com.syvaria.testing.Await;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import pushserver.LocalPushServer;

/**
 * The push center in its process ":pushcenter", against the local push server stand-in: a
 * subscriber declared here for the type "news" is found by the center's start, which activates the
 * push client on the channel that the server names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCenterTest {

    private static final String ACTION_PUSH_MSG = "com.syvaria.pushcenter.ACTION_PUSH_MSG";

    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private Application app;
    private ServiceRunner services;
    private LocalPushServer server;

    @BeforeClass
    public static void inPushCenterProcess() {
        System.setProperty("start.process", ":pushcenter");
    }

    @AfterClass
    public static void backToMainProcess() {
        System.clearProperty("start.process");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        services = new ServiceRunner(app);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server, points the push client at it, declares the subscriber, starts the center. */
    private void startPushCenter(String channel) throws Exception {
        server = new LocalPushServer(channel, 60);
        server.start();
        app.getSharedPreferences("msg_center_perf", Context.MODE_PRIVATE).edit()
                .putString(SharepreferenceHelper.PREF_PUSH_DOMAIN, server.httpBase())
                .putString(SharepreferenceHelper.PREF_PUSH_URL, server.wsUrl()).commit();
        ComponentName subscriber = new ComponentName(app, "com.syvaria.test.NewsReceiver");
        ActivityInfo info = Shadows.shadowOf(app.getPackageManager()).addReceiverIfNotPresent(subscriber);
        info.metaData = new Bundle();
        info.metaData.putString("sub_type", "news");
        IntentFilter filter = new IntentFilter(ACTION_PUSH_MSG);
        filter.addDataType("com.syvaria.pushcenter/news");
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForReceiver(subscriber, filter);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The process started before the subscriber and the server were there; it starts again.
        ProcessManager.getInstance().onPluginAppCreate();
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        Await.onMainLooper(() -> {
            services.pump();
            return condition.getAsBoolean();
        });
    }

    private long logged(String part) {
        return server.log.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    public void startFindsTheSubscriberLogsInAndSubscribesOnTheOwnChannel() throws Exception {
        startPushCenter("syvaria");

        await(() -> logged("\"type\":\"subscribe\"") > 0);

        assertEquals(1, logged("POST /push/pushversion"));
        assertEquals(1, logged("GET /init"));
        assertTrue(logged("WS open") == 1 && logged("Cookie=JJSESSION=") == 1);
        assertEquals(1, logged("\"content\":\"[\\\"news,-1\\\"]\""));
    }
}
