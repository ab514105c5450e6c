/*
 * Holds one shared AsyncHttpClient, built on first use with a persistent cookie store, two fixed
 * headers and a redirect policy. Also offers a case-insensitive lookup in a header array.
 */
package com.syvaria.lam.util;

import android.content.Context;

import com.syvaria.library.tools.SystemUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class LamNetUtil {
	
	private static AsyncHttpClient ms_httpClient = null;
	/**
	 * The Context of the first call is the one captured by the cookie store and the header values;
	 * contexts passed on later calls are ignored.
	 */
	public static AsyncHttpClient getAsyncHttpClient(Context context){
		if(ms_httpClient == null){
			synchronized(LamNetUtil.class){
				if(ms_httpClient == null){
					ms_httpClient = new AsyncHttpClient();
					ms_httpClient.setCookieStore(new PersistentCookieStore(context));
					// These headers go out on every request made through this client.
					ms_httpClient.addHeader("jj_mid", SystemUtil.getDeviceSign(context));
					ms_httpClient.addHeader("jj_aid", SystemUtil.getGeneralAppId(context));	
					
					ms_httpClient.setRedirectHandler(new DefaultRedirectHandler() {
					    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
					    	int responseCode = response.getStatusLine().getStatusCode();
					    	// Only 301 and 302 are followed; other 3xx codes are handed back to
					    	// the caller as they are.
					    	return (responseCode == 301 || responseCode == 302);
					    }					    
					});
					// At most 3 redirects per request, and a chain that revisits a URL is still
					// allowed.
					ms_httpClient.getHttpClient().getParams().setParameter("http.protocol.max-redirects", 3);
					ms_httpClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
				}
			}
		}
		return ms_httpClient;
	}
	
	/**
	 * Returns the value of the first header whose name matches ignoring case; null when headers is
	 * null or no name matches.
	 */
	public static String getHttpHeaderValue(Header[] headers, String name){
		if(headers != null) {
			for(Header header : headers) {
				if(name.equalsIgnoreCase(header.getName())){
					return header.getValue();
				}
			}
		}
		
		return null;		
	}
}
