/*
 * Sets up process-wide state for the app in two phases and resolves lam URLs to real locations.
 * tryInitPhase1 must run first in every process: it records the application context, decides from
 * the process kind and the manifest which capabilities (main, pack updater, lite push) this
 * process carries, and creates the handlers. tryInitPhase2Async then builds the directory layout
 * and initializes databases, packs and managers on a dedicated thread, while callers are told of
 * completion through a posted Runnable or can block in waitPhase2Inited. All flags are guarded by
 * one lock object that also serves as the wait/notify monitor.
 */
package com.syvaria.lam.comp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.syvaria.lam.model.LamAppMeta;
import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamGplInfo;
import com.syvaria.lam.model.LamPackEntry;
import com.syvaria.lam.model.LamProcess;
import com.syvaria.lam.model.LamTool;
import com.syvaria.lam.pack_updater_proc.comp.LamPackUpdater;
import com.syvaria.lam.pack_updater_proc.comp.LamPackUpdaterDb;
import com.syvaria.lam.pack_updater_proc.comp.LamPackUpdaterEventSender;
import com.syvaria.lam.util.LamAssetUtil;
import com.syvaria.lam.util.LamFileUtil;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;
import com.syvaria.library.tools.net.NetworkCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LamEnv {
	private static JLogger logger = JLogger.getLogger("LamEnv");
	
	//------ phase 1 ------------------------------------------------------------------------------------------------------------------------------------
	
	public static Context appContext = null;
	/**
	 * Capability flags set only by tryInitPhase1 and read by phase 2, LamMainDb.init and
	 * doGetRuntimeInfos; the "only" flags mean the capability is present without the main
	 * capability.
	 */
	public static boolean includeMainCapability;
	public static boolean includePackUpdaterCapability;
	public static boolean includeLitePushCapability;
	public static boolean onlyPackUpdaterCapability;
	public static boolean onlyLitePushCapability;
	/**
	 * Posts to the UI thread; created in phase 1 for every process kind.
	 */
	public static Handler mainHandler = null;
	/**
	 * Stays null when the process has only the lite push capability, because phase 1 skips
	 * creating the background thread in that case.
	 */
	public static Handler bkgndHandler = null;
	private static boolean _initPhase1Done = false;
	public static HandlerThread bkgndHandlerThread = null;
	
	//------ phase 2 ------------------------------------------------------------------------------------------------------------------------------------
	
	public static String _topPath;  ///< in /data/data/.../dirTag
	public static String _upTopPath; ///< in /data/data/.../dirTag/up
	public static String tempPath; ///< in /data/data/.../dirTag/temp
	public static String upTempPath; ///< in /data/data/.../dirTag/up/temp
	
	public static String initedFilePath; ///< in /data/data/.../dirTag
	
	public static String usePacksParentDirPath; ///< in /data/data/.../dirTag
	public static String newPacksDirPath; ///< in /data/data/.../dirTag
	public static String dexOutputDirPath; ///< in /data/data/.../dirTag
	
	public static String upKnownPacksDirPath; ///< in /data/data/.../dirTag/up
	public static String upReadyPacksDirPath; ///< in /data/data/.../dirTag/up
	public static String upDlZipPacksDirPath; ///< in /data/data/.../dirTag/up
	public static String upLastGplFilePath; ///< in /data/data/.../dirTag/up
	
	/**
	 * Done and doing are read and written under _initLockAndNotify; done is only ever set to true,
	 * so phase 2 work runs to completion at most once per process.
	 */
	private static boolean _initPhase2Done = false;
	private static boolean _initPhase2Doing = false;
	/**
	 * Guards both phases' flags and is the monitor that waitPhase2Inited waits on and the phase 2
	 * runnable notifies.
	 */
	private static Object _initLockAndNotify = new Object();
	/**
	 * Created lazily on the first phase 2 call and never stopped, so every posted phase 2 task
	 * runs serially on this one thread.
	 */
	private static HandlerThread _initPhase2HandlerThread = null;
	private static Handler _initPhase2Handler = null;
	
	//----- phase 1: for all bootstrapping processes -----------------------------------------------------------------------------------------------------
	
	
	public static void tryInitPhase1(Context _context, LamProcess _maybeProcess) {
		synchronized (_initLockAndNotify) {
			if (_initPhase1Done) {
				return;
			}
			logger.info("lam env initing phase 1: maybe proc = " + _maybeProcess);
			
			// appContext must be set before the two checks below, because both query its
			// PackageManager.
			appContext = _context.getApplicationContext();
			boolean isPackUpdaterServiceProcessAlone = doCheckPackUpdaterServiceProcessAlone();
			boolean isLitePushReceiverProcessAlone = doCheckLitePushReceiverProcessAlone();
			
			// Capabilities are reset and then built up: the process kind grants its own
			// capability, and a process whose sub-component is not in a separate process also
			// takes on main. For example, PACK_UPDATER with the updater not alone gives main and
			// pack updater, plus lite push if the lite push receiver is not alone either.
			includeMainCapability = false;
			includePackUpdaterCapability = false;
			includeLitePushCapability = false;
			switch (_maybeProcess) {
			case MAIN:
			{
				includeMainCapability = true;
				break;
			}
			case PACK_UPDATER:
			{
				includePackUpdaterCapability = true;
				if (!isPackUpdaterServiceProcessAlone) {
					includeMainCapability = true;
				}
				break;
			}
			case LITE_PUSH_RECEIVER:
			{
				includeLitePushCapability = true;
				if (!isLitePushReceiverProcessAlone) {
					includeMainCapability = true;
				}
				break;
			}
			}
			// A process carrying main also hosts any sub-component that is not running in its own
			// process. With both sub-components alone, MAIN ends up with only the main capability.
			if (includeMainCapability) {
				if (!isPackUpdaterServiceProcessAlone) {
					includePackUpdaterCapability = true;
				}
				if (!isLitePushReceiverProcessAlone) {
					includeLitePushCapability = true;
				}
			}
			
			onlyPackUpdaterCapability = !includeMainCapability && includePackUpdaterCapability;
			onlyLitePushCapability = !includeMainCapability && includeLitePushCapability;
			
			mainHandler = new Handler(Looper.getMainLooper());
			
			// A lite-push-only process never uses the background handler, so no thread is started
			// for it.
			if (!onlyLitePushCapability) {
				bkgndHandlerThread = new HandlerThread(LamConst.BKGND_HANDLER_THREAD_NAME);
				bkgndHandlerThread.start();
				bkgndHandler = new Handler(bkgndHandlerThread.getLooper());
			}
			
			_initPhase1Done = true;
		}
	}
	
	public static void tryInitPhase2Async(final Runnable doneRun, final Handler doneRunThreadHandler) {
		synchronized (_initLockAndNotify) {
			// Already done: just report completion. doneRunThreadHandler is dereferenced whenever
			// doneRun is non-null, so it must be given together with doneRun.
			if (_initPhase2Done) {
				if (doneRun != null) {
					doneRunThreadHandler.post(doneRun);
				}
				return;
			}
			if (!_initPhase1Done) {
				logger.error("lam env phase 1 not init yet!");
				throw new RuntimeException("lam env phase 1 not init yet!");
			}
			// A lite-push-only process needs none of the directories, databases or managers, so
			// phase 2 is marked done at once.
			if (onlyLitePushCapability) {
				_initPhase2Done = true;
				if (doneRun != null) {
					doneRunThreadHandler.post(doneRun);
				}
				return;
			}
			
			if (_initPhase2HandlerThread == null) {
				_initPhase2HandlerThread = new HandlerThread(LamConst.INIT_PHASE2_THREAD_NAME);
				_initPhase2HandlerThread.start();
				_initPhase2Handler = new Handler(_initPhase2HandlerThread.getLooper());
			}
			
			if (!onlyLitePushCapability) {
				// Network and event reporting are prepared synchronously on the caller's thread,
				// before the heavy work is queued.
				NetworkCenter.prepare(appContext);
			}
			if (includeMainCapability) {
				EventReporter.createInstance(appContext, LamConst.MY_EVENT_REPORTER_AID, LamConst.MY_EVENT_REPORTER_URL, LamConst.MY_EVENT_REPORTER_DATA_VER,
						new EventReporter.IReportCallback() {
							@Override
							public List<Pair<String, String>> getRuntimeInfos() {
								return doGetRuntimeInfos();
							}
						},
						LamConst.MY_EVENT_REPORTER_POLICY);
			}
			
			_initPhase2Doing = true;
			// A second call made while phase 2 is still in progress posts another task; because
			// both run in order on the same thread, the later task finds done set and only posts
			// its doneRun.
			_initPhase2Handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (_initLockAndNotify) {
						if (_initPhase2Done) {
							if (doneRun != null) {
								doneRunThreadHandler.post(doneRun);
							}
							return;
						}
					}
					
					// The work below runs outside the lock so that isPhase2Initing and similar
					// queries do not block during file and database I/O.
					logger.info("lam env initing phase 2");
					
					// Context.getDir creates the private directory if missing; every other path is
					// derived from it, so the assignments below must precede any step that uses
					// them.
					_topPath = appContext.getDir(LamConst.TOP_DIRTAG, Context.MODE_PRIVATE).getAbsolutePath();
					if (LamConst.DEBUGGING_ALWAYS_REINIT_DATA && includeMainCapability) {
						LamFileUtil.delete(_topPath);
					}
					_upTopPath = LamFileUtil.catPath(_topPath, "up");
					tempPath = LamFileUtil.catPath(_topPath, "temp");
					upTempPath = LamFileUtil.catPath(_upTopPath, "temp");
					LamFileUtil.mkdirs(_topPath);
					LamFileUtil.mkdirs(_upTopPath);
					LamFileUtil.mkdirs(tempPath);
					LamFileUtil.mkdirs(upTempPath);
					initedFilePath = LamFileUtil.catPath(_topPath, LamConst.INITED_FILENAME);
					usePacksParentDirPath = LamFileUtil.catPath(_topPath, LamConst.USE_PACKS_PARENT_DIRNAME);
					newPacksDirPath = LamFileUtil.catPath(_topPath, LamConst.NEW_PACKS_DIRNAME);
					dexOutputDirPath = LamFileUtil.catPath(_topPath, LamConst.DEX_OUTPUT_DIRNAME);
					upKnownPacksDirPath = LamFileUtil.catPath(_upTopPath, LamConst.UP_KNOWN_PACKS_DIRNAME);
					upReadyPacksDirPath = LamFileUtil.catPath(_upTopPath, LamConst.UP_READY_PACKS_DIRNAME);
					upDlZipPacksDirPath = LamFileUtil.catPath(_upTopPath, LamConst.UP_DOWNLOADING_ZIPPACKS_DIRNAME);
					upLastGplFilePath = LamFileUtil.catPath(_upTopPath, LamConst.UP_LAST_GPL_FILENAME);
					
					if (LamConst.DEBUGGING_ALWAYS_REINIT_DATA && includeMainCapability) {
						LamFileUtil.delete(appContext.getDatabasePath(LamConst.MAIN_DB_NAME).getAbsolutePath());
						LamFileUtil.delete(appContext.getDatabasePath(LamConst.PACK_UPDATER_DB_NAME).getAbsolutePath());
					}
					// The main database is opened before doInitPacksOnce, which writes the current
					// GPL into it, and before doDeleteOldUsePacksDirs, which reads the current
					// version from it.
					LamMainDb.getInstance().init();
					if (includePackUpdaterCapability) {
						LamPackUpdaterDb.getInstance().init();
					}
					
					if (includeMainCapability) {
						// Each maintenance step catches its own failure, so a failed pack install
						// still lets cleanup and manager initialization run, and phase 2 still
						// completes.
						try {
							doInitPacksOnce();
						} catch (Exception e) {
							logger.error("init data dir error: ", e);
						}
						
						if (!LamConst.DEBUGGING_DISABLE_AUTO_DELETE_OLD_PACKS) {
							try {
								doDeleteOldUsePacksDirs();
							} catch (Exception e) {
								logger.error("delete old use packs error: ", e);
							}
						}
						
						if (!LamConst.DEBUGGING_DISABLE_AUTO_DELETE_WEB_CACHE) {
							try {
								doDeleteWebCache();
							} catch (Exception e) {
								logger.error("delete web cache error: ", e);
							}
						}
						
					} // includeMainCapability
					if (includePackUpdaterCapability) {
						LamPackUpdaterEventSender.getInstance().init();
						LamPackUpdater.getInstance().init();
					}
					if (includeMainCapability) {
						if (LamConst.ENABLE_APPS_CONTENT_OBSERVER_NOTIFIER) {
							LamAppsContentObserverNotifier.getInstance().init();
						}
						
						LamPackManager.getInstance().init();
						LamPackUpdaterProxy.getInstance().init();
					}
					
					// Completion is published under the lock so that waiters woken by notifyAll
					// see done set, and doneRun is posted exactly once for this call.
					synchronized (_initLockAndNotify) {
						_initPhase2Doing = false;
						_initPhase2Done = true;
						_initLockAndNotify.notifyAll();
						if (doneRun != null) {
							doneRunThreadHandler.post(doneRun);
						}
					}
				} // run()
			});
		}
	}
	
	public static boolean isPhase2Initing() {
		synchronized (_initLockAndNotify) {
			return _initPhase2Doing;
		}
	}
	
	public static boolean isPhase2Inited() {
		synchronized (_initLockAndNotify) {
			return _initPhase2Done;
		}
	}
	
	/**
	 * Blocks until phase 2 finishes; an interrupt is only logged and waiting resumes. A call from
	 * the phase 2 thread itself would never return, since that thread must run the task that sets
	 * the flag.
	 */
	public static void waitPhase2Inited() {
		synchronized (_initLockAndNotify) {
			while (!_initPhase2Done) {
				try {
					_initLockAndNotify.wait();
				} catch (InterruptedException e) {
					logger.warn("wait inited interrupted");
				}
			}
		}
	}
	
	/**
	 * Returns true unless DEBUGGING_MAYBE_ALL_IN_MAIN_PROCESS_ONLY is set; then it is true only if
	 * the manifest puts the updater service in a process whose name ends with the updater suffix,
	 * and false if the service is missing.
	 */
	private static boolean doCheckPackUpdaterServiceProcessAlone() {
		boolean alone = true;
		if (LamConst.DEBUGGING_MAYBE_ALL_IN_MAIN_PROCESS_ONLY) {
			try {
				ServiceInfo packUpdaterServiceInfo = appContext.getPackageManager().getServiceInfo(new ComponentName(appContext, LamConst.PACK_UPDATER_SERVICE_CLASSNAME), 0);
				if (packUpdaterServiceInfo == null || packUpdaterServiceInfo.processName == null || !packUpdaterServiceInfo.processName.endsWith(LamConst.SUB_PACK_UPDATER_PROC_NAME_SUFFIX)) {
					alone = false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				logger.error("pack updater service not found", e);
				alone = false;
			}
		}
		return alone;
	}
	
	/**
	 * Same rule as the updater check, applied to the lite push receiver and its process-name
	 * suffix.
	 */
	public static boolean doCheckLitePushReceiverProcessAlone() {
		boolean alone = true;
		if (LamConst.DEBUGGING_MAYBE_ALL_IN_MAIN_PROCESS_ONLY) {
			try {
				ActivityInfo litePushReceiverInfo = appContext.getPackageManager().getReceiverInfo(new ComponentName(appContext, LamConst.LITE_PUSH_RECEIVER_CLASSNAME), 0);
				if (litePushReceiverInfo == null || litePushReceiverInfo.processName == null || !litePushReceiverInfo.processName.endsWith(LamConst.SUB_LITE_PUSH_PROC_NAME_SUFFIX)) {
					alone = false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				logger.error("lite push receiver not found", e);
				alone = false;
			}
		}
		return alone;
	}
	
	//------ phase 2 --------------------------------------------------------------------------------------------------------------------------------------------
	
	private static void doInitPacksOnce() throws Exception {
		// The marker file is written only after every step has succeeded, so a failure part-way
		// leaves no marker and the whole install runs again on the next phase 2.
		File initedFile = new File(initedFilePath);
		if (initedFile.exists()) {
			return;
		}
		
		// load asset gpl
		String assetGplFilePath = LamFileUtil.catPath(LamConst.ASSET_INIT_PACKS_DIRNAME, LamConst.GPL_FILENAME);
		String gplText = LamAssetUtil.readTextAssetFile(appContext, assetGplFilePath);
		LamGplInfo gpl = LamGplInfo.createByText(gplText);
		if (gpl == null) {
			logger.error("load asset gpl failed.");
			throw new Exception("load asset gpl failed.");
		}
		// Each pack named in the bundled GPL is copied from assets into its own known-packs
		// directory, and its jar is renamed to the standard name; any failure aborts the install.
		for (LamPackEntry packEntry : gpl.packList) {
			// copy each pack asset to known packs
			String assetPackPath = LamFileUtil.catPath(LamConst.ASSET_INIT_PACKS_DIRNAME, packEntry.downloadRelPath);
			String knownPackPath = LamFileUtil.catPath(upKnownPacksDirPath, LamTool.makePackDirName(packEntry.packName));
			if (!LamAssetUtil.copyAsset(appContext, assetPackPath, knownPackPath)) {
				logger.error("init known packs failed: " + packEntry.packName);
				throw new Exception("init known packs failed: " + packEntry.packName);
			}
			if (!LamTool.standardizeJarFileName(upKnownPacksDirPath, packEntry.packName)) {
				logger.error("standardize known jar failed: " + packEntry.packName);
				throw new Exception("standardize known jar failed: " + packEntry.packName);
			}
		}
		
		// re-write gpl to known packs
		String knownGplFilePath = LamFileUtil.catPath(upKnownPacksDirPath, LamConst.GPL_FILENAME);
		if (!LamGplInfo.saveToFile(gpl, knownGplFilePath)) {
			logger.error("re-write known gpl failed.");
			throw new Exception("re-write known gpl failed.");
		}
		
		// duplicate known packs to cur
		String usePacksDirPath = getUsePacksDirPathFor(gpl.gplVer);
		if (!LamFileUtil.copy(upKnownPacksDirPath, usePacksDirPath)) {
			logger.error("dup known to cur failed");
			throw new Exception("dup known to cur failed");
		}
		
		// save cur gpl to db
		LamMainDb db = LamMainDb.getInstance();
		db.setCurGpl(gpl);
		
		// write inited flag
		if (!LamFileUtil.writeTextFile(initedFilePath, "+")) {
			logger.error("init flag failed.");
			throw new Exception("init flag failed.");
		}
	}
	
	/**
	 * Runs only when the parent directory holds more than one entry, and keeps the entry whose
	 * full path string equals the directory for the version stored in the main database; every
	 * other entry is deleted.
	 */
	private static void doDeleteOldUsePacksDirs() {
		File usePacksParentFile = new File(usePacksParentDirPath);
		String[] subList = usePacksParentFile.list();
		if (subList != null && subList.length > 1) {
			// keep only the packs dir of the current gpl version
			String curPacksDirPath = getCurPacksDirPath();
			for (String sub : subList) {
				String subFull = LamFileUtil.catPath(usePacksParentDirPath, sub);
				if (!subFull.equals(curPacksDirPath)) {
					LamFileUtil.delete(subFull);
				}
			}
		}
	}
	
	/**
	 * Deletes each entry inside the WebView Cache directory but keeps the Cache directory itself;
	 * if it is missing, list() returns null and nothing happens.
	 */
	private static void doDeleteWebCache() {
		String webviewAppDir = appContext.getDir("webview", Context.MODE_PRIVATE).getAbsolutePath();
		String webviewCacheDir = LamFileUtil.catPath(webviewAppDir, "Cache");
		File webviewCacheFile = new File(webviewCacheDir);
		String[] webviewCacheSubList = webviewCacheFile.list();
		if (webviewCacheSubList != null) {
			for (String sub : webviewCacheSubList) {
				LamFileUtil.delete(LamFileUtil.catPath(webviewCacheDir, sub));
			}
		}
	}
	
	/**
	 * Supplies the event reporter with runtime values. For a main process whose sub-components are
	 * both alone, capa is "true,false,false; false,false. ", followed by the pack category and the
	 * current GPL version.
	 */
	private static List<Pair<String, String>> doGetRuntimeInfos() {
		List<Pair<String, String>> ret = new ArrayList<Pair<String,String>>();
		String capa = includeMainCapability + "," + includePackUpdaterCapability + "," + includeLitePushCapability + "; "
				+ onlyPackUpdaterCapability + "," + onlyLitePushCapability + ". ";
		ret.add(Pair.create("capa", capa));
		if (includeMainCapability) {
			ret.add(Pair.create("cat", LamConst.MY_PACK_CAT));
			LamPackManager packManager = LamPackManager.getInstance();
			String gplVer = packManager.getCurGplVer();
			ret.add(Pair.create("gplVer", gplVer));
		}
		return ret;
	}
	
	
	//------- misc common/tool functions for main process -------------------------------------------
	
	public static String getUsePacksDirPathFor(String forGplVer) {
		return LamFileUtil.catPath(usePacksParentDirPath, LamConst.USE_PACKS_DIRNAME_BASE + forGplVer);
	}
	
	/**
	 * Reads the version from the main database on every call, so LamMainDb must be initialized
	 * first.
	 */
	public static String getCurPacksDirPath() {
		LamMainDb db = LamMainDb.getInstance();
		String gplVer = db.queryCurGplVer();
		return getUsePacksDirPathFor(gplVer);
	}
	
	/**
	 * Null or empty input is returned as given, a URL that matches none of the three lam forms is
	 * returned unchanged, and null is returned when an app URL names no known app or app main
	 * page, or when no current packs directory is available.
	 */
	public static String realizeLamUrl(String lamUrl) {
		if (TextUtils.isEmpty(lamUrl)) {
			return lamUrl;
		}
		
		String realUrl = lamUrl;
		if (LamTool.isLamSysUrl(lamUrl)) {
			realUrl = LamTool.makeRealUrlOfLamSysUrl(lamUrl);
		} else if (LamTool.isLamAppUrl(lamUrl)) {
			LamAppName appName = LamTool.extractAppNameFromUrl(lamUrl);
			if (appName == null) {
				return null;
			}
			LamPackManager packManager = LamPackManager.getInstance();
			LamAppMeta app = packManager.getApp(appName);
			if (app == null) {
				return null;
			}
			if (TextUtils.isEmpty(app.mainPageFilePath)) {
				return null;
			}
			String curPacksDirPath = LamEnv.getCurPacksDirPath();
			if (TextUtils.isEmpty(curPacksDirPath)) {
				return null;
			}
			realUrl = LamTool.makeRealUrlOfPathInPack(app.mainPageFilePath, curPacksDirPath, app.belongPackName);
		} else if (LamTool.isLamFileUrl(lamUrl)) {
			String curPacksDirPath = LamEnv.getCurPacksDirPath();
			if (TextUtils.isEmpty(curPacksDirPath)) {
				return null;
			}
			realUrl = LamTool.makeRealUrlOfLamFileUrl(lamUrl, curPacksDirPath);
		}
		
		return realUrl;
	}
}
