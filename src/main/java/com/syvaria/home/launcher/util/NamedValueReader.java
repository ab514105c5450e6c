/*
 * Reads named settings from a JSON object and converts each string value with a pluggable parser.
 * The JSON is loaded lazily from a preset file or, when that gives nothing usable, from an asset.
 * The typed wrappers pass a fixed parser and a default into readValue. readValue runs every call
 * on one lock, caches parsed results per name and type, and falls back to the default when the
 * name is absent or will not parse. The load is attempted only once, so a failed load is never
 * retried.
 */
package com.syvaria.home.launcher.util;

import android.content.Context;

import com.syvaria.common.util.StringUtil;
import com.syvaria.webengine.utils.FileUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NamedValueReader {

	/**
	 * Cached when a parser returns null, so the cache can record "present but unparseable" without
	 * storing null, which HashMap.get could not tell from a miss.
	 */
	private static final Object _MISSED_PRESET_NAMED_VALUE = new Object();
	public interface IValueParser<T> {
		public T parse(String strValue);
	}
	
	private static final IValueParser<String> _STRING_PARSER = new IValueParser<String>() {

		@Override
		public String parse(String strValue) {
			return strValue;
		}
	};
	
	/**
	 * Returns null instead of throwing for text such as "1.5" or "abc"; readValue then caches the
	 * sentinel and hands back the default.
	 */
	private static final IValueParser<Integer> _INT_PARSER = new IValueParser<Integer>() {

		@Override
		public Integer parse(String strValue) {
			Integer ret = null;
			try {
				ret = Integer.parseInt(strValue);
			}
			catch (Exception e) {

			}
			return ret;
		}
	};
	
	private static final IValueParser<Float> _FLOAT_PARSER = new IValueParser<Float>() {
		
		@Override
		public Float parse(String strValue) {
			Float ret = null;
			try {
				ret = Float.parseFloat(strValue);
			}
			catch (Exception e) {
				
			}
			return ret;
		}
	};
	
	private static final IValueParser<Long> _LONG_PARSER = new IValueParser<Long>() {

		@Override
		public Long parse(String strValue) {
			Long ret = null;
			try {
				ret = Long.parseLong(strValue);
			}
			catch (Exception e) {

			}
			return ret;
		}
	};
	
	/**
	 * Boolean.parseBoolean never throws: only "true" in any letter case gives true, so "yes" or
	 * "1" parse to false and are cached as false rather than replaced by the default.
	 */
	private static final IValueParser<Boolean> _BOOL_PARSER = new IValueParser<Boolean>() {

		@Override
		public Boolean parse(String strValue) {
			Boolean ret = null;
			try {
				ret = Boolean.parseBoolean(strValue);
			}
			catch (Exception e) {

			}
			return ret;
		}
	};

	
	private Context mContext = null;
	private String mPresetFileName = null;
	private String mAssetName = null;
	/**
	 * Keyed by name plus "@" plus the default's class, so one name read both as int and as string
	 * keeps two separate entries.
	 */
	private Map<String, Object> mNameValueCache = new HashMap<String, Object>();
	private JSONObject mNameValueJson = null;
	/**
	 * Guards the cache, the lazy load and mReady, so concurrent first reads load the JSON only
	 * once.
	 */
	private Object mLocker = new Object();
	private boolean mReady = false;

	public NamedValueReader(Context context, String presetFileName, String assetName) {
		mContext = context;
		mPresetFileName = presetFileName;
		mAssetName = assetName;
	}

	@SuppressWarnings("unchecked")
	public <T> T readValue(String prefName, IValueParser<T> parser, T defValue) {

		synchronized(mLocker) {
			Object prefValue = null;
			String type = null;
	        if (defValue == null) {
	            type = Object.class.toString();
	        }
	        else {
	            type = defValue.getClass().toString();
	        }
			// Example: readIntValue("cols", 4) boxes 4, so the key is "cols@class
			// java.lang.Integer"; a null default gives "cols@class java.lang.Object".
			String prefKey = prefName + "@" + type;
			prefValue = mNameValueCache.get(prefKey);

			if (prefValue != null) {
				if (prefValue == _MISSED_PRESET_NAMED_VALUE)
					prefValue = defValue;
			} else {
				
				// mReady becomes true even when both loads return null, so later misses go
				// straight to the default without touching storage again.
				if( !this.mReady ) {
					
					mNameValueJson = this.loadPresetFile(); //try load preset file
					//if preset file not exist, try load assets file
					if( mNameValueJson == null ) {
						mNameValueJson = this.loadAssetFile();
					}
					
					mReady = true;
				}

				if( mNameValueJson != null ) {
					try {
						// A name absent from the JSON throws here and is swallowed before anything
						// is cached, so every later read of that name repeats this lookup.
						String strValue = mNameValueJson.getString(prefName);
						prefValue = parser.parse(strValue);
						
						mNameValueCache.put(prefKey, (prefValue==null)?(_MISSED_PRESET_NAMED_VALUE):(prefValue));
					}
					catch (Exception e) {
					}
				}
				
				if (prefValue == null) {
					prefValue = defValue;
				}
			}
			// The int, long, float and bool wrappers unbox this result; their boxed defaults are
			// non-null, so a failed read still yields a value.
			return (T) prefValue;
		}
	}
	
	public String readStringValue(String prefName, String defValue) {
		return this.readValue(prefName, _STRING_PARSER, defValue);
	}

	public int readIntValue(String prefName, int defValue) {
		return this.readValue(prefName, _INT_PARSER, defValue);
	}
	
	public float readFloatValue(String prefName, float defValue) {
		return this.readValue(prefName, _FLOAT_PARSER, defValue);
	}
	
	public long readLongValue(String prefName, long defValue) {
		return this.readValue(prefName, _LONG_PARSER, defValue);
	}
	
	public boolean readBoolValue(String prefName, boolean defValue) {
		return this.readValue(prefName, _BOOL_PARSER, defValue);
	}


	
	/**
	 * Gives null when the file text is empty or is not valid JSON (the stack trace is printed),
	 * which makes readValue fall back to the asset.
	 */
	private JSONObject loadPresetFile() {
		
		JSONObject json = null;

		String strJson = FileUtil.readToString(mPresetFileName);

		if (StringUtil.isEmptyOrNull(strJson)) {
			return json;
		}
		
		try {
			json = new JSONObject(strJson);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
	
	private JSONObject loadAssetFile() {
		
		JSONObject json = null;

		String strJson = AssetUtil.readAssetToString(mContext, mAssetName);

		if (StringUtil.isEmptyOrNull(strJson)) {
			return json;
		}
		
		try {
			json = new JSONObject(strJson);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
}
