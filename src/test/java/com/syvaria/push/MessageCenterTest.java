/*
 * Tests the push client's handling of the reply to its version request. Each test goes through
 * firstErrorAgainst, which stores a push domain in the client's preferences, registers a listener
 * that queues error codes, prepares and inits the MessageCenter, and waits on the main looper for
 * the first code. One test serves a channel the client does not know and expects error 1100 after
 * a single request. The other first serves a reply that is not JSON and expects a second fetch
 * before the same error.
 */
package com.syvaria.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.syvaria.model.IMsgListener;
import com.syvaria.model.PushData;
import com.syvaria.push.util.SharepreferenceHelper;
import com.syvaria.testing.Await;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.LocalPushServer;

/** The push client's API against the local push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    /**
     * Set only by tests that use LocalPushServer; it stays null in the others, hence the check in
     * tearDown.
     */
    private LocalPushServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    // Starts the client against the given push domain and gives the first error that it reports.
    private static Integer firstErrorAgainst(String pushDomain) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the domain is stored before prepare runs; the file and
        // key must be the ones the client reads.
        app.getSharedPreferences("msg_center_perf", Context.MODE_PRIVATE).edit()
                .putString(SharepreferenceHelper.PREF_PUSH_DOMAIN, pushDomain).commit();
        // Error codes may arrive on another thread, so they go into a thread-safe queue that the
        // test thread polls.
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        IMsgListener listener = new IMsgListener() {
            public void onResult(PushData result) { }
            public void onError(int errCode) { errors.add(errCode); }
            public void onConnected() { }
            public void onClosed() { }
            public void onBind() { }
            public void onUnbind() { }
            public void onStateChanged(boolean isOnline) { }
        };

        MessageCenter.prepare(app);
        MessageCenter.getInstance().init(listener, "oid-1", Arrays.asList("news,-1"));
        // If no error comes, Await fails the test with an AssertionError after about 10 s.
        return Await.onMainLooper(errors);
    }

    @Test
    public void versionReplyForAnUnknownChannelIsReportedAndStartsNoChannel() throws Exception {
        server = new LocalPushServer("other", 60);
        server.start();

        assertEquals(Integer.valueOf(1100), firstErrorAgainst(server.httpBase()));
        // One log entry means only the version request was made and nothing followed it.
        assertEquals(1, server.log.size());
    }

    @Test
    public void versionReplyThatIsNoJsonIsFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the domain.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/push/pushversion", exchange -> {
            // The first request gets HTML, and every later one gets JSON naming the channel
            // "other".
            byte[] body = (fetches.incrementAndGet() == 1 ? "<html>busy</html>" : "{\"status\":1,\"version\":\"other\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            assertEquals(Integer.valueOf(1100), firstErrorAgainst("http://127.0.0.1:" + http.getAddress().getPort()));
            // Exactly two fetches: the HTML reply caused one more request, and the JSON reply
            // caused none.
            assertEquals(2, fetches.get());
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            http.stop(0);
        }
    }
}
