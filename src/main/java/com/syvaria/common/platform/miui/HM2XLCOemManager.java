/*
 * Adapts a dual-SIM handset to the platform manager interface, mostly by calling hidden telephony
 * and SIM-info methods through reflection and falling back to plain defaults when those calls
 * throw. Slot indexes 0 and 1 identify the SIM slots; getSimIdByPhoneId and getPhoneIdBySimId map
 * between a slot and a SIM-info id, returning the input unchanged if the lookup fails. Calls add
 * the slot under the "slot_id" extra, and SMS tries the standard and reflective senders in an
 * order set by the phone type. Special dial strings and speech recognition are delegated to other
 * classes.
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

public class HM2XLCOemManager implements IPlatformManager {

    private static final String TAG = "HM2XLCOemManager";

    private static final JLogger logger = JLogger.getLogger("HM3XOemManager");
    private static final String EXTRA_SLOT_ID = "slot_id";
    /**
     * Upper bound for every slot loop here, so slots 0 and 1 are the only ones probed.
     */
    private static final int MAX_SIM_COUNT = 2;

    @Override
    public boolean isMSim() {
        return true;
    }

    @Override
    public Uri getIccUri(Context ctx, int phoneId) {

        // A caller passing -1 means "no slot chosen"; the loop below picks the first slot that
        // reports a card, and if none does, pid stays -1.
        int pid = phoneId;
        int simId = -1;
        if (phoneId == -1) {
            //如果手机卡不存在则，按设置卡的规则执行
            for (int i = 0; i < MAX_SIM_COUNT; i++) {
                if (isSimInsert(i)) {
                    pid = i;
                    simId = getSimIdByPhoneId(ctx, pid);
                    break;
                }
            }
        }

        // simId is only resolved for this log line; the returned URI carries the slot index, not
        // the SIM-info id.
        logger.debug("getIccUri pid=" + pid + " simId=" + simId);

        Uri uri = Uri.parse("content://icc/adn").buildUpon().
                appendQueryParameter(EXTRA_SLOT_ID, String.valueOf(pid)).build();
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

    @Override
    public int getInsertedSimCount(Context ctx) {
        // Counts slots 0 and 1 that report a card, so the result is 0, 1 or 2.
        int count = 0;
        for (int i = 0; i < MAX_SIM_COUNT; i++) {
            if (isSimInsert(i)) {
                count++;
            }
        }
        return count;

    }

    @Override
    public int getSimIdByPhoneId(Context ctx, int phoneId) {
        // Starts as the slot index, which is what is returned if the class or method is absent or
        // the call throws.
        int simId = phoneId;

        try {
            Class<?> SimInfoManager = Class.forName("miui.telephony.SimInfoManager");
            Method getSimIdBySlotId = SimInfoManager.getMethod("getSimIdBySlotId",
                    new Class[]{Context.class, long.class});
            // The boxed result is converted through its string form, so an id too large for an int
            // throws NumberFormatException and the fallback is kept.
            simId = Integer.valueOf(getSimIdBySlotId.invoke(null, ctx, phoneId).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simId;
    }

    @Override
    public int getPhoneIdBySimId(Context ctx, int simId) {
        // Same fallback as above: on any failure the SIM-info id is handed back as the slot index.
        int phoneId = simId;

        try {
            Class<?> SimInfoManager = Class.forName("miui.telephony.SimInfoManager");
            Method getSlotIdBySimInfoId = SimInfoManager.getDeclaredMethod("getSlotIdBySimInfoId",
                    new Class[]{Context.class, long.class});
            phoneId = Integer.valueOf(getSlotIdBySimInfoId.invoke(null, ctx, simId).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return phoneId;
    }

    @Override
    public boolean isPhoneExist(Context ctx, int phoneId) {
        return isSimInsert(phoneId);
    }

    private static boolean isSimInsert(int slotId) {
        // Stays false when reflection fails, so an unsupported device reports no card in any slot.
        boolean hasSimPresent = false;

        try {
            Class<?> telephonyManager = TelephonyManager.class;

            // Looks up a per-slot getDefault(int) on TelephonyManager, then asks that instance
            // hasIccCard().
            Method getDefaultMethod = telephonyManager.getDeclaredMethod("getDefault",
                    new Class[]{int.class});

            Object tm = getDefaultMethod.invoke(null, slotId);

            Method hasIccCardMethod = telephonyManager.getDeclaredMethod("hasIccCard");

            hasSimPresent = (Boolean) hasIccCardMethod.invoke(tm);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasSimPresent;
    }

    @Override
    public boolean isSimReady(Context ctx, int phoneId) {
        // Defaults to true, so if the per-slot lookup throws, the SIM is treated as ready.
        boolean isSimReady = true;

        try {
            Class<?> telephonyManager = TelephonyManager.class;

            Method getDefaultMethod = telephonyManager.getDeclaredMethod("getDefault",
                    new Class[]{int.class});

            Object tm = getDefaultMethod.invoke(null, phoneId);

            Method getSimStateMethod = telephonyManager.getDeclaredMethod("getSimState");

            isSimReady = (Integer) getSimStateMethod.invoke(tm) == TelephonyManager.SIM_STATE_READY;

        } catch (Exception e) {
        }

        return isSimReady;
    }


    @Override
    public boolean call(Context context, String num, int slotId) {
        try {
            Log.d(TAG, "call phoneNumber=" + num);
            Intent it;
            // Three cases: emergency-enabled builds use the privileged call action; otherwise an
            // emergency number only opens the emergency dialer, and any other number is called
            // directly.
            if (BuildInfo.ENABLE_EMERGENCY_CALL) {
                it = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                        Uri.parse(String.format("tel:%s", Uri.encode(num))));
            } else if (PhoneUtil.isEmergencyCall(num)) {
                it = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(String.format("tel:%s", Uri.encode(num, null))));
                it.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");
            } else {
                it = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(num))));
            }
            // -1 leaves the slot extra off, so the system chooses the SIM.
            if (slotId != -1) {
                it.putExtra(EXTRA_SLOT_ID, slotId);
            }
            // Any failure to start the activity is caught below and reported as false.
            context.startActivity(it);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "call Error=" + e);
            return false;
        }
    }

    @Override
    public boolean sendSms(Context context, String smsBody, String receNumber, PendingIntent sentIntent, PendingIntent deliveryIntent, int slotId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type decides both whether sending is attempted and the order of the two send paths
        // below.
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        SmsManager smsManager = getSmsManager(slotId);
        ArrayList<String> parts = smsManager.divideMessage(smsBody);
        // An empty body can split into no parts, and then nothing is sent.
        if (parts == null || parts.isEmpty()) {
            return false;
        }

        boolean isSend = false;

        // On GSM the standard path goes first, then the reflective one; on other phone types the
        // reflective path goes first and the standard one second.
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            // GSM phone, try STD method first
            isSend = SmsUtil._trySendSmsByStd(context, smsManager, parts, receNumber, phoneType, sentIntent, deliveryIntent);
            if (isSend) {
                return true;
            }
        }

        // try brand private method
        isSend = SmsUtil._trySendSmsByReflect(context, parts, receNumber, phoneType, sentIntent, deliveryIntent);
        if (isSend) {
            return true;
        }

        if (phoneType != TelephonyManager.PHONE_TYPE_GSM) {
            // CDMA or SIP or other phone, try STD method again
            isSend = SmsUtil._trySendSmsByStd(context, smsManager, parts, receNumber, phoneType, sentIntent, deliveryIntent);
            if (isSend) {
                return true;
            }
        }

        // Reached only when every attempt failed; the pending intents are cancelled so they are
        // not left waiting for a send that never happened.
        if (sentIntent != null) {
            sentIntent.cancel();
        }
        if (deliveryIntent != null) {
            deliveryIntent.cancel();
        }

        return false;
    }

    private SmsManager getSmsManager(int phoneId) {
        SmsManager smsManager = null;
        try {
            Class<?> smsManagerClass = SmsManager.class;
            Method getDefaultMethod = smsManagerClass.getDeclaredMethod("getDefault",
                    new Class[]{int.class});
            // Uses the per-slot getDefault(int) if present, otherwise the default SmsManager.
            smsManager = (SmsManager) getDefaultMethod.invoke(null, phoneId);
        } catch (Exception e) {
            e.printStackTrace();
            smsManager = SmsManager.getDefault();
        }
        return smsManager;
    }

    @Override
    public boolean handleSpecialCharSequence(Context context, String input, EditText textField) {
        // Dial-string handling such as IMEI display, PIN MMI, SIM contact lookup and secret codes
        // lives in that class.
        return HM3XSpecialCharSequenceMgr.handleChars(context, input, textField);
    }

    @Override
    public IAsr createAsr(Context pContext) {
        return new IflytekAsr(pContext);
    }
}
