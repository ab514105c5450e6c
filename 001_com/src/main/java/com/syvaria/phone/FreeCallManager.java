package com.syvaria.phone;

import android.content.Context;

/**
 * Client of the free-call service, set up once at the application's start.
 */
public class FreeCallManager {

	private static FreeCallManager sInstance = null;

	private final Context mContext;

	private FreeCallManager(Context context) {
		mContext = context;
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new FreeCallManager(context);
		}
	}

	public static FreeCallManager getInstance() {
		return sInstance;
	}
}
