package com.syvaria.home.biz.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A desktop folder. Its apps are the app items whose container is this folder's id.
 */
public class LauncherFolderInfo extends ItemInfo {

	public LauncherFolderInfo() {
		itemType = 2;
	}

	@Override
	public void load(Cursor c) {
		super.load(c);
		title = c.getString(2);
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("title", title == null ? null : title.toString());
	}
}
