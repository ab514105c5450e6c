package com.syvaria.common.platform.miui;

import android.content.Context;
import android.widget.EditText;

/**
 * Dialer codes on the Qualcomm LTE Redmi 3: the Qualcomm handler of HM2A, which reads the IMEI
 * through MSimTelephonyManager.
 */
public class HM3QcomLteSpecialCharSequenceMgr {
    public static boolean handleChars(Context context, String input, EditText textField) {
        return HM2ASpecialCharSequenceMgr.handleChars(context, input, textField);
    }
}
