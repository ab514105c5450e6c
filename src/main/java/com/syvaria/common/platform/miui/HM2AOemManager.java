/*
 * Implements the platform manager for a dual-SIM device, reaching vendor telephony classes in the
 * miui.msim packages by reflection to detect inserted SIMs, map slot indexes to SIM ids and back,
 * check readiness and send SMS on a chosen slot. Calls start an activity whose intent carries the
 * slot under the "subscription" extra. SMS sending uses the vendor multipart API when a slot is
 * given and otherwise falls back through SmsUtil's standard and reflective paths, in an order set
 * by the phone type, cancelling the caller's PendingIntents if all of them fail. Reflection
 * failures are caught, and each such method returns a default value instead of throwing.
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

import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.foundation.asr.IflytekAsr;
import com.syvaria.common.platform.IPlatformManager;
import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.common.platform.SmsUtil;
import com.syvaria.home.BuildInfo;
import com.syvaria.library.log.JLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class HM2AOemManager implements IPlatformManager {
    private static final String TAG = "HM2AOemManager";
    /**
     * Same key string that getSimIDKey returns.
     */
    private static final String EXTRA_SLOT_ID = "subscription";
    /**
     * Only slots 0 and 1 are ever probed.
     */
    private static final int MAX_SIM_COUNT = 2;
    private static final JLogger logger = JLogger.getLogger(HM2AOemManager.TAG);
    @Override
    public boolean isMSim() {
        return true;
    }

	@Override
	public Uri getIccUri(Context context, int phoneId) {
		int simId = -1;
		int pid = phoneId;
		if(phoneId == -1){
			for(int sim = 0; sim < MAX_SIM_COUNT; sim++){
				if(isSimInsert(sim)){
					pid = sim;
					simId = getSimIdByPhoneId(context, sim);
					break;
				}
			}
		}
		logger.debug("getIccUri pid="+pid +" simId="+simId);
		String uriString = String.format("content://icc/%s", pid <= 0 ? "adn" : "adn" + (pid+1));
		return Uri.parse(uriString);
	}

    @Override
    public String getSimIDKey() {
        return "subscription";
    }

    @Override
    public String getSmsSimIdFieldName() {
        return "sim_id";
    }

    @Override
    public String getCallSimIdFieldName() {
        return "simid";
    }

    /**
     * Counts slots 0 and 1 for which isSimInsert is true, giving 0 to 2; a slot whose check throws
     * counts as empty.
     */
    @Override
    public int getInsertedSimCount(Context context) {
        int c = 0;
        for (int i = 0; i < MAX_SIM_COUNT; i++) {
            if (isSimInsert(i)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Asks the vendor singleton's getSimIdBySlotId for the SIM id and parses its toString as an
     * int. On any failure the slot index passed in is returned unchanged.
     */
    @Override
    public int getSimIdByPhoneId(Context context, int phoneId) {
        try {
            Class<?> c = Class.forName("miui.msim.telephony.MiuiSimManager");
            Method newInstanceMethod = c.getMethod("getInstance", Context.class);
            Object instance = newInstanceMethod.invoke(null, context);

            Class<?> ic = Class.forName("miui.msim.telephony.IMiuiSimManager");
            Method method = ic.getMethod("getSimIdBySlotId", int.class);
            phoneId = Integer.valueOf(method.invoke(instance, new Object[]{phoneId}).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneId;
    }

    /**
     * Inverse of getSimIdByPhoneId through getSlotIdBySimId; on failure the SIM id passed in is
     * returned as the slot.
     */
    @Override
    public int getPhoneIdBySimId(Context context, int simId) {
        try {
            Class<?> c = Class.forName("miui.msim.telephony.MiuiSimManager");
            Method newInstanceMethod = c.getMethod("getInstance", Context.class);
            Object instance = newInstanceMethod.invoke(null, context);

            Class<?> ic = Class.forName("miui.msim.telephony.IMiuiSimManager");
            Method method = ic.getMethod("getSlotIdBySimId", int.class);
            simId = Integer.valueOf(method.invoke(instance, new Object[]{simId}).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simId;
    }

    @Override
    public boolean isPhoneExist(Context context, int phoneId) {
        return isSimInsert(phoneId);
    }

    /**
     * Returns false when the vendor class or method is absent or the call throws.
     */
    private static boolean isSimInsert(int phoneId) {
        boolean booleanValue = false;
        try {
            Class<?> c = Class.forName("miui.msim.util.SimCardUtils");
            Method isSimInsertMethod = c.getMethod("isSimInserted", int.class);
            booleanValue = ((Boolean) isSimInsertMethod.invoke(null, phoneId)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return booleanValue;
    }

    /**
     * Defaults to true when the vendor call fails, unlike isSimInsert, which defaults to false.
     */
    @Override
    public boolean isSimReady(Context context, int phoneId) {
        boolean result = true;
        try {
            Class<?> c = Class.forName("miui.msim.util.SimCardUtils");
            Method isSimStateReadyMethod = c.getMethod("isSimStateReady", int.class);
            result = ((Boolean) isSimStateReadyMethod.invoke(null, phoneId)).booleanValue();
        } catch (Exception e) {
        }
        return result;
    }

	/**
	 * When ENABLE_EMERGENCY_CALL is set, every number goes through CALL_PRIVILEGED. Otherwise
	 * numbers that PhoneUtil flags as emergency open the dial screen in com.android.phone's
	 * EmergencyDialer, and all other numbers use ACTION_CALL. Returns true once startActivity
	 * returns, and false if anything throws.
	 */
	@Override
    public boolean call(Context context, String phoneNumber, int phoneId) {
        try {
            boolean result = true;
            Log.d(TAG, "call phoneNumber=" + phoneNumber);

            Intent intent = null;

            if (BuildInfo.ENABLE_EMERGENCY_CALL) {
                intent = new Intent("android.intent.action.CALL_PRIVILEGED", 
                        Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
            } else {
                if (PhoneUtil.isEmergencyCall(phoneNumber)) {
                    // emergency call
                    intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber, null))));
                    intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");
                } else {
                    // normal call
                    intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
                }
            }
            // With -1 no slot extra is added to the intent.
            if (phoneId != -1) {
                intent.putExtra(EXTRA_SLOT_ID, phoneId);
            }
            context.startActivity(intent);
            return result;
        } catch (Exception t) {
            Log.d(TAG, "call Error=" + t);
        }
        return false;
    }

    /**
     * The early returns for a device with no phone radio or a body that divides into no parts give
     * false without cancelling the PendingIntents.
     */
    @Override
    public boolean sendSms(Context context, String body, String to,
            PendingIntent pendingIntentSent, PendingIntent pendingIntentDelivery, int phoneId) {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return result;
        }
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> splitBodyList = smsManager.divideMessage(body);
        if (splitBodyList == null || splitBodyList.isEmpty()) {
            return result;
        }
        // With a slot, only the vendor API is tried; its failure returns false with no fallback
        // and no cancellation.
        if (phoneId != -1) {
            result = sendMultipartTextMessageOnHm2A(context, to, null, splitBodyList, phoneId, 
                    SmsUtil._wrapPendingIntentArrayList(pendingIntentSent,
                    splitBodyList.size()), SmsUtil._wrapPendingIntentArrayList(
                            pendingIntentDelivery, splitBodyList.size()));
        } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM
                && SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType,
                pendingIntentSent, pendingIntentDelivery)) {
            result = true;
        } else if (SmsUtil._trySendSmsByReflect(context, splitBodyList, to, phoneType,
                pendingIntentSent, pendingIntentDelivery)) {
            result = true;
        } else if (phoneType != TelephonyManager.PHONE_TYPE_GSM
                && SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType,
                pendingIntentSent, pendingIntentDelivery)) {
            result = true;
        } else {
            // Reached only when every path has failed; cancels both intents so they can no longer
            // be sent.
            if (pendingIntentSent != null) {
                pendingIntentSent.cancel();
            }
            if (pendingIntentDelivery != null) {
                pendingIntentDelivery.cancel();
            }
        }
        return result;
    }

    /**
     * The vendor method takes the slot between the parts and the intent lists; scAddress is null
     * from sendSms.
     */
    private boolean sendMultipartTextMessageOnHm2A(Context context, String destinationAddress,
            String scAddress, ArrayList<String> parts, int slotId, 
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        boolean result = false;
        try {
            Class<?> smsMgrClass = Class.forName("miui.msim.telephony.MiuiSmsManager");
            Method getInstanceMethod = smsMgrClass.getMethod("getInstance", Context.class);
            Object smsManager = getInstanceMethod.invoke(null, context);

            Class<?> iSmsMgrClass = Class.forName("miui.msim.telephony.IMiuiSmsManager");
            Method sendTextMsgMethod = iSmsMgrClass.getMethod("sendMultipartTextMessage", 
                    String.class, String.class, ArrayList.class, int.class, ArrayList.class, ArrayList.class);
            sendTextMsgMethod.invoke(smsManager, destinationAddress, scAddress, parts, slotId, sentIntents,
                            deliveryIntents);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
   }

    @Override
    public boolean handleSpecialCharSequence(Context context, String input, EditText textField) {
        // Delegates the input check and any changes to textField to HM2ASpecialCharSequenceMgr.
        return HM2ASpecialCharSequenceMgr.handleChars(context, input, textField);
    }

    @Override
    public IAsr createAsr(Context context) {
        // Speech recognition on this platform uses IflytekAsr, with a new instance on each call.
        return new IflytekAsr(context);
    }
}
