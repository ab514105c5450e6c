package com.miui.voicerecognizer.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    @Test
    public void theFirstGetStoresTheReplysCookieAndTheNextSendsItBack() throws Exception {
        List<String> cookiesSent = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            List<String> sent = exchange.getRequestHeaders().get("Cookie");
            cookiesSent.add(sent == null ? "" : String.join("; ", sent));
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        HttpManager.cookies.clear();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals("hello", HttpManager.HttpGet(url));
            assertEquals("session", HttpManager.cookies.getCookies().get(0).getName());
            assertEquals("hello", HttpManager.HttpGet(url));

            assertEquals("", cookiesSent.get(0));
            assertTrue(cookiesSent.get(1), cookiesSent.get(1).contains("session=abc"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCookieStoredForOneHostIsNotSentToAnother() throws Exception {
        List<String> cookiesSent = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            List<String> sent = exchange.getRequestHeaders().get("Cookie");
            cookiesSent.add(sent == null ? "" : String.join("; ", sent));
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        HttpManager.cookies.clear();
        try {
            int port = server.getAddress().getPort();
            assertEquals("hello", HttpManager.HttpGet("http://127.0.0.1:" + port + "/"));
            assertEquals("hello", HttpManager.HttpGet("http://localhost:" + port + "/"));

            assertEquals("", cookiesSent.get(1));
        } finally {
            server.stop(0);
        }
    }
}
