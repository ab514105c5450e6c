/*
 * Builds one HTTP request with Apache HttpClient, sends it on a background thread and hands the
 * outcome to an IHttpRespSink. Callers set the method, headers, entity and an optional Handler on
 * an instance, then call request, which starts a thread that runs doExecute. doExecute creates a
 * fresh client with fixed timeouts and routes it through the mobile APN proxy when getTunnelProxy
 * finds one. It then picks the request class whose METHOD_NAME equals the method, merges caller
 * headers with defaults, and wraps client and response in an HttpRespFd. The worker thread reads
 * these fields, so set them before calling request.
 */
package com.syvaria.library.tools.net;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import com.syvaria.library.tools.ReflectUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequester {

	private static final int TIMEOUT_CONNECTION = 20000;
	private static final int TIMEOUT_SOCKET = 60000;
	/**
	 * Defaults that are added only for header names the caller has not already set. The
	 * Accept-Language value is computed once, when the class loads, from the locale current at
	 * that moment.
	 */
	private static final Header[] BASIC_HEADERS = new Header[] {
			new BasicHeader("User-Agent", "Apache-HttpClient/android"),
			new BasicHeader("Accept", "*/*"),
			new BasicHeader("Connection", "close"),
			new BasicHeader("Accept-Encoding", "gzip, deflate"),
			new BasicHeader("Accept-Charset", "utf8, gbk"),
			new BasicHeader("Accept-Language", getDefaultAcceptLanguage()) };

	/**
	 * doExecute compares each class's METHOD_NAME with the method string, so only these seven
	 * verbs are accepted.
	 */
	private static final Class<?>[] METHOD_CLASSES = new Class<?>[] {
			HttpGet.class, HttpPost.class, HttpHead.class, HttpPut.class,
			HttpDelete.class, HttpOptions.class, HttpTrace.class };

	private final Context context;
	private String url = null;
	/**
	 * The match is an exact string comparison, so "post" finds no class and doExecute throws
	 * IllegalStateException.
	 */
	private String method = "GET";
	private List<Header> headers = null;
	private HttpEntity entity = null;
	/**
	 * When set, sink callbacks are posted to this handler's thread instead of running on the
	 * worker thread.
	 */
	private Handler sinkHandler = null;

	public HttpRequester(Context context, String url) {
		this.context = context;
		this.url = url;
		this.headers = new ArrayList<Header>();
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void addHeader(String name, String value) {
		headers.add(new BasicHeader(name, value));
	}

	public void addHeader(Header header) {
		headers.add(header);
	}

	public void removeAllHeaders() {
		headers.clear();
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public void setSinkHandler(Handler h) {
		sinkHandler = h;
	}

	/**
	 * Returns at once and starts a new thread per call. When a sink is given, it gets exactly one
	 * of onHttpResp or onHttpError, on sinkHandler's thread if one is set.
	 */
	public void request(final IHttpRespSink sink) {
		new Thread("HttpMultipartPoster.execute") {
			public void run() {
				HttpRespFd respFd = null;
				Exception err = null;

				try {
					respFd = doExecute();
				} catch (Exception e) {
					err = e;
				} catch (Error e) {
					err = new Exception(e.fillInStackTrace());
				}

				if (sink != null) {
					final HttpRespFd x_respFd = respFd;
					final Exception x_err = err;
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// A null respFd with no exception, from doExecute returning null, also
							// reaches onHttpError, with a null argument.
							if (x_respFd != null) {
								sink.onHttpResp(x_respFd);
							} else {
								sink.onHttpError(x_err);
							}
						}
					};
					if (sinkHandler != null) {
						sinkHandler.post(runnable);
					} else {
						runnable.run();
					}
				} else {
					// With no sink, nothing else will take the response, so it is closed here.
					if (respFd != null) {
						respFd.close();
					}
				}
			}
		}.start();
	}

	private HttpRespFd doExecute() throws Exception {
		try {

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					TIMEOUT_CONNECTION);
			// Set the default socket timeout (SO_TIMEOUT)
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

			// A new client per request. HttpRespFd receives it, except on the null-response path
			// below, which shuts it down here.
			HttpClient client = new DefaultHttpClient(httpParameters);

			InetSocketAddress isa = getTunnelProxy();
			// getAddress is null when the proxy host name did not resolve; the request then goes
			// direct.
			if (isa != null && isa.getAddress() != null) {
				String host = isa.getAddress().getHostAddress();
				int port = isa.getPort();
				HttpHost proxy = new HttpHost(host, port);
				client.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			HttpRequestBase httpReq = null;
			// The first class whose static METHOD_NAME matches is created through its no-argument
			// constructor.
			for (Class<?> clazz : METHOD_CLASSES) {
				String methodName = (String) ReflectUtil.getFieldValueEasy(
						clazz, "METHOD_NAME");
				if (methodName.equals(method)) {
					httpReq = (HttpRequestBase) clazz.newInstance();
					break;
				}
			}

			if (httpReq == null) {
				throw new IllegalStateException(String.format(
						"invalid http method: %s", method));
			}

			httpReq.setURI(URI.create(url));

			for (Header hd : headers) {
				httpReq.addHeader(hd);
			}

			// Runs after the caller's headers so that containsHeader sees them and skips the
			// default with the same name.
			for (Header hd : BASIC_HEADERS) {
				if (!httpReq.containsHeader(hd.getName())) {
					httpReq.addHeader(hd);
				}
			}


			// Only entity-enclosing requests such as POST and PUT take a body; for GET and the
			// other verbs, a set entity is ignored.
			if (entity != null && httpReq instanceof HttpEntityEnclosingRequestBase) {
				((HttpEntityEnclosingRequestBase)httpReq).setEntity(entity);
			}

			HttpResponse response = client.execute(httpReq);
			if (response == null) {
				client.getConnectionManager().shutdown();
				return null;
			}

			return new HttpRespFd(client, response);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Returns the preferred APN's proxy address on non-Wi-Fi connections. Returns null on Wi-Fi,
	 * with no active network, or when the APN has no proxy. A port outside 0 to 65535, or one that
	 * fails to parse such as "abc", falls back to 80.
	 */
	private InetSocketAddress getTunnelProxy() {
		InetSocketAddress isa = null;
		final int MIN_PORT = 0;
		final int MAX_PORT = 65535;
		final int DEFAULT_PROXY_PORT = 80;

		ConnectivityManager mConnService = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mCurrentNetwork = mConnService.getActiveNetworkInfo();
		if (mCurrentNetwork != null) {
			if (mCurrentNetwork.getType() != ConnectivityManager.TYPE_WIFI) {

				Uri PREFERRED_APN_URI = Uri
						.parse("content://telephony/carriers/preferapn");
				Cursor c = context.getContentResolver().query(PREFERRED_APN_URI,
						null, null, null, null);
				if (c != null && c.moveToNext()) {
					String proxy = c.getString(c.getColumnIndex("proxy"));
					String portStr = c.getString(c.getColumnIndex("port"));
					if (proxy != null && proxy.length() > 0) {
						c.close();
						int port;
						try {
							port = Integer.parseInt(portStr);
							if (port < MIN_PORT || port > MAX_PORT) {
								port = DEFAULT_PROXY_PORT;
							}
						} catch (Exception e) {
							e.printStackTrace();
							port = DEFAULT_PROXY_PORT;
						}
						try {
							isa = new InetSocketAddress(proxy, port);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return isa;
					}
				}

				if (null != c) {
					c.close();
				}
			}
		}

		return isa;
	}

	/**
	 * Builds "language-country" followed by an English fallback; for example, zh_CN gives "zh-CN,
	 * en", and an empty result becomes "en".
	 */
	private static String getDefaultAcceptLanguage() {
		Locale mLocale = Locale.getDefault();
		if (mLocale == null) {
			return "en";
		} else {
			String language = mLocale.getLanguage();
			String country = mLocale.getCountry();
			StringBuilder builder = new StringBuilder();
			if (language != null) {
				builder.append(language);
			}
			if (country != null) {
				builder.append("-").append(country);
			}
			String ret = builder.toString();
			if (ret.length() == 0) {
				ret = "en";
			} else if (!ret.equals("en")) {
				ret = ret + ", en";
			}
			return ret;
		}
	}

}
