/*
 * Declares nothing beyond its base; the constructor just passes the context and web view up to
 * JavascriptInterface.
 */
package com.syvaria.webengine.jsi;

import android.content.Context;

import com.syvaria.webengine.SyvariaWebView;

/**
 * The page script's object "android.syvaria".
 */
public class SyvariaJavascriptInterface extends JavascriptInterface {

	public SyvariaJavascriptInterface(Context context, SyvariaWebView webView) {
		super(context, webView);
	}
}
