/*
 * Streams the audio at a URI with MediaPlayer behind one toggle button; mPlayer being non-null is
 * the whole playing state, and every way out, the second tap, the track's end, an error or the
 * dialog stopping, goes through stop().
 */
package com.syvaria.mms.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.syvaria.family.R;

/**
 * Plays the audio of an MMS part: one button that starts and stops it. Playback ends when the
 * dialog closes.
 */
public class PlayerDialog extends Dialog {
    private final Uri mUri;
    private final Button mButton;
    private MediaPlayer mPlayer;

    public PlayerDialog(Context context, Uri uri) {
        super(context);
        mUri = uri;
        mButton = new Button(context);
        mButton.setText(R.string.mms_player_dialog_play_audio);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    play();
                } else {
                    stop();
                }
            }
        });
        setContentView(mButton);
    }

    private void play() {
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(getContext(), mUri);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            // prepare() is synchronous, so a slow source holds the main thread until it is ready.
            mPlayer.prepare();
            mPlayer.start();
            mButton.setText(R.string.mms_player_dialog_stop_audio);
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        // Releasing and clearing together let stop() run twice, as after completion and then
        // onStop, without touching a released player.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mButton.setText(R.string.mms_player_dialog_play_audio);
    }

    @Override
    protected void onStop() {
        stop();
        super.onStop();
    }
}
