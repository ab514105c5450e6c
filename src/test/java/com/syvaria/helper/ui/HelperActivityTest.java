/*
 * Tests how the help screen handles its web view under Robolectric: the first load and its
 * headers, links to other hosts, a load timeout, and the JavaScript bridge. Each test builds the
 * activity afresh and drives the WebViewClient or the bridge through ShadowWebView. Delayed work
 * is reached by moving the main looper's clock forward with idleFor.
 */
package com.syvaria.helper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.webengine.SyvariaWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The helper screen shows the help site in a SyvariaWebView, which sends the device's headers. */
@RunWith(RobolectricTestRunner.class)
public class HelperActivityTest {

    @Test
    public void loadsTheHelpSiteWithTheDeviceHeaders() {
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class).setup().get();
        SyvariaWebView webView = (SyvariaWebView) activity.findViewById(R.id.webview);
        // Before any page loads, the loading layout is showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());

        // The load does not happen during setup; moving the main looper's clock a second ahead
        // runs the work posted up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        ShadowWebView shadow = shadowOf(webView);
        assertEquals(activity.getString(R.string.helper_default_website), shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        assertEquals(activity.getPackageName(), headers.get("jj_aid"));
        // Only the length of jj_mid is checked, 32 characters, not its value.
        assertEquals(32, headers.get("jj_mid").length());
        assertTrue(webView.getSettings().getUserAgentString().contains("[pn=" + activity.getPackageName() + "]"));
    }

    // A link to another host opens in the browser, and that host gets no device headers.
    @Test
    public void aLinkToAnotherHostOpensInTheBrowserWithoutTheDeviceHeaders() {
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class).setup().get();
        SyvariaWebView webView = (SyvariaWebView) activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);

        // Returning true tells the WebView not to load the link itself.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://elsewhere.example/page.html"));

        // The clock was never moved forward here, so the help site's own load has not run either
        // and no URL at all was loaded.
        assertNull(shadow.getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://elsewhere.example/page.html", browser.getDataString());
        // The URL is loaded directly to see which headers that host would get.
        webView.loadUrl("http://elsewhere.example/page.html");
        assertNull(shadow.getLastAdditionalHttpHeaders().get("jj_mid"));
    }

    @Test
    public void aPageThatDoesNotFinishShowsTheErrorAfterTheTimeout() {
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class).setup().get();
        SyvariaWebView webView = (SyvariaWebView) activity.findViewById(R.id.webview);
        View error = activity.findViewById(R.id.layout_error);

        // Only onPageStarted is called and onPageFinished never is, so the page counts as still
        // loading.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1:9/hangs", null);
        // At 9.9 s the error is still hidden; 200 ms more makes 10.1 s, so the timeout falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(View.GONE, error.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.text_error), ((TextView) activity.findViewById(R.id.text_error)).getText());
    }

    @Test
    public void pagesCallTheAppBridgeAndItsTitleIsSetOnTheMainThread() throws Exception {
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class).setup().get();
        SyvariaWebView webView = (SyvariaWebView) activity.findViewById(R.id.webview);
        // The bridge is found under the name android.app, as pages see it.
        Object bridge = shadowOf(webView).getJavascriptInterface("android.app");
        // WebView exposes to pages only the methods marked with JavascriptInterface, so every
        // public method must carry the annotation; the assertion message names any that does not.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
            }
        }

        // The call comes from a thread other than the main one, as a page's bridge call does.
        Thread page = new Thread(() -> invoke(bridge, "setTitle", "From the page"));
        page.start();
        page.join();
        TextView title = (TextView) activity.findViewById(R.id.text_topbar_title);
        // Right after the call the title is still unchanged, because the change is posted to the
        // main looper rather than made on the calling thread.
        assertNotEquals("From the page", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("From the page", title.getText().toString());
    }

    /**
     * Reflection failures become an AssertionError, so a missing setTitle(String) fails the test
     * instead of being passed over.
     */
    private static void invoke(Object bridge, String name, String argument) {
        try {
            bridge.getClass().getMethod(name, String.class).invoke(bridge, argument);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
