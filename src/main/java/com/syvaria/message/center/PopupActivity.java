/*
 * Shows one message-center message at a time in a popup with its title, date, text, unread count
 * and buttons, and reads its TTS content aloud. A message arrives as a URI from the launching
 * intent, from onNewIntent or from the application's task-change callback. show loads it from the
 * provider and closes the activity when none is found. Every button except speak goes to dismiss,
 * which stops speech, informs the dismiss handler and the PendingIntent cache, marks the message
 * read, starts the button's intent if any and then shows the next task for the same package.
 */
package com.syvaria.message.center;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.foundation.tts.global.TTSTask;
import com.syvaria.global.tts.TTSManager;
import com.syvaria.message.cache.PendingIntentCacheMgr;
import com.syvaria.message.center.util.DateUtil;
import com.syvaria.message.center.util.DismissHandlerUtil;
import com.syvaria.message.center.util.MessageProviderUtil;
import com.syvaria.message.center.util.TextUtil;
import com.syvaria.message.dismisshandler.CLICKTYPE;
import com.syvaria.message.model.Message;
import com.syvaria.message.model.MessageCallback;
import com.syvaria.message.model.MessageCenterModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the message on top of the message center's task queue (extra msg_uri, then whatever
 * DaemonService queues while it is open) and reads it aloud. Letting a message go tells its
 * sender (dismiss handler, stored PendingIntent), marks it read and shows the next queued one;
 * with none left the popup closes.
 */
public class PopupActivity extends Activity implements View.OnClickListener {
    /**
     * The URI of the message to show, read in onCreate and onNewIntent.
     */
    public static final String EXTRA_MSG_URI = "msg_uri";

    /**
     * The message shown now; the buttons and dismiss act on it. Only show sets it, and only when a
     * message was found.
     */
    private Message mMsg;
    private View mTitlePart;
    private ImageView mIcon;
    private TextView mTitleTv, mCountTv, mDateTv, mTextTv;
    private Button mKnowBtn, mCloseBtn, mReplyBtn, mGoBtn;
    private View mCloseReplyPart;

    /**
     * The callback may come off the UI thread, so show is posted there; a null topTask closes the
     * popup.
     */
    private final MessageCallback mCallback = new MessageCallback() {
        @Override
        public void onChanged(final Uri topTask) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(topTask);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_popup);
        mTitlePart = findViewById(R.id.title_part);
        mIcon = (ImageView) findViewById(R.id.icon);
        mTitleTv = (TextView) findViewById(R.id.title);
        mCountTv = (TextView) findViewById(R.id.msg_count);
        mDateTv = (TextView) findViewById(R.id.date);
        mTextTv = (TextView) findViewById(R.id.tv);
        mKnowBtn = (Button) findViewById(R.id.btn_know);
        mCloseReplyPart = findViewById(R.id.btn_close_reply);
        mCloseBtn = (Button) findViewById(R.id.btn_close);
        mReplyBtn = (Button) findViewById(R.id.btn_reply);
        mGoBtn = (Button) findViewById(R.id.btn_go);
        mKnowBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mReplyBtn.setOnClickListener(this);
        mGoBtn.setOnClickListener(this);
        findViewById(R.id.btn_speak).setOnClickListener(this);

        // Registered before the first show, so task-queue changes reach this popup while it is
        // open.
        AppEnv.app.registerCallback(mCallback);
        show((Uri) getIntent().getParcelableExtra(EXTRA_MSG_URI));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent's URI replaces the shown message in place.
        show((Uri) intent.getParcelableExtra(EXTRA_MSG_URI));
    }

    @Override
    protected void onDestroy() {
        AppEnv.app.registerCallback(null);
        super.onDestroy();
    }

    /** Shows the message at uri; closes when there is none. */
    private void show(Uri uri) {
        // A null URI or a row that no longer loads gives null, and the popup closes.
        Message msg = uri == null ? null : MessageProviderUtil.getMessageByUri(this, uri);
        if (msg == null) {
            finish();
            return;
        }
        mMsg = msg;

        if (msg.titleBgType == MessageCenterModel.TITLE_BG_TYPE.GREEN) {
            mTitlePart.setBackgroundResource(R.drawable.green_title_part_bg);
        } else if (msg.titleBgType == MessageCenterModel.TITLE_BG_TYPE.BLUE) {
            mTitlePart.setBackgroundResource(R.drawable.blue_title_part_bg);
        } else {
            mTitlePart.setBackgroundResource(R.drawable.def_title_part_bg);
        }
        // With no icon the view is hidden, and setImageBitmap(null) clears the icon of an earlier
        // message.
        mIcon.setVisibility(msg.icon != null ? View.VISIBLE : View.GONE);
        mIcon.setImageBitmap(msg.icon);
        mTitleTv.setText(msg.title);
        mDateTv.setText(DateUtil.convertDate(msg.date));
        mTextTv.setText(TextUtil.getOptimizedMsg(msg.title, msg.desc));

        List<Message> unread = MessageProviderUtil.getMessageNotRead(this, msg.pkgName, null, null);
        int count = unread == null ? 0 : unread.size();
        // Counts unread messages of the same package: 3 shows the badge with 3, while a count of 1
        // or 0 hides it.
        mCountTv.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        mCountTv.setText(getString(R.string.unread_msg_count, count));

        // Any button type but TYPE_CLOSE_REPLY, null included, gets the single know button.
        boolean knowOnly = msg.dialogBtnType != MessageCenterModel.SHOWTYPE.TYPE_CLOSE_REPLY;
        mKnowBtn.setVisibility(knowOnly ? View.VISIBLE : View.GONE);
        mCloseReplyPart.setVisibility(knowOnly ? View.GONE : View.VISIBLE);
        setText(mKnowBtn, msg.knowBtnTxt, R.string.btn_know_txt);
        setText(mCloseBtn, msg.closeBtnTxt, R.string.btn_close_txt);
        setText(mReplyBtn, msg.replyBtnTxt, R.string.btn_reply_txt);
        // The go button appears only when the message carries an intent for it.
        mGoBtn.setVisibility(msg.goBtnIntent != null ? View.VISIBLE : View.GONE);
        setText(mGoBtn, msg.goBtnTxt, R.string.btn_go_txt);

        speak();
    }

    private static void setText(Button button, String text, int defaultResId) {
        // Null or empty custom text falls back to the default resource string.
        if (TextUtils.isEmpty(text)) {
            button.setText(defaultResId);
        } else {
            button.setText(text);
        }
    }

    private void speak() {
        TTSManager tts = TTSManager.getInstance();
        // Speaks only with TTS content and a usable engine; stopping first cuts speech still
        // running for the previous message.
        if (!TextUtils.isEmpty(mMsg.ttsContent) && tts.checkTtsValid()) {
            tts.stop();
            TTSTask task = new TTSTask();
            task.content = mMsg.ttsContent;
            tts.speak(task, null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The speak button toggles: it stops speech that is running, otherwise it speaks again.
        if (id == R.id.btn_speak) {
            if (TTSManager.getInstance().isSpeaking()) {
                TTSManager.getInstance().stop();
            } else {
                speak();
            }
        } else if (id == R.id.btn_reply) {
            dismiss(CLICKTYPE.TYPE_REPLY, mMsg.replyIntent, mMsg.replyExtraMap);
        } else if (id == R.id.btn_go) {
            dismiss(CLICKTYPE.TYPE_REPLY, mMsg.goBtnIntent, mMsg.goBtnExtraMap);
        } else {
            // The know and close buttons both dismiss as TYPE_CLOSE with no intent to start.
            dismiss(CLICKTYPE.TYPE_CLOSE, null, null);
        }
    }

    /** Lets the shown message go, starts the intent that its button carries, then shows the next one. */
    private void dismiss(CLICKTYPE type, Intent intent, Map<String, String> extras) {
        // Kept in a local because the show at the end replaces mMsg.
        Message msg = mMsg;
        TTSManager.getInstance().stop();
        DismissHandlerUtil.dismiss(this, type, msg);
        // The cache key joins package and uuid: package "a.b" and uuid "7" give "a.b_7".
        PendingIntentCacheMgr.doCheck(msg.pkgName + "_" + msg.uuid);
        List<Message> msgList = new ArrayList<Message>();
        msgList.add(msg);
        MessageProviderUtil.setMessageListAsRead(this, msgList);
        if (intent != null) {
            if (extras != null) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    // Extras are added as strings to the button's intent itself before it starts.
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed start, such as no activity matching the intent, is printed and the popup
            // still moves on to the next message.
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Shows the next queued task of the same package; a null one closes the popup.
        show(AppEnv.app.getNewTask(msg.pkgName));
    }
}
