package com.syvaria.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.syvaria.common.AppEnv;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.XmsBiz;

public class ContactMsgReceiver extends BroadcastReceiver {
	/*action*/
	private static final String CALL_ACTION="caller_action";
	/*extras*/
	private static final String MMS_UNREAD="mms_unread";
	private static final String CALL_MISS = "call_miss";
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if(null==intent) return;
		final String callerAction = intent.getStringExtra(CALL_ACTION);		
		if(TextUtils.isEmpty(callerAction)) return;
		
		AppEnv.coreExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(ContactMsgReceiver.class.getSimpleName(),"onReceive...."+callerAction);
					Intent bIntent = new Intent();				
					bIntent.setAction(callerAction);
					
					int unRead = XmsBiz.getInstance().getUnreadXmsCount();
					bIntent.putExtra(MMS_UNREAD, unRead);
					
					int missCallCount = CallBiz.getInstance().getMissCallCount();
					bIntent.putExtra(CALL_MISS, missCallCount);
					
					context.sendBroadcast(bIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
}
