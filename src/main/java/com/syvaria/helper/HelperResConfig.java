/*
 * Loads per-language helper website and cache-policy URLs into a static map, along with an OEM
 * platform type. init reads a JSON asset first, then an optional system file, then resource
 * defaults. The getters choose a map key from the default locale. They fall back to the "*" entry,
 * then to the resource defaults. init must run before any getter, or the fallbacks are null and
 * the map is empty.
 */
package com.syvaria.helper;

import android.content.Context;
import android.content.res.Resources;

import com.syvaria.common.platform.PlatformType;
import com.syvaria.family.R;
import com.syvaria.webengine.utils.FileUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelperResConfig {
    private static final String HELPER_CONFIG_NAME="helper_config";
    private static final String EXTRA_CONFIG_PATH="/system/etc/syvaria/helper_config";

    private static String sDefaultWebSite;
    private static String sCachePolicyUrl;
    private static PlatformType sOemType;

    /**
     * Static and never cleared, so repeated init calls and the system file overwrite entries per
     * language key rather than replacing the map.
     */
    private static Map<String,WebSite> mWebsites = new HashMap<String,WebSite>();

    private static class WebSite {
        private String mDefaultWebSite;
        private String mCachePolicyUrl;

        private WebSite(String website,String cacheUrl) {
            mDefaultWebSite = website;
            mCachePolicyUrl = cacheUrl;
        }
    }

    public static void init(Context context) {
        // Asset config is parsed before the system file, so a language present in both ends up
        // with the system file's URLs.
        loadAssetConfig(context);
        loadExtraConfig();
        Resources resources = context.getResources();
        sDefaultWebSite = resources.getString(R.string.helper_default_website);
        sCachePolicyUrl = resources.getString(R.string.helper_cache_policy_url);
        // This runs after both parse calls, so the resource integer replaces any oem value that
        // parse set.
        sOemType = PlatformType.valueOf(resources.getInteger(R.integer.helper_default_oem));
    }

    /**
     * Any failure, such as a missing asset, is swallowed and yields false; the result is not
     * checked by init.
     */
    private static boolean loadAssetConfig(Context context){
        boolean loadConfigResult = false;
        try {
            InputStream is = context.getAssets().open(HELPER_CONFIG_NAME);
            String content = FileUtil.readToString(is);
            parse(content);
            loadConfigResult = true;
        } catch (Exception ex) {
        }

        return loadConfigResult;
    }

    private static boolean loadExtraConfig(){
        boolean loadConfigResult = false;

        try {
            if(FileUtil.isExist(EXTRA_CONFIG_PATH)){
                String content= FileUtil.readToString(EXTRA_CONFIG_PATH);
                parse(content);
                loadConfigResult = true;
            }
        }catch (Exception ex){
        }

        return loadConfigResult;
    }

    /**
     * The oem value is read before the list, so a missing oem key skips the whole list. A list
     * entry that lacks language, website or policyurl stops the loop there, and the entries before
     * it stay in the map.
     */
    private static void parse(String content){

        try {
            JSONObject json = new JSONObject(content);
            int oem = json.getInt("oem");
            sOemType = PlatformType.valueOf(oem);

            JSONArray jsonArray = json.getJSONArray("list");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject value = jsonArray.getJSONObject(i);
                String language = value.getString("language");
                String website = value.getString("website");
                String policyurl = value.getString("policyurl");
                mWebsites.put(language, new WebSite(website,policyurl));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static String getDefaultWebSite() {
        String lang = "";
        // Country takes priority for tw and cn, and otherwise the language code is used; for
        // example, zh_TW gives "tw", zh_CN gives "cn", and en_US gives "en".
        if (Locale.getDefault().getCountry().toLowerCase().equals("tw")) {
            lang = "tw";
        } else if (Locale.getDefault().getCountry().toLowerCase().equals("cn")) {
            lang = "cn";
        } else {
            lang = (Locale.getDefault().getLanguage().toLowerCase());
        }

        WebSite webSite = mWebsites.get(lang);
        if (null == webSite) {
            // "*" acts as the catch-all entry when no entry matches the locale key.
            webSite = mWebsites.get("*");
        }

        return (null == webSite) ? sDefaultWebSite : webSite.mDefaultWebSite;
    }

    public static String getCachePolicyUrl() {
        String lang = "";
        if (Locale.getDefault().getCountry().toLowerCase().equals("tw")) {
            lang = "tw";
        } else if (Locale.getDefault().getCountry().toLowerCase().equals("cn")) {
            lang = "cn";
        } else {
            lang = (Locale.getDefault().getLanguage().toLowerCase());
        }

        WebSite webSite = mWebsites.get(lang);
        if (null == webSite) {
            webSite = mWebsites.get("*");
        }

        return (null == webSite) ? sCachePolicyUrl : webSite.mCachePolicyUrl;
    }

    public static PlatformType getOemType() {
        return sOemType;
    }
}
