package com.syvaria.contact.biz.util;

import android.database.Cursor;

/**
 * Column reads that give the default (or null) for a NULL value, a bad column or any failure.
 */
public class CursorUtil {

	public static long getLong(Cursor cursor, int column, long def) {
		try {
			return cursor.isNull(column) ? def : cursor.getLong(column);
		} catch (Exception e) {
			return def;
		}
	}

	public static int getInt(Cursor cursor, int column, int def) {
		try {
			return cursor.isNull(column) ? def : cursor.getInt(column);
		} catch (Exception e) {
			return def;
		}
	}

	public static String getString(Cursor cursor, int column) {
		try {
			return cursor.getString(column);
		} catch (Exception e) {
			return null;
		}
	}
}
