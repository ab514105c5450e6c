/*
 * Gives client apps static helpers for talking to Lam. They start its service, address its main
 * activity with an app url, and query its provider for all apps or one app. They also watch the
 * app list for changes and diff two snapshots of it by app url. The Lam package name can be set
 * once through setupLamPackageName. If it is left unset, each helper targets the caller's own
 * package. Query results are read positionally into LamAppRow objects, so they depend on the
 * column order in LAM_APP_COLS.
 */
package com.syvaria.lam.caller_assist;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调用方接入辅助类. 
 * 该辅助类不是必须使用, 只是可以给调用方提供一些通用的接入方法, 方便没有特殊做法接入时使用.
 * 对于特殊做法接入, 调用方仍可以按自己的方式与与 Lam 通讯
 */
public class LamAppHelper {
	/**
	 * Lam 的应用包名可以由调用方设定
	 */
	private static String msLamPackageName = null;
	/**
	 * Copied from LamConst, so the intents built here name the same service, activity, actions and
	 * extra that the Lam side checks.
	 */
	private static String LAM_APP_SERVICE_CLASSNAME = LamConst.MAIN_SERVICE_CLASSNAME;
	private static String LAM_APP_SERVICE_ACTION_STARTUP_LAM = LamConst.LAM_APP_SERVICE_ACTION_STARTUP_LAM;
	private static String LAM_MAIN_ACTIVITY_CLASSNAME = LamConst.MAIN_ACTIVITY_CLASSNAME;
	private static String LAM_MAIN_ACTIVITY_ACTION_OPEN_APP = LamConst.LAM_MAIN_ACTIVITY_ACTION_OPEN_APP;
	private static String LAM_MAIN_ACTIVITY_EXTRA_APP_URL = LamConst.LAM_MAIN_ACTIVITY_EXTRA_APP_URL;
	
	private static Uri LAM_APPS_URI = LamConst.MAIN_PROVIDER_APPS_CONTENT_URI;
	/**
	 * The order matters, because doBuildAppRowBy reads columns by index 0 to 3 from a cursor
	 * queried with this projection.
	 */
	private static String[] LAM_APP_COLS = {"app_url", 
		"app_ver",
		"app_label",
		"icon_file_url"};
	
	private static final Uri LAM_OBSERVED_URI = LAM_APPS_URI;
	
	
	private LamAppHelper() {
	}
	
	/**
	 * 调用方使用前, 先设置 Lam 的包名
	 */
	public static void setupLamPackageName(String lamPackageName) {
		msLamPackageName = lamPackageName;
	}
	
	/**
	 * A null or empty configured name falls back to the caller's own package, so an app that hosts
	 * Lam itself needs no setup.
	 */
	private static String doGetLamPackageName(Context ctx) {
		return !TextUtils.isEmpty(msLamPackageName) ? msLamPackageName :
			ctx.getPackageName();
	}
	
	/**
	 * 启动 Lam
	 */
	public static void startupLam(Context ctx) {
		
		Intent startLamServiceIntent = new Intent();
		startLamServiceIntent.setClassName(doGetLamPackageName(ctx), LAM_APP_SERVICE_CLASSNAME);
		startLamServiceIntent.setAction(LAM_APP_SERVICE_ACTION_STARTUP_LAM);
		
		// LamMainService treats this action as a plain trigger for its initialisation.
		ctx.startService(startLamServiceIntent);

	}
	
	/**
	 * 让 intent 携带需要打开的应用的 url
	 * @param openIntent
	 * @param appUrl
	 */
	public static void decorateOpenAppActivityIntent(Context ctx, Intent openIntent, String appUrl) {
		// Overwrites any component and action already set on openIntent.
		openIntent.setClassName(doGetLamPackageName(ctx), LAM_MAIN_ACTIVITY_CLASSNAME);
		openIntent.setAction(LAM_MAIN_ACTIVITY_ACTION_OPEN_APP);
		openIntent.putExtra(LAM_MAIN_ACTIVITY_EXTRA_APP_URL, appUrl);
	}
	
	/**
	 * 从 intent 中取出外部传入的应用 url
	 * @param openIntent, 外部传过来的意图包
	 * @return 返回外部传入的 url
	 */
	public static String extractAppUrlFromIntent(Intent openIntent) {
		return openIntent == null ? 
				null : openIntent.getStringExtra(LAM_MAIN_ACTIVITY_EXTRA_APP_URL);
	}
	
	
	/**
	 * 查询 Lam 所有应用. 使用的 query() 方法见 LamMainProvider#query()
	 * @param ctx
	 * @return 如果查询成功, 返回查询到的应用列表
	 *          如果查询失败, 返回 null
	 */
	public static List<LamAppRow> queryAllApps(Context ctx) {
		List<LamAppRow> ret = null;
		
		ContentResolver cr = ctx.getContentResolver();
		
		Cursor cursor = cr.query(
				
                LAM_APPS_URI, // url for rows
                LAM_APP_COLS, // returned cols
                
                null, // selection
                null, // selection args
                null // order
                );
        
        if (cursor != null) {
            try {
            	

				// Returns null when the provider returns no cursor, and an empty list when there
				// are no rows. The finally block still closes the cursor if the loop returns
				// early.
				ret = new ArrayList<LamAppRow>();
				while (cursor.moveToNext()) {
					LamAppRow appRow = doBuildAppRowBy(cursor);
					if (appRow == null) {
						// error! read the app row failed 
						return null;
					} else {
						ret.add(appRow);
					}
				}
            } finally {
                cursor.close();
            }
        }
        return ret;
	}
	
	/**
	 * 查询 Lam 一个应用. 使用的 query() 方法见 LamMainProvider#query()
	 * @param ctx
	 * @return 如果查询成功, 返回查询到的应用; 
	 *         如果查询不到, 返回 null
	 *          如果查询失败, 返回 null
	 */
	public static LamAppRow queryApp(Context ctx, String appUrl) {
		LamAppRow ret = null;
		
		// A null or empty url returns null without querying.
		if (!TextUtils.isEmpty(appUrl)) {
		
			ContentResolver cr = ctx.getContentResolver();
			
			// The provider splits this on "=" and takes the first selectionArgs entry as the url.
			String selection = "app_url = ?";
			String[] selectionArgs = {appUrl};
			Cursor cursor = cr.query(
					
	                LAM_APPS_URI, // url for rows
	                LAM_APP_COLS, // returned cols
	                
	                selection,
	                selectionArgs,
	                null // order
	                );
	        
	        if (cursor != null) {
	            try {
	            	
					// Only the first row is read. The provider returns at most one row for this
					// form.
					if (cursor.moveToFirst()) {
						ret = doBuildAppRowBy(cursor);
					}
	            } finally {
	                cursor.close();
	            }
	        }
		}

        return ret;
	}
	
	/**
	 * Assumes the cursor is positioned on a row and that its columns follow LAM_APP_COLS.
	 */
	private static LamAppRow doBuildAppRowBy(Cursor cursor) {
		LamAppRow ret = null;
		
		if (cursor == null) {
			ret = null;
		} else {
			ret = new LamAppRow();
			int index = 0;
			ret.appUrl = cursor.getString(index++);
			ret.appVer = cursor.getString(index++);
			ret.appLabel = cursor.getString(index++);
			ret.iconFileUrl = cursor.getString(index++);
		}
		return ret;
	}
	
	/**
	 * 监听应用列表变更. 当应用列表发生变更时, 会收到应用列表变更的通知
	 * @param ctx
	 * @param observer
	 */
	public static void registerAppsObserver(Context ctx, ContentObserver observer) {
		ContentResolver cr = ctx.getContentResolver();
		// Because notifyForDescendants is false, only notifications made on exactly the apps uri
		// reach the observer, and notifications on "apps/<url>" do not.
		cr.registerContentObserver(LAM_OBSERVED_URI, false, observer);
	}
	
	/**
	 * 停止监听应用列表变更
	 * @param ctx
	 * @param observer
	 */
	public static void unregisterAppsObserver(Context ctx, ContentObserver observer) {
		ContentResolver cr = ctx.getContentResolver();
		cr.unregisterContentObserver(observer);
	}
	
	/**
	 * 应用列表对比, 可用于观察应用列表发生的变更
	 * @param oldAppList 旧应用列表
	 * @param newAppList 新应用列表
	 * @return LamAppListDiff 用于返回 "增, 删, 改" 信息
	 */
	public static LamAppListDiff compareAppList(Collection<LamAppRow> oldAppList, Collection<LamAppRow> newAppList) {
		
		// Rows are matched by appUrl. For example, old {a v1, b v1} and new {a v2, c v1} give
		// updated a, added c and removed b. A duplicate url in the old list keeps only its last
		// row. A duplicate in the new list is reported as added the second time. Null lists throw.
		LamAppListDiff ret = new LamAppListDiff();
		
		ret.added = new ArrayList<LamAppRow>();
		ret.removed = new ArrayList<LamAppRow>();
		ret.updated = new ArrayList<LamAppRow>();
		ret.unchanged = new ArrayList<LamAppRow>();
		
		Map<String, LamAppRow> oldAppMap = new HashMap<String, LamAppRow>();
		for (LamAppRow oldApp : oldAppList) {
			oldAppMap.put(oldApp.appUrl, oldApp);
		}
		
		for (LamAppRow newApp : newAppList) {
			LamAppRow oldApp = oldAppMap.remove(newApp.appUrl);
			if (oldApp == null) {
				/**
				 * 旧的没有, 新的有, 这就是新增加的
				 */
				ret.added.add(newApp);
			} else {
				/**
				 * 旧有新有, 对比 appVer 来看是否有更新
				 */
				if (LamTool.compareVersion(newApp.appVer, oldApp.appVer) != 0) {
					/**
					 * 版本号不同, 即视为有更新
					 */
					ret.updated.add(newApp);
				} else {
					ret.unchanged.add(newApp);
				}
			}
		}
		if (!oldAppMap.isEmpty()) {
			/**
			 * 旧的有, 新的没有, 这就是删掉的
			 */
			ret.removed.addAll(oldAppMap.values());
		}
		
		return ret;
	}
	
	
	/**
	 * Returns null for an empty url or one that LamTool cannot parse.
	 */
	public static LamAppOrgName extractAppOrgName(String appUrl) {
		LamAppOrgName ret = null;
		
		if (!TextUtils.isEmpty(appUrl)) {
			LamAppName n = LamTool.extractAppNameFromUrl(appUrl);
			if (n != null) {
				ret = new LamAppOrgName();
				ret.organization = n.organization;
				ret.name = n.name;
			}
		}

		return ret;
	}
	
	/**
	 * Reverses extractAppOrgName by rebuilding the url from the organization and name, and passes
	 * null through.
	 */
	public static String rebuildAppUrl(LamAppOrgName appOrgName) {
		return appOrgName == null ? null :
			LamTool.makeLamAppUrl(LamAppName.create(appOrgName.organization, appOrgName.name));
	}

}
