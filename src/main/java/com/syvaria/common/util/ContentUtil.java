/*
 * Wraps ContentResolver.openInputStream for a Uri; any exception is printed and swallowed, and the
 * caller owns and must close the stream it gets.
 */
package com.syvaria.common.util;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public class ContentUtil {
    /**
     * Returns null when the content cannot be opened.
     */
    public static InputStream getStream(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
