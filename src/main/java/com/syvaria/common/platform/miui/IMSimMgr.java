package com.syvaria.common.platform.miui;

import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;

/**
 * The dual-SIM part of a MIUI V6+ platform, one implementation per MIUI telephony API
 * (V6MSimOldMgr, V7MSimMgr); V6OemManager delegates to it.
 */
interface IMSimMgr {
    boolean isMSim();

    Uri getIccUri(Context context, int phoneId);

    String getSimIDKey();

    String getSmsSimIdFieldName();

    String getCallSimIdFieldName();

    int getInsertedSimCount(Context context);

    int getSimIdByPhoneId(Context context, int phoneId);

    int getPhoneIdBySimId(Context context, int simId);

    boolean isPhoneExist(Context context, int phoneId);

    boolean isSimReady(Context context, int phoneId);

    SmsManager getSmsManager(Context context, int slotId);
}
