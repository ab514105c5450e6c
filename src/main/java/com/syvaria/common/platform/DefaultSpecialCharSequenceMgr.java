package com.syvaria.common.platform;

import android.content.Context;
import android.widget.EditText;

import com.syvaria.common.platform.miui.HM2SpecialCharSequenceMgr;

/**
 * Dialer codes on a plain device: IMEI/MEID (*#06#), PIN MMI (**04/**05), SIM contact N# and
 * secret codes. HM2SpecialCharSequenceMgr handles these through the standard telephony APIs; its
 * vendor IMEI lookup shows the invalid text where the vendor class is absent.
 */
public class DefaultSpecialCharSequenceMgr {
    public static boolean handleChars(Context context, String input, EditText textField) {
        return HM2SpecialCharSequenceMgr.handleChars(context, input, textField);
    }
}
