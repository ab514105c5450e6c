/*
 * Supplies generic single-table write operations for DAO subclasses, using the database handle mDB
 * and the lock mDBLocker inherited from SyvariaUCUserServiceDb. Each write takes the lock and runs
 * inside its own transaction, so writers using these methods are serialized. Subclasses supply the
 * table name, a conversion from their objects to ContentValues, and the key columns.
 * insertOrUpdate uses those keys to choose between insert and update, and the generic insert and
 * replace overloads run the conversion first.
 */
package com.syvaria.account.service.dao.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvaria.account.service.db.SyvariaUCUserServiceDb;

import java.util.ArrayList;
import java.util.List;

public abstract class SyvariaUCBaseDao extends SyvariaUCUserServiceDb {

	public static final int CHANGE_TYPE_INSERT = 1;
	public static final int CHANGE_TYPE_DELETE = 2;
	public static final int CHANGE_TYPE_UPDATE = 3;
	public static final int CHANGE_TYPE_REPLACE = 4;
	
	public static final String C_ID = "_id";
	/**
	 * Alias given to count(*) in insertOrUpdate so the value can be read back by column name.
	 */
	private final static String COUNT = "count";
	
	private final String TABLE_NAME;

	/**
	 * Returns null for objects the subclass cannot map; the generic insert and replace then write
	 * nothing and return -1.
	 */
	protected abstract <T> android.content.ContentValues getContentValues(T t); 

	/**
	 * Columns that identify a row for insertOrUpdate; if null or empty, insertOrUpdate never
	 * writes.
	 */
	protected abstract String[] getPrimaryKey();

	public SyvariaUCBaseDao(Context context, String tableName) {
		super(context);
		TABLE_NAME = tableName;
	}

	/**
	 * insert one Record
	 */
	public long insert(ContentValues values) {
		// Stays -1 for null values, the same value SQLiteDatabase.insert returns on failure.
		long id = -1;
		{
			if (values != null) {
				synchronized (mDBLocker) {
					mDB.beginTransaction();
					try {
						id = mDB.insert(TABLE_NAME, null, values);
						// Without marking success, endTransaction would roll the insert back.
						mDB.setTransactionSuccessful();
					} finally {
						mDB.endTransaction();
					}
				}
			}
		}
		return id;
	}	

	/**
	 * delete Record
	 */
	public int delete(String whereClause, String[] whereArgs) {
		{
			synchronized (mDBLocker) {
				mDB.beginTransaction();
				try {
					// A null whereClause deletes every row, which clear relies on.
					int rows = mDB.delete(TABLE_NAME, whereClause, whereArgs);
					mDB.setTransactionSuccessful();
					return rows;
				} finally {
					mDB.endTransaction();
				}
			}
		}
	}

	/**
	 * delete all of Record
	 */
	public void clear() {
		delete(null, null);
	}

	/**
	 * Update Record
	 */
	public int update(ContentValues values, String whereClause, String[] whereArgs) {
		// -1 distinguishes null values from an update that matched 0 rows.
		int rows = -1;
		{
			if (values != null) {
				synchronized (mDBLocker) {
					mDB.beginTransaction();
					try {
						rows = mDB.update(TABLE_NAME, values, whereClause, whereArgs);
						mDB.setTransactionSuccessful();
					} finally {
						mDB.endTransaction();
					}
				}
			}
		}
		return rows;
	}

	public long replace(ContentValues values) {
		long id = -1;
		{
			if (values != null) {
				synchronized (mDBLocker) {
					mDB.beginTransaction();
					try {
						// SQLite REPLACE removes any row conflicting on a unique column before
						// inserting, so the id returned is that of a fresh row.
						id = mDB.replace(TABLE_NAME, null, values);
						mDB.setTransactionSuccessful();
					} finally {
						mDB.endTransaction();
					}
				}
			}
		}
		return id;
	}

	public boolean insertOrUpdate(ContentValues values) {
		boolean result = false;
		{
			if (values != null) {
				String[] keys;
				// The " 1=1 " seed lets every key be appended with " and "; for example, open_id
				// "abc" gives " 1=1  and open_id=? " with args ["abc"].
				StringBuilder keySb = new StringBuilder(" 1=1 ");
				String arg;
				Cursor cursor;
				int count;
				String[] keyValue;
				List<String> keyValueList = new ArrayList<String>();
				keys = getPrimaryKey();
				if (keys != null && keys.length > 0) {
					for (String tmpKey : keys) {
						if (!TextUtils.isEmpty(tmpKey)) {
							arg = values.getAsString(tmpKey);
							// Keys whose value is missing or empty are left out of the match.
							if (!TextUtils.isEmpty(arg)) {
								keySb.append(" and " + tmpKey + "=? ");
								keyValueList.add(arg);
							}
						}

					}
				}
				// With no usable key value, nothing is written and false is returned.
				if (keyValueList.size() > 0) {
					keyValue = new String[keyValueList.size()];
					keyValueList.toArray(keyValue);

					// insert and update below take mDBLocker again and begin nested transactions;
					// Java locks are reentrant and the inner transactions join this one, so the
					// count and the write commit together.
					synchronized (mDBLocker) {
						mDB.beginTransaction();
						try {
							cursor = mDB.rawQuery("select count(*) as " + COUNT
									+ " from " + TABLE_NAME + " where "
									+ keySb.toString(), keyValue);
							count = 0;
							if (cursor != null) {
								try {
									if (cursor.moveToNext()) {
										count = cursor
												.getInt(cursor
														.getColumnIndex(COUNT));
									}
								} finally {
									cursor.close();
								}
							}

							// A count of 0 inserts; otherwise every row matching the same clause
							// and arguments is updated.
							if (count <= 0) {
								insert(values);
							} else {
								update(values, keySb.toString(), keyValue);
							}
							mDB.setTransactionSuccessful();
							// true means the check-and-write ran to the end; the row id or row
							// count of the write is not passed on.
							result = true;
						} finally {
							mDB.endTransaction();
						}
					}
				}
			}
		}
		return result;
	}
	
	public <T> long insert(T t) {
		long id = -1;
		{
			if (t != null) {
				ContentValues values = getContentValues(t);
				if (values != null) {
					id = insert(values);
				}
			}
		}
		return id;
	}

	/**
	 * Each element is written in its own transaction, the ids are discarded, and an element that
	 * yields -1 does not stop the rest.
	 */
	public <T> void insert(List<T> list) {
		if (list != null) {
			for (T t : list) {
				insert(t);
			}
		}
	}

	public <T> long replace(T t) {
		long id = -1;
		{
			if (t != null) {
				ContentValues values = getContentValues(t);
				if (values != null) {
					return replace(values);
				}
			}
		}
		return id;
		
	}
	
	/**
	 * Same per-element behavior as insert(List), but through replace.
	 */
	public <T> void replace(List<T> list) {
		if (list != null) {
			for (T t : list) {
				replace(t);
			}
		}
	}
	
	
}
