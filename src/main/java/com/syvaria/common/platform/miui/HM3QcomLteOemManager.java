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

public class HM3QcomLteOemManager implements IPlatformManager {
    
    private static final JLogger logger = JLogger
            .getLogger("HM3QcomLteOemManager");
    private static final String TAG = "HM3QcomLteOemManager";
    /**
     * Extra key put on call intents when a slot other than -1 is given.
     */
    private static final String EXTRA_SLOT_ID = "subscription";

    @Override
    public boolean isMSim() {
        return false;
    }

    @Override
    public Uri getIccUri(Context context, int phoneId) {
        String uriString = "content://icc/adn";
        return Uri.parse(uriString);
    }

    /**
     * Returns null, so callers cannot use the result as an extra or column name without checking
     * it first.
     */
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
        // The result is only ever 0 or 1, since only the default card is checked.
        int result = 0;
        
        if (TelephonyManager.getDefault().hasIccCard()) {
            result++;
        }
        
        return result;
    }

    /**
     * Every phoneId maps to SIM id 0, and every SIM id maps back to phone id 0.
     */
    @Override
    public int getSimIdByPhoneId(Context context, int phoneId) {
        return 0;
    }

    @Override
    public int getPhoneIdBySimId(Context context, int simId) {
        return 0;
    }

    @Override
    public boolean isPhoneExist(Context context, int phoneId) {
        return TelephonyManager.getDefault().hasIccCard();
    }

    /**
     * Uses the public TELEPHONY_SERVICE manager, which has no slot, so phoneId is ignored. An
     * exception here reports the SIM as not ready.
     */
    @Override
    public boolean isSimReady(Context context, int phoneId) {
        try {
            TelephonyManager telephone = 
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephone.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    @Override
    public boolean call(Context context, String phoneNumber, int phoneId) {
        try {
            Log.d(TAG, "call phoneNumber=" + phoneNumber);
            Intent intent;
            // When the build flag is on, every number uses ACTION_CALL_PRIVILEGED. Otherwise
            // emergency numbers open the system EmergencyDialer through ACTION_DIAL, and other
            // numbers use ACTION_CALL.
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
            if (phoneId != -1) {
                intent.putExtra(EXTRA_SLOT_ID, phoneId);
            }
            // Any exception from building or starting the intent is logged and returns false.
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
        // This early return, and the empty-split one below, do not cancel the pending intents.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> splitBodyList = smsManager.divideMessage(body);
        if (splitBodyList == null || splitBodyList.isEmpty()) {
            return false;
        }
        
        // a specific slot goes through the MIUI multi-SIM SMS manager
        if (phoneId != -1) {
            // The result is returned directly, so a failed slot send neither tries the fallback
            // chain nor cancels the pending intents. The intents are wrapped with the part count,
            // for example size 2 for a body split in two.
            return sendMultipartTextMessageOnHm2A(context, to, null, splitBodyList, phoneId
                    , SmsUtil._wrapPendingIntentArrayList(sentIntent, splitBodyList.size())
                    , SmsUtil._wrapPendingIntentArrayList(deliveryIntent, splitBodyList.size()));
        }
        
        // GSM tries the standard path first, and other radio types try the reflective path first
        // and the standard path last.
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
     * Gets the MiuiSmsManager singleton through getInstance(Context), resolves the six-argument
     * sendMultipartTextMessage on the IMiuiSmsManager interface, and invokes it with a null
     * service-centre address. true only means the invoke returned without throwing, and any
     * exception, such as the msim classes being absent, returns false.
     */
    private boolean sendMultipartTextMessageOnHm2A(Context context, String destinationAddress,
            String scAddress, ArrayList<String> parts, int slotId,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        try {
            Class<?> c = Class.forName("miui.msim.telephony.MiuiSmsManager");
            Method getInstanceMethod = c.getMethod("getInstance", Context.class);
            Object smsManager = getInstanceMethod.invoke(null, context);
            
            c = Class.forName("miui.msim.telephony.IMiuiSmsManager");
            Method sendMultipartTextMessageMethod = c.getMethod("sendMultipartTextMessage", String.class, String.class, ArrayList.class, int.class, ArrayList.class,  ArrayList.class);
            sendMultipartTextMessageMethod.invoke(smsManager, destinationAddress, scAddress, parts, slotId, sentIntents, deliveryIntents);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean handleSpecialCharSequence(Context context, String input, EditText textField) {
        return HM3QcomLteSpecialCharSequenceMgr.handleChars(context, input, textField);
    }

    @Override
    public IAsr createAsr(Context context) {
        return new IflytekAsr(context);
    }
}
