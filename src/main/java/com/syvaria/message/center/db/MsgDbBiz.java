/*
 * Holds the process-wide entry point to the message database: prepare() builds the single
 * instance, which creates a DbHelper, and getInstance() returns it. Each data method first checks
 * that the helper exists and that its database file is still on disk, building a new DbHelper if
 * not, and then passes the call on unchanged.
 */
package com.syvaria.message.center.db;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.syvaria.message.center.AppEnv;

public class MsgDbBiz {
	
	private static volatile MsgDbBiz sInstance;
	/**
	 * Static, so it is replaced in place when the file disappears; a new DbHelper opens a fresh
	 * database, and onCreate rebuilds the schema.
	 */
	private static DbHelper mDBHelper;
	private static final Object sInstanceLocker = new Object();

	/**
	 * Double-checked locking on the volatile field makes concurrent first calls build only one
	 * instance.
	 */
	public static void prepare() {
		if (null == sInstance) {
			synchronized (sInstanceLocker) {
				if (null == sInstance) {
					sInstance = new MsgDbBiz();
				}
			}
		}
	}
	public static MsgDbBiz getInstance() {
		// Returns null until prepare() has run.
		return sInstance;
	}
	
	private MsgDbBiz() {
		mDBHelper = new DbHelper((Application) AppEnv.a);
	}


	public long insert(String tbName, ContentValues contentValues) {
		// If the file was removed while the process ran, valid() is false and a new helper reopens
		// an empty database before the insert.
		if (mDBHelper == null || !mDBHelper.valid()) {
			mDBHelper = new DbHelper((Application) AppEnv.a);
		}
		return mDBHelper.insert(tbName, contentValues);
	}

	public Cursor query(String tbName, String[] columns, String selections,
			String[] selectionArgs, String sortOrder) {
		if (mDBHelper == null || !mDBHelper.valid()) {
			mDBHelper = new DbHelper((Application) AppEnv.a);
		}
		return mDBHelper.query(tbName, columns, selections, selectionArgs,
				sortOrder);
	}

	/**
	 * Same as query, but restricted to the given row limit.
	 * 
	 * @param tbName
	 * @param columns
	 * @param selections
	 * @param selectionArgs
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public Cursor queryLatestCursor(String tbName, String[] columns,
			String selections, String[] selectionArgs, String orderBy,
			String limit) {
		if (mDBHelper == null || !mDBHelper.valid()) {
			mDBHelper = new DbHelper((Application) AppEnv.a);
		}
		return mDBHelper.query(tbName, columns, selections, selectionArgs,
				orderBy, limit);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		if (mDBHelper == null || !mDBHelper.valid()) {
			mDBHelper = new DbHelper((Application) AppEnv.a);
		}
		return mDBHelper.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		if (mDBHelper == null || !mDBHelper.valid()) {
			mDBHelper = new DbHelper((Application) AppEnv.a);
		}
		return mDBHelper.delete(table, whereClause, whereArgs);
	}

	public int deleteAll(String table) {
		if (mDBHelper == null || !mDBHelper.valid()) {
			mDBHelper = new DbHelper((Application) AppEnv.a);
		}
		return mDBHelper.deleteAll(table);
	}

	public int getUnreadMessageCount() {
		if (mDBHelper == null || !mDBHelper.valid()) {
			mDBHelper = new DbHelper((Application) AppEnv.a);
		}
		return mDBHelper.getUnreadMessageCount();
	}
}
