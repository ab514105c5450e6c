/*
 * Drives load-state callbacks and serves page resources from local caches. onPageStarted posts a
 * loading notice and arms a ten-second timeout that reports error -1000. onPageFinished disarms
 * the timeout, unblocks network images and posts the loaded notice. shouldInterceptRequest answers
 * each request that WebCacheManager's policy allows, trying the download cache, then packaged
 * assets, then a blocking download. It also schedules a conditional refresh for stale entries that
 * are not images. Links to the help site stay in the view; other links go to an external activity.
 */
package com.syvaria.webengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvaria.home.SyvariaApplication;
import com.syvaria.webengine.cache.AssetCacheManager;
import com.syvaria.webengine.cache.WebCache;
import com.syvaria.webengine.cache.WebCacheManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SyvariaWebViewClient extends WebViewClient {
	private static final String TAG = "SyvariaWebViewClient";
	private static final int TIMEOUT = 10000;
	/**
	 * Five days in milliseconds (432,000,000), small enough for int arithmetic before it widens to
	 * long; caps how long any cached entry counts as fresh.
	 */
	private static final long MAX_EXPIRES = 1000 * 60 * 60 * 24 * 5;
	private Context mContext;
	private SyvariaWebView mWebView;
	private String mUserAgent;
	private String mMainUrl = "";
	/**
	 * Set when a resource is served from cache, and at every page start on versions before
	 * HONEYCOMB; cleared after each finished page on HONEYCOMB and later.
	 */
	private boolean mUseCache = false;
	/**
	 * Posted with a TIMEOUT delay at page start and removed at page finish, so it fires only for a
	 * page still loading after ten seconds.
	 */
	private Runnable mTimeoutTask = new Runnable() {
		
		@Override
		public void run() {
			IWebViewCallback callback = mWebView.getWebViewCallback();
			if (callback != null) {
				callback.onError(-1000);
			}
		}
	};
	
	private Runnable mLoadingTask = new Runnable() {
		
		@Override
		public void run() {
			IWebViewCallback callback = mWebView.getWebViewCallback();
			if (callback != null) {
				callback.onLoading();
			}
		}
	};
	
	private Runnable mStopLoadingTask = new Runnable() {
		
		@Override
		public void run() {
			IWebViewCallback callback = mWebView.getWebViewCallback();
			if (callback != null) {
				callback.onLoaded();
			}
		}
	};
	
	
	public SyvariaWebViewClient(Context context, SyvariaWebView webview, String ua) {
		super();
		mContext = context;
		mUserAgent = ua;
		mWebView = webview;
	}
	
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		Log.d(TAG, "doUpdateVisitedHistory url="+url);
		super.doUpdateVisitedHistory(view, url, isReload);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d(TAG, "onPageStarted(view, url, favicon) url="+url);
		super.onPageStarted(view, url, favicon);
		// Cancels a loaded notice still pending from an earlier page, so it cannot arrive after
		// this page's loading notice.
		SyvariaApplication.getInstance().removeFromMainThread(mStopLoadingTask);
		SyvariaApplication.getInstance().runOnMainThread(mLoadingTask);
		SyvariaApplication.getInstance().runOnMainThread(mTimeoutTask, TIMEOUT);
		mMainUrl = url;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mUseCache = true;
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d(TAG, "onPageFinished(view, url) url="+url);
		super.onPageFinished(view, url);
		// This is the only place in this class that cancels the timeout, so a page that never
		// finishes ends with onError(-1000).
		SyvariaApplication.getInstance().removeFromMainThread(mTimeoutTask);
		try{
			// Undoes the setBlockNetworkImage(true) from the SyvariaWebView constructor, so the
			// first page's images load after its text has finished.
			if (view.getSettings().getBlockNetworkImage()) {
				view.getSettings().setBlockNetworkImage(false);
			}
		}catch (Exception e) {
			
		}catch (Error e) {
			// not available on every platform version; safe to ignore
		}		
		IWebViewCallback cb = mWebView.getWebViewCallback();
		if (mUseCache || !mMainUrl.equals(url)) {
			SyvariaApplication.getInstance().runOnMainThread(mStopLoadingTask);
		} else {
			SyvariaApplication.getInstance().runOnMainThread(mStopLoadingTask);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mUseCache = false;
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d(TAG, "onReceivedError(view, errorCode, description, failingUrl) error="+errorCode);
		IWebViewCallback cb = mWebView.getWebViewCallback();
		if (cb != null) {
			// Shifts platform error codes, which are negative, into the positive range, apart from
			// the -1000 timeout code. For example, ERROR_HOST_LOOKUP (-2) is reported as 998.
			cb.onError(errorCode + 1000);
		}
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, 
			String host, String realm) {
		Log.d(TAG, "onReceivedHttpAuthRequest(view, errorCode, description, failingUrl)");
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d(TAG, "shouldOverrideUrlLoading(WebView view, String url)");
		// When view is a SyvariaWebView, this loadUrl is its override, which adds the help-site
		// headers. Returning true in both branches stops the WebView from loading the URL itself.
		if (SyvariaWebView.isHelpSite(url)) {
			view.loadUrl(url);
		} else {
			// a page of another host opens in the browser, away from the script interfaces
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		return true;
	}
	
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		Log.d(TAG, "shouldOverrideKeyEvent(WebView view, KeyEvent event)");
		return super.shouldOverrideKeyEvent(view, event);
	}
	
	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Log.d(TAG, "shouldInterceptRequest url=" + url);
		// This callback runs on a background thread, so the blocking synchDownload below does not
		// stall the UI. Returning null lets the WebView fetch the resource itself.
		if(!WebCacheManager.getInstance().canStorageCache(url)) {
			return null;
		}
		
		WebResourceResponse response = null;
		WebCache cache = WebCacheManager.getInstance().get(url);
		if(cache == null) {
			cache = AssetCacheManager.getInstance().getAssetCache(url);
		}
		if(cache == null) {		
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", mUserAgent);
			cache = WebCacheManager.getInstance().synchDownload(url, headers);
		} else {
			final WebCache fCache = cache;
			long currentMills = Calendar.getInstance().getTimeInMillis();
			// An entry is fresh until its save time plus the smaller of its own expires and five
			// days. For example, datetime 0 with expires of one hour gives 3,600,000; with expires
			// of ten days, the five-day cap of 432,000,000 applies.
			long maxExpires = cache.datetime + Math.min(MAX_EXPIRES, cache.expires);
			final String fUrl = url;
			Log.d(TAG, "use local cache url=" + cache + " maxExpires=" + maxExpires + " currentMills=" + currentMills);
			if (maxExpires < currentMills) {//不在有效期范围内
				// Images are never refreshed once stored. Other stale entries are still served
				// now, and a conditional request carrying their stored validators is posted 100 ms
				// later.
				if(!isEternalCache(cache)) {
					SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {
							//check update from server
							Map<String, String> headers = new HashMap<String, String>();
							if(!TextUtils.isEmpty(fCache.lastModified)) {
								headers.put("If-Modified-Since", fCache.lastModified);
							}
							if(!TextUtils.isEmpty(fCache.eTag)) {
								headers.put("If-None-Match", fCache.eTag);
							}
							headers.put("User-Agent", mUserAgent);
							WebCacheManager.getInstance().download(fUrl, headers, null);
						}
					}, 100);
				}
			}
		}
		if(cache != null) {
			Log.d(TAG, "use cache url=" + url);
			// Records that this page used cached content; onPageFinished reads the flag.
			mUseCache = true;
			response = new WebResourceResponse(cache.mimeType, cache.encoding, cache.data);
		}
		return response;
	}
	
	private boolean isEternalCache(WebCache cache) {
		// Any image MIME type counts as eternal; a null type does not.
		if(cache.mimeType != null && cache.mimeType.startsWith("image/")) {
			return true;
		}
		return false;
	}
	
	private int getUrlStatus(String url) {
		try{
			HttpURLConnection.setFollowRedirects(false);
			URL rUrl = new URL(url);
			HttpURLConnection con = (HttpURLConnection) rUrl.openConnection();
			con.setReadTimeout(5 * 1000);
			return con.getResponseCode();
		}catch(Exception e) {
			e.printStackTrace();
		}		
		return -100;		
	}
}
