package com.syvaria.webengine.net;

import java.io.ByteArrayOutputStream;

/**
 * A fetched body with the response headers that HttpFetcher keeps; expires is a date in
 * milliseconds.
 */
public class HttpContent {
	public ByteArrayOutputStream outStream;
	public String charset;
	public String contentType;
	public String lastModified;
	public String eTag;
	public long expires;

	public void clone(HttpContent from) {
		outStream = from.outStream;
		charset = from.charset;
		contentType = from.contentType;
		lastModified = from.lastModified;
		eTag = from.eTag;
		expires = from.expires;
	}
}
