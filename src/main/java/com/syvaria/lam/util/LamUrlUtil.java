/*
 * Splits URLs by plain string search, with each extract method building on extractUrlScheme, which
 * finds "://". makeAbsoluteUrl uses them to resolve a relative or root-relative link against a
 * base URL.
 */
package com.syvaria.lam.util;

public class LamUrlUtil {
	//抽取协议部分
	public static String extractUrlScheme(String url){
		int pos = url.indexOf("://");
		return (pos == -1) ? null : url.substring(0, pos + "://".length());
	}
	
	//抽取协议、主机部分
	public static String extractUrlSchemeHost(String url){
		String urlScheme = LamUrlUtil.extractUrlScheme(url);
		int pos = url.indexOf('/', (urlScheme != null) ? urlScheme.length() : 0);
		return (pos != -1) ? url.substring(0, pos) : url;
	}
	
	//抽取路径部分
	public static String extractUrlPath(String url){
		String schemeHost = LamUrlUtil.extractUrlSchemeHost(url);
		return (schemeHost != null) ? url.substring(schemeHost.length()) : url;
	}
	
	//抽取主机及其后所有路径、参数部分
	public static String extractUrlHostPath(String url){
		String urlScheme = LamUrlUtil.extractUrlScheme(url);
		return (urlScheme != null) ? url.substring(urlScheme.length()) : url;
	}
	
	//抽取文件名部分
	public static String extractUrlFileName(String url){
		String path = LamUrlUtil.extractUrlPath(url);
		int pos = path.lastIndexOf('/');
		// With no slash, a URL with a scheme gives "" and one without gives the whole URL.
		return (pos != -1) ? path.substring(pos + 1) : ((LamUrlUtil.extractUrlScheme(url) != null) ? path : url);
	}
	
	public static String makeAbsoluteUrl(String url, String baseUrl){
		if(!url.contains("://")) {
			if(url.startsWith("/")) {
				url = LamUrlUtil.extractUrlSchemeHost(baseUrl) + url;
			} else {
				if(LamUrlUtil.extractUrlScheme(baseUrl) != null && LamUrlUtil.extractUrlPath(baseUrl).length() == 0) {
					baseUrl = baseUrl + "/";
				}
				String baseUrlFileName = LamUrlUtil.extractUrlFileName(baseUrl);
				String baseUrlPrefix = (baseUrlFileName != null) ? baseUrl.substring(0, baseUrl.length() - baseUrlFileName.length()) : baseUrl;
				url = baseUrlPrefix + url;
			}
		}
		return url;
	}
}
