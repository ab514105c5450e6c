/*
 * Checks VibratorManager.vibrate against the ringer mode. Silent mode must leave the vibrator off,
 * while vibrate mode must start it. The shadow vibrator reports whether it is vibrating, so each
 * call is checked right after it.
 */
package com.syvaria.miui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VibratorManagerTest {
    @Test
    public void newMessageVibratesUnlessRingerIsSilent() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        VibratorManager.vibrate(context);
        // Silent is checked first, so a vibration left over from an earlier call cannot make this
        // pass.
        assertFalse(shadowOf(vibrator).isVibrating());

        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        VibratorManager.vibrate(context);
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
