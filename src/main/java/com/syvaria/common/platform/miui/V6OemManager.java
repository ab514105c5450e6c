/*
 * Provides the MIUI V6-and-later platform layer: SIM queries are forwarded to a multi-SIM helper
 * chosen at construction, while calls and SMS go through standard Android intents and SmsManager.
 * getSimMgr probes V6MSimOldMgr first and V7MSimMgr second, so the old helper wins when both are
 * valid. When neither is valid, mSimMgr stays null and each delegating method returns false, null
 * or 0. sendSms takes its SmsManager from the same helper and tries the standard and reflective
 * send paths in an order set by the radio type.
 */
package com.syvaria.common.platform.miui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.foundation.asr.IflytekAsr;
import com.syvaria.common.platform.IPlatformManager;
import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.common.platform.SmsUtil;
import com.syvaria.home.BuildInfo;
import com.syvaria.library.log.JLogger;

import java.util.ArrayList;

public class V6OemManager implements IPlatformManager {

    /**
     * Null when neither helper probe succeeds; each use checks for that first.
     */
    private IMSimMgr mSimMgr;

    private final static int CODE_V6 = 4;

    private static final JLogger logger = JLogger.getLogger("V6OemManager");

    public V6OemManager() {
        mSimMgr = getSimMgr();
    }

    public static boolean isV6() {
        // A missing property yields 0, which fails the check; a version code of 4 or more counts
        // as V6.
        int versionCode = SystemProperties.getInt("ro.miui.ui.version.code", 0);

        return versionCode >= CODE_V6;
    }

    /**
     * The first valid helper wins, in the same probe order that handleSpecialCharSequence uses.
     */
    private static IMSimMgr getSimMgr() {
        IMSimMgr mgr = null;
        if (V6MSimOldMgr.isValid()) {
            mgr = new V6MSimOldMgr();
        } else if (V7MSimMgr.isValid()) {
            mgr = new V7MSimMgr();
        }

        return mgr;
    }

    @Override
    public boolean isMSim() {
        return mSimMgr == null ? false : mSimMgr.isMSim();
    }

    @Override
    public Uri getIccUri(Context context, int phoneId) {
        return mSimMgr == null ? null : mSimMgr.getIccUri(context, phoneId);
    }

    @Override
    public String getSimIDKey() {
        return mSimMgr == null ? null : mSimMgr.getSimIDKey();
    }

    @Override
    public String getSmsSimIdFieldName() {
        return mSimMgr == null ? null : mSimMgr.getSmsSimIdFieldName();
    }

    @Override
    public String getCallSimIdFieldName() {
        return mSimMgr == null ? null : mSimMgr.getCallSimIdFieldName();
    }

    @Override
    public int getInsertedSimCount(Context context) {
        return mSimMgr == null ? 0 : mSimMgr.getInsertedSimCount(context);
    }

    @Override
    public int getSimIdByPhoneId(Context context, int PhoneId) {
        // Without a helper, the mapping returns 0 rather than echoing the input.
        return mSimMgr == null ? 0 : mSimMgr.getSimIdByPhoneId(context, PhoneId);
    }

    @Override
    public int getPhoneIdBySimId(Context context, int SimId) {
        return mSimMgr == null ? 0 : mSimMgr.getPhoneIdBySimId(context, SimId);
    }

    @Override
    public boolean isPhoneExist(Context context, int PhoneId) {
        return mSimMgr == null ? false : mSimMgr.isPhoneExist(context, PhoneId);
    }

    @Override
    public boolean isSimReady(Context context, int PhoneId) {
        return mSimMgr == null ? false : mSimMgr.isSimReady(context, PhoneId);
    }

    @Override
    public boolean call(Context context, String number, int sim) {
        try {
            logger.debug("call phoneNumber=" + number);
            Intent intent = null;

            // Intent choice: when the build flag is set, every number goes through
            // CALL_PRIVILEGED. Otherwise, emergency numbers only open the system emergency dialer
            // with the number filled in, and all other numbers are called directly.
            if (BuildInfo.ENABLE_EMERGENCY_CALL) {
                intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse(String.format("tel:%s", Uri.encode(number))));
            } else if (PhoneUtil.isEmergencyCall(number)) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Uri.encode(number, null))));
                intent.setClassName("com.android.phone", "com.android.phone.EmergencyDialer");
            } else {
                intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(number))));
            }

            // -1 means no SIM preference, so no extra is added; any other value is put under the
            // helper's slot key name.
            if (sim != -1) {
                intent.putExtra(this.getSimIDKey(), sim);
            }

            context.startActivity(intent);

            // True only means the activity was started; any exception while building or starting
            // the intent is logged and yields false.
            return true;
        } catch (Exception e) {
            logger.warn("call Error=" + e);
        }

        return false;
    }

    @Override
    public boolean sendSms(Context context, String content, String number, PendingIntent sentIntent, PendingIntent deliveryIntent, int simId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        // A device with no telephony radio cannot send SMS, so the method stops before touching
        // SmsManager.
        if (TelephonyManager.PHONE_TYPE_NONE == phoneType) {
            // no phone radio
            return false;
        }

        // The helper returns a per-SIM manager, and a negative simId lets it choose the first
        // inserted slot.
        final SmsManager smsManager = (mSimMgr == null) ? SmsManager.getDefault() : mSimMgr.getSmsManager(context, simId);
        ArrayList<String> smsList = smsManager.divideMessage(content);
        // divideMessage splits the content into parts that each fit one SMS; a null or empty list
        // means there is nothing to send and counts as failure.
        if (null == smsList || smsList.isEmpty()) {
            return false;
        }

        // GSM type
        if (TelephonyManager.PHONE_TYPE_GSM == phoneType) {
            // On GSM, the standard SmsManager path is tried before the reflective one, and the
            // second is skipped if the first succeeds.
            if (SmsUtil._trySendSmsByStd(context, smsManager, smsList, number, phoneType, sentIntent, deliveryIntent)) {
                return true;
            }

            if (SmsUtil._trySendSmsByReflect(context, smsList, number, phoneType, sentIntent, deliveryIntent)) {
                return true;
            }
        } else {
            // Other radio types, such as CDMA, try the reflective sender first and fall back to
            // the standard one.
            final boolean hasSuchMethod = SmsUtil._trySendSmsByReflect(context, smsList, number, phoneType, sentIntent, deliveryIntent);
            if (hasSuchMethod) {
                return true;
            }

            if (SmsUtil._trySendSmsByStd(context, smsManager, smsList, number, phoneType, sentIntent, deliveryIntent)) {
                return true;
            }
        }

        // Both paths failed, so the caller's pending intents are cancelled and can no longer be
        // fired for this message.
        if (null != sentIntent) {
            sentIntent.cancel();
        }
        if (null != deliveryIntent) {
            deliveryIntent.cancel();
        }
        return false;
    }

    @Override
    public boolean handleSpecialCharSequence(Context context, String input, EditText textField) {
        // Probes the helpers again on each call, in the same order as getSimMgr, to pick the
        // matching special-sequence handler; returns false when neither variant is present.
        if (V6MSimOldMgr.isValid()) {
            return V6SpecialCharSequenceMgr.handleChars(context, input, textField);
        } else if (V7MSimMgr.isValid()) {
            return V7SpecialCharSequenceMgr.handleChars(context, input, textField);
        }
        return false;
    }

    @Override
    public IAsr createAsr(Context context) {
        // Creates a new IflytekAsr bound to the given context on every call.
        return new IflytekAsr(context);
    }
}
