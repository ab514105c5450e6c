/*
 * Forwards every received broadcast to the default messaging package for the current OEM, so that
 * app handles the push in place of this one.
 */
package com.syvaria.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.library.log.JLogger;

public class PushReceiver extends BroadcastReceiver {

	private static final JLogger logger = JLogger.getLogger("PushReceiver");

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("onReceive Intent=" + intent + " action=" + (intent == null ? "" : intent.getAction()));
		// Clearing the component lets the broadcast resolve by action within the chosen package,
		// instead of going back to the component it was addressed to.
		intent.setComponent(null);
		intent.setPackage(getDefaultMmsPackage());
		try {
			context.sendBroadcast(intent);
		} catch ( Throwable throwable ) {
		}
	}

	private String getDefaultMmsPackage() {
		return OemManager.getInstance().getOemType() == OemType.REDMI ? "com.syvaria.family.miui.mms" : "com.android.mms";
	}

}
