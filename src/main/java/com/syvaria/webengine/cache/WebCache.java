package com.syvaria.webengine.cache;

import java.io.InputStream;

/**
 * One cached web resource: its body and the headers that decide its reuse. expires is a duration
 * in milliseconds from datetime, the time it was stored.
 */
public class WebCache {
	public String url;
	public InputStream data;
	public String encoding;
	public String mimeType;
	public String lastModified;
	public String eTag;
	public long expires;
	public long datetime;

	public WebCache(String url) {
		this.url = url;
	}
}
