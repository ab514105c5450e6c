package com.syvaria.webengine.net;

import java.util.Map;

/**
 * A resource to fetch: its URL and the request headers.
 */
public class HttpRes {
	public String resUrl;
	public Map<String, String> headers;
}
