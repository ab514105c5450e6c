/*
 * Keeps an in-memory list of the light apps the LAM side reports and mirrors their changes onto
 * the launcher's screens. prepare creates one shared instance, and getInstance returns null until
 * then; the constructor loads the list on a background thread, reads the saved url list from
 * launcher config and registers a content observer. Readers copy rows into new LightApp objects
 * while holding the list's monitor. The observer swaps in the new list, saves its urls and passes
 * the diff to the launcher model. A separate comma-joined config string records deleted urls.
 */
package com.syvaria.home.foundation.lightapp;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.text.TextUtils;
import android.util.Log;

import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.lam.caller_assist.LamAppHelper;
import com.syvaria.lam.caller_assist.LamAppListDiff;
import com.syvaria.lam.caller_assist.LamAppRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LightAppManager { 

	private Context mContext;
	private List<LamAppRow> mAllLamApps = new ArrayList<LamAppRow>();

	/**
	 * Urls saved in config as a JSON array and read once in init, so later saves by the observer
	 * do not change it; null when nothing is saved or parsing fails.
	 */
	private List<String> mInstalledAppUrls = new ArrayList<String>();

	/**
	 * Double-checked creation: the outer test skips locking once the instance exists, and the
	 * inner one stops a thread that waited on the lock from building a second one.
	 */
	public static void prepare(Context context) {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null)
					sInstance = new LightAppManager(context);
			}
		}
	}

	public static LightAppManager getInstance() {
		return sInstance;
	}

	private LightAppManager(Context context) {
		mContext = context;

		// prepare returns at once; until init fills the list, the getters return empty lists or
		// null.
		new Thread(new Runnable() {

			@Override
			public void run() {
				init();

			}
		}).start();
	}

	/**
	 * Starts the LAM side, copies its rows, loads the saved urls, and registers the observer last,
	 * so the first change is diffed against a filled list.
	 */
	private void init() {
		LamAppHelper.startupLam(mContext);
		List<LamAppRow> tlist = LamAppHelper.queryAllApps(mContext);
		if (null != tlist) {
			synchronized (mAllLamApps) {
				mAllLamApps.addAll(tlist);
			}
		}
		mInstalledAppUrls = getInstalledAppUrls();
		LamAppHelper.registerAppsObserver(mContext, LIGHT_APP_OBSERVER);
	}

	public List<LightApp> getAllLightApp() {
		List<LightApp> lightApps = new ArrayList<LightApp>();
		LightApp app = null;
		synchronized (mAllLamApps) {
			for (LamAppRow lam : mAllLamApps) {
				app = new LightApp();
				app.appUrl = lam.appUrl;
				app.appLabel = lam.appLabel;
				app.appVer = lam.appVer;
				app.iconFilePath = doExtractPathOfFileUrl(lam.iconFileUrl);
				lightApps.add(app);
			}
		}
		return lightApps;
	}

	/**
	 * Keeps rows whose url is absent from the saved url list; when that list is null the result is
	 * empty, not every app.
	 */
	public List<LightApp> getNotInstalledLightApp() {
		List<LightApp> lightApps = new ArrayList<LightApp>();
		LightApp app = null;
		synchronized (mAllLamApps) {
			for (LamAppRow lam : mAllLamApps) {
				if (null != mInstalledAppUrls && !mInstalledAppUrls.contains(lam.appUrl)) {
					app = new LightApp();
					app.appUrl = lam.appUrl;
					app.appLabel = lam.appLabel;
					app.appVer = lam.appVer;
					app.iconFilePath = doExtractPathOfFileUrl(lam.iconFileUrl);
					lightApps.add(app);
				}
			}
		}
		return lightApps;
	}
	
	// Deleted urls are stored as "url1,url2,"; a leading comma lets each entry match as ",url,".
	public boolean isDeletedLam(String url){
		String deletedLamUrls = LauncherConfig.getInstance().getDeletedLamUrls();
		String deletedLamUrlsOrig = "," + deletedLamUrls;
		// With stored "a,b," the checked string is ",a,b,", so url "b" matches ",b," while url
		// "ab" finds no ",ab," and is not reported as deleted.
		if (deletedLamUrlsOrig.contains("," + url + ",")) {
			return true;
		}
		return false;
	}
	
	/**
	 * This removes every ",url," match, adjacent ones included. For example, stored "a,b," without "a"
	 * becomes ",a,b,", then ",b,", and is saved as "b,".
	 */
	public void deleteLamFromConfig(String url){
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String deletedLamUrls = LauncherConfig.getInstance().getDeletedLamUrls();
		String deletedLamUrlsOrig = "," + deletedLamUrls;
		while (deletedLamUrlsOrig.contains("," + url + ",")) {
			deletedLamUrlsOrig = deletedLamUrlsOrig.replace("," + url + ",", ",");
		}
		// Each replacement leaves a comma in place, so the string still starts with the one added
		// above, which substring(1) drops.
		LauncherConfig.getInstance().setDeletedLamUrls(deletedLamUrlsOrig.substring(1));
	}
	
	/**
	 * Records url in the deleted-url string by appending it with a trailing comma, so stored "a,"
	 * plus "b" becomes "a,b,"; there is no duplicate check, so a url can appear twice.
	 */
	public void addLamFromConfig(String url){
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String deletedLamUrls = LauncherConfig.getInstance().getDeletedLamUrls();
		String deletedLamUrlsOrig = deletedLamUrls + url + ",";
		LauncherConfig.getInstance().setDeletedLamUrls(deletedLamUrlsOrig);
	}

	public String extractAppUrlFromIntent(Intent intent) {
		return LamAppHelper.extractAppUrlFromIntent(intent);
	}

	/**
	 * Returns a copy of the first row whose url equals url, or null when none matches.
	 */
	public LightApp getLightByAppUrl(String url) {
		LightApp app = null;
		synchronized (mAllLamApps) {
			for (LamAppRow lam : mAllLamApps) {
				if (lam.appUrl.equals(url)) {
					app = new LightApp();
					app.appUrl = lam.appUrl;
					app.appLabel = lam.appLabel;
					app.appVer = lam.appVer;
					app.iconFilePath = doExtractPathOfFileUrl(lam.iconFileUrl);
					return app;
				}
			}
		}
		return app;
	}

	public void onLightAppChanged(List<LamAppRow> added,
			List<LamAppRow> removed, List<LamAppRow> updated) {
		if (null != added && added.size() > 0) {
			onAddedLams(added);
		}
		if (null != removed && removed.size() > 0) {
			onRemovedLams(removed);
		}
		if (null != updated && updated.size() > 0) {
			onUpdatedLams(updated);
		}
	}

	private void onAddedLams(List<LamAppRow> lams) {
		if (null != lams) {
			for (LamAppRow l : lams) {
				LightApp app = convertToLightApp(l);
				LauncherShortcutInfo shortcut = LightAppHelper
						.convertToShortcut(mContext, app);
				if (null != shortcut) {
					SyvariaApplication.getInstance().getLauncherModel()
							.addShortcutToScreen(shortcut);
				}
			}
		}
	}

	/**
	 * The shortcut is built only to check that conversion succeeded; the removal itself goes by
	 * the row's url.
	 */
	private void onRemovedLams(List<LamAppRow> lams) {
		if (null != lams) {
			for (LamAppRow l : lams) {
				LightApp app = convertToLightApp(l);
				LauncherShortcutInfo shortcut = LightAppHelper
						.convertToShortcut(mContext, app);
				if (null != shortcut) {
					SyvariaApplication.getInstance().getLauncherModel()
							.deleteLightApp(l.appUrl);
				}
			}
		}
	}

	/**
	 * An update deletes the app's stored tiles by its url and then adds the new row's shortcut.
	 */
	private void onUpdatedLams(List<LamAppRow> lams) {
		if (null != lams) {
			for (LamAppRow l : lams) {
				LightApp app = convertToLightApp(l);
				LauncherShortcutInfo shortcut = LightAppHelper
						.convertToShortcut(mContext, app);
				if (null != shortcut) {
					SyvariaApplication.getInstance().getLauncherModel()
							.deleteLightApp(l.appUrl);
					SyvariaApplication.getInstance().getLauncherModel()
							.addShortcutToScreen(shortcut);
				}
			}
		}
	}

	/**
	 * Writes each row's url into a JSON array string, giving "[]" when the list is null or empty.
	 */
	private void saveAppUrlToConfig(List<LamAppRow> lstApp) {
		JSONArray jArr = new JSONArray();
		if (null != lstApp && !lstApp.isEmpty()) {
			for (LamAppRow row : lstApp) {
				jArr.put(row.appUrl);
			}
		}
		LauncherConfig.getInstance().setLightAppUrls(jArr.toString());
	}

	private List<String> getInstalledAppUrls() {
		String apps = LauncherConfig.getInstance().getLightAppUrls();
		if (TextUtils.isEmpty(apps)) {
			return null;
		}
		List<String> lstApps = null;
		try {
			lstApps = new ArrayList<String>();
			JSONArray jArr = new JSONArray(apps);
			for (int i = 0; i < jArr.length(); i++) {
				lstApps.add(jArr.getString(i));
			}
		} catch (Exception e) {
			lstApps = null;
		}
		return lstApps;
	}

	private LightApp convertToLightApp(LamAppRow source) {
		LightApp app = new LightApp();
		app.appLabel = source.appLabel;
		app.appUrl = source.appUrl;
		app.appVer = source.appVer;
		app.iconFilePath = doExtractPathOfFileUrl(source.iconFileUrl);
		return app;
	}

	/**
	 * A null query result leaves everything unchanged. The diff is taken against the old list
	 * before it is replaced, then the new list is stored and its urls saved, and only after that
	 * are the changes sent to the launcher.
	 */
	private ContentObserver LIGHT_APP_OBSERVER = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			List<LamAppRow> lstApps = null;
			lstApps = LamAppHelper.queryAllApps(mContext);
			Log.e("LightAppManager",
					"APP Observer:"
							+ (lstApps == null ? -1 : lstApps.size()));
			if (null == lstApps) {
				return;
			}
			LamAppListDiff compareRet = LamAppHelper.compareAppList(mAllLamApps,
					lstApps);
			synchronized (mAllLamApps) {
				mAllLamApps = lstApps;
				saveAppUrlToConfig(mAllLamApps);
			}
			if (null != compareRet) {
				onLightAppChanged(compareRet.added, compareRet.removed,
						compareRet.updated);
			}
		}
	};

	private String doExtractPathOfFileUrl(String fileUrl) {
		String path = fileUrl;
		if (!TextUtils.isEmpty(path) && !path.startsWith("/")
				&& path.contains("://")) {
			if (path.startsWith("file://")) {
				path = path.substring("file://".length());
			} else {
				path = null;
			}
		}
		return path;
	}

	private static LightAppManager sInstance = null;
	private static final Object sInstanceLocker = new Object();

}
