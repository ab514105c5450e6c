/*
 * Has no members of its own; the constructor only forwards the context and view to
 * JavascriptInterface.
 */
package com.syvaria.webengine.jsi;

import android.content.Context;

import com.syvaria.webengine.SyvariaWebView;

/**
 * The page script's object "android.test".
 */
public class TestJavascriptInterface extends JavascriptInterface {

	public TestJavascriptInterface(Context context, SyvariaWebView webView) {
		super(context, webView);
	}
}
