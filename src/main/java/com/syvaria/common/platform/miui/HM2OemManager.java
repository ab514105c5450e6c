/*
 * Adapts the platform-manager interface to a dual-slot device: fixed key and column names are
 * returned as constants, SIM slot questions are answered by calling vendor telephony classes
 * through reflection, calls are placed with intents tagged by slot, and SMS goes through a chain
 * of sending strategies. No mutable state is kept, so methods can be called in any order. When a
 * reflective lookup fails, each method falls back to its own default rather than throwing.
 */
package com.syvaria.common.platform.miui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;

import com.android.internal.telephony.ITelephony;
import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.foundation.asr.IflytekAsr;
import com.syvaria.common.platform.IPlatformManager;
import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.common.platform.SmsUtil;
import com.syvaria.home.BuildInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class HM2OemManager implements IPlatformManager
{

	private static final String TAG = "HM2OemManager";

	/**
	 * Slots 0 and 1 are the only indexes scanned by the slot-probing loops below.
	 */
	private static final int MAX_SIM_COUNT = 2;
	/**
	 * Intent extra naming the slot to dial from; it is attached only when a concrete slot is
	 * requested.
	 */
	private static final String EXTRA_SLOT_ID = "com.android.phone.extra.slot";

	/**
	 * Always true, so callers take their multi-SIM paths on this device.
	 */
	@Override
	public boolean isMSim()
	{
		return true;
	}

	@Override
	public Uri getIccUri(Context context, int phoneId)
	{
		// -1: use the first slot with an inserted SIM
		if (phoneId == -1) {
			for (int i = 0; i < MAX_SIM_COUNT; ++i) {
				if (isSimInsert(context, i)) {
					phoneId = i;
					break;
				}
			}
		}

		String adnUriStr = String.format("content://icc/%s", phoneId < 0 ? "adn" : "adn" + (phoneId + 1));
		return Uri.parse(adnUriStr);
	}

	/**
	 * These three names are spelled differently ("simId", "sim_id", "simid"), so callers must use
	 * the one returned by the matching method.
	 */
	@Override
	public String getSimIDKey()
	{
		return "simId";
	}

	@Override
	public String getSmsSimIdFieldName()
	{
		return "sim_id";
	}

	@Override
	public String getCallSimIdFieldName()
	{
		return "simid";
	}

	@Override
	public int getInsertedSimCount(Context context)
	{
		int simCount = 0;

		for (int i = 0; i < MAX_SIM_COUNT; ++i) {
			if (isSimInsert(context, i)) {
				simCount++;
			}
		}

		return simCount;
	}

	@Override
	public int getSimIdByPhoneId(Context context, int phoneId)
	{
		int simId = phoneId;

		try {
			Class<?> c = Class.forName("miui.msim.telephony.MiuiSimManager");

			Method getInstance = c.getMethod("getInstance", new Class[]{Context.class});
			Object simTelm = getInstance.invoke(null, context);

			Class<?> d = Class.forName("miui.msim.telephony.IMiuiSimManager");
			Method getSimIdBySlotId = d.getMethod("getSimIdBySlotId", new Class[]{int.class});

			// The boxed result is read through toString() and parsed, so any numeric return type
			// works. If anything fails, phoneId is returned unchanged as an identity mapping.
			simId = Integer.valueOf(getSimIdBySlotId.invoke(simTelm, phoneId).toString()).intValue();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return simId;
	}

	@Override
	public int getPhoneIdBySimId(Context context, int simId)
	{
		int slotId = simId;

		try {
			Class<?> c = Class.forName("miui.msim.telephony.MiuiSimManager");

			Method getInstance = c.getMethod("getInstance", new Class[]{Context.class});
			Object simTelm = getInstance.invoke(null, context);

			Class<?> d = Class.forName("miui.msim.telephony.IMiuiSimManager");
			Method getSlotIdBySimId = d.getMethod("getSlotIdBySimId", new Class[]{int.class});

			// Mirrors getSimIdByPhoneId: on any failure the sim id itself is returned as the slot.
			slotId = Integer.valueOf(getSlotIdBySimId.invoke(simTelm, simId).toString()).intValue();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return slotId;
	}

	@Override
	public boolean isPhoneExist(Context context, int phoneId)
	{
		return isSimInsert(context, phoneId);
	}

	private boolean isSimInsert(Context context, int phoneId)
	{
		boolean isSimInserted;


		try {
			// isSimInsert is looked up on the runtime class of the telephony binder object, and
			// any exception from the lookup or the call counts as no SIM.
			ITelephony iTelephony = PhoneUtil.getITelephony(context);
			Class<?> c = iTelephony.getClass();

			Method isSimInsertMethod = c.getMethod("isSimInsert", new Class[]{int.class});
			isSimInserted = ((Boolean) isSimInsertMethod.invoke(iTelephony, phoneId)).booleanValue();

		} catch (Exception e) {
			isSimInserted = false;
		}

		return isSimInserted;
	}

	@Override
	public boolean isSimReady(Context context, int phoneId)
	{
		boolean isReady;


		try {
			Class<?> c = Class.forName("miui.msim.util.SimCardUtils");

			Method isSimStateReadyMethod = c.getMethod("isSimStateReady", new Class[]{int.class});
			isReady = ((Boolean) isSimStateReadyMethod.invoke(null, phoneId)).booleanValue();

		} catch (Exception e) {
			// Unlike isSimInsert, a failed lookup here reports the SIM as ready.
			isReady = true;
		}

		return isReady;
	}

	@Override
	public boolean call(Context context, String phoneNumber, int phoneId)
	{
		try {
			Intent intent;

			Log.d(TAG, "call phoneNumber=" + phoneNumber);

			// With the emergency build flag set, every number uses the privileged call action.
			// Otherwise an emergency number only opens the emergency dialer with the number filled
			// in, and any other number is called directly.
			if (BuildInfo.ENABLE_EMERGENCY_CALL) {

				intent = new Intent("android.intent.action.CALL_PRIVILEGED",
						Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));

			} else if (PhoneUtil.isEmergencyCall(phoneNumber)) {

				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber, null))));
				intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");

			} else {

				intent = new Intent(Intent.ACTION_CALL,
						Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
			}

			if (phoneId != -1) {
				intent.putExtra(EXTRA_SLOT_ID, phoneId);
			}

			context.startActivity(intent);
			return true;

		} catch (Exception e) {
			// A failure to start the activity is logged and reported as false instead of being
			// thrown.
			Log.d(TAG, "call Error=" + e);
			return false;
		}
	}

	@Override
	public boolean sendSms(Context context, String body, String to, PendingIntent sentPI, PendingIntent deliveryPI, int phoneId)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context
				.TELEPHONY_SERVICE);

		// Without a phone radio the method returns before splitting the message or touching the
		// pending intents.
		int phoneType = tm.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			//无手机设备

			return false;
		}

		SmsManager smsManager = SmsManager.getDefault();
		// The body is split into carrier-sized parts, and an empty split means there is nothing to
		// send.
		ArrayList<String> splitBodyList = smsManager.divideMessage(body);
		if (splitBodyList == null || splitBodyList.isEmpty()) {
			//无内容

			return false;
		}

		boolean success = false;

		// An explicit slot uses only the reflective multipart method, with each pending intent
		// repeated once per part. Without a slot, GSM tries the standard path first, then
		// reflection. Other phone types try reflection first and the standard path last.
		if (phoneId != -1) {
			//指定sim id

			success = sendMultipartTextMessageOnHm(context, to, null, splitBodyList,
					phoneId, SmsUtil._wrapPendingIntentArrayList(sentPI, splitBodyList.size()),
					SmsUtil._wrapPendingIntentArrayList(deliveryPI, splitBodyList.size()));

		} else if (phoneType == TelephonyManager.PHONE_TYPE_GSM &&
				SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType,
						sentPI, deliveryPI)) {
			//GSM设备

			success = true;

		} else if (SmsUtil._trySendSmsByReflect(context, splitBodyList, to, phoneType, sentPI, deliveryPI)) {
			//默认发送方式

			success = true;

		} else if (phoneType != TelephonyManager.PHONE_TYPE_GSM &&
				SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType,
						sentPI, deliveryPI)) {
			//最后尝试

			success = true;

		} else {

			// Both pending intents are cancelled only when every strategy has failed, so they can
			// no longer be sent.
			if (sentPI != null) {
				sentPI.cancel();
			}

			if (deliveryPI != null) {
				deliveryPI.cancel();
			}
		}


		return success;
	}


	private boolean sendMultipartTextMessageOnHm(Context context, String destinationAddress, String scAddress,
	                                             ArrayList<String> parts, int phoneId,
	                                             ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents)
	{

		boolean success = true;

		try {
			Class<?> c = Class.forName("android.telephony.gemini.GeminiSmsManager");

			Method sendMultipartTextMessageGemini = c.getMethod("sendMultipartTextMessageGemini",
					new Class[]{String.class, String.class, ArrayList.class, int.class, ArrayList.class, ArrayList.class});

			// Success means only that the reflective invoke did not throw. The service-center
			// address is passed as null.
			sendMultipartTextMessageGemini.invoke(null, destinationAddress, scAddress, parts,
					phoneId, sentIntents, deliveryIntents);

		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}


	@Override
	public boolean handleSpecialCharSequence(Context context, String input, EditText textField)
	{
		return HM2SpecialCharSequenceMgr.handleChars(context, input, textField);
	}

	@Override
	public IAsr createAsr(Context context)
	{
		// Each call builds a new recognizer instance.
		return new IflytekAsr(context);
	}
}
