/*
 * Identifies an app by organization and name, with equality and hash code built on both fields so
 * instances can serve as map keys.
 */
package com.syvaria.lam.model;

import com.syvaria.library.tools.LangUtil;

public class LamAppName {
	
	public String organization;
	public String name;

	@Override
	public boolean equals(Object o) {
		if (o instanceof LamAppName) {
			LamAppName other = (LamAppName)o;
			return LangUtil.equalsObject(this.organization, other.organization) && 
			    LangUtil.equalsObject(this.name, other.name);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return LangUtil.hashMultiObjects(this.organization, this.name);
	}
	
	@Override
    public String toString() {
        // For organization "org.a" and name "help" this gives "(app:org.a/help)".
        return "(app:" + organization + "/" + name + ")";
    }

    public static LamAppName create(String organization, String name) {
        LamAppName ret = new LamAppName();
        ret.organization = organization;
        ret.name = name;
        
        return ret;
    }
	
}
