/*
 * Unbinds a named JavaScript interface: API 11 and later removes it, older versions rebind the
 * name to a bare Object.
 */
package com.syvaria.lam.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

public class LamWebViewUtil {
	@SuppressLint("NewApi")
	public static void removeJavascriptInterface(WebView webView, String name) {
        if (Build.VERSION.SDK_INT >= 11) {
        	webView.removeJavascriptInterface(name);
        } else {
        	Object nullObj = new Object();
        	webView.addJavascriptInterface(nullObj, name);
        }  
	}
}
