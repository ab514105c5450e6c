/*
 * Builds JSON strings that describe the launcher's state: which settings are on, the items placed
 * on screens, how many contacts have photos, and app use counts. Each public method pulls its
 * records from the biz singletons, and most turn each record into a JSONObject through a private
 * helper. Exceptions are caught, so callers get null or an empty string instead of an error.
 * Settings go through a nested builder that first filters entries by build flags and then reads
 * each value.
 */
package com.syvaria.home.foundation.report;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.content.Context;

import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.biz.model.AppUseInfo;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.foundation.AppManager;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.util.AES;
import com.syvaria.home.launcher.util.ContactPhotoUtil;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherReporter {
	/**
	 * 60*60*24*7*1000 = 604,800,000 ms, seven days; the product fits in int before it is widened
	 * to long.
	 */
	private static final long LAUNCHER_USE_APP_DELAY = 60 * 60 * 24 * 7 * 1000;

	private static final SettingReportBuilder settingReportBuilder = new SettingReportBuilder();

	/**
	 * Returns the settings JSON array string, or null if building it throws.
	 */
	public static String reportLauncherSettings(Context context) {
		String deviceId = null;
		try {
			deviceId = settingReportBuilder.build(context);
		} catch (Exception e) {
		}
		return deviceId;

	}

	/**
	 * Returns null when there are no items or the outer step throws. An item that is neither an
	 * app nor a contact, or whose conversion throws, is left out while the rest are still
	 * reported.
	 */
	public static String reportLauncherItems(Context context) {
		String result = null;
		try {
			List<ItemInfo> itemList = LauncherBiz.getInstance()
					.getAllItemInfoList();
			if (itemList == null || itemList.isEmpty()) {
				result = null;
			} else {
				JSONArray itemJsonArr = new JSONArray();
				for (ItemInfo itemInfo : itemList) {
					JSONObject jsonObj = null;
					try {
						if (itemInfo instanceof LauncherAppInfo) {
							jsonObj = trackLauncherAppInfo((LauncherAppInfo) itemInfo);
						} else if (itemInfo instanceof LauncherContactInfo) {
							jsonObj = trackLauncherContactInfo(context,
									(LauncherContactInfo) itemInfo);
						}
						// The position fields shared by all items are added after the
						// type-specific ones.
						if (null != jsonObj) {
							jsonObj.put("type", itemInfo.itemType);
							jsonObj.put("x", itemInfo.cellX);
							jsonObj.put("y", itemInfo.cellY);
							jsonObj.put("sid", itemInfo.screenId);
							itemJsonArr.put(jsonObj);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result = itemJsonArr.toString();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Counts contacts and how many have a photo stream that opens, closing each stream at once. On
	 * any exception the result is an empty string, not partial counts.
	 */
	public static String reportContacts(Context context) {
		String result = "";
		try {
			int contactCount = 0;
			int photoCount = 0;
			List<ContactInfo> lstContact = ContactBiz.getInstance()
					.getAllContactInfos();
			if (null != lstContact) {
				contactCount = lstContact.size();
			}

			if (contactCount > 0) {
				InputStream fis = null;
				for (ContactInfo cinfo : lstContact) {
					fis = ContactPhotoUtil.openContactPhotoInputStream(context,
							cinfo.contactId, false);
					if (null != fis) {
						photoCount++;
						closeQuietly(fis);
					}
				}
			}
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("contact_count", contactCount);
			jsonObj.put("photo_count", photoCount);
			result = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String reportAppItems(Context context) {
		String result = null;
		try {
			List<AppUseInfo> useInfoList = LauncherBiz.getInstance()
					.getAllAppUseInfo();
			JSONArray arr = new JSONArray();
			if (useInfoList != null) {
				long curTime = TimeUtil.getCurTimeInMillis();
				for (AppUseInfo useInfo : useInfoList) {
					// Entries touched within the last seven days are skipped. For example, a touch
					// eight days old is reported and one six days old is not.
					if (curTime - useInfo.touchTime <= LAUNCHER_USE_APP_DELAY) {
						continue;
					}

					try {
						JSONObject obj = trackUseApp(context, useInfo);
						if (null != obj) {
							arr.put(obj);
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
			// Gives "[]" when there is no use info; null only if the outer step throws.
			result = arr.toString();
		} catch (Exception e) {
		}
		return result;
	}

	private static class SettingReportBuilder {

		/**
		 * A name's position is the index both switch statements test, so inserting or reordering
		 * names must be matched there.
		 */
		private static final String[] SETTINGS_NAME = new String[] {
				"lock_launcher", // 0
				"sms_voice",
				"dial_voice", // 2
				"speak_income_phone",
				"income_cover", // 4
				"lock_screen", "mobile_network_lock", // 6
				"status_bar" }; // 7

		/**
		 * A JSONObject is made for every index, but only valid ones are added; each entry holds
		 * the name under "n" and its on state under "v".
		 */
		private String build(Context context) throws JSONException {
			JSONArray jArray = new JSONArray();
			for (int index = 0; index < SETTINGS_NAME.length; index++) {
				JSONObject jsonObj = new JSONObject();
				if (isValid(context, index)) {
					jsonObj.put("n", SettingReportBuilder.SETTINGS_NAME[index]);
					jsonObj.put("v", isSettingEnable(context, index));
					jArray.put(jsonObj);
				}
			}
			return jArray.toString();
		}

		private boolean isSettingEnable(Context context, int index) {
			boolean flag = false;
			// Read on every call, though only the sms voice case also requires it.
			boolean ttsOk = TTSManager.getInstance().checkTtsValid();
			switch (index) {
			case 0:
				flag = SettingBiz.getInstance().isEnableLockLauncher();
				break;
			case 1:
				flag = SettingBiz.getInstance().isEnableSmsVoice()
						&& ttsOk;
				break;
			case 2:
				flag = SettingBiz.getInstance().isEnableDialVoice();
				break;
			case 3:
				flag = SettingBiz.getInstance().isEnableSpeakIncomePhone();
				break;
			case 4:
				flag = BuildInfo.ENABLE_INCOME_PHONE
						&& LauncherConfig.getInstance().isEnableIncomeCover();
				break;
			case 5:
				flag = BuildInfo.ENABLE_SCREEN_LOCKER
						&& LauncherConfig.getInstance().isEnableLockScreen();
				break;
			case 6:
				flag = LauncherConfig.getInstance().isEnableMobileInternetLock();
				break;
			case 7:
				flag = SettingBiz.getInstance().isStatusBarEnable();
				break;
			default:
				break;
			}
			return flag;
		}

		/**
		 * Build flags decide whether indexes 4, 5 and 7 are reported at all; indexes outside 0 to
		 * 7 give false.
		 */
		private boolean isValid(Context context, int index) {
			boolean flag = false;
			switch (index) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 6:
				flag = true;
				break;
			case 4:
				flag = BuildInfo.ENABLE_INCOME_PHONE;
				break;
			case 5:
				flag = BuildInfo.ENABLE_SCREEN_LOCKER;
				break;
			case 7:
				flag = BuildInfo.ENABLE_MIUI_SET_STATUS_BAR;
				break;
			}
			return flag;
		}
	}

	private static JSONObject trackLauncherAppInfo(LauncherAppInfo launcherAppInfo)
			throws JSONException {

		JSONObject jsonObj = null;
		if (null != launcherAppInfo) {
			jsonObj = new JSONObject();
			jsonObj.put("pn", launcherAppInfo.getPackageName());
			jsonObj.put("cn", launcherAppInfo.getClassName());
			jsonObj.put(
					"label",
					AppManager.getInstance().getAppNameByPnAndCn(
							launcherAppInfo.getPackageName(),
							launcherAppInfo.getClassName()));
		}
		return jsonObj;
	}

	private static JSONObject trackLauncherContactInfo(Context context,
			LauncherContactInfo contact) throws JSONException {
		JSONObject jsonObj = null;
		if (null != contact) {

			ContactInfo cInfo = ContactBiz.getInstance().findContactByContactId(
					contact.contactId);
			InputStream fis = ContactPhotoUtil.openContactPhotoInputStream(
					context, contact.contactId, false);
			boolean hasPhoto = null != fis;
			closeQuietly(fis);

			jsonObj = new JSONObject();
			// The contact name is sent only in encrypted form.
			jsonObj.put("name",
					AES.encryptToString(contact.contactName.toString(),
							"REPLACE_WITH_AES_KEY"));
			// Defaults to 1 when the contact is not found or has no phone list, and is stored as a
			// string.
			jsonObj.put("phone_count", String
					.valueOf(cInfo == null || null == cInfo.phoneList ? 1
							: cInfo.phoneList.size()));
			jsonObj.put("photo", hasPhoto);
		}
		return jsonObj;
	}

	private static JSONObject trackUseApp(Context context, AppUseInfo useInfo)
			throws JSONException {
		JSONObject jsonObj = null;
		if (null != useInfo) {
			jsonObj = new JSONObject();
			jsonObj.put("pn", useInfo.packageName);
			jsonObj.put("cn", useInfo.className);
			jsonObj.put(
					"label",
					AppManager.getInstance().getAppNameByPnAndCn(
							useInfo.packageName, useInfo.className));
			jsonObj.put("use", useInfo.useCount);
		}
		return jsonObj;
	}
}
