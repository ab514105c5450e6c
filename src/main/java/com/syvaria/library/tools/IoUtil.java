package com.syvaria.library.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** File helpers. */
public class IoUtil {
    private static final String SDCARD_SCHEME = "sdcard://";

    /**
     * Writes text into the file at path; a path starting with "sdcard://" is taken below the
     * external storage directory. The charset defaults to UTF-8. Returns false on any failure.
     */
    public static boolean writeTextIntoFile(Context context, String path, String text, boolean append, String charset) {
        File file = path.startsWith(SDCARD_SCHEME)
                ? new File(Environment.getExternalStorageDirectory(), path.substring(SDCARD_SCHEME.length()))
                : new File(path);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write((text == null ? "" : text).getBytes(charset == null ? "UTF-8" : charset));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
