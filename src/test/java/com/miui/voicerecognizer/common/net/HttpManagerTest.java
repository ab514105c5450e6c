/*
 * Checks how HttpManager.HttpGet handles cookies, using a local HttpServer on a loopback port that
 * the OS picks. The server logs each request's Cookie header, in order, in cookiesSent, so a test
 * can compare what the client sent on its first call and on later calls. The static
 * HttpManager.cookies store is shared by every call, so it is cleared before each test; otherwise
 * one test's session cookie would carry into the next.
 */
package com.miui.voicerecognizer.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    /**
     * Copy-on-write, because the server's handler thread appends to this list while the test
     * thread reads it.
     */
    private final List<String> cookiesSent = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private int port;

    // A server that answers "hello", sets a session cookie and notes the cookies that each request sent.
    @Before
    public void setUp() throws Exception {
        // Port 0 makes the OS choose a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            List<String> sent = exchange.getRequestHeaders().get("Cookie");
            // A request with no Cookie header is logged as "", so the first request made against
            // an empty store shows up as the empty string.
            cookiesSent.add(sent == null ? "" : String.join("; ", sent));
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        HttpManager.cookies.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void theFirstGetStoresTheReplysCookieAndTheNextSendsItBack() throws Exception {
        String url = "http://127.0.0.1:" + port + "/";
        assertEquals("hello", HttpManager.HttpGet(url));
        assertEquals("session", HttpManager.cookies.getCookies().get(0).getName());
        assertEquals("hello", HttpManager.HttpGet(url));

        assertEquals("", cookiesSent.get(0));
        assertTrue(cookiesSent.get(1), cookiesSent.get(1).contains("session=abc"));
    }

    @Test
    public void aCookieStoredForOneHostIsNotSentToAnother() throws Exception {
        assertEquals("hello", HttpManager.HttpGet("http://127.0.0.1:" + port + "/"));
        assertEquals("hello", HttpManager.HttpGet("http://localhost:" + port + "/"));

        assertEquals("", cookiesSent.get(1));
    }
}
