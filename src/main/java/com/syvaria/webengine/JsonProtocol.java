/*
 * Each method parses its own JSONObject from the text, and getIntent also calls getUri, so the
 * same string is parsed twice. Any JSON error, including a field of the wrong type, is caught, and
 * the whole result becomes null.
 */
package com.syvaria.webengine;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Intents, intent filters and URIs that page script describes in JSON:
 * {"action", "uri", "type", "package", "class", "flags", "categories": [..], "actions": [..],
 * "extras": {name: value}}. A text that isn't such JSON gives null.
 */
public class JsonProtocol {

	public static Intent getIntent(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			Intent intent = new Intent();
			intent.setAction(obj.optString("action", null));
			Uri uri = getUri(json);
			String type = obj.optString("type", null);
			// With neither uri nor type, setType(null) leaves the intent with no data and no type.
			if (uri != null && type != null) {
				intent.setDataAndType(uri, type);
			} else if (uri != null) {
				intent.setData(uri);
			} else {
				intent.setType(type);
			}
			// A "class" without a "package" makes getString throw, so the whole intent comes back
			// null.
			if (obj.has("class")) {
				intent.setClassName(obj.getString("package"), obj.getString("class"));
			} else if (obj.has("package")) {
				intent.setPackage(obj.getString("package"));
			}
			intent.setFlags(obj.optInt("flags", 0));
			JSONArray categories = obj.optJSONArray("categories");
			for (int i = 0; categories != null && i < categories.length(); i++) {
				intent.addCategory(categories.getString(i));
			}
			JSONObject extras = obj.optJSONObject("extras");
			if (extras != null) {
				for (Iterator<String> it = extras.keys(); it.hasNext();) {
					String key = it.next();
					Object value = extras.get(key);
					// Whole JSON numbers arrive as Integer or Long. Anything else becomes its
					// text: 1.5 becomes "1.5", a nested object its JSON, and JSON null "null".
					if (value instanceof Integer) {
						intent.putExtra(key, (Integer) value);
					} else if (value instanceof Long) {
						intent.putExtra(key, (Long) value);
					} else if (value instanceof Boolean) {
						intent.putExtra(key, (Boolean) value);
					} else {
						intent.putExtra(key, String.valueOf(value));
					}
				}
			}
			return intent;
		} catch (Exception e) {
			return null;
		}
	}

	public static IntentFilter getIntentFilter(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			IntentFilter filter = new IntentFilter();
			JSONArray actions = obj.optJSONArray("actions");
			// The "actions" array and a single "action" are both added, so
			// {"action":"a","actions":["b"]} gives a filter with b, then a.
			for (int i = 0; actions != null && i < actions.length(); i++) {
				filter.addAction(actions.getString(i));
			}
			if (obj.has("action")) {
				filter.addAction(obj.getString("action"));
			}
			JSONArray categories = obj.optJSONArray("categories");
			for (int i = 0; categories != null && i < categories.length(); i++) {
				filter.addCategory(categories.getString(i));
			}
			return filter;
		} catch (Exception e) {
			return null;
		}
	}

	public static Uri getUri(String json) {
		try {
			String uri = new JSONObject(json).optString("uri", null);
			return uri == null ? null : Uri.parse(uri);
		} catch (Exception e) {
			return null;
		}
	}
}
