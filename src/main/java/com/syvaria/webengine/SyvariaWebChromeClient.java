package com.syvaria.webengine;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of SyvariaWebView: hands the page title to the view's callback.
 */
public class SyvariaWebChromeClient extends WebChromeClient {
	private SyvariaWebView mWebView;

	public SyvariaWebChromeClient(Context context, SyvariaWebView webView) {
		mWebView = webView;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		IWebViewCallback callback = mWebView.getWebViewCallback();
		if (callback != null) {
			callback.setTitle(title);
		}
	}
}
