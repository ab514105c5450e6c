/*
 * Uses the same Lam hooks as LamWebViewClient on Ice Cream Sandwich and later, built on Cordova's
 * IceCream client.
 */
package com.syvaria.lam.comp;

import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.IceCreamCordovaWebViewClient;

public class LamWebViewClient_IceCream extends IceCreamCordovaWebViewClient {
    public LamWebViewClient_IceCream(CordovaInterface cordova, LamWebView view) {
        super(cordova, view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LamWebViewClient.Proc.procOnPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Cordova's own handling wins, and Proc runs only when it returns false.
        return super.shouldOverrideUrlLoading(view, url) ? true : LamWebViewClient.Proc.procShouldOverrideUrlLoading(view, url);
    }
}
