/*
 * Serves a read-only list of Lam apps to other components through a content provider. Startup is
 * split in two: phase 1 runs during onCreate and phase 2 runs in the background, and every query
 * blocks until phase 2 has finished. A query on "apps" either lists every app, or is turned into a
 * single-app lookup when it carries an app_url selection. A query on "apps/<url>" returns that one
 * app. Rows come from LamPackManager and are written into a MatrixCursor. Any failure is logged
 * and yields a null cursor, and insert, update and delete change nothing.
 */
package com.syvaria.lam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.comp.LamPackManager;
import com.syvaria.lam.model.LamAppMeta;
import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamProcess;
import com.syvaria.lam.model.LamTool;
import com.syvaria.library.log.JLogger;

import java.util.List;

public class LamMainProvider extends ContentProvider {
	
	private static JLogger logger = JLogger.getLogger("LamMainProvider");
	
	private static final int CODE_APPS = 1;
	private static final int CODE_APPS_URL = 2;
	
	private static final UriMatcher msURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		msURIMatcher.addURI("com.syvaria.lam.provider", "apps", CODE_APPS);
		msURIMatcher.addURI("com.syvaria.lam.provider", "apps/*", CODE_APPS_URL);
	}
	
	/**
	 * Phase 1 must run synchronously so later calls have an environment. Phase 2 is started
	 * without a callback or handler, and query waits for it.
	 */
	public boolean onCreate() {
		
		LamEnv.tryInitPhase1(getContext(), LamProcess.MAIN);
		
		LamEnv.tryInitPhase2Async(null, null);
		return true;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		/**
		 * 等待框架后初始化完成
		 */
		LamEnv.waitPhase2Inited();
		
		int uriCode = msURIMatcher.match(uri);
		
		Cursor retCursor;
		
		switch (uriCode) {
		case CODE_APPS: {
			retCursor = doQueryApps(uri, projection, selection, selectionArgs, sortOrder);
			break;
		}
		
		case CODE_APPS_URL: {
			retCursor = doQueryAppsName(uri, projection, selection, selectionArgs, sortOrder);
			break;
		}
		
		default: {
			logger.error("main provide unknown uri: " + uri);
			retCursor = null;
			break;
		}
		}
		
		return retCursor;
	}
	
	
	/**
	 * Handles three cases: a selection is parsed and redirected to the single-app lookup, no
	 * selection and no sortOrder lists all apps, and a sortOrder without a selection is rejected.
	 */
	private Cursor doQueryApps(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		Cursor retCursor;
		
		if (selection != null) {
			
			/**
			 * selection 的格式为 app_url = ?
			 */
			
			String[] nv = selection.split("=");
			if (nv.length != 2) {
				/**
				 * invalid selection
				 */
				logger.error("selection invalid: " + selection);
				retCursor = null;
			} else {
				String n = nv[0].trim();
				if (!"app_url".equals(n)) {
					logger.error("unsupported selection's col: " + n);
					logger.error("  expect selection app_url!");
					retCursor = null;
				} else {
					String appUrl = nv[1].trim();
					if (appUrl.equals("?")) {
						/**
						 * 以 ? 形式作为参数
						 */
						if (selectionArgs == null || selectionArgs.length == 0) {
							logger.error("expect selectionArgs");
							return null;
						} else {
							appUrl = selectionArgs[0];
						}
					} else {
						/**
						 * 直接形式作为参数
						 */
						if ((appUrl.startsWith("\"") && appUrl.endsWith("\"")) ||
								(appUrl.startsWith("'") && appUrl.endsWith("'"))) {
							appUrl = appUrl.substring(1, appUrl.length() - 1);
						} else {
							logger.error("invalid app_url value: " + appUrl);
							return null;
						}
					}
					if (!LamTool.isLamAppUrl(appUrl)) {
						logger.error("invalid appUrl: " + appUrl);
						retCursor = null;
					} else {
						/**
						 * 转向 doQueryAppsName(uri)
						 */
						Uri uriOfAppUrl = Uri.withAppendedPath(uri, appUrl);
						// The caller's projection is passed on to the lookup.
						retCursor = doQueryAppsName(uriOfAppUrl, projection, null, null, null);
					}
				}
			}
			
		} else if (selection == null && sortOrder == null) {
			/**
			 * 没有 selection 也没有 sortOrder 则返回所有 app
			 */
			
			LamPackManager packManager = LamPackManager.getInstance();
			List<LamAppMeta> allApps = packManager.getAllApps();
			if (allApps == null) {
				logger.error("get all apps failed: " + uri);
				retCursor = null;
			} else {
				String[] cols = LamTool.validateProjection(projection, LamConst.MAIN_PROVIDER_APPS_COLUMN_NAMES);
				if (cols == null) {
					logger.error("invalid projection: " + uri);
					retCursor = null;
				} else {
					// Adds one row per app in the order getAllApps returns them. An empty list
					// gives a cursor with columns but no rows.
					retCursor = new MatrixCursor(cols);
					
					String curPacksDirPath = LamEnv.getCurPacksDirPath();
					for (LamAppMeta app : allApps) {
						LamTool.addAppRowIntoMatrixCursor((MatrixCursor)retCursor, app, curPacksDirPath);
					}
				}
			}
		} else {
			logger.error("unsupport args: " + uri);
			retCursor = null;
		}
		
		return retCursor;
	}
	
	
	/**
	 * An unparsable name, an unknown app or a bad projection yields null rather than an empty
	 * cursor. On success the cursor holds exactly one row.
	 */
	private Cursor doQueryAppsName(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		Cursor retCursor = null;
		
		if (selection != null || sortOrder != null) {
			logger.error("unsupport args: " + uri);
		} else {
			String uriPath = uri.getPath();
			// Drops the leading "/apps/" from the decoded path before parsing the app name.
			String appUrl = uriPath.substring("/apps/".length());
			LamAppName appName = LamTool.extractAppNameFromUrl(appUrl);
			if (appName == null) {
				logger.error("extract app name failed: " + uri);
			} else {
				LamPackManager packManager = LamPackManager.getInstance();
				LamAppMeta app = packManager.getApp(appName);
				if (app == null) {
					logger.error("get app failed: " + uri);
				} else {
					String[] cols = LamTool.validateProjection(projection, LamConst.MAIN_PROVIDER_APPS_COLUMN_NAMES);
					if (cols == null) {
						logger.error("invalid projection: " + uri);
					} else {
						retCursor = new MatrixCursor(cols);
						
						String curPacksDirPath = LamEnv.getCurPacksDirPath();
						LamTool.addAppRowIntoMatrixCursor((MatrixCursor)retCursor, app, curPacksDirPath);
						
					}
				}
			}
		}
		return retCursor;
	}


}
