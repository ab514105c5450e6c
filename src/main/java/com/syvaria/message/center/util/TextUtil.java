/*
 * Cleans message text for display and wraps HTML with a fixed style block.
 */
package com.syvaria.message.center.util;

import android.text.TextUtils;

public class TextUtil {
	/**
	 * Drops everything through the first "条]" marker, then a leading "title: " prefix. For
	 * example, title "Team" with txt "[2条]Team: hi" gives "hi". Empty txt gives null.
	 */
	public static String getOptimizedMsg(String title, String txt) {
        String ret = null;
        if (TextUtils.isEmpty(txt)) {
        } else {
            String temp = txt;
            if (txt.contains("条]")) {
                int i = txt.indexOf("条]");
                temp = txt.substring(i + 2, txt.length());
            }

            String prefix = title + ": ";
            if (!TextUtils.isEmpty(temp) && temp.startsWith(prefix)) {
                temp = temp.substring(prefix.length());
            }

            ret = temp;
        }

        return ret;
    }

    /**
     * The style is appended after the content. The #content rule applies only if the HTML has an
     * element with that id.
     */
    public static String handleHtmlText(String html) {
        String htmlStyle = "<style>"
                + "body {"
                + "font-size:29px;"
                + " background-color: #e3e6e8; height:100%; margin:0px; padding:0px;overflow-x: hidden;"
                + "}"
                + "img {"
                + "display:block; width:100%;"
                + "}"
                + "#content {"
                + "padding-top: 20px; padding-bottom: 20px; padding-left: 20px; padding-right: 10px; background-color: #F7F9FA;word-break:break-all"
                + "}" + "</style>";
        return html + htmlStyle;
    }
}
