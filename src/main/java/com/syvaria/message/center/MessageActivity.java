/*
 * Shows one stored message, looked up by the integer id in the launching intent, as a titled,
 * dated HTML page with an optional go button and a speaker that reads the message aloud. onCreate
 * checks the intent and the message, marks the message read and remounts text-to-speech before
 * building views; a missing id, message or body closes the activity. The speaker toggles speech
 * and an animation, which the TTS completion callback stops, and the engine is shut down in
 * onDestroy.
 */
package com.syvaria.message.center;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.foundation.tts.global.ITTSCallback;
import com.syvaria.common.foundation.tts.global.TTSTask;
import com.syvaria.global.tts.TTSManager;
import com.syvaria.library.statistics.EventReporter;
import com.syvaria.message.center.util.CombinedLog;
import com.syvaria.message.center.util.DateUtil;
import com.syvaria.message.center.util.MessageProviderUtil;
import com.syvaria.message.center.util.TextUtil;
import com.syvaria.message.center.util.TransparentBackgroundUtil;
import com.syvaria.message.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageActivity extends Activity {
    public static final String ACTION_SHOW_MESSAGE = "com.syvaria.message.center.ACTION_SHOW_MESSAGE";
    public static final String EXTRA_MSG_ID = "msgId";
    private static final String TAG = "MC_MessageActivity";

    private int mId;
    private Message mMsg;
    private WebView mWebView;
    private View mContentPart;
    private ImageView mSpeaker;
    private TextView mDateTv;
    private TextView mTitleTv;
    private Button mGoBtn;
    private AnimationDrawable speakerAnimation;

    private CombinedLog logger = new CombinedLog(TAG);

    /**
     * The completion callback may arrive off the main thread, so the animation is stopped through
     * runOnUiThread.
     */
    ITTSCallback.Stub callback = new ITTSCallback.Stub() {

        @Override
        public void onCompleted() throws RemoteException {
            logger.debug("朗读结束~~~~~~~");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    stopArrowAnimation();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_message);
        TransparentBackgroundUtil.setTransparent(this);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // -1 is the default for an absent extra and is treated as no message to show.
        mId = intent.getIntExtra(EXTRA_MSG_ID, -1);
        if (mId == -1) {
            finish();
            return;
        }

        loadData();
        if (mMsg == null) {
            finish();
            return;
        }

        // A message without a body has nothing to render in the WebView, so it is closed before it
        // is marked read.
        if (TextUtils.isEmpty(mMsg.body)) {
            finish();
            return;
        }

        // The message is marked read only after it has passed every check above.
        List<Message> msgList = new ArrayList<Message>();
        msgList.add(mMsg);
        MessageProviderUtil.setMessageListAsRead(this, msgList);

        TTSManager.getInstance().remount();

        initView();
    }

    private void loadData() {
        mMsg = MessageProviderUtil.getMessageById(this, mId);
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.webView);
        mTitleTv = (TextView) findViewById(R.id.title_bar_txt);
        mDateTv = (TextView) findViewById(R.id.date);
        mSpeaker = (ImageView) findViewById(R.id.btn_speak);
        mSpeaker.setBackgroundResource(R.drawable.speaker_anim);
        mContentPart = findViewById(R.id.content_part);

        speakerAnimation = (AnimationDrawable) mSpeaker.getBackground();
        mSpeaker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleTTS();
            }
        });

        // The go button and the alternate content background appear only when the message carries
        // an intent; the button keeps its layout text unless goBtnTxt is set.
        if (isGoBtnValid()) {
            mContentPart.setBackgroundResource(R.drawable.message_block_c_bg);
            mGoBtn = (Button) findViewById(R.id.btn_go);
            mGoBtn.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mMsg.goBtnTxt)) {
                mGoBtn.setText(mMsg.goBtnTxt);
            }
            mGoBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The extras are put on the stored intent object itself, so each click puts
                    // the same extras on it again.
                    Intent intent = mMsg.goBtnIntent;

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("mid", mMsg.data1);
                    // The click is reported with the message's data1 as "mid" before the launch is
                    // attempted.
                    EventReporter.getInstance().writeEvent("mc_clicked_goto", null, params);

                    if (null != intent) {
                        Map<String, String> extraMap = mMsg.goBtnExtraMap;
                        if (null != extraMap) {
                            Set<Map.Entry<String, String>> set = extraMap.entrySet();
                            for (Map.Entry<String, String> entry : set) {
                                if (null != entry) {
                                    intent.putExtra(entry.getKey(), entry.getValue());
                                }
                            }
                        }

                        // Launch failures, such as no matching activity, are swallowed and leave
                        // the page open.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } else {
            mContentPart.setBackgroundResource(R.drawable.message_block_bg);
        }

        mTitleTv.setText(mMsg.title);
        mDateTv.setText(DateUtil.convertDate(mMsg.date));

        initWebView();
    }

    private void initWebView() {
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The body goes through TextUtil.handleHtmlText and is then loaded as UTF-8 HTML with no
        // base URL.
        mWebView.loadData(TextUtil.handleHtmlText(mMsg.body),
                "text/html; charset=UTF-8", null);
    }

    private boolean isGoBtnValid() {
        return mMsg.goBtnIntent != null;
    }

    /**
     * A tap while speaking stops speech; otherwise speech starts only if the engine reports itself
     * valid, after any earlier speech is stopped.
     */
    private void toggleTTS() {
        if (TTSManager.getInstance().isSpeaking()) {
            TTSManager.getInstance().stop();
            stopArrowAnimation();
        } else {
            if (TTSManager.getInstance().checkTtsValid()) {
                startArrowAnimation();
                TTSManager.getInstance().stop();
                TTSTask task = new TTSTask();
                task.content = mMsg.ttsContent;
                // The spoken text is ttsContent, not the HTML body.
                TTSManager.getInstance().speak(task, callback);
            }
        }
    }

    private void startArrowAnimation() {
        if (null != speakerAnimation && !speakerAnimation.isRunning()) {
            speakerAnimation.start();
        }
    }

    private void stopArrowAnimation() {
        if (null != speakerAnimation && speakerAnimation.isRunning()) {
            speakerAnimation.stop();
            // Resetting to frame 0 leaves the speaker on its idle frame after it stops.
            speakerAnimation.selectDrawable(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onDestroy also runs after the early finish calls in onCreate, so shutdown happens even
        // when remount never ran.
        TTSManager.getInstance().shutdown();
    }
}
