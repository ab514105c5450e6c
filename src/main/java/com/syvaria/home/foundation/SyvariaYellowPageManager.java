package com.syvaria.home.foundation;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import com.syvaria.home.launcher.util.PrefOperater;
import com.syvaria.library.log.JLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Names of phone numbers from the yellow-page service: a GET of the URL in the setting
 * PREF_YELLOW_PAGE_URL (shared preferences "yellow_page_config") with the parameter number answers
 * {"name": ..., "level": ...}; level -1 is a special number, 260 and above a warned one. With no URL
 * set nothing is found. Found pages are kept, so getYellowPageInCache answers at once.
 */
public class SyvariaYellowPageManager {
    private static final JLogger logger = JLogger.getLogger(SyvariaYellowPageManager.class.getSimpleName());

    public static final String PREF_FILE = "yellow_page_config";
    public static final String PREF_YELLOW_PAGE_URL = "PREF_YELLOW_PAGE_URL";

    private static SyvariaYellowPageManager sInstance;

    private final LruCache<String, YellowPage> mCache = new LruCache<String, YellowPage>(200);

    public static synchronized SyvariaYellowPageManager getInstance() {
        if (sInstance == null) {
            sInstance = new SyvariaYellowPageManager();
        }
        return sInstance;
    }

    public YellowPage getYellowPageInCache(String number) {
        return TextUtils.isEmpty(number) ? null : mCache.get(number);
    }

    /**
     * Asks the service; slow, so not on the main thread. Null when the number is unknown, no URL is
     * set or the service fails.
     */
    public YellowPage queryYellowPage(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        YellowPage page = mCache.get(number);
        if (page != null) {
            return page;
        }
        String url = new PrefOperater(context, PREF_FILE).getString(PREF_YELLOW_PAGE_URL, null);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Uri.parse(url).buildUpon()
                    .appendQueryParameter("number", number).build().toString()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            String name = json.optString("name");
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            page = new YellowPage();
            page.name = name;
            page.level = json.optInt("level", 0);
            mCache.put(number, page);
            return page;
        } catch (Exception e) {
            logger.warn("yellow page query failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static class YellowPage {
        public String name;
        public int level;
    }
}
