/*
 * Exposes a bridge named "help" to scripts in the host's WebView. init registers it and keeps the
 * callback that getStatusHeight uses to reach the app context. The lifecycle, query and close
 * methods do nothing.
 */
package com.syvaria.lightapp.help;

import android.webkit.JavascriptInterface;

import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.lam.interf.ILamHostCallback;
import com.syvaria.lam.interf.ILamPackObject;

import java.util.Locale;

public class HelpJavascriptInterface implements ILamPackObject {

    private ILamHostCallback mCallback;

    /**
     * Must run before any script calls getStatusHeight, which reads mCallback.
     */
    public boolean init(ILamHostCallback callback) {
        callback.getWebView().addJavascriptInterface(this, "help");
        mCallback = callback;
        return true;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    public Object queryInterface(String class_name) {
        return null;
    }

    public void close() {
    }

    @JavascriptInterface
    public int getStatusHeight() {
        return SystemUtil.getStatusBarHeight(mCallback.getAppContext());
    }

    @JavascriptInterface
    public String getLocaleLanguage(){
        String lang;
        // Country wins over language, so a zh-TW locale gives "tw" and a zh-CN locale gives "cn".
        // Any other locale, such as en-US, falls back to its language code, "en".
        if (Locale.getDefault().getCountry().toLowerCase().equals("tw")) {
            lang="tw";
        }else if (Locale.getDefault().getCountry().toLowerCase().equals("cn")) {
            lang="cn";
        }else{
            lang =Locale.getDefault().getLanguage().toLowerCase();
        }
        return lang;
    }

}
