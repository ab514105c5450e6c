/*
 * Bridges page scripts to the host app. Some methods forward to the web view's callback, some to
 * the web view itself, some to JsonProtocol parsers, and some straight to the Context. getContext
 * and isFullScreen just return a field or a build constant. View changes such as clearing HTML or
 * taking focus are posted to the view's thread, because JavaScript interface methods are called on
 * a WebView background thread. Callback-based methods look up the callback on each call and do
 * nothing when none is set. Intent, IntentFilter and Uri objects built from JSON here can be
 * passed back into the Context methods.
 */
package com.syvaria.webengine.jsi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.syvaria.home.BuildInfo;
import com.syvaria.webengine.IWebViewCallback;
import com.syvaria.webengine.SyvariaWebView;
import com.syvaria.webengine.JsonProtocol;

public class AppJavascriptInterface extends JavascriptInterface {

	public AppJavascriptInterface(Context context, SyvariaWebView syvariaWebView) {
		super(context, syvariaWebView);
	}
	

	@android.webkit.JavascriptInterface
	public Context getContext() {
		return mContext;
	}
	
	@android.webkit.JavascriptInterface
	public void clearHtml() {
		// Posting moves clearHtml onto the UI thread; calling the view directly from the bridge
		// thread would touch it off its own thread.
		mWebView.post(new Runnable() {

			@Override
			public void run() {
				mWebView.clearHtml();
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void preformOnTouch() {
		mWebView.post(new Runnable() {

			@Override
			public void run() {
				mWebView.requestFocus();
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void setTitle(String text) {
		// The callback is fetched on every call rather than cached, so one set or cleared later is
		// honoured; with none set the title is dropped silently.
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.setTitle(text);
		}
	}

	@android.webkit.JavascriptInterface
	public boolean isFullScreen() {
		// This is a build-time constant, so every call returns the same value.
		return BuildInfo.ENABLE_FULL_SCREEN;
	}

	@android.webkit.JavascriptInterface
	public void setTopbarStatus(boolean show) {
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.setTopbarStatus(show);
		}
	}
	
	@android.webkit.JavascriptInterface
	public void setSystemUIStatus(boolean show) {
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.setSystemUIStatus(show);
		}
	}	

	@android.webkit.JavascriptInterface
	public void startPostLoading() {
		// 设置WebView加载标志
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			// This starts the posting state that stopPostLoading ends through onPosted; the order
			// of the two calls is left to the page.
			webViewCallback.onPosting();
		}
	}

	@android.webkit.JavascriptInterface
	public void stopPostLoading() {
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.onPosted();
		}
	}

	@android.webkit.JavascriptInterface
	public Intent getIntent(String jsonContent) {
		// Turns the page's JSON description into an Intent that can then be passed to
		// sendBroadcast, startActivity, startService or stopService.
		return JsonProtocol.getIntent(jsonContent);
	}

	@android.webkit.JavascriptInterface
	public IntentFilter getIntentFilter(String jsonContent) {
		return JsonProtocol.getIntentFilter(jsonContent);
	}

	@android.webkit.JavascriptInterface
	public Uri getUri(String jsonContent) {
		return JsonProtocol.getUri(jsonContent);
	}	

	@android.webkit.JavascriptInterface
	public void sendBroadcast(Intent intent) {
		// Unlike the view methods, Context calls are made directly on the calling thread without
		// posting.
		mContext.sendBroadcast(intent);
	}

	@android.webkit.JavascriptInterface
	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	@android.webkit.JavascriptInterface
	public void startService(Intent intent) {
		mContext.startService(intent);
	}

	@android.webkit.JavascriptInterface
	public void stopService(Intent intent) {
		mContext.stopService(intent);
	}

	@android.webkit.JavascriptInterface
	public void registerReceiver(BroadcastReceiver receiver,
			IntentFilter intentFilter) {
		mContext.registerReceiver(receiver, intentFilter);
	}

	@android.webkit.JavascriptInterface
	public void unregisterReceiver(BroadcastReceiver receiver) {
		// This must receive the same instance given to registerReceiver; Android throws
		// IllegalArgumentException for a receiver that was never registered.
		mContext.unregisterReceiver(receiver);
	}

}
