package com.syvaria.contact.biz.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM card state of the default slot.
 */
public class SimpApiEx {

	public static boolean isSimReady(Context context) {
		return getSimState(context) == TelephonyManager.SIM_STATE_READY;
	}

	/** The SIM waits for its PIN, its PUK or a network unlock. */
	public static boolean isSimLocked(Context context) {
		int state = getSimState(context);
		return state == TelephonyManager.SIM_STATE_PIN_REQUIRED
				|| state == TelephonyManager.SIM_STATE_PUK_REQUIRED
				|| state == TelephonyManager.SIM_STATE_NETWORK_LOCKED;
	}

	private static int getSimState(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
	}
}
