/*
 * Static helpers for calls and device settings: tracking event ids that are being sent, placing,
 * answering and ending calls, clearing the system missed-call notification, reading and writing
 * brightness and volume, and correcting server timestamps. Placing a call records events through
 * EventReporter and then hands off to the platform manager. Telephony internals are reached by
 * calling TelephonyManager's hidden getITelephony and getTelecomService methods through
 * reflection. Clearing missed calls uses those services on API levels below 9. On later levels it
 * briefly opens the system call-log activity, found by a cached PackageManager query, and then
 * relaunches the host activity.
 */
package com.syvaria.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.syvaria.common.AppEnv;
import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.container.miui.MiuiIntercepter;
import com.syvaria.container.miui.aidl.IMiuiInterceptUtil;
import com.syvaria.home.foundation.report.UserEventReporter;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ApiEx {
	private static final JLogger log = JLogger.getLogger(ApiEx.class
			.getSimpleName());
	private static final String TAG = "ApiEx";

	public static ArrayList<Long> sendingList = new ArrayList<Long>();

	/**
	 * Uses a linear contains() on boxed Long values, so ids are compared by value.
	 */
	public static boolean isSending(long eventId) {
		return sendingList.contains(eventId);
	}

	/**
	 * Adds the id only when it is absent, so the list holds each id at most once.
	 */
	public static void addSending(long eventId) {
		synchronized (sendingList) {
			Log.d(TAG, "addSending id=" + eventId);
			if (!isSending(eventId)) {
				sendingList.add(eventId);
			}
		}
	}

	/**
	 * Because the long is boxed, remove(Object) is chosen, so the value is removed rather than the
	 * element at that index.
	 */
	public static void removeSending(long eventId) {
		synchronized (sendingList) {
			if (isSending(eventId)) {
				sendingList.remove(eventId);
			}
		}
	}

	/**
	 * Logs a "calling" event and dials with slot -1, the value that the slot variant replaces with
	 * the caller's sim index.
	 */
	public static boolean sysMakeCallTo(Context context, String phoneNumber) {
		EventReporter.getInstance().writeEvent(
				"calling", null, null);
		return doSysMakeCallTo(context, phoneNumber, -1);
	}
	
	public static boolean sysMakeCallToForSlot(Context context, String phoneNumber, int simIndex){
		EventReporter.getInstance().writeEvent(
				"calling", null, null);
		return doSysMakeCallTo(context, phoneNumber, simIndex);
	}

	/**
	 * Returns false without dialing while PhoneUtil reports a call in progress. Otherwise it
	 * records a "call" event tagged with the current user event source and returns whatever the
	 * platform manager's call() reports.
	 */
	private static boolean doSysMakeCallTo(Context context, String phoneNumber, int simIndex) {
		boolean isHandle = false;
		if (PhoneUtil.isCalling()) {
			isHandle = false;
		} else {
			EventReporter.getInstance().writeEvent(
					"call",
					String.valueOf(UserEventReporter.getEventSource()), null);
			isHandle = Plaforms.getPlaformManager().call(context, phoneNumber, simIndex);
		}
		return isHandle;
	}

	public static boolean isEmergencyCall(String phoneNumber) {
		return PhoneNumberUtils.isEmergencyNumber(phoneNumber);
	}

	/**
	 * Holds null until the first query, then keeps the SDK check result for the rest of the
	 * process.
	 */
	private static Boolean ms_mayGracefullyCancelSysNotificationOfMissedCallsCache = null;

	public static boolean mayGracefullyCancelSysNotificationOfMissedCalls() {
		if(null == ms_mayGracefullyCancelSysNotificationOfMissedCallsCache) {
			ms_mayGracefullyCancelSysNotificationOfMissedCallsCache = _doMayGracefullyCancelSysNotificationOfMissedCalls();
		}
		return ms_mayGracefullyCancelSysNotificationOfMissedCallsCache;
	}

	private static boolean _doMayGracefullyCancelSysNotificationOfMissedCalls() {
		// only releases before API level 9 cancel the notification directly
		return Build.VERSION.SDK_INT < 9;
	}

	/**
	 * Fills the call-log activity cache ahead of time on levels that need it, so the later cancel
	 * does not wait on the PackageManager query.
	 */
	public static void prepareCancelSysNotificationOfMissedCalls() {
		if(!mayGracefullyCancelSysNotificationOfMissedCalls()) {
			_findSysCallsViewActResolveInfo();
		}
	}

	/**
	 * On the non-graceful path, this opens the call-log activity with no animation and no history.
	 * After 200 ms on the main handler, unless the host is finishing, it relaunches the host class
	 * as a new task with an extra whose name and value are both resumingFlagExtraName. It does
	 * nothing if no call-log activity was found.
	 */
	public static void cancelSysNotificationOfMissedCalls(final Activity hostAct, final String resumingFlagExtraName) {
		if(mayGracefullyCancelSysNotificationOfMissedCalls()) {
			cancelSysNotificationOfMissedCallsGracefully();
		} else {
			// open the system call log briefly, then bring the host activity back
			ResolveInfo ri = _findSysCallsViewActResolveInfo();
			if(null != ri) {
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setType("vnd.android.cursor.dir/calls");
					intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					hostAct.startActivity(intent);
					hostAct.overridePendingTransition(0, 0);
					AppEnv.mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!hostAct.isFinishing()) {
								Intent intent = new Intent(hostAct, hostAct.getClass());
								intent.putExtra(resumingFlagExtraName, resumingFlagExtraName);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								AppEnv.context.startActivity(intent);
								hostAct.overridePendingTransition(0, 0);
							}
						}
					}, 200);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
		}
	}

	/**
	 * On SDK 19 and below it tries ITelephony and returns; if that throws, the error is logged and
	 * the path below runs as well. On later levels it goes straight to the telecom service, or,
	 * when isXiaoMiPlatform is true, to the intercepter's util, skipping silently if either object
	 * is null.
	 */
	public static void cancelSysNotificationOfMissedCallsGracefully() {
		try {
			if(Build.VERSION.SDK_INT <= 19) {
				cancelMissedCallsNotificationInITelephony();
				return;
			}
		} catch (Exception e) {
			log.error("cancelMissedCallsNotification In ITelephony exception.", e);
		}

		try {
			if(Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
				//miui
				MiuiIntercepter miuiIntercepter = MiuiIntercepter.getInstance(null);
				if(null != miuiIntercepter) {
		            IMiuiInterceptUtil miuiInterceptUtil = miuiIntercepter.getMiuiInterceptUtil();
		            if(null != miuiInterceptUtil) {
		            	miuiInterceptUtil.cancelSysNotificationOfMissedCallsGracefully();
		            }
				}
			} else {
				cancelMissedCallsNotificationInTelecom();
			}
		} catch (Exception e) {
			log.error("cancelMissedCallsNotification In Telecom exception.", e);
		}
	}

	/**
	 * Does nothing when the hidden ITelephony cannot be obtained.
	 */
	private static void cancelMissedCallsNotificationInITelephony() throws Exception {
		ITelephony telephony = ApiEx.getITelephony();
		if (telephony != null) {
			ReflectUtil.invokeMethod(telephony, "cancelMissedCallsNotification", null, null);
		}
	}

	/**
	 * Tries the no-argument method first and, if it is not found, retries with this app's package
	 * name as a String argument. Other reflection failures propagate to the caller.
	 */
	public static void cancelMissedCallsNotificationInTelecom() throws Exception {
		Object telecomService = ApiEx.getTelecomService();
		if (telecomService != null) {
			try {
				ReflectUtil.invokeMethod(telecomService,
						"cancelMissedCallsNotification", (Object[]) null, (Class[]) null);
			} catch (NoSuchMethodException e) {
				// newer telecom service takes the calling package name
				ReflectUtil.invokeMethod(telecomService,
						"cancelMissedCallsNotification", new Object[]{AppEnv.context.getPackageName()}, new Class[]{String.class});
			}
		}
	}

	/**
	 * Double-checked lazy lookup: the volatile flag is set only after the result is stored, so
	 * readers see a finished value. A null result is cached too, so a failed lookup is not
	 * repeated.
	 */
	private static Object ms_sysCallViewResolveLock = new Object();
	private static volatile boolean ms_sysCallViewResolveInfoFlag = false;
	private static ResolveInfo ms_sysCallViewResolveInfo = null;
	private static ResolveInfo _findSysCallsViewActResolveInfo() {
		if(!ms_sysCallViewResolveInfoFlag) {
			synchronized (ms_sysCallViewResolveLock) {
				if(!ms_sysCallViewResolveInfoFlag) {
					ms_sysCallViewResolveInfo = _doFindSysCallsViewActResolveInfo();
					ms_sysCallViewResolveInfoFlag = true;
				}
			}
		}
		return ms_sysCallViewResolveInfo;
	}

	/**
	 * Queries activities that VIEW the calls directory type. The first choice is a match whose
	 * package starts with "com.android." and carries the system or updated-system flag. Otherwise
	 * it takes the first match outside this app's own package, so the app never opens itself. It
	 * returns null on no match or any exception.
	 */
	private static ResolveInfo _doFindSysCallsViewActResolveInfo() {
		try {
			PackageManager packageManager = AppEnv.context.getPackageManager();
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android.cursor.dir/calls");		
			List<ResolveInfo> actList = packageManager.queryIntentActivities(intent, 0);
			if(null != actList) {
				for(ResolveInfo info : actList) {				
					if(null != info.activityInfo && null != info.activityInfo.packageName
							&& info.activityInfo.packageName.startsWith("com.android.")
							&& (0 != (ApplicationInfo.FLAG_SYSTEM & info.activityInfo.applicationInfo.flags)//SYSTEM 大多数系统自带的都属于这个
							|| 0 != (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP & info.activityInfo.applicationInfo.flags))) {//升级的系统自带程序，此时flag为UPDATED_SYSTEM_APP 
						return info;
					}
				}

				// fall back to any other app that can show the call log
				String myPackageName = AppEnv.context.getPackageName();
				for(ResolveInfo info : actList) {
					if(null != info.activityInfo && null != info.activityInfo.packageName 
							&& !info.activityInfo.packageName.equals(myPackageName)) {
						return info;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Invokes the hidden method on the runtime class of TelephonyManager. It returns null, logging
	 * the error, when the service is missing or the method cannot be found or invoked.
	 */
	public static ITelephony getITelephony() {
		ITelephony telephony = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) AppEnv.context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (telephonyManager != null) {

				Class<? extends TelephonyManager> c = telephonyManager
						.getClass();
				Method getITelephonyMethod = c.getDeclaredMethod("getITelephony");

				getITelephonyMethod.setAccessible(true);
				telephony = (ITelephony) getITelephonyMethod
						.invoke(telephonyManager);
			}
		} catch (Exception e) {
			log.error("getITelephony Error.", e);
		}
		return telephony;
	}

	/**
	 * Uses the same reflective lookup as getITelephony, returning an Object because the result is
	 * only used through reflection.
	 */
	public static Object getTelecomService() {
		Object iTelecomService = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) AppEnv.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			
			if (telephonyManager != null) {

				Class<? extends TelephonyManager> c = telephonyManager
						.getClass();
				Method method = c.getDeclaredMethod("getTelecomService");

				method.setAccessible(true);
				iTelecomService = method.invoke(telephonyManager);
			}
		} catch (Exception e) {
			log.error("getITelephony Error.", e);
		}
		return iTelecomService;
	}

	/**
	 * Errors are logged and swallowed; the context argument is not read.
	 */
	public static void endCall(Context context) {
		ITelephony telephony = ApiEx.getITelephony();
		if (telephony != null) {
			try {
				ReflectUtil.invokeMethod(telephony, "endCall", null, null);
			} catch (Exception e) {
				log.error("end call error.", e);
			}
		}
	}

	/**
	 * Above SDK 9 this uses the broadcast approach; at 9 or below it invokes answerRingingCall on
	 * ITelephony by reflection. A true result only means no exception was thrown, not that the
	 * call was answered.
	 */
	public static boolean answerRingingCall(Context context) {
		boolean isHandle = true;
		try {
			if (AndroidSystemUtil.getSdkVersion() > 9) {
				isHandle = answerRingingCallEx(context);
			} else {
				ITelephony telephony = getITelephony();
				ReflectUtil.invokeMethod(telephony, "answerRingingCall", null, null);
			}
		} catch (Exception e) {
			isHandle = false;
			log.error("ApiEx.answerRingingCall Error.", e);
		}
		return isHandle;
	}

	/**
	 * From SDK 15 it sends one ordered media-button broadcast carrying a headset-hook key-up.
	 * Below 15 it mimics a full headset cycle in order: plug in, hook down, hook up, unplug. Each
	 * of those broadcasts requires receivers to hold CALL_PRIVILEGED.
	 */
	public static boolean answerRingingCallEx(Context context) {
		boolean isHandle = true;
		try {
			if (AndroidSystemUtil.getSdkVersion() >= 15) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				KeyEvent headsetHookUp = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_HEADSETHOOK);
				intent.putExtra(Intent.EXTRA_KEY_EVENT, headsetHookUp);
				context.sendOrderedBroadcast(intent, null);
			} else {
				// simulate plugging in a headset
				Intent headsetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
				headsetIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				headsetIntent.putExtra("state", 1);
				headsetIntent.putExtra("microphone", 1);
				headsetIntent.putExtra("name", "Headset");
				context.sendOrderedBroadcast(headsetIntent,
						"android.permission.CALL_PRIVILEGED");

				// Accept headset button
				Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				KeyEvent buttonKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_HEADSETHOOK);
				buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, buttonKeyEvent);
				context.sendOrderedBroadcast(buttonIntent,
						"android.permission.CALL_PRIVILEGED");

				buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonKeyEvent = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_HEADSETHOOK);
				buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, buttonKeyEvent);
				context.sendOrderedBroadcast(buttonIntent,
						"android.permission.CALL_PRIVILEGED");

				// simulate unplugging the headset
				headsetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
				headsetIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				headsetIntent.putExtra("state", 0);
				headsetIntent.putExtra("microphone", 1);
				headsetIntent.putExtra("name", "Headset");
				context.sendOrderedBroadcast(headsetIntent,
						"android.permission.CALL_PRIVILEGED");

			}
		} catch (Exception e) {
			log.error("answerRingingCallEx error.", e);
			isHandle = false;
		}
		return isHandle;
	}

	/**
	 * Returns 255 when the setting is absent; the initial -1 is always overwritten.
	 */
	public static int getScreenBrightness() {
		int value = -1;
		value = Settings.System.getInt(AppEnv.context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
		return value;
	}

	/**
	 * Writes the system setting as given, with no range check here.
	 */
	public static void setScreenBrightness(int value) {
		Settings.System.putInt(AppEnv.context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, value);
	}

	@SuppressWarnings("deprecation")
	public static int getMediaVolume(int streamType) {
		AudioManager audioManager = (AudioManager) AppEnv.context
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(streamType);
	}

	@SuppressWarnings("deprecation")
	public static void setMediaVolume(int streamType, int value) {
		AudioManager audioManager = (AudioManager) AppEnv.context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(streamType, value, 6);
	}

	/**
	 * 300000 ms is five minutes and 28800000 ms is eight hours.
	 */
	private static final long _ADJUST_CURRENT_TIME_MAX_DIFF = 300000;
	private static final long _CHINESE_TIMEZONE_OFFSET = 28800000;
	/**
	 * Zero passes through unchanged. If the server time, as-is or minus the default zone's raw
	 * offset, is within five minutes of the device clock, the device time is returned instead.
	 * Example: the server sends clientNow + 28800000 and the raw offset is 28800000, so the second
	 * check sees a diff of 0 and returns clientNow. The eight-hour subtraction applies only for a
	 * Chinese-language locale whose carrier is CTL.
	 */
	public static long adjustServerTimestamp(long serverTimestamp) {
		if(0 == serverTimestamp) {
			return 0;
		}
		
		long clientNow = System.currentTimeMillis();
		if(_isServerTimestampNow(serverTimestamp, clientNow)) {
			return clientNow;
		}
		
		if(_isServerTimestampNow(serverTimestamp - TimeZone.getDefault().getRawOffset(), clientNow)) {
			return clientNow;//服务器返回时间可能已经加了本地时区offset, use the client time
		}
		
		boolean isChineseTimezone = Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage());
		if(isChineseTimezone && _isServerTimestampNow(serverTimestamp - _CHINESE_TIMEZONE_OFFSET, clientNow) 
				&& getSpNetworkType() == SpNetworkType.CTL) {
			return serverTimestamp - _CHINESE_TIMEZONE_OFFSET;//服务器返回时间可能已经加了中国时区offset, then decrease it
		}	
		
		return serverTimestamp;
	}
	
	/**
	 * True only when the difference is strictly inside plus or minus five minutes; exactly 300000
	 * ms either way does not count.
	 */
	private static boolean _isServerTimestampNow(long serverTimestamp, long clientNow) {
		long diff = clientNow - serverTimestamp;
		return diff > -_ADJUST_CURRENT_TIME_MAX_DIFF && diff < _ADJUST_CURRENT_TIME_MAX_DIFF;
	}
	
	public static enum SpNetworkType {
		UNKNOW, UNINET, CM, CTL
	}

	/**
	 * 获取Sim卡提供商（仅针对中国市场） <br>
	 *
	 * @return SpNetworkType
	 */
	public static SpNetworkType getSpNetworkType() {
		// Returns UNKNOW when either the operator code or the operator name is empty. A name
		// containing one of the three carrier strings decides the result directly. Otherwise it
		// falls through to the code check below.
		TelephonyManager telephonyManager = (TelephonyManager) AppEnv.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String iNumeric = telephonyManager.getNetworkOperator();
		String sNumrName = telephonyManager.getNetworkOperatorName();
		boolean valid = !StringUtil.isEmptyOrNull(iNumeric) && !StringUtil.isEmptyOrNull(sNumrName) ? true
				: false;
		if (valid) {
			if (sNumrName.contains("联通")) {
				return SpNetworkType.UNINET;
			} else if (sNumrName.contains("移动")) {
				return SpNetworkType.CM;
			} else if (sNumrName.contains("电信")) {
				return SpNetworkType.CTL;
			}
		} else {
			return SpNetworkType.UNKNOW;
		}

		// fall back to the MCC/MNC code
		if (iNumeric.startsWith("460")) {
			if (iNumeric.endsWith("01") || iNumeric.endsWith("06")) {
				return SpNetworkType.UNINET;
			} else if (iNumeric.endsWith("00") || iNumeric.endsWith("02")
					|| iNumeric.endsWith("07")) {
				return SpNetworkType.CM;
			} else if (iNumeric.endsWith("03") || iNumeric.endsWith("05")) {
				return SpNetworkType.CTL;
			}
			return SpNetworkType.UNKNOW;
		} else {
			return SpNetworkType.UNKNOW;
		}
	}
	
}
