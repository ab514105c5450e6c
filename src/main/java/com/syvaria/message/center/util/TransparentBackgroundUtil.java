package com.syvaria.message.center.util;

import android.app.Activity;
import android.view.WindowManager;

import java.io.File;

public class TransparentBackgroundUtil {

    /**
     * Changes the window only when isSyvariaPhone is true; otherwise it does nothing.
     */
    public static void setTransparent(Activity activity) {
        if (isSyvariaPhone()) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            // setFlags(value, mask) with a mask of 0 changes no flag.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, 0);
        }
    }

    /**
     * True only when class "syvaria.R" can be loaded; any failure to load it gives false.
     */
    public static boolean isSyvariaPhone() {
        boolean result = false;
        try {
            Class.forName("syvaria.R");
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    public static boolean isDBFileExisted(String path) {
        File file = new File(path);
        return file.exists();
    }
}
