/*
 * Reacts to every broadcast it receives by logging it and asking SettingBiz to check the mobile
 * data state and close it where that check requires.
 */
package com.syvaria.home.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvaria.home.biz.SettingBiz;
import com.syvaria.library.log.JLogger;

public class NetworkReceiver extends BroadcastReceiver {
    private static final JLogger logger = JLogger.getLogger(NetworkReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("onReceive");
        SettingBiz.getInstance().checkAndCloseMobileInternet();
    }

}
