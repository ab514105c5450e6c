/*
 * Reports whether external storage is present and builds the app's folder path on it.
 * hasExternalStorage treats only the unmounted, removed and bad-removal states as absent, so
 * states such as read-only or checking count as present, and getExternalStoragePath appends
 * APP_PATH_NAME to the storage root whatever that state is.
 */
package com.syvaria.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Storage {

	private static final String APP_PATH_NAME = "/syvaria";
	public static boolean hasExternalStorage() {
		String extState = Environment.getExternalStorageState();
		if (extState.equals(Environment.MEDIA_UNMOUNTED)
				|| extState.equals(Environment.MEDIA_REMOVED)
				|| extState.equals(Environment.MEDIA_BAD_REMOVAL)) {
			return false;
		} else {
			return true;
		}
	}

	public static String getExternalStoragePath(Context context) {
		File sdDir = Environment.getExternalStorageDirectory();
		return sdDir.getPath().toString() + APP_PATH_NAME;
	}
}
