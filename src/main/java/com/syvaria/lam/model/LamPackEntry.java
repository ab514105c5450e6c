/*
 * Builds one pack-list entry from a JSON object, keeping that object so it can be written back out
 * as indented text.
 */
package com.syvaria.lam.model;

import org.json.JSONObject;

public class LamPackEntry
{
	// ==========
	
	private JSONObject __rawJson;
	
	// ==========
	
	public LamPackName packName;
	public String packVer;
	public String minValidVer;
	public boolean forDebug;
	public String downloadRelPath;
	public String cats;
	
	// ==========
	
	public static LamPackEntry createByJson(JSONObject json)
	{
		final LamPackEntry ret;
		
		try
		{
			ret = new LamPackEntry();
			
			// Keeping the source object lets dumpAsText reproduce every key, including the ones
			// not copied into fields.
			ret.__rawJson = json;
			
			// "organization", "artifact" and "version" are required; a missing one ends in the
			// catch and a null result. The optional fields default to "" or false.
			ret.packName = LamPackName.create(json.getString("organization"), json.getString("artifact"));
			ret.packVer = json.getString("version");
			ret.minValidVer = json.optString("min_valid_version");
			ret.forDebug = json.optBoolean("test");
			ret.downloadRelPath = json.optString("relative_path");
			ret.cats = json.optString("classifier");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return ret;
	}
	
	public static LamPackEntry createByText(String text)
	{
		final LamPackEntry ret;
		
		try
		{
			JSONObject json = new JSONObject(text);
			// A parse failure here, or a null from createByJson, both come back to the caller as
			// null.
			ret = createByJson(json);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return ret;
	}
	
	public static String dumpAsText(LamPackEntry pack)
	{
		final String text;
		
		try
		{
			JSONObject json = pack.__rawJson;
			
			text = json.toString(LamConst.JSON_INDENT_SPACES);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return text;
	}
	
}
