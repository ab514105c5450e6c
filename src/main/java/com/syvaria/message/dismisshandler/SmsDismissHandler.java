/*
 * When the close button is clicked, broadcasts a read-SMS action carrying the message's uuid under
 * the phone-number extra and its desc under the body extra; reply clicks and any other click type
 * send nothing.
 */
package com.syvaria.message.dismisshandler;

import android.content.Context;
import android.content.Intent;

import com.syvaria.message.model.Message;

public class SmsDismissHandler implements DismissHandler {

	private static final String READED_SMS_ACTION = "com.syvaria.mms.action.ACTION_READED_SMS";
	private static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
	private static final String EXTRA_SMS_BODY = "extra_sms_body";

	private Context mContext;

	public SmsDismissHandler(Context context) {
		mContext = context;
	}

	@Override
	public void dismiss(CLICKTYPE clickType, Message msg) {
		if (CLICKTYPE.TYPE_CLOSE == clickType) {
			Intent intent = new Intent(READED_SMS_ACTION);
			intent.putExtra(EXTRA_PHONE_NUMBER, msg.uuid);
			intent.putExtra(EXTRA_SMS_BODY, msg.desc);
			mContext.sendBroadcast(intent);
		} else if (CLICKTYPE.TYPE_REPLY == clickType) {
		}
	}

}
