/*
 * Maps a parsed BusinessMessage onto a fresh message-center Message under the "business" sub type,
 * stamping the calling package, a default title, the current time and a random UUID.
 */
package com.syvaria.message.business.util;

import android.content.Context;

import com.syvaria.message.business.BusinessMessage;
import com.syvaria.message.center.MessageCenterUtil;
import com.syvaria.message.center.R;

import java.util.UUID;

public class MessageUtil {
	private static final String BUSINESS_SUB_TYPE = "business";
	
	/**
	 * wrap BusinessMessage to MessageCenterUtil.Message to add into messageCenter
	 */
	public static MessageCenterUtil.Message wrapMessage(Context context, BusinessMessage businessMessage) {
		MessageCenterUtil.Message msg = new MessageCenterUtil.Message();
		
		msg.sub_type = BUSINESS_SUB_TYPE;
		msg.pkgName = context.getPackageName();
		msg.title = context.getResources().getString(R.string.title_def);
		// The pop text becomes the shown description while the business desc becomes the spoken
		// text, so these two fields swap roles here.
		msg.desc = businessMessage.popContent;
		msg.body = businessMessage.body;
		msg.ttsContent = businessMessage.desc;
		msg.dialogBtnType = MessageCenterUtil.SHOWTYPE.TYPE_CLOSE_REPLY;
		msg.goBtnTxt = null;
		// The same action string is used both as the go target and as the reply target.
		msg.goBtnIntent = businessMessage.action;
		msg.replyIntent = businessMessage.action;
		msg.delayTime = 0;
		msg.isShowInList = businessMessage.show;
		msg.isShowDialogIfAppAliving = true;
		msg.date = System.currentTimeMillis();
		msg.uuid = UUID.randomUUID().toString();
		msg.data1 = String.valueOf(businessMessage.msgId);//msgID is mapped to data1 of message Center
		
		return msg;
	}
}
