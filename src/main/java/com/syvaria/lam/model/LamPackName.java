/*
 * Identifies a pack by organization and artifact, with value equality so it can key maps such as
 * LamGplInfo.packMap.
 */
package com.syvaria.lam.model;

import com.syvaria.library.tools.LangUtil;

public class LamPackName
{
	// ==========
	
	public String organization;
	public String artifact;
	
	// ==========
	
	@Override
	public boolean equals(Object other)
	{
		// Both fields must match; hashCode hashes the same two fields, as HashMap keys require.
		if (other instanceof LamPackName)
		{
			LamPackName that = (LamPackName)other;
			return (LangUtil.equalsObject(this.organization, that.organization) && LangUtil.equalsObject(this.artifact, that.artifact));
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return LangUtil.hashMultiObjects(this.organization, this.artifact);
	}
	
	// ==========
	
	@Override
	public String toString()
	{
		// For example, organization "org" and artifact "app" print as "(pack:org/app)".
		return "(pack:" + this.organization + "/" + this.artifact + ")";
	}
	
	// ==========
	
	public static LamPackName create(String organization, String artifact)
	{
		LamPackName ret = new LamPackName();
		
		ret.organization = organization;
		ret.artifact = artifact;
		
		return ret;
	}
	
}
