// Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves. There is no
// microphone or cloud here: what the user says is handed to say(), and a session recognises that text.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/** Listens for one utterance per session and returns it as a dictation (iat) result. */
public class SpeechUnderstander {
    private static final int MAX_VOLUME = 30;
    private static final ArrayDeque<String> sUtterances = new ArrayDeque<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRecording;

    private SpeechUnderstander() {
    }

    /** What the user says into the microphone; the next session hears it. */
    public static synchronized void say(String text) {
        sUtterances.add(text);
    }

    private static synchronized String hear() {
        return sUtterances.poll();
    }

    public static SpeechUnderstander createUnderstander(Context context, InitListener listener) {
        SpeechUnderstander understander = new SpeechUnderstander();
        if (listener != null) {
            listener.onInit(0);
        }
        return understander;
    }

    /** Language, accent, timeouts and audio format tune the cloud engine; the stand-in has none. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * Starts a session: begin of speech, a volume per word heard, end of speech and the result; with
     * nothing said, begin and the no-speech error. Returns 0 when the session started.
     */
    public int startUnderstanding(final SpeechUnderstanderListener listener) {
        final String heard = hear();
        mRecording = true;
        mHandler.post(new Runnable() {
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        if (heard == null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mRecording = false;
                    listener.onError(new SpeechError(SpeechError.NO_SPEECH));
                }
            });
            return 0;
        }
        // Words keep the space after them, so joining them gives the text back.
        final String[] words = heard.split("(?<=\\s)");
        for (final String word : words) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mRecording) {
                        byte[] data = word.getBytes(StandardCharsets.UTF_8);
                        listener.onVolumeChanged(Math.min(MAX_VOLUME, data.length * 3), data);
                    }
                }
            });
        }
        mHandler.post(new Runnable() {
            public void run() {
                mRecording = false;
                listener.onEndOfSpeech();
                listener.onResult(new UnderstanderResult(toIatJson(words)));
            }
        });
        return 0;
    }

    private static String toIatJson(String[] words) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : words) {
                JSONArray cw = new JSONArray().put(new JSONObject().put("w", word));
                ws.put(new JSONObject().put("cw", cw));
            }
            return new JSONObject().put("ls", true).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops recording; what was heard is still recognised. */
    public void stopUnderstanding() {
        mRecording = false;
    }

    public boolean destroy() {
        mRecording = false;
        mHandler.removeCallbacksAndMessages(null);
        return true;
    }
}
