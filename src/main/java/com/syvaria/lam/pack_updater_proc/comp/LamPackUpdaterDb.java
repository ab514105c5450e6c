/*
 * Persists pack-updater state in a private SQLite database. A key-value table holds task timing, a
 * consecutive-failure count, an in-progress flag and a text-dumped LamGplInfo, and a second table
 * holds LamPackEntry rows waiting for or finished with download. The methods serve a cycle:
 * setUpdatingGplAndPacks records a batch and raises the flag, queryNextUpdatingPack and
 * setUpdatingPackDownloaded walk the packs one at a time, queryAllDownloadedPacks gathers the
 * results, and clearUpdatingGplAndPacks resets both tables. Every method goes through the single
 * instance's mDB, so init must run before any of them. Multi-row writes run in transactions so
 * that each step becomes visible as a whole.
 */
package com.syvaria.lam.pack_updater_proc.comp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.comp.LamMainDb;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamGplInfo;
import com.syvaria.lam.model.LamPackEntry;

import java.util.ArrayList;
import java.util.List;

public class LamPackUpdaterDb extends SQLiteOpenHelper{
	/**
	 * Created lazily by getInstance with double-checked locking; volatile so other threads see a
	 * fully built instance.
	 */
	private static volatile LamPackUpdaterDb msInstance = null;
	
	public static LamPackUpdaterDb getInstance(){
		if(msInstance==null){
			synchronized(LamMainDb.class){
				if(msInstance==null){
					msInstance = new LamPackUpdaterDb();
				}
			}
		}
		return msInstance;
	}
	
	
	/**
	 * Set by init and null until then, so every query and update needs init to have run first.
	 */
	private SQLiteDatabase mDB;	
	
	/**
	 * Each statement is one schema step. The database version is the array length, and onUpgrade
	 * runs the statements from oldVersion upward, so new steps must be appended, never inserted or
	 * edited.
	 */
	private static String[] CREATE_SQLS = 
		{"create table if not exists kv_table (key TEXT, long_val INTEGER, str_val TEXT, PRIMARY KEY (key))",
		 "create table if not exists updating_pack_table (name TEXT, version TEXT, data TEXT, seq INTEGER, downloaded INTEGER, PRIMARY KEY (name, version))",
		 "create index if not exists updating_pack_index on updating_pack_table (seq, downloaded)"};
	
	private LamPackUpdaterDb(){
		// Schema version 3 here, one for each entry in CREATE_SQLS.
		super(LamEnv.appContext, LamConst.PACK_UPDATER_DB_NAME, null, CREATE_SQLS.length);
	}
	
	public void init(){
		// Asks for a writable database only when this process includes the pack-updater
		// capability; otherwise it asks for a readable one.
		mDB = LamEnv.includePackUpdaterCapability ? getWritableDatabase() : getReadableDatabase();
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database runs every statement by treating creation as an upgrade from version 0.
        onUpgrade(db,0,CREATE_SQLS.length);
    }
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: an upgrade from 2 to 3 runs only CREATE_SQLS[2], the index.
        for (int idx = oldVersion; idx < newVersion; ++idx){
            db.execSQL(CREATE_SQLS[idx]);
        }
    }
	
	private void doUpdateKeyLongVal(String key, long long_val){
		// insert or replace removes any existing row for the key, so that row's str_val becomes
		// null; each key holds either a long or a string, not both.
		String sql = "insert or replace into kv_table (key, long_val) values (?, ?)";

        Object[] args = new Object[2];
        args[0] = key;
        args[1] = long_val;
        mDB.execSQL(sql, args);
	}
	
	private long doQueryKeyLongVal(String key, long defVal){
		 Cursor cursor = null;
		 try{
			 String sql = "select long_val from kv_table where key = ?";
	         String[] args = {key};
	         cursor = mDB.rawQuery(sql, args);
	         // A key that was never written yields defVal.
	         if ((cursor == null) || (!cursor.moveToFirst()))
	         {
	             return defVal;
	         }
	
	         return cursor.getLong(0);
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 }
	}
	
	private void doUpdateKeyStrVal(String key, String str_val){
		String sql = "insert or replace into kv_table (key, str_val) values (?, ?)";

        Object[] args = new Object[2];
        args[0] = key;
        args[1] = str_val;
        mDB.execSQL(sql, args);
	}
	
	private String doQueryKeyStrVal(String key, String defVal){
		 Cursor cursor = null;
		 try{
			 String sql = "select str_val from kv_table where key = ?";
	         String[] args = {key};
	         cursor = mDB.rawQuery(sql, args);
	         if ((cursor == null) || (!cursor.moveToFirst()))
	         {
	             return defVal;
	         }
	
	         return cursor.getString(0);
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 } 
	}
	
	/**
	 * Example: with a stored failure count of 2, a failed run writes 3 and a successful one writes
	 * 0. The read and the increment share the transaction with the two time keys, so all three
	 * change together.
	 */
	public void setTaskResultAndTime(long nextWillTime, long lastTime, boolean lastSucc){
		mDB.beginTransaction();
		try{
			doUpdateKeyLongVal("next_task_will_time", nextWillTime);
			doUpdateKeyLongVal("last_task_time", lastTime);
			
			if(lastSucc){
				doUpdateKeyLongVal("task_continuous_failed_count", 0);
			}else{
				long oldFailedCount = doQueryKeyLongVal("task_continuous_failed_count", 0);
				doUpdateKeyLongVal("task_continuous_failed_count", oldFailedCount + 1);
			}
			mDB.setTransactionSuccessful();
		}finally{
			mDB.endTransaction();
		}
	}
	
	public long queryNextTaskWillTime(){
		return doQueryKeyLongVal("next_task_will_time", 0);
	}
	
	public long queryLastTaskTime(){
		return doQueryKeyLongVal("last_task_time", 0);
	}
	
	public long queryTaskContinuousFailedCount(){
		return doQueryKeyLongVal("task_continuous_failed_count", 0);
	}
	
	
	public void setUpdatingGplAndPacks(LamGplInfo upGpl, List<LamPackEntry> upPacks){
		mDB.beginTransaction();
		try{
			// The flag, the GPL text and the pack rows are committed in one transaction, so they
			// become visible together.
			doUpdateKeyLongVal("updating_pack_doing", 1);
			
			String upGplText = LamGplInfo.dumpAsText(upGpl);
			doUpdateKeyStrVal("updating_gpl", upGplText);
			
			// seq follows list order from 0, and queryNextUpdatingPack picks the lowest
			// undownloaded seq, so packs are handed out in the order given.
			int seq = 0;
			for(LamPackEntry pack : upPacks){
				// A pack already stored under the same name and version is replaced, which resets
				// downloaded to 0 and gives it the new seq.
				String sql = "insert or replace into updating_pack_table (name, version, data, seq, downloaded) values (?, ?, ?, ?, 0)";
                String packText = LamPackEntry.dumpAsText(pack);

                Object[] args = new Object[4];
                args[0] = pack.packName;
                args[1] = pack.packVer;
                args[2] = packText;
                args[3] = seq++;
                mDB.execSQL(sql, args);
			}
			
			mDB.setTransactionSuccessful();
		}finally{
			mDB.endTransaction();
		}
	}
	
	public boolean queryUpdatingDoing(){
		long val = doQueryKeyLongVal("updating_pack_doing", 0);
		return (val != 0);
	}
	
    public LamGplInfo queryUpdatingGpl(){
    	// Passes null when no GPL text was stored; after clearUpdatingGplAndPacks the stored text
    	// is empty instead.
    	String text = doQueryKeyStrVal("updating_gpl", null);
    	return LamGplInfo.createByText(text);
    }	
	
	public LamPackEntry queryNextUpdatingPack(){
		 Cursor cursor = null;
		 LamPackEntry ret = null;
		 try{
			 // Returns null once every pack is marked downloaded, or when the stored text is
			 // empty.
			 String sql = "select data from updating_pack_table where downloaded = 0 order by seq ASC limit 1";
	         cursor = mDB.rawQuery(sql, null);
	         if ((cursor == null) || (!cursor.moveToFirst()))
	         {
	             return ret;
	         }
	         
	         String data = cursor.getString(0);
	         if(TextUtils.isEmpty(data))
	         {
	             return ret;	    	
	         }
	         ret = LamPackEntry.createByText(data);	         
	         return ret;
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 } 
	}
	
	/**
	 * Matches on the primary key (name, version) outside any transaction, so each call commits on
	 * its own; a pack not in the table changes nothing.
	 */
	public void setUpdatingPackDownloaded(LamPackEntry pack){
        String sql = "update updating_pack_table set downloaded = 1 where name = ? and version = ?";

        Object[] args = new Object[2];
        args[0] = pack.packName;
        args[1] = pack.packVer;
        mDB.execSQL(sql, args);
	}
	
	public List<LamPackEntry> queryAllDownloadedPacks(){
		 Cursor cursor = null;
		 List<LamPackEntry> ret = null;
		 try{
			 // With no order by, the list order is whatever SQLite returns. The list is empty, not
			 // null, when nothing is downloaded; null comes only when rawQuery gives no cursor.
			 String sql = "select data from updating_pack_table where downloaded != 0";
	         cursor = mDB.rawQuery(sql, null);
	         if(cursor == null){
	        	 return ret;
	         }
	         
	         ret = new ArrayList<LamPackEntry>();	         
	         while(cursor.moveToNext()){
		         String data = cursor.getString(0);
		         LamPackEntry pack = LamPackEntry.createByText(data);
		         ret.add(pack);
	         }
	         
	         return ret;
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 } 
	}
	
	/**
	 * Drops the flag, blanks the GPL text and deletes every pack row in one transaction; the task
	 * timing keys are left alone.
	 */
	public void clearUpdatingGplAndPacks(){
		mDB.beginTransaction();
		try{
			doUpdateKeyLongVal("updating_pack_doing", 0);
			doUpdateKeyStrVal("updating_gpl", "");
			
			String sql = "delete from updating_pack_table";
			mDB.execSQL(sql);

			mDB.setTransactionSuccessful();
		}finally{
			mDB.endTransaction();
		}		
	}
}
