/*
 * Adapts the platform interface to a two-slot phone, where the slot indexes 0 and 1 serve as phone
 * ids. Most SIM queries use reflection, either into hidden per-slot TelephonyManager and
 * SmsManager factories or into MIUI SIM info classes. Each such query catches any failure and
 * falls back to a fixed answer, so callers get a value rather than an exception. isSimInsert
 * drives slot detection for getIccUri, getInsertedSimCount and isPhoneExist. getSimIDKey supplies
 * the name used to target a slot, both in call intents and in ICC contact URIs.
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

public class HM3XOemManager implements IPlatformManager {

    private static final String TAG = "HM3XOemManager";
    private static final JLogger logger = JLogger.getLogger(TAG);

    private static final String EXTRA_SLOT_ID = "slot_id";
    /**
     * Slots scanned by getIccUri and getInsertedSimCount are indexed 0 to MAX_SIM_COUNT - 1.
     */
    private static final int MAX_SIM_COUNT = 2;

    public HM3XOemManager() {
    }

    @Override
    public boolean isMSim() {
        // Reports multi-SIM no matter how many cards are inserted.
        return true;
    }

    @Override
    public Uri getIccUri(Context context, int phoneId) {
        int pid = phoneId;
        int simId = -1;
        // A phoneId of -1 picks the first slot that has a card; with a card only in slot 1, pid
        // becomes 1. If no slot has a card, pid stays -1 and the URI carries slot_id=-1.
        if (pid == -1) {
            for (int i = 0; i < MAX_SIM_COUNT; ++i) {
                if (isSimInsert(i)) {
                    pid = i;
                    // simId is only logged; the query parameter built below carries the slot index
                    // pid, not this value.
                    simId = getSimIdByPhoneId(context, pid);
                    break;
                }
            }
        }
        logger.debug("getIccUri pid=" + pid + " simId=" + simId);

        Uri iccUri = Uri.parse("content://icc/adn").buildUpon()
                .appendQueryParameter(getSimIDKey(), String.valueOf(pid))
                .build();
        return iccUri;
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

    @Override
    public int getInsertedSimCount(Context context) {
        int count = 0;
        for (int i = 0; i < MAX_SIM_COUNT; ++i) {
            if (isSimInsert(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getSimIdByPhoneId(Context context, int phoneId) {
        // Starts as phoneId, so any reflection failure (class or method absent, non-numeric
        // result) returns the input unchanged; phone id 1 then yields 1.
        int simId = phoneId;
        try {
            Class<?> clazz = Class.forName("miui.telephony.SimInfoManager");
            Method method = clazz.getMethod("getSimIdBySlotId",
                    Context.class, long.class);
            Object ret = method.invoke(null, context, phoneId);
            simId = Integer.valueOf(ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simId;
    }

    @Override
    public int getPhoneIdBySimId(Context context, int simId) {
        // Same fallback as getSimIdByPhoneId, but getDeclaredMethod only finds a method declared
        // on SimInfoManager itself.
        int phoneId = simId;
        try {
            Class<?> clazz = Class.forName("miui.telephony.SimInfoManager");
            Method method = clazz.getDeclaredMethod("getSlotIdBySimInfoId", Context.class, long.class);
            Object ret = method.invoke(null, context, simId);
            phoneId = Integer.valueOf(ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneId;
    }

    @Override
    public boolean isPhoneExist(Context context, int phoneId) {
        return isSimInsert(phoneId);
    }

    /**
     * Gets the per-slot TelephonyManager through the hidden static getDefault(int) and asks
     * hasIccCard; any reflection failure reads as no card.
     */
    private static boolean isSimInsert(int phoneId) {
        boolean ret = false;
        try {
            Class<?> clazz = TelephonyManager.class;
            Method gdMethod = clazz.getDeclaredMethod("getDefault", int.class);
            Object tm = gdMethod.invoke(null, phoneId);
            Method icMethod = clazz.getDeclaredMethod("hasIccCard");
            ret = (Boolean) icMethod.invoke(tm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean isSimReady(Context context, int phoneId) {
        boolean ret = false;
        try {
            Class<?> clazz = TelephonyManager.class;
            Method gdMethod = clazz.getDeclaredMethod("getDefault", int.class);
            Object tm = gdMethod.invoke(null, phoneId);
            Method stMethod = clazz.getDeclaredMethod("getSimState");
            int state = (Integer) stMethod.invoke(tm);
            ret = state == TelephonyManager.SIM_STATE_READY;
        } catch (Exception ignore) {
            // Unlike isSimInsert, a reflection failure here reports the SIM as ready, so callers
            // are not blocked when the state cannot be read.
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean call(Context context, String phoneNumber, int phoneId) {
        try {
            Intent intent;
            Log.d(TAG, "call phoneNumber=" + phoneNumber);

            // With the build flag on, every number, emergency or not, goes out as CALL_PRIVILEGED;
            // the emergency-dialer branch runs only when the flag is off.
            if (BuildInfo.ENABLE_EMERGENCY_CALL) {
                Uri uri = Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber)));
                intent = new Intent("android.intent.action.CALL_PRIVILEGED", uri);
            } else if (PhoneUtil.isEmergencyCall(phoneNumber)) {
                Uri uri = Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber, null)));
                intent = new Intent(Intent.ACTION_DIAL, uri);
                // Emergency numbers open the phone app's emergency dialer with ACTION_DIAL, so the
                // number is shown for the user to place instead of being dialed directly.
                intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");
            } else {
                Uri uri = Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber)));
                intent = new Intent(Intent.ACTION_CALL, uri);
            }
            // -1 means no slot preference, so no slot extra is added.
            if (phoneId != -1) {
                intent.putExtra(getSimIDKey(), phoneId);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "call Error=" + e);
        }

        return false;
    }

    @Override
    public boolean sendSms(Context context, String msg, String phone,
                                           PendingIntent sentIntent,
                                           PendingIntent deliveryIntent, int phoneId) {
        boolean sent = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int telType = tm.getPhoneType();
        // A device with no telephony radio returns false before any SmsManager is touched.
        if (telType == TelephonyManager.PHONE_TYPE_NONE) {
            return sent;
        }

        // divideMessage splits msg into parts that each fit one SMS; an empty or null list means
        // there is nothing to send.
        SmsManager smsManager = getSmsManager(phoneId);
        ArrayList<String> divideSmsList = smsManager.divideMessage(msg);
        if (divideSmsList == null || divideSmsList.isEmpty()) {
            return sent;
        }

        // GSM phones try the standard API first
        if (telType == TelephonyManager.PHONE_TYPE_GSM
                && SmsUtil._trySendSmsByStd(context, smsManager, divideSmsList, phone, telType, sentIntent, deliveryIntent)) {
            return true;
        }

        // The reflection path runs second for GSM and first for every other phone type; a path
        // returning false hands over to the next.
        if (SmsUtil._trySendSmsByReflect(context, divideSmsList, phone, telType, sentIntent, deliveryIntent)) {
            return true;
        }

        // other phone types fall back to the standard API
        if (telType != TelephonyManager.PHONE_TYPE_GSM
                && SmsUtil._trySendSmsByStd(context, smsManager, divideSmsList, phone, telType, sentIntent, deliveryIntent)) {
            return true;
        }

        // Reached only when every attempt failed; cancelling the caller's pending intents keeps
        // them from firing later.
        if (sentIntent != null) {
            sentIntent.cancel();
        }
        if (deliveryIntent != null) {
            deliveryIntent.cancel();
        }
        return sent;
    }

    private SmsManager getSmsManager(int slotId) {
        SmsManager smsManager;
        try {
            Class<?> clazz = SmsManager.class;
            // Hidden per-slot factory; on failure the default manager is used, so the message may
            // leave through a SIM other than slotId.
            Method gdMethod = clazz.getDeclaredMethod("getDefault", int.class);
            smsManager = (SmsManager)gdMethod.invoke(null, slotId);
        } catch (Exception e) {
            e.printStackTrace();
            smsManager = SmsManager.getDefault();
        }
        return smsManager;
    }

    @Override
    public boolean handleSpecialCharSequence(Context context, String keyChar, EditText editText) {
        return HM3XSpecialCharSequenceMgr.handleChars(context, keyChar, editText);
    }

    @Override
    public IAsr createAsr(Context context) {
        return new IflytekAsr(context);
    }
}
