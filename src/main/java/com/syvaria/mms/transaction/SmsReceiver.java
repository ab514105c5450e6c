/*
 * Stores incoming SMS in the app's message store and raises its own notification while the app
 * runs in launcher mode. A single instance registers at runtime for SMS_RECEIVED at maximum
 * priority. onReceive passes each broadcast through _doProcIntent, which rebuilds the message from
 * its PDUs, drops repeats and saves it. On success it notifies and, on Xiaomi platforms, plays the
 * SIM's ringtone and vibrates. The static mLastMsg remembers the last accepted message across
 * broadcasts for duplicate checks.
 */
package com.syvaria.mms.transaction;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.syvaria.common.foundation.NotificationCenter;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.ApiEx;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.SmsInfo;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.container.miui.MiuiIntercepter;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.foundation.MiuiUtil;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.library.log.JLogger;
import com.syvaria.miui.VibratorManager;
import com.syvaria.mms.ui.MmsListActivity;

import java.util.HashSet;

public class SmsReceiver extends BroadcastReceiver {

	private static final JLogger logger = JLogger.getLogger("SmsReceiver");

	private static Object ms_instanceLock = new Object();

	private static SmsReceiver ms_instance = null;

	private static final Uri _SMS_CONTENT_URI = Uri.parse("content://sms");

	/**
	 * Selects inbox messages not yet seen; notifyMiui counts them to choose between a
	 * single-message and a summary notification.
	 */
	private static final String NEW_INCOMING_SM_CONSTRAINT = "(" + Telephony.Sms.TYPE + " = " + Telephony.Sms.MESSAGE_TYPE_INBOX + " AND " + Telephony.Sms.SEEN + " = 0)";

	private static final String[] SMS_STATUS_PROJECTION = new String[] { Telephony.Sms.THREAD_ID, Telephony.Sms.DATE, Telephony.Sms._ID, Telephony.Sms.SUBJECT, Telephony.Sms.BODY, Telephony.Sms.ADDRESS };

	private static PowerManager _pm;

	private static PowerManager.WakeLock m_screenWakeLock = null;

	/**
	 * The last message that passed validation, compared with the next one to drop a broadcast
	 * repeated with identical content. It is reset to null on failure so that a retry is not
	 * mistaken for a repeat.
	 */
	private static SmsMsg mLastMsg = null;

	static {
		_pm = (PowerManager) SyvariaApplication.getInstance().getSystemService(Context.POWER_SERVICE);
	}

	public static void prepareInstance() {
		getInstance().enable();
	}

	public static void unprepareInstance() {
		getInstance().disable();
	}

	public static SmsReceiver getInstance() {
		if (ms_instance == null) {
			synchronized (ms_instanceLock) {
				if (ms_instance == null)
					ms_instance = new SmsReceiver();
			}
		}
		return (ms_instance);
	}

	private Object enableLocker = new Object();
	private boolean enable = false;

	private Context mContext = SyvariaApplication.getInstance();

	/**
	 * Guarded by enableLocker and the enable flag, so repeated prepareInstance calls register only
	 * once, and disable never unregisters a receiver that isn't registered.
	 */
	private void enable() {
		synchronized (enableLocker) {
			if (!enable) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.provider.Telephony.SMS_RECEIVED");
				filter.setPriority(Integer.MAX_VALUE);
				mContext.registerReceiver(this, filter);
				enable = true;
			}
		}
	}

	private void disable() {
		synchronized (enableLocker) {
			if (enable) {
				mContext.unregisterReceiver(this);
				enable = false;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (LauncherConfig.getInstance().isRunLauncherMode()) {
			// Only a stored message schedules the 3000 ms wake lock release; rejected or duplicate
			// broadcasts leave the lock untouched.
			final boolean hasNewMsg = _doProcIntent(context, intent);
			if (hasNewMsg) {
				SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (m_screenWakeLock != null) {
							m_screenWakeLock.release();
							m_screenWakeLock = null;
						}
					}
				}, 3000);
			}
			// With the build flag set, the ordered broadcast stops here, so lower-priority
			// receivers do not also get it.
			if (BuildInfo.ENABLE_ABOART_SMS) {
				abortBroadcast();
			}
		}

	}

	/**
	 * Returns true only when a new message was saved. Example: a long SMS split into three PDUs
	 * takes its address, timestamp and status from the first PDU, and its body is all three parts
	 * joined in order.
	 */
	private boolean _doProcIntent(Context context, Intent intent) {
		boolean bNewMsg = false;
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return bNewMsg;
		}
		Object[] pdus = (Object[]) extras.get("pdus");
		if (pdus == null || pdus.length == 0) {
			return bNewMsg;
		}
		String strDisplayOriginatingAddress = null;
		String strMessageBody = null;
		long dateOnMsg = 0l;
		long dateOnSvr = 0l; 
		int status = 0;
		SmsMsg sms = new SmsMsg();
		// A PDU that fails to parse is logged and skipped, including Errors thrown by the parser,
		// so one bad part doesn't abort the rest.
		for (int i = 0; i < pdus.length; i++) {
			try {
				SmsMessage sms_pdu = SmsMessage.createFromPdu((byte[]) pdus[i]);
				if (null != sms_pdu) {
					if (0 == i) {
						strDisplayOriginatingAddress = sms_pdu.getDisplayOriginatingAddress();
						strMessageBody = sms_pdu.getDisplayMessageBody();
						dateOnMsg = sms_pdu.getTimestampMillis();
						dateOnSvr = ApiEx.adjustServerTimestamp(dateOnMsg);
						status = sms_pdu.getStatus();
					} else {
						strMessageBody += sms_pdu.getDisplayMessageBody();
					}
				}
			} catch (Exception ex) {
				logger.debug("ReceiveSmsReceiver _doProcIntent, createFromPdu exception:" + ex.toString());
			} catch (Error err) {
				logger.debug("ReceiveSmsReceiver _doProcIntent, createFromPdu error:" + err.toString());
			}

		}
		sms.status = status;
		sms.body = strMessageBody;
		sms.date = dateOnMsg;
		sms.phoneNumber = strDisplayOriginatingAddress;

		// Rejects a message with no sender, no body or a non-positive adjusted timestamp.
		if (StringUtil.isEmptyOrNull(strDisplayOriginatingAddress) || dateOnSvr <= 0 || strMessageBody == null) {
			mLastMsg = null;
			return bNewMsg;
		}
		// Catches the same broadcast delivered twice in one process by comparing status,
		// timestamp, sender and body.
		if (mLastMsg != null && mLastMsg.equals(sms)) {
			return bNewMsg;
		}
		mLastMsg = sms;
		// mLastMsg is set before the provider check, so a message already in the provider is
		// remembered too, and its next copy is dropped without a query.
		if (checkSmsExists(sms)) {
			return bNewMsg;
		}

		/* save message to inbox */
		int phoneId = getPhoneIdByIntent(intent);
		int smsType = MiuiUtil.getSmsBlockType(context, strDisplayOriginatingAddress, strMessageBody, phoneId);
		 SmsInfo smsInfo = XmsBiz.getInstance().storeRecvSms(strMessageBody, PhoneNumberEx.valueOf(strDisplayOriginatingAddress), dateOnSvr, phoneId, smsType);
		if (smsInfo == null) {
			mLastMsg = null;
			return bNewMsg;
		}
		bNewMsg = true;
		// Non-Xiaomi platforms always notify; on Xiaomi, MiuiUtil.canNotifySms must also pass.
		if (!Plaforms.getCurPlatformType().isXiaoMiPlatform() || (MiuiUtil.canNotifySms(context, strDisplayOriginatingAddress, strMessageBody, phoneId))) {
			notifyMiui(context, smsInfo);
			playSmsSoundRingToneForMiui(context, phoneId, smsType);
		}
		return bNewMsg;
	}

	/**
	 * add sound/vibrate notification on sms receive for miui
	 */
	private void playSmsSoundRingToneForMiui(Context context, int phoneId, int smsType) {
		// Vibrates on every Xiaomi call, even when block type 1 skips the ringtone.
		if (Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
			playSmsSoundRingTone(context,smsType,phoneId);
			VibratorManager.vibrate(context);
		}
	}

	
	private static void playSmsSoundRingTone(Context context, int smsType, int simId) {
		try {
			// Block type 1 plays no sound. Otherwise the SIM's default received-SMS URI comes from
			// the MIUI intercept utility and plays on the notification stream. Any exception is
			// printed and swallowed.
			if (smsType != 1) {
				Uri ringtoneUri = Uri.parse(MiuiIntercepter.getInstance(context).getMiuiInterceptUtil().getDefaultSmsReceivedUri(simId));
				if (ringtoneUri != null) {
					Ringtone vibrateNotify = RingtoneManager.getRingtone(context, ringtoneUri);
					if (vibrateNotify != null) {
						vibrateNotify.setStreamType(AudioManager.STREAM_NOTIFICATION);
						vibrateNotify.play();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Treats a message as stored if the SMS provider holds a row with the same address and body
	 * dated within 10 s either side, exclusive. Example: date 1,000,000 queries dates between
	 * 990,000 and 1,010,000. A null cursor or a failed query counts as not stored.
	 */
	private boolean checkSmsExists(SmsMsg sms) {
		Cursor cursor = null;
		boolean ret = false;
		try {
			cursor = mContext.getContentResolver().query(_SMS_CONTENT_URI,
					new String[] { "_id" },
					"address = ? and body = ? and date > ? and date < ?",
					new String[] { sms.phoneNumber, sms.body, String.valueOf(sms.date - (10 * 1000)), String.valueOf(sms.date + (10 * 1000))},
					null);
			if (cursor == null) {
				return ret;
			}
			int count = cursor.getCount();
			if (count > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	private static class SmsMsg {
		private String phoneNumber;
		private String body;
		private long date;
		private int status;

		/**
		 * Takes an SmsMsg, so the call in _doProcIntent resolves here. It needs non-null phone
		 * number and body on this side, which validation ensures before mLastMsg is assigned.
		 */
		public boolean equals(SmsMsg o) {
			return status == o.status
					&& date == o.date
					&& phoneNumber.equals(o.phoneNumber)
					&& body.equals(o.body);
		}
		
		@Override
		public String toString() {
			return "status" + status + " phoneNumber=" + phoneNumber + " body="+body+" date="+date;
		}
	}
	
	/**
	 * Reads the SIM id from the platform's key, falling back to "simId", and parses its string
	 * form as an int. It returns -1 when neither extra exists or parsing fails.
	 */
	private int getPhoneIdByIntent(Intent intent) {
		int ret = -1;
		String simIdKey = Plaforms.getPlaformManager().getSimIDKey();
		Object simIdObj = null;
		try {
			if (intent.hasExtra(simIdKey)) {
				simIdObj = intent.getExtra(simIdKey, null);
			} else if (intent.hasExtra("simId")) {
				simIdObj = intent.getExtra("simId", null);
			}
			if (simIdObj != null) {
				ret = Integer.parseInt(simIdObj.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	
	
	/**
	 * On KitKat and later, builds the notification from all unseen inbox SMS. An empty result or
	 * an older API leaves the cursor null, which gives the single-message layout. Example: three
	 * unseen SMS from two senders give the generic new-SMS title and a hint formatted with 3,
	 * while three from one sender use that contact's display name.
	 */
	private void notifyMiui(Context context, SmsInfo smsInfo) {
		if (smsInfo != null) {
			Cursor cursor = null;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					cursor = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI, SMS_STATUS_PROJECTION, NEW_INCOMING_SM_CONSTRAINT, null, "date desc");
					if (cursor != null && !cursor.moveToFirst()) {
						cursor.close();
						cursor = null;
					}
				}
				
				
				String unreadHint = null;
				String title = null;
				// With a single unseen row, the title is the sender, and the hint is the stored
				// body, or an empty string when there is none.
				boolean hasMore = cursor != null && cursor.getCount() > 1;
				if (hasMore) {
					HashSet<String> addressSet = new HashSet<String>();
					if (cursor.moveToFirst()) {
						do {
							addressSet.add(cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS)));
						} while (cursor.moveToNext());
					}
					if (addressSet.size() > 1) {
						title = context.getString(R.string.mms_new_sms);
					} else {
						ContactInfo contactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(smsInfo.phoneNumberEx);
						title = ContactInfoHelper.getDisplayName(context, contactInfo, smsInfo.phoneNumberEx);
					}
					unreadHint = context.getString(R.string.syvaria_lockscren_mms_unread_hint, cursor.getCount());
				} else {
					ContactInfo contactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(smsInfo.phoneNumberEx);
					title = ContactInfoHelper.getDisplayName(context, contactInfo, smsInfo.phoneNumberEx);
					unreadHint = XmsBiz.getInstance().getSmsBodyOf(smsInfo.xmsId);
					if (TextUtils.isEmpty(unreadHint)) {
						unreadHint = "";
					}
				}
				Intent pendIntent = new Intent(context, MmsListActivity.class);
				// Unlike MmsReceiver, adds the default sound to lights and vibration, and stamps
				// the notification with the message's stored date.
				int flags = Notification.DEFAULT_SOUND;
				flags |= Notification.DEFAULT_LIGHTS;
				flags |= Notification.DEFAULT_VIBRATE;
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_mms_logo);
				NotificationCenter.getInstance(NotificationCenter.NotificationType.SmsNotification).notify(title, R.drawable.ico_sms_notif, bitmap, unreadHint, pendIntent, flags, smsInfo.date);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
