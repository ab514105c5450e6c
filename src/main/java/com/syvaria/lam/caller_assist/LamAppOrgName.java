package com.syvaria.lam.caller_assist;

/**
 * A light app's URL split into its organization and name.
 */
public class LamAppOrgName {
	public String organization;
	public String name;
}
