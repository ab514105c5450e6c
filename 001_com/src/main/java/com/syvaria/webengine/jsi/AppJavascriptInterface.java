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
	

	public Context getContext() {
		return mContext;
	}
	
	public void clearHtml() {
		mWebView.post(new Runnable() {

			@Override
			public void run() {
				mWebView.clearHtml();
			}
		});
	}

	public void preformOnTouch() {
		mWebView.post(new Runnable() {

			@Override
			public void run() {
				mWebView.requestFocus();
			}
		});
	}

	public void setTitle(String text) {
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.setTitle(text);
		}
	}

	public boolean isFullScreen() {
		return BuildInfo.ENABLE_FULL_SCREEN;
	}

	public void setTopbarStatus(boolean show) {
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.setTopbarStatus(show);
		}
	}
	
	public void setSystemUIStatus(boolean show) {
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.setSystemUIStatus(show);
		}
	}	

	public void startPostLoading() {
		// 设置WebView加载标志
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.onPosting();
		}
	}

	public void stopPostLoading() {
		IWebViewCallback webViewCallback = mWebView.getWebViewCallback();
		if (null != webViewCallback) {
			webViewCallback.onPosted();
		}
	}

	public Intent getIntent(String jsonContent) {
		return JsonProtocol.getIntent(jsonContent);
	}

	public IntentFilter getIntentFilter(String jsonContent) {
		return JsonProtocol.getIntetnFilter(jsonContent);
	}

	public Uri getUri(String jsonContent) {
		return JsonProtocol.getUri(jsonContent);
	}	

	public void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	public void startService(Intent intent) {
		mContext.startService(intent);
	}

	public void stopService(Intent intent) {
		mContext.stopService(intent);
	}

	public void registerReceiver(BroadcastReceiver receiver,
			IntentFilter intentFilter) {
		mContext.registerReceiver(receiver, intentFilter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		mContext.unregisterReceiver(receiver);
	}

}
