package com.syvaria.helper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syvaria.family.R;
import com.syvaria.webengine.SyvariaWebView;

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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        ShadowWebView shadow = shadowOf(webView);
        assertEquals(activity.getString(R.string.helper_default_website), shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        assertEquals(activity.getPackageName(), headers.get("jj_aid"));
        assertEquals(32, headers.get("jj_mid").length());
        assertTrue(webView.getSettings().getUserAgentString().contains("[pn=" + activity.getPackageName() + "]"));
    }
}
