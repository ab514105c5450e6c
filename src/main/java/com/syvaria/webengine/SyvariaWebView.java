/*
 * Configures a WebView for pages from the help site. It sets a transparent background and enables
 * JavaScript. It extends the user agent with app and device fields, installs the chrome and view
 * clients from this package, and registers script interfaces under names in the android.*
 * namespace. Network images start blocked, and SyvariaWebViewClient unblocks them when a page
 * finishes. Every load goes through the two-argument loadUrl, which adds device and app id headers
 * only for help-site URLs. The client routes help-site links back through that method.
 */
package com.syvaria.webengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.helper.HelperResConfig;
import com.syvaria.webengine.jsi.AppJavascriptInterface;
import com.syvaria.webengine.jsi.SyvariaJavascriptInterface;
import com.syvaria.webengine.jsi.SystemJavascriptInterface;
import com.syvaria.webengine.jsi.TestJavascriptInterface;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class SyvariaWebView extends WebView {
	/**
	 * Listener the client reads on every load event; it may stay null, and the client checks for
	 * null before each call.
	 */
	private IWebViewCallback mCallback;
	private String mUserAgent;
	
	public SyvariaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		getSettings().setDefaultTextEncodingName("UTF-8");
		getSettings().setJavaScriptEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		try{
			getSettings().setBlockNetworkImage(true);
		}catch (Exception e) {
			
		}catch (Error e) {
			// not available on every platform version; safe to ignore
		}
		// Must run before the user agent is captured below, so that mUserAgent, and the client
		// that receives it in init, carry the appended fields.
		initUserAgent();
		mUserAgent = getSettings().getUserAgentString();
		init();
	}
	
	public void clearHtml() {
		loadUrl("javascript:document.getElementsByTagName(\"html\")[0].innerHTML=''");
	}
	
	public void setWebViewCallback(IWebViewCallback callback) {
		mCallback = callback;
	}
	
	public IWebViewCallback getWebViewCallback() {
		return mCallback;
	}
	
	private void initUserAgent() {
		String ua = getSettings().getUserAgentString();
		// Appends package name, version name, SDK and product to the platform user agent, each as
		// a bracketed key=value field.
		ua += String.format(";jeejen:[pn=%s][cv=%s][sv=%s][p=%s];", 
				SystemUtil.getPackageName(getContext()), 
				SystemUtil.getVersionName(getContext()), 
				SystemUtil.getSDK(), 
				SystemUtil.getProduct());
		getSettings().setUserAgentString(ua);					
	}
	
	@SuppressLint("NewApi")
	private void init() {
		setWebChromeClient(new SyvariaWebChromeClient(getContext(), this));
		setWebViewClient(new SyvariaWebViewClient(getContext(), this, mUserAgent));
		// Each object can be reached from page script by the name given; registration happens
		// once, from the constructor.
		addJavascriptInterface(new SyvariaJavascriptInterface(getContext(), this), "android.syvaria");
		addJavascriptInterface(new SystemJavascriptInterface(getContext(), this), "android.system");
		addJavascriptInterface(new AppJavascriptInterface(getContext(), this), "android.app");
		addJavascriptInterface(new TestJavascriptInterface(getContext(), this), "android.test");	
		
		// empty placeholder interfaces
		addJavascriptInterface(new Object(), "android.service");
		addJavascriptInterface(new Object(), "android.setting");
		
		
		//添加对下载事件的支持
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The view does not handle downloads itself: the URL goes to whatever activity
				// handles ACTION_VIEW for it, and the page stays where it is.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
			}
		});
		// API 11 is HONEYCOMB, the first version with setLayerType; older versions skip the call.
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
	}
	
	@Override
	public void loadUrl(String url) {
		// Sends the one-argument form through the header-adding overload, so the javascript: URLs
		// from clearHtml and invokeJsCallback pass through it too; their host is null, so they get
		// no headers.
		loadUrl(url, null);
	}
	
	@Override
	public void loadUrl(String url, Map<String, String> extraHeaders) {
		// A null map is replaced so the help-site headers can always be added; a caller's non-null
		// map is changed in place.
		if (extraHeaders == null) {
			extraHeaders = new HashMap<String, String>();
		}
		if (isHelpSite(url)) {
			extraHeaders.put("jj_mid", com.syvaria.library.tools.SystemUtil.getDeviceSign(getContext()));
			extraHeaders.put("jj_aid", com.syvaria.library.tools.SystemUtil.getGeneralAppId(getContext()));
		}
		try{
			super.loadUrl(url, extraHeaders);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Whether the URL is on the help site's host, the one host whose pages get the device headers and this view's script interfaces. */
	public static boolean isHelpSite(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(HelperResConfig.getDefaultWebSite()).getHost());
	}
	
	/**
	 * Calls a page function by name with three numbers. For example, callback onDone with extra 1,
	 * reqid 42 and nRet 0 gives javascript:onDone(1,42,0);. The name is inserted exactly as
	 * written.
	 */
	public void invokeJsCallback(String callback, int extra, long reqid, int nRet) {
		String cb = String.format("javascript:%s(%d,%d,%d);", callback, extra, reqid, nRet);
		loadUrl(cb);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		invalidate();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
