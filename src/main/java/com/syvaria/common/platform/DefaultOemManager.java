/*
 * Answers dual-SIM questions across devices whose telephony APIs differ. For each question it
 * tries the standard TelephonyManager, then vendor methods and classes found by reflection, then
 * content-provider probes, and takes the first source that gives an answer. The multi-SIM flag,
 * the inserted count and the per-slot existence and readiness results are cached behind separate
 * locks. A SIM_STATE_CHANGED receiver, registered in the constructor, clears those caches. The ICC
 * URI format and the call-log column name stay cached for the life of the object. call and sendSms
 * use the readiness checks to choose a slot before they dial or send.
 */
package com.syvaria.common.platform;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.foundation.asr.IflytekAsr;
import com.syvaria.home.BuildInfo;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class DefaultOemManager implements IPlatformManager {

	private static final String TAG = DefaultOemManager.class.getSimpleName();

	private String mAdnFormat;
	/**
	 * Null means the flag has not been computed yet; clearCache sets it back to null so the next
	 * isMSim call probes again.
	 */
	private Boolean mIsMsim = null;
	/**
	 * -1 means not computed; 0 is a valid cached result and is returned without probing.
	 */
	private int mInsertedSimCount = -1;
	/**
	 * Created on first use and keyed by the phoneId the caller passed, before any mapping, so the
	 * unknown id -1 gets its own entry.
	 */
	private Hashtable<Integer, Boolean> mSimExistsHT;
	private Hashtable<Integer, Boolean> mSimReadyHT;
	private Context mContext;
	private BroadcastReceiver simStateReceiver;
	private MSimSmsSender mSmsSender;
	private String mSmsSimIdFieldName;
	private boolean mHasCheckSmsSimIdFieldName;
	private String mCallSimIdFieldName;
	private boolean mHasCheckCallSimIdFieldName;

	/**
	 * isInBlack checks this list, and checkIsMsim reports a listed platform as single-SIM without
	 * any probing.
	 */
	private static PlatformType[] BLACK_PLATFORM_LIST = new PlatformType[] {
			PlatformType.VIVO_Y33,
	};

	private boolean isInBlack() {
		for (PlatformType type : BLACK_PLATFORM_LIST) {
			if (Plaforms.getCurPlatformType() == type) {
				return true;
			}
		}

		return false;
	}

	protected static final int SIM1_DEFAULT_ID = 0;
	protected static final int SIM2_DEFAULT_ID = 1;
	protected static final int SIM_DEFAULT_UNKNOWN_ID = -1;
	private static final String PHONE_ID = "phone_id";
	private static final String PHONEID = "phoneid";
	private static final String SIM_ID = "sim_id";
	private static final String SIMID = "simid";
	private static final String GETPHONECOUNT = "getPhoneCount";
	private static final String ISMULTISIM = "isMultiSim";
	private static final String ISMULTISIMENABLED = "isMultiSimEnabled";
	private static final String MSIMTELEPHONYMANAGER = "android.telephony.MSimTelephonyManager";
	private static final String GETSIMSTATE = "getSimState";
	private static final String GETSIMSTATEGEMINI = "getSimStateGemini";
	private static final String GETDEFAULT = "getDefault";
	private static final String GETSECONDARY = "getSecondary";
	private static final String CPTELEPHONYMANAGER = "com.yulong.android.telephony.CPTelephonyManager";
	private static final String GETSTATUSOFMUTLIMODECARD = "getStatusOfMutliModeCard";
	private static final String GETDUALSIMSTATE = "getDualSimState";
	private static final String GETSMSMANAGERFORSUBSCRIBER = "getSmsManagerForSubscriber";
	private static final String SIMID_KEY = "subscription";

	public DefaultOemManager(Context context) {
		this.mContext = context;
		registerReceiver();
	}

	/**
	 * OBJECT_IS_NULL really means undetermined: it is returned when the class is null and also
	 * when no method answered, so the caller moves on to the next source.
	 */
	private static class CheckIsMsimFalg {
		public static final int YES = 1;
		public static final int NO = 0;
		public static final int OBJECT_IS_NULL = 2;
	}

	/**
	 * 是否多SIM
	 */
	@Override
	public boolean isMSim() {
		// Computed once per cache lifetime; isPhoneExist, getInsertedSimCount and isSimReady(int)
		// call this while holding their own locks, so within this class IS_MSIM_LOCK is taken
		// inside those locks.
		synchronized (IS_MSIM_LOCK) {
			if (mIsMsim != null) {
				return mIsMsim.booleanValue();
			}
			else {
				mIsMsim = checkIsMsim();
				return mIsMsim.booleanValue();
			}
		}
	}

	/**
	 * Zero-length static arrays used only as monitors, one per cached value, so a thread filling
	 * one cache does not block readers of another.
	 */
	private static final byte[] IS_MSIM_LOCK = new byte[] {};

	private static final byte[] INSERTED_SIM_COUNT_LOCK = new byte[] {};

	private static final byte[] SIM_EXISTS_HT_LOCK = new byte[] {};

	private static final byte[] SIM_READY_HT_LOCK = new byte[] {};

	/**
	 * The first definite YES or NO wins, in this order: the blacklist, TelephonyManager,
	 * MSimTelephonyManager, the SimManager active count, and finally a count of ready slots 0 and
	 * 1.
	 */
	private boolean checkIsMsim() {
		if (isInBlack()) {
			return false;
		}

		boolean result = false;

		Class<TelephonyManager> tpm = TelephonyManager.class;
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		int flagTM = checkIsMsim(tpm, tm);
		if (flagTM == CheckIsMsimFalg.YES) {
			return true;
		}
		else if (flagTM == CheckIsMsimFalg.NO) {
			return false;
		}

		// Starts as undetermined so that a missing MSimTelephonyManager class counts the same as a
		// class that gave no answer in the combined check below.
		int flagMSimTM = CheckIsMsimFalg.OBJECT_IS_NULL;
		Class<?> mstpm = null;
		try {
			mstpm = Class.forName(MSIMTELEPHONYMANAGER);
		}
		catch (Exception e) {
		}

		if (mstpm != null) {
			Object ms_tm = null;
			try {
				Method getDefaultMethod = mstpm.getMethod(GETDEFAULT);
				// getDefault is invoked statically; if it is absent or fails, ms_tm stays null and
				// only the static probes in checkIsMsim(Class, Object) can answer.
				ms_tm = getDefaultMethod.invoke(null);
			}
			catch (Exception e) {
			}

			flagMSimTM = checkIsMsim(mstpm, ms_tm);
			if (flagMSimTM == CheckIsMsimFalg.YES) {
				return true;
			}
			else if (flagMSimTM == CheckIsMsimFalg.NO) {
				return false;
			}
		}

		// Reached only when neither telephony class answered. A SimManager count of 2 or more
		// decides yes; a count of -1 (no SimManager) or 0–1 falls through to checking the two
		// slots.
		if (flagTM == CheckIsMsimFalg.OBJECT_IS_NULL && flagMSimTM == CheckIsMsimFalg.OBJECT_IS_NULL) {
			int count = checkActiveSimCountInSimManager();
			if (count > 1) {
				result = true;
			}
			else {
				int simReadyCount = 0;
				// checkSimReady is used instead of isSimReady(int) because that method calls
				// isMSim, which is still computing this value and would re-enter checkIsMsim.
				boolean flag = checkSimReady(getSimIdByPhoneId(mContext, 0));
				simReadyCount += flag ? 1 : 0;
				flag = checkSimReady(getSimIdByPhoneId(mContext, 1));
				simReadyCount += flag ? 1 : 0;
				if (simReadyCount > 1) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Tries isMultiSim and then isMultiSimEnabled, first as static calls and then on tm. Each
	 * failure is swallowed so the next variant is tried.
	 */
	private int checkIsMsim(Class<?> c, Object tm) {
		if (c == null) {
			return CheckIsMsimFalg.OBJECT_IS_NULL;
		}

		try {
			Method isMultiSimMethod = c.getMethod(ISMULTISIM);
			// Invoking with a null target works only for a static method; an instance method
			// throws NullPointerException, which is caught, and so is the exception from unboxing
			// a null Boolean.
			final boolean result = (Boolean) isMultiSimMethod.invoke(null);
			return result ? CheckIsMsimFalg.YES : CheckIsMsimFalg.NO;
		}
		catch (Exception e) {
		}

		try {
			Method isMultSimMethod = c.getMethod(ISMULTISIMENABLED);
			final boolean result = (Boolean) isMultSimMethod.invoke(null);
			return result ? CheckIsMsimFalg.YES : CheckIsMsimFalg.NO;
		}
		catch (Exception e) {
		}

		// Retries the same two method names as instance calls, but only when an instance could be
		// obtained.
		if (tm != null) {
			try {
				Method isMultSimMethod = c.getMethod(ISMULTISIM);
				final boolean result = (Boolean) isMultSimMethod.invoke(tm);
				return result ? CheckIsMsimFalg.YES : CheckIsMsimFalg.NO;
			}
			catch (Exception e) {
			}
			try {
				Method isMultSimMethod = c.getMethod(ISMULTISIMENABLED);
				final boolean result = (Boolean) isMultSimMethod.invoke(tm);
				return result ? CheckIsMsimFalg.YES : CheckIsMsimFalg.NO;
			}
			catch (Exception e) {
			}
		}

		return CheckIsMsimFalg.OBJECT_IS_NULL;
	}

	private int adjustPhoneId(int phoneId) {
		if (Plaforms.getCurPlatformType() == PlatformType.VIVO_Y33) {
			return phoneId + 1;
		}

		return phoneId;
	}

	private final static byte[] ADN_FORMAT_LOCK = new byte[] {};

	@Override
	public Uri getIccUri(Context context, int phoneId) {
		// The first call probes the candidate formats with its own slot id and caches the winning
		// format. Later calls only format that cached pattern with their slot id and never probe
		// again; clearCache does not reset it.
		synchronized (ADN_FORMAT_LOCK) {
			int realSimId = getSimIdByPhoneId(context, phoneId);
			if (!TextUtils.isEmpty(mAdnFormat)) {
				String strUri = String.format(mAdnFormat, realSimId);
				return Uri.parse(strUri);
			}

			String uriStr1 = String.format(ADN_FORMAT1, realSimId);
			String uriStr2 = String.format(ADN_FORMAT2, realSimId);
			String uriStr3 = String.format(ADN_FORMAT3, realSimId);
			String uriStr4 = String.format(ADN_FORMAT4, realSimId);
			String uriStr5 = String.format(ADN_FORMAT5, realSimId);
			String uriStr = null;

			// A candidate is accepted when querying it returns a cursor with at least one column;
			// formats are checked in declaration order and the first match wins.
			if (isProviderUriValid(uriStr1)) {
				mAdnFormat = ADN_FORMAT1;
				uriStr = uriStr1;
			}
			else if (isProviderUriValid(uriStr2)) {
				mAdnFormat = ADN_FORMAT2;
				uriStr = uriStr2;
			}
			else if (isProviderUriValid(uriStr3)) {
				mAdnFormat = ADN_FORMAT3;
				uriStr = uriStr3;
			}
			else if (isProviderUriValid(uriStr4)) {
				mAdnFormat = ADN_FORMAT4;
				uriStr = uriStr4;
			}
			else if (isProviderUriValid(uriStr5)) {
				mAdnFormat = ADN_FORMAT5;
				uriStr = uriStr5;
			}
			else {
				// ADN_DEFAULT has no %s, so String.format leaves it unchanged and every later slot
				// gets the same plain URI.
				uriStr = mAdnFormat = ADN_DEFAULT;
			}

			return Uri.parse(uriStr);
		}
	}

	@Override
	public String getSimIDKey() {
		return SIMID_KEY;
	}

	private final static byte[] SMS_SIMID_FIELD_NAME_LOCK = new byte[] {};

	@Override
	public String getSmsSimIdFieldName() {
		// The empty-name check comes first. mHasCheckSmsSimIdFieldName then keeps a failed lookup
		// from querying the provider again. clearCache does not reset it.
		synchronized (SMS_SIMID_FIELD_NAME_LOCK) {
			if (!TextUtils.isEmpty(mSmsSimIdFieldName)) {
				return mSmsSimIdFieldName;
			}
			else if (mHasCheckSmsSimIdFieldName) {
				return null;
			}

			Cursor cursor = null;
			try {
				Uri uri = Uri.parse("content://sms");
				cursor = mContext.getContentResolver().query(uri, null, null, null, null);
				if (cursor == null) {
					mHasCheckSmsSimIdFieldName = true;
					return null;
				}

				// Columns are scanned in cursor order and compared in lower case. The first column
				// equal to any of the four names decides the result, even if another name appears
				// later.
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String cn = cursor.getColumnName(i).toLowerCase(Locale.getDefault());
					if (SIM_ID.equals(cn))
						return SIM_ID;
					else if (PHONE_ID.equals(cn))
						return PHONE_ID;
					else if (SIMID.equals(cn))
						return SIMID;
					else if (PHONEID.equals(cn))
						return PHONEID;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			mHasCheckSmsSimIdFieldName = true;
			return mSmsSimIdFieldName = null;
		}
	}

	private final static byte[] CALL_SIMID_FIELD_NAME_LOCK = new byte[] {};

	@Override
	public String getCallSimIdFieldName() {
		synchronized (CALL_SIMID_FIELD_NAME_LOCK) {
			if (!TextUtils.isEmpty(mCallSimIdFieldName)) {
				return mCallSimIdFieldName;
			}
			else if (mHasCheckCallSimIdFieldName) {
				return null;
			}

			Cursor cursor = null;
			try {
				Uri uri = CallLog.Calls.CONTENT_URI;
				cursor = mContext.getContentResolver().query(uri, null, null, null, null);
				if (cursor == null) {
					mHasCheckCallSimIdFieldName = true;
					return null;
				}

				// Same scan as the SMS lookup, except that a match is stored in
				// mCallSimIdFieldName, so later calls return it without a query.
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String cn = cursor.getColumnName(i).toLowerCase(Locale.getDefault());
					if (SIM_ID.equals(cn))
						return mCallSimIdFieldName = SIM_ID;
					else if (PHONE_ID.equals(cn))
						return mCallSimIdFieldName = PHONE_ID;
					else if (SIMID.equals(cn))
						return mCallSimIdFieldName = SIMID;
					else if (PHONEID.equals(cn))
						return mCallSimIdFieldName = PHONEID;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			mHasCheckCallSimIdFieldName = true;
			return mCallSimIdFieldName = null;
		}
	}

	@Override
	public int getInsertedSimCount(Context context) {
		synchronized (INSERTED_SIM_COUNT_LOCK) {
			// Any value of 0 or more is a cached result; only the -1 set by the constructor or
			// clearCache triggers a new count.
			if (mInsertedSimCount > -1) {
				return mInsertedSimCount;
			}

			mInsertedSimCount = getInsertedSimCount();
			return mInsertedSimCount;
		}
	}

	@Override
	public boolean isPhoneExist(Context context, int phoneId) {
		// Returns the cached answer for this exact phoneId when present. Otherwise it computes one
		// and caches it, including a false result.
		synchronized (SIM_EXISTS_HT_LOCK) {
			if (null == mSimExistsHT) {
				mSimExistsHT = new Hashtable<Integer, Boolean>();
			}
			else {
				if (mSimExistsHT.containsKey(phoneId)) {
					return mSimExistsHT.get(phoneId);
				}
			}

			boolean isExist = false;

			// Any id of -1 or lower takes the any-SIM branch below; 0 and above is treated as a
			// specific slot.
			if (phoneId > SIM_DEFAULT_UNKNOWN_ID) {
				// On a single-SIM device only slot 0 can exist, so slot 1 or higher is false
				// without any lookup.
				if (!isMSim() && phoneId > SIM1_DEFAULT_ID) {
					isExist = false;
				}
				else {
					int realSimId = getSimIdByPhoneId(context, phoneId);
					// checkActiveSimStateInSimManager returns 1 or 0 when SimManager answered and
					// -1 when it did not, so only -1 falls back to reading the SIM state.
					int flag = checkActiveSimStateInSimManager(realSimId);

					switch (flag) {
					case 1: // found state is active
						isExist = true;
						break;
					case 0: // found state is not active
						isExist = false;
						break;
					case -1: // error
					default:
						isExist = isSimInserted(realSimId);
						break;
					}
				}
			}
			else {
				// True when SimManager lists any active SIM. A count of 0 or -1 falls back to the
				// default state, then to slot 0, then to slot 1, stopping at the first inserted
				// one.
				int num = checkActiveSimCountInSimManager();
				if (num > 0) {
					isExist = true;
				}
				else {
					isExist = isSimInserted()
							|| isSimInserted(getSimIdByPhoneId(context, SIM1_DEFAULT_ID))
							|| isSimInserted(getSimIdByPhoneId(context, SIM2_DEFAULT_ID));
				}
			}

			mSimExistsHT.put(phoneId, isExist);
			return isExist;
		}
	}

	@Override
	public boolean isSimReady(Context context, int phoneId) {
		synchronized (SIM_READY_HT_LOCK) {
			if (null == mSimReadyHT) {
				mSimReadyHT = new Hashtable<Integer, Boolean>();
			}
			else {
				if (mSimReadyHT.containsKey(phoneId)) {
					return mSimReadyHT.get(phoneId);
				}
			}

			boolean isReady = false;

			// Unlike isPhoneExist, only exactly -1 means any SIM here; any other id, negative ones
			// included, is looked up as a slot.
			if (phoneId != SIM_DEFAULT_UNKNOWN_ID) {
				int simId = getSimIdByPhoneId(context, phoneId);
				isReady = isSimReady(simId);
			}
			else {
				// Ready if the default SIM state is READY, otherwise if slot 0 or slot 1 is ready;
				// evaluation stops at the first true.
				isReady = isSimReady()
						|| isSimReady(getSimIdByPhoneId(context, SIM1_DEFAULT_ID))
						|| isSimReady(getSimIdByPhoneId(context, SIM2_DEFAULT_ID));
			}

			mSimReadyHT.put(phoneId, isReady);
			return isReady;
		}
	}

	@Override
	public int getSimIdByPhoneId(Context context, int phoneId) {
		// Slots map to ids one to one here: phoneId 1 gives id 1. Every slot-based lookup in this
		// class passes through this method.
		return phoneId;
	}

	@Override
	public int getPhoneIdBySimId(Context context, int simId) {
		return simId;
	}

	// Intent extra keys used by different dual-SIM dialers to select the SIM slot
	private static final String[] DUAL_SIM_KEYS = new String[] {
			"subscription",
			"Subscription",
			"com.android.phone.extra.slot",
			"phone",
			"com.android.phone.DialingMode",
			"simId",
			"simnum",
			"phone_type",
			"simSlot",
			"phone_id",
			"phoneId",
			"sim_id",
	};

	/**
	 * Builds a tel: intent, picks a slot and starts it. Returns false only when building or
	 * starting the intent throws, so true does not mean the call connected.
	 */
	@Override
	public boolean call(Context context, String phoneNumber, int phoneId) {
		boolean result = true;
		try {
			Log.d(TAG, "call phoneNumber=" + phoneNumber);
			Intent intent = null;
			// With the build flag on, every number uses CALL_PRIVILEGED. Otherwise emergency
			// numbers open the dialer in com.android.phone instead of being called directly.
			if (BuildInfo.ENABLE_EMERGENCY_CALL) {
				intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse(String.format("tel:%s",
						Uri.encode(phoneNumber))));
			}
			else {
				if (PhoneUtil.isEmergencyCall(phoneNumber)) {
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s",
							Uri.encode(phoneNumber, null))));
					intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");

				}
				else {
					intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
				}
			}

			// With no slot given on a multi-SIM device, the first ready slot of 0 and 1 is used;
			// if neither is ready, phoneId stays -1 and no slot extras are added.
			if (phoneId == SIM_DEFAULT_UNKNOWN_ID) {
				if (isMSim()) {
					for (int i = 0; i < 2; i++) {
						boolean ret = isSimReady(context, i);
						if (ret) {
							phoneId = i;
							break;
						}
					}
				}
			}

			// The same mapped id goes under every key in DUAL_SIM_KEYS, because the dialer may
			// read any one of them.
			if (phoneId >= 0) {
				phoneId = getSimIdByPhoneId(context, phoneId);
				for (int i = 0; i < DUAL_SIM_KEYS.length; i++) {
					intent.putExtra(DUAL_SIM_KEYS[i], phoneId);
				}
			}
			context.startActivity(intent);
		}
		catch (Exception e) {
			// An exception here covers a missing activity, a refused call or a bad number, and
			// each makes the method return false.
			Log.d(TAG, "sysMakeCallTo Error=" + e);
			result = false;
		}

		return result;
	}

	/**
	 * @param phoneId 自定义卡槽id，SIM_DEFAULT_UNKNOWN_ID为系统默认卡槽
	 */
	@Override
	public boolean sendSms(Context context, String body, String to, PendingIntent pendingIntentSent,
			PendingIntent pendingIntentDelivery, int phoneId) {
		// Devices reporting PHONE_TYPE_NONE give up at once. Otherwise the sender chain is
		// standard send, slot-specific send, both slots, standard send again, then reflection, and
		// each step stops on its first success.
		TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		int phoneType = tm.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		int realSimId = getSimIdByPhoneId(context, phoneId);
		SmsManager smsManager = getDefaultSmsManager(realSimId);

		// divideMessage splits a long body into parts; null or no parts means nothing to send, and
		// the method returns false before any pending intent is touched.
		ArrayList<String> splitBodyList = smsManager.divideMessage(body);
		if (splitBodyList == null || splitBodyList.isEmpty()) {
			return false;
		}

		int insertedSimCount = getInsertedSimCount(context);
		String line1Number = tm.getLine1Number();

		// 单卡或未插卡，尝试默认方式发送
		if (!TextUtils.isEmpty(line1Number) && insertedSimCount <= 1) {
			// The standard manager is tried first only when the line number is readable and at
			// most one SIM is counted; a failure here falls through to the slot-based paths.
			boolean result = SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType,
					pendingIntentSent, pendingIntentDelivery);
			if (result == true) {
				return true;
			}
		}

		boolean isSendBySimManager = false;
		int defaultSimId = 0;
		// An explicit slot is used as given even if it is not ready. With no slot, the first ready
		// slot of 0 and 1 is chosen; if neither is ready, the else branch below tries both.
		if (phoneId != SIM_DEFAULT_UNKNOWN_ID) {
			defaultSimId = phoneId;
			isSendBySimManager = true;
		}
		else if (isSimReady(context, SIM1_DEFAULT_ID)) {
			defaultSimId = SIM1_DEFAULT_ID;
			isSendBySimManager = true;
		}
		else if (isSimReady(context, SIM2_DEFAULT_ID)) {
			defaultSimId = SIM2_DEFAULT_ID;
			isSendBySimManager = true;
		}

		boolean isSent = false;
		if (isSendBySimManager) {
			// The pending intents are passed with the part count, splitBodyList.size(), for the
			// multipart send. The slot goes through getSimIdByPhoneId before it reaches the
			// sender.
			isSent = getSmsSender().sendMultipartTextMessage(
					context,
					to,
					null,
					splitBodyList,
					SmsUtil._wrapPendingIntentArrayList(pendingIntentSent, splitBodyList.size()),
					SmsUtil._wrapPendingIntentArrayList(pendingIntentDelivery, splitBodyList.size()),
					getSimIdByPhoneId(context, defaultSimId));
			if (isSent) {
				return true;
			}
		}
		else {
			// No slot was chosen, so slot 0 is tried and then slot 1, without regard to readiness.
			defaultSimId = SIM1_DEFAULT_ID;
			isSent = getSmsSender().sendMultipartTextMessage(
					context,
					to,
					null,
					splitBodyList,
					SmsUtil._wrapPendingIntentArrayList(pendingIntentSent, splitBodyList.size()),
					SmsUtil._wrapPendingIntentArrayList(pendingIntentDelivery, splitBodyList.size()),
					getSimIdByPhoneId(context, defaultSimId));
			if (isSent) {
				return true;
			}

			defaultSimId = SIM2_DEFAULT_ID;
			isSent = getSmsSender().sendMultipartTextMessage(
					context,
					to,
					null,
					splitBodyList,
					SmsUtil._wrapPendingIntentArrayList(pendingIntentSent, splitBodyList.size()),
					SmsUtil._wrapPendingIntentArrayList(pendingIntentDelivery, splitBodyList.size()),
					getSimIdByPhoneId(context, defaultSimId));
			if (isSent) {
				return true;
			}
		}

		// The standard manager is retried even if it already failed in the single-SIM attempt
		// above, because that attempt is skipped on multi-SIM devices.
		isSent = SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType, pendingIntentSent,
				pendingIntentDelivery);
		if (isSent) {
			return true;
		}

		isSent = SmsUtil._trySendSmsByReflect(context, splitBodyList, to, phoneType, pendingIntentSent,
				pendingIntentDelivery);
		if (isSent) {
			return true;
		}

		// Neither std send function nor reflect send function works, we would like to cancel all pending intent
		if (pendingIntentSent != null) {
			pendingIntentSent.cancel();
		}
		if (pendingIntentDelivery != null) {
			pendingIntentDelivery.cancel();
		}

		return false;
	}

	@Override
	public boolean handleSpecialCharSequence(Context context, String charSequence, EditText editText) {
		return DefaultSpecialCharSequenceMgr.handleChars(context, charSequence, editText);
	}

	@Override
	public IAsr createAsr(Context context) {
		return new IflytekAsr(context);
	}

	/**
	 * An empty string is invalid without a query. Otherwise the URI is valid when a query returns
	 * at least one column; a failing query, null or throwing, counts as invalid.
	 */
	private boolean isProviderUriValid(String uriStr) {
		if (TextUtils.isEmpty(uriStr)) {
			return false;
		}
		Uri uri = Uri.parse(uriStr);
		return isProviderUriValid(uri);
	}

	private boolean isProviderUriValid(Uri uri) {
		if (uri == null) {
			return false;
		}

		boolean isValid = false;

		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null) {
				return false;
			}

			if (cursor.getColumnCount() > 0) {
				isValid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return isValid;
	}

	/**
	 * A SimManager count of 0 or more is used as is. Only -1, meaning no SimManager, falls back to
	 * checking states: slots 0 and 1 on multi-SIM devices, the default SIM otherwise.
	 */
	private int getInsertedSimCount() {
		int count = checkActiveSimCountInSimManager();
		if (count < 0) {
			count = 0;
			if (isMSim()) {
				boolean isCard1Inserted = isSimInserted(getSimIdByPhoneId(mContext, SIM1_DEFAULT_ID));
				boolean isCard2Inserted = isSimInserted(getSimIdByPhoneId(mContext, SIM2_DEFAULT_ID));

				count += (isCard1Inserted ? 1 : 0);
				count += (isCard2Inserted ? 1 : 0);
			}
			else {
				count = isSimInserted() ? 1 : 0;
			}
		}

		return count;
	}

	private boolean isSimReady() {
		int simState = getSimState();
		return simState == TelephonyManager.SIM_STATE_READY;
	}

	private boolean isSimReady(int realSimId) {
		// On a single-SIM device only ids up to slot 0's id are queried; for example, id 1 returns
		// false without a lookup.
		if (isMSim() || realSimId <= getSimIdByPhoneId(mContext, SIM1_DEFAULT_ID)) {
			int simState = getSimState(realSimId);
			return simState == TelephonyManager.SIM_STATE_READY;
		}
		else {
			return false;
		}
	}

	private boolean checkSimReady(int realSimId) {
		int simState = getSimState(realSimId);
		return simState == TelephonyManager.SIM_STATE_READY;
	}

	private boolean isSimInserted() {
		// READY, PIN_REQUIRED, PUK_REQUIRED and NETWORK_LOCKED all count as inserted, because a
		// locked card is still physically present.
		int simState = getSimState();
		return simState == TelephonyManager.SIM_STATE_READY || simState == TelephonyManager.SIM_STATE_PIN_REQUIRED
				|| simState == TelephonyManager.SIM_STATE_PUK_REQUIRED || simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED;
	}

	private boolean isSimInserted(int realSimId) {
		boolean inserted = false;
		// Same single-SIM gate as isSimReady(int), followed by the same four inserted states.
		if (isMSim() || realSimId <= getSimIdByPhoneId(mContext, SIM1_DEFAULT_ID)) {
			int simState = getSimState(realSimId);
			if (simState == TelephonyManager.SIM_STATE_READY || simState == TelephonyManager.SIM_STATE_PIN_REQUIRED
					|| simState == TelephonyManager.SIM_STATE_PUK_REQUIRED
					|| simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
				inserted = true;
			}
		}

		return inserted;
	}

	/**
	 * Marks a failed lookup; each fallback chain compares against it to decide whether to try the
	 * next source.
	 */
	private static final int SIM_STATE_ERROR = -10000;

	private int getSimState() {
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSimState();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return SIM_STATE_ERROR;
	}

	/**
	 * Tries the sources in this order: static TelephonyManager methods taking an int, the same on
	 * the system instance, TelephonyManager.getDefault(int), getSecondary for slot 2 only,
	 * MSimTelephonyManager in three forms, then CPTelephonyManager.getDefault().
	 */
	private int getSimState(int realSimId) {
		Class<TelephonyManager> tpm = TelephonyManager.class;
		int state = getSimState(tpm, null, realSimId);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		state = getSimState(tpm, tm, realSimId);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		Object curObj = null;
		try {
			// getDefault(int) returns a per-slot instance, so it is asked first with the
			// no-argument methods and then with the id.
			Method getDefaultMethod = tpm.getMethod(GETDEFAULT, Integer.TYPE);// 获得方法
			curObj = getDefaultMethod.invoke(null, realSimId);// 执行方法
		}
		catch (Exception e) {
		}

		if (curObj != null) {
			state = getSimState(tpm, curObj);
			if (state != SIM_STATE_ERROR) {
				return state;
			}

			state = getSimState(tpm, curObj, realSimId);
			if (state != SIM_STATE_ERROR) {
				return state;
			}
		}

		// getSecondary is tried only for the id that slot SIM2_DEFAULT_ID maps to, which is 1
		// here.
		if (realSimId == getSimIdByPhoneId(mContext, SIM2_DEFAULT_ID)) {
			curObj = null;
			try {
				Method getSecondaryMethod = tpm.getMethod(GETSECONDARY);
				curObj = getSecondaryMethod.invoke(null);
			}
			catch (Exception e) {
			}

			if (curObj != null) {
				state = getSimState(tpm, curObj);
				if (state != SIM_STATE_ERROR) {
					return state;
				}

				state = getSimState(tpm, curObj, realSimId);
				if (state != SIM_STATE_ERROR) {
					return state;
				}
			}
		}

		// A missing class leaves ms_tpm null and skips this whole group; each form inside it is
		// tried only if the earlier one failed.
		Class<?> ms_tpm = null;
		try {
			ms_tpm = Class.forName(MSIMTELEPHONYMANAGER);
		}
		catch (Exception e) {
		}

		if (ms_tpm != null) {
			state = getSimState(ms_tpm, null, realSimId);
			if (state != SIM_STATE_ERROR) {
				return state;
			}

			Object ms_tm = null;
			try {
				Method getDefaultMethod = ms_tpm.getMethod(GETDEFAULT);
				ms_tm = getDefaultMethod.invoke(null);
			}
			catch (Exception e) {
			}

			if (ms_tm != null) {
				state = getSimState(ms_tpm, ms_tm, realSimId);
				if (state != SIM_STATE_ERROR) {
					return state;
				}
			}

			curObj = null;
			try {
				Method getDefaultMethod = ms_tpm.getMethod(GETDEFAULT, Integer.TYPE);
				curObj = getDefaultMethod.invoke(null, realSimId);
			}
			catch (Exception e) {
			}

			if (curObj != null) {
				state = getSimState(ms_tpm, curObj);
				if (state != SIM_STATE_ERROR) {
					return state;
				}

				state = getSimState(ms_tpm, curObj, realSimId);
				if (state != SIM_STATE_ERROR) {
					return state;
				}
			}
		}

		ms_tpm = null;
		try {
			ms_tpm = Class.forName(CPTELEPHONYMANAGER);
		}
		catch (Exception e) {
		}

		if (ms_tpm != null) {
			Object ms_tm = null;
			try {
				Method getDefaultMethod = ms_tpm.getMethod(GETDEFAULT);
				ms_tm = getDefaultMethod.invoke(null);
			}
			catch (Exception e) {
			}

			if (ms_tm != null) {
				state = getSimState(ms_tpm, ms_tm, realSimId);
				if (state != SIM_STATE_ERROR) {
					return state;
				}
			}
		}

		// Reached when every source failed. In TelephonyManager's constants, 1 matches none of
		// READY, PIN_REQUIRED, PUK_REQUIRED or NETWORK_LOCKED, so the slot counts as neither ready
		// nor inserted.
		return 1;
	}

	/**
	 * Method names are tried in a fixed order, and the first one that exists and returns an int
	 * wins; the one-argument overload below uses the same order.
	 */
	private int getSimState(Class<?> clsTM, Object tm) {
		int state = getSimState(clsTM, tm, GETSIMSTATE);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		state = getSimState(clsTM, tm, GETSIMSTATEGEMINI);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		state = getSimState(clsTM, tm, GETSTATUSOFMUTLIMODECARD);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		state = getSimState(clsTM, tm, GETDUALSIMSTATE);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		return SIM_STATE_ERROR;
	}

	private int getSimState(Class<?> clsTM, Object tm, int realSimId) {
		int state = getSimState(clsTM, tm, GETSIMSTATE, realSimId);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		state = getSimState(clsTM, tm, GETSIMSTATEGEMINI, realSimId);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		state = getSimState(clsTM, tm, GETSTATUSOFMUTLIMODECARD, realSimId);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		state = getSimState(clsTM, tm, GETDUALSIMSTATE, realSimId);
		if (state != SIM_STATE_ERROR) {
			return state;
		}

		return SIM_STATE_ERROR;
	}

	// 获取指定 SIM 卡的状态
	private int getSimState(Class<?> clsSimManager, Object simManager, String methodName) {
		int status = SIM_STATE_ERROR;

		try {
			// getMethod finds public methods only. Any failure, such as a missing method, a null
			// target for an instance method, or a non-Integer result, leaves the error sentinel.
			Method getSimStateMethod = clsSimManager.getMethod(methodName);
			status = (Integer) getSimStateMethod.invoke(simManager);
		}
		catch (Exception e) {
		}

		return status;
	}

	private int getSimState(Class<?> clsSimManager, Object simManager, String methodName, int simId) {
		int status = SIM_STATE_ERROR;
		try {
			Method getSimStateMethod = clsSimManager.getMethod(methodName, Integer.TYPE);
			status = (Integer) getSimStateMethod.invoke(simManager, simId);
		}
		catch (Exception e) {
		}

		return status;
	}

	/**
	 * Each cache is reset under its own lock, one after another, so a reader may briefly see some
	 * caches cleared and others not. The ADN format, the column names and the SMS sender are not
	 * reset.
	 */
	private void clearCache() {
		synchronized (IS_MSIM_LOCK) {
			mIsMsim = null;
		}

		synchronized (INSERTED_SIM_COUNT_LOCK) {
			mInsertedSimCount = -1;
		}

		synchronized (SIM_EXISTS_HT_LOCK) {
			if (mSimExistsHT != null) {
				mSimExistsHT.clear();
			}
		}

		synchronized (SIM_READY_HT_LOCK) {
			if (mSimReadyHT != null) {
				mSimReadyHT.clear();
			}
		}
	}

	private final static byte[] SIM_STATE_RECEIVER_LOCK = new byte[] {};

	/**
	 * The receiver is registered on mContext from the constructor. Call unregisterReceiver once
	 * this manager is no longer used.
	 */
	private void registerReceiver() {
		synchronized (SIM_STATE_RECEIVER_LOCK) {
			simStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Every SIM state change empties the multi-SIM flag, the inserted count and
					// both per-slot tables, so the next query probes again.
					clearCache();
				}
			};

			IntentFilter filter = new IntentFilter(ACTION_SIM_STATE_CHANGED);
			mContext.registerReceiver(simStateReceiver, filter);
		}
	}

	/**
	 * Does nothing if the receiver was never created; the field is not cleared after
	 * unregistering.
	 */
	public void unregisterReceiver() {
		synchronized (SIM_STATE_RECEIVER_LOCK) {
			if (simStateReceiver != null) {
				mContext.unregisterReceiver(simStateReceiver);
			}
		}
	}

	private final static byte[] SMS_SENDER_LOCK = new byte[] {};

	/**
	 * Created lazily under its own lock, and the same instance is reused by every send.
	 */
	private MSimSmsSender getSmsSender() {
		synchronized (SMS_SENDER_LOCK) {
			if (mSmsSender == null) {
				mSmsSender = new MSimSmsSender();
			}

			return mSmsSender;
		}
	}

	/**
	 * Only ids of 0 or more try a per-slot manager; a negative id or a failed lookup falls back to
	 * SmsManager.getDefault().
	 */
	private SmsManager getDefaultSmsManager(int simId) {
		SmsManager smsMgr = null;
		if (simId > -1) {
			smsMgr = getSmsManager(simId);
		}

		if (smsMgr == null) {
			return SmsManager.getDefault();
		}

		return smsMgr;
	}

	private SmsManager getSmsManager(int simId) {
		SmsManager smsManager = null;
		try {
			Class<SmsManager> c = SmsManager.class;
			Method getDefaultMethod = c.getMethod(GETDEFAULT, Integer.TYPE);
			Object obj = getDefaultMethod.invoke(null, simId);
			smsManager = (SmsManager) obj;
		}
		catch (Exception e) {
		}

		if (smsManager == null) {
			try {
				Class<SmsManager> c = SmsManager.class;
				// Second variant: the id is widened to long, so slot 1 becomes 1L, for the
				// subscriber-based factory.
				Method getDefaultMethod = c.getMethod(GETSMSMANAGERFORSUBSCRIBER, Long.TYPE);
				Object obj = getDefaultMethod.invoke(null, (long) simId);
				smsManager = (SmsManager) obj;
			}
			catch (Exception e) {
			}
		}

		return smsManager;
	}

	/**
	 * Candidate ADN URI patterns that getIccUri probes in this order; %s takes the slot id.
	 */
	private static final String ADN_DEFAULT = "content://icc/adn";
	private static final String ADN_FORMAT1 = "content://icc/adn%s";
	private static final String ADN_FORMAT2 = "content://icc/adn/%s";
	private static final String ADN_FORMAT3 = "content://icc%s/adn";
	private static final String ADN_FORMAT4 = "content://icc/%s/adn";
	private static final String ADN_FORMAT5 = "content://icc/adn?slot_id=%s";

	private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

	/**
	 * Returns -1 when the SimManager class, its methods or the array length lookup fails, so -1
	 * means no answer rather than zero SIMs.
	 */
	private int checkActiveSimCountInSimManager() {
		int num = -1;
		try {
			Class<?> simMgrClass = Class.forName("android.sim.SimManager");
			Method getActiveSimsMethod = simMgrClass.getDeclaredMethod("getActiveSims");
			Method getSimManagerMethod = simMgrClass.getDeclaredMethod("get", Context.class);
			Object simManager = getSimManagerMethod.invoke(null, mContext);
			Object activeSims = getActiveSimsMethod.invoke(simManager);
			num = Array.getLength(activeSims);
		}
		catch (Exception e) {
		}

		return num;
	}

	/**
	 * Tri-state result: 1 when an active SIM reports this id, 0 when SimManager answered but none
	 * matched, and -1 when any reflective step threw.
	 */
	private int checkActiveSimStateInSimManager(int phoneId) {
		int stateFlag = -1;
		try {
			Class<?> simMgrClass = Class.forName("android.sim.SimManager");
			Method getActiveSimsMethod = simMgrClass.getDeclaredMethod("getActiveSims");
			Method getSimManagerMethod = simMgrClass.getDeclaredMethod("get", Context.class);
			Object simManager = getSimManagerMethod.invoke(null, mContext);
			Object activeSims = getActiveSimsMethod.invoke(simManager);

			Class<?> simClass = Class.forName("android.sim.Sim");
			Method getPhoneIdMethod = simClass.getDeclaredMethod("getPhoneId");
			int len = Array.getLength(activeSims);
			int pid;
			for (int i = 0; i < len; i++) {
				// Each active Sim is asked for its id through reflection, and the loop returns on
				// the first one equal to the argument.
				pid = ((Integer) getPhoneIdMethod.invoke(Array.get(activeSims, i))).intValue();
				if (pid == phoneId) {
					stateFlag = 1;
					return stateFlag;
				}
			}

			stateFlag = 0;
		}
		catch (Exception e) {
		}

		return stateFlag;
	}

}
