package com.syvaria.home.biz.model;

/**
 * How often and when last an app was opened from the desktop.
 */
public class AppUseInfo {
	public String packageName;
	public String className;
	public int useCount;
	/** Last use, in milliseconds. */
	public long touchTime;
}
