/*
 * Looks up read-only copies of web resources stored on the device, keyed by URL host and path. A
 * lookup first tries a file under /system/etc/syvaria/www/, accepted only when its canonical path
 * stays inside that directory. It then tries an app asset under the configured root. Both return a
 * WebCache with UTF-8 encoding, a MIME type guessed from the URL, and empty validators. prepare
 * must run before getInstance returns anything other than null.
 */
package com.syvaria.webengine.cache;

import android.content.Context;
import android.net.Uri;

import com.syvaria.webengine.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class AssetCacheManager {
	private static final Object sInstanceLocker = new Object();
	private static volatile AssetCacheManager sInstance = null;
	private Context mContext;
	private String mRootPath;
	private static final String SYSTEM_ASSET_PATH = "/system/etc/syvaria/";
	
	/**
	 * Parallel arrays: the suffix at index i maps to the MIME type at the same index, so both
	 * arrays must keep the same order and length.
	 */
	private final static String[] suffixs = {".html", ".jpg", ".gif", ".png", ".css", ".js"};
	private final static String[] mimeTypes = {"text/html", "image/jpeg", "image/gif", "image/png", "text/css", "application/x-javascript"};
	
	public static void prepare(Context context) {
		if(sInstance == null) {
			synchronized (sInstanceLocker) {
				if(sInstance == null) {
					sInstance = new AssetCacheManager(context);
				}
			}
		}
	}
	
	public static AssetCacheManager getInstance() {
		return sInstance;
	}
	
	private AssetCacheManager(Context context) {
		mContext = context;
	}
	
	public void setAssetRootPath(String rootPath) {
		mRootPath = rootPath;
	}
	
	public WebCache getAssetCache(String url) {
		WebCache cache = null;
		try{
			cache = getSystemAssetCache(url);
			if(cache == null) {
				Uri uri = Uri.parse(url);
				// Colons in the authority become underscores, so example.com:8080/a/b.css is
				// looked up at <root>/www/example.com_8080/a/b.css. A URL with no authority throws
				// here and yields null.
				String host = uri.getAuthority().replace(":", "_");
				String path = uri.getPath();
				String file_path = mRootPath + "/www/" + Uri.encode(host) + path;
				InputStream input = mContext.getAssets().open(file_path);
				if(input != null) {
					cache = new WebCache(url);
					cache.data = input;
					cache.encoding = "UTF-8";
					cache.mimeType = getMimeType(url);
					cache.lastModified = "";
					cache.eTag = "";
				}
			}
		}catch(Exception e) {
			// no asset for this url
		}		
		return cache;
	}
	
	private WebCache getSystemAssetCache(String url) {
		WebCache cache = null;
		try{
			Uri uri = Uri.parse(url);
			String host = uri.getAuthority();
			String path = uri.getPath();
			// Here the colon is kept, and Uri.encode turns it into %3A, so the system and app
			// layouts name the same host differently.
			String file_path = SYSTEM_ASSET_PATH + "www/" + Uri.encode(host) + path;
			// Resolving both paths canonically turns any .. segments in the URL path into a real
			// location, and a file outside the www directory is refused.
			String root = new File(SYSTEM_ASSET_PATH + "www/").getCanonicalPath() + File.separator;
			if(!new File(file_path).getCanonicalPath().startsWith(root)) {
				return cache;
			}
			byte[] buffer = FileUtil.read(file_path);
			if(buffer == null) {
				return cache;
			}
			InputStream input = new ByteArrayInputStream(buffer);
			cache = new WebCache(url);
			cache.data = input;
			cache.encoding = "UTF-8";
			cache.mimeType = getMimeType(url);
			cache.lastModified = "";
			cache.eTag = "";
		}catch(Exception e) {
			// no system asset for this url
		}		
		return cache;
	}
	
	private String getMimeType(String suffix) {
		for(int i = 0; i < suffixs.length; i++) {
			// The suffix may match anywhere in the URL, and the first hit in array order wins, so
			// a query string or a longer suffix such as .json also matches .js. No hit gives
			// text/html.
			if(suffix.contains(suffixs[i])) {
				return mimeTypes[i];
			}
		}
		return "text/html";
	}
}
