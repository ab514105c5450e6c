/*
 * Telephony backend that answers SIM and multi-SIM questions, places calls and sends SMS for the
 * platform abstraction. Multi-SIM and per-slot details come from APIs reached by reflection:
 * TelephonyManager.isMultiSim and getDefault(int), android.sim.SimManager, and
 * SmsManager.getDefault(int). Each reflective helper catches failures and returns a fallback value
 * instead of throwing. isMSim caches its answer, and call relies on isMSim and isPhoneExist to
 * pick a slot when none is given.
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

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class GeneralOemManager implements IPlatformManager {
	private static final String TAG = "GeneralOemManager";

	private Context mContext;

	public GeneralOemManager(Context context) {
		mContext = context;
	}

	/**
	 * Boxed so that null can mean not yet probed; once isMSim sets it, the reflective probe is not
	 * repeated for this instance.
	 */
	private Boolean mIsMsim = null;
	private boolean checkIsMsim() {
		return checkMultSimTelephonyFlag();
	}
	
	private boolean checkSimReady(int phoneId) {
		boolean flag = checkSimReadyTelephonyFlag(phoneId);

		return flag;
	}

	@Override
	public boolean isMSim() {
		if (mIsMsim != null) {
			return mIsMsim;
		}
		
		mIsMsim = checkIsMsim();
		return mIsMsim;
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
		// checkActiveSimInSimManager returns -1 when any SimManager reflection step fails, and
		// that is reported as one SIM; a real count of 0 passes through as 0.
		int retVal = this.checkActiveSimInSimManager();
		if(retVal < 0)
		{
			retVal = 1;
		}
		return retVal;
	}
	
	@Override
	public boolean isPhoneExist(Context context, int phoneId) {
		// Any negative phoneId counts as existing without consulting SimManager; a non-negative id
		// must match the phone id of an active Sim, and is false when SimManager is unavailable.
		return checkActiveSimInSimManager(phoneId) || phoneId < 0;
	}

	@Override
	public boolean isSimReady(Context context, int phoneId) {
		boolean ret = false;
		// -1 means no specific slot and reads the default TelephonyManager state; any other id,
		// including other negatives, goes through the reflective per-slot check, which reports
		// ready if the reflection fails.
		if (phoneId != -1) {
			ret = this.checkSimReady(phoneId);
		} else {
			try {
				TelephonyManager tele = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int simStatus = tele.getSimState();
				Log.d(TAG, "simStatus=" + simStatus);
				// Only SIM_STATE_READY gives true; the listed states fall through to default, and
				// an exception leaves ret at its initial false.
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
			// With BuildInfo.ENABLE_EMERGENCY_CALL every number uses CALL_PRIVILEGED; otherwise
			// numbers PhoneUtil flags as emergency open EmergencyDialer via ACTION_DIAL, and all
			// others use ACTION_CALL.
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
			// With no slot given on a multi-SIM device, the first of slots 0 and 1 that
			// isPhoneExist accepts is used; for example, only slot 1 active gives phoneId 1. If
			// neither is found, phoneId stays -1 and no phone_id extra is added.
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
			
			// Any exception while building or starting the intent, such as a missing handler or
			// permission, is logged and reported as false.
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

		// Without a radio the method returns false before the pending intents are touched.
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		// Uses the per-slot SmsManager when the getDefault(int) overload works, else the default
		// one; a null or empty part list returns false without sending.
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
			// Both send paths failed, so the caller's pending intents are cancelled before false
			// is returned.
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
		// No sequences are handled here; false reports that nothing was consumed.
		return false;
	}
	
	@Override
	public IAsr createAsr(Context context) {
		return new IflytekAsr(context);
	}

	private SmsManager getDefaultSmsManager(int spId) {
		SmsManager spSmsManager = checkSpSmsManager(spId);
		return spSmsManager != null ? spSmsManager : SmsManager.getDefault();
	}

	private boolean checkMultSimTelephonyFlag() {
		TelephonyManager teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		boolean multSim = false;
		try {
			// isMultiSim is looked up by name; if it is missing or throws, the trace is printed
			// and false is returned, which isMSim then caches.
			Method method = TelephonyManager.class.getDeclaredMethod("isMultiSim");
			multSim = (Boolean)method.invoke(teleManager);
		} catch (Exception e) {	
			e.printStackTrace();
		}
		
		return multSim;
	}
	
	private int checkActiveSimInSimManager() {
		// Returns the length of SimManager.get(context).getActiveSims(), or -1 if any reflective
		// step fails.
		int retVal = -1;
		try {
			Class<?> classSimManager = Class.forName("android.sim.SimManager");
			
			Method methodGetActiveSims = 
				classSimManager.getDeclaredMethod("getActiveSims");		
			Method methodGetSimManager = 
				classSimManager.getDeclaredMethod("get", Context.class);
			
			Object simManager = 
				methodGetSimManager.invoke(null, mContext);
			Object activeSims = 
				methodGetActiveSims.invoke(simManager);
			return Array.getLength(activeSims);
			
		} catch (Exception e) {	

		}
		return retVal;
		
	}
	
	/**
	 * Same SimManager lookup as above, then scans the active Sims for one whose getPhoneId equals
	 * phoneId; the first match ends the loop, and any failure yields false.
	 */
	private boolean checkActiveSimInSimManager(int phoneId) {
		boolean retVal = false;
		try {
			Class<?> classSimManager = Class.forName("android.sim.SimManager");
			
			Method methodGetActiveSims = 
				classSimManager.getDeclaredMethod("getActiveSims");		
			Method methodGetSimManager = 
				classSimManager.getDeclaredMethod("get", Context.class);
			
			Object simManager = 
				methodGetSimManager.invoke(null, mContext);
			Object activeSims = 
				methodGetActiveSims.invoke(simManager);
			Class<?> classSim = Class.forName("android.sim.Sim");
			Method methodGetPhoneId = classSim.getDeclaredMethod("getPhoneId");

			int length = Array.getLength(activeSims);
			for (int i=0; i<length; ++i) {
				Object sim = Array.get(activeSims , i);
				Integer simPhoneId = (Integer)methodGetPhoneId.invoke(sim);
				if (simPhoneId.intValue() == phoneId) {
					retVal = true;
					break;
				}
			}
			
		} catch (Exception e) {	

		}
		return retVal;
		
	}
	
	private int checkPhoneCountTelephonyFlag() {
		TelephonyManager teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneCount = -1;
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getPhoneCount");
			phoneCount = (Integer)method.invoke(teleManager);
		} catch (Exception e) {	

		}

		return phoneCount;
	}
	
	/**
	 * Reads TelephonyManager.getDefault(phoneId).getSimState(). retVal starts true, so a failed
	 * reflective call treats the slot as ready, while a reached state other than SIM_STATE_READY
	 * gives false.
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
	 * Calls SmsManager.getDefault(phoneId) reflectively, returning null when that overload is
	 * missing or fails so getDefaultSmsManager falls back to SmsManager.getDefault().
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
