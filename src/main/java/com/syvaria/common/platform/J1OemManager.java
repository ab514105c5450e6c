/*
 * Telephony backend that treats the device as single-SIM: isMSim is always false, one SIM is
 * always reported, and only phone ids at or below 0 exist. Calls and SMS follow the same flow as
 * GeneralOemManager: the intent is chosen by the emergency settings, and SMS uses a per-slot
 * SmsManager with a standard send followed by a reflective fallback. Special character sequences
 * go to the J2S or J1 handler depending on Plaforms.getCurPlatformType(). The reflective helpers
 * swallow failures and return fallback values.
 */
package com.syvaria.common.platform;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;

import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.foundation.asr.IflytekAsr;
import com.syvaria.home.BuildInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class J1OemManager implements IPlatformManager {
	/**
	 * Log lines from this class carry the same tag as GeneralOemManager's.
	 */
	private static final String TAG = "GeneralOemManager";

	private Context mContext;

	public J1OemManager(Context context) {
		mContext = context;
	}

	@Override
	public boolean isMSim() {
		return false;
	}
	
	@Override
	public Uri getIccUri(Context context, int phoneId) {
		return Uri.parse("content://icc/adn");
	}

	@Override
	public String getSimIDKey() {
		return null;
	}

	@Override
	public String getSmsSimIdFieldName() {
		return null;
	}

	@Override
	public String getCallSimIdFieldName() {
		return null;
	}

	@Override
	public int getInsertedSimCount(Context context) {
		return 1;
	}
	
	@Override
	public boolean isPhoneExist(Context context, int phoneId) {
		// Slot 0 and the -1 no-slot value both exist, while slot 1 and higher report false.
		return phoneId <= 0;
	}

	@Override
	public boolean isSimReady(Context context, int phoneId) {
		boolean ret = false;
		// -1 reads the default TelephonyManager SIM state; any other id uses the reflective
		// per-slot check, which reports ready if reflection fails.
		if (phoneId != -1) {
			ret = this.checkSimReady(phoneId);
		} else {
			try {
				TelephonyManager tele = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int simStatus = tele.getSimState();
				Log.d(TAG, "simStatus=" + simStatus);
				switch (simStatus) {
				case TelephonyManager.SIM_STATE_READY:
					ret = true;
					break;
				case TelephonyManager.SIM_STATE_UNKNOWN:
				case TelephonyManager.SIM_STATE_ABSENT:
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				default:
					ret = false;
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public int getSimIdByPhoneId(Context context, int phoneId) {
		return phoneId;
	}

	@Override
	public int getPhoneIdBySimId(Context context, int simId) {
		return simId;
	}

	@Override
	public boolean call(Context context, String phoneNumber, int phoneId) {
		boolean retVal = false;
		try {
			Log.d(TAG, "sysMakeCallTo phoneNumber=" + phoneNumber);
			Intent intent = null;
			// Intent choice matches GeneralOemManager: CALL_PRIVILEGED when
			// BuildInfo.ENABLE_EMERGENCY_CALL is set, EmergencyDialer for numbers PhoneUtil flags
			// as emergency, ACTION_CALL otherwise.
			if (BuildInfo.ENABLE_EMERGENCY_CALL) {
				intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri
						.parse(String.format("tel:%s",
								Uri.encode(phoneNumber))));
			} else if (PhoneUtil.isEmergencyCall(phoneNumber)) {
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String
						.format("tel:%s", Uri.encode(phoneNumber, null))));
				intent.setClassName("com.android.phone",
						"com.android.phone.EmergencyDialer");
			} else {
				intent = new Intent(Intent.ACTION_CALL, Uri.parse(String
						.format("tel:%s", Uri.encode(phoneNumber))));
			}

			intent.putExtra("NOT_NEED_SIMCARD_SELECTION", true);
			// isMSim returns false here, so this search never runs; phone_id is added only when
			// the caller passes a non-negative id.
			if (phoneId == -1 && isMSim()) {
				for (int i = 0; i < 2; ++i) {
					boolean exist = this.isPhoneExist(mContext, i);
					if (exist) {
						phoneId = i;
						break;
					}
				}
			}
			
			if (phoneId >= 0) {
				intent.putExtra("phone_id", phoneId);
			}
			
			// Any exception while starting the activity is logged and reported as false.
			context.startActivity(intent);
			retVal = true;
		} catch (Exception e) {
			Log.d(TAG, "sysMakeCallTo Error=" + e);
			retVal = false;
		}

		return retVal;
	}

	@Override
	public boolean sendSms(Context context, String body, String phoneNumber,
			PendingIntent pendingIntentSent, PendingIntent pendingIntentDelivery, int phoneId) {
		boolean retVal = true;
		TelephonyManager telephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telephonyMgr.getPhoneType();

		// Without a radio the method returns false and leaves the pending intents untouched.
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		// Prefers the per-slot SmsManager, else the default; a null or empty part list returns
		// false without sending.
		SmsManager smsMgr = getDefaultSmsManager(phoneId);
		ArrayList<String> splitBody = smsMgr.divideMessage(body);
		if (splitBody == null || splitBody.isEmpty()) {
			return false;
		}

		if (SmsUtil._trySendSmsByStd(context, smsMgr, splitBody, phoneNumber, phoneType,
				pendingIntentSent, pendingIntentDelivery)) {
			retVal = true;
			return retVal;
		}

		// standard sending failed, fall back to sending via reflection
		if(SmsUtil._trySendSmsByReflect(context, splitBody, phoneNumber, phoneType,
				pendingIntentSent, pendingIntentDelivery)) {
			retVal = true;
		} else {
			// Both send paths failed, so the caller's pending intents are cancelled before
			// returning false.
			if (pendingIntentSent != null) {
				pendingIntentSent.cancel();
			}
			if (pendingIntentDelivery != null) {
				pendingIntentDelivery.cancel();
			}
			retVal = false;
		}

		return retVal;
	}

	@Override
	public boolean handleSpecialCharSequence(Context context, String body,
			EditText editText) {
		// The J2S platform uses J2SSpecialCharSequenceMgr; every other platform type goes to
		// J1SpecialCharSequenceMgr, and the handler's result is returned unchanged.
		return Plaforms.getCurPlatformType() == PlatformType.J2S ? 
				J2SSpecialCharSequenceMgr.handleChars(context, body, editText):
			J1SpecialCharSequenceMgr.handleChars(context, body, editText);
	}
	
	@Override
	public IAsr createAsr(Context context) {
		return new IflytekAsr(context);
	}

	private SmsManager getDefaultSmsManager(int spId) {
		SmsManager spSmsManager = checkSpSmsManager(spId);
		return spSmsManager != null ? spSmsManager : SmsManager.getDefault();
	}

	private boolean checkSimReady(int phoneId) {
		return checkSimReadyTelephonyFlag(phoneId);
	}
	
	/**
	 * Reads TelephonyManager.getDefault(phoneId).getSimState() by reflection. A failure leaves the
	 * initial true, so the slot counts as ready, while any reached state other than
	 * SIM_STATE_READY gives false.
	 */
	private boolean checkSimReadyTelephonyFlag(int phoneId) {
		boolean retVal = true;
		try {

			Class<?> classTeleManager = TelephonyManager.class;
			Method methodGetDefault = classTeleManager.getMethod("getDefault", int.class);
			Object teleManager = methodGetDefault.invoke(null, phoneId);
			Method methodGetSimState = classTeleManager.getMethod("getSimState");
			Integer simState = (Integer) methodGetSimState.invoke(teleManager);
			retVal = simState.intValue() == TelephonyManager.SIM_STATE_READY;
		} catch (Exception e) {

		}

		return retVal;
	}
	
	/**
	 * Returns SmsManager.getDefault(phoneId) via reflection, or null when the overload is missing
	 * or throws, letting getDefaultSmsManager fall back.
	 */
	private SmsManager checkSpSmsManager(int phoneId) {
		SmsManager retVal = null;
		try {
			Class<?> classSmsManager = SmsManager.class;
			Method methodGetDefault = classSmsManager.getMethod("getDefault", int.class);
			Object smsManager = methodGetDefault.invoke(null, phoneId);
			retVal = (SmsManager)smsManager;
		} catch (Exception e) {

		}

		return retVal;
	}
}
