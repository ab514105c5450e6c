/*
 * Relays push broadcasts to the main service: only an intent with the push action and a non-empty
 * push_msg extra is forwarded, as an explicit service intent carrying the same text.
 */
package com.syvaria.lam.lite_push_proc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvaria.lam.model.LamConst;

public class LamLitePushReceiver extends BroadcastReceiver {
    private static final String MSG_ACTION = "com.syvaria.pushcenter.ACTION_PUSH_MSG";
    private static final String PUSH_MSG = "push_msg";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (MSG_ACTION.equals(action)) {
			String pushMsg = intent.getStringExtra(PUSH_MSG);
			if (!TextUtils.isEmpty(pushMsg)) {
    			// 将消息交给 LamMainService 处理
    			Intent workIntent = new Intent();
    			// Passing the context ties the target to this app's own package, so the message
    			// goes to the class named by MAIN_SERVICE_CLASSNAME.
    			workIntent.setClassName(context, LamConst.MAIN_SERVICE_CLASSNAME);
    			workIntent.setAction(LamConst.INTERNAL_WORK_ACTION_ON_RECV_PUSH_MSG);
    			workIntent.putExtra(LamConst.INTERNAL_WORK_EXTRA_PUSH_MSG, pushMsg);
    			context.startService(workIntent);
			}
		}
	}

}
