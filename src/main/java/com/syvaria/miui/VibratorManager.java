/*
 * Gives a short patterned buzz for a new message through SystemUtil, skipped only when the ringer
 * is silent.
 */
package com.syvaria.miui;

import android.content.Context;
import android.media.AudioManager;

import com.syvaria.common.v3.utils.SystemUtil;

public class VibratorManager {
    private static final long[] PATTERN = {0, 200, 100, 200};

    /**
     * Vibrates for a new message unless the ringer is silent.
     */
    public static void vibrate(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager does not stop it; normal and vibrate modes both buzz.
        if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        SystemUtil.vibrator(context, PATTERN);
    }
}
