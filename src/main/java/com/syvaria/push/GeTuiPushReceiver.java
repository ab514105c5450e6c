/*
 * Broadcast receiver that copies the extras of each GeTui broadcast into an intent with
 * DaemonService's action and starts it through PlatformProxy. DaemonService then dispatches on the
 * bundle's action code. A null intent is ignored.
 */
package com.syvaria.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvaria.library.tools.PlatformProxy;
import com.syvaria.push.util.CombinedLog;

public class GeTuiPushReceiver extends BroadcastReceiver {

    private static final String TAG = "SyvariaPush_GeTuiPushReceiver";

    private static final CombinedLog jjlog = new CombinedLog(TAG);

    @Override
    public void onReceive(Context context, Intent intent) {
        jjlog.debug("GeTuiPushReceiver收到来自个推的广播，运行在个推进程中" +
                " intent = " + intent);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            startDaemonService(context, bundle);
        }
    }

    private void startDaemonService(Context context, Bundle bundle) {
        Intent intent = new Intent(DaemonService.ACTION_PUSH_CENTER_DAEMON_SERVICE);
        intent.putExtras(bundle);
        PlatformProxy.startService(context, intent);
    }
}
