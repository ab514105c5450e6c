/*
 * Defines the match codes and content URIs of the message provider and derives the provider
 * authority from the package name, caching it in a static field after the first call.
 */
package com.syvaria.message.center.db;

import android.net.Uri;
import android.text.TextUtils;

import com.syvaria.common.AppEnv;
import com.syvaria.message.center.BuildInfo;

public class ProviderModel {
	/**
	 * Codes returned by MessageProvider's UriMatcher; they need only differ from each other and
	 * from UriMatcher.NO_MATCH, which is -1.
	 */
	public static final int MESSAGE = 0;
	public static final int MESSAGE_ID = 1;
	public static final int MESSAGE_UNREAD_COUNT = 2;
	public static final int MESSAGE_DELETE_ALL = 3;
	public static final int MESSAGE_LATEST = 4;

	private static String MESSAGE_AUTHORIY = "";
	
	public static String getMessageAuthority() {
		// Each branch below sets a non-empty value, so the package lookup runs only on the first
		// call.
		if (TextUtils.isEmpty(MESSAGE_AUTHORIY)) {
			String packageName = BuildInfo.APP_PACKAGE_NAME;
			// The other processes of the app (the launcher's) reach the provider of :msgcenter
			// under the same authority, made from the package name.
			if (TextUtils.isEmpty(packageName) && AppEnv.context != null) {
				packageName = AppEnv.context.getPackageName();
			}
			// With no package name available, or with the message center's own package, the base
			// authority is used; any other package, e.g. a.b.c, is appended as ".a.b.c".
			if (TextUtils.isEmpty(packageName) || packageName.equals("com.syvaria.message.center")) {
				MESSAGE_AUTHORIY = "com.syvaria.message.center.authoriy";
			} else {
				// 非com.syvaria.message.center的包名一律以这种规则拼装Authoriy
				MESSAGE_AUTHORIY = "com.syvaria.message.center.authoriy." + packageName;
			}
		}
		return MESSAGE_AUTHORIY;
	}

	/**
	 * These URIs are built when Message is first loaded, so they keep whatever authority
	 * getMessageAuthority returns at that moment.
	 */
	public static final class Message {
		public static final Uri MESSAGE_URI = Uri.parse("content://"
				+ getMessageAuthority() + "/message");
		
		public static final Uri MESSAGE_UNREAD_COUNT_URI = Uri.parse("content://"
				+ getMessageAuthority() + "/message"
				+ "/count");
		
		public static final Uri MESSAGE_DELETE_ALL_URI = Uri.parse("content://"
				+ getMessageAuthority() + "/message"
				+ "/delAll");
		public static final Uri MESSAGE_LATEST_URI = Uri.parse("content://"
				+ getMessageAuthority() + "/message"
				+ "/latest");
	}
}
