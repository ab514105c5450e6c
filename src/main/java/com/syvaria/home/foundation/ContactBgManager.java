package com.syvaria.home.foundation;

import com.syvaria.family.R;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.LauncherLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Gives each contact tile its own background colour, kept per layout in the launcher settings as
 * {"contactId": colour index}. A new contact takes the first colour no other tile has.
 */
public class ContactBgManager {

	private static final int[] BG = new int[] { R.drawable.launcher_contact_red_bg,
			R.drawable.launcher_contact_orange_bg, R.drawable.launcher_contact_green_bg,
			R.drawable.launcher_contact_cyan_bg, R.drawable.launcher_contact_blue_bg,
			R.drawable.launcher_contact_purple_bg, R.drawable.launcher_contact_gray_bg };
	private static final int[] BG_4_1 = new int[] { R.drawable.launcher_contact_red_bg_4_1,
			R.drawable.launcher_contact_orange_bg_4_1, R.drawable.launcher_contact_green_bg_4_1,
			R.drawable.launcher_contact_cyan_bg_4_1, R.drawable.launcher_contact_blue_bg_4_1,
			R.drawable.launcher_contact_purple_bg_4_1, R.drawable.launcher_contact_gray_bg_4_1 };

	private static final Object sInstanceLocker = new Object();
	private static ContactBgManager sInstance = null;

	public static ContactBgManager getInstance() {
		synchronized (sInstanceLocker) {
			if (sInstance == null) {
				sInstance = new ContactBgManager();
			}
			return sInstance;
		}
	}

	/** An empty slot, which has no contact, gets the default background. */
	public synchronized int getBgResIdByContactInfo(LauncherContactInfo contactInfo) {
		if (contactInfo.id < 0) {
			return R.drawable.launcher_contact_def_bg;
		}
		LauncherLayout layout = SettingBiz.getInstance().getLauncherLayoutType();
		JSONObject map = load(layout);
		String key = String.valueOf(contactInfo.contactId);
		int index = map.optInt(key, -1);
		if (index < 0) {
			boolean[] used = new boolean[BG.length];
			for (Iterator<String> it = map.keys(); it.hasNext();) {
				int i = map.optInt(it.next(), -1);
				if (i >= 0 && i < used.length) {
					used[i] = true;
				}
			}
			index = map.length() % BG.length;
			for (int i = 0; i < used.length; i++) {
				if (!used[i]) {
					index = i;
					break;
				}
			}
			try {
				map.put(key, index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			save(layout, map);
		}
		return layout == LauncherLayout.LAYOUT_4_1 ? BG_4_1[index] : BG[index];
	}

	/** Frees the colour of a contact that left the desktop. */
	public synchronized void removeBgResByContactInfo(LauncherContactInfo contactInfo) {
		LauncherLayout layout = SettingBiz.getInstance().getLauncherLayoutType();
		JSONObject map = load(layout);
		if (map.remove(String.valueOf(contactInfo.contactId)) != null) {
			save(layout, map);
		}
	}

	private static JSONObject load(LauncherLayout layout) {
		String json;
		if (layout == LauncherLayout.LAYOUT_4_1) {
			json = LauncherConfig.getInstance().getContactBg_4_1();
		} else if (layout == LauncherLayout.LAYOUT_4_2) {
			json = LauncherConfig.getInstance().getContactBg_4_2();
		} else {
			json = LauncherConfig.getInstance().getContactBg();
		}
		try {
			return new JSONObject(json == null || json.length() == 0 ? "{}" : json);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static void save(LauncherLayout layout, JSONObject map) {
		if (layout == LauncherLayout.LAYOUT_4_1) {
			LauncherConfig.getInstance().setContactBg_4_1(map.toString());
		} else if (layout == LauncherLayout.LAYOUT_4_2) {
			LauncherConfig.getInstance().setContactBg_4_2(map.toString());
		} else {
			LauncherConfig.getInstance().setContactBg(map.toString());
		}
	}
}
