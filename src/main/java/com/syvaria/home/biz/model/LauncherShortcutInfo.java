/*
 * Models a shortcut tile that round-trips through the database: load reads the title, package
 * name, intent URI and an icon blob from fixed cursor columns, and onAddToDatabase writes them
 * back under named keys.
 */
package com.syvaria.home.biz.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.syvaria.common.util.BitmapUtil;

import java.net.URISyntaxException;

public class LauncherShortcutInfo extends ItemInfo {

	public LauncherShortcutInfo() {
		// Type 1 marks a shortcut, against 0 for LauncherAppInfo.
		itemType = 1;
	}

	public Intent intent;

	public String packageName;
	public Bitmap icon;

	@Override
	public void load(Cursor c) {
		super.load(c);
        title = c.getString(2);
        packageName = c.getString(5);
		try {
			intent = Intent.parseUri(c.getString(1), 0);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Icon decoding has its own try, so a bad blob leaves icon unchanged without undoing the
		// intent parsed above.
		try {
			byte[] blob = c.getBlob(4);
			icon = BitmapUtil.getBitmapByBytes(blob);
		} catch (Exception e) {
			e.printStackTrace();
		}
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

		// iconPackage is first set from the intent's explicit package, then overwritten below with
		// the component's package when one exists, so the component wins.
		values.put("iconPackage", intent != null ? intent.getPackage() : null);

		if(intent != null && intent.getComponent() != null) {
			values.put("iconPackage", intent
					.getComponent().getPackageName());
		}
		
		// The icon key is left out entirely when there is no bitmap.
		if (null != icon) {
			values.put("icon", 
					BitmapUtil.bitmapToBytes(icon, false));
		}
	}

	@Override
	public String toString() {
		return "ShortcutInfo(title=" + title + ")";
	}
}
