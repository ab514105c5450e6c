/*
 * Implements the platform interface for a dual-slot MIUI variant through MIUI's msim singletons
 * (MiuiSimManager, MiuiSmsManager, SimCardUtils), reached by reflection, and through the internal
 * ITelephony binder for slot presence. ICC contacts use the per-slot authorities adn1 and adn2
 * instead of a query parameter, and calls tag the slot with "com.android.phone.extra.slot". SMS
 * with an explicit slot goes straight to MiuiSmsManager's multipart send, and its result is final.
 * Only slot -1 enters the standard and reflective fallback chain. Lookups that throw fall back to
 * an identity id mapping, "not inserted" for presence, or "ready" for SIM state.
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
import com.syvaria.library.log.JLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class HM3OemManager implements IPlatformManager {

    private static final JLogger logger = JLogger.getLogger("HM3OemManager");
    private static final String TAG = "HM3OemManager";
    /**
     * Bounds slot scans to slots 0 and 1.
     */
    private static final int MAX_SIM_COUNT = 2;
    /**
     * Extra key attached to call intents when a slot is given. It is separate from the "simId" key
     * returned by getSimIDKey.
     */
    private static final String EXTRA_SLOT_ID = "com.android.phone.extra.slot";

    @Override
    public boolean isMSim() {
        return true;
    }

    @Override
    public Uri getIccUri(Context context, int phoneId) {
        int pid = phoneId;
        if (phoneId == -1) {
            for (int i = 0; i < MAX_SIM_COUNT; i++) {
                if (isSimInsert(context, i)) {
                    pid = i;
                    break;
                }
            }
        }
        logger.debug("getIccUri pid=" + pid);
        // slot 0 -> adn1, slot 1 -> adn2; no slot -> adn
        String uriString = String.format("content://icc/%s",
                (pid < 0 ? "adn" : ("adn" + (pid + 1))));
        return Uri.parse(uriString);
    }

    @Override
    public String getSimIDKey() {
        return "simId";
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
        int c = 0;
        for (int i = 0; i < MAX_SIM_COUNT; i++) {
            if (isSimInsert(context, i)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Gets the MiuiSimManager singleton through its static getInstance(Context), then invokes
     * getSimIdBySlotId on it and parses the result from its string form. Any exception returns
     * phoneId unchanged.
     */
    @Override
    public int getSimIdByPhoneId(Context context, int phoneId) {
        try {
            Class<?> c = Class.forName("miui.msim.telephony.MiuiSimManager");
            Method getInstanceMethod = c.getMethod("getInstance", Context.class);
            Object simManager = getInstanceMethod.invoke(null, context);

            // Resolving the method on the IMiuiSimManager interface lets it be invoked on whatever
            // implementation getInstance returned.
            c = Class.forName("miui.msim.telephony.IMiuiSimManager");
            Method getSimIdBySlotId = c.getMethod("getSimIdBySlotId", int.class);
            Object value = getSimIdBySlotId.invoke(simManager, phoneId);
            return Integer.valueOf(value.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneId;
    }

    @Override
    public int getPhoneIdBySimId(Context context, int simId) {
        try {
            Class<?> c = Class.forName("miui.msim.telephony.MiuiSimManager");
            Method getInstanceMethod = c.getMethod("getInstance", Context.class);
            Object simManager = getInstanceMethod.invoke(null, context);

            c = Class.forName("miui.msim.telephony.IMiuiSimManager");
            // Resolves getSlotIdBySimId, held in a variable named getSimIdBySlotId. On any
            // exception simId is returned as passed in.
            Method getSimIdBySlotId = c.getMethod("getSlotIdBySimId", int.class);
            Object value = getSimIdBySlotId.invoke(simManager, simId);
            simId = Integer.valueOf(value.toString());
            return simId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simId;
    }

    @Override
    public boolean isPhoneExist(Context context, int phoneId) {
        return isSimInsert(context, phoneId);
    }

    /**
     * ITelephony comes from PhoneUtil, and isSimInsert(int) is looked up by name on the runtime
     * class of that object. Any exception, including a null ITelephony or a null return value
     * failing to unbox, reads as "not inserted".
     */
    private boolean isSimInsert(Context context, int phoneId) {
        try {
            ITelephony iTel = PhoneUtil.getITelephony(context);
            Method isSimInsertMethod = iTel.getClass().getMethod("isSimInsert", int.class);
            Object value = isSimInsertMethod.invoke(iTel, phoneId);
            return (boolean) (Boolean) value;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the static SimCardUtils.isSimStateReady(int). A failed lookup reports the SIM as ready.
     */
    @Override
    public boolean isSimReady(Context context, int phoneId) {
        try {
            Class<?> c = Class.forName("miui.msim.util.SimCardUtils");
            Method isSimStateReadyMethod = c.getMethod("isSimStateReady", int.class);
            Object value = isSimStateReadyMethod.invoke(null, phoneId);
            return (boolean) (Boolean) value;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean call(Context context, String phoneNumber, int phoneId) {
        try {
            Log.d(TAG, "call phoneNumber=" + phoneNumber);
            Intent intent = null;
            // When the build flag is on, every number uses ACTION_CALL_PRIVILEGED. Otherwise
            // emergency numbers open the system EmergencyDialer through ACTION_DIAL, and other
            // numbers use ACTION_CALL.
            if (BuildInfo.ENABLE_EMERGENCY_CALL) {
                intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse(String.format("tel:%s",
                        Uri.encode(phoneNumber))));
            } else if (PhoneUtil.isEmergencyCall(phoneNumber)) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s",
                        Uri.encode(phoneNumber, null))));
                intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");
            } else {
                intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
            }
            // A slot of -1 adds no extra. Any other value is passed under EXTRA_SLOT_ID, with no
            // range check.
            if (phoneId != -1) {
                intent.putExtra(EXTRA_SLOT_ID, phoneId);
            }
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
        int phoneType = telManager.getPhoneType();
        // Returning here, or on an empty split, leaves the pending intents uncancelled.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        
        // The default manager is used only to split the body and for the slot -1 fallback chain,
        // never for a specific slot.
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> splitBodyList = smsManager.divideMessage(body);
        if (splitBodyList == null || splitBodyList.isEmpty()) {
            return false;
        }
        
        // With an explicit slot, the MIUI send's result is returned as is. A false here skips the
        // fallback chain and does not cancel the pending intents.
        if (phoneId != -1) {
            return sendMultipartTextMessageOnHm(context, to, null, splitBodyList, phoneId
                    , SmsUtil._wrapPendingIntentArrayList(sentIntent, splitBodyList.size())
                    , SmsUtil._wrapPendingIntentArrayList(deliveryIntent, splitBodyList.size()));
        }
        
        // GSM tries the standard path and then the reflective one, and other radio types try the
        // reflective path first and the standard one last.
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
     * Gets the MiuiSmsManager singleton, resolves sendMultipartTextMessage on the IMiuiSmsManager
     * interface, and calls it with a null service-centre address. true only means the invoke
     * returned without throwing. Any send outcome after that comes back through the supplied
     * intents, and any reflective exception is logged and returns false.
     */
    private boolean sendMultipartTextMessageOnHm(Context context, String destinationAddress,
            String scAddress, ArrayList<String> parts, int slotId,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        try {
            Class<?> c = Class.forName("miui.msim.telephony.MiuiSmsManager");
            Method getInstanceMethod = c.getMethod("getInstance", Context.class);
            Object smsManager = getInstanceMethod.invoke(null, context);

            c = Class.forName("miui.msim.telephony.IMiuiSmsManager");
            Method sendMultipartTextMessageMethod = c.getMethod("sendMultipartTextMessage",
                    String.class, String.class, ArrayList.class, int.class, ArrayList.class,
                    ArrayList.class);
            sendMultipartTextMessageMethod.invoke(smsManager, destinationAddress, scAddress, parts,
                    slotId, sentIntents, deliveryIntents);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean handleSpecialCharSequence(Context context, String input, EditText textField) {
        return HM2SpecialCharSequenceMgr.handleChars(context, input, textField);
    }

    @Override
    public IAsr createAsr(Context context) {
        return new IflytekAsr(context);
    }

}
