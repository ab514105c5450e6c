/*
 * Adapts the platform interface to a dual-slot MIUI device by reaching hidden telephony APIs
 * through reflection, and falls back to plain defaults whenever a lookup throws. Slot presence
 * comes from a per-slot TelephonyManager obtained through a hidden getDefault(int) and its
 * hasIccCard, and that one check drives SIM counting, phone existence and the slot chosen for the
 * ICC contacts URI. Slot and SIM ids are mapped through MIUI's SimInfoManager, which returns the
 * input unchanged on failure. Calls go out as tel: intents with an optional "slot_id" extra, and
 * SMS goes through a slot-bound SmsManager followed by an ordered chain of standard and reflective
 * send attempts.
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

public class HM2XOemManager implements IPlatformManager {
    
    private static final JLogger logger = JLogger
            .getLogger("HM2XOemManager");
    private static final String TAG = "HM2XOemManager";
    /**
     * Serves both as the ICC URI query parameter name and as the key returned by getSimIDKey.
     */
    private static final String EXTRA_SLOT_ID = "slot_id";
    /**
     * Bounds every slot scan to slots 0 and 1.
     */
    private static final int MAX_SIM_COUNT = 2;

    @Override
    public boolean isMSim() {
        return true;
    }

    @Override
    public Uri getIccUri(Context context, int phoneId) {
        int pid = phoneId;
        int simId = -1;
        if (phoneId == -1) {
            for (int i = 0; i < MAX_SIM_COUNT; i++) {
                if (isSimInsert(i)) {
                    pid = i;
                    // The SIM id is only resolved here so it can appear in the debug log below.
                    simId = getSimIdByPhoneId(context, i);
                    break;
                }
            }
        }
        logger.debug("getIccUri pid=" + pid + " simId=" + simId);
        Uri uri = Uri.parse("content://icc/adn").buildUpon()
                .appendQueryParameter(EXTRA_SLOT_ID, String.valueOf(pid))
                .build();
        return uri;
    }

    @Override
    public String getSimIDKey() {
        return EXTRA_SLOT_ID;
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
     * Returns 0, 1 or 2 by probing each slot with the same check isPhoneExist uses.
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
     * Calls the static getSimIdBySlotId(Context, long), where reflection widens the boxed int
     * argument to long, and parses the result from its string form. Any exception, such as the
     * class being absent, returns phoneId unchanged, so callers get an identity mapping.
     */
    @Override
    public int getSimIdByPhoneId(Context context, int phoneId) {
        try {
            Class<?> c = Class.forName("miui.telephony.SimInfoManager");
            Method method = c.getMethod("getSimIdBySlotId", Context.class, long.class);
            Object value = method.invoke(null, context, phoneId);
            return Integer.valueOf(value.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneId;
    }

    @Override
    public int getPhoneIdBySimId(Context context, int simId) {
        try {
            Class<?> c = Class.forName("miui.telephony.SimInfoManager");
            // getDeclaredMethod only finds a method declared on SimInfoManager itself, not an
            // inherited one.
            Method method = c.getDeclaredMethod("getSlotIdBySimInfoId", Context.class, long.class);
            Object obj = method.invoke(null, context, simId);
            // simId is overwritten only when the whole lookup succeeds, so on failure the input id
            // comes back unchanged.
            simId = Integer.valueOf(obj.toString());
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
     * Any exception, including the hidden getDefault(int) accessor being absent, leaves the result
     * false, so the slot counts as empty for counting, existence checks and URI slot choice.
     */
    private static boolean isSimInsert(int phoneId) {
        boolean isSimInsert = false;
        try {
            Class<?> c = TelephonyManager.class;
            Method gdMethod = c.getDeclaredMethod("getDefault", int.class);
            Object telMg = gdMethod.invoke(null, phoneId);
            Method hasIccCardMethod = c.getDeclaredMethod("hasIccCard");
            isSimInsert = (Boolean) hasIccCardMethod.invoke(telMg);           
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSimInsert;
    }

    /**
     * Reads the state from the same per-slot TelephonyManager as isSimInsert, but a failed lookup
     * reports the SIM as ready instead of absent.
     */
    @Override
    public boolean isSimReady(Context context, int phoneId) {
        try {
            Class<?> c = TelephonyManager.class;
            Method gdMethod = c.getDeclaredMethod("getDefault", int.class);
            Object telMg = gdMethod.invoke(null, phoneId);
            Method getSimStateMethod = c.getDeclaredMethod("getSimState");
            return (((Integer) getSimStateMethod.invoke(telMg)) == TelephonyManager.SIM_STATE_READY);
        } catch (Exception ex) {
            return true;
        }
    }

    @Override
    public boolean call(Context context, String phoneNumber, int phoneId) {
        try {
            Log.d(TAG, "call phoneNumber=" + phoneNumber);
            Intent intent;
            // When the build flag is on, every number, emergency or not, goes out as
            // ACTION_CALL_PRIVILEGED. Otherwise emergency numbers open the system EmergencyDialer
            // prefilled through ACTION_DIAL, and all other numbers use ACTION_CALL.
            if (BuildInfo.ENABLE_EMERGENCY_CALL) {
                intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
            } else if (PhoneUtil.isEmergencyCall(phoneNumber)) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s",
                        Uri.encode(phoneNumber, null))));
                intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");
            } else {
                intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
            }
            // -1 means no slot was chosen, so no slot extra is added.
            if (phoneId != -1) {
                intent.putExtra("slot_id", phoneId);
            }
            // Any exception from building or starting the intent is logged and turned into a false
            // return.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "call Error=" + e);
        }
        return false;
    }

    @Override
    public boolean sendSms(Context context, String body, String to, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int phoneId) {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Returning here, or on an empty split below, leaves the pending intents uncancelled; only
        // the fall-through at the end cancels them.
        int phoneType = telManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        
        // The slot-bound manager both splits the body and is handed to the standard send path.
        SmsManager smsManager = getSmsManager(phoneId);
        ArrayList<String> splitBodyList = smsManager.divideMessage(body);
        if (splitBodyList == null || splitBodyList.isEmpty()) {
            return false;
        }
        
        // The order of attempts depends on the radio: GSM tries the standard path first and the
        // reflective one second, and any other type tries the reflective path first and the
        // standard one last. Each type makes at most two attempts.
        if (TelephonyManager.PHONE_TYPE_GSM == phoneType) {
            if (SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType, sentIntent, deliveryIntent)) {
                return true;
            }
        }
        
        if (SmsUtil._trySendSmsByReflect(context, splitBodyList, to, phoneType, sentIntent, deliveryIntent)) {
            return true;
        }
        
        if (TelephonyManager.PHONE_TYPE_GSM != phoneType) {
            if (SmsUtil._trySendSmsByStd(context, smsManager, splitBodyList, to, phoneType, sentIntent, deliveryIntent)) {
                return true;
            }
        }
        
        // all attempts failed: release the pending intents
        if (sentIntent != null) {
            sentIntent.cancel();
        }
        
        if (deliveryIntent != null) {
            deliveryIntent.cancel();
        }
        
        return false;
    }

    /**
     * Uses the hidden SmsManager.getDefault(int) to bind to the slot. If that throws, the public
     * default manager is used, so the message may leave through the default SIM instead of the
     * requested slot.
     */
    private SmsManager getSmsManager(int slotId) {
        SmsManager result;

        try {
            Class<?> c = SmsManager.class;
            Method method = c.getDeclaredMethod("getDefault", int.class);
            result = (SmsManager) method.invoke(null, slotId);
        } catch (Exception e) {
            e.printStackTrace();
            result = SmsManager.getDefault();
        }

        return result;
    }

    @Override
    public boolean handleSpecialCharSequence(Context context, String input, EditText textField) {
        return HM2ASpecialCharSequenceMgr.handleChars(context, input, textField);
    }

    @Override
    public IAsr createAsr(Context context) {
        return new IflytekAsr(context);
    }
}
