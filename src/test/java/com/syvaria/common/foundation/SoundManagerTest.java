/*
 * Checks SoundManager.setCallVoice through the microphone mute state of the shadow AudioManager.
 */
package com.syvaria.common.foundation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    // Turning the call voice off mutes the microphone, and turning it on unmutes it.
    @Test
    public void callVoiceOnUnmutesTheMicrophone() {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Turning the voice off first means the second check sees a real change from muted to
        // unmuted, not just the default unmuted state.
        SoundManager.setCallVoice(app, false);
        assertTrue(audio.isMicrophoneMute());
        SoundManager.setCallVoice(app, true);
        assertFalse(audio.isMicrophoneMute());
    }
}
