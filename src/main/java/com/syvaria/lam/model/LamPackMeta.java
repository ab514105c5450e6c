/*
 * Parses pack metadata from a manifest JSON object: name, versions, debug flag, entry class name
 * and the list of packs it depends on.
 */
package com.syvaria.lam.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LamPackMeta
{
	// ==========
	
	public LamPackName packName;
	public String packVer;
	public String minValidVer;
	public boolean forDebug;
	public String packObjectClassName;
	/**
	 * Each dependency is an exact name-and-version pair parsed by LamPackNV.
	 */
	public List<LamPackNV> depList;
	
	// ==========
	
	protected static LamPackMeta createByJson(JSONObject json)
	{
		final LamPackMeta ret;
		
		try
		{
			ret = new LamPackMeta();
			
			// The three identity keys are required; the other fields fall back to "" or false when
			// absent.
			ret.packName = LamPackName.create(json.getString("organization"), json.getString("artifact"));
			ret.packVer = json.getString("version");
			ret.minValidVer = json.optString("min_valid_version");
			ret.forDebug = json.optBoolean("test");
			ret.packObjectClassName = json.optString("pack_object_class_name");
			
			ret.depList = new ArrayList<LamPackNV>();
			
			JSONArray depListJson = json.optJSONArray("dep_list");
			int depCount = (depListJson != null ? depListJson.length() : 0);
			for (int i = 0; i < depCount; ++i)
			{
				JSONObject depJson = depListJson.getJSONObject(i);
				LamPackNV dep = LamPackNV.createByJson(depJson);
				if (dep == null)
				{
					// One malformed dependency makes the whole metadata null, which in turn
					// rejects the manifest that holds it.
					return null;
				}
				
				ret.depList.add(dep);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return ret;
	}
	
}
