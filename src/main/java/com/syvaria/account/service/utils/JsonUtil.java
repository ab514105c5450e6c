/*
 * Reads optional fields from an org.json object and treats a null object, an empty key, an absent
 * key and a JSON null value all as missing. Each getter asks contains first and only then calls
 * the strict JSONObject accessor. A missing field therefore yields null or the caller's default
 * instead of a JSONException, but a present value of the wrong type still throws.
 */
package com.syvaria.account.service.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static JSONArray getJSONArray(JSONObject jsonObject, String key) throws JSONException {
        JSONArray json = null;
        if (contains(jsonObject, key)) {
            json = jsonObject.getJSONArray(key);
        }
        return json;
    }

    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        String value = null;
        if (contains(jsonObject, key)) {
            value = jsonObject.getString(key);
        }
        return value;
    }

    /**
     * For example, getInt(obj, "n", -1) returns -1 for {} and for {"n":null}, and returns 7 for
     * {"n":7}.
     */
    public static int getInt(JSONObject jsonObject, String key, int defaultValue) throws JSONException {
        int value = defaultValue;
        if (contains(jsonObject, key)) {
            value = jsonObject.getInt(key);
        }
        return value;
    }

    public static long getLong(JSONObject jsonObject, String key, long defaultValue) throws JSONException {
        long value = defaultValue;
        if (contains(jsonObject, key)) {
            value = jsonObject.getLong(key);
        }
        return value;
    }

    /**
     * JSONObject.isNull is true both for an absent key and for JSONObject.NULL, so this one check
     * covers both cases.
     */
    public static boolean contains(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null
                && !TextUtils.isEmpty(key)
                && !jsonObject.isNull(key)) {
            return true;
        }
        return false;
    }

}
