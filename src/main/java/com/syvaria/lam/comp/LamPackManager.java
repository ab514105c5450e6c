/*
 * Keeps the in-memory catalog of installed packs and the apps they declare, read from the current
 * packs directory through its gpl file and each pack's manifest. It also turns a request for an
 * app into a class loader over that app's pack and its transitive dependencies. init must run
 * before the lookup and load methods, because they read the maps it fills. All of them share one
 * lock, so readers see either the old catalog or the new one. New packs arrive in two steps:
 * acceptNewPacks renames the ready directory into the new-packs slot, and applyNewPacks loads it,
 * checks that it is newer, moves it into a per-version directory, swaps the catalog and posts the
 * app delta to watchers.
 */
package com.syvaria.lam.comp;

import com.syvaria.lam.model.LamAppMeta;
import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamGplInfo;
import com.syvaria.lam.model.LamPackEntry;
import com.syvaria.lam.model.LamPackManif;
import com.syvaria.lam.model.LamPackMeta;
import com.syvaria.lam.model.LamPackNV;
import com.syvaria.lam.model.LamPackName;
import com.syvaria.lam.model.LamTool;
import com.syvaria.lam.util.LamFileUtil;
import com.syvaria.lam.util.LamWatcherList;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LamPackManager {
    private static JLogger logger = JLogger.getLogger("LamPackManager");

    /**
     * The lock is the instance itself, so any outside synchronized block on the manager contends
     * with these methods.
     */
    private final Object mLock;
    
    /**
     * Directory whose gpl file and pack subdirectories form the live catalog; only init and a
     * successful applyNewPacks replace it.
     */
    private String mCurPacksDirPath;
    private LamGplInfo mCurGpl;
    /**
     * Pack name to metadata; addSortedPack resolves dependency names through this map.
     */
    private Map<LamPackName, LamPackMeta> mCurPackMap;
    /**
     * App name to metadata, flattened from every pack's manifest; if two packs declare the same
     * app name, the one loaded last wins.
     */
    private Map<LamAppName, LamAppMeta> mCurAppMap;
    
    /**
     * Receives the four name lists that applyNewPacks computes when comparing the old and new
     * catalogs.
     */
    public static interface ILamPackManagerWatcher {
        public void onAppListChanged(List<LamAppName> addedApps, 
                List<LamAppName> removedApps, 
                List<LamAppName> updatedApps,
                List<LamAppName> updatedRefreshApps);
    }
    
    // watchers are notified on the main handler
    private LamWatcherList<ILamPackManagerWatcher> mWatcherList;
    
    /**
     * Created on the first call; the class lock serializes creation.
     */
    private static LamPackManager msInstance = null;
    public static LamPackManager getInstance() {
        if (msInstance == null) {
            synchronized (LamPackManager.class) {
                if (msInstance == null) {
                    msInstance = new LamPackManager();
                }
            }
        }
        return msInstance;
    }
    
    private LamPackManager() {
        mLock = this;
        mWatcherList = new LamWatcherList<ILamPackManagerWatcher>();
    }
    
    /**
     * If any listed manifest fails to load, doLoadPackManifList returns null and both maps stay
     * empty, so no app is visible instead of a partial set.
     */
    public void init() {
        synchronized (mLock) {
            
            // init cur-gpl / cur-pack / cur-apps
            
            mCurPacksDirPath = LamEnv.getCurPacksDirPath();
            
            mCurGpl = doLoadGpl(mCurPacksDirPath);
            if ( mCurGpl == null ) {
                mCurGpl = LamGplInfo.createEmpty();
            }
            if ( mCurGpl.__isDup ) {
                // 应该不可能出现这种状态
                logger.error("cur gpl is dup: ver=" + mCurGpl.gplVer);
            }
            
            mCurPackMap = new HashMap<LamPackName, LamPackMeta>();
            mCurAppMap = new HashMap<LamAppName, LamAppMeta>();
            List<LamPackManif> packManifList = doLoadPackManifList(mCurGpl, mCurPacksDirPath);
            if ( packManifList != null ) {
                for ( LamPackManif packManif : packManifList ) {
                    mCurPackMap.put(packManif.packMeta.packName, packManif.packMeta);
                    for ( LamAppMeta appMeta : packManif.appMetaList ) {
                        mCurAppMap.put(appMeta.appName, appMeta);
                    }
                }
            }
        }
    }
    
    public void addWatcher(ILamPackManagerWatcher watcher) {
        mWatcherList.add(watcher);
    }
    
    public void removeWatcher(ILamPackManagerWatcher watcher) {
        mWatcherList.remove(watcher);
    }
    
    /**
     * Returns an empty string until init has set a gpl.
     */
    public String getCurGplVer() {
        synchronized (mLock) {
            return mCurGpl == null ? "" : mCurGpl.gplVer;
        }
    }
    
    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    public List<LamAppMeta> getAllApps() {
        synchronized (mLock) {
            return new ArrayList<LamAppMeta>(mCurAppMap.values());
        }
    }
    
    /**
     * Returns null for a name that is not in the current catalog.
     */
    public LamAppMeta getApp(LamAppName appName) {
        synchronized (mLock) {
            return mCurAppMap.get(appName);
        }
    }

    public boolean isAppExists(LamAppName appName) {
        synchronized (mLock) {
            return mCurAppMap.containsKey(appName);
        }
    }
    
    /**
     * 加载指定的应用(在所有已安装的包中扫描它所依赖的包，最后生成加载了该包的ClassLoader)
     */
    public LamAppRuntime loadApp(LamAppMeta app) {
        // Passes only the app's owning pack; loadPackDx adds its dependencies while sorting.
        synchronized (mLock) {
            logger.info("loading packs for app: " + app.appName);
            return loadPackDx(Arrays.asList(app.belongPackName), app);
        }
    }
    
    /**
     * 根据包名列表扫描它们所依赖的所有应用包，最后加载到允许运行的classLoader中
     */
    public LamAppRuntime loadPackDx(List<LamPackName> packNameList, LamAppMeta forAppMeta) {
        // The whole load runs under the lock, so applyNewPacks can't swap the pack map or
        // directory path partway through. Returns null when a requested pack is missing or the
        // class loader can't be built.
        synchronized (mLock) {
            LamAppName forAppName = null;
            if ( forAppMeta != null ) forAppName = forAppMeta.appName;
            logger.info("loading packs for: " + forAppName);
            
            // 按传递依赖关系排序
            List<LamPackMeta> pendPackList = new ArrayList<LamPackMeta>();
            List<LamPackMeta> sortedPackQueue = new ArrayList<LamPackMeta>();
            Set<LamPackName> sortedPackNameSet = new HashSet<LamPackName>();
            // Every requested name must resolve before sorting begins; a single unknown name fails
            // the whole load.
            for ( LamPackName packName : packNameList ) {
                LamPackMeta packMeta = mCurPackMap.get(packName);
                if ( packMeta == null ) {
                    logger.error("miss app's top-pack: " + packName);
                    return null;
                }
                pendPackList.add(packMeta);
            }
            // Depth-first walk from the requested packs, adding each pack after its dependencies;
            // the name set stops both repeats and dependency cycles.
            for ( LamPackMeta packMeta : pendPackList ) {
                addSortedPack(packMeta, sortedPackQueue, sortedPackNameSet);
            }
            // Dependencies come ahead of their users: A needs B and B needs C, so the
            // jar path lists C,B,A.
            
            StringBuilder jarPathsBuilder = new StringBuilder();
            StringBuilder libPathsBuilder = new StringBuilder();
            
            for ( LamPackMeta packMeta : sortedPackQueue ) {
                // Each pack lives in its own subdirectory of the current packs directory.
                String packDirPath = LamFileUtil.catPath(mCurPacksDirPath, LamTool.makePackDirName(packMeta.packName));
                
                // jarPathsBuilder
                String jarFilePath = LamFileUtil.catPath(packDirPath, LamTool.makeStdPackJarFileName(packMeta.packName));
                // A pack adds a jar only if the file exists; packs without one still appear in the
                // runtime's pack list.
                if ( new File(jarFilePath).isFile() ) {
                    if ( jarPathsBuilder.length() != 0 ) {
                        jarPathsBuilder.append(File.pathSeparator);
                    }
                    jarPathsBuilder.append(jarFilePath);
                }
                
                // libPathsBuilder
                String libDirPath = LamFileUtil.catPath(packDirPath, LamConst.PACK_LIB_FILENAME);
                // Native library directories are joined the same way and in the same dependency
                // order.
                if ( new File(libDirPath).isDirectory() ) {
                    if ( libPathsBuilder.length() != 0 ) {
                        libPathsBuilder.append(File.pathSeparator);
                    }
                    libPathsBuilder.append(libDirPath);
                }
            }
            
            // Null marks that nothing was found, so the check below can fall back to the host
            // loader.
            String jarPaths = jarPathsBuilder.length() != 0 ? jarPathsBuilder.toString() : null;
            String libPaths = libPathsBuilder.length() != 0 ? libPathsBuilder.toString() : null;
            
            ClassLoader classLoader = null;
            // With no jar and no lib directory, this class's own loader is used and no dex output
            // directory is needed.
            if ( jarPaths != null || libPaths != null ) {
                try {
                    // DexClassLoader needs a directory for its optimized dex output, so it is
                    // created before the loader.
                    String dexoutDirPath = LamEnv.dexOutputDirPath;
                    LamFileUtil.mkdirs(dexoutDirPath);
                    // This class's loader is the parent, so pack classes can reach host classes;
                    // an empty dex path is passed when only lib directories exist.
                    classLoader = new DexClassLoader(
                            jarPaths != null ? jarPaths : "", 
                            dexoutDirPath, 
                            libPaths, 
                            getClass().getClassLoader());
                } catch (Exception e) {
                    logger.error("classloader error for: " + forAppName);
                    return null;
                }
            } else {
                classLoader = getClass().getClassLoader();
            }
            
            logger.info("load packs done: " + forAppName);
            
            // The directory path and sorted list are captured under the lock, so a later flip does
            // not change this runtime's view.
            return new LamAppRuntime(mCurPacksDirPath, forAppMeta, sortedPackQueue, classLoader);
        }
    }
    
    /**
     * Post-order depth-first walk. A pack is marked before its dependencies are visited, so cycles
     * end. Dependencies missing from the pack map are skipped without error. Example: request A, A
     * depends on B and X, B depends on A. A is marked, then B is marked; B's dependency A is
     * already marked, so B is appended. X is missing and skipped, then A is appended, giving the
     * order B, A.
     */
    private void addSortedPack(LamPackMeta packMeta, List<LamPackMeta> sortedPackQueue, Set<LamPackName> sortedPackNameSet) {
        if ( !sortedPackNameSet.add(packMeta.packName) ) {
            // already sorted
            return;
        }
        if ( packMeta.depList != null ) {
            for ( LamPackNV dep : packMeta.depList ) {
                LamPackMeta depMeta = mCurPackMap.get(dep.packName);
                if ( depMeta != null ) {
                    addSortedPack(depMeta, sortedPackQueue, sortedPackNameSet);
                }
            }
        }
        logger.info("sort pack: " + packMeta.packName);
        sortedPackQueue.add(packMeta);
    }
    
    /**
     * Returns null when the file can't be loaded. A set dup flag is only logged, and the info is
     * still returned. init turns null into an empty gpl; applyNewPacks rejects it.
     */
    private LamGplInfo doLoadGpl(String packsDirPath) {
        String gplFilePath = LamFileUtil.catPath(packsDirPath, LamConst.GPL_FILENAME);
        logger.info("load gpl from: " + gplFilePath);
        LamGplInfo ret = LamGplInfo.loadFromFile(gplFilePath);
        if ( ret == null || ret.__isDup ) {
            logger.warn("load gpl is dup: ver=" + (ret != null ? ret.gplVer : "-"));
        }
        return ret;
    }
    
    /**
     * All or nothing: the first manifest that fails to load makes the whole result null. A gpl
     * with no packs yields an empty list, which applyNewPacks treats as an error.
     */
    private List<LamPackManif> doLoadPackManifList(LamGplInfo gpl, String packsDirPath) {
        List<LamPackManif> ret = new ArrayList<LamPackManif>();
        for ( LamPackEntry pack : gpl.packList ) {
            String manifFilePath = LamFileUtil.catPath(packsDirPath, LamTool.makePackDirName(pack.packName), LamConst.PACK_MANIF_FILENAME);
            logger.info("load pack manif from: " + manifFilePath);
            LamPackManif manif = LamPackManif.loadFromFile(manifFilePath, pack.packName);
            if ( manif == null ) {
                logger.error("load pack manif error: " + manifFilePath);
                ret = null;
                break;
            }
            ret.add(manif);
        }
        return ret;
    }
    
    /**
     * Moves the staged up-ready directory into the new-packs slot, passing the path with the
     * deleting extension as the third argument. The catalog itself is untouched until
     * applyNewPacks runs. mCurGpl must already be set by init.
     */
    public boolean acceptNewPacks() {
        synchronized (mLock) {
            boolean isSucc = true;
            
            String deletingNewPacksDirPath = LamEnv.newPacksDirPath + LamConst.DELETING_FILEEXT;
            if (!LamFileUtil.atomicRename(LamEnv.upReadyPacksDirPath, LamEnv.newPacksDirPath, deletingNewPacksDirPath, true) ) {
                logger.error("move ready to new failed");
                isSucc = false;
            } else {
                logger.info("accept new packs");
                EventReporter.getInstance().writeEvent("accept_new_packs", "cur=" + mCurGpl.gplVer, null);
            }
            
            return isSucc;
        }
    }
    
    /**
     * Maps and delta lists are built in locals and swapped in only after the rename succeeds.
     * Every early return therefore leaves the catalog as it was.
     */
    public boolean applyNewPacks() {
        synchronized (mLock) {
            // load new gpl
            LamGplInfo newGpl = doLoadGpl(LamEnv.newPacksDirPath);
            if ( newGpl == null ) {
                logger.error("load new gpl error");
                return false;
            }
            
            // check if new-gpl is newer than cur-gpl
            if ( LamTool.compareVersion(newGpl.gplVer, mCurGpl.gplVer) <= 0 ) {
                logger.error(String.format("new gpl is older: %s<=%s", newGpl.gplVer, mCurGpl.gplVer));
                return false;
            }
            
            // load all other packs manif
            List<LamPackManif> newPackManifList = doLoadPackManifList(newGpl, LamEnv.newPacksDirPath);
            if ( newPackManifList == null || newPackManifList.size() == 0 ) {
                logger.error("load other pack's manif list error");
                return false;
            }
            
            // make new pack-map / app-map / delta / flip
            Map<LamPackName, LamPackMeta> newPackMap = new HashMap<LamPackName, LamPackMeta>();
            Map<LamAppName, LamAppMeta> newAppMap = new HashMap<LamAppName, LamAppMeta>();

            // Starts with every current app name and removes each name found in the new manifests;
            // what remains are the removed apps.
            Set<LamAppName> oldAppNameSet = new HashSet<LamAppName>(mCurAppMap.keySet());
            
            final List<LamAppName> addedApps = new ArrayList<LamAppName>();
            final List<LamAppName> updatedApps = new ArrayList<LamAppName>();
            final List<LamAppName> updatedRefreshApps = new ArrayList<LamAppName>();
            
            for ( LamPackManif newPackManif : newPackManifList ) {
                newPackMap.put(newPackManif.packMeta.packName, newPackManif.packMeta);
                for ( LamAppMeta newAppMeta : newPackManif.appMetaList ) {
                    newAppMap.put(newAppMeta.appName, newAppMeta);
                    
                    oldAppNameSet.remove(newAppMeta.appName);
                    
                    // An app absent before is added. A higher version is updated, or
                    // refresh-updated when the old version is below the new minValidVer. Example:
                    // old 1.0, new 2.0 with minValidVer 1.5 gives refresh; with minValidVer 1.0
                    // the compare is 0, not below, so it is a plain update. An equal or lower
                    // version goes in no list.
                    LamAppMeta oldAppMeta = mCurAppMap.get(newAppMeta.appName);
                    if ( oldAppMeta == null ) {
                        addedApps.add(newAppMeta.appName);
                    } else {
                        if ( LamTool.compareVersion(oldAppMeta.appVer, newAppMeta.appVer) < 0 ) {
                            if ( LamTool.compareVersion(oldAppMeta.appVer, newAppMeta.minValidVer) < 0 ) {
                                updatedRefreshApps.add(newAppMeta.appName);
                            } else {
                                updatedApps.add(newAppMeta.appName);
                            }
                        }
                    }
                }
            }
            
            // do flip
            
            logger.info("flip");
            EventReporter.getInstance().writeEvent("apply new packs", "cur=" + mCurGpl.gplVer + ",new=" + newGpl.gplVer, null);
            
            // The directory named for the new gpl version becomes the live packs directory.
            String newCurPacksDirPath = LamEnv.getUsePacksDirPathFor(newGpl.gplVer);
            if ( !LamFileUtil.rename(LamEnv.newPacksDirPath, newCurPacksDirPath) ) {
                logger.error("move new packs to newCur failed");
                return false;
            }
            
            // Persisted only after the rename succeeds, so the stored gpl always has its directory
            // in place.
            LamMainDb.getInstance().setCurGpl(newGpl);
            mCurPacksDirPath = newCurPacksDirPath;
            mCurGpl = newGpl;
            mCurPackMap = newPackMap;
            mCurAppMap = newAppMap;
            
            // The lists are final and complete before posting. Watchers receive them later on the
            // main handler, after the lock is released, and every watcher gets the same list
            // objects.
            final List<LamAppName> removedApps = new ArrayList<LamAppName>(oldAppNameSet);
            
            LamEnv.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for ( ILamPackManagerWatcher w : mWatcherList ) {
                        w.onAppListChanged(addedApps, removedApps, updatedApps, updatedRefreshApps);
                    }
                }
            });
            
            return true;
        }
    }
    
}
