/*
 * On every dismiss call, broadcasts a request to remove the extra notification of the message's
 * app, naming the app by msg.pkgName; the click type is not checked, so close and reply both
 * trigger it.
 */
package com.syvaria.message.dismisshandler;

import android.content.Context;
import android.content.Intent;

import com.syvaria.message.model.Message;

public class WeChatDismissHandler implements DismissHandler {

	private static final String ACTION_APP_REMOVE_EXTRA_APP_NOTIFICATION = "com.syvaria.ACTION_APP_REMOVE_EXTRA_APP_NOTIFICATION";
	private static final String EXTRA_APP_PACKAGE_NAME = "extra_app_package_name";

	private Context mContext;

	public WeChatDismissHandler(Context context) {
		mContext = context;
	}

	@Override
	public void dismiss(CLICKTYPE clickType, Message msg) {
		Intent intent = new Intent(ACTION_APP_REMOVE_EXTRA_APP_NOTIFICATION);
		intent.putExtra(EXTRA_APP_PACKAGE_NAME, msg.pkgName);
		mContext.sendBroadcast(intent);
	}

}
