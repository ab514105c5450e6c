/*
 * Pairs an app name with a version as a value key: equality and hash code both use the two fields,
 * so two instances with equal name and version match in hash-based collections.
 */
package com.syvaria.lam.model;

import com.syvaria.library.tools.LangUtil;

public class LamAppNV {
	
    public LamAppName appName;

    public String appVer;

	@Override
	public boolean equals(Object o) {
		if (o instanceof LamAppNV) {
			LamAppNV other = (LamAppNV)o;
			return LangUtil.equalsObject(this.appName, other.appName) && 
				LangUtil.equalsObject(this.appVer, other.appVer);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return LangUtil.hashMultiObjects(this.appName, this.appVer);
	}
	
	public static LamAppNV create(LamAppName appName, String appVer) {
	    LamAppNV ret = new LamAppNV();
        ret.appName = appName;
        ret.appVer = appVer;
        
        return ret;
	}
	
}
