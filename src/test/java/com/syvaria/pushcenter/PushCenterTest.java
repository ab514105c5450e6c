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
import com.syvaria.push.MessageCenter;
import com.syvaria.push.util.SharepreferenceHelper;
import com.syvaria.testing.Await;
import com.syvaria.testing.WorkLoopers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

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

    /**
     * Runs the services and the main looper until the condition holds. A new connection's init goes out once the
     * client's threads have ended the start that opened it, which adds the client's listener.
     */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        Await.onMainLooper(() -> {
            services.pump();
            if (server.holdsInits()) {
                WorkLoopers.idle("jj_service");
                WorkLoopers.idle("jj_push");
                server.sendInits();
            }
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
        assertEquals(1, logged("\\\"news,-1\\\""));
    }

    @Test
    public void laterStartWithTheChannelStoredActivatesAndUnbinds() throws Exception {
        SharepreferenceHelper.setCurPushVersion("syvaria");
        startPushCenter("syvaria");
        await(() -> logged("\"type\":\"subscribe\"") == 1);
        assertEquals(1, logged("GET /init"));
        assertEquals(1, logged("\\\"news,-1\\\""));

        MessageCenter.getInstance().unBind("open-id");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("onUnbind")));
    }

    @Test
    public void payloadReachesTheSubscriberOnceAndIsConfirmed() throws Exception {
        startPushCenter("syvaria");
        await(() -> logged("\"type\":\"subscribe\"") > 0);
        JSONObject content = new JSONObject();
        content.put("body", "<p>Rain</p>");
        content.put("desc", "Rain today");

        long mid = server.publish("news", content, true);
        await(() -> received.size() == 1 && logged("\"type\":\"confirm\"") == 1);

        Intent delivered = received.get(0);
        assertEquals("com.syvaria.pushcenter/news", delivered.getType());
        JSONObject msg = JSONObject.parseObject(delivered.getStringExtra("push_msg"));
        assertEquals(mid, msg.getLongValue("mid"));
        assertEquals("Rain today", msg.getJSONObject("content").getString("desc"));
        assertEquals(1, logged("\"mid\":" + mid + ","));

        // The same mid again is confirmed again but not handed on.
        server.resend(mid);
        await(() -> logged("\"type\":\"confirm\"") == 2);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void heartbeatsAreEchoedAndTheClientReconnectsAfterTheServerCloses() throws Exception {
        startPushCenter("syvaria");
        // The client's thread holds its first heartbeat once it has taken the init.
        await(() -> logged("\"type\":\"subscribe\"") == 1 && SharepreferenceHelper.getPushServiceOnlineState()
                && WorkLoopers.holdsWork("jj_push"));

        // The first heartbeat goes 3 s after init, the next one a heart_beat (60 s) later, set when the first has
        // gone; each echo stops the 32 s reply check, so no reconnect comes between them.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await(() -> logged("\"type\":\"hb\"") == 1 && echoed() == 1);
        WorkLoopers.idle("jj_push");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> logged("\"type\":\"hb\"") == 2 && echoed() == 2);
        assertEquals(1, logged("WS open"));

        server.closeConnections();
        await(() -> !SharepreferenceHelper.getPushServiceOnlineState());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> logged("WS open") == 2 && logged("\"type\":\"subscribe\"") == 2);
    }

    /** The heartbeat replies that the client took as the answer to its last heartbeat. */
    private static long echoed() {
        return ShadowLog.getLogsForTag("SyvariaPush_SyvariaPushCore").stream()
                .filter(log -> log.msg.startsWith("收到有效的心跳回复")).count();
    }

    @Test
    public void getuiChannelBindsAndDeliversThroughTheSameDispatch() throws Exception {
        startPushCenter("getui");
        await(() -> logged("POST /push/bind?v=1") == 1 && SharepreferenceHelper.getClientId("getui_client_id") != null);
        assertEquals(1, logged("\\\"news,-1\\\""));
        assertEquals(0, logged("GET /init"));

        long mid = server.publish("news", new JSONObject(), true);
        await(() -> received.size() == 1 && logged("POST /push/confirm?v=1") == 1);

        assertEquals(mid, JSONObject.parseObject(received.get(0).getStringExtra("push_msg")).getLongValue("mid"));
        assertTrue(SharepreferenceHelper.getPushServiceOnlineState());
    }

    @Test
    public void monitorActivatesPushAgainWhenOffline() throws Exception {
        startPushCenter("syvaria");
        await(() -> logged("\"type\":\"subscribe\"") == 1 && SharepreferenceHelper.getPushServiceOnlineState());
        server.closeConnections();
        await(() -> !SharepreferenceHelper.getPushServiceOnlineState());

        // The monitor looks 3 minutes after the start.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        await(() -> logged("POST /push/pushversion") == 2 && logged("\"type\":\"subscribe\"") == 2);
    }
}
