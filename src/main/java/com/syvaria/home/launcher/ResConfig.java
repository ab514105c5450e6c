/*
 * Keeps the grid size and the preset resource ids of the desktop layout chosen in settings in
 * static fields, which init sets and the getters read. Until init runs, the getters return the
 * defaults below. The custom paths append the layout's suffix to a fixed file name, so each layout
 * looks for its own override file. The app filter has one file and one resource shared by all
 * layouts.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.content.res.Resources;

import com.syvaria.family.miui.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;

/**
 * The grid size and the preset files of the chosen layout. A file under CUSTOM_DIR replaces the
 * bundled resource of the same name where the readers allow it.
 */
public class ResConfig {

	private static final String CUSTOM_DIR = "/system/etc/syvaria/";

	/**
	 * These values hold until init runs; init replaces them from integer resources.
	 */
	private static int sCellCountX = 2;
	private static int sCellCountY = 3;
	private static int sWorkspaceId = R.xml.default_workspace;
	private static int sAppBgId = R.xml.default_app_background;
	private static String sSuffix = "";

	/**
	 * Reads the layout saved in the settings; call it again after the layout changes.
	 */
	public static void init(Context context) {
		Resources res = context.getResources();
		LauncherLayout layout = SettingBiz.getInstance().getLauncherLayoutType();
		// The text direction matters only for the base and 4_2 workspaces, since 4_1 has a single
		// workspace preset. If the application instance is not set yet, the left-to-right preset
		// is used.
		boolean rtl = SyvariaApplication.getInstance() != null && SyvariaApplication.getInstance().isRtl();
		if (layout == LauncherLayout.LAYOUT_4_1) {
			sCellCountX = res.getInteger(R.integer.config_cell_count_x_4_1);
			sCellCountY = res.getInteger(R.integer.config_cell_count_y_4_1);
			sWorkspaceId = R.xml.default_workspace_4_1;
			sAppBgId = R.xml.default_app_background_4_1;
			sSuffix = "_4_1";
		} else if (layout == LauncherLayout.LAYOUT_4_2) {
			sCellCountX = res.getInteger(R.integer.config_cell_count_x_4_2);
			sCellCountY = res.getInteger(R.integer.config_cell_count_y_4_2);
			sWorkspaceId = rtl ? R.xml.default_workspace_4_2_rtl : R.xml.default_workspace_4_2;
			sAppBgId = R.xml.default_app_background;
			sSuffix = "_4_2";
		} else {
			sCellCountX = res.getInteger(R.integer.config_cell_count_x);
			sCellCountY = res.getInteger(R.integer.config_cell_count_y);
			sWorkspaceId = rtl ? R.xml.default_workspace_rtl : R.xml.default_workspace;
			sAppBgId = R.xml.default_app_background;
			sSuffix = "";
		}
	}

	public static int getCellCountX() {
		return sCellCountX;
	}

	public static int getCellCountY() {
		return sCellCountY;
	}

	public static String getCustomWorkspacePath() {
		// With LAYOUT_4_2 this gives default_workspace_4_2.xml under CUSTOM_DIR. The suffix does
		// not include the text direction, so both directions share one override file.
		return CUSTOM_DIR + "default_workspace" + sSuffix + ".xml";
	}

	public static int getDefaultWorkspaceId() {
		return sWorkspaceId;
	}

	public static String getCustomAppFilterPath() {
		return CUSTOM_DIR + "default_filter_app.xml";
	}

	public static int getDefaultFilterAppPresetId() {
		return R.xml.default_filter_app;
	}

	public static String getCustomAppBackgroundPath() {
		return CUSTOM_DIR + "default_app_background" + sSuffix + ".xml";
	}

	public static int getDefaultAppBgPresetId() {
		return sAppBgId;
	}
}
