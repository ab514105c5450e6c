package com.syvaria.home.biz.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Comparator;

/**
 * Base of every desktop item. Stored rows are read with the column order of
 * LauncherBiz.ITEM_COLUMNS: 0 _id, 1 intent, 2 title, 3 itemType, 4 icon, 5 iconPackage,
 * 6 container, 7 screen, 8 cellX, 9 cellY, 10 spanX, 11 spanY, 12 gadgetId, 13 contactId.
 */
public class ItemInfo {

	/** -1 until the item is stored; an empty contact slot keeps it. */
	public long id = -1;
	/** 0 app, 1 shortcut, 2 folder, 5 gadget, 11 contact. */
	public int itemType;
	/** -100 for the desktop, the folder's id for an app inside a folder. */
	public long container = -1;
	public long screenId = -1;
	public int cellX = -1;
	public int cellY = -1;
	public int spanX = 1;
	public int spanY = 1;
	public String strIntent;
	public CharSequence title;

	public void load(Cursor c) {
		id = c.getLong(0);
		strIntent = c.getString(1);
		itemType = c.getInt(3);
		container = c.getLong(6);
		screenId = c.getLong(7);
		cellX = c.getInt(8);
		cellY = c.getInt(9);
		spanX = c.getInt(10);
		spanY = c.getInt(11);
	}

	public void onAddToDatabase(ContentValues values) {
		values.put("itemType", itemType);
		values.put("container", container);
		values.put("screen", screenId);
		values.put("cellX", cellX);
		values.put("cellY", cellY);
		values.put("spanX", spanX);
		values.put("spanY", spanY);
	}

	public void unbind() {
	}

	/**
	 * Items are matched by key, so it has to tell apart every item of one type: the intent where
	 * there is one, the stored id otherwise.
	 */
	public String getKey() {
		return "item_" + itemType + "_" + (strIntent != null ? strIntent : String.valueOf(id));
	}

	/**
	 * Orders by screen, then row, then column; desc reverses the order.
	 */
	public static class ItemInfoComparator implements Comparator<ItemInfo> {
		private final boolean mDesc;

		public ItemInfoComparator(boolean desc) {
			mDesc = desc;
		}

		@Override
		public int compare(ItemInfo lhs, ItemInfo rhs) {
			int result = Long.compare(lhs.screenId, rhs.screenId);
			if (result == 0) {
				result = Integer.compare(lhs.cellY, rhs.cellY);
			}
			if (result == 0) {
				result = Integer.compare(lhs.cellX, rhs.cellX);
			}
			return mDesc ? -result : result;
		}
	}
}
