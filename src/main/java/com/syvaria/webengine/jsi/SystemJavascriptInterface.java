/*
 * Adds no members of its own: the constructor only hands the context and view to
 * JavascriptInterface.
 */
package com.syvaria.webengine.jsi;

import android.content.Context;

import com.syvaria.webengine.SyvariaWebView;

/**
 * The page script's object "android.system".
 */
public class SystemJavascriptInterface extends JavascriptInterface {

	public SystemJavascriptInterface(Context context, SyvariaWebView webView) {
		super(context, webView);
	}
}
