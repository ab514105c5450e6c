package com.syvaria.library.tools;

/** URL helpers. */
public class UrlUtil {

    /** Appends "name=value" params to the url's query, with '?' for the first and '&' after. */
    public static String jointUrlParams(String url, String[] params) {
        if (url == null || params == null) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        for (String param : params) {
            if (param != null && param.length() > 0) {
                sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(param);
            }
        }
        return sb.toString();
    }
}
