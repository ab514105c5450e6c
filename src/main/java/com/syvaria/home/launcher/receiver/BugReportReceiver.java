/*
 * Shows a large toast reporting whether a bug report succeeded, based on the file name carried in
 * the intent's bugreport extra.
 */
package com.syvaria.home.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvaria.library.ui.tools.ToastUtil;

public class BugReportReceiver extends BroadcastReceiver {
    private static final String EXTRA_SYVARIA_SCREENSHOT = "screenshot";
    private static final String EXTRA_SYVARIA_BUGREPORT = "bugreport";

    /**
     * A null or empty file name counts as failure. Otherwise the name is echoed inside the success
     * toast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_SYVARIA_BUGREPORT);
        if (TextUtils.isEmpty(fileName)) {
            ToastUtil.showBigToastEasy(context, null, "Bugreport failed");
        } else {
            ToastUtil.showBigToastEasy(context, null, "Bugreport succeed!(" + fileName + ")");
        }
    }
}
