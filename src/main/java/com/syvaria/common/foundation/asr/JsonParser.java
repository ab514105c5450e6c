package com.syvaria.common.foundation.asr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the text out of an iFlytek dictation (iat) result. */
public class JsonParser {
    /**
     * The result lists the words under "ws"; each word's candidates are under "cw", the best first,
     * with the text in "w". Returns the best candidates joined, or "" when the JSON can't be read.
     */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            return "";
        }
        return text.toString();
    }
}
