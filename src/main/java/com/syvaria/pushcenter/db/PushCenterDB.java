/*
 * Keeps the push center's data in a local SQLite database with two tables. One table holds a row
 * per package and subscription type, with its extra info and scan time. The other holds a row per
 * received message, with its id, type, content, confirm flag and receive time. The constructor
 * opens one writable connection, and every method reuses it. Write methods look for an existing
 * row with a query and then update or insert, while read methods turn cursors into lists or single
 * values. Errors are caught inside each method and come back as false, null or -1 rather than
 * being thrown.
 */
package com.syvaria.pushcenter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syvaria.pushcenter.model.PushAppInfo;
import com.syvaria.pushcenter.model.PushMsgInfo;

import java.util.ArrayList;
import java.util.List;

public class PushCenterDB extends SQLiteOpenHelper {

	private static final String PUSHCENTER_DB_NAME = "push_center.db";
	private static final int PUSHCENTER_DB_VERSION = 1;

	/**
	 * Opened in the constructor, so onCreate has already run by the time any query or insert uses
	 * it.
	 */
	private SQLiteDatabase mDb;

	private static class TableApp {
		public static final String TABLE_APP = "push_app";
		public static final String COLUMN_PKG_NAME = "pkg_name";
		public static final String COLUMN_SUB_TYPE = "sub_type";
		public static final String COLUMN_EXTRA_INFO = "extra_info";
		public static final String COLUMN_SCAN_DATE = "scan_date";

		public static final String[] APP_COLUMNS = {
			COLUMN_PKG_NAME,
			COLUMN_SUB_TYPE,
			COLUMN_EXTRA_INFO,
			COLUMN_SCAN_DATE
		};

		public static final String ORDER_BY_PKG_NAME_ASC = COLUMN_PKG_NAME + " asc";
	}

	private static class TableMsg {
		public static final String TABLE_MSG = "push_msg";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_MID = "mid";
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_CONTENT = "content";
		public static final String COLUMN_CONFIRM = "confirm";
		public static final String COLUMN_RECEIVER_DATE = "receiver_date";

		public static final String ORDER_BY_MID_DESC = COLUMN_MID + " desc";
	}

	public PushCenterDB(Context context) {
		super(context, PUSHCENTER_DB_NAME, null, PUSHCENTER_DB_VERSION);
		// getWritableDatabase creates the file and calls onCreate on first use, so the tables
		// exist before the constructor returns.
		mDb = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private void createTable(SQLiteDatabase db) {
		createAppTable(db);
		createPushMsgTable(db);
	}

	private void createAppTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// Dropping first lets the table be rebuilt even when one with this name already exists in
		// the file.
		sql.append("DROP TABLE IF EXISTS ").append(TableApp.TABLE_APP);
		db.execSQL(sql.toString());

		sql.setLength(0);
		sql.append("CREATE TABLE ").append(TableApp.TABLE_APP);
		sql.append('(');
		sql.append(TableApp.COLUMN_PKG_NAME + " TEXT").append(',');
		sql.append(TableApp.COLUMN_SUB_TYPE + " TEXT").append(',');
		sql.append(TableApp.COLUMN_EXTRA_INFO + " TEXT").append(',');
		sql.append(TableApp.COLUMN_SCAN_DATE + " LONG");
		sql.append(')');
		db.execSQL(sql.toString());
	}

	private void createPushMsgTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("DROP TABLE IF EXISTS ").append(TableMsg.TABLE_MSG);
		db.execSQL(sql.toString());

		sql.setLength(0);
		sql.append("CREATE TABLE ").append(TableMsg.TABLE_MSG);
		sql.append('(');
		// The auto-increment _id is the row key and mid is not unique in the schema, so duplicate
		// messages must be filtered with checkMsgRepeated before insert.
		sql.append(TableMsg.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT").append(',');
		sql.append(TableMsg.COLUMN_MID + " LONG").append(',');
		sql.append(TableMsg.COLUMN_TYPE + " TEXT").append(',');
		sql.append(TableMsg.COLUMN_CONTENT + " TEXT").append(',');
		sql.append(TableMsg.COLUMN_CONFIRM + " INTEGER").append(',');
		sql.append(TableMsg.COLUMN_RECEIVER_DATE + " LONG");
		sql.append(')');
		db.execSQL(sql.toString());
	}

	public boolean insertAppList(List<PushAppInfo> list) {
		boolean ret = false;
		try {
			// A null list throws inside the try and the method returns false. Rows written before
			// any exception stay written, since no transaction wraps the loop.
			for (PushAppInfo info : list) {
				if (info != null) {
					String subType = info.subType;
					String[] types = null;
					if (subType != null) {
						// A comma-separated subType fans out into one row per type; for example,
						// news,sport stores two rows for the same package.
						types = subType.split(",");
					}
					if (types == null) {
						continue;
					}
					StringBuilder selection = new StringBuilder();
					selection.append(TableApp.COLUMN_PKG_NAME).append("=?");
					selection.append(" and " + TableApp.COLUMN_SUB_TYPE).append("=?");
					for (String type : types) {
						String[] selectionArgs = new String[] {
								String.valueOf(info.pkgName),
								String.valueOf(type)
						};

						Cursor cur = null;
						try {
							cur = mDb.query(TableApp.TABLE_APP, new String[] {
									TableApp.COLUMN_PKG_NAME
							}, selection.toString(), selectionArgs, null, null, null);
							// An existing row only gets its extra info replaced, and only when the
							// new value is non-empty. A blank value therefore never erases a
							// stored one, and the scan date is not refreshed.
							if (cur != null && cur.moveToFirst()) {
								if (!TextUtils.isEmpty(info.extraInfo)) {
									ContentValues values = new ContentValues();
									values.put(TableApp.COLUMN_EXTRA_INFO, info.extraInfo);
									mDb.update(TableApp.TABLE_APP, values, selection.toString(), selectionArgs);
								}
							} else {
								// New rows are stamped with the current time as their scan date.
								ContentValues values = convertToAppValue(info, type);
								mDb.insert(TableApp.TABLE_APP, null, values);
							}
						} finally {
							if (cur != null) {
								cur.close();
							}
						}
					}

				}
			}
			// True only when every item was processed without an exception.
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean insertExtraInfo(String pkgName, String subType, String extraInfo) {
		boolean ret = false;
		Cursor cur = null;

		StringBuilder selection = new StringBuilder();
		selection.append(TableApp.COLUMN_PKG_NAME).append("=?");
		selection.append(" and " + TableApp.COLUMN_SUB_TYPE).append("=?");
		String[] selectionArgs = new String[] {
				String.valueOf(pkgName),
				String.valueOf(subType)
		};

		try {
			cur = mDb.query(TableApp.TABLE_APP, new String[] {
					TableApp.COLUMN_PKG_NAME
			}, selection.toString(), selectionArgs, null, null, null);

			// The same values serve both branches, and neither sets scan_date, so rows created
			// here leave it empty.
			ContentValues values = createValuesOfExtraInfo(pkgName, subType, extraInfo);
			if (cur != null && cur.moveToFirst()) {
				// Success means at least one row changed, or insert returned a positive row id;
				// insert returns -1 on failure.
				ret = (mDb.update(TableApp.TABLE_APP, values, selection.toString(), selectionArgs)) > 0;
			} else {
				ret = mDb.insert(TableApp.TABLE_APP, null, values) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return ret;
	}

	public String queryExtraInfoByTypeAndPkgName(String pkgName, String type) {
		Cursor cur = null;
		StringBuilder selection = new StringBuilder();
		selection.append(TableApp.COLUMN_PKG_NAME).append("=?");
		selection.append(" and " + TableApp.COLUMN_SUB_TYPE).append("=?");
		String[] selectionArgs = new String[] {
				String.valueOf(pkgName),
				String.valueOf(type)
		};

		try {
			cur = mDb.query(TableApp.TABLE_APP, new String[] {
					TableApp.COLUMN_EXTRA_INFO
			}, selection.toString(), selectionArgs, null, null, null);

			if (cur != null && cur.moveToFirst()) {
				// Only the first matching row is read if the pair appears more than once.
				return cur.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return null;
	}

	public List<PushAppInfo> queryPushAppList() {
		Cursor cur = null;
		try {

			cur = mDb.query(TableApp.TABLE_APP, TableApp.APP_COLUMNS, null, null, null, null,
					TableApp.ORDER_BY_PKG_NAME_ASC);
			// An empty table gives null rather than an empty list, so callers must test for null.
			if (cur == null || !cur.moveToFirst()) {
				return null;
			}

			List<PushAppInfo> list = new ArrayList<PushAppInfo>();
			do {
				PushAppInfo info = new PushAppInfo();
				info.pkgName = cur.getString(0);
				info.subType = cur.getString(1);
				info.extraInfo = cur.getString(2);
				info.scanDate = cur.getLong(3);

				list.add(info);
			} while (cur.moveToNext());

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return null;
	}

	public List<String> queryPkgNameByType(String subType) {
		Cursor cur = null;
		StringBuilder selection = new StringBuilder();
		selection.append(TableApp.COLUMN_SUB_TYPE).append("=?");
		String[] selectionArgs = new String[] {
				String.valueOf(subType)
		};
		try {

			cur = mDb.query(TableApp.TABLE_APP, new String[] {
					TableApp.COLUMN_PKG_NAME
			}, selection.toString(), selectionArgs, null, null, null);
			if (cur == null || !cur.moveToFirst()) {
				return null;
			}

			List<String> list = new ArrayList<String>();
			do {
				String pkgName = cur.getString(0);
				// A package with several types yields its name once per row; the contains check
				// keeps each name once, in cursor order.
				if (!list.contains(pkgName)) {
					list.add(pkgName);
				}
			} while (cur.moveToNext());

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return null;
	}

	public boolean checkMsgRepeated(long mid) {
		boolean isRepeated = false;
		Cursor cur = null;
		StringBuilder selection = new StringBuilder();
		selection.append(TableMsg.COLUMN_MID).append("=?");
		String[] selectionArgs = new String[] {
				String.valueOf(mid)
		};
		try {

			cur = mDb.query(TableMsg.TABLE_MSG, new String[] {
					TableMsg.COLUMN_MID
			}, selection.toString(), selectionArgs, null, null, null, null);
			// Any row with this mid counts as a repeat.
			if (cur != null && cur.moveToFirst()) {
				isRepeated = true;
			}

		} catch (Exception e) {
			// a failed lookup counts as not repeated
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return isRepeated;
	}

	private ContentValues createValuesOfExtraInfo(String pkgName, String subType, String extraInfo) {
		ContentValues values = new ContentValues();
		values.put(TableApp.COLUMN_PKG_NAME, pkgName);
		values.put(TableApp.COLUMN_SUB_TYPE, subType);
		values.put(TableApp.COLUMN_EXTRA_INFO, extraInfo);
		return values;
	}

	/**
	 * Takes the single type separately because info.subType may hold several comma-separated
	 * types.
	 */
	private ContentValues convertToAppValue(PushAppInfo info, String type) {
		ContentValues values = new ContentValues();
		values.put(TableApp.COLUMN_PKG_NAME, info.pkgName);
		values.put(TableApp.COLUMN_SUB_TYPE, type);
		values.put(TableApp.COLUMN_EXTRA_INFO, info.extraInfo);
		values.put(TableApp.COLUMN_SCAN_DATE, System.currentTimeMillis());
		return values;
	}

	public boolean insertMsgInfo(PushMsgInfo info) {
		boolean ret = false;
		try {
			// A null info throws inside the try and yields false.
			ContentValues values = convertToMsgValue(info);
			if (values != null) {
				ret = mDb.insert(TableMsg.TABLE_MSG, null, values) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public long queryMaxMsgIdByType(String subType) {
		long mid = -1;
		Cursor cur = null;
		StringBuilder selection = new StringBuilder();
		selection.append(TableMsg.COLUMN_TYPE).append("=?");
		String[] selectionArgs = new String[] {
				String.valueOf(subType)
		};
		try {
			// Sorting by mid descending puts the largest id first, so the first row is the answer:
			// mids 5, 9 and 7 give 9. No row of this type, or an error, gives -1.
			cur = mDb
					.query(TableMsg.TABLE_MSG, new String[] {
							TableMsg.COLUMN_MID
					}, selection.toString(), selectionArgs, null, null,
							TableMsg.ORDER_BY_MID_DESC);
			if (cur != null && cur.moveToFirst()) {
				return cur.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return mid;
	}

	private ContentValues convertToMsgValue(PushMsgInfo info) {
		ContentValues values = new ContentValues();
		values.put(TableMsg.COLUMN_MID, info.mid);
		values.put(TableMsg.COLUMN_TYPE, info.type);
		values.put(TableMsg.COLUMN_CONTENT, info.content);
		values.put(TableMsg.COLUMN_CONFIRM, info.confirm);
		// The receive time is the moment of insertion, not a value carried by the message.
		values.put(TableMsg.COLUMN_RECEIVER_DATE, System.currentTimeMillis());
		return values;
	}
}
