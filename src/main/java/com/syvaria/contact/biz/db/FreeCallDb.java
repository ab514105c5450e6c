/*
 * Keeps a local log of free calls in a "calls" table and tells registered observers after each
 * insert or delete that changed rows. Creating the table drops any old one and seeds it with a row
 * whose _id is SEQ, so every later row gets a larger id and the list and delete-all queries skip
 * the seed with "_id > SEQ". Inserting first removes the newest entry in the system call log when
 * its number equals the call's callback number. Notifications go through a Handler made on the
 * constructing thread, so observers run there.
 */
package com.syvaria.contact.biz.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.biz.model.FreeCallInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.WatcherList;

import java.util.ArrayList;
import java.util.List;

public class FreeCallDb extends SQLiteOpenHelper{

    private static final String FREECALL_DATABASE = "call.db";
    private static final int FREECALL_DATABASE_VERSION = 1;
    private static final String TABLE_FREECALL_CALLS = "calls";

    private SQLiteDatabase mDb;
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NUMBER = "number";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_TYPE  = "type";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_CB_NUMBER = "cb_numbers";
    private static final String COLUMN_READ = "read";

    /**
     * Column order matters: both query methods read fields by position in this exact order.
     */
    private static String[] ALL_COLUMNS = new String[]{COLUMN_ID, COLUMN_NUMBER, COLUMN_DATE, COLUMN_TYPE, COLUMN_DURATION,COLUMN_CB_NUMBER,COLUMN_READ};

    /**
     * Id of the seed row; real call ids start above it, for example the first insert into a fresh
     * table gets 500001.
     */
    public static final long SEQ = 500000;
    private long mMaxId = -1;
    private ContentResolver mContentResolver = null;

    private Handler mHandler;

    public FreeCallDb(Context context){
        super(context, FREECALL_DATABASE, null, FREECALL_DATABASE_VERSION);

        // On a new file this triggers onCreate, which sets mMaxId to 1, so the check below then
        // skips the MAX(_id) query.
        mDb = getWritableDatabase();
        mContentResolver = context.getContentResolver();
        mHandler = new Handler();

        if (mMaxId == -1) {
            mMaxId = initializeMaxId(mDb);
        }
    }

    /**
     * Takes MAX(_id) from the table; with the seed row present the result is at least SEQ, and a
     * query that returns no row throws instead of leaving mMaxId at -1.
     */
    private long initializeMaxId(SQLiteDatabase db) {
        synchronized (this) {
            Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM " +
                    TABLE_FREECALL_CALLS, null);
            long maxId = -1;
            if (cursor != null && cursor.moveToNext()) {
                maxId = cursor.getLong(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (maxId == -1) {
                throw new RuntimeException("Error: could not query max id");
            }
            return maxId;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mMaxId = 1;
        createFreeCallTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createFreeCallTable(SQLiteDatabase db) {
        // Dropping first means any earlier calls table is rebuilt empty apart from the seed row.
        db.execSQL("DROP TABLE IF EXISTS calls");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY,number TEXT,type TEXT,date LONG,cb_numbers TEXT,duration INTEGER,read INTEGER);");
        // An INTEGER PRIMARY KEY picks max+1 for new rows, so this row keeps every new id above
        // SEQ even after deleteAll empties the rest.
        db.execSQL("INSERT INTO calls(_id) VALUES(500000)");
    }

    public void registerChangedObserver(Runnable r) {
        synchronized (mChangedObservers) {
            mChangedObservers.register(r);
        }
    }

    public void unregisterChangedObserver(Runnable r) {
        synchronized (mChangedObservers) {
            mChangedObservers.unregister(r);
        }
    }

    /**
     * Only posts the task; observers run later on the Handler's thread, not inside the database
     * call.
     */
    private void notifyChangedObserver() {
        mHandler.post(NOTIFY_OBSERVER_TASK);
    }

    private WatcherList<Runnable> mChangedObservers = new WatcherList<Runnable>();

    private Runnable NOTIFY_OBSERVER_TASK = new Runnable() {
        @Override
        public void run() {
            // Removing other queued copies of this task folds several changes made before it runs
            // into a single round of callbacks.
            mHandler.removeCallbacks(this);
            // Observers run while the list is locked, so registering or unregistering from another
            // thread waits until all of them have finished.
            synchronized (mChangedObservers) {
                for (Runnable one : mChangedObservers) {
                    one.run();
                }
            }
        }
    };


    /**
     * Returns the calls above the seed row, or null, not an empty list, when there are none or
     * reading fails.
     */
    public List<FreeCallInfo> queryAllCalls() {
        Cursor cursor = null;
        List<FreeCallInfo> freeCallInfos = null;
        try {
            cursor = mDb.query(
                    TABLE_FREECALL_CALLS,
                    ALL_COLUMNS,
                    COLUMN_ID + " > " + SEQ,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            freeCallInfos = new ArrayList<FreeCallInfo>();
            do {
                int i = 0;
                FreeCallInfo info = new FreeCallInfo();
                info.callId = cursor.getLong(i++);
                info.phoneNumberEx = PhoneNumberEx.valueOf(cursor.getString(i++));
                info.date = cursor.getLong(i++);
                info.type = cursor.getInt(i++);
                // Stored duration is divided by 1000 when read, so a stored 65000 comes back as
                // 65.
                info.duration = cursor.getLong(i++) / 1000;
                info.cbNumbers = cursor.getString(i++);
                // The read flag is written as a boolean, which SQLite keeps as 1 or 0, and turned
                // back into a boolean here.
                info.read = cursor.getInt(i++) != 0;
                freeCallInfos.add(info);
            } while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            freeCallInfos = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return freeCallInfos;
    }

    /**
     * Matches the stored number text exactly; the seed row has no number and so never matches.
     * Returns null when nothing matches or reading fails.
     */
    public List<FreeCallInfo> queryCallListByPhoneNumber(PhoneNumberEx number) {
        Cursor cursor = null;
        List<FreeCallInfo> freeCallInfos = null;
        try{
            cursor = mDb.query(
                    TABLE_FREECALL_CALLS,
                    ALL_COLUMNS,
                    COLUMN_NUMBER + " = ?",
                    new String[]{String.valueOf(number.number)},
                    null,
                    null,
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            freeCallInfos = new ArrayList<FreeCallInfo>();
            do {
                int i = 0;
                FreeCallInfo info = new FreeCallInfo();
                info.callId = cursor.getLong(i++);
                info.phoneNumberEx = PhoneNumberEx.valueOf(cursor.getString(i++));
                info.date = cursor.getLong(i++);
                info.type = cursor.getInt(i++);
                info.duration = cursor.getLong(i++) / 1000;
                info.cbNumbers = cursor.getString(i++);
                info.read = cursor.getInt(i++) != 0;
                freeCallInfos.add(info);
            } while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            freeCallInfos = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return freeCallInfos;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; observers are notified only
     * for a positive id. The call-log cleanup runs first, and its result does not stop the insert.
     */
    public long insert(FreeCallInfo freeCallInfo) {
        boolean result = false;
        long ret = 0;
        try {
            //如果是"回拨"号码,删除通话记录回拨号码
            deleteCalls(freeCallInfo.cbNumbers);
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_NUMBER, freeCallInfo.phoneNumberEx.number);
            contentValues.put(COLUMN_DATE, freeCallInfo.date);
            contentValues.put(COLUMN_TYPE, freeCallInfo.type);
            contentValues.put(COLUMN_DURATION, freeCallInfo.duration);
            contentValues.put(COLUMN_CB_NUMBER, freeCallInfo.cbNumbers);
            // The duration is stored as given, without the multiplication that would mirror the
            // division done on read.
            contentValues.put(COLUMN_READ, freeCallInfo.read);
            ret = mDb.insert(TABLE_FREECALL_CALLS, null, contentValues);
        } finally {
            if (ret > 0) {
            	result = true;
            	
            }
            if (result) {
                notifyChangedObserver();
            }
        }
        return ret;
    }

    /**
     *  根据电话号码删除通用通讯录的通话记录.删除最近的"一通"号码为num的通话
     */
    private boolean deleteCalls(String num){
        Cursor cursor =null;
        long id = -1L;
        String phoneNumber = null;
        try{
            cursor = mContentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER},
                    null,
                    null,
                    CallLog.Calls._ID + " desc limit 1");
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            id = cursor.getLong(0);
            phoneNumber = cursor.getString(1);
            Log.e("FreeCallDb","num="+phoneNumber+" cb="+num+" id="+id);
            if(!phoneNumber.equals(num)) return false;
            // The delete targets that one entry by its _id, so older entries with the same number
            // stay.
            String where = StringUtil.formatWithChinese("%s = %d", CallLog.Calls._ID , id);
            int delete = mContentResolver.delete(CallLog.Calls.CONTENT_URI, where, null);
            return delete > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the given ids with an "_id in (...)" clause built from the comma-joined list,
     * notifying observers only when at least one row was removed; returns the count.
     */
    public int delete(List<Long> callIds) {
        boolean result = false;
        int count = 0;
        try {
            count = mDb.delete(TABLE_FREECALL_CALLS, StringUtil.formatWithChinese("%s in (%s)", COLUMN_ID, StringUtil.collectionToString(callIds, ",")), null);
        } finally {
            if (count > 0)
                result = true;
            if (result) {
                notifyChangedObserver();
            }
        }
        return count;
    }

    /**
     * Clears every call but leaves the seed row, so later ids keep counting up from above SEQ.
     */
    public int deleteAll() {
        boolean result = false;
        int delete = 0;
        try {
            delete = mDb.delete(TABLE_FREECALL_CALLS, COLUMN_ID + " > ?", new String[] { String.valueOf(SEQ) });
        } finally {
            if(delete > 0)
                result = true;
            if (result) {
                notifyChangedObserver();
            }
        }
        return delete;
    }

}
