/*
 * Carries a version's code, name, size and change log, and turns it into a JSON string and back so
 * it can be kept in preferences.
 */
package com.syvaria.common.updater;

import org.json.JSONObject;

public class UpdateVersion {
    public int version;
    public String versionName;
    public String size;// 大小
    public String updateLog;      // 升级日志

    /**
     * Returns null instead of throwing, for example when the argument is null.
     */
    public static String serialize(UpdateVersion version) {
        String result = null;

        try {
            JSONObject json = new JSONObject();
            json.put("version", version.version);
            json.put("versionName", version.versionName);
            json.put("size", version.size);
            json.put("updateLog", version.updateLog);
            result = json.toString();
        } catch (Exception ex) {}

        return result;
    }

    /**
     * Returns null for malformed text or a version that is missing or not a number; missing text
     * fields become empty strings through optString.
     */
    public static UpdateVersion unserialize(String json) {
        UpdateVersion result = null;

        try {
            JSONObject obj = new JSONObject(json);
            result = new UpdateVersion();
            result.version = obj.getInt("version");
            result.versionName = obj.optString("versionName");
            result.size = obj.optString("size");
            result.updateLog = obj.optString("updateLog");
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }
}
