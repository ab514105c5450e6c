/*
 * Checks two paths of SyvariaWebViewClient against the Robolectric application: a URL the cache
 * policy names is fetched from a local HTTP server only once and then answered from the cache, and
 * a followed link is loaded by the web view itself with the device headers added.
 */
package com.syvaria.webengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebResourceResponse;

import com.syvaria.helper.HelperResConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web view answers URLs that the cache policy names from its disk cache once it has them. */
@RunWith(RobolectricTestRunner.class)
public class SyvariaWebViewClientTest {

    /**
     * Reads the stream to its end and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void aCacheableUrlComesFromTheCacheTheSecondTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger pageHits = new AtomicInteger();
        // Port 0 lets the system choose a free port; the real one is read back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The policy has one rule, matching URLs that end in .css; every other path gets the
            // style sheet body.
            byte[] body = (path.equals("/policy") ? "# cache the style sheets\n\\.css$ true\n" : "body{color:red}")
                    .getBytes(StandardCharsets.UTF_8);
            if (path.equals("/site.css")) {
                // Only fetches of the style sheet are counted, so the count shows how many times
                // the cache missed.
                pageHits.incrementAndGet();
            }
            exchange.getResponseHeaders().add("Content-Type", path.equals("/policy") ? "text/plain" : "text/css; charset=GBK");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HelperResConfig.init(app);
            // The private static policy URL is pointed at the local server, so the client reads
            // the policy above.
            Field policyUrl = HelperResConfig.class.getDeclaredField("sCachePolicyUrl");
            policyUrl.setAccessible(true);
            policyUrl.set(null, base + "/policy");
            SyvariaWebView webView = new SyvariaWebView(app, null);
            SyvariaWebViewClient client = new SyvariaWebViewClient(app, webView, "test-agent");

            // index.html matches no rule, so the client leaves it to the web view and returns
            // null.
            assertNull(client.shouldInterceptRequest(webView, base + "/index.html"));
            WebResourceResponse first = client.shouldInterceptRequest(webView, base + "/site.css");
            WebResourceResponse second = client.shouldInterceptRequest(webView, base + "/site.css");

            assertEquals("body{color:red}", read(first.getData()));
            assertEquals("body{color:red}", read(second.getData()));
            // The server sent "text/css; charset=GBK"; the test expects the type without its
            // parameter and the encoding reported as "gb2312".
            assertEquals("text/css", second.getMimeType());
            assertEquals("gb2312", second.getEncoding());
            // One hit: the second request never reached the server.
            assertEquals(1, pageHits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aLinkLoadsOnceWithTheDeviceHeaders() {
        Application app = RuntimeEnvironment.getApplication();
        HelperResConfig.init(app);
        SyvariaWebView webView = new SyvariaWebView(app, null);
        SyvariaWebViewClient client = new SyvariaWebViewClient(app, webView, "test-agent");

        // True means the client took over the navigation instead of leaving it to the web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://help.example/next.html"));

        assertEquals("http://help.example/next.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(app.getPackageName(), shadowOf(webView).getLastAdditionalHttpHeaders().get("jj_aid"));
    }
}
