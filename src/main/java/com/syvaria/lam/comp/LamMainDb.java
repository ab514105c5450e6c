/*
 * Keeps a small key-value table in SQLite where the current GPL text and its version are stored
 * and read back. A single lazily created instance is opened through init, which LamEnv calls
 * during phase 2. The schema version equals the number of entries in CREATE_SQLS, so onCreate and
 * onUpgrade both run the missing statements in order.
 */
package com.syvaria.lam.comp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamGplInfo;

public class LamMainDb extends SQLiteOpenHelper {
	private static volatile LamMainDb msInstance = null;
	/**
	 * Double-checked locking on a volatile field creates one instance per process; the constructor
	 * reads LamEnv.appContext, so phase 1 must already have run.
	 */
	public static LamMainDb getInstance() {
		if (null == msInstance) {
			synchronized (LamMainDb.class) {
				if (null == msInstance) {
					msInstance = new LamMainDb();
				}
			}
		}
		return msInstance;
	}
	
	/**
	 * Entries are append-only: the schema version is the array length, and onUpgrade runs entries
	 * from the old version onward. Going from version 1 to 2 would run only CREATE_SQLS[1], so
	 * existing entries must not be reordered or removed.
	 */
	private static String[] CREATE_SQLS = new String[] {
		"create table if not exists kv_table (" +
		"key TEXT, long_val INTEGER, str_val TEXT" +
		", PRIMARY KEY (key)" +
		")",
	};
	private SQLiteDatabase mDB;
	
	private LamMainDb() {
		super(LamEnv.appContext, LamConst.MAIN_DB_NAME, null, CREATE_SQLS.length);
	}
	
	/**
	 * Must be called before any set or query, because mDB stays null until then; only
	 * main-capability processes open it for writing.
	 */
	public void init() {
		mDB = LamEnv.includeMainCapability ? getWritableDatabase() : getReadableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, CREATE_SQLS.length);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i < newVersion; ++i) {
			db.execSQL(CREATE_SQLS[i]);
		}
	}
	
	//-------------------------------------------------------------------------------------------------------
	
	private void doUpdateKeyStrVal(String key, String str_val) {
		// Insert-or-replace rewrites the whole row for the key, so long_val of that row becomes
		// null.
		String sql = "insert or replace into kv_table (key, str_val) values (?, ?)";
		Object[] args = new Object[] { key, str_val };
		mDB.execSQL(sql, args);
	}
	
	private String doQueryKeyStrVal(String key, String defVal) {
		Cursor cursor = null;
		try {
			String sql = "select str_val from kv_table where key = ?";
			String[] args = new String[] { key };
			cursor = mDB.rawQuery(sql, args);
			// A missing key returns defVal rather than null from the cursor.
			if (cursor == null || !cursor.moveToFirst()) {
				return defVal;
			}
			return cursor.getString(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	//-------------------------------------------------------------------------------------------------------
	
	public void setCurGpl(LamGplInfo curGpl) {
		// Both keys are written in one transaction, so readers never see cur_gpl_ver disagree with
		// cur_gpl; if either write throws, neither is kept.
		mDB.beginTransaction();
		try {
			String text = LamGplInfo.dumpAsText(curGpl);
			doUpdateKeyStrVal("cur_gpl", text);
			doUpdateKeyStrVal("cur_gpl_ver", curGpl.gplVer);
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}
	
	public LamGplInfo queryCurGpl() {
		String text = doQueryKeyStrVal("cur_gpl", null);
		return LamGplInfo.createByText(text);
	}
	
	public String queryCurGplVer() {
		return doQueryKeyStrVal("cur_gpl_ver", null);
	}
}
