/*
 * Performs HTTP GETs through Apache HttpClient and turns a 200 response into an HttpContent: the
 * body (inflated when gzip or deflate), its charset and type, and the Last-Modified, ETag and
 * expiry values. request reports through an IHttpCallback: progress while the body is read, then
 * completed or error. syncRequest instead fills the caller's HttpContent and returns the status
 * code, or -1 when the request or the body read fails. Both send Accept-Encoding gzip,deflate plus
 * the resource's own headers, and each fetcher owns a client with its own thread-safe connection
 * manager.
 */
package com.syvaria.webengine.net;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpFetcher {
	public interface IHttpCallback {
		public void completed(HttpContent content);

		public void error(Exception e);

		public void progress(int totalContentSize, int downloadSize);
	}

	private HttpClient httpClient;

	/**
	 * Package-private, so only this package creates fetchers; Downloader builds a new one for
	 * every syncDownload.
	 */
	HttpFetcher() {
		httpClient = createNewHttpClient();
	}

	public void request(HttpRes httpRequest, IHttpCallback callback) {
		try {
			Log.d("HttpFetcher", "request url=" + httpRequest.resUrl);
			HttpGet httpRequestMethod = new HttpGet(httpRequest.resUrl);
			httpRequestMethod.addHeader("Accept-Encoding", "gzip,deflate");

			// Caller headers are added after Accept-Encoding; addHeader appends, so a caller's own
			// Accept-Encoding is sent as a second header.
			if (httpRequest.headers != null) {
				Iterator<String> iter = httpRequest.headers.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String val = httpRequest.headers.get(key);
					httpRequestMethod.addHeader(key, val);
				}
			}

			HttpResponse response = httpClient.execute(httpRequestMethod);
			
			Log.d("HttpFetcher", "url=" + httpRequest.resUrl + " status = " + response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpContent httpContent = decode(callback, response);
				if (httpContent == null || httpContent.outStream == null) {
					onError(callback, new Exception(
							"failed to read the http response content"));
				} else {
					onCompleted(callback, httpContent);
				}
			} else {
				// Any status other than 200 is an error here; the body is consumed first so the
				// connection can go back to the pool.
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
				onError(callback, new Exception(
						"the http response statuscode is not equal 200"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			onError(callback, e);
		} catch (Error e) {
			e.printStackTrace();
			onError(callback, new Exception());
		}
	}

	public int syncRequest(HttpRes httpRequest, HttpContent httpContent) {
		// Stays -1 unless the status line is reached without an exception; a 200 whose body cannot
		// be read throws below and so also returns -1.
		int status = -1;
		try {
			HttpGet httpRequestMethod = new HttpGet(httpRequest.resUrl);
			httpRequestMethod.addHeader("Accept-Encoding", "gzip,deflate");

			if (httpRequest.headers != null) {
				Iterator<String> iter = httpRequest.headers.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String val = httpRequest.headers.get(key);
					httpRequestMethod.addHeader(key, val);
				}
			}

			HttpResponse response = httpClient.execute(httpRequestMethod);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpContent content = decode(null, response);
				if (content == null || content.outStream == null) {
					throw new Exception("failed to read the http response content");
				}
				// Copies field references, so the caller's HttpContent shares this outStream; on a
				// non-200 the caller's content is left as it was and only the status is returned.
				httpContent.clone(content);
			} else {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			}
			
			Log.d("HttpFetcher", "sync url=" + httpRequest.resUrl + " status = " + response.getStatusLine().getStatusCode());
			status = response.getStatusLine().getStatusCode();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return status;		
	}

	private HttpClient createNewHttpClient() {
		try {
			HttpParams params = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			// These run before the client is built and overwrite the values above on the same
			// params object, so the client gets a 5 s connect timeout and a 20 s read timeout.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 20000);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Fallback client with the library defaults, without the timeouts set above.
			return new DefaultHttpClient();
		}
	}

	/**
	 * The callback is used only for progress reports; null, as syncRequest passes, turns them off.
	 */
	private HttpContent decode(IHttpCallback callback, HttpResponse response) {
		HttpContent httpContent = null;
		try {
			String contentType = getContentType(response);
			String lastModified = getLastModified(response);
			String eTag = getETag(response);
			long expires = getExpires(response);
			httpContent = new HttpContent();
			httpContent.outStream = readResponseContent(callback, response);
			// The charset stands after the ';' that getContentType cuts off.
			Header typeHeader = response.getFirstHeader("content-type");
			httpContent.charset = getCharset(typeHeader != null ? typeHeader.getValue() : null);
			httpContent.contentType = contentType;

			httpContent.lastModified = lastModified;
			httpContent.eTag = eTag;
			httpContent.expires = expires;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpContent;
	}

	private String getContentType(HttpResponse response) {
		String contentType = "";
		try {
			Header header = response.getFirstHeader("content-type");
			if (header != null) {
				contentType = header.getValue();
				// For "text/html; charset=UTF-8" this gives "text/html"; a header with no ';' is
				// kept whole, and a missing header gives "".
				int endPos = contentType.indexOf(";");
				if (endPos > 0) {
					contentType = contentType.substring(0, endPos);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contentType;
	}

	/**
	 * Returns an absolute time in ms: the Date header plus max-age when Cache-Control has max-age,
	 * else the Expires header's date, else 0. For example, max-age=600 with a parseable Date gives
	 * that date + 600000; an unparseable Date gives the current time + 600000 instead.
	 */
	private long getExpires(HttpResponse response) {
		long date = 0;

		try {
			Header cacheControlHeader = response.getFirstHeader("Cache-Control");
			if (cacheControlHeader != null) {
				String cachecontrol = response.getFirstHeader("Cache-Control")
						.getValue();
				int startPos = cachecontrol.indexOf("max-age=");
				if (startPos >= 0) {
					try {

						String maxage = cachecontrol
								.substring(startPos + "max-age=".length());
						// Cuts at the next directive, so "max-age=600, must-revalidate" leaves
						// "600".
						int endPos = maxage.indexOf(",");
						if (endPos >= 0) {
							maxage = maxage.substring(0, endPos);
						}
						// A non-numeric value throws into the catch below and falls through to
						// Expires.
						long maxageLong = Long.parseLong(maxage.trim());
						Header dateHeader = response.getFirstHeader("Date");
						// With no Date header, the method does not return here and falls through
						// to Expires, even though max-age was found.
						if (dateHeader != null) {
							try {
								date = Date.parse(dateHeader.getValue());
								date += maxageLong * 1000;
								return date;
							} catch (Exception ex) {
								date = Calendar.getInstance()
										.getTimeInMillis();
								date += maxageLong * 1000;
								return date;
							}
						}
					} catch (Exception ex) {
						// fall back to the Expires header
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return date;
		}

		try {
			Header expiresHeader = response.getFirstHeader("Expires");
			if (expiresHeader != null) {
				String expires = expiresHeader.getValue();
				try {
					// An Expires value that Date.parse rejects leaves date at 0.
					date = Date.parse(expires);
				} catch (Exception pe) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return date;
	}

	private String getETag(HttpResponse response) {
		// Empty string, not null, when the header is absent; the same holds for Last-Modified
		// below.
		String eTag = "";
		try {
			Header header = response.getFirstHeader("ETag");

			if (header != null) {
				eTag = header.getValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eTag;
	}

	private String getLastModified(HttpResponse response) {
		String lastModifiedBy = "";
		try {
			Header header = response.getFirstHeader("Last-Modified");
			if (header != null) {
				lastModifiedBy = header.getValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastModifiedBy;
	}

	private String getCharset(String contentType) {
		String charset = "UTF-8";

		if (contentType != null) {

			// startPos must be past the first character, and the charset runs to the end of the
			// header, so "text/html; charset=GBK" gives "GBK", which is then mapped to "gb2312".
			// The search is case-sensitive, so "Charset=utf-8" or a header without a charset gives
			// "UTF-8".
			int startPos = contentType.indexOf("charset=");

			if (startPos > 0) {

				charset = contentType.substring(startPos + "charset=".length());
			}
		}

		if (charset.equals("GBK")) {
			charset = "gb2312";

		}
		return charset;
	}

	private ByteArrayOutputStream readResponseContent(IHttpCallback callback,
			HttpResponse response) {
		ByteArrayOutputStream contentBytes = null;
		InputStream in = null;
		try {
			HttpEntity entity = response.getEntity();
			in = entity.getContent();

			contentBytes = new ByteArrayOutputStream();
			// getContentLength is -1 when the length is unknown.
			int totalSize = (int) entity.getContentLength();

			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (null != contentEncoding) {
				String encoding = contentEncoding.getValue().toLowerCase();
				// The declared length counts compressed bytes, so for gzip or deflate bodies
				// progress reports the total as -1 (unknown).
				if (encoding.indexOf("gzip") > -1) {
					in = new GZIPInputStream(in);
					totalSize = -1;
				} else if (encoding.indexOf("deflate") > -1) {
					in = new InflaterInputStream(in);
					totalSize = -1;
				}
			}

			int downloadedSize = 0;
			// Progress is reported once with 0 before reading, then after each chunk of up to 512
			// bytes; a 1300-byte plain body reports 0, 512, 1024 and 1300 against a total of 1300.
			onProgress(callback, totalSize, downloadedSize);

			byte[] sBuffer = new byte[512];
			int readBytes = 0;

			while ((readBytes = in.read(sBuffer)) != -1) {
				downloadedSize += readBytes;

				contentBytes.write(sBuffer, 0, readBytes);

				onProgress(callback, totalSize, downloadedSize);
			}

			in.close();

		} catch (Exception e) {

			e.printStackTrace();
			// A read failure discards the partial body; both request paths treat a null stream as
			// a failed request.
			contentBytes = null;
			closeQuietly(in);
		}
		return contentBytes;
	}

	/**
	 * Each of these helpers does nothing for a null callback, which is how syncRequest runs decode
	 * without reports.
	 */
	private void onCompleted(IHttpCallback callback, HttpContent content) {
		if (callback != null) {
			callback.completed(content);
		}
	}

	private void onError(IHttpCallback callback, Exception e) {
		if (callback != null) {
			callback.error(e);
		}
	}

	private void onProgress(IHttpCallback callback, int totalContentSize,
			int downloadSize) {
		if (callback != null) {
			callback.progress(totalContentSize, downloadSize);

		}
	}
}
