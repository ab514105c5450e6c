/*
 * Models a launchable application tile, filled either from a database row by load or from a
 * resolved launcher activity by the package-private constructor. It keeps a launcher intent
 * together with its URI string, and onAddToDatabase writes the title, intent URI, icon type and
 * icon package back out. A tile whose intent data uses the file scheme counts as preset; for such
 * a tile the package name comes from the stored icon package instead of the intent's component.
 */
package com.syvaria.home.biz.model;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.syvaria.library.log.JLogger;

import java.net.URISyntaxException;

public class LauncherAppInfo extends ItemInfo {

	private static final JLogger logger = JLogger.getLogger("ShortcutInfo");
	

	public LauncherAppInfo() {
		// Sets itemType to 0, while LauncherShortcutInfo sets 1, so the inherited field tells the
		// two kinds of tile apart.
		itemType = 0;
	}

	public Intent intent; // launch application intent

	Intent.ShortcutIconResource iconResource;

	public boolean usingFallbackIcon; // if the shortcut using the fake
										// fallback icon

	boolean onExternalStorage = false; // if application installed on external
										// storage

	private boolean mHideApplicationMessage;
	/**
	 * Read from cursor column 5, and returned by getPackageName in place of the component's
	 * package for preset apps.
	 */
	private String mIconPackage;

	@Override
	public void load(Cursor c) {
		// The inherited load runs first and may already set title; column 2 only fills title when
		// that left it null.
		super.load(c);
        if (null == title) {
        	title = c.getString(2);
        }
		// If the stored URI cannot be parsed, the stack trace is printed and intent keeps its
		// previous value, which is null on a freshly built object.
		try {
			intent = Intent.parseUri(c.getString(1),
					0);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		mIconPackage = c.getString(5);
	}

	/**
	 * Saved under the iconType key by onAddToDatabase.
	 */
	public int mIconType;

	/**
	 * Builds the component from the owning application's package and the activity name, sets
	 * container to -1, and takes the title from the activity label as resolved by PackageManager.
	 */
	LauncherAppInfo(final Context context, final ResolveInfo resolveInfo) {

		final ComponentName componentName = new ComponentName(
				resolveInfo.activityInfo.applicationInfo.packageName,
				resolveInfo.activityInfo.name);
		container = -1L;
		setActivity(componentName,
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		title = resolveInfo.activityInfo.loadLabel(context.getPackageManager());
	}

	/**
	 * Gives null when a non-preset tile's intent has no explicit component.
	 */
	public String getPackageName() {
		final String packname;
		
		// 兼容预置APP的显示
		if(isPresetApp()) {
			packname = mIconPackage;
		}else {
            final ComponentName cn = this.intent.getComponent();
            packname = (cn == null ? null : cn.getPackageName());			
		}

		return packname;
	}

	public String getClassName() {
        final ComponentName cn = this.intent.getComponent();
		return (cn == null ? null : cn.getClassName());
	}
	
	/**
	 * Replaces any previous intent with a fresh MAIN/LAUNCHER one and refreshes strIntent from it,
	 * so the two always describe the same launch.
	 */
	final public void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
		strIntent = intent.toUri(0);
	}

	final public void setActivity(ComponentName className) {
		setActivity(className, Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		
		String titleStr = null;
		if (title != null) {
			titleStr = title.toString();
		}
		values.put("title", titleStr);
		String uri = null;
		if (intent != null) {
			uri = intent.toUri(0);
		}
		values.put("intent", uri);
		
		// iconPackage is only put when the intent has a component; otherwise the key is left out
		// of values and an error is logged.
		values.put("iconType", mIconType);
		
		// 只记录包名
		if(intent != null && intent.getComponent() != null)
		  values.put("iconPackage", intent.getComponent().getPackageName());
		else
			logger.error("Application shortcut's intent or component is null");
	}

	@Override
	public String toString() {
		return "AppInfo(title=" + title + ")";
	}

	@Override
	public void unbind() {
		super.unbind();
	}

	/**
	 * A preset app is a tile for an APK that is not installed yet: its intent carries the APK's
	 * file path as data.
	 */
	public boolean isPresetApp() {
		return intent != null && intent.getData() != null
				&& "file".equals(intent.getData().getScheme());
	}

	public boolean isHideApplicationMessage() {
		return mHideApplicationMessage;
	}

	@Override
	public String getKey() {
		// For example, class com.a.Main in package com.a gives "app_com.a.Main_com.a"; a null part
		// is rendered as "null".
		return "app_" + getClassName() + "_" + getPackageName();
	}
}
