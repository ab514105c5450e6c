package com.syvaria.home.foundation;

import android.content.Context;
import android.content.res.Resources;

import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.updater.AppUpdateConfig;
import com.syvaria.common.updater.AppUpdater;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.LauncherLayout;
import com.syvaria.home.launcher.ResConfig;
import com.syvaria.home.launcher.ScreenLocker;
import com.syvaria.mms.transaction.MmsReceiver;
import com.syvaria.mms.transaction.SmsReceiver;
import com.syvaria.mms.transaction.SmsStatusMonitor;

/**
 * The application's start: picks the feature preset of the device and prepares the singletons
 * that nothing else prepares.
 */
public class PrepareTool {

	/**
	 * Runs in attachBaseContext, before the application instance is known: it only classifies the
	 * device (which prepares the platform) and picks the preset of its OEM type.
	 */
	public static void initOem(Context context) {
		OemManager.prepare(context);
		switch (OemManager.getInstance().getOemType()) {
		case SYVARIA:
			BuildInfo.initForSyvaria();
			break;
		case REDMI:
			BuildInfo.initForMiui();
			break;
		default:
			BuildInfo.initForGeneral();
			break;
		}
	}

	/**
	 * Every process gets the phone state and TTS; the home model's parts belong to the main
	 * process. AppManager needs the grid size, so ResConfig comes first; the self-update badge
	 * watches the updater, so the updater comes before it.
	 */
	public static void prepare(Context context, boolean isMainProcess) {
		PhoneUtil.prepare(context);
		TTSManager.prepare();
		if (!isMainProcess) {
			return;
		}
		ResConfig.init(context);
		matchIconFontSize(context);
		AppManager.prepare(context);
		AppFinder.prepare(context);
		SettingBiz.prepare();
		SimCardImporter.prepare(context);
		ContactBiz.prepare(context);
		CallBiz.prepare(context);
		XmsBiz.prepare(context);
		LightAppManager.prepare(context);
		ScreenLocker.prepare(context);
		if (BuildInfo.ENABLE_AUTO_UPGRADE) {
			AppUpdater.prepare(context, new AppUpdateConfig());
		}
		UpdaterModel.prepare();
		SmsReceiver.prepareInstance();
		MmsReceiver.prepareInstance();
		SmsStatusMonitor.prepare(context);
	}

	/** On a configuration change: the layout direction or font scale may have changed. */
	public static void checkResources(Context context) {
		ResConfig.init(context);
		matchIconFontSize(context);
	}

	/** Stores the tile title sizes of the chosen layout, in pixels of the current screen. */
	public static void matchIconFontSize(Context context) {
		if (!BuildInfo.ENABLE_AUTO_MATCH_ICON_FONT_SIZE) {
			return;
		}
		Resources res = context.getResources();
		LauncherLayout layout = SettingBiz.getInstance().getLauncherLayoutType();
		int id = layout == LauncherLayout.LAYOUT_4_1 ? R.dimen.workspace_ico_title_text_size_4_1
				: layout == LauncherLayout.LAYOUT_4_2 ? R.dimen.workspace_ico_title_text_size_4_2
						: R.dimen.workspace_ico_title_text_size;
		LauncherConfig.getInstance().setIconFontSize((int) res.getDimension(id));
		LauncherConfig.getInstance().setFolderIconFontSize(
				(int) res.getDimension(R.dimen.workspace_folder_ico_title_text_size));
	}
}
