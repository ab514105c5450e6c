/*
 * Cordova web view client for versions before Ice Cream Sandwich. Proc holds the page-finished and
 * URL-override steps it shares with the IceCream client, so both behave alike once Cordova has had
 * its turn.
 */
package com.syvaria.lam.comp;

import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebViewClient;

public class LamWebViewClient extends CordovaWebViewClient {
    public LamWebViewClient(CordovaInterface cordova, LamWebView view) {
        super(cordova, view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Proc.procOnPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url) ? true : Proc.procShouldOverrideUrlLoading(view, url);
    }

    protected static class Proc {
        public static void procOnPageFinished(WebView view, String url) {
            if (view instanceof LamWebView) {
                (((LamWebView) view)).onPageFinished();
            }
        }

        /**
         * A navigation is taken over only when realizeLamUrl changes the URL: the real URL is
         * loaded in a posted call and true cancels the original, while an unchanged URL returns
         * false so the WebView loads it itself.
         */
        public static boolean procShouldOverrideUrlLoading(final WebView view, String url) {
            boolean override = true;
            final String realUrl = LamEnv.realizeLamUrl(url);
            if (!url.equals(realUrl)) {
                LamEnv.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(realUrl);
                    }
                });
            } else {
                override = false;
            }
            return override;
        }
    }
}
