/*
 * Describes one app inside a pack: createByJson fills it from the app's JSON entry, taking the
 * organization from the owning pack, and dumpAsDesc writes a subset of its fields back to JSON.
 * Both return null instead of throwing when anything in their body fails.
 */
package com.syvaria.lam.model;

import com.syvaria.lam.comp.LamEnv;

import java.util.Locale;

import org.json.JSONObject;

public class LamAppMeta {
	
    /**
     * Built from the owning pack's organization plus the JSON name, so the app's own JSON cannot
     * pick its organization.
     */
    public LamAppName appName;

    // 版本
    public String appVer;
    
    // 最小"有效"版本，低于此版本则认为本 app 无法再次用于本宿主 app 中，需要下载更新，而非替换
    public String minValidVer;

	public String appLabel;
	public String iconFilePath;
	public String mainPageFilePath;
    // 在初始化结束后，再延迟的时间方可用本app应用中，会影响更新替换
	public int readyDelay;
	// 此应用所依赖的宿主程序版本，不够的话会认为本应用在本宿主程序中
	// 　无法使用，需要更高版本的宿主程序。
	public String needHostVersion;

	public LamPackName belongPackName; //所属包的名称

	public static LamAppMeta createByJson(JSONObject jsonObj, LamPackName belongPack) {
	    LamAppMeta meta = null;
		try {
	        meta = new LamAppMeta();
	        meta.appName = LamAppName.create(belongPack.organization, jsonObj.getString("name"));
	        meta.appVer = jsonObj.getString("version");
	        // Optional keys fall back to org.json defaults: an absent min_valid_version or
	        // need_host_version becomes an empty string and an absent ready_delay becomes 0, while
	        // a missing name or version throws and the method returns null.
	        meta.minValidVer = jsonObj.optString("min_valid_version");
	        meta.appLabel = LamTool.jsonOptByLang(jsonObj, "label", Locale.getDefault()).toString();
	        meta.iconFilePath = LamTool.jsonOptByDpi(jsonObj, "icon", LamEnv.appContext.getResources().getDisplayMetrics()).toString();
	        meta.mainPageFilePath = LamTool.jsonOptByLang(jsonObj, "main_page", Locale.getDefault()).toString();
	        meta.readyDelay = jsonObj.optInt("ready_delay");
	        meta.needHostVersion = jsonObj.optString("need_host_version");
	        meta.belongPackName = belongPack;
		} catch (Exception e) {
		    e.printStackTrace();
	        meta = null;
		}
		
		return meta;
	}
	
	public static JSONObject dumpAsDesc(LamAppMeta app) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("organization", app.appName.organization);
            jsonObj.put("name", app.appName.name);
            jsonObj.put("version", app.appVer);
            jsonObj.put("label", app.appLabel);
            jsonObj.put("icon", app.iconFilePath);
            jsonObj.put("main_page", app.mainPageFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObj = null;
        }

        return jsonObj;
    }
	
}
