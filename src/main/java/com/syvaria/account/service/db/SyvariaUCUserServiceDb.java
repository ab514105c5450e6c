/*
 * Opens the account service's SQLite database as a writable connection as soon as an instance is
 * built. The first open creates the schema through the user DAO, and subclasses share the open
 * handle and its lock.
 */
package com.syvaria.account.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvaria.account.service.dao.SyvariaUCUserDao;

public abstract class SyvariaUCUserServiceDb extends SQLiteOpenHelper {
    /**
     * Zero-length array used only as a monitor guarding the database handle.
     */
    protected final byte[] mDBLocker = new byte[0];
    protected SQLiteDatabase mDB;

    // 数据库相关配置
    public static final String DB_NAME = "syvaria_user_service.db";
    public static final int DB_VERSION = 1;

    public SyvariaUCUserServiceDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        synchronized (mDBLocker) {
            mDB = getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SyvariaUCUserDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
