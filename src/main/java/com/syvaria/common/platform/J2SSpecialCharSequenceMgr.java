package com.syvaria.common.platform;

import android.content.Context;
import android.widget.EditText;

/** Dialer codes on the maker's J2S phones: the same codes as on a plain device. */
public class J2SSpecialCharSequenceMgr {
    public static boolean handleChars(Context context, String input, EditText textField) {
        return DefaultSpecialCharSequenceMgr.handleChars(context, input, textField);
    }
}
