package com.syvaria.home.foundation.lightapp;

/**
 * A light app as the desktop and the Box list it. Two entries are the same light app when their
 * URLs are equal.
 */
public class LightApp {
	public String appUrl;
	public String appLabel;
	public String appVer;
	public String iconFilePath;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LightApp)) {
			return false;
		}
		String url = ((LightApp) o).appUrl;
		return appUrl == null ? url == null : appUrl.equals(url);
	}

	@Override
	public int hashCode() {
		return appUrl == null ? 0 : appUrl.hashCode();
	}
}
