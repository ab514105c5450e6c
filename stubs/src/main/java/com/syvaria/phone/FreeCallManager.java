// Stand-in for the client of the device system's free-call service (offered where the ROM sets
// ro.product.weihui.support), which no registry serves; this device has none.
package com.syvaria.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Client of the free-call service, set up once at the application's start. This device has no
 * free-call service: a call with a dialable number is answered with -10006 (no handler), one
 * without with -10004 (bad number), on the main thread.
 */
public class FreeCallManager {

	private static FreeCallManager sInstance = null;

	private FreeCallManager() {
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new FreeCallManager();
		}
	}

	public static FreeCallManager getInstance() {
		return sInstance;
	}

	/** False when there is no callback to tell. */
	public boolean call(String number, final FreeCall.ICallback callback) {
		if (callback == null) {
			return false;
		}
		final int result = (TextUtils.isEmpty(number) || !PhoneNumberUtils.isGlobalPhoneNumber(
				number.replace(" ", "").replace("-", ""))) ? -10004 : -10006;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
		return true;
	}
}
