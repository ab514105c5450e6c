/*
 * Checks HttpRequester against a loopback HTTP server that echoes the request back. Before each
 * test the server starts on a port the system picks, and url points at its /echo path. After each
 * test the server stops. The helper await hands the requester a sink and blocks until the sink
 * reports. It turns success into "status body" text and any failure into the exception itself, so
 * each test compares one value.
 */
package com.syvaria.library.tools.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequesterTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below. A backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The reply is the method, the X-Tag header and the body joined by spaces. For the
            // POST test this is "POST t1 hello", which the client sees as "201 POST t1 hello".
            String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Tag") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent in the headers must match the bytes written, so the body is encoded
            // before the headers go out.
            exchange.sendResponseHeaders(201, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Both callbacks feed one queue, so whichever fires first decides the result. If no callback
     * comes within 20 seconds, poll returns null, which fails the assertions instead of hanging.
     */
    private static Object await(HttpRequester requester) throws Exception {
        BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        requester.request(new IHttpRespSink() {
            @Override
            public void onHttpResp(HttpRespFd respFd) {
                try {
                    HttpResponse response = respFd.getResponse();
                    outcome.add(response.getStatusLine().getStatusCode() + " "
                            + EntityUtils.toString(response.getEntity()));
                } catch (Exception e) {
                    outcome.add(e);
                } finally {
                    // The response is closed even when reading it throws.
                    respFd.close();
                }
            }

            @Override
            public void onHttpError(Exception e) {
                outcome.add(e);
            }
        });
        return outcome.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void postsHeadersAndEntityAndHandsTheResponseToTheSink() throws Exception {
        HttpRequester requester = new HttpRequester(RuntimeEnvironment.getApplication(), url);
        requester.setMethod("POST");
        requester.addHeader("X-Tag", "t1");
        requester.setEntity(new StringEntity("hello"));

        assertEquals("201 POST t1 hello", await(requester));
    }

    @Test
    public void unknownMethodGoesToOnHttpError() throws Exception {
        HttpRequester requester = new HttpRequester(RuntimeEnvironment.getApplication(), url);
        // The requester does not take FETCH. The test expects an IllegalStateException to arrive
        // through the sink, not a response or a throw from request.
        requester.setMethod("FETCH");

        Object outcome = await(requester);
        // The outcome's text is the failure message, so an unexpected response string or null
        // shows up in the report.
        assertTrue(String.valueOf(outcome), outcome instanceof IllegalStateException);
    }
}
