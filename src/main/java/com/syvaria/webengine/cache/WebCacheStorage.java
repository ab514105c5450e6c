/*
 * Persists downloaded resources as pairs of files under the app's files directory. The body goes
 * at <host hash>/<url hash>, and a JSON descriptor sits beside it with .desc appended. set writes
 * the body, then the descriptor. get reads the descriptor first and returns null when it is
 * missing, unreadable or lacks any field, or when the body file is missing. One lock serialises
 * all reads and writes.
 */
package com.syvaria.webengine.cache;

import android.content.Context;
import android.net.Uri;

import com.syvaria.webengine.utils.FileUtil;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public class WebCacheStorage {
	private Context mContext;
	private Object mCacheLocker = new Object();
	
	WebCacheStorage(Context context) {
		mContext = context;
	}
	
	public WebCache get(String url) {
		synchronized (mCacheLocker) {
			WebCache cache = new WebCache(url);
			try{
				String desc_path = getDescCachePath(url);
				if(!FileUtil.isExist(desc_path)) {
					return null;
				}
				String content = FileUtil.readToString(desc_path);
				JSONObject desc = new JSONObject(content);
				// Key names, including the spellings last_modifyed and datatime, must match those
				// written in set, because entries already on disk use them.
				cache.encoding = desc.getString("encode");
				cache.mimeType = desc.getString("mimetype");
				cache.lastModified = desc.getString("last_modifyed");
				cache.eTag = desc.getString("etag");
				cache.expires = desc.getLong("expires");
				cache.datetime = desc.getLong("datatime");
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}		
			String cache_path = getCachePath(url);
			if(!FileUtil.isExist(cache_path)) {
				return null;
			}
			byte[] data = FileUtil.read(cache_path);
			if(data == null) {
				return null;
			}
			// The whole body is read into memory and wrapped, so the returned stream does not hold
			// the file open.
			cache.data = new ByteArrayInputStream(data);
			return cache;
		}		
	}
	
	public void set(WebCache webcache) {
		synchronized (mCacheLocker) {
			if(webcache == null || webcache.data == null) {
				return;
			}
			try{
				String url = webcache.url;
				String cache_path = getCachePath(url);
				FileUtil.write(webcache.data, cache_path, false);
				String desc_path = getDescCachePath(url);
				JSONObject desc = new JSONObject();
				desc.put("mimetype", webcache.mimeType);
				desc.put("encode", webcache.encoding);
				desc.put("last_modifyed", webcache.lastModified);
				desc.put("etag", webcache.eTag);
				desc.put("expires", webcache.expires);
				desc.put("datatime", webcache.datetime);
				FileUtil.write(desc.toString(), desc_path, false);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getCachePath(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		// Both values are Java String hash codes and may be negative, giving a directory such as
		// -123. A URL with no host throws here; get and set catch it, so get returns null and set
		// writes nothing.
		return getStoragePath() + "/" + host.hashCode() + "/" + url.hashCode();		
	}
	
	private String getDescCachePath(String url) {
		return getCachePath(url) + ".desc";
	}
	
	private String getStoragePath() {
		return mContext.getFilesDir().getAbsolutePath();
	}
}
