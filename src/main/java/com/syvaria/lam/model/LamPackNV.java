/*
 * Pairs a pack name with a version string, with value equality so the pairs can be compared or
 * used in hashed collections.
 */
package com.syvaria.lam.model;

import com.syvaria.library.tools.LangUtil;

import org.json.JSONObject;

public class LamPackNV
{
	// ==========
	
	public LamPackName packName;
	public String packVer;
	
	// ==========
	
	@Override
	public boolean equals(Object other)
	{
		// Two pairs are equal only when both the name and the version match; hashCode uses the
		// same two fields, keeping the two methods consistent.
		if (other instanceof LamPackNV)
		{
			LamPackNV that = (LamPackNV)other;
			return (LangUtil.equalsObject(this.packName, that.packName)
					&& LangUtil.equalsObject(this.packVer, that.packVer));
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return LangUtil.hashMultiObjects(this.packName, this.packVer);
	}
	
	// ==========
	
	public static LamPackNV create(LamPackName packName, String packVer)
	{
		// No validation is done here; either argument may be null.
		LamPackNV ret = new LamPackNV();
		
		ret.packName = packName;
		ret.packVer = packVer;
		
		return ret;
	}
	
	public static LamPackNV createByJson(JSONObject json)
	{
		final LamPackNV ret;
		
		try
		{
			ret = new LamPackNV();
			
			// All three keys are required; a missing key throws, and the catch returns null.
			ret.packName = LamPackName.create(json.getString("organization"), json.getString("artifact"));
			ret.packVer = json.getString("version");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return ret;
	}
	
}
