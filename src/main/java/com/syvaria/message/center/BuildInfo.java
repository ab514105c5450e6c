/*
 * Holds a static, mutable application package name that starts out null.
 */
package com.syvaria.message.center;

public class BuildInfo {
	
	public static String APP_PACKAGE_NAME = null;
	
}
