/*
 * Inflates the view for a launcher item and binds the item to it. createIcoView picks a layout
 * from the item's model class and the current launcher layout type read from SettingBiz. It casts
 * the layout's root to the matching icon class and fills it through updateInfo. Separate factories
 * cover apps shown inside folders and empty contact slots. Views are inflated without a parent, so
 * callers must attach them; some inputs yield null, which callers must handle.
 */
package com.syvaria.home.launcher.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.syvaria.family.R;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.launcher.FolderAppIco;
import com.syvaria.home.launcher.FolderIcon;
import com.syvaria.home.launcher.ItemIcon;
import com.syvaria.home.launcher.LauncherLayout;
import com.syvaria.home.launcher.ScreenAppIco;
import com.syvaria.home.launcher.ScreenContactEmptyIco;
import com.syvaria.home.launcher.ScreenContactIco;
import com.syvaria.home.launcher.ScreenGadgetIco;
import com.syvaria.home.launcher.ScreenShortcutIco;

/**
 * @Description: 屏幕上的icon创建工具
 * 
 */
public class ScreenIcoUtil {

	/**
	 * The first matching instanceof branch wins; an ItemInfo of any other class falls through and
	 * returns null. Each cast throws ClassCastException if the layout's root view is not that icon
	 * class.
	 */
	public static View createIcoView(Context context, ItemInfo itemInfo) {

		LayoutInflater inflater = LayoutInflater.from(context);
		
		ItemIcon itemIco = null;
		if (itemInfo instanceof LauncherAppInfo) {
			
			// The layout type is fetched from SettingBiz again for each comparison; LAYOUT_4_1 and
			// LAYOUT_4_2 get their own layouts and any other type gets the default one.
			if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
				itemIco = (ScreenAppIco) inflater.inflate(R.layout.item_screen_application_4_1, null,
						false);
			}
			else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
				itemIco = (ScreenAppIco) inflater.inflate(R.layout.item_screen_application_4_2, null,
						false);
			}
			else {
				itemIco = (ScreenAppIco) inflater.inflate(R.layout.item_screen_application, null,
						false);
			}

			itemIco.updateInfo(itemInfo);
		}
		
		else if (itemInfo instanceof LauncherContactInfo) {

			LauncherContactInfo contacInfo = (LauncherContactInfo) itemInfo;
			// A negative id selects the empty-contact layout; the same layout is cast to
			// ScreenContactEmptyIco in createContactEmptyIco, so its root must pass both casts.
			if (contacInfo.id < 0) {
				if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
					itemIco = (ScreenContactIco) inflater.inflate(
							R.layout.item_screen_contact_empty_4_1, null, false);
				}
				else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
					itemIco = (ScreenContactIco) inflater.inflate(
							R.layout.item_screen_contact_empty_4_2, null, false);
				}
				else {
					itemIco = (ScreenContactIco) inflater.inflate(
							R.layout.item_screen_contact_empty, null, false);
				}
			}
			else {
				if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
					itemIco = (ScreenContactIco) inflater.inflate(
							R.layout.item_screen_contact_4_1, null, false);
				}
				else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
					itemIco = (ScreenContactIco) inflater.inflate(
							R.layout.item_screen_contact_4_2, null, false);
				}
				else {
					itemIco = (ScreenContactIco) inflater.inflate(
							R.layout.item_screen_contact, null, false);	
				}
			}
			itemIco.updateInfo(itemInfo);
		}
		
		else if (itemInfo instanceof LauncherGadgetInfo) {

			// Any gadget id other than 1 leaves itemIco null, so the method returns null for it.
			LauncherGadgetInfo gadgetInfo = (LauncherGadgetInfo) itemInfo;
			// gadget id 1 is the weather clock
			if (gadgetInfo.gadgetId == 1) {
				if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
					itemIco = (ScreenGadgetIco) inflater.inflate(R.layout.item_screen_weather_clock_4_1,
							null, false);
				}
				else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
					itemIco = (ScreenGadgetIco) inflater.inflate(R.layout.item_screen_weather_clock_4_2,
							null, false);
				}
				else {
					itemIco = (ScreenGadgetIco) inflater.inflate(R.layout.item_screen_weather_clock,
							null, false);	
				}
				itemIco.updateInfo(itemInfo);
			}
		}
		
		else if (itemInfo instanceof LauncherFolderInfo) {

			// There is no 4_1 folder layout, so LAYOUT_4_1 shares the default folder icon.
			if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
				itemIco = (FolderIcon) inflater.inflate(R.layout.item_screen_folder_icon_4_2, null,
						false);
			}
			else {
				itemIco = (FolderIcon) inflater
						.inflate(R.layout.item_screen_folder_icon, null, false);
			}

			itemIco.updateInfo(itemInfo);
		}
		
		else if (itemInfo instanceof LauncherShortcutInfo) {
			
			if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
				itemIco = (ScreenShortcutIco) inflater.inflate(R.layout.item_screen_shortcut_4_1, null,
						false);
			}
			else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
				itemIco = (ScreenShortcutIco) inflater.inflate(R.layout.item_screen_shortcut_4_2, null,
						false);
			}
			else {
				itemIco = (ScreenShortcutIco) inflater.inflate(R.layout.item_screen_shortcut, null,
						false);
			}

			itemIco.updateInfo(itemInfo);
		}
		
		return itemIco;
	}

	/**
	 * Only app items get a folder entry view; any other item returns null without inflating
	 * anything.
	 */
	public static View createFolderAppIcoView(Context context, ItemInfo itemInfo) {

		LayoutInflater inflater = LayoutInflater.from(context);
		
		FolderAppIco itemIco = null;
		if (itemInfo instanceof LauncherAppInfo) {

			itemIco = (FolderAppIco) inflater.inflate(R.layout.item_folder_application, null, false);
			itemIco.updateInfo((LauncherAppInfo) itemInfo);
		}
		return itemIco;
	}
	
	public static ScreenContactEmptyIco createContactEmptyIco(Context context, int cellX, int cellY) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// The placeholder is pinned to screen 1 with a 1x1 span at the caller's cell, whatever
		// screen the view ends up on.
		LauncherContactInfo contactInfo = new LauncherContactInfo();
		contactInfo.cellY = cellY;
		contactInfo.cellX = cellX;
		contactInfo.screenId = 1;
		contactInfo.spanX = 1;
		contactInfo.spanY = 1;
		
		ScreenContactEmptyIco itemIco = null;
		if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
			itemIco = (ScreenContactEmptyIco) inflater.inflate(R.layout.item_screen_contact_empty_4_1, null, false);
		}
		else if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
			itemIco = (ScreenContactEmptyIco) inflater.inflate(R.layout.item_screen_contact_empty_4_2, null, false);
		}
		else {
			itemIco = (ScreenContactEmptyIco) inflater.inflate(R.layout.item_screen_contact_empty, null, false);
		}
		
		// Binding after inflation lets the empty icon reflect the cell position set above.
		itemIco.updateInfo(contactInfo);
		return itemIco;
	}
}
