/*
 * Creates and opens the message-center SQLite database, which holds one message table, and wraps
 * the open connection in synchronized insert, query, update and delete calls. The constructor
 * opens a writable connection at once. That makes SQLiteOpenHelper run onCreate or onUpgrade
 * before any data call, and both apply the SQL_COLS statements in order. valid() lets callers
 * check whether the database file is still on disk.
 */
package com.syvaria.message.center.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * File name under the app's database directory; the constructor resolves the same name to
	 * mDbFile for valid().
	 */
	private static final String DB_NAME = "msgcenter.db";

    // One statement per schema version; the database version is the array length.
    private static final String[] SQL_COLS = {
    		"create table message ( "
    			+ "_id integer primary key autoincrement, "
				+ "sub_type text, "
				+ "pkgName text, "
				+ "title text, "
				+ "desc text, "
				+ "icon text, "
				+ "titleBgType integer default 0, "
				+ "body text, "
				+ "ttsContent text, "
				+ "dialogBtnType integer default 0, "
				+ "knowBtnTxt text, "
				+ "closeBtnTxt text, "
				+ "replyBtnTxt text, "
				+ "goBtnTxt text, "
				+ "goBtnIntent text, "
				+ "goBtnExtra text, "
				+ "replyIntent text, "
				+ "replyExtra text, "
				+ "delayTime long default 0, "
				+ "isRead integer default 0, "
				+ "isShowInList integer default 1, "
				+ "isShowDialogIfAppAliving integer default 1, "
				
				+ "date long, "
				+ "uuid text, "
	            + "data1 text, "
	            + "data2 text, "
	            + "data3 text, "
	            + "data4 text, "
	            + "data5 text)",
	};

    /**
     * Connection opened once in the constructor and shared by every data method; the synchronized
     * methods serialize its use per helper instance.
     */
    private SQLiteDatabase mDb;
    private File mDbFile;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, SQL_COLS.length);
        mDbFile = context.getDatabasePath(DB_NAME);
        mDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// A new database counts as version 0, so every schema statement runs; with the single
    	// statement now listed, this creates the message table and the version becomes 1.
    	onUpgrade(db, 0, SQL_COLS.length);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	String sql = null;
        // Runs statements from index oldVersion to the end of the array, so an upgrade from
        // version 1 to 2 would run only SQL_COLS[1]; empty entries are skipped but still count
        // toward the version.
        for (int i = oldVersion; i < SQL_COLS.length; i++) {
        	sql = SQL_COLS[i];
        	if (!TextUtils.isEmpty(sql)) {
        		db.execSQL(sql);
        	}
        }
    }
    
    public synchronized long insert(String table, ContentValues contentValues) {
    	return mDb.insert(table, null, contentValues);
    }
    
    public synchronized Cursor query(String table, String[] columns, String selection,
    		String[] selectionArgs, String orderBy) {
    	return mDb.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }
    
	public synchronized Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String orderBy,
			String limit) {
		return mDb.query(table, columns, selection, selectionArgs,
				null, null, orderBy, limit);
	}
    
    public synchronized int update(String table, ContentValues values,
    		String whereClause, String[] whereArgs) {
    	return mDb.update(table, values, whereClause, whereArgs);
    }
    
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
    	return mDb.delete(table, whereClause, whereArgs);
    }
    
    /**
     * Returns Integer.MAX_VALUE when the statement succeeds, since execSQL reports no row count,
     * and 0 when it throws; the table name goes into the SQL as given.
     */
    public synchronized int deleteAll(String table) {
    	int n = 0;
    	try {
    		mDb.execSQL("delete from " + table);
    		n = Integer.MAX_VALUE;
    	} catch (Exception e) {
    	}
    	return n;
    }

    /**
     * Counts the unread rows that are shown in the list; moveToFirst is false on an empty result,
     * which leaves count at 0, and finally closes the cursor on every path.
     */
    public synchronized int getUnreadMessageCount() {
    	Cursor c = null;
    	int count = 0;
        try {
        	c = query("message", new String[] { "_id" }, "isRead=0 and isShowInList=1", null, null);
        	if (c != null && c.moveToFirst()) {
        		count = c.getCount();
        	}
        	return count;
        } finally {
        	if (c != null) {
        		c.close();
        	}
        }
    }

    /**
     * Becomes false once the database file is gone, which MsgDbBiz uses as its signal to build a
     * new helper.
     */
    public boolean valid() {
    	return mDbFile.exists();
    }
}
