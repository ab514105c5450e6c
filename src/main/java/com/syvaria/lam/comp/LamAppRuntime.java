/*
 * Loads and drives a set of pack objects for one app. init creates each pack's class through the
 * given class loader in queue order, then calls init on each pack; on any failure it closes the
 * packs already initialized in reverse order and ends in ERROR. After READY, onResume, onPause and
 * onDestroy go to every pack in list order, guarded by a second state for activity. close pauses
 * if needed, closes the packs in reverse order and ends in CLOSED. Packs can be looked up by name
 * through a map kept in step with the list.
 */
package com.syvaria.lam.comp;

import android.text.TextUtils;

import com.syvaria.lam.interf.ILamHostCallback;
import com.syvaria.lam.interf.ILamPackObject;
import com.syvaria.lam.model.LamAppMeta;
import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamPackMeta;
import com.syvaria.lam.model.LamPackName;
import com.syvaria.library.log.JLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LamAppRuntime {
    
    private static JLogger logger = JLogger.getLogger("LamAppRuntime");
    
    /**
     * 一个LamAppRuntime使用一套class loader和一个LamAppMeta，
     * 一个LamAppRuntime管理一组pack
     */
    public LamAppRuntime(String usePacksDir, LamAppMeta appMeta, List<LamPackMeta> sortedPackQueue, ClassLoader classLoader) {
        this.mUsePacksDir = usePacksDir;
        this.mAppMeta = appMeta;
        this.mSortedPackQueue = sortedPackQueue;
        this.mClassLoader = classLoader;
        
        this.mPackObjectList = new ArrayList<PackObjSo>();
        this.mPackObjectMap = new HashMap<LamPackName, LamAppRuntime.PackObjSo>();
        
        this.mInitStat = INIT_STAT.NOT_INIT;
        this.mActStat = ACT_STAT.PAUSED;
    }

    /**
     * Succeeds only once, from NOT_INIT. A repeated or failed call returns false, and a failure
     * leaves the state at ERROR, so init cannot be retried.
     */
    public boolean init(ILamHostCallback hostCallback, boolean activeAfterInit) {
        if (mInitStat != INIT_STAT.NOT_INIT) {
            logger.error("duplicate init");
            return false;
        }
        // Counts the packs whose init returned true, so cleanup closes only those. For example,
        // with packs A, B and C where B's init fails, the count is 1 and only A is closed, while B
        // and C were created but never closed.
        int packObjectAccNum = 0;
        try {
            /*
             * pack pre-init
             */
            for (LamPackMeta packMeta : mSortedPackQueue) {
                // A pack without an object class name gets no entry in the list or the map.
                if (TextUtils.isEmpty(packMeta.packObjectClassName)) {
                    continue;
                }
                try {
                    PackObjSo packObjSo = new PackObjSo();
                    packObjSo.packMeta = packMeta;
                    // Passing true runs the class's static initializers now, so their failures
                    // land in the catch below.
                    Class<?> packObjectClass = Class.forName(packMeta.packObjectClassName, true, mClassLoader);
                    packObjSo.packObj = (ILamPackObject) packObjectClass.newInstance();
                    
                    mPackObjectList.add(packObjSo);
                    mPackObjectMap.put(packObjSo.packMeta.packName, packObjSo);
                }
                catch (Exception e) {
                    logger.error("new packObj failed: " + packMeta.packObjectClassName + " of " + packMeta.packName, e);
                    // Returning here leaves the count at 0, so the finally block closes nothing
                    // and only clears what was created.
                    return false;
                }
            }
            /*
             * pack init
             */
            for (PackObjSo packObjSo : mPackObjectList) {
                if (!packObjSo.packObj.init(hostCallback)) {
                    logger.error("pack object init failed: " + packObjSo.packMeta.packName);
                    return false;
                }
                packObjectAccNum++;
            }
            // This must be set before onResume, which returns early unless READY. It also tells
            // the finally block that init succeeded.
            this.mInitStat = INIT_STAT.READY;
            if (activeAfterInit) {
                onResume();
            }
            return true;
        }
        finally {
            // Runs on both early returns and on any exception thrown from a pack's init, because
            // that loop has no catch.
            if (mInitStat != INIT_STAT.READY) {
                /*
                 * 如果带来任何异常，都应该close所有已经init过的pack
                 */
                for (int i = packObjectAccNum-1; i >= 0; i--) {
                    PackObjSo packObjSo = mPackObjectList.get(i);
                    try {
                        packObjSo.packObj.close();
                    }
                    catch (Exception e) {
                        logger.error("packObj close failed: " + packObjSo.packMeta.packName, e);
                    }
                }
                mPackObjectList.clear();
                mPackObjectMap.clear();
                this.mInitStat = INIT_STAT.ERROR;
            }
        }
    }
    
    /**
     * Acts only from READY. The runtime cannot be initialized again afterwards, because init
     * requires NOT_INIT.
     */
    public void close() {
        if (mInitStat != INIT_STAT.READY) {
            logger.error("unexpected close on: " + mInitStat);
            return;
        }
        if (mActStat == ACT_STAT.RESUMED) {
            onPause();
        }
        /*
         * 此处倒序回收
         */
        for (int i = mPackObjectList.size()-1; i >= 0; i--) {
            PackObjSo packObjSo = mPackObjectList.get(i);
            try {
                packObjSo.packObj.close();
            }
            catch (Exception e) {
                logger.error("packObj close failed: " + packObjSo.packMeta.packName, e);
            }
        }
        mPackObjectList.clear();
        mPackObjectMap.clear();
        mClassLoader = null;
        this.mInitStat = INIT_STAT.CLOSED;
    }

    public LamAppMeta getAppMeta() {
        return mAppMeta;
    }
    
    public LamAppName getAppName() {
        return mAppMeta != null ? mAppMeta.appName : null;
    }
    
    public String getUsePacksDir() {
    	return mUsePacksDir;
    }
    
    /*
     * 返回为null时，表示未找到
     */
    public ILamPackObject findPackObject(LamPackName packName) {
        // If two packs share a name, the later one wins here while both stay in the list.
        PackObjSo packObjSo = mPackObjectMap.get(packName);
        return packObjSo != null ? packObjSo.packObj : null;
    }
    
    public void onResume() {
        if (mInitStat != INIT_STAT.READY) {
            return;
        }
        if (mActStat != ACT_STAT.PAUSED) {
            return;
        }
        // An exception from one pack is printed and does not stop the others, and the state still
        // becomes RESUMED.
        for (PackObjSo packObjSo : mPackObjectList) {
            try {
            	packObjSo.packObj.onResume();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        this.mActStat = ACT_STAT.RESUMED;
    }
    
    public void onPause() {
        if (mInitStat != INIT_STAT.READY) {
            return;
        }
        if (mActStat != ACT_STAT.RESUMED) {
            return;
        }
        for (PackObjSo packObjSo : mPackObjectList) {
            try {
            	packObjSo.packObj.onPause();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        this.mActStat = ACT_STAT.PAUSED;
    }
    
    /**
     * Pauses first if resumed. Once DESTROYED, onResume and onPause do nothing, because they
     * require PAUSED and RESUMED respectively.
     */
    public void onDestroy() {
        if (mInitStat != INIT_STAT.READY) {
            return;
        }
        if (mActStat == ACT_STAT.DESTROYED) {
        	return;
        }
        if (mActStat == ACT_STAT.RESUMED) {
        	onPause();
        }
        for (PackObjSo packObjSo : mPackObjectList) {
            try {
            	packObjSo.packObj.onDestroy();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        this.mActStat = ACT_STAT.DESTROYED;
    }

    private static class PackObjSo {
        LamPackMeta     packMeta;
        ILamPackObject  packObj;
    }
    
    /**
     * Init and close lifecycle. Only READY allows resume, pause, destroy and close.
     */
    private enum INIT_STAT {
        NOT_INIT,
        READY,
        CLOSED,
        ERROR,
    }
    
    private enum ACT_STAT {
    	PAUSED,
    	RESUMED,
    	DESTROYED,
    }
    
    private String                            mUsePacksDir;
    private LamAppMeta                        mAppMeta;
    private List<LamPackMeta>                 mSortedPackQueue;
    private ClassLoader                       mClassLoader;
    private List<PackObjSo>                   mPackObjectList;
    private Map<LamPackName, PackObjSo>       mPackObjectMap;
    
    private INIT_STAT                        mInitStat;
    private ACT_STAT                         mActStat;
}
