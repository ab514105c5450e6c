package com.syvaria.webengine.jsi;

import android.content.Context;

import com.syvaria.webengine.SyvariaWebView;

/**
 * Base of the objects that SyvariaWebView exposes to page script.
 */
public class JavascriptInterface {
	protected Context mContext;
	protected SyvariaWebView mWebView;

	public JavascriptInterface(Context context, SyvariaWebView webView) {
		mContext = context;
		mWebView = webView;
	}
}
