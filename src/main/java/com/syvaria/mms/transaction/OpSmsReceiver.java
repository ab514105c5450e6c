/*
 * Marks a phone number's unread SMS as read, then clears the SMS notification. This happens when
 * another component broadcasts the read-SMS action with the number and message body as extras;
 * other actions are ignored.
 */
package com.syvaria.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvaria.common.foundation.NotificationCenter;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.library.log.JLogger;

import java.util.ArrayList;
import java.util.List;

public class OpSmsReceiver extends BroadcastReceiver {
	
	private static final JLogger logger = JLogger.getLogger("OpSmsReceiver");
	
	private static final String READED_SMS_ACTION = "com.syvaria.mms.action.ACTION_READED_SMS"; 
	private static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
	private static final String EXTRA_SMS_BODY = "extra_sms_body";
	private static final String EXTRA_SMS_TIME = "extra_sms_time";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("receiver intent="+intent);
		if (handleReadedSms(context, intent)) {
			
			return ;
		} 
	}
	
	/**
	 * Returns true whenever the action matches, even if the extras were missing and nothing
	 * changed. The body is only checked for emptiness and logged; it is not matched against stored
	 * messages.
	 */
	private boolean handleReadedSms(Context context,Intent intent) {
		boolean handle = true;
		String action = intent.getAction();
		if (!READED_SMS_ACTION.equals(action)) {
			handle = false;
		} else {
			String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
			String body = intent.getStringExtra(EXTRA_SMS_BODY); 
			logger.debug("phonenumber="+phoneNumber+" body="+body);
			// Both extras must be non-empty; otherwise the broadcast is accepted but has no
			// effect.
			if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(body)) {
			} else {
				List<BaseXmsInfo> smsList = XmsBiz.getInstance().getXmsListByPhoneNumber(PhoneNumberEx.valueOf(phoneNumber));
				if (smsList != null && !smsList.isEmpty()) {
					List<Long> smsXmsIds = new ArrayList<Long>();
					for (BaseXmsInfo xms : smsList) {
						// Only unread SMS entries are collected; other message classes for the
						// number are left untouched.
						if (xms.classType == XmsClassType.SMS) {
							if (!xms.read) {
								smsXmsIds.add(xms.xmsId);
							}
						}
					}
					// The ids are updated in one batch call, which is skipped when none are
					// unread.
					if (!smsXmsIds.isEmpty()) {
						XmsBiz.getInstance().updateMultiXmsAsRead(smsXmsIds,null);
					}
					// Runs whenever the number has any messages, so the notification is cleared
					// even when all of them were already read.
					NotificationCenter.getInstance(NotificationCenter.NotificationType.SmsNotification).cancel();
				}
			}
		}
		return handle;
	}

}
