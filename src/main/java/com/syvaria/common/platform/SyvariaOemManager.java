/*
 * Supplies IPlatformManager answers for a device that always reports itself as multi-SIM and
 * treats SIM ids and phone ids as the same number. SIM presence and count come from the active SIM
 * list of SimManager, and SIM readiness comes from a per-phone TelephonyManager reached through
 * reflection. Calls go out as system intents and SMS through SmsUtil. Failures in these lookups
 * are caught and turned into fixed fallback values instead of being thrown.
 */
package com.syvaria.common.platform;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.sim.Sim;
import android.sim.SimManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;

import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.foundation.asr.IflytekAsr;
import com.syvaria.contact.biz.util.SimCardApi;
import com.syvaria.home.BuildInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SyvariaOemManager implements IPlatformManager {

    private static final String TAG = "SyvariaOemManager";

    @Override
    public boolean isMSim() {
        return true;
    }

    @Override
    public Uri getIccUri(Context context, int simId){
        String uriStr = String.format("content://%s/adn", simId == -1 ? "icc" : "icc" + simId);
        return Uri.parse(uriStr);
    }

    @Override
    public String getSimIDKey() {
        return "phone_id";
    }

    @Override
    public String getSmsSimIdFieldName() {
        return "phone_id";
    }

    @Override
    public String getCallSimIdFieldName() {
        return "phoneid";
    }

    @Override
    public int getInsertedSimCount(Context context) {
        return SyvariaOemManager.getInnerPhoneCount(context);
    }

    @Override
    public int getSimIdByPhoneId(Context context, int phoneId) {
        // Identity mapping, and getPhoneIdBySimId is its inverse, so the two ids can be used
        // interchangeably.
        return phoneId;
    }

    @Override
    public int getPhoneIdBySimId(Context context, int simId) {
        return simId;
    }

    @Override
    public boolean isPhoneExist(Context context, int phoneId) {
        // True only when some active SIM reports this phone id. A null list or any exception gives
        // false.
        boolean ret = false;
        try {
            SimManager simManager = (SimManager) SimManager.get(context);
            Sim[] activeSims = simManager.getActiveSims();
            if (activeSims != null) {
                for (int i = 0; i < activeSims.length; i++) {
                    if (activeSims[i].getPhoneId() == phoneId) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean isSimReady(Context context, int phoneId) {
        boolean ret = true;
        // if the state cannot be read, the SIM is treated as ready
        try {
            Class<?> telephonyManagerClass = TelephonyManager.class;
            Method getDefaultMethod = telephonyManagerClass.getMethod("getDefault", int.class);
            // Calls the static getDefault(int) and the instance getSimState through reflection. A
            // null state throws NullPointerException on unboxing, which is caught and leaves the
            // result true. Any readable state other than SIM_STATE_READY, for example
            // SIM_STATE_ABSENT, gives false.
            Object telephoneObject = getDefaultMethod.invoke(null, phoneId);
            Method getSimStateMethod = telephonyManagerClass.getMethod("getSimState");
            Integer state = (Integer) getSimStateMethod.invoke(telephoneObject);
            if (state.intValue() != TelephonyManager.SIM_STATE_READY) {
                ret = false;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private static int getInnerPhoneCount(Context context) {
        // Starts at 1, so a SimManager that cannot be loaded or that throws still reports one SIM.
        // Errors are caught as well, such as NoClassDefFoundError when the android.sim classes are
        // absent at run time. A null active list gives 0.
        int count = 1;
        try {
            SimManager simManager = (SimManager) SimManager.get(context);
            Sim[] activeSims = simManager.getActiveSims();
            count = activeSims == null ? 0 : activeSims.length;
        } catch (Exception e) {
        } catch (Error e) {
        }
        return count;
    }

    @Override
    public boolean call(Context context, String number, int simId) {
        try {
            Log.d(TAG, "sysMakeCallTo phoneNumber=" + number);
            // An emergency number either goes straight to CALL_EMERGENCY on the chosen SIM or,
            // when BuildInfo.ENABLE_EMERGENCY_CALL is off, only opens the phone app's emergency
            // dialer with the number filled in.
            boolean isEmergency = PhoneUtil.isEmergencyCall(number);
            Intent intent;
            if (isEmergency) {
                if(BuildInfo.ENABLE_EMERGENCY_CALL) {
                    // Uri.encode escapes characters such as #, which would otherwise end the tel:
                    // URI early.
                    intent = new Intent(
                            "android.intent.action.CALL_EMERGENCY",
                            Uri.parse(String.format("tel:%s", Uri.encode(number))));
                    if (isMSim() && simId >= 0){
                        intent = transformIntentForMultiCall(intent, simId);
                    }
                } else {
                    intent = new Intent(
                            "android.intent.action.DIAL",
                            Uri.parse(String.format("tel:%s", Uri.encode(number))));
                    intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");
                }
            } else {
                intent = new Intent("android.intent.action.CALL",
                        Uri.parse(String.format("tel:%s", Uri.encode(number))));
                if (isMSim() && simId >= 0){
                    intent = transformIntentForMultiCall(intent, simId);
                }
            }
            // Any exception from building or starting the intent, such as no activity to handle
            // it, is logged and reported as false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "sysMakeCallTo Error=" + e);
            try {
                return false;
            } catch (Exception e1) {
            }
        }
        return false;
    }

    @Override
    public boolean sendSms(Context context, String text, String destNumber, PendingIntent piSent, PendingIntent piDelivery, int simId) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no phone radio cannot send SMS, so the send is refused before any manager
        // is fetched.
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        SmsManager smsManager;
        if (isMSim() && simId >= 0){
            // isMSim always returns true here, so only the sign of simId decides between the
            // per-SIM manager and the default one.
            smsManager = SimCardApi.getSmsManager(simId);
        } else {
            smsManager = SmsManager.getDefault();
        }

        // divideMessage splits text that is too long for one SMS into parts. A null or empty
        // result leaves nothing to send.
        ArrayList<String> textList = smsManager.divideMessage(text);
        if (textList == null || textList.isEmpty()) {
            return false;
        }

        // Non-GSM phones, such as CDMA, try the reflective send before the standard one. GSM
        // phones try the standard SmsManager first. The first attempt that reports success ends
        // the method.
        if (phoneType != TelephonyManager.PHONE_TYPE_GSM) {
            if (SmsUtil._trySendSmsByReflect(context, textList, destNumber, phoneType, piSent, piDelivery)) {
                return true;
            }
            if (SmsUtil._trySendSmsByStd(context, smsManager, textList, destNumber, phoneType, piSent, piDelivery)) {
                return true;
            }
        } else {
            if (SmsUtil._trySendSmsByStd(context, smsManager, textList, destNumber, phoneType, piSent, piDelivery)) {
                return true;
            }
            if (SmsUtil._trySendSmsByReflect(context, textList, destNumber, phoneType, piSent, piDelivery)) {
                return true;
            }
        }

        // Reached only when both attempts failed. Cancelling the caller's PendingIntents means
        // they can no longer fire.
        if (piSent != null) {
            piSent.cancel();
        }
        if (piDelivery != null) {
            piDelivery.cancel();
        }
        return false;
    }

    public Intent transformIntentForMultiCall(Intent intent, int callPhoneId) {
        // Adds the phone id as the "subscription" extra only when the id is non-negative. The same
        // intent object is changed in place and returned.
        if (isMSim() && callPhoneId >= 0) {
            intent.putExtra("subscription", callPhoneId);
        }
        return intent;
    }

    @Override
    public boolean handleSpecialCharSequence(Context context, String number, EditText editText) {
        return SyvariaSpecialCharSequenceMgr.handleChars(context, number, editText);
    }

    @Override
    public IAsr createAsr(Context context) {
        // A new IflytekAsr is built on every call, and nothing is cached here.
        return (new IflytekAsr(context));
    }
}
