/*
 * Static wrapper around one private SharedPreferences file that holds push state: client ids per
 * service, the current service and domain, cookie parts, an online flag and server URL settings.
 * prepare must be called first, because every accessor dereferences mSharePref and would throw
 * NullPointerException before then. isValid reports whether prepare has run. Every setter uses
 * commit, which writes synchronously and blocks the calling thread until the write finishes.
 */
package com.syvaria.push.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharepreferenceHelper {
    public static final String INIT_DATE = "init_date";
    public static final String GETUI_CLIENT_ID = "getui_client_id";
    public static final String SYVARIA_CLIENT_ID = "syvaria_client_id";
    public static final String CURRENT_PUSH_SERVICE = "current_push_service";
    public static final String CURRENT_DOMAIN = "current_domain";
    /**
     * Each cookie attribute is kept under its own key rather than as a single serialized cookie.
     */
    public static final String COOKIE_RAWVALUE = "rawValue";
    public static final String COOKIE_NAME = "name";
    public static final String COOKIE_VALUE = "value";
    public static final String COOKIE_PATH = "path";
    public static final String COOKIE_MAXAGE = "maxage";
    public static final String COOKIE_EXPIRES = "expires";
    public static final String PUSH_SERVICE_ONLINE_STATE = "on_line_state";
    /** Settings: the push server's HTTP base and WebSocket URL, in place of the given addresses. */
    public static final String PREF_PUSH_DOMAIN = "PREF_PUSH_DOMAIN";
    public static final String PREF_PUSH_URL = "PREF_PUSH_URL";
    
    /**
     * Name of the preference file. Changing it points every accessor at a different, initially
     * empty store.
     */
    private static final String PREF_NAME = "msg_center_perf";
    /**
     * Keeps the Context passed to prepare in a static field until prepare is called again.
     */
    private static Context mContext = null;
    private static SharedPreferences mSharePref = null;

    /**
     * Calling prepare again replaces both fields. Because the file name is the same, the stored
     * data stays the same.
     */
    public static void prepare(Context context) {
        mContext = context;
        mSharePref = mContext.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
    }

    public static boolean isValid() {
        return (null != mSharePref);
    }

    /**
     * type is the preference key, GETUI_CLIENT_ID or SYVARIA_CLIENT_ID as used by
     * JsonUtil.createConfirmJson.
     */
    public static void setClientId(String type , String clientId) {
        mSharePref.edit().putString(type, clientId).commit();
    }
    
    /**
     * Returns null when nothing has been stored under that key.
     */
    public static String getClientId(String type) {
        return mSharePref.getString(type, null);
    }
    
    /**
     * The value stored here is compared with "getui" and "syvaria" by JsonUtil.createConfirmJson.
     */
    public static void setCurPushVersion(String version){
        mSharePref.edit().putString(CURRENT_PUSH_SERVICE, version).commit();
    }
    
    /**
     * Returns null when unset, in which case createConfirmJson sends no clientId.
     */
    public static String getCurPushVersion(){
        return mSharePref.getString(CURRENT_PUSH_SERVICE, null);
    }
    
    public static void setCurDomain(String curDomain){
        mSharePref.edit().putString(CURRENT_DOMAIN, curDomain).commit();
    }
    
    public static String getCurDomain(){
        return mSharePref.getString(CURRENT_DOMAIN, null);
    }
    
    public static void setSyvariaCookieRawValue(String rawValue){
        mSharePref.edit().putString(COOKIE_RAWVALUE, rawValue).commit();
    }
    
    public static String getSyvariaCookieRawValue(){
        return mSharePref.getString(COOKIE_RAWVALUE, null);
    }
    
    public static void setSyvariaCookieName(String value){
        mSharePref.edit().putString(COOKIE_NAME, value).commit();
    }
    
    public static String getSyvariaCookieName(){
        return mSharePref .getString(COOKIE_NAME, null);
    }
    
    public static void setSyvariaCookiePath(String value){
        mSharePref.edit().putString(COOKIE_PATH, value).commit();
    }
    
    public static String getSyvariaCookiePath(){
        return mSharePref .getString(COOKIE_PATH, null);
    }
    
    public static void setSyvariaCookieValue(String value){
        mSharePref.edit().putString(COOKIE_VALUE, value).commit();
    }
    
    public static String getSyvariaCookieValue(){
        return mSharePref .getString(COOKIE_VALUE, null);
    }
    
    public static void setSyvariaCookieExpires(long value){
        mSharePref.edit().putLong(COOKIE_EXPIRES, value).commit();
    }
    
    /**
     * Returns -1 when absent, so -1 means no expiry has been saved. The expiry is stored as a
     * long, while max age below is stored as an int.
     */
    public static long getSyvariaCookieExpires(){
        return mSharePref .getLong(COOKIE_EXPIRES, -1);
    }
    
    public static void setSyvariaCookieMaxAge(int value){
        mSharePref.edit().putInt(COOKIE_MAXAGE, value).commit();
    }
    
    /**
     * Also returns -1 when absent.
     */
    public static int getSyvariaCookieMaxAge(){
        return mSharePref .getInt(COOKIE_MAXAGE, -1);
    }
    
    public static void setPushServiceOnlineState(boolean isOnline) {
        mSharePref.edit().putBoolean(PUSH_SERVICE_ONLINE_STATE, isOnline).commit();
    }
    
    /**
     * Defaults to false, offline, when the flag has never been written.
     */
    public static boolean getPushServiceOnlineState() {
        return mSharePref .getBoolean(PUSH_SERVICE_ONLINE_STATE, false);
    }

    /**
     * Generic string read, used for keys such as PREF_PUSH_DOMAIN and PREF_PUSH_URL. defValue is
     * returned when the key is unset.
     */
    public static String getPushServerSetting(String key, String defValue) {
        return mSharePref.getString(key, defValue);
    }
}
