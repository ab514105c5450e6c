/*
 * Checks EventReporter against a local HttpServer that queues each /report request's body and
 * oem_type header. Events written through getInstance() before createInstance() sets a URL are
 * kept and not sent. Once createInstance() runs, a report sends them together with later events,
 * in one JSON body carrying the aid.
 */
package com.syvaria.library.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventReporterTest {
    private HttpServer server;
    /**
     * Each entry holds the request body and the oem_type header value, in arrival order.
     */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the test reads back when building the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(new String[] {body, exchange.getRequestHeaders().getFirst("oem_type")});
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void keepsEventsUntilAUrlIsSetThenSendsThemWithRuntimeInfos() throws Exception {
        EventReporter reporter = EventReporter.getInstance();
        reporter.writeEvent("act_create", "Home", Collections.singletonMap("action", "MAIN"));
        reporter.tryReportNow();
        // poll() does not block, so this only checks that nothing has arrived by this point.
        assertNull(received.poll());

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
        // Configures the same instance the test already holds, passing an aid, the URL, "3", a
        // supplier of the oem_type header and a report policy.
        EventReporter.createInstance(RuntimeEnvironment.getApplication(), "aid1", url, "3",
                () -> Collections.singletonList(Pair.create("oem_type", "general")),
                EventReporter.EventReportPolicy.REPORT_HEADERS_WHEN_NON_WIFI);
        reporter.writeEvent("calling", null, null);
        reporter.tryReportNow();

        // Waits up to 10 s. On timeout poll returns null and the next line fails with a
        // NullPointerException.
        String[] request = received.poll(10, TimeUnit.SECONDS);
        JSONObject body = new JSONObject(request[0]);
        assertEquals("aid1", body.getString("aid"));
        assertEquals("general", request[1]);
        JSONArray events = body.getJSONArray("events");
        // Both events arrive in one request, in the order they were written.
        assertEquals(2, events.length());
        assertEquals("act_create", events.getJSONObject(0).getString("event"));
        assertEquals("MAIN", events.getJSONObject(0).getJSONObject("params").getString("action"));
        assertEquals("calling", events.getJSONObject(1).getString("event"));
        // A null value is sent as an empty string.
        assertEquals("", events.getJSONObject(1).getString("value"));
    }
}
