/*
 * Builds the JSON request bodies the push client sends (bind, unbind, heartbeat, subscription,
 * version report, message confirmation, unsubscribe) and parses server replies into model objects.
 * The builders use org.json and catch JSONException by printing the stack trace. createBindJson
 * and createUnbindJson then return null, while the other builders return whatever fields were
 * already put. The parsers use fastjson with IgnoreNotMatch and return null on empty input or any
 * parse error. createConfirmJson reads the current push service and client id from
 * SharepreferenceHelper, so SharepreferenceHelper.prepare must have run before it is called.
 */
package com.syvaria.push.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.library.tools.SystemUtil;
import com.syvaria.model.ProtHeartbeatModel;
import com.syvaria.model.ProtPushBaseModel;
import com.syvaria.model.ProtPushInitModel;
import com.syvaria.model.Version;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    
    /**
     * Returns null if any put throws JSONException. subList must be non-null or the loop throws
     * NullPointerException. Device fields come from Build and SystemUtil, and the platform field
     * is a fixed literal.
     */
    public static String createBindJson(Context context , String openId , String clientId, List<String> subList) {
        JSONObject jsonObj = new JSONObject();
        String result = null;
        try {
            jsonObj.put("openId", openId);
            jsonObj.put("clientId", clientId);
            jsonObj.put("platform", "getui");
            jsonObj.put("package", JsonUtil.getPackageName(context));
            jsonObj.put("oem_type", OemManager.getInstance().getOemKey());
            jsonObj.put("_osBrand", Build.BRAND);
            jsonObj.put("_osModel", Build.MODEL);
            jsonObj.put("_osDisplay", Build.DISPLAY);
            jsonObj.put("_osVersion", Build.VERSION.RELEASE);
            jsonObj.put("jj_mid", SystemUtil.getDeviceSign(context));
            jsonObj.put("jj_aid", SystemUtil.getGeneralAppId(context));
            JSONArray jsonArr = new JSONArray();
            for (String item : subList) {
                jsonArr.put(item);
            }
            // The array is stored as its serialized string, not as a nested array: a list of "a"
            // and "b" becomes the string value ["a","b"], escaped inside the outer JSON.
            jsonObj.put("subscribe", jsonArr.toString());
            result = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Carries only the two ids and returns null if a put fails.
     */
    public static String createUnbindJson(Context context , String openId , String clientId) {
        JSONObject jsonObj = new JSONObject();
        String result = null;
        try {
            jsonObj.put("openId", openId);
            jsonObj.put("clientId", clientId);
            result = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for empty or unparsable content. Otherwise it returns a Version in which
     * missing fields fall back to status -1 and null version and domain. For example, {"status":0}
     * yields status 0 with version and domain null.
     */
    public static Version convertToVersion(String content) {
        Version protVersion = null;
        if (TextUtils.isEmpty(content)) {
            return protVersion;
        }
        JSONObject jsonObj = null;
        try {
            // On a parse failure jsonObj stays null, and the null check below then returns null.
            jsonObj = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObj != null) {
            protVersion = new Version();
            protVersion.status = jsonObj.optInt("status" , -1);
            protVersion.version = jsonObj.optString("version" , null);
            protVersion.domain = jsonObj.optString("domain" , null);
        }
        return protVersion;
    }
    
    /**
     * Parses into ProtPushInitModel with fastjson. Empty input or any exception thrown during
     * parsing yields null.
     */
    public static ProtPushInitModel convertToPushInitModel(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        int features = JSON.DEFAULT_PARSER_FEATURE;
        // Adds IgnoreNotMatch to the default parser features so that reply fields the model lacks
        // are skipped instead of failing the parse.
        features = Feature.config(features, Feature.IgnoreNotMatch, true);
        ProtPushInitModel protInitPush = null;

        try {
            protInitPush = JSON.parseObject(json,
                    ProtPushInitModel.class, features);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (protInitPush == null) {
            return null;
        }

        return protInitPush;
    }
    
    /**
     * Same pattern as convertToPushInitModel, targeting ProtPushBaseModel.
     */
    public static ProtPushBaseModel convertToPushBaseModel(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        int features = JSON.DEFAULT_PARSER_FEATURE;
        features = Feature.config(features, Feature.IgnoreNotMatch, true);
        ProtPushBaseModel protPushBase = null;

        try {
            protPushBase = JSON.parseObject(json,
                    ProtPushBaseModel.class, features);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (protPushBase == null) {
            return null;
        }

        return protPushBase;
    }
    
    /**
     * Same pattern as convertToPushInitModel, targeting ProtHeartbeatModel.
     */
    public static ProtHeartbeatModel convertToHeartBeatModel(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        int features = JSON.DEFAULT_PARSER_FEATURE;
        features = Feature.config(features, Feature.IgnoreNotMatch, true);
        ProtHeartbeatModel protHeartbeat = null;

        try {
            protHeartbeat = JSON.parseObject(json,
                    ProtHeartbeatModel.class, features);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (protHeartbeat == null) {
            return null;
        }

        return protHeartbeat;
    }

    /**
     * seq_no is supplied by the caller, for example from OptUtil.getRandomSeqNo. A JSONException
     * still returns the fields put so far rather than null.
     */
    public static String createHeartBeatJson(String type , String client_id, String seq_no){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", type);
            jsonObj.put("client_id", client_id);
            jsonObj.put("seq_no", seq_no);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
    
    /**
     * content receives jsonArr as a plain string, so it should already be a serialized array such
     * as the output of convertToJsonArray.
     */
    public static String createSubJson(String type , String seq_no, String jsonArr){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", type);
            jsonObj.put("content", jsonArr);
            jsonObj.put("seq_no", seq_no);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
    
    /**
     * 上报推送版本信息
     */
    public static String createPushVersionJson(Context context){
        // Composes the package name, the installed version code (0 if the package lookup fails)
        // and the network state string from the helpers below.
        JSONObject jsonObj = new JSONObject();
        try {
            String packageName = getPackageName(context); 
            jsonObj.put("app", packageName);
            jsonObj.put("version", getVersionCode(context, packageName));
            jsonObj.put("net", getNetworkState(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
    
    public static String createConfirmJson(String mType , long mid){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", "confirm");
            jsonObj.put("mtype", mType);
            jsonObj.put("mid", mid);
            // The timestamp is the wall-clock milliseconds at the moment the confirmation is
            // built.
            jsonObj.put("timestamp", System.currentTimeMillis());
            String pushService = SharepreferenceHelper.getCurPushVersion();
            String clientId = null;
            // The stored push-service value selects which client-id key to read. Any other value,
            // or no value, leaves clientId null, and org.json's put with a null value removes the
            // key, so clientId is then omitted from the output.
            if("getui".equals(pushService)){
                clientId = SharepreferenceHelper.getClientId(SharepreferenceHelper.GETUI_CLIENT_ID);
            }else if("syvaria".equals(pushService)){
                clientId = SharepreferenceHelper.getClientId(SharepreferenceHelper.SYVARIA_CLIENT_ID);
            }
            jsonObj.put("clientId", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
    
    /**
     * subListJson is stored as a string, not parsed, so unsubscribe carries the serialized list
     * text.
     */
    public static String createUnsubscribeJson(String client_id , String subListJson){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("clientId", client_id);
            jsObj.put("unsubscribe", subListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsObj.toString();
    }
    
    
    /**
     * Wi-Fi is checked first, so a device with both Wi-Fi and mobile up reports "wifi", and a
     * CONNECTING state counts the same as CONNECTED. The result is "unKnown" when neither network
     * is up, or when any exception occurs, such as a null NetworkInfo making getState throw.
     */
    public static String getNetworkState(Context context){
        try{
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);     
            NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING){  
                return "wifi";  
            } 
            
            NetworkInfo.State mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();  
            if(mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING){  
                return  "non_wifi";
            }  
        }catch (Exception e){  
            e.printStackTrace();
        }  
        return "unKnown";
    }
    
    /**
     * Returns 0 when the package name cannot be found, so 0 means unknown to the receiver.
     */
    public static int getVersionCode(Context context , String packageName){
        PackageInfo pkgInfo = null;
        int versionCode = 0;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    public static String getPackageName(Context context){
        return context.getPackageName();
    }

    /**
     * Each element is put as-is and the array is returned as text, ready for builders that take a
     * serialized array string. A null list throws NullPointerException.
     */
    public static String convertToJsonArray(List<?> list) {
        JSONArray array = new JSONArray();
        for(Object lst : list){
            array.put(lst);
        }
        return array.toString();
    }
}
