/*
 * Builds a toast whose view is a large white-on-dark TextView centred on screen, shown for the
 * long duration.
 */
package com.syvaria.library.ui.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/** A large, centred toast. */
public class ToastUtil {
    public static void showBigToastEasy(Context context, CharSequence title, String text) {
        TextView view = new TextView(context);
        // Without a title only the text shows; with one, the title sits above the text.
        view.setText(title == null ? text : title + "\n" + text);
        view.setTextSize(28);
        view.setGravity(Gravity.CENTER);
        // ARGB black at alpha 0xE0, so the background is mostly opaque.
        view.setBackgroundColor(0xE0000000);
        view.setTextColor(0xFFFFFFFF);
        view.setPadding(40, 40, 40, 40);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
