package com.syvaria.common.platform;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.widget.EditText;

import com.syvaria.common.foundation.asr.IAsr;

/**
 * What the program asks of the ROM it runs on: SIM slots, the SIM phone book, calls, SMS, dialer
 * codes and voice input. A phoneId of -1 means no slot was chosen.
 */
public interface IPlatformManager {
    boolean isMSim();

    Uri getIccUri(Context context, int phoneId);

    String getSimIDKey();

    String getSmsSimIdFieldName();

    String getCallSimIdFieldName();

    int getInsertedSimCount(Context context);

    boolean isPhoneExist(Context context, int phoneId);

    boolean isSimReady(Context context, int phoneId);

    int getSimIdByPhoneId(Context context, int phoneId);

    int getPhoneIdBySimId(Context context, int simId);

    boolean call(Context context, String number, int phoneId);

    boolean sendSms(Context context, String body, String to, PendingIntent sent, PendingIntent delivery,
            int phoneId);

    boolean handleSpecialCharSequence(Context context, String input, EditText editText);

    IAsr createAsr(Context context);
}
