package com.syvaria.lam.caller_assist;

/**
 * One light app as the light-app provider lists it.
 */
public class LamAppRow {
	public String appUrl;
	public String appVer;
	public String appLabel;
	public String iconFileUrl;
}
