/*
 * Resolves launcher-level facts about app components identified by a package name and class name:
 * icons, display labels, tile backgrounds, and whether a component is hidden. prepare() builds one
 * shared instance and getInstance() returns it, or null before prepare() has run. Icons are
 * searched in a system directory, then density-specific assets, then PackageManager. Backgrounds
 * and the hide list come from XML presets parsed lazily on first use. A substitution map,
 * persisted as JSON in LauncherConfig, lets a component borrow another package's icon or
 * background. getKey() builds the names shared by these lookups, adding a suffix in the LAYOUT_4_2
 * layout.
 */
package com.syvaria.home.foundation;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.internal.util.XmlUtils;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.LauncherLayout;
import com.syvaria.home.launcher.ResConfig;
import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.home.launcher.util.DrawableUtil;
import com.syvaria.webengine.utils.FileUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppManager {

	private static final String CUSTOMIZED_DEFAUTL_APP_ICO_PATH = "/system/etc/syvaria/home_icons/";
	private static final String ASSETS_XXDPI_APP_ICO_PATH = "icons-xxhdpi/";
	private static final String ASSETS_XDPI_APP_ICO_PATH = "icons-xhdpi/";
	private static final String ASSETS_HDPI_APP_ICO_PATH = "icons-hdpi/";

	private static final String DEFAULT_APP_ICO_SUFFIX = ".png";

	private static final Object sInstanceLocker = new Object();
	private static AppManager sInstance = null;

	private Context mContext;
	private PackageManager mPm;
	private WhiteApps mWhiteApps;

	/**
	 * 图标缓存，键由 getKey() 生成
	 * */
	private Map<String, WeakReference<TargetDrawable>> mAppIcoCache = new HashMap<String, WeakReference<TargetDrawable>>();

	private FilterAppReader mFilterAppReader;
	private AppBgPresetReader mAppBgPresetReader;
	private AppSubstitute mAppSubstitute;

	/**
	 * Icon decode width in pixels, passed to every DrawableUtil read.
	 */
	private int mIcoWidth;

	public static void prepare(Context context) {

		// Double-checked creation, so later calls to prepare() keep the first context and do
		// nothing else.
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new AppManager(context);
				}
			}
		}
	}

	public static AppManager getInstance() {

		return sInstance;
	}

	private AppManager(Context context) {

		mContext = context;
		mPm = mContext.getPackageManager();
		// Integer division; for example, a 1080 px wide screen with 4 cells across gives 1080 / (4
		// * 3) = 90 px.
		mIcoWidth = AndroidSystemUtil.getScreenWidth(context) / (ResConfig.getCellCountX() * 3);
		mAppBgPresetReader = new AppBgPresetReader();
		mFilterAppReader = new FilterAppReader();
		mAppSubstitute = new AppSubstitute();
		// The black list starts empty and is held only in memory; it is created here because its
		// field is declared further down.
		mBlackApps = new ArrayList<ComponentName>();
		// mWhiteApps stays null when the white list is off, and isInWhiteList treats that as
		// allowing every app.
		if (BuildInfo.ENABLE_WHITE_LIST) {
			mWhiteApps = new WhiteApps(context);
		}
	}

	/*
	 * icon查找顺序 1、查找本地定制图标目录 2、查找assets/icons-{xxx}目录 3、通过packageManager查找
	 */
	public TargetDrawable getAppIcoByPnAndCn(String packageName, String className) {

		// Each finder returns null on a miss, so the first tier that finds an icon wins; the
		// result is null only if all three miss.
		TargetDrawable appIco = findAppIcoInLocal(packageName, className);
		if (appIco == null) {
			appIco = findAppIcoInAssets(packageName, className);
			if (appIco == null) {
				appIco = findAppIcoInPackageManager(packageName, className);
				appIco = appIco != null ? appIco : null;
			}
		}
		return appIco;
	}

	public String getAppNameByPnAndCn(String packageName, String className) {

		String s = null;
		try {
			Intent resolveIntent = new Intent();
			resolveIntent.setClassName(packageName, className);
			// The explicit component limits matches to that activity; the label of the first match
			// is used, and no match or any thrown exception yields null.
			List<ResolveInfo> apps = mPm.queryIntentActivities(resolveIntent, 0);
			s = apps != null && apps.size() > 0 ? apps.get(0).loadLabel(mPm).toString() : null;
		} catch (Exception e) {
		}
		return s;
	}

	public Drawable getAppBgByPnAndCn(String packageName, String className) {

		return mAppBgPresetReader.findAppBg(packageName, className);
	}

	public boolean isFilterAppByPn(String packageName, String className) {

		// The filter list decides first. With the white-list build flag on, an unfiltered app is
		// still hidden unless it is white-listed. Example: not filtered and not white-listed gives
		// true.
		boolean filter = mFilterAppReader.isFilter(packageName, className);
		if (BuildInfo.ENABLE_WHITE_LIST && !filter) {
			if (!isInWhiteList(packageName, className)) {
				filter = true;
			} else {
				filter = false;
			}
		}
		// The black list is checked last and can hide even a white-listed app.
		return filter || isInBlackList(packageName, className);
	}

	private List<ComponentName> mBlackApps;

	public void insertAppToBlackList(String packageName, String className) {

		// Locks the list so concurrent inserts and removals don't interleave. Empty names are
		// ignored and duplicates are skipped, so each component appears at most once.
		synchronized (mBlackApps) {
			if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
				ComponentName cn = new ComponentName(packageName, className);
				if (!mBlackApps.contains(cn)) {
					mBlackApps.add(cn);
				}
			}
		}
	}

	public void removeAppFromBlackList(String packageName, String className) {

		synchronized (mBlackApps) {
			if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
				ComponentName cn = new ComponentName(packageName, className);
				mBlackApps.remove(cn);
			}
		}
	}

	private boolean isInBlackList(String packageName, String className) {

		// An empty package or class name counts as black-listed, so isFilterAppByPn always hides
		// such entries.
		return TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)
				|| mBlackApps.contains(new ComponentName(packageName, className));
	}

	public boolean isInWhiteList(String packageName, String className) {

		return mWhiteApps == null ? true : mWhiteApps.isWhiteApp(packageName, className);
	}

	public void insertWhiteApp(String packageName, String className) {

		if (mWhiteApps != null) {
			mWhiteApps.addWhiteApp(packageName, className);
		}
	}

	/**
	 * Maps a substitute component to the source package whose icon and background it borrows; a
	 * class name of "" makes an entry apply to the whole package.
	 */
	private static class AppSubstitute {

		private Map<ComponentName, String> mMap = null;

		private AppSubstitute() {

			load();
		}

		private void load() {

			// Loads once from a JSON array such as
			// [{"subpn":"a.b","subcn":"a.b.Main","srcpn":"c.d"}]; "subcn" is optional and defaults
			// to "". A malformed entry ends parsing, but the entries before it are kept.
			if (mMap == null) {
				mMap = new HashMap<ComponentName, String>();
				String json = LauncherConfig.getInstance().getAppSubstitute();
				if (json != null) {
					try {
						JSONArray jsonArr = new JSONArray(json);
						int count = jsonArr.length();
						for (int i = 0; i < count; i++) {
							JSONObject obj = jsonArr.getJSONObject(i);
							String subPn = obj.getString("subpn");
							String subCn = obj.has("subcn") ? obj.getString("subcn") : "";
							String srcPn = obj.getString("srcpn");
							mMap.put(new ComponentName(subPn, subCn), srcPn);
						}
					} catch (Exception | Error e) {
					}
				}
			}
		}

		private String getAppSub(String packageName, String className) {
			
			// Tries the exact component first, then the package-wide entry. For example,
			// ("a.b","a.b.Main") looks up ("a.b","a.b.Main"), then ("a.b","").
			String srcApp = mMap.get(new ComponentName(packageName, TextUtils.isEmpty(className) ? "" : className));
			if (TextUtils.isEmpty(srcApp) && !TextUtils.isEmpty(className)) {
				srcApp = mMap.get(new ComponentName(packageName, ""));
			}
			return srcApp;
		}

		private void save(String srcPn, ComponentName subCn) {
			
			// Updates the map, then rewrites every entry to LauncherConfig so that the next load()
			// sees the same mapping. An entry that fails to serialize is logged and left out.
			mMap.put(subCn, srcPn);
			JSONArray json = new JSONArray();
			for (ComponentName cn : mMap.keySet()) {
				String value = mMap.get(cn);
				JSONObject obj = new JSONObject();
				try {
					obj.put("subpn", cn.getPackageName());
					obj.put("subcn", cn.getClassName() == null ? "" : cn.getClassName());
					obj.put("srcpn", value);
					json.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			LauncherConfig.getInstance().setAppSubstitute(json.toString());
		}
	}

	public void setSubstitute(String srcPackageName, ComponentName cn) {

		mAppSubstitute.save(srcPackageName, cn);
	}

	/**
	 * Keeps a strong reference to the drawable, so getDrawable() returns it for as long as this
	 * object is reachable. isPreset is true for local and asset icons and false for PackageManager
	 * icons.
	 */
	public static class TargetDrawable {

		private WeakReference<Drawable> mDrawable = null;
		private Drawable mStrongDrawable = null;
		private boolean mIsPreset = false;

		public TargetDrawable(Drawable drawable, boolean isPreset) {

			mStrongDrawable = drawable;
			mDrawable = new WeakReference<Drawable>(drawable);
			mIsPreset = isPreset;
		}

		public Drawable getDrawable() {

			return mDrawable == null ? null : mDrawable.get();
		}

		public boolean isPreset() {

			return mIsPreset;
		}
	}

	private TargetDrawable findAppIcoInCache(String packageName, String className) {

		TargetDrawable drawable = null;
		String srcPn = mAppSubstitute.getAppSub(packageName, className);
		// The source package's package-wide icon wins over the component's own. The guard skips a
		// package-wide entry that maps a package to itself.
		if (!TextUtils.isEmpty(srcPn) && (!srcPn.equals(packageName) || !TextUtils.isEmpty(className))) {
			TargetDrawable targetDraw = findAppIcoInCache(srcPn, null);
			if (targetDraw != null) {
				return targetDraw;
			}
		}
		// Tries the component key, then the package key; an entry whose TargetDrawable has been
		// collected counts as a miss.
		String key = getKey(packageName, className);
		WeakReference<TargetDrawable> weakRef = mAppIcoCache.get(key);
		if (weakRef != null && weakRef.get() != null) {
			drawable = weakRef.get();
		} else {
			key = getKey(packageName, null);
			WeakReference<TargetDrawable> weakRef1 = mAppIcoCache.get(key);
			if (weakRef1 != null && weakRef1.get() != null) {
				drawable = weakRef1.get();
			}
		}
		return drawable;
	}

	/**
	 * 从本地定制图标目录获取应用图标
	 * */
	private TargetDrawable findAppIcoInLocal(String packageName, String className) {

		TargetDrawable targetDraw = null;
		// The whole local tier is skipped when the customization directory does not exist.
		if (FileUtil.isExist(CUSTOMIZED_DEFAUTL_APP_ICO_PATH)) {
			String srcPn = mAppSubstitute.getAppSub(packageName, className);
			if (!TextUtils.isEmpty(srcPn) && (!srcPn.equals(packageName) || !TextUtils.isEmpty(className))) {
				targetDraw = findAppIcoInLocal(srcPn, null);
				if (targetDraw != null) {
					return targetDraw;
				}
			}
			String key = getKey(packageName, className);
			String path = CUSTOMIZED_DEFAUTL_APP_ICO_PATH + key + DEFAULT_APP_ICO_SUFFIX;
			Drawable appIco = DrawableUtil.readFileToDrawable(mContext, path, mIcoWidth);
			if (appIco == null) {
				key = getKey(packageName, null);
				path = CUSTOMIZED_DEFAUTL_APP_ICO_PATH + key + DEFAULT_APP_ICO_SUFFIX;
				appIco = DrawableUtil.readFileToDrawable(mContext, path, mIcoWidth);
			}
			if (appIco != null) {
				synchronized (mAppIcoCache) {
					targetDraw = new TargetDrawable(appIco, true);
				}
			}
		}
		return targetDraw;
	}

	private TargetDrawable findAppIcoInAssets(String packageName, String className) {

		TargetDrawable targetDraw = null;
		String srcPn = mAppSubstitute.getAppSub(packageName, className);
		if (!TextUtils.isEmpty(srcPn) && (!srcPn.equals(packageName) || !TextUtils.isEmpty(className))) {
			targetDraw = findAppIcoInAssets(srcPn, null);
			if (targetDraw != null) {
				return targetDraw;
			}
		}
		// Three asset names are tried in order: package@class, package alone, then "@class" alone.
		String key = getKey(packageName, className);
		String path = getAssetIconsPath() + key + DEFAULT_APP_ICO_SUFFIX;
		Drawable appIco = null;
		InputStream is = null;
		try {
			// A failed open is swallowed, leaving is null, so the next name is tried.
			try {
				is = mContext.getAssets().open(path);
			} catch (Exception e1) {
			}
			if (is != null) {
				appIco = DrawableUtil.readInputStreamToDrawable(mContext, is, mIcoWidth);
			}
			if (appIco == null) {
				key = getKey(packageName, null);
				path = getAssetIconsPath() + key + DEFAULT_APP_ICO_SUFFIX;
				// The previous stream is closed before reopening so that only one is open at a
				// time; the finally block closes the last one.
				closeQuietly(is);
				is = null;
				try {
					is = mContext.getAssets().open(path);
				} catch (Exception e1) {
				}
				if (is != null) {
					appIco = DrawableUtil.readInputStreamToDrawable(mContext, is, mIcoWidth);
				}
			}
			if (appIco == null) {
				// getKey turns a null package into "", so this key is "@" followed by the class
				// name.
				key = getKey(null, className);
				path = getAssetIconsPath() + key + DEFAULT_APP_ICO_SUFFIX;
				closeQuietly(is);
				is = null;
				try {
					is = mContext.getAssets().open(path);
				} catch (Exception e1) {
				}
				if (is != null) {
					appIco = DrawableUtil.readInputStreamToDrawable(mContext, is, mIcoWidth);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (appIco != null) {
			synchronized (mAppIcoCache) {
				targetDraw = new TargetDrawable(appIco, true);
			}
		}
		return targetDraw;
	}

	private String getAssetIconsPath() {

		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		final int densityDpi = displayMetrics.densityDpi;
		String iconsPath;
		// Examples: 480 dpi uses xxhdpi, exactly 320 uses xhdpi, and 240 or 160 fall to hdpi.
		if (densityDpi > 320) {
			iconsPath = ASSETS_XXDPI_APP_ICO_PATH;
		} else if (densityDpi == 320) {
			iconsPath = ASSETS_XDPI_APP_ICO_PATH;
		} else {
			iconsPath = ASSETS_HDPI_APP_ICO_PATH;
		}
		return iconsPath;
	}

	/**
	 * 通过packageManager获取图标
	 * */
	private TargetDrawable findAppIcoInPackageManager(String packageName, String className) {

		Drawable appIco = null;
		try {
			// An unknown component throws NameNotFoundException, which is logged, and the method
			// returns null.
			appIco = mContext.getPackageManager().getActivityIcon(new ComponentName(packageName, className));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TargetDrawable targetDraw = null;
		if (appIco != null) {
			synchronized (mAppIcoCache) {
				targetDraw = new TargetDrawable(appIco, false);
			}
		}
		return targetDraw;
	}

	/**
	 * Hide-list entries are either a bare package name, which hides the whole app, or a
	 * package@class key, which hides one activity.
	 */
	private class FilterAppReader {

		private boolean isReaded = false;
		private List<String> mFilterAppCache = new ArrayList<String>();

		private boolean isFilter(String packageName, String className) {

			synchronized (mFilterAppCache) {
				// Parsed once under the lock. isReaded is set even when loading failed, so a
				// missing or broken file is not re-read on every query.
				if (!isReaded) {
					loadPresetXml();
					isReaded = true;
				}
				return mFilterAppCache.contains(packageName)
						|| mFilterAppCache.contains(createKey(packageName, className));
			}
		}

		private void loadPresetXml() {
			// 优先读取自定义过滤文件，不存在时使用默认预置资源
			FileReader reader = null;
			try {
				XmlPullParser parser = null;
				try {
					reader = new FileReader(ResConfig.getCustomAppFilterPath());
					parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(reader);
				} catch (FileNotFoundException e) {
				}
				if (null == parser) {
					try {
						parser = mContext.getResources().getXml(ResConfig.getDefaultFilterAppPresetId());
					} catch (Exception e) {
					}
				}
				if (null != parser) {
					// beginDocument requires a root named "filter". The loop then reads every
					// start tag below the root, nested ones included, until the root's end tag or
					// the end of the document.
					XmlUtils.beginDocument(parser, "filter");
					int depth = parser.getDepth();
					int type;
					while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
							&& type != XmlPullParser.END_DOCUMENT) {
						if (type != XmlPullParser.START_TAG) {
							continue;
						}
						try {
							String packageName = parser.getAttributeValue(null, "package");
							String className = parser.getAttributeValue(null, "class");
							String key;
							// A tag without a class attribute hides the whole package.
							if (TextUtils.isEmpty(className)) {
								key = packageName;
							} else {
								key = createKey(packageName, className);
							}
							mFilterAppCache.add(key);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// With the helper disabled, the launcher's own helper activity is always
					// hidden.
					if (!BuildInfo.ENABLE_HELPER) {
						String key = createKey(mContext.getPackageName(), "com.syvaria.helper.ui.HelperActivity");
						mFilterAppCache.add(key);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(reader);
			}
		}

		private String createKey(String packageName, String className) {

			// Unlike getKey, there is no empty-name handling and no layout suffix, and a null name
			// becomes the text "null".
			return packageName + "@" + className;
		}
	}

	/**
	 * Caches resource ids of tile backgrounds, keyed by getKey(), from an XML preset parsed on
	 * first use.
	 */
	private class AppBgPresetReader {

		private static final int DEFAULT_APP_BACKGROUND = R.drawable.workspace_app_bg_dark_gray;

		private boolean isReaded = false;
		private Map<String, Integer> mAppBgCache = new HashMap<String, Integer>();

		private Drawable findAppBg(String packageName, String className) {

			int bgResId = -1;
			synchronized (mAppBgCache) {
				if (!isReaded) {
					loadPresetXml();
					isReaded = true;
				}
				// The source package's package-wide background wins, then the component's own; a
				// missing or non-positive id falls back to the dark gray default.
				String srcPn = mAppSubstitute.getAppSub(packageName, className);
				if (!TextUtils.isEmpty(srcPn)) {
					bgResId = findAppBgInCache(srcPn, null);
				}
				if (bgResId < 0) {
					bgResId = findAppBgInCache(packageName, className);
				}
				Drawable drawable;
				if (bgResId > 0) {
					drawable = mContext.getResources().getDrawable(bgResId);
				} else {
					drawable = mContext.getResources().getDrawable(DEFAULT_APP_BACKGROUND);
				}
				return drawable;
			}
		}

		private int findAppBgInCache(String packageName, String className) {

			String key = getKey(packageName, className);
			Integer bgResId = mAppBgCache.get(key);
			// A missing or non-positive id for the component key falls back to the package key; -1
			// means neither key matched.
			if (bgResId == null || bgResId <= 0) {
				key = getKey(packageName, null);
				bgResId = mAppBgCache.get(key);
			}
			return bgResId == null ? -1 : bgResId;
		}

		private void loadPresetXml() {
			FileReader reader = null;
			try {
				XmlPullParser parser = null;
				// The custom file is read only when the preference launcher is enabled or the OEM
				// type is not GENERAL; otherwise the bundled preset is always used.
				if (LauncherConfig.getInstance().isEnablePrefLauncher()
						|| OemManager.getInstance().getOemType() != OemType.GENERAL) {
					try {
						reader = new FileReader(ResConfig.getCustomAppBackgroundPath());
						parser = XmlPullParserFactory.newInstance().newPullParser();
						parser.setInput(reader);
					} catch (FileNotFoundException e) {
					}
				}
				if (null == parser) {
					try {
						parser = mContext.getResources().getXml(ResConfig.getDefaultAppBgPresetId());
					} catch (Exception e) {
					}
				}
				if (null != parser) {
					XmlUtils.beginDocument(parser, "background");
					int depth = parser.getDepth();
					int type;
					while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
							&& type != XmlPullParser.END_DOCUMENT) {
						if (type != XmlPullParser.START_TAG) {
							continue;
						}
						try {
							String packageName = parser.getAttributeValue(null, "package");
							String className = parser.getAttributeValue(null, "class");
							String background = parser.getAttributeValue(null, "background");
							if (TextUtils.isEmpty(packageName)) {
								// A tag without a package attribute applies to the launcher's own
								// package.
								packageName = mContext.getPackageName();
							}
							if (!TextUtils.isEmpty(background)) {
								// The key is computed at load time, so its _4_2 suffix reflects
								// the layout and screen state when the XML was first read.
								String key = getKey(packageName, className);

								// Example: "@drawable/x" becomes "<own package>:drawable/x", a
								// fully qualified name; getIdentifier returns 0 for an unknown
								// name, so such entries are not stored.
								int bgResId = mContext.getResources().getIdentifier(
										background.replace("@", mContext.getPackageName() + ":"), null, null);
								if (bgResId > 0) {
									mAppBgCache.put(key, bgResId);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(reader);
			}
		}
	}

	private String getKey(String packageName, String className) {

		String key = TextUtils.isEmpty(packageName) ? "" : packageName;
		if (!TextUtils.isEmpty(className)) {
			key += "@" + className;
		}
		if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2
				&& LauncherModel.getInstance().isAppExistInScreen(packageName)) {
			key += "_4_2";
		}
		return key;
	}

	public static void startActivity(Context context, ComponentName cn) {
		// Builds a home-style launch intent. NEW_TASK is needed because the context may not be an
		// Activity, and any failure to start propagates to the caller.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(cn);
		context.startActivity(intent);
	}
}
