/*
 * Parses the JSON text of a pack list into every pack entry plus a filtered list and name-keyed
 * map, and saves it to a main file and a backup copy. loadFromFile reads the main path through
 * doLoadFromFile and createByText; if that yields null it retries the backup path and flags the
 * result with __isDup. saveToFile renders text with dumpAsText, which writes the current _etag and
 * _myCat back into the retained raw JSON. The backup is written first and the main file second.
 */
package com.syvaria.lam.model;

import android.text.TextUtils;

import com.syvaria.lam.util.LamFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LamGplInfo
{
	// ==========
	
	private JSONObject __rawJson;
	
	// ==========
	
	/* internal */ public boolean __isDup;
	
	// ==========
	
	public String gplVer;
	
	// ==========
	
	public List<LamPackEntry> allPackList;
	/**
	 * allPackList keeps every parsed entry; packList and packMap hold only the entries that pass
	 * the filters in createByText.
	 */
	public List<LamPackEntry> packList;
	/**
	 * Keyed by LamPackName equality, so when two kept entries share a name the later one replaces
	 * the earlier here while both stay in packList.
	 */
	public Map<LamPackName, LamPackEntry> packMap;
	
	// ==========
	
	public String zipPackDownloadUrlBase;
	
	/**
	 * Empty strings stand in for absent "_etag" and "_my_cat" keys when parsed, because optString
	 * returns "" for missing keys.
	 */
	public String _etag;
	public String _myCat;
	
	// ==========
	
	public static LamGplInfo createEmpty()
	{
		LamGplInfo ret = new LamGplInfo();
		
		// With no raw JSON, dumpAsText fails on this instance and returns null, so saveToFile
		// writes nothing for it.
		ret.__rawJson = null;
		ret.__isDup = true;
		
		ret.gplVer = "";
		
		ret.allPackList = new ArrayList<LamPackEntry>();
		ret.packList = new ArrayList<LamPackEntry>();
		ret.packMap = new HashMap<LamPackName, LamPackEntry>();
		
		ret.zipPackDownloadUrlBase = "";
		ret._etag = null;
		ret._myCat = null;
		
		return ret;
	}
	
	public static LamGplInfo createByText(String text)
	{
		LamGplInfo ret;
		
		try
		{
			ret = new LamGplInfo();
			
			LamGplInfo gplInfo = ret;
			JSONObject json = new JSONObject(text);
			
			gplInfo.__rawJson = json;
			gplInfo.__isDup = false;
			
			// "version" is required: getString throws when it is missing, and the catch turns the
			// whole result into null.
			gplInfo.gplVer = json.getString("version");
			
			gplInfo.allPackList = new ArrayList<LamPackEntry>();
			gplInfo.packList = new ArrayList<LamPackEntry>();
			gplInfo.packMap = new HashMap<LamPackName, LamPackEntry>();
			
			JSONArray packListJson = json.optJSONArray("pack_list");
			int packCount = (packListJson != null ? packListJson.length() : 0);
			for (int i = 0; i < packCount; ++i)
			{
				JSONObject packJson = packListJson.getJSONObject(i);
				LamPackEntry packEntry = LamPackEntry.createByJson(packJson);
				if (packEntry == null)
				{
					// One malformed entry rejects the whole list instead of skipping just that
					// entry.
					return null;
				}
				
				gplInfo.allPackList.add(packEntry);
			}
			
			for (LamPackEntry packEntry : gplInfo.allPackList)
			{
				// 如果是调试包且不使用调试包、忽略
				if (!LamConst.DEBUGGING_USING_TESTTING_PACKS && packEntry.forDebug)
				{
					continue;
				}
				
				// 如果是定制的黑名单组织，忽略
				if (!TextUtils.isEmpty(LamConst.BLACK_PACK_ORGANIZATION) && LamConst.BLACK_PACK_ORGANIZATION.equals(packEntry.packName.organization))
				{
					continue;
				}
				
				// 应用分类匹配
				if (!TextUtils.isEmpty(LamConst.MY_PACK_CAT) && !TextUtils.isEmpty(packEntry.cats))
				{
					// Padding both sides with the splitter makes the match whole-token only: if
					// the splitter were ",", cats "a,bc" becomes ",a,bc," and my cat "b" becomes
					// ",b,", which is not found. Entries with empty cats, or any entry when
					// MY_PACK_CAT is empty, skip this check and are kept.
					String catsEx = LamConst.PACK_CAT_SPLITTER + packEntry.cats + LamConst.PACK_CAT_SPLITTER;
					String myCatEx = LamConst.PACK_CAT_SPLITTER + LamConst.MY_PACK_CAT + LamConst.PACK_CAT_SPLITTER;
					String defCatEx = LamConst.PACK_CAT_SPLITTER + LamConst.DEFAULT_PACK_CAT + LamConst.PACK_CAT_SPLITTER;
					
					if (!catsEx.contains(myCatEx) && !catsEx.contains(defCatEx))
					{
						// An entry is kept if its categories contain either this device's category
						// or the default category.
						continue;
					}
				}
				
				gplInfo.packList.add(packEntry);
				gplInfo.packMap.put(packEntry.packName, packEntry);
			}
			
			gplInfo.zipPackDownloadUrlBase = json.optString("download_basic_url");
			gplInfo._etag = json.optString("_etag");
			gplInfo._myCat = json.optString("_my_cat");
		}
		catch (Exception e)
		{
			ret = null;
		}
		
		return ret;
	}
	
	public static String dumpAsText(LamGplInfo gpl)
	{
		final String text;
		
		try
		{
			JSONObject json = gpl.__rawJson;
			// This mutates the raw JSON shared with the instance, so later dumps also carry these
			// values.
			json.put("_etag", gpl._etag);
			json.put("_my_cat", gpl._myCat);
			
			text = json.toString(LamConst.JSON_INDENT_SPACES);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return text;
	}
	
	public static LamGplInfo loadFromFile(String filePath)
	{
		LamGplInfo gpl = doLoadFromFile(filePath);
		if (gpl == null)
		{
			// 由于正式文件加载失败，试着从备份文件中读取
			
			String dupFilePath = filePath + LamConst.DUP_GPL_FILEEXT;
			// The backup path is the main path plus the same suffix that saveToFile uses.
			gpl = doLoadFromFile(dupFilePath);
			if (gpl != null)
			{
				gpl.__isDup = true;
			}
		}
		
		return gpl;
	}
	
	private static LamGplInfo doLoadFromFile(String filePath)
	{
		String text = LamFileUtil.readTextFile(filePath);
		return (TextUtils.isEmpty(text) ? null : createByText(text));
	}
	
	public static boolean saveToFile(LamGplInfo gpl, String filePath)
	{
		boolean saved = false;
		
		String text = dumpAsText(gpl);
		if (!TextUtils.isEmpty(text))
		{
			String dupFilePath = filePath + LamConst.DUP_GPL_FILEEXT;
			// Returns true only if both writes succeed. Since the main file is deleted only after
			// the backup is written, a failed main write still leaves a readable backup for
			// loadFromFile.
			LamFileUtil.delete(dupFilePath);
			
			// 先存备份文件，然后再存正式文件
			
			if (LamFileUtil.writeTextFile(dupFilePath, text))
			{
				LamFileUtil.delete(filePath);
				if (LamFileUtil.writeTextFile(filePath, text))
				{
					saved = true;
				}
			}
		}
		
		return saved;
	}
	
}
