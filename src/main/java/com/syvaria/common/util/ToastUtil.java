/*
 * Both duration wrappers go through show, which builds and shows the toast on the main thread,
 * either directly or through a Runnable posted to AppEnv.mainHandler.
 */
package com.syvaria.common.util;

import android.os.Looper;
import android.widget.Toast;

import com.syvaria.common.AppEnv;

/** Toasts over the app context; callable from any thread. */
public class ToastUtil {
    public static void showTimeShort(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showTimeLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void show(final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppEnv.context, text, duration).show();
        } else {
            // A background thread may have no Looper, so the toast is built later on the main
            // thread instead.
            AppEnv.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppEnv.context, text, duration).show();
                }
            });
        }
    }
}
