/*
 * Loads a pack's manifest file: the pack's own metadata plus the metadata of each app it contains.
 * The result is accepted only if the manifest names the expected pack.
 */
package com.syvaria.lam.model;

import com.syvaria.lam.util.LamFileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LamPackManif
{
	// ==========
	
	public LamPackMeta packMeta;
	/**
	 * Each app entry is built with the owning pack's name, so it can later resolve paths inside
	 * that pack's directory.
	 */
	public List<LamAppMeta> appMetaList;
	
	// ==========
	
	public static LamPackManif loadFromFile(String filePath, LamPackName expectPackName)
	{
		final LamPackManif ret;
		
		try
		{
			ret = new LamPackManif();
			
			// Any exception while reading or parsing is caught below and turns into null.
			String text = LamFileUtil.readTextFile(filePath);
			JSONObject json = new JSONObject(text);
			
			JSONObject packMetaJson = json.getJSONObject("pack_meta");
			ret.packMeta = LamPackMeta.createByJson(packMetaJson);
			// Rejects a manifest whose organization and artifact differ from what the caller
			// expected, using LamPackName.equals.
			if (ret.packMeta == null || !expectPackName.equals(ret.packMeta.packName))
			{
				return null;
			}
			
			ret.appMetaList = new ArrayList<LamAppMeta>();
			
			JSONArray appMetaListJson = json.optJSONArray("app_meta_list");
			int appMetaCount = (appMetaListJson != null ? appMetaListJson.length() : 0);
			for (int i = 0; i < appMetaCount; ++i)
			{
				JSONObject appMetaJson = appMetaListJson.getJSONObject(i);
				LamAppMeta appMeta = LamAppMeta.createByJson(appMetaJson, ret.packMeta.packName);
				if (appMeta == null)
				{
					// A single invalid app entry discards the whole manifest.
					return null;
				}
				
				ret.appMetaList.add(appMeta);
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
