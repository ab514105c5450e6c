/*
 * Receives the push broadcast and takes the JSON string from its push_msg extra. On AppEnv's work
 * thread, it parses that string into a BusinessMessage. A message aimed at this device model, or
 * at no model, is wrapped and posted to the message center. Other messages, and a null parse
 * result, are dropped.
 */
package com.syvaria.message.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.syvaria.message.business.util.JsonUtil;
import com.syvaria.message.business.util.MessageUtil;
import com.syvaria.message.center.AppEnv;
import com.syvaria.message.center.MessageCenterUtil;

public class BusinessReceiver extends BroadcastReceiver {

    private static final String MSG_ACTION = "com.syvaria.pushcenter.ACTION_PUSH_MSG";
    private static final String PUSH_MSG = "push_msg";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (MSG_ACTION.equals(action)) {
                String json = intent.getStringExtra(PUSH_MSG);
                triggerMessageCenter(context, json);
            }
        }
    }

    private void triggerMessageCenter(final Context context, final String json) {

        // Parsing and posting run off the receiver's thread, so onReceive returns right after
        // scheduling them.
        AppEnv.instance.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                BusinessMessage bMsg = JsonUtil.parseJson(json);
                if (bMsg != null) {

                    // 普通消息业务
                    {
                        String platform = bMsg.platform;
                        // An empty platform targets every device; otherwise it must equal
                        // Build.MODEL exactly, so a message for one model is ignored on all
                        // others.
                        if (TextUtils.isEmpty(platform) || platform.equals(Build.MODEL)) {
                            MessageCenterUtil.Message msg = MessageUtil.wrapMessage(context, bMsg);
                            MessageCenterUtil.postMessage(msg);
                        }
                    }

                }
            }
        });

    }
}
