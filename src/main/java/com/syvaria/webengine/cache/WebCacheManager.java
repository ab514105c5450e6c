/*
 * One instance is created, on the first getInstance call, with the application context. That call
 * also fetches the policy synchronously, so it blocks on the network when a policy URL is set.
 * Background downloads go through a two-worker Downloader that reports back to this class, which
 * stores each good body and then forwards the result to the sink registered for that exact
 * request.
 */
package com.syvaria.webengine.cache;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.helper.HelperResConfig;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.webengine.net.Downloader;
import com.syvaria.webengine.net.HttpContent;
import com.syvaria.webengine.net.HttpRes;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The web cache: which URLs may be cached (the policy at HelperResConfig's cache-policy URL), the
 * stored entries, and their download. Bundled copies come from the assets under "helper".
 */
public class WebCacheManager implements Downloader.IDownloadResSink {
	private static final String ASSET_ROOT_PATH = "helper";
	private static WebCacheManager sInstance;

	private final WebCachePolicy mPolicy = new WebCachePolicy();
	private final WebCacheStorage mStorage;
	private final Downloader mDownloader = new Downloader(2, this);
	/**
	 * Keyed by object identity, so two requests for the same URL each reach their own sink; the
	 * map is synchronized because download and the sink callbacks both touch it.
	 */
	private final Map<HttpRes, Downloader.IDownloadResSink> mSinks =
			Collections.synchronizedMap(new IdentityHashMap<HttpRes, Downloader.IDownloadResSink>());

	public static synchronized WebCacheManager getInstance() {
		if (sInstance == null) {
			sInstance = new WebCacheManager(SyvariaApplication.getInstance());
		}
		return sInstance;
	}

	private WebCacheManager(Context context) {
		mStorage = new WebCacheStorage(context);
		AssetCacheManager.prepare(context);
		AssetCacheManager.getInstance().setAssetRootPath(ASSET_ROOT_PATH);
		String policyUrl = HelperResConfig.getCachePolicyUrl();
		if (!TextUtils.isEmpty(policyUrl)) {
			HttpContent content = new HttpContent();
			// Only a 200 defines the policy; on any other status, or -1, the policy is left as
			// constructed.
			if (mDownloader.syncDownload(newRes(policyUrl, null), content) == 200) {
				mPolicy.defineCacheByContent(context, content.outStream.toString());
			}
		}
	}

	public boolean canStorageCache(String url) {
		return mPolicy.canStorageCache(url);
	}

	public WebCache get(String url) {
		return mStorage.get(url);
	}

	/** Fetches and stores the URL now; null on failure. */
	public WebCache synchDownload(String url, Map<String, String> headers) {
		HttpContent content = new HttpContent();
		if (mDownloader.syncDownload(newRes(url, headers), content) != 200) {
			return null;
		}
		WebCache cache = store(url, content);
		// The returned entry gets a new stream over the same bytes, separate from the one that
		// store handed to storage.
		cache.data = new ByteArrayInputStream(content.outStream.toByteArray());
		return cache;
	}

	/** Fetches the URL in the background and stores it when it comes (status 200 only). */
	public void download(String url, Map<String, String> headers, Downloader.IDownloadResSink sink) {
		HttpRes res = newRes(url, headers);
		mSinks.put(res, sink);
		mDownloader.download(res);
	}

	@Override
	public void succeed(HttpRes res, HttpContent content) {
		if (content != null && content.outStream != null) {
			store(res.resUrl, content);
		}
		// The sink is removed here and in failed but only read in progress, so it stays registered
		// until its request ends.
		Downloader.IDownloadResSink sink = mSinks.remove(res);
		if (sink != null) {
			sink.succeed(res, content);
		}
	}

	@Override
	public void failed(HttpRes res, int err) {
		Downloader.IDownloadResSink sink = mSinks.remove(res);
		if (sink != null) {
			sink.failed(res, err);
		}
	}

	@Override
	public void progress(HttpRes res, int total, int done) {
		Downloader.IDownloadResSink sink = mSinks.get(res);
		if (sink != null) {
			sink.progress(res, total, done);
		}
	}

	private WebCache store(String url, HttpContent content) {
		WebCache cache = new WebCache(url);
		cache.data = new ByteArrayInputStream(content.outStream.toByteArray());
		cache.encoding = content.charset;
		cache.mimeType = content.contentType;
		cache.lastModified = content.lastModified;
		cache.eTag = content.eTag;
		cache.datetime = System.currentTimeMillis();
		// HttpFetcher gives an expiry date; the cache keeps how long the entry stays fresh.
		cache.expires = Math.max(0, content.expires - cache.datetime);
		mStorage.set(cache);
		return cache;
	}

	private static HttpRes newRes(String url, Map<String, String> headers) {
		HttpRes res = new HttpRes();
		res.resUrl = url;
		res.headers = headers;
		return res;
	}
}
