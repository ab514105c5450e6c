package com.syvaria.home.biz.model;

import android.content.ContentValues;

/**
 * A gadget tile; gadget id 1 is the weather clock.
 */
public class LauncherGadgetInfo extends ItemInfo {

	public int gadgetId;

	public LauncherGadgetInfo(int padId) {
		itemType = 5;
		gadgetId = padId;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("gadgetId", gadgetId);
	}

	@Override
	public String getKey() {
		return "gadget_" + gadgetId;
	}
}
