/*
 * Keeps the in-memory model of the home screen (apps, contacts, gadgets, folders and shortcuts
 * with their grid cells), loads it from storage and pushes it to a UI through the Callbacks
 * interface. Loading runs as a LoaderTask on a private worker HandlerThread. The task seeds
 * storage from a favorites XML when the launcher is uninitialised, validates each stored item,
 * fills the shared lists under mLocker, then posts binding runnables to a main-thread
 * DeferredHandler in a fixed order ending with finishLoading. As a BroadcastReceiver it also
 * reacts to package install, change and removal and to external-application availability, doing
 * that work on the worker thread. Adds and deletes go through LauncherBiz for storage,
 * onAdded/onRemoved for the lists, checkItemPosition or calcItemPosition to close gaps by flowing
 * items forward, and a posted callback so the UI matches; initialize must run before startLoader,
 * since loading and every notification need the callbacks reference.
 */
package com.syvaria.home.biz;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.android.internal.util.XmlUtils;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.util.FileUtil;
import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.model.CellInfo;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.biz.model.WeatherGadgetInfo;
import com.syvaria.home.biz.model.WeatherInfo;
import com.syvaria.home.foundation.AppFinder;
import com.syvaria.home.foundation.AppManager;
import com.syvaria.home.foundation.ContactBgManager;
import com.syvaria.home.foundation.LauncherEnvChecker;
import com.syvaria.home.foundation.LauncherNoticier;
import com.syvaria.home.foundation.LauncherProvider;
import com.syvaria.home.foundation.lightapp.LightApp;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.LauncherLayout;
import com.syvaria.home.launcher.ResConfig;
import com.syvaria.lam.caller_assist.LamAppHelper;
import com.syvaria.library.log.JLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The constructor registers this object for broadcasts and starts its worker thread, so each
 * instance listens on its own; prepare creates at most one instance and getInstance hands it out.
 */
public class LauncherModel extends BroadcastReceiver {
	private final static JLogger logger = JLogger.getLogger("LauncherModel");
	private static final int ITEMS_CHUNK = 2; // batch size when binding apps
	/**
	 * Guards the item lists, mCallbacks and mLoaderTask. Worker-thread steps hold it while they
	 * run, and main-thread runnables take it through tryGetCallbacks, so a binding runnable waits
	 * whenever the loader is inside one of its locked steps.
	 */
	private final Object mLocker = new Object();
	private Context mContext;
	/**
	 * Held weakly so the model does not keep the UI object alive; every use reads the referent
	 * again and treats a cleared one as no callbacks.
	 */
	private WeakReference<Callbacks> mCallbacks;
	/**
	 * The task most recently created by startLoader; the previous one is stopped before it is
	 * replaced, and a finished task clears this field only if it is still the one stored here.
	 */
	private LoaderTask mLoaderTask;
	/* 是否已启动过loader任务 */
	private boolean mWorkspaceLoaded;
	private boolean mAllAppsLoaded;
	/**
	 * Main-thread queue for every Callbacks call made by this class; waitForIdle also posts its
	 * idle runnable through it to learn when earlier binding work has been handled.
	 */
	private final DeferredHandler mMainHandler;
	/**
	 * Handler on the worker looper. The loader, package broadcasts, deleteItem and reloadWorkspace
	 * all post here, so those jobs run one at a time in the order they were posted, delayed posts
	 * once their delay has passed.
	 */
	private final Handler mWorkerHandler;
	private final HandlerThread mWorkerThread;
	/**
	 * MISS中的Item
	 */
	public final List<ItemInfo> missList = new ArrayList<ItemInfo>();
	/** loader线程载入的app */
	private List<ComponentName> mLoadedApps = new ArrayList<ComponentName>();
	/**
	 * App items on the workspace, unique by package plus class name as enforced in onAdded;
	 * loadWorkspace clears this list before reading storage again.
	 */
	private List<LauncherAppInfo> mAppItems = new ArrayList<LauncherAppInfo>();
	/**
	 * Contact items, unique by contactId; bindWorkspace and reloadContactScreen bind from copies
	 * of this list.
	 */
	private List<LauncherContactInfo> mContactItems = new ArrayList<LauncherContactInfo>();
	/**
	 * Filled only by loadGadget; onAdded and onRemoved have no gadget branch, so gadgets enter
	 * this list only during a workspace load.
	 */
	private List<LauncherGadgetInfo> mGadgetItems = new ArrayList<LauncherGadgetInfo>();
	/**
	 * Components that answer the MAIN/LAUNCHER query in loadWorkspace; loadApplication keeps a
	 * stored app only if its component is in this set or belongs to this package.
	 */
	private HashSet<ComponentName> mInstalledComponents = new HashSet<ComponentName>();
	/**
	 * Folder items, unique by id.
	 */
	private List<LauncherFolderInfo> mFolderItems = new ArrayList<LauncherFolderInfo>();
	/**
	 * Shortcut items, unique by id in onAdded; loadShortcut keeps only those whose package is
	 * still installed.
	 */
	private List<LauncherShortcutInfo> mShortcutItems = new ArrayList<LauncherShortcutInfo>();
	/**
	 * Unread count per stored item id, written by updateAppMessageUnread on the main thread and
	 * read by getAppMessageCount, which reports 0 for ids never written.
	 */
	private HashMap<Long, Integer> mAppMessageMap = new HashMap<Long, Integer>();
	/**
	 * Id of the contact screen: createEmptyContact and addContactToScreen place contacts on it,
	 * and checkItemPosition never pulls items from later screens into it.
	 */
	public final static int CONTACT_SCREENID = 1;

	/**
	 * 增加/修改/删除Model对应的回调
	 */
	public static interface Callbacks {
		/**
		 * Every Callbacks method is called from a runnable posted to mMainHandler, so an
		 * implementation runs on the main thread, possibly after the worker has moved on;
		 * startLoading is posted once at the start of run and again by bindWorkspace.
		 */
		public void startLoading();

		public void bindContactItem(List<LauncherContactInfo> contactList);

		/**
		 * start and end index into appItemList, with end exclusive; the list passed can hold more
		 * items than the range, as bindWorkspace sends the whole copy each time.
		 */
		public void bindAppItem(List<LauncherAppInfo> appItemList, int start,
				int end);
		
		public void bindShortcutItems(List<LauncherShortcutInfo> shortCutList);

		public void bindGadget(LauncherGadgetInfo gadgetInfo);

		public void bindFolders(List<LauncherFolderInfo> folders);

		public void finishBindingSavedItems();

		public void finishLoading();

		public void setLoadOnResume();

		public void bindItemAdded(List<ItemInfo> list);

		public void updateGadgetIcon(LauncherGadgetInfo gadgetInfo);

		public void updateItemInfo(List<ItemInfo> list);

		/**
		 * The items arrive with cellX, cellY and screenId already changed in memory and already
		 * saved through LauncherBiz.
		 */
		public void updateItemPosition(List<ItemInfo> itemList);

		public void updateAppUnreadMsg(LauncherAppInfo appInfo, int unread);

		public void unbindContactsRemoved(List<LauncherContactInfo> contactList);

		/**
		 * Removes one activity's icon; the broadcast handlers send the package-only overload
		 * further down for a whole package.
		 */
		public void unbindAppsRemoved(String packageName, String className);

		public void unbindFolderRemoved(LauncherFolderInfo folderInfo);
		
		public void unbindShortcutRemoved(LauncherShortcutInfo shortcutInfo);

		/**
		 * Gets the screen ids that deleteEmptyScreens reported as deleted, posted even when that
		 * list is empty.
		 */
		public void unbindScreenRemoved(List<Long> screenIds);

		public void unbindAppsRemoved(String packageName);

		public void reStartLauncher();
	}

	/**
	 * {@link LauncherModel#initialize(Callbacks)}之后执行，加载Launcher的数据
	 */
	public class LoaderTask implements Runnable {
		/**
		 * Element names that loadFavorites reads; favorites is the root element, default and
		 * screen set up screens, and the rest each describe one item.
		 */
		private static final String TAG_WEATHER_CLOCK = "weather_clock";
		private static final String TAG_FAVORITE = "favorite";
		private static final String TAG_CONTACT = "contact";
		private static final String TAG_FOLDER = "folder";
		private static final String TAG_FAVORITES = "favorites";
		private static final String TAG_SCREEN = "screen";
		private static final String TAG_DEFAULT = "default";
		/**
		 * Set by stopLocked; run, loadAndBindWorkspace, loadItems and tryGetCallbacks check it
		 * between steps, so work already under way finishes before the stop takes effect.
		 */
		private boolean mStopped;
		/**
		 * True when the task was started for a launch: it then loads at default priority until the
		 * workspace is bound, and stopLoaderLocked passes the flag on to the task that replaces
		 * it.
		 */
		private boolean mIsLaunching;
		/**
		 * Set by the idle runnable posted in waitForIdle; read and written under the task's own
		 * monitor.
		 */
		private boolean mLoadAndBindStepFinished;

		private Context mContext;
		private final PackageManager mManager;

		/**
		 * Created by startLoader with the model's context; run nulls this task's copy of the
		 * context once a full pass completes.
		 */
		public LoaderTask(Context context, boolean isLaunching) {
			mContext = context;
			mIsLaunching = isLaunching;
			mManager = context.getPackageManager();
		}

		/**
		 * Steps run in a fixed order: report startLoading, check the environment, load and bind
		 * the saved workspace, wait until the main queue has handled that binding, place missed
		 * items, then send the launcher-started broadcast and finishLoading. It returns at once,
		 * leaving mLoaderTask set, when no callbacks are registered.
		 */
		public void run() {
			long was = SystemClock.uptimeMillis();
			// Set to a background priority, as we are running as a background
			// thread.
			synchronized (mLocker) {
				// A launch loads at default priority to get the first screen up quickly; any other
				// load yields with background priority.
				android.os.Process
						.setThreadPriority(mIsLaunching ? android.os.Process.THREAD_PRIORITY_DEFAULT
								: android.os.Process.THREAD_PRIORITY_BACKGROUND);
			}
			final Callbacks oldCallbacks;
			synchronized (mLocker) {
				// Captured once; every later binding runnable compares against it through
				// tryGetCallbacks, so a UI registered mid-load does not receive this task's data.
				oldCallbacks = mCallbacks != null ? mCallbacks.get() : null;
				if (oldCallbacks == null) {
					return;
				}

				// Note that we report loading start in the loader thread, so
				// that it can be queued after other pending requests (such
				// as pending unbin from the main thread)
				mMainHandler.post(new Runnable() {
					public void run() {
						if (!mStopped && oldCallbacks != null) {
							oldCallbacks.startLoading();
						}
					}
				});
			}
			logger.debug("step 1: loading workspace");
			// Runs before mLocker is taken, needing only the context.
			checkEnvAndFilterApp();
			synchronized (mLocker) {
				loadAndBindWorkspace();
			}

			// A stopped task skips everything below, including clearing mLoaderTask and its
			// context.
			if (!mStopped) {
				synchronized (mLocker) {
					if (mIsLaunching) {
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					}
				}

				// Called outside mLocker: binding runnables on the main thread call
				// tryGetCallbacks, which takes mLocker, so waiting while holding it would keep the
				// main thread from ever reaching the idle runnable that ends the wait.
				waitForIdle();

				synchronized (mLocker) {
					// Missed items are placed only after the saved workspace has settled, so they
					// reach the UI as separate bindings after finishBindingSavedItems.
					loadMissedToWorkspace();
				}
				logger.debug("finish loading using"
						+ (SystemClock.uptimeMillis() - was) + " ms");
				 
				synchronized (mLocker) {
					final Context context = mContext;
					final Callbacks callbacks = mCallbacks != null ? mCallbacks.get() : null;
					// Posted behind every binding runnable queued so far, so the broadcast and
					// finishLoading come last.
					runOnMainThread(new Runnable() {
						public void run() {
							sendLauncherBroadcast(context);
							if (callbacks != null) {
								callbacks.finishLoading();
							}
						}
					});
				}
				synchronized (mLocker) {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				}
				mContext = null;
				synchronized (mLocker) {
					// If we are still the last one to be scheduled, remove
					// ourselves.
					if (mLoaderTask == this) {
						mLoaderTask = null;
					}
				}
			}
		}

		private void checkEnvAndFilterApp() {
			LauncherEnvChecker.checkEnvAndFilterApp(mContext);
		}

		/**
		 * Marks the workspace as loaded under the task's monitor, seeds storage when the config
		 * says so, deletes empty screens without notifying (nothing is bound yet), loads every
		 * stored item and then queues binding. If a stop arrives during loadWorkspace the flag
		 * goes back to false, so the next startLoader schedules a fresh task rather than trusting
		 * half-filled lists.
		 */
		private void loadAndBindWorkspace() {
			final boolean loaded;
			synchronized (this) {
				loaded = mWorkspaceLoaded;
				mWorkspaceLoaded = true;
			}
			if (!LauncherConfig.getInstance().launcherInited()) {
			    logger.debug("init launcher...");
			    initializeLauncher();
				LauncherConfig.getInstance().setLauncherInited();
			}
			// A reload request runs initializeLauncher again; because that only seeds when the
			// current layout has no stored items, existing items are not duplicated.
			if (LauncherConfig.getInstance().launcherNeedReload()) {
				initializeLauncher();
				LauncherConfig.getInstance().clearLauncherNeedReload();
			}
			// Load the workspace
			logger.debug("loadAndBindWorkspace loaded=" + loaded);
			deleteEmptyScreens(false);
			loadWorkspace();
			if (mStopped) {
				mWorkspaceLoaded = false;
				return;
			}
			// for the first time, bind all the apps, and wallpaper
			bindWorkspace();
		}

		/**
		 * Places items that are not yet on screen: on first run an optional store entry and
		 * knowledge entry, plus everything in missList. Entries with backed-up cells are handled
		 * first in screen, row, column order; each goes to checkAndInsertUninitItem, the items it
		 * moved aside are saved and re-announced through onUpdatePositionItems, and each newly
		 * placed item is bound with the callback matching its itemType.
		 */
		private void loadMissedToWorkspace() {
			if(!mStopped){
				final Callbacks oldCallbacks = mCallbacks != null ? mCallbacks
						.get() : null;
				if (oldCallbacks != null) {
					List<ItemInfo> itemList = new ArrayList<ItemInfo>();
					List<ItemInfo> resortList = new ArrayList<ItemInfo>();
					// Read once before both blocks: the store block sets the flag, yet the
					// knowledge block still runs in the same pass because it tests this captured
					// value.
					final boolean initStoreFlag = LauncherConfig.getInstance().getInitStoreFlag();
					if(BuildInfo.ENABLE_LAUNCHER_STORE&&!initStoreFlag){
						String packageName=null;
						String className=null;
						if(SystemUtil.isExistActivity(mContext, "com.syvaria.store", "com.syvaria.store.ui.StoreActivity")){
							packageName="com.syvaria.store";
							className="com.syvaria.store.ui.StoreActivity";
						}
						// Checked after the separate store package, so when both activities exist
						// the one inside this package is used.
						if(SystemUtil.isExistActivity(mContext, mContext.getPackageName(), "com.syvaria.store.ui.StoreActivity")){
							packageName=mContext.getPackageName();
							className="com.syvaria.store.ui.StoreActivity";
						}
						if(!TextUtils.isEmpty(packageName)&&!TextUtils.isEmpty(className)){
							if(!LauncherModel.this.isAppExistInScreen(packageName, className)){
								LauncherAppInfo appInfo = new LauncherAppInfo();
								appInfo.setActivity(new ComponentName(packageName,className));
								// -100 is the container this class gives items placed directly on
								// a screen; folder children carry the folder's id instead, which
								// is how deleteItem finds them and why loadApplication skips
								// positive containers.
								appInfo.container=-100L;
								appInfo.spanX=1;
								appInfo.spanY=1;
								missList.add(appInfo);
							}
						}
						LauncherConfig.getInstance().setInitStoreFlag();
					}
					if(BuildInfo.ENABLE_LAUNCHER_KNOWLEDGE&&!initStoreFlag){
						String packageName=null;
						String className=null;
						if(SystemUtil.isExistActivity(mContext, "com.syvaria.knowledge", "com.syvaria.knowledge.ui.WebViewActivity")){
							packageName="com.syvaria.knowledge";
							className="com.syvaria.knowledge.ui.WebViewActivity";
						}
						if(SystemUtil.isExistActivity(mContext, mContext.getPackageName(), "com.syvaria.knowledge.ui.WebViewActivity")){
							packageName=mContext.getPackageName();
							className="com.syvaria.knowledge.ui.WebViewActivity";
						}
						if(!TextUtils.isEmpty(packageName)&&!TextUtils.isEmpty(className)){
							if(!LauncherModel.this.isAppExistInScreen(packageName, className)){
								LauncherAppInfo appInfo = new LauncherAppInfo();
								appInfo.setActivity(new ComponentName(packageName,className));
								appInfo.container=-100L;
								appInfo.spanX=1;
								appInfo.spanY=1;
								missList.add(appInfo);
							}
						}
						LauncherConfig.getInstance().setInitStoreFlag();
					}
					// Ascending BackupItemInfoComparator: entries with a backed-up cell come
					// first, ordered by screen, row, then column, while entries without one
					// compare equal to each other.
					Collections.sort(missList, new BackupItemInfoComparator(false));
					for (int i = 0; i < missList.size(); i++) {
						ItemInfo item = missList.get(i);
						// The pair holds the placed item, or null when it could not be placed, and
						// the other items whose cells changed to make room.
						Pair<ItemInfo, List<ItemInfo>> pair = checkAndInsertUninitItem(item);
						if (pair != null) {
							ItemInfo addedItem = pair.first;
							if (addedItem != null) {
								itemList.add(addedItem);
								// onAdded skips items already in the lists, so an entry that is
								// somehow present twice is not added twice.
								onAdded(addedItem);
								List<ItemInfo> updatedList = pair.second;
								if (updatedList != null) {
									resortList.addAll(updatedList);
								}
							}
						}
					}
					if (itemList != null) {
						int count = itemList.size();
						for (int i = 0; i < count; i++) {
							ItemInfo item = itemList.get(i);
							logger.debug("miss " + item.strIntent);
						}
						if (!resortList.isEmpty()) {
							onUpdatePositionItems(resortList);
						}
						for(final ItemInfo item : itemList) {
							runOnMainThread(new Runnable() {
								public void run() {
									Callbacks callbacks = tryGetCallbacks(oldCallbacks);
									if(callbacks != null) {
										// itemType codes as this file uses them: 0 app, 1
										// shortcut, 2 folder, 5 gadget, 11 contact; any other type
										// is placed but never bound here.
										if (item.itemType == 0) {
											callbacks.bindAppItem(Arrays.asList((LauncherAppInfo)item), 0, 1);
										} else if(item.itemType == 11){
											callbacks.bindContactItem(Arrays.asList((LauncherContactInfo)item));
										} else if(item.itemType == 5){
											callbacks.bindGadget((LauncherGadgetInfo)item);
										} else if(item.itemType == 2) {
											callbacks.bindFolders(Arrays.asList((LauncherFolderInfo)item));
										} else if(item.itemType == 1) {
											callbacks.bindShortcutItems(Arrays.asList((LauncherShortcutInfo)item));
										}
									}
								}
							});
						}
					}
				}
			}
		}

		/**
		 * Rebuilds the item lists from storage. It clears the app, gadget, folder and shortcut
		 * lists, records the installed launcher activities, validates each stored item through
		 * loadItems and deletes the rejected ones from storage one by one, a failure on one not
		 * stopping the rest. Positions are then reflowed without notifying and empty screens
		 * deleted with a notification.
		 */
		private void loadWorkspace() {
			final long startTime = SystemClock.uptimeMillis();

			mLoadedApps.clear();
			mAppItems.clear();
			mGadgetItems.clear();
			mFolderItems.clear();
			mShortcutItems.clear();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> installedApps = mManager.queryIntentActivities(
					mainIntent, 0);
			// Only components with both names non-empty are recorded; entries are added to the
			// set, which this method never empties.
			for (ResolveInfo ri : installedApps) {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				if (!TextUtils.isEmpty(packageName)
						&& !TextUtils.isEmpty(className)) {
					mInstalledComponents.add(new ComponentName(packageName,
							className));
				}
			}
			final List<ItemInfo> itemsToRemove = new ArrayList<ItemInfo>();
			final List<ItemInfo> missItems = new ArrayList<ItemInfo>();
			List<ItemInfo> allItemList = LauncherBiz.getInstance()
					.getAllItemInfoList();
			Log.e("LauncherModel", "allItemList=" + allItemList.size());
			loadItems(allItemList, itemsToRemove, missItems);

			if (!itemsToRemove.isEmpty()) {
				List<LauncherAppInfo> appList = new ArrayList<LauncherAppInfo>();
				for (ItemInfo item : itemsToRemove) {
					try {
						LauncherBiz.getInstance().deleteMissedFavorite(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!appList.isEmpty()) {
					List<ItemInfo> itemList = new ArrayList<ItemInfo>(appList);
					updateAppItemPosition(itemList);
				}
			}

			if (!missItems.isEmpty()) {
			}

			// notify is false because bindWorkspace follows and binds the same item objects, which
			// already carry the corrected cells.
			checkItemPosition(false);
			deleteEmptyScreens(true);
			runOnMainThread(new Runnable() {
				public void run() {
					logger.debug("load wrokspace in "
							+ (SystemClock.uptimeMillis() - startTime) + " ms");
				}
			});
		}

		/**
		 * Dispatches each stored item by itemType to its loader; valid items reach the lists and
		 * invalid ones land in itemsToRemove. An exception from one item is printed and the loop
		 * continues, unknown types are skipped, and a stop request ends the loop at the next item.
		 */
		private void loadItems(List<ItemInfo> itemList,
				List<ItemInfo> itemsToRemove, List<ItemInfo> missedItems) {
			if (itemList != null) {
				for (ItemInfo item : itemList) {
					if (mStopped) {
						break;
					}
					Log.e("LauncherModel", "item.itemType=" + item.itemType
							+ " item.intent=" + item.strIntent);
					try {
						switch (item.itemType) {
						case 0:
							loadApplication((LauncherAppInfo) item, itemsToRemove, missedItems);
							break;
						case 2:
							loadFolder(item, itemsToRemove, missedItems);
							break;
						case 11:
							loadContact(item, itemsToRemove, missedItems);
							break;
						case 5:
							loadGadget(item, itemsToRemove, missedItems);
							break;
						case 1:
							loadShortcut(item, itemsToRemove, missedItems);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Queues the saved workspace to the UI in this order: startLoading, apps in chunks of
		 * ITEMS_CHUNK, all contacts, one runnable per gadget, all folders, all shortcuts, then
		 * finishBindingSavedItems. Each runnable binds from a list copied here on the worker
		 * thread, so later adds or removes in the model's lists do not change what a queued
		 * runnable delivers; each asks tryGetCallbacks first, so a stopped or superseded task
		 * binds nothing.
		 */
		private void bindWorkspace() {
			final long t = SystemClock.uptimeMillis();
			final Callbacks oldCallbacks = mCallbacks.get();
			if (oldCallbacks == null) {
				logger.warn("LoadThread running with no launcher");
			}

			mMainHandler.cancel();
			runOnMainThread(new Runnable() {
				public void run() {
					Callbacks callback = tryGetCallbacks(oldCallbacks);
					if (callback != null) {
						callback.startLoading();
					}
				}
			});

			// Load all the apps
			final ArrayList<LauncherAppInfo> appItemClone = new ArrayList<LauncherAppInfo>(
					mAppItems);
			// 载入程序app的回调
			int count = appItemClone.size();
			// Example with five apps and a chunk of 2: i = 0, 2, 4 gives chunkSize 2, 2, 1, so the
			// UI receives ranges [0,2), [2,4) and [4,5).
			for (int i = 0; i < count; i += ITEMS_CHUNK) {
				final int start = i;
				final int chunkSize = (i + ITEMS_CHUNK) <= count ? ITEMS_CHUNK
						: (count - i);
				runOnMainThread(new Runnable() {
					public void run() {
						Callbacks callbacks = tryGetCallbacks(oldCallbacks);
						if (callbacks != null) {
							callbacks.bindAppItem(appItemClone, start, start
									+ chunkSize);
						}
					}
				});
			}
			 
			final ArrayList<LauncherContactInfo> contactItemClone = new ArrayList<LauncherContactInfo>(
					mContactItems);
			// 载入联系人的回调
			runOnMainThread(new Runnable() {
				public void run() {
					Callbacks callbacks = tryGetCallbacks(oldCallbacks);
					if (callbacks != null) {
						callbacks.bindContactItem(contactItemClone);
					}
				}
			});
			 
			final ArrayList<LauncherGadgetInfo> gadgetItemClone = new ArrayList<LauncherGadgetInfo>(
					mGadgetItems);
			count = gadgetItemClone.size();
			for (int i = 0; i < count; i++) {
				final LauncherGadgetInfo gadget = gadgetItemClone.get(i);
				 
				runOnMainThread(new Runnable() {
					public void run() {
						Callbacks callbacks = tryGetCallbacks(oldCallbacks);
						if (callbacks != null) {
							callbacks.bindGadget(gadget);
						}
					}
				});
			}

			final ArrayList<LauncherFolderInfo> folderItemClone = new ArrayList<LauncherFolderInfo>(
					mFolderItems);
			runOnMainThread(new Runnable() {
				public void run() {
					Callbacks callbacks = tryGetCallbacks(oldCallbacks);
					if (callbacks != null) {
						callbacks.bindFolders(folderItemClone);
					}
				}
			});
			
			final ArrayList<LauncherShortcutInfo> shortcutInfos = new ArrayList<LauncherShortcutInfo>(
					mShortcutItems);
			runOnMainThread(new Runnable() {
				public void run() {
					Callbacks callbacks = tryGetCallbacks(oldCallbacks);
					if (callbacks != null) {
						callbacks.bindShortcutItems(shortcutInfos);
					}
				}
			});


			// Tell the workspace that we're done.
			runOnMainThread(new Runnable() {
				public void run() {
					Callbacks callbacks = tryGetCallbacks(oldCallbacks);
					if (callbacks != null) {
						callbacks.finishBindingSavedItems();
					}
				}
			});

			runOnMainThread(new Runnable() {
				public void run() {
					logger.debug("bind workspace in "
							+ (SystemClock.uptimeMillis() - t) + " ms");

				};
			});
		}

		/**
		 * Sends an intent carrying only the launcher-started action; run calls it on the main
		 * thread just before finishLoading.
		 */
		private void sendLauncherBroadcast(Context context){
			Intent intent = new Intent();
			intent.setAction("com.syvaria.home.launcher.STARTED");
			context.sendBroadcast(intent);
		}
		
		/**
		 * Keeps an app item only when AppManager does not filter it, its component is in this
		 * package or among the installed launcher activities, and, for a preset app, the file at
		 * its intent data path still exists. Items inside a folder (positive container) are left
		 * untouched here. Failing one of the first two checks also removes the item from the
		 * lists; a missing preset file only queues it for deletion, since it was never added.
		 */
		private void loadApplication(ItemInfo itemInfo,
				List<ItemInfo> itemsToRemove, List<ItemInfo> missedItems) {
			if (itemInfo == null || !(itemInfo instanceof LauncherAppInfo) || itemInfo.container > 0) { 
				return;
			}
			
			LauncherAppInfo appItem = (LauncherAppInfo) itemInfo;
			boolean isValid = true;
			final Intent intent = appItem.intent;
			
			if (AppManager.getInstance().isFilterAppByPn(appItem.getPackageName(), appItem.getClassName())) {
				isValid = false;
			}
			final ComponentName cn = intent.getComponent();
			if (!isValid
					|| !(mContext.getPackageName().equals(cn.getPackageName()) || mInstalledComponents
							.contains(cn))) {
				isValid = false;
				itemsToRemove.add(appItem);
				onRemoved(appItem);
			}
			if(isValid) {
			    if(appItem.isPresetApp()) {
		            // A preset app whose intent has no data path, or an empty one, passes this
		            // check.
		            final Uri uri = intent.getData();
		            final String path = uri == null ? null : uri.getPath();
		            if(!TextUtils.isEmpty(path)) {
		                File presetApk = new File(path);
		                if(!presetApk.exists()) {
		                    isValid = false;
		                    itemsToRemove.add(appItem);
		                }
		            }
			    }
			}
			if (isValid) {
				onAdded(appItem);
			}
		}
		
		/**
		 * Gadgets are taken as stored, with no validity check.
		 */
		private void loadGadget(ItemInfo itemInfo,
				List<ItemInfo> itemsToRemove, List<ItemInfo> missedItems) {
			if (itemInfo == null || !(itemInfo instanceof LauncherGadgetInfo)) {
				return;
			}
			LauncherGadgetInfo gadgetInfo = (LauncherGadgetInfo) itemInfo;
			mGadgetItems.add(gadgetInfo);
		}

		/**
		 * A contact with no phone number is queued for deletion and dropped from the lists; any
		 * other contact is kept, unique by contactId.
		 */
		private void loadContact(ItemInfo itemInfo,
				List<ItemInfo> itemsToRemove, List<ItemInfo> missedItems) {
			if (itemInfo == null || !(itemInfo instanceof LauncherContactInfo)) { 
				return;
			}
			LauncherContactInfo contactItem = (LauncherContactInfo) itemInfo;

			boolean isValid = true;
			if (TextUtils.isEmpty(contactItem.contactPhone)) {
				isValid = false;
				itemsToRemove.add(contactItem);
				onRemoved(contactItem);
			}
			if(isValid) {
				logger.debug("loadContact contactItem=" + contactItem);
				onAdded(contactItem);
			}
		}

		private void loadFolder(ItemInfo itemInfo,
				List<ItemInfo> itemsToRemove, List<ItemInfo> missedItems) {
			if (itemInfo == null || !(itemInfo instanceof LauncherFolderInfo)) {
				return;
			}
			LauncherFolderInfo folderInfo = (LauncherFolderInfo) itemInfo;
			mFolderItems.add(folderInfo);
		}
		
		/**
		 * Keeps a shortcut only while its package is installed; otherwise it is queued for
		 * deletion. Kept shortcuts go straight into mShortcutItems.
		 */
		private void loadShortcut(ItemInfo itemInfo,
				List<ItemInfo> itemsToRemove, List<ItemInfo> missedItems) {
			if (itemInfo == null || !(itemInfo instanceof LauncherShortcutInfo)) {
				return;
			}
			Log.e("LauncherModel", "loadShortcut=" + ((LauncherShortcutInfo)itemInfo).packageName + " installed=" + isInstalledApp(((LauncherShortcutInfo)itemInfo).packageName));
			if(isInstalledApp(((LauncherShortcutInfo)itemInfo).packageName)) {
				LauncherShortcutInfo shortCut = (LauncherShortcutInfo)itemInfo;
				mShortcutItems.add(shortCut);
			} else {
				itemsToRemove.add(itemInfo);
			}
		}		
		/**
		 * Returns whether the loader was started while launching
		 */
		public boolean isLaunching() {
			return mIsLaunching;
		}

		/**
		 * Sets mStopped under the task's monitor and wakes a thread waiting in waitForIdle;
		 * startLoader and stopLoader call it while holding mLocker.
		 */
		public void stopLocked() {
			synchronized (this) {
				mStopped = true;
				this.notify();
			}
		}

		/**
		 * Gets the callbacks object. If we've been stopped, or if the launcher
		 * object has somehow been garbage collected, or if it is no longer
		 * oldCallbacks, return null instead.
		 */
		private Callbacks tryGetCallbacks(Callbacks oldCallbacks) {
			synchronized (mLocker) {
				if (mStopped) {
					return null;
				}

				if (mCallbacks == null) {
					return null;
				}

				final Callbacks callbacks = mCallbacks.get();
				// Identity test: once initialize registers a different callbacks object, every
				// binding this task still has queued becomes a no-op.
				if (callbacks != oldCallbacks) {
					return null;
				}
				if (callbacks == null) {
					return null;
				}

				return callbacks;
			}
		}

		private void waitForIdle() {
			// Wait until the either we're stopped or the other threads are done.
			// This way we don't start loading all apps until the workspace has
			// settled down.
			synchronized (this) {
				final long workspaceWaitTime = SystemClock.uptimeMillis();

				// Posted with postIdle; when it runs it sets the flag under the task's monitor and
				// wakes the loop below. stopLocked wakes the same loop, so a stopped task does not
				// wait for it.
				mMainHandler.postIdle(new Runnable() {
					public void run() {
						synchronized (LoaderTask.this) {
							mLoadAndBindStepFinished = true;
							LoaderTask.this.notify();
						}
					}
				});

				// Both flags are checked again after every wake-up, so spurious wake-ups and
				// interrupts simply resume waiting.
				while (!mStopped && !mLoadAndBindStepFinished) {
					try {
						this.wait();
					} catch (InterruptedException ex) {
						// Ignore
					}
				}

				logger.debug("waited "
						+ (SystemClock.uptimeMillis() - workspaceWaitTime)
						+ " ms");
			}
		}

		/**
		 * 初始化Launcher数据库
		 */
		private void initializeLauncher() {
		    // Seeds storage only when the launcher is not being restored from backup and the
		    // current layout type has no stored items at all.
		    if(!Launcher.mIsFromBackUp){
                int itemCount = LauncherBiz.getInstance().getAllItemCount(
                        SettingBiz.getInstance().getLauncherLayoutType());
                if (itemCount == 0) {
                    loadFavorites();
                    loadPresetApps();
                    createMissScreen();
                }
		    }
		}
		
		/**
		 * Seeds storage from a favorites XML. The source is the custom workspace file when the
		 * preferred-launcher setting is on or the OEM type is not GENERAL and that file opens;
		 * otherwise the default workspace resource, and if that is missing nothing is loaded.
		 * default and screen elements set the default screen or create a screen, while favorite,
		 * contact, weather_clock and folder elements each become an item saved with
		 * addItemToScreen. Any other exception ends the parse and is printed, and the file reader
		 * is closed in every case.
		 */
		private void loadFavorites() {
			FileReader reader = null;
			try {
				PackageManager pm = mContext.getPackageManager();
				XmlPullParser parser = null;
				if (LauncherConfig.getInstance().isEnablePrefLauncher()
						|| OemManager.getInstance().getOemType() != OemType.GENERAL) {
					try {
						reader = new FileReader(
								ResConfig.getCustomWorkspacePath());
						XmlPullParserFactory factory = XmlPullParserFactory
								.newInstance();
						parser = factory.newPullParser();
						parser.setInput(reader);
					} catch(FileNotFoundException e) {
					}
				}
				
				if(parser == null) {
					try {
						parser = mContext.getResources()
								.getXml(ResConfig.getDefaultWorkspaceId());
					} catch (Resources.NotFoundException e) {
						return;
					}
				}				

				int type;
				AttributeSet attrs = Xml.asAttributeSet(parser);
				// beginDocument moves to the favorites root; its depth lets the loop stop at that
				// element's end tag rather than at the first end tag of a child.
				XmlUtils.beginDocument(parser, TAG_FAVORITES);
				final int depth = parser.getDepth();
				// position left free by the last favorite that could not be resolved
				int lastCellX = -1;
				int lastCellY = -1;
				long lastScreenId = -1;
				while (((type = parser.next()) != XmlPullParser.END_TAG || parser
						.getDepth() > depth)
						&& type != XmlPullParser.END_DOCUMENT) {
					if (type != XmlPullParser.START_TAG) {
						continue;
					}
					// Xml.asAttributeSet reads from the parser's current position, so copying into
					// a FakedTypedArray here captures this element's attributes only.
					FakedTypedArray a = new FakedTypedArray(attrs);
					final String name = parser.getName();
					final long screenIdx = a.getInt("screen", 0);
					// Screen numbers in the XML are 0-based: screen="0" or no screen attribute
					// gives screenId 1, and screen="2" gives 3.
					final long screenId = screenIdx + 1;
					if(TAG_DEFAULT.equals(name)) {
						//设置默认屏
						LauncherConfig.getInstance().setDefaultScreen(screenId);
						continue;
					} else if(TAG_SCREEN.equals(name)) {
						//新建屏
						LauncherBiz.getInstance().checkAndNewScreen(screenId);
						continue;
					}
					
					String container = a.getString("container");
					int itemContainer;
					if (TextUtils.isEmpty(container)) {
						itemContainer = -100;
					} else {
						// A non-numeric container makes parseInt throw; the outer catch takes it
						// and the rest of the file is skipped.
						itemContainer = Integer.parseInt(container);
					}
					
					int cellX = a.getInt("x", 0);
					int cellY = a.getInt("y", 0);

					if (TAG_FAVORITE.equals(name)) {
						String packageName = a.getString("packageName");
						String className = a.getString("className");
						if(TextUtils.isEmpty(packageName)) {
							// A favorite without packageName names an activity in this package.
							packageName = mContext.getPackageName();
						}
						if (AppFinder.getInstance()
								.isSubApp(packageName, className)) {
							AppFinder.getInstance().getTruthApp(packageName, className);
						}
						ComponentName componentName = new ComponentName(packageName, className);
						  
						ActivityInfo act = null;
						try {
							// getActivityInfo throws when the component does not exist; act then
							// stays null and the substitute list is tried.
							act = pm.getActivityInfo(componentName, 0);
						} catch (Exception e) {}
						if(act == null) {
							// substitute has the form pkg@class|pkg|...; a part with no @ is a
							// package name alone, and its empty class matches any launcher
							// activity of that package.
							String substitute = a.getString("substitute");
							boolean found = false;
							if (!TextUtils.isEmpty(substitute)) {
								String[] pns = substitute.split("\\|");
								List<ComponentName> cnList = new ArrayList<ComponentName>();
								if (pns != null) {
									for (int i = 0; i < pns.length; i++) {
										String substitutePart = pns[i];
										int index = substitutePart.indexOf("@");
										String pn = substitutePart;
										String cn = "";
										if (index > 0) {
											pn = substitutePart.substring(0,
													index);
											cn = substitutePart.substring(
													index + 1,
													substitutePart.length());
										}
										ComponentName compName = new ComponentName(
												pn, cn);
										cnList.add(compName);
									}
								}
								final Intent resolveIntent = new Intent(
										Intent.ACTION_MAIN, null);
								resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
								if (apps != null) {
									// Launcher activities are scanned in the order the package
									// manager returns them, and the first one matching any
									// substitute part wins: its package and class replace the
									// favorite's, and AppManager records the substitution under
									// the original package name.
									for (ResolveInfo ri : apps) {
										boolean match = false;
										for (ComponentName cn : cnList) {
											if (ri.activityInfo.packageName
													.equals(cn.getPackageName())) {
												if (TextUtils.isEmpty(cn.getClassName())
														|| ri.activityInfo.name
																.equals(cn.getClassName())) {
													match = true;
													AppManager.getInstance().setSubstitute(packageName, cn);
													packageName = cn.getPackageName();
													className = ri.activityInfo.name;
													componentName = new ComponentName(packageName, className);
													break;
												}
											}
										}
										if (match) {
											found = true;
											break;
										}
									}
								}
							}
							// An unresolved favorite is skipped and its cell is remembered, so the
							// next favorite that does resolve can take that cell.
							if(!found) {
								lastCellX = cellX;
								lastCellY = cellY;
								lastScreenId = screenId;
								continue;
							}
						}
						
						int cX = cellX;
						int cY = cellY;
						long itemScreenId = screenId;
						// Example: favorite A at (1,0) on screen 2 does not resolve; B at (2,0) on
						// screen 2 is then placed at (1,0), and (2,0) becomes the remembered cell
						// for the next favorite, so every later favorite shifts back one cell.
						// When the remembered cell is on another screen, the item keeps its own
						// screen but takes the remembered x and y.
						if(lastCellX != -1 && lastCellY != -1 && lastScreenId != -1) {
							// take the free position and leave this one free instead
							cX = lastCellX;
							cY = lastCellY;
							itemScreenId = lastScreenId;
							lastCellX = cellX;
							lastCellY = cellY;
							lastScreenId = screenId;
							if(itemScreenId != lastScreenId) {
								itemScreenId = lastScreenId;
							}
						}
						
                        LauncherAppInfo appItemInfo = new LauncherAppInfo();
                        appItemInfo.setActivity(componentName);
                        appItemInfo.cellX = cX;
                        appItemInfo.cellY = cY;
                        appItemInfo.spanX = 1;
                        appItemInfo.spanY = 1;
                        appItemInfo.container = itemContainer;
                        appItemInfo.screenId = itemScreenId;
                        LauncherBiz.getInstance().addItemToScreen(appItemInfo);
					} else if(TAG_CONTACT.equals(name)) {
						String contactPhone = a.getString("contactPhone");
						String contactName = a.getString("contactname");
						
						LauncherContactInfo contactInfo = new LauncherContactInfo();
						contactInfo.setIntent(-1, contactPhone);
						contactInfo.contactName = contactName;
						contactInfo.cellX = cellX;
						contactInfo.cellY = cellY;
						contactInfo.spanX = 1;
						contactInfo.spanY = 1;
						contactInfo.container = itemContainer;
						contactInfo.screenId = screenId;
						LauncherBiz.getInstance().addItemToScreen(contactInfo);
					} else if(TAG_WEATHER_CLOCK.equals(name)) {
						// Gadget code 1, the same code updateWeatherInfo gives WeatherGadgetInfo.
						LauncherGadgetInfo gadgetInfo = GadgetFactory
								.getGadgetInfo(1);
						gadgetInfo.cellX = cellX;
						gadgetInfo.cellY = cellY;
						gadgetInfo.container = itemContainer;
						gadgetInfo.screenId = screenId;
						LauncherBiz.getInstance().addItemToScreen(gadgetInfo);
					} else if(TAG_FOLDER.equals(name)) {
						String title = a.getString("title");
						LauncherFolderInfo folderInfo = new LauncherFolderInfo();
						if (TextUtils.isEmpty(title)) {
							// A folder element without a title gets the default folder name
							// string.
							folderInfo.title = LauncherModel.this.mContext.getString(R.string.default_folder_name);
						} else {
							folderInfo.title = title;
						}
						folderInfo.cellX = cellX;
						folderInfo.cellY = cellY;
						folderInfo.spanX = 1;
						folderInfo.spanY = 1;
						folderInfo.container = itemContainer;
						folderInfo.screenId = screenId;
						LauncherBiz.getInstance().addItemToScreen(folderInfo);
					}
					a.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(reader);
			}
        }

		/**
		 * Copies an AttributeSet's name/value pairs into a map so values can be read by attribute
		 * name with a fallback; recycle does nothing.
		 */
		class FakedTypedArray {
			private AttributeSet mSet;
			private HashMap<String, String> mValues = new HashMap<String, String>();

			FakedTypedArray(Object set) {
				mSet = (AttributeSet) set;
				for (int i = 0; i < mSet.getAttributeCount(); i++) {
					String name = mSet.getAttributeName(i);
					mValues.put(name, mSet.getAttributeValue(i));
				}
			}
			
			String getString(String name) {
				return mValues.get(name);
			}

			/**
			 * A missing attribute or non-numeric text makes Integer.valueOf throw
			 * NumberFormatException, so defValue is returned; "7" returns 7.
			 */
			int getInt(String name, int defValue) {
				try {
					defValue = Integer.valueOf(getString(name));
				} catch (NumberFormatException e) {
				}
				return defValue;
			}

			/**
			 * Boolean.valueOf never throws and maps null or any text other than "true" (any case)
			 * to false, so a missing attribute gives false rather than defValue.
			 */
			boolean getBoolean(String name, boolean defValue) {
				try {
					String value = getString(name);
					defValue = Boolean.valueOf(value);
				} catch (Exception e) {
				}
				return defValue;
			}

			void recycle() {

			}
		}
		
		/**
		 * Rebuilds items from a JSON backup file on external storage, whose items array holds
		 * title, intent URI, container, screen, cell and span values and itemType. Screen 2
		 * becomes the default and screen 1 is ensured before any item is added. Contacts come back
		 * only if the contact id in their intent still exists, gadgets always become gadget code
		 * 1, apps take their intent's component and folders their title. A missing key ends the
		 * loop through JSONException, and the backup is deleted afterwards in that case too.
		 */
		private void loadFavoritesFromBackup(){
			String filePath=Environment.getExternalStorageDirectory().getPath().toString() + "/syvaria/launcher_backup_temp/launcher_item_backup_position.txt";
			String launcherBackup = FileUtil.readFile(filePath);
			LauncherConfig.getInstance().setDefaultScreen(2);
			LauncherBiz.getInstance().checkAndNewScreen(1);
			try {
				JSONObject jsonObject=new JSONObject(launcherBackup);
				JSONArray jsonArray=jsonObject.optJSONArray("items");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject obj = jsonArray.getJSONObject(i);
					String title=obj.getString("title");
					String strIntent=obj.getString("intent");
					Long container=obj.getLong("container");
					Long screen = obj.getLong("screen");
					int cellX=obj.getInt("cellX");
					int cellY=obj.getInt("cellY");
					int spanX=obj.getInt("spanX");
					int spanY=obj.getInt("spanY");
					int itemType=obj.getInt("itemType");
					if(itemType==11){
						Intent intent=null;
						try {
							intent=Intent.parseUri(strIntent, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// An intent that fails to parse skips just this item instead of ending the
						// restore.
						if (intent == null) {
							continue;
						}
						
						String contactPhone = intent.getStringExtra("com.syvaria.home.intent.extra.contact_phone");
						long contactId = intent.getLongExtra("com.syvaria.home.intent.extra.contacat_id", -1);	
						
						ContactInfo mContactInfo = ContactBiz.getInstance().findContactByContactId(contactId);
						if(mContactInfo!=null){
						    LauncherContactInfo contactInfo = new LauncherContactInfo();
		                    contactInfo.setIntent(contactId, contactPhone);
		                    contactInfo.contactName = title;
		                    contactInfo.cellX = cellX;
		                    contactInfo.cellY = cellY;
		                    contactInfo.spanX = spanX;
		                    contactInfo.spanY = spanY;
		                    contactInfo.container = container;
		                    contactInfo.screenId = screen;
		                    LauncherBiz.getInstance().addItemToScreen(contactInfo);
						}
					}else if(itemType==5){
					    LauncherGadgetInfo gadgetInfo = GadgetFactory.getGadgetInfo(1);
                        gadgetInfo.cellX = cellX;
                        gadgetInfo.cellY = cellY;
                        gadgetInfo.container = container;
                        gadgetInfo.screenId = screen;
                        LauncherBiz.getInstance().addItemToScreen(gadgetInfo);
					}else if(itemType==0){
					    Intent intent=null;
                        try {
                            intent=Intent.parseUri(strIntent, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (intent == null) {
                            continue;
                        }
                        ComponentName componentName=intent.getComponent();
                        LauncherAppInfo appItemInfo = new LauncherAppInfo();
                        appItemInfo.setActivity(componentName);
                        appItemInfo.cellX = cellX;
                        appItemInfo.cellY = cellY;
                        appItemInfo.spanX = spanX;
                        appItemInfo.spanY = spanY;
                        appItemInfo.container = container;
                        appItemInfo.screenId = screen;
                        LauncherBiz.getInstance().addItemToScreen(appItemInfo);
					}else if(itemType==2){
                        LauncherFolderInfo folderInfo = new LauncherFolderInfo();
                        folderInfo.title = title;
                        folderInfo.cellX = cellX;
                        folderInfo.cellY = cellY;
                        folderInfo.spanX = spanX;
                        folderInfo.spanY = spanY;
                        folderInfo.container = container;
                        folderInfo.screenId = screen;
                        LauncherBiz.getInstance().addItemToScreen(folderInfo);
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LauncherProvider.deleteLauncherItemBackup();
		}

		private void loadPresetApps() {
		}

        private void createMissScreen() {
        }
	} /* end: class LoaderTask */

	/**
	 * Orders items by the cell recorded for them in the backup, fetched once per item key and
	 * cached for this comparator's lifetime, including null results, so a missing backup entry is
	 * not looked up again. Items with a backup cell sort before those without (after them when
	 * desc), two with cells compare by screen, then row, then column, and two without compare
	 * equal. Example, ascending: cells (screen 2, y 0, x 3) and (screen 2, y 1, x 0) give -1, the
	 * row deciding.
	 */
	public static class BackupItemInfoComparator implements
			Comparator<ItemInfo> {
		HashMap<String, CellInfo> mBackfavorites = new HashMap<String, CellInfo>();
		boolean mDesc = false;

		public BackupItemInfoComparator(boolean desc) {
			this.mDesc = desc;
		}

		public int compare(ItemInfo object1, ItemInfo object2) {
			int desc = mDesc ? -1 : 1;
			int asc = mDesc ? 1 : -1;

			if (!mBackfavorites.containsKey(object1.getKey())) {
				CellInfo cellInfo = LauncherBiz.getInstance().getBackupByItemInfo(object1);
				mBackfavorites.put(object1.getKey(), cellInfo);
			}

			if (!mBackfavorites.containsKey(object2.getKey())) {
				CellInfo cellInfo = LauncherBiz.getInstance().getBackupByItemInfo(object2);
				mBackfavorites.put(object2.getKey(), cellInfo);
			}
			CellInfo cell1 = mBackfavorites.get(object1.getKey());
			CellInfo cell2 = mBackfavorites.get(object2.getKey());

			if (cell1 == null && cell2 == null) {
				return 0;
			}
			if (cell1 != null || cell2 == null) {
				if (cell1 == null || cell2 != null) {
					if (cell1.screenId > cell2.screenId) {
						return desc;
					}
					if (cell1.screenId < cell2.screenId) {
						return asc;
					}
					if (cell1.cellY > cell2.cellY) {
						return desc;
					}
					if (cell1.cellY < cell2.cellY) {
						return asc;
					}
					if (cell1.cellX > cell2.cellX) {
						return desc;
					}
					if (cell1.cellX < cell2.cellX) {
						return asc;
					}
					return 0;
				}
				return asc;
			}
			return desc;
		}
	}

	/**
	 * Starts the worker thread and registers two filters: the package actions only match with the
	 * package data scheme, while the external-application broadcasts carry no data URI and would
	 * not match a filter that names a scheme.
	 */
	public LauncherModel(Context context) {
		mContext = context;
		mMainHandler = new DeferredHandler();
		mWorkerThread = new HandlerThread("launcher-model-thread");
		mWorkerThread.start();
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
		// 监听app安装及卸载的Intent
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		context.registerReceiver(this, filter);

		/* 监听外接sd卡变化Intent */
		final IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		context.registerReceiver(this, filter2);
	}

	/**
	 * 在主线程执行run
	 */
	private void runOnMainThread(Runnable run) {
		mMainHandler.post(run);
	}

	private void runOnWorkThread(Runnable run) {
		mWorkerHandler.post(run);
	}

	/**
	 * delay is in milliseconds; handlePackageChanged waits 200.
	 */
	private void runOnWorkThread(Runnable run, int delay) {
		mWorkerHandler.postDelayed(run, delay);
	}

	/**
	 * Set the callbacks of the model
	 */
	public void initialize(Callbacks callbacks) {
		// Replaces the callbacks; a running loader task keeps comparing against the callbacks it
		// started with and stops binding once they differ.
		synchronized (mLocker) {
			mCallbacks = new WeakReference<Callbacks>(callbacks);
		}
	}
	
	private static final Object	sInstanceLocker	= new Object();
	private static LauncherModel sInstance = null;	
	/**
	 * Creates the single instance on the first call; later calls ignore their context, and
	 * getInstance returns null until this has run.
	 */
	public static void prepare(Context context) {
		synchronized (sInstanceLocker) {
			if (sInstance == null) {
				sInstance = new LauncherModel(context);
			}
		}
	}
	
	public static LauncherModel getInstance() {
		return sInstance;
	}

	/**
	 * Deletes one item on the worker thread: it leaves the lists, its stored record is deleted,
	 * then the UI is told according to type, and gadgets get no callback. Deleting a folder
	 * returns its apps from system packages or this package to the screen through addAppToScreen
	 * and drops the others from the lists. Deleting a shortcut adds its light-app URL back to the
	 * light-app config, the reverse of addShortcutToScreen.
	 */
	public void deleteItem(final ItemInfo itemInfo) {
		runOnWorkThread(new Runnable() {
			@Override
			public void run() {
				onRemoved(itemInfo);
				LauncherBiz.getInstance().deleteFavoriteById(itemInfo.id);
				if (itemInfo.itemType == 0) {
					final Callbacks oldCallbacks = mCallbacks.get();
					final String packageName = ((LauncherAppInfo) itemInfo)
							.getPackageName();
					final String className = ((LauncherAppInfo) itemInfo)
							.getClassName();
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (oldCallbacks != null) {
								oldCallbacks.unbindAppsRemoved(packageName, className);
							}
						}
					});
				} else if (itemInfo.itemType == 11) {
					final Callbacks oldCallbacks = mCallbacks.get();
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (oldCallbacks != null) {
								oldCallbacks.unbindContactsRemoved(Arrays
										.asList((LauncherContactInfo) itemInfo));
							}
						}
					});
				} else if (itemInfo.itemType == 2) {
					List<LauncherAppInfo> appInfos = LauncherBiz.getInstance().getAllAppInfosByContainer(String
							.valueOf(itemInfo.id));
					for (LauncherAppInfo app : appInfos) {
						if (isSystemPackage(app.getPackageName())) {
							LauncherModel.getInstance().addAppToScreen(app);
						} else {
							onRemoved(app);
						}
					}
					final Callbacks oldCallbacks = mCallbacks.get();
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (oldCallbacks != null) {
								oldCallbacks
										.unbindFolderRemoved((LauncherFolderInfo) itemInfo);
							}
						}
					});
				} else if (itemInfo.itemType == 1) {
					LauncherShortcutInfo shortcutInfo = ((LauncherShortcutInfo) itemInfo);
					String appUrl = LightAppManager.getInstance().extractAppUrlFromIntent(shortcutInfo.intent);
					if(!TextUtils.isEmpty(appUrl)) {
						LightAppManager.getInstance().addLamFromConfig(appUrl);
					}
					final Callbacks oldCallbacks = mCallbacks.get();
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (oldCallbacks != null) {
								oldCallbacks
										.unbindShortcutRemoved((LauncherShortcutInfo) itemInfo);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * True for this package and for packages flagged FLAG_SYSTEM; a package the manager cannot
	 * find, or any other exception, gives false.
	 */
	private boolean isSystemPackage(String packageName) {
		try {
			if (!mContext.getPackageName().equals(packageName)) {
				PackageManager pm = mContext.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Does nothing until initialize has supplied live callbacks. Otherwise it stops the current
	 * task, creates a new one that also counts as launching if the stopped one did, stores it in
	 * mLoaderTask, and posts it to the worker thread unless a positive synchronousBindPage is
	 * given and both loaded flags are already true.
	 */
	public void startLoader(boolean isLaunching, int synchronousBindPage) {
		logger.warn("startLoader mCallbacks=" + mCallbacks);
		synchronized (mLocker) {
			// Don't bother to start the thread if we know it's not going to do
			// anything
			if (mCallbacks != null && mCallbacks.get() != null) {
				// If there is already one running, tell it to stop.
				isLaunching = isLaunching || stopLoaderLocked();
				mLoaderTask = new LoaderTask(mContext, isLaunching);
				if (synchronousBindPage <= 0 || !mAllAppsLoaded
						|| !mWorkspaceLoaded) {
					mWorkerThread.setPriority(Thread.NORM_PRIORITY);
					runOnWorkThread(mLoaderTask);
				}
			}
		}
	}

	public void stopLoader() {
		synchronized (mLocker) {
			if (mLoaderTask != null) {
				mLoaderTask.stopLocked();
			}
		}
	}
	
	/**
	 * Caller holds mLocker. Returns whether the stopped task had been started for a launch, and
	 * false when there was no task.
	 */
	private boolean stopLoaderLocked() {
		boolean isLaunching = false;
		LoaderTask oldTask = mLoaderTask;
		if (oldTask != null) {
			if (oldTask.isLaunching()) {
				isLaunching = true;
			}
			oldTask.stopLocked();
		}
		return isLaunching;
	}

	private void onAdded(List<ItemInfo> itemList) {
		if (itemList != null) {
			for (ItemInfo itemInfo : itemList) {
				onAdded(itemInfo);
			}
		}
	}

	/**
	 * Adds the item to the list for its class under mLocker unless an equal one is present: apps
	 * compare package and class name and also get a ComponentName in mLoadedApps, contacts compare
	 * contactId, folders and shortcuts compare id. Gadgets and other classes are ignored.
	 */
	private void onAdded(ItemInfo itemInfo) {
		if (itemInfo == null) {
			return;
		}
		synchronized (mLocker) {
			if (itemInfo instanceof LauncherAppInfo) {
				boolean isExist = false;
				final LauncherAppInfo item = ((LauncherAppInfo) itemInfo);
				for (LauncherAppInfo appInfo : mAppItems) {
					if (appInfo.getClassName().equals(item.getClassName())
							&& appInfo.getPackageName().equals(
									item.getPackageName())) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					mLoadedApps.add(new ComponentName(item.getPackageName(), item
							.getClassName()));
					mAppItems.add(item);
				}
			} else if (itemInfo instanceof LauncherContactInfo) {
				boolean isExist = false;
				final LauncherContactInfo item = ((LauncherContactInfo) itemInfo);
				for (LauncherContactInfo contactInfo : mContactItems) {
					if (contactInfo.contactId == item.contactId) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					logger.debug("onAdded=" + item);
					mContactItems.add(item);
				}
			} else if (itemInfo instanceof LauncherFolderInfo) {
				boolean isExist = false;
				final LauncherFolderInfo item = ((LauncherFolderInfo) itemInfo);
				for (LauncherFolderInfo folderInfo : mFolderItems) {
					if (folderInfo.id == item.id) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					mFolderItems.add(item);
				}
			} else if (itemInfo instanceof LauncherShortcutInfo) {
				boolean isExist = false;
				final LauncherShortcutInfo item = ((LauncherShortcutInfo) itemInfo);
				for (LauncherShortcutInfo shortCut : mShortcutItems) {
					if (item.id == shortCut.id){
						isExist = true;
						break;
					}
				}
				if(!isExist){
					mShortcutItems.add(item);
				}
			}
		}
	}
	
	private void onRemoved(List<ItemInfo> itemList) {
		if (itemList != null) {
			for (ItemInfo itemInfo : itemList) {
				onRemoved(itemInfo);
			}
		}
	}

	/**
	 * Removes the first list entry matching the same keys onAdded uses, and for apps also the
	 * ComponentName in mLoadedApps; nothing happens for gadgets or when no entry matches.
	 */
	private void onRemoved(ItemInfo itemInfo) {
		if (itemInfo == null) {
			return;
		}
		synchronized (mLocker) {
			if (itemInfo instanceof LauncherAppInfo) {
				final LauncherAppInfo item = ((LauncherAppInfo) itemInfo);
				for (Iterator<LauncherAppInfo> iter = mAppItems.iterator(); iter
						.hasNext();) {
					LauncherAppInfo appInfo = iter.next();
					if (appInfo.getClassName().equals(item.getClassName())
							&& appInfo.getPackageName().equals(
									item.getPackageName())) {
						iter.remove();
						ComponentName component = new ComponentName(item
								.getPackageName(), item.getClassName());
						mLoadedApps.remove(component);
						break;
					}					
				}				
			} else if (itemInfo instanceof LauncherContactInfo) {
				final LauncherContactInfo item = ((LauncherContactInfo) itemInfo);
				for (Iterator<LauncherContactInfo> iter = mContactItems
						.iterator(); iter.hasNext();) {
					LauncherContactInfo contactInfo = iter.next();
					if (contactInfo.contactId == item.contactId) {
						iter.remove();
						break;
					}
				}
			} else if (itemInfo instanceof LauncherFolderInfo) {
				final LauncherFolderInfo item = ((LauncherFolderInfo) itemInfo);
				for (Iterator<LauncherFolderInfo> iter = mFolderItems
						.iterator(); iter.hasNext();) {
					LauncherFolderInfo appInfo = iter.next();
					if (appInfo.id == item.id) {
						iter.remove();
						break;
					}
				}
			} else if (itemInfo instanceof LauncherShortcutInfo) {
				final LauncherShortcutInfo item = ((LauncherShortcutInfo) itemInfo);
				for (Iterator<LauncherShortcutInfo> iter = mShortcutItems
						.iterator(); iter.hasNext();) {
					LauncherShortcutInfo shortcut = iter.next();
					if (shortcut.id == item.id) {
						iter.remove();
						break;
					}
				}
			}
		}
	}

	private void onUpdated(List<ItemInfo> itemList) {
		if(itemList!=null){
			for (ItemInfo itemInfo : itemList) {
				onUpdated(itemInfo);
			}
		}
	}

	/**
	 * Replaces the list entry by removing the one with the same key and adding this object, which
	 * ends up at the end of its list. synchronized is reentrant, so the nested mLocker blocks in
	 * onRemoved and onAdded do not block.
	 */
	private void onUpdated(ItemInfo itemInfo) {
		if(itemInfo!=null){
			synchronized (mLocker) {
				onRemoved(itemInfo);
				onAdded(itemInfo);
			}
		}
	}

	/**
	 * Binds the contacts padded with empty placeholders up to a full grid. Placeholders take cell
	 * indices from the contact count upward, index i going to column i % cellCountX and row i /
	 * cellCountX; with 3 columns and 4 contacts, the first placeholder is index 4 at (1,1).
	 */
	public void reloadContactScreen() {
		if (mCallbacks != null && mCallbacks.get() != null) {			
			final Callbacks oldCallbacks = mCallbacks.get();
			final ArrayList<LauncherContactInfo> contactItemClone = new ArrayList<LauncherContactInfo>(
					mContactItems);
			// 载入联系人的回调
			int maxChildCount = ResConfig.getCellCountX()
					* ResConfig.getCellCountY();

			for (int i = contactItemClone.size(); i < maxChildCount; i++) {
				int cellX = i % ResConfig.getCellCountX();
				int cellY = i / ResConfig.getCellCountX();
				LauncherContactInfo emptyContact = createEmptyContact(cellX,
						cellY);
				contactItemClone.add(emptyContact);
			}

			runOnMainThread(new Runnable() {
				public void run() {
					if (oldCallbacks != null) {
						oldCallbacks.bindContactItem(contactItemClone);
					}
				}
			});
		}
	}

	/**
	 * LauncherBiz deletes screens without items and returns their ids; with notify true the UI
	 * receives that list through unbindScreenRemoved, posted to the main thread even when the list
	 * is empty.
	 */
	public List<Long> deleteEmptyScreens(boolean notify) {
		final List<Long> emptyScreens = LauncherBiz.getInstance().deleteEmptyScreens();
		if(notify) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (mCallbacks != null) {
						Callbacks callbacks = mCallbacks.get();
						if (callbacks != null) {
							callbacks.unbindScreenRemoved(emptyScreens);
						}
					}
				}
			});
		}
		return emptyScreens;		
	}

	/**
	 * On the worker thread, flows items forward to close gaps across screens and deletes screens
	 * left empty, telling the UI about both.
	 */
	public void reloadWorkspace() {
		runOnWorkThread(new Runnable() {
			@Override
			public void run() {
				checkItemPosition(true);
				deleteEmptyScreens(true);
			}
		});
	}

	/**
	 * Placeholder for an unused cell on the contact screen; no phone number or contact id is set
	 * on it here.
	 */
	private LauncherContactInfo createEmptyContact(int cellX, int cellY) {
		LauncherContactInfo emptyContact = new LauncherContactInfo();
		emptyContact.cellY = cellY;
		emptyContact.cellX = cellX;
		emptyContact.screenId = CONTACT_SCREENID;
		emptyContact.spanX = 1;
		emptyContact.spanY = 1;
		return emptyContact;
	}

	/**
	 * Returns null for apps AppManager filters out. Otherwise it fills in the activity label when
	 * the package manager can load it, leaving the title unchanged on failure, and lets
	 * LauncherBiz place the item on the ResConfig grid size, returning the placed item and the
	 * items it moved.
	 */
	private Pair<ItemInfo, List<ItemInfo>> addAppInfoToScreen(PackageManager packageMgr,
			LauncherAppInfo appInfo) {
		if (!AppManager.getInstance().isFilterAppByPn(
				appInfo.getPackageName(), appInfo.getClassName())) {
			try {
				ComponentName cn = new ComponentName(
						appInfo.getPackageName(),
						appInfo.getClassName());
				ActivityInfo actInfo = packageMgr
						.getActivityInfo(cn, 0);
				appInfo.title = actInfo
						.loadLabel(packageMgr);
			} catch (Exception e) {
			}
			return LauncherBiz.getInstance().checkAndInsertUninitItem(
					ResConfig.getCellCountX(),
					ResConfig.getCellCountY(), appInfo);
		}
		return null;
	}
	
	/**
	 * Returns whatever LauncherBiz gives back for the package's deleted app records;
	 * handlePackageChanged uses that list both to drop items and to decide whether to add the
	 * package again.
	 */
	private List<LauncherAppInfo> removeAppInfoFromScreen(String packageName) {
		return LauncherBiz.getInstance().deleteAppFromScreen(
				packageName);
	}
	
	private List<LauncherShortcutInfo> removeShortcutFromScreen(String packageName) {
		return LauncherBiz.getInstance().deleteShortcutFromScreen(
				packageName);
	}

	public long insertNewScreen() {
		return LauncherBiz.getInstance().addNewScreen();
	}

	/**
	 * Package actions go to handlePackageChanged and external-application actions to
	 * handleExternalApplication; each returns false for intents it does not take.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (handlePackageChanged(context, intent)) {
			return;
		}
		if (handleExternalApplication(context, intent)) {
			return;
		}
	}
	
	/**
	 * Takes the four package actions with a package URI for any package other than this one, then
	 * does the work 200 ms later on the worker thread. Added: the package's old records are
	 * deleted and its launcher activities added again as addPackageToScreen decides. Removed, when
	 * not part of a replace: its app and shortcut records are deleted. Changed: records
	 * LauncherBiz reports as missed are deleted and missed activities are added, while Replaced
	 * changes nothing. Every handled case then sends unbindAppsRemoved for the package before
	 * announcing removals, moves and additions.
	 */
	private boolean handlePackageChanged(final Context context, Intent intent) {
		logger.warn("handlePackageChanged " + intent.getAction() + " "
				+ intent.getData() + " " + intent);
		final String action = intent.getAction();
		boolean isHandleChanged = Intent.ACTION_PACKAGE_ADDED.equals(action)
				|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
				|| Intent.ACTION_PACKAGE_CHANGED.equals(action)
				|| Intent.ACTION_PACKAGE_REPLACED.equals(action);
		if (!isHandleChanged || intent.getData() == null) {
			return false;
		}
		final String packageName = intent.getData().getSchemeSpecificPart();
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
				false);
		if (TextUtils.isEmpty(packageName)
				|| context.getPackageName().equals(packageName)) {
			return false;
		}
		runOnWorkThread(new Runnable() {
			@Override
			public void run() {
				logger.debug("package(" + packageName + ") action=" + action + " replacing=" + replacing);				
				if (mCallbacks == null) {
					return;
				}
				final Callbacks oldCallbacks = mCallbacks == null ? null : mCallbacks
						.get();

				final List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
				final List<ItemInfo> addedList = new ArrayList<ItemInfo>();
				final List<ItemInfo> removedList = new ArrayList<ItemInfo>();

				boolean isHandle = false;
				boolean canUpdateItemInfo = false;
				// Positions are reflowed after removal only for a plain uninstall; replacing,
				// added and changed all leave this false.
				boolean canSortItemInfo = !replacing ? true
						: false;
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					isHandle = true;
					canUpdateItemInfo = true;
					canSortItemInfo = false;
					// delete missed records.
					List<LauncherAppInfo> removedAppList = removeAppInfoFromScreen(packageName);
					// add package to screen.
					Pair<List<LauncherAppInfo>, List<ItemInfo>> pair = addPackageToScreen(
							context, packageName, false, removedAppList,
							replacing);
					// Example: a fresh install (not replacing, no old records) adds every launcher
					// activity; an update that had icons on screen deletes them and adds them
					// back; an update with no icons on screen adds nothing.
					if (pair != null) {
						if (pair.first != null) {
							addedList.addAll(pair.first);
						}
						updatedList.addAll(pair.second);
					}
					// remove favorites from launcher screen.
					if (removedAppList != null) {
						removedList.addAll(removedAppList);
					}
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					if (!replacing) {
						isHandle = true;
						canUpdateItemInfo = true;
						List<LauncherAppInfo> removedAppList = removeAppInfoFromScreen(packageName);
						List<LauncherShortcutInfo> shortcutList = removeShortcutFromScreen(packageName);
						if(removedAppList != null) {
							removedList.addAll(removedAppList); 
						}
						if(shortcutList != null) { 
							removedList.addAll(shortcutList);
						}
					}
				} else if (Intent.ACTION_PACKAGE_CHANGED
						.equals(action)) {
					if (!mContext.getPackageName().equals(packageName)) { 
						isHandle = true;
						canUpdateItemInfo = true;
						canSortItemInfo = false;	  
						final List<LauncherAppInfo> appInfos = LauncherBiz.getInstance().getAppInfosByPackageName(
									packageName);
						if (appInfos != null) {
							for (final LauncherAppInfo appInfo : appInfos) {
								boolean isMissed = LauncherBiz.getInstance()
										.deleteMissedFavorite(appInfo);
								if (isMissed) {
									removedList.add(appInfo);
								}
							}
							Pair<List<LauncherAppInfo>, List<ItemInfo>> pair = addPackageToScreen(
									context, packageName, true, null, replacing);
							if (pair != null && !pair.first.isEmpty()) {
								addedList.addAll(pair.first);
								updatedList.addAll(pair.second);
							}
						}
					} 
				}

				if (isHandle) {
					if (canUpdateItemInfo) {
						final Callbacks callbacks = oldCallbacks;
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								if (callbacks != null) {
									callbacks.unbindAppsRemoved(packageName);
								}
							}
						});

						if (removedList != null && removedList.size() > 0) {
							List<ItemInfo> removedItems = new ArrayList<ItemInfo>(removedList);
							onRemovedItems(removedItems, canSortItemInfo);
						}
						logger.debug("onReceive removedList="
									+ (removedList == null ? "null"
											: removedList.size()));
					}
					if (updatedList != null && !updatedList.isEmpty()) {
								onUpdatePositionItems(updatedList);
								logger.debug("onReceive updatedList=" + updatedList.size());
					}
					if (addedList != null && addedList.size() > 0) {
						List<ItemInfo> addedItems = new ArrayList<ItemInfo>(addedList);
						onAddedItems(addedItems);
						logger.debug("onReceive addList=" + addedList.size());
					}
				}
			}
		}, 200);
		return true;
	}
	
	/**
	 * Takes the external-application broadcasts and consumes them even when the package list is
	 * empty or absent. Only the available broadcast changes anything: each listed package's missed
	 * launcher activities are added, one package's failure not stopping the others, and displaced
	 * items are saved and announced. The added apps are looked up again through LauncherBiz by
	 * intent string, skipping any it cannot find, before bindItemAdded is sent.
	 */
	private boolean handleExternalApplication(final Context context, Intent intent) {
		logger.debug("handleExternalApplication " + intent.getAction() + " "
				+ intent.getData() + " " + intent);
		final String action = intent.getAction();
		boolean isHandleChanged = Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE
				.equals(action)
				|| Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE
						.equals(action);
		if (!isHandleChanged) {
			return false;
		}
		final String[] packages = intent
				.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
		if (packages == null || packages.length <= 0) {
			return true;
		}
		for (int i = 0; i < packages.length; i++) {
			logger.debug("handleExternalApplication packages=" + packages[i]);
		}
		runOnWorkThread(new Runnable() {

			@Override
			public void run() {
				final Callbacks oldCallbacks = mCallbacks == null ? null
						: mCallbacks.get();

				final List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
				final List<LauncherAppInfo> addedList = new ArrayList<LauncherAppInfo>();
				final List<LauncherAppInfo> removedList = new ArrayList<LauncherAppInfo>();

				boolean canUpdateItemInfo = false;
				if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE
						.equals(action)) {
					// add package to screen.
					for (String packageName : packages) {
						try {
							logger.debug("addPackageScreen package="
									+ packageName);
							Pair<List<LauncherAppInfo>, List<ItemInfo>> pair = addPackageToScreen(
									context, packageName, true, null, false);
							if (pair != null) {
								addedList.addAll(pair.first);
								updatedList.addAll(pair.second);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (canUpdateItemInfo) {
					for (String packageName : packages) {
						final Callbacks callbacks = oldCallbacks;
						final String packageName2 = packageName;
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								if (callbacks != null) {
									callbacks.unbindAppsRemoved(packageName2);
								}
							}
						});
					}
					if (removedList != null && removedList.size() > 0) {
						List<ItemInfo> removedItems = new ArrayList<ItemInfo>(removedList);
						onRemovedItems(removedItems, true);
					}
					logger.debug("handleExternalApplication onReceive addList="
									+ (removedList == null ? "null"
											: removedList.size()));
				}
				if (updatedList != null && !updatedList.isEmpty()) {
					for (ItemInfo item : updatedList) {
						logger.debug("handleExternalApplication update item=" + item.strIntent + " screenId="
								+ item.screenId + " x=" + item.cellX + " y=" + item.cellY);
					}
					onUpdatePositionItems(updatedList);
					logger.debug("handleExternalApplication onReceive updatedList=" + updatedList.size());
				}
				if (addedList != null && !addedList.isEmpty()) {
					List<LauncherAppInfo> appList = new ArrayList<LauncherAppInfo>();
					for (LauncherAppInfo app : addedList) {
						LauncherAppInfo appInfo = LauncherBiz.getInstance()
								.getAppInfoByIntent(app.strIntent);
						if (appInfo != null) {
							appList.add(appInfo);
						}
					}
					for (ItemInfo item : appList) {
						logger.debug("handleExternalApplication add item=" + item.strIntent + " screenId="
								+ item.screenId + " x=" + item.cellX + " y=" + item.cellY);
					}
					List<ItemInfo> addedItems = new ArrayList<ItemInfo>(appList);
					onAddedItems(addedItems);
					logger.debug("handleExternalApplication onReceive addList=" + appList.size());
				}
			}
		});
		return true;
	}
	
	/**
	 * Posts reStartLauncher to the callbacks captured now; nothing is posted before initialize has
	 * run.
	 */
	public void onRestartLauncher() {
		if (mCallbacks != null) {
			final Callbacks oldCallbacks = mCallbacks.get();
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (oldCallbacks != null) {
						oldCallbacks.reStartLauncher();
					}
				}
			});
		}
	}

	/**
	 * Drops the items from the lists. When asked to reflow, it also deletes empty screens, closes
	 * the gap each removed item left on its screen, saves and announces the shifted items, then
	 * reflows across all screens and deletes any screen that emptied as a result.
	 */
	private void onRemovedItems(List<ItemInfo> removedList, boolean needUpdatePosition){
		// 从model中移除掉Model
		onRemoved(removedList);
		// 更新契约的游离位置
		if (needUpdatePosition && removedList != null && !removedList.isEmpty()) {
			deleteEmptyScreens(true);
			List<ItemInfo> removedItemList = new ArrayList<ItemInfo>(removedList);
			List<ItemInfo> resortList = updateAppItemPosition(removedItemList);
			onUpdatePositionItems(resortList);
			// 更新契约的游离位置
			checkItemPosition(true);
			deleteEmptyScreens(true);
		}
	}
	
	/**
	 * Adds to the lists and posts bindItemAdded with the same list object, so a caller that
	 * changes the list afterwards changes what the UI receives.
	 */
	private void onAddedItems(final List<ItemInfo> addedList){
		// 回调更新UI
		onAdded(addedList);
		if(mCallbacks != null) {
			final Callbacks oldCallbacks=mCallbacks.get();
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (oldCallbacks != null) {
						oldCallbacks.bindItemAdded(addedList);
					} 
				}
			});
		}	
	}
	
	private void onUpdatedItems(final List<ItemInfo> updatedList){
		// 回调更新UI
		onUpdated(updatedList);
		if(mCallbacks != null) {
			final Callbacks oldCallbacks=mCallbacks.get();
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (oldCallbacks != null) {
						oldCallbacks.updateItemInfo(updatedList);
					}
				}
			});
		}	
	}

	/**
	 * Updates the lists, saves the positions and posts updateItemPosition, in that order; a null
	 * or empty list does nothing.
	 */
	private void onUpdatePositionItems(final List<ItemInfo> resortList) {
		if (resortList != null && !resortList.isEmpty()) {
			// 回调改变UI上Item位置
			onUpdated(resortList);
			LauncherBiz.getInstance().updateItemPosition(resortList);
			if (mCallbacks != null) {
				final Callbacks oldCallbacks = mCallbacks.get();
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (oldCallbacks != null) {
							oldCallbacks.updateItemPosition(resortList);
						}
					}
				});
			}
		}
	}

	/**
	 * Builds one top-level 1x1 item per launcher activity of the package that AppManager does not
	 * filter, keeps those chosen below, places them in backup-position order and returns the
	 * placed items with the items moved to make room. With extra true only activities LauncherBiz
	 * reports as missed are considered. An item is chosen when replace is false and appInfos is
	 * empty, or when appInfos holds any record of the same package; a package with no launcher
	 * activity gives two empty lists.
	 */
	private Pair<List<LauncherAppInfo>, List<ItemInfo>> addPackageToScreen(Context context,
			String packageName, boolean extra, List<LauncherAppInfo> appInfos,
			 boolean replace) {

		List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
		List<LauncherAppInfo> addedList = new ArrayList<LauncherAppInfo>();
		PackageManager packageMgr = context.getPackageManager();
		List<ResolveInfo> matches = findActivitiesForPackage(
				context, packageName);
		if(matches == null || matches.size() <=0 ){
			return new Pair<List<LauncherAppInfo>, List<ItemInfo>>(addedList, updatedList);
		}
		
		List<LauncherAppInfo> appLists = new ArrayList<LauncherAppInfo>();
		for (ResolveInfo info : matches) {
			ComponentName cn = new ComponentName(packageName,
					info.activityInfo.name);				
			if (AppManager.getInstance() != null) {
				if(AppManager.getInstance().isFilterAppByPn(cn.getPackageName(), cn.getClassName()))
					continue;
			}
			LauncherAppInfo appInfo = new LauncherAppInfo();
			appInfo.setActivity(cn);
			appInfo.container = -100L;
			appInfo.spanX = 1;
			appInfo.spanY = 1;

			if (extra && !LauncherBiz.getInstance().isMissedFavorites(appInfo)) {
				continue;
			}

			boolean isNeedAdd = !replace && (appInfos == null || appInfos.isEmpty());
			if (appInfos != null && !appInfos.isEmpty()) {
				for (LauncherAppInfo app : appInfos) {
					if (app.getPackageName().equals(
							appInfo.getPackageName())) {
						isNeedAdd = true;
						break;
					}
				}
			}

			if (isNeedAdd) {
				appLists.add(appInfo);
			}
		}
		Collections.sort(appLists,new BackupItemInfoComparator(false));
		for(int i = 0;i<appLists.size();i++){
			LauncherAppInfo app = appLists.get(i);
			Pair<ItemInfo, List<ItemInfo>> pair = addAppInfoToScreen(packageMgr,
					app);
			if (pair != null) {			
				LauncherAppInfo appInfo = (LauncherAppInfo) pair.first;
				if (appInfo != null) {
					addedList.add(appInfo);
					List<ItemInfo> tmpUpdatedList = pair.second;
					if (tmpUpdatedList != null && !tmpUpdatedList.isEmpty()) {
						updatedList.addAll(tmpUpdatedList);
					}
				}
			}
		}
		return new Pair<List<LauncherAppInfo>, List<ItemInfo>>(addedList,
				updatedList);
	}

	/**
	 * Reflows the screen of each removed item without it and returns the moved items of all those
	 * screens together; a screen that no longer fits makes calcItemPosition return null and adds
	 * nothing.
	 */
	private List<ItemInfo> updateAppItemPosition(List<ItemInfo> removedItems) {
		synchronized (mLocker) {

			Collections.sort(removedItems, new ItemInfo.ItemInfoComparator(true));
			Collections.sort(mAppItems, new ItemInfo.ItemInfoComparator(false));

			List<ItemInfo> updatedList = new ArrayList<ItemInfo>();

			for (ItemInfo itemInfo : removedItems) {
				List<ItemInfo> appList = updateAppItemPosition(itemInfo);
				if (appList != null && appList.size() > 0) {
					updatedList.addAll(appList);
				}
			}
			return updatedList;
		}
	}

	/**
	 * Collects the apps, contacts, gadgets and folders on the screen, shortcuts not included,
	 * sorted with ItemInfoComparator(false).
	 */
	private List<ItemInfo> getItemInfoByScreenId(long screenId) {
		List<ItemInfo> screenItemList = new ArrayList<ItemInfo>();
		// 过滤得到screeId相同的Item并摞在一起
		if (mAppItems != null && !mAppItems.isEmpty()) {
			for (LauncherAppInfo appInfo : mAppItems) {
				if (appInfo.screenId == screenId) {
					screenItemList.add(appInfo);
				}
			}
		}

		if (mContactItems != null && !mContactItems.isEmpty()) {
			for (ItemInfo itemInfo : mContactItems) {
				if (itemInfo.screenId == screenId) {
					screenItemList.add(itemInfo);
				}
			}
		}

		if (mGadgetItems != null && !mGadgetItems.isEmpty()) {
			for (ItemInfo itemInfo : mGadgetItems) {
				if (itemInfo.screenId == screenId) {
					screenItemList.add(itemInfo);
				}
			}
		}

		if (mFolderItems != null && !mFolderItems.isEmpty()) {
			for (ItemInfo itemInfo : mFolderItems) {
				if (itemInfo.screenId == screenId) {
					screenItemList.add(itemInfo);
				}
			}
		}
		Collections.sort(screenItemList, new ItemInfo.ItemInfoComparator(false));
		return screenItemList;
	}

	/**
	 * Takes the first item of the screen after the removed item's and moves it in memory to cell
	 * (0,0) of the removed item's screen; the number of screens found in screenMap decides whether
	 * a next screen is looked at. Returns null when there is no such item.
	 */
	private ItemInfo getNextItemInfo(ItemInfo removedItem) {
		List<ItemInfo> itemInfoList = new ArrayList<ItemInfo>();
		// 收集所有Item
		if (mAppItems != null && !mAppItems.isEmpty()) {
			itemInfoList.addAll(mAppItems);
		}

		if (mContactItems != null && !mContactItems.isEmpty()) {
			itemInfoList.addAll(mContactItems);
		}

		if (mGadgetItems != null && !mGadgetItems.isEmpty()) {
			itemInfoList.addAll(mGadgetItems);
		}

		if (mFolderItems != null && !mFolderItems.isEmpty()) {
			itemInfoList.addAll(mFolderItems);
		}

		Collections.sort(itemInfoList, new ItemInfo.ItemInfoComparator(false));

		Map<Long, List<ItemInfo>> screenMap = new HashMap<Long, List<ItemInfo>>();
		for (ItemInfo appInfo : itemInfoList) {
			if (appInfo != null) {
				List<ItemInfo> appList = screenMap.get(appInfo.screenId);
				if (appList == null) {
					appList = new ArrayList<ItemInfo>();
					screenMap.put(appInfo.screenId, appList);
				}
				appList.add(appInfo);
			}
		}

		ItemInfo returnItem = null;
		if (removedItem.screenId != screenMap.size() - 1) {
			List<ItemInfo> nextScreenItemList = getItemInfoByScreenId(removedItem.screenId + 1);
			if (nextScreenItemList != null && !nextScreenItemList.isEmpty()) {
				returnItem = nextScreenItemList.get(0);
				if (returnItem != null) {
					returnItem.screenId = removedItem.screenId;
					returnItem.cellX = 0;
					returnItem.cellY = 0;
				}
			}
		}
		return returnItem;
	}

	// 更新被删除的Item所在屏的后继Item的位置
	private List<ItemInfo> updateAppItemPosition(ItemInfo removedItem) {
		// The removed item is excluded by key, in case it is still in the lists, and the rest is
		// reflowed from cell (0,0); the result holds only items whose cell changed, or null when
		// they no longer fit.
		synchronized (mLocker) {
			List<ItemInfo> screenItemList = getItemInfoByScreenId(removedItem.screenId);
			List<ItemInfo> removeSelfItemList = new ArrayList<ItemInfo>();
			for (ItemInfo item : screenItemList) {
				if (!item.getKey().equals(removedItem.getKey())) {
					removeSelfItemList.add(item);
				}
			}
			// 根据itemInfo的位置序列化
			Collections.sort(removeSelfItemList, new ItemInfo.ItemInfoComparator(false));
			return calcItemPosition(removeSelfItemList);
		}
	}

	/**
	 * Compacts the whole workspace. Items from every list are grouped by screen and screens taken
	 * in ascending id; for each screen other than the contact screen, items the previous screen
	 * pulled forward are dropped, the free cells are counted, and that many items are pulled from
	 * the following screens. Each screen is then reflowed with calcItemPosition, and all changed
	 * items are saved and, when notify is true, sent to updateItemPosition.
	 */
	private void checkItemPosition(final boolean notify) {
		synchronized (mLocker) {
			List<ItemInfo> itemInfoList = new ArrayList<ItemInfo>();
			// 收集所有Item，再按screenId分组
			if (mAppItems != null && !mAppItems.isEmpty()) {
				itemInfoList.addAll(mAppItems);
			}

			if (mContactItems != null && !mContactItems.isEmpty()) {
				itemInfoList.addAll(mContactItems);
			}

			if (mGadgetItems != null && !mGadgetItems.isEmpty()) {
				itemInfoList.addAll(mGadgetItems);
			}

			if (mFolderItems != null && !mFolderItems.isEmpty()) {
				itemInfoList.addAll(mFolderItems);
			}
			
			if(mShortcutItems != null && !mShortcutItems.isEmpty()) {
				itemInfoList.addAll(mShortcutItems);
			}

			Collections.sort(itemInfoList, new ItemInfo.ItemInfoComparator(false));
			Map<Long, List<ItemInfo>> screenMap = new HashMap<Long, List<ItemInfo>>();
			for (ItemInfo appInfo : itemInfoList) {
				if (appInfo != null) {
					List<ItemInfo> appList = screenMap.get(appInfo.screenId);
					if (appList == null) {
						appList = new ArrayList<ItemInfo>();
						screenMap.put(appInfo.screenId, appList);
					}
					appList.add(appInfo);
				}
			}
			
            List<Map.Entry<Long, List<ItemInfo>>> sortMap = new ArrayList<Map.Entry<Long,List<ItemInfo>>>(screenMap.entrySet());
            Collections.sort(sortMap, new Comparator<Map.Entry<Long, List<ItemInfo>>>() {
                @Override
                public int compare(Map.Entry<Long, List<ItemInfo>> lhs,
                        Map.Entry<Long, List<ItemInfo>> rhs) {
                    return lhs.getKey().compareTo(rhs.getKey());
                }
            });
			List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
			List<ItemInfo> moveItemList = new ArrayList<ItemInfo>();
			// Cells per screen from ResConfig; the default screen holds one cell fewer unless the
			// layout is LAYOUT_4_1.
			int screenItemCount = ResConfig.getCellCountX() * ResConfig.getCellCountY();
			for(Map.Entry<Long, List<ItemInfo>> screen:sortMap){
				// A copy, so items pulled in here do not change the per-screen lists that
				// getNextScrenItemList reads.
				List<ItemInfo> curItemList = new ArrayList<ItemInfo>(screenMap.get(screen.getKey()));
				if(screen.getKey().longValue() != CONTACT_SCREENID) {
    				if (moveItemList != null && !moveItemList.isEmpty()) {
    					for (Iterator<ItemInfo> iterator = curItemList.iterator(); iterator.hasNext();) {
							ItemInfo item = iterator.next();
							for(ItemInfo itemInfo:moveItemList){
								if(itemInfo.id == item.id){
									iterator.remove();
									break;
								}
							}
						}
    				}
    	
    				// A screen whose items were all pulled forward is skipped rather than
    				// reflowed.
    				if(curItemList.isEmpty()) {
    					 continue;
    				} else {
    					// Example with 16 cells per screen: the default screen in a layout other
    					// than LAYOUT_4_1 holding 10 items has 16 - 1 - 10 = 5 cells to fill, and
    					// any other screen with 10 items has 6.
    					int curEmptyItemCount = 0;
    					if(screen.getKey().longValue() == LauncherConfig.getInstance().getDefaultScreen()) {
    						if(SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_1) {
    							if(curItemList.size() < screenItemCount) {
    								curEmptyItemCount = screenItemCount - curItemList.size();
    							}
    						} else {
    							if(curItemList.size() < screenItemCount - 1) {
    								curEmptyItemCount = screenItemCount - 1 - curItemList.size();
    							}
    						}
    					} else if(curItemList.size() < screenItemCount) {
    						curEmptyItemCount = screenItemCount - curItemList.size();
    					}
    					// Cleared for each screen, so the next screen drops only the items this
    					// screen is about to pull.
    					moveItemList.clear();
    					getNextScrenItemList(sortMap.indexOf(screen), curEmptyItemCount, screen, sortMap, curItemList, moveItemList);
    				}
				}
    
				List<ItemInfo> resortList = calcItemPosition(curItemList);
				logger.debug("updatedList screenId"+screen.getKey()+" resortList=" + (resortList == null ? 0 : resortList.size()));
				if (resortList != null && !resortList.isEmpty()) {
					updatedList.addAll(resortList);
				}
			}
			
			if(!updatedList.isEmpty()) {		
				LauncherBiz.getInstance().updateItemPosition(updatedList);
				if(notify) {
					final List<ItemInfo> itemList = updatedList;
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (mCallbacks != null) {
								Callbacks callbacks = mCallbacks.get();
								if (callbacks != null) {
									callbacks.updateItemPosition(itemList);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Fills curEmptyItemCount cells of the current screen from the screens after curIndex in turn,
	 * recursing one screen further while cells remain and screens exist. Pulled items go to both
	 * output lists and are moved in memory to the current screen at (0,0), for calcItemPosition to
	 * set their real cell. Example: 5 free cells, the next screen with 3 items and the one after
	 * with 7: all 3 are taken, then the first 2 of the 7.
	 */
	private void getNextScrenItemList(int curIndex, int curEmptyItemCount, Map.Entry<Long, List<ItemInfo>> screen, List<Map.Entry<Long, List<ItemInfo>>> sortMap, List<ItemInfo> outCurScreenItemList,List<ItemInfo> outMovedItemList) {
		if(curEmptyItemCount != 0
				&& (curIndex + 1) <= sortMap.size() - 1) {
			List<ItemInfo> nextScreenItemList = new ArrayList<ItemInfo>(
					sortMap.get(curIndex + 1).getValue());
			if(nextScreenItemList != null) {
				if (curEmptyItemCount >= nextScreenItemList.size()) {
					outMovedItemList.addAll(nextScreenItemList);
					outCurScreenItemList.addAll(nextScreenItemList);
					curEmptyItemCount -= nextScreenItemList.size();
				} else {
					outMovedItemList.addAll(nextScreenItemList.subList(0, curEmptyItemCount));
					outCurScreenItemList.addAll(nextScreenItemList.subList(0, curEmptyItemCount));
					curEmptyItemCount = 0;
				}

				for (ItemInfo item : outMovedItemList) {
					item.screenId = screen.getKey();
					item.cellX = 0;
					item.cellY = 0;
				}
			}
			
			getNextScrenItemList(curIndex + 1, curEmptyItemCount, screen, sortMap, outCurScreenItemList, outMovedItemList);
		}
	}
	
	/**
	 * Flows the items in list order into rows from (0,0): each goes right of the previous one or,
	 * once the previous one reached the row end, to the start of the row below by the previous
	 * item's height. Items whose cell changes are updated in memory and returned. If an item would
	 * end below the last row, the walk stops and null is returned, while the items before it keep
	 * their new cells.
	 */
	private List<ItemInfo> calcItemPosition(List<ItemInfo> screenItems) {
		int lastCellX = -1;
		int lastCellY = -1;

		int lastSpanX = -1;
		int lastSpanY = -1;
		
		int dstCellX = 0;
		int dstCellY = 0;
		
		int screenItemCount = ResConfig.getCellCountX() * ResConfig.getCellCountY();
		List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
		int i = 0;
		for (ItemInfo itemInfo : screenItems) {
			if(lastCellX == -1) {
				dstCellX = 0;
				dstCellY = 0;
			} else {
				// Example with 4 columns and widths 1, 1, 2, 1: cells (0,0), (1,0), (2,0), then 2
				// + 2 is not below 4, so the fourth item goes to (0,1).
				if(lastCellX + lastSpanX < ResConfig.getCellCountX()) {
					dstCellX = lastCellX + lastSpanX;
					dstCellY = lastCellY;
				} else {
					dstCellX = 0;
					dstCellY = lastCellY + lastSpanY;
				}
			}
			
			// An item too wide for what is left of the row wraps down by exactly one row, whatever
			// the previous item's height.
			if(dstCellX + itemInfo.spanX > ResConfig.getCellCountX()){
				dstCellX = 0;
				dstCellY ++;
			}
			// 矫正布局
			if (dstCellY + itemInfo.spanY > ResConfig.getCellCountY()) {
				logger.debug("wow! the cellX(" + dstCellY
						+ ") greater than max cellCountY("
						+ ResConfig.getCellCountY() + ")");
				updatedList = null;
				break;
			}

			if (itemInfo.cellX != dstCellX || itemInfo.cellY != dstCellY) {
				itemInfo.cellX = dstCellX;
				itemInfo.cellY = dstCellY;
				updatedList.add(itemInfo);
			}
			
			// In layouts other than LAYOUT_4_1, a 1-wide last item gets a fixed column: on the
			// default screen when the count is even and below cells minus one, elsewhere when the
			// count is odd and below the cell count. Under right-to-left it is set to column 1 if
			// it is not already there; otherwise, if it is not in column 0, it is set to column 0.
			// Its row is left as computed.
			if(SettingBiz.getInstance().getLauncherLayoutType() != LauncherLayout.LAYOUT_4_1) {
				if(itemInfo.spanX < 2) {
					if(itemInfo.screenId == LauncherConfig.getInstance().getDefaultScreen()) {
						if(i == screenItems.size() - 1 && screenItemCount - 1 > screenItems.size() && screenItems.size() % 2 == 0) {
							if(SyvariaApplication.getInstance().isRtl() && itemInfo.cellX != 1) {
								itemInfo.cellX = 1;
								updatedList.add(itemInfo);
							} else if(itemInfo.cellX != 0) {
									itemInfo.cellX = 0;
									updatedList.add(itemInfo);
							}
						}
					} else if(i == screenItems.size() - 1 && screenItemCount > screenItems.size() && screenItems.size() % 2 == 1) {
						if(SyvariaApplication.getInstance().isRtl() && itemInfo.cellX != 1) {
							itemInfo.cellX = 1;
							updatedList.add(itemInfo);
						} else if(itemInfo.cellX != 0) {	
								itemInfo.cellX = 0;
								updatedList.add(itemInfo);
						}
					} 
				}
			}
			lastCellX = dstCellX;
			lastCellY = dstCellY;
			lastSpanX = itemInfo.spanX;
			lastSpanY = itemInfo.spanY;
			i++;
		}
		return updatedList;
	}
	
	/**
	 * All MAIN/LAUNCHER activities of one package, possibly none.
	 */
	private List<ResolveInfo> findActivitiesForPackage(Context context,
			String packageName) {		
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);
		List<ResolveInfo> matches = context.getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		return matches;
	}
	
	/**
	 * Saves positions the caller has already set and optionally tells the UI; onUpdated is not
	 * called, so the lists change only if itemList holds the same objects they do.
	 */
	public void applyBatchUpdateItemPos(final List<ItemInfo> itemList, final boolean notify) {
		LauncherBiz.getInstance().updateItemPosition(itemList);
		if (notify) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (mCallbacks != null) {
						Callbacks callbacks = mCallbacks.get();
						if (callbacks != null) {
							callbacks.updateItemPosition(itemList);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Deletes every screen entry for the contact, drops each entry's background resource, tells
	 * the UI, then removes the entries from the lists and reflows the workspace. Returns the
	 * number of entries removed, or 0 when the contact was not on screen.
	 */
	public int deleteContact(final long contactId) {
		final List<LauncherContactInfo> contactList = LauncherBiz.getInstance()
				.deleteContactFromScreen(contactId);
		if (contactList != null && !contactList.isEmpty()) {
			for (LauncherContactInfo contactInfo : contactList) {
				ContactBgManager.getInstance().removeBgResByContactInfo(contactInfo);
				logger.debug("deleteContact x="+contactInfo.cellX+" y="+contactInfo.cellY);
			}
			final List<ItemInfo> removedItems = new ArrayList<ItemInfo>(contactList);
			final Callbacks oldCallbacks = mCallbacks != null ? mCallbacks
					.get() : null;
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (oldCallbacks != null) {
						oldCallbacks.unbindContactsRemoved(contactList);
					}
				}
			});
			onRemovedItems(removedItems, true);
			return contactList.size();
		}
		return 0;
	}

	/**
	 * Deletes the activity's entries, tells the UI and reflows. When AppFinder reports it as a sub
	 * app, the activity that getTruthApp names is deleted too, in a call posted to the main
	 * thread. The count returned covers only this activity's entries.
	 */
	public int deleteApp(final String packageName, final String className) {
		final List<LauncherAppInfo> appList = LauncherBiz.getInstance()
				.deleteAppFromScreen(packageName, className);
		if (appList != null && !appList.isEmpty()) {
			final List<ItemInfo> removedItems = new ArrayList<ItemInfo>(appList);
			final Callbacks oldCallbacks = mCallbacks != null ? mCallbacks
					.get() : null;
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (oldCallbacks != null) {
						oldCallbacks.unbindAppsRemoved(packageName, className);
					}
				}
			});
			onRemovedItems(removedItems, true); 
			if(AppFinder.getInstance().isSubApp(packageName, className)) {
				final ComponentName cn = AppFinder.getInstance().getTruthApp(packageName, className);
				if(cn != null) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							LauncherModel.this.deleteApp(cn.getPackageName(), cn.getClassName());
						}
					});							
				}
			}
			return removedItems.size();
		}
		
		return 0;
	}
	
	/**
	 * With light apps enabled, builds the intent that opens appUrl, deletes shortcuts stored with
	 * exactly that intent URI and adds the URL back to the light-app config whether or not any
	 * were found. Returns the number removed, or 0 when the feature is off.
	 */
	public int deleteLightApp(final String appUrl) {
		if(BuildInfo.ENABLE_LIGHT_APP) {
			Intent intent = new Intent();
			LamAppHelper.decorateOpenAppActivityIntent(mContext, intent, appUrl);
			final List<LauncherShortcutInfo> lams = LauncherBiz.getInstance()
				.deleteShortcutFromScreenByIntent(intent.toURI());
			LightAppManager.getInstance().addLamFromConfig(appUrl);
			if (lams != null && !lams.isEmpty()) {
				final List<ItemInfo> removedItems = new ArrayList<ItemInfo>(lams);
				final Callbacks oldCallbacks = mCallbacks != null ? mCallbacks
						.get() : null;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (oldCallbacks != null) {
							for(LauncherShortcutInfo lam : lams) {
								oldCallbacks.unbindShortcutRemoved(lam);
							}
						}
					}
				});
				onRemovedItems(removedItems, true); 
				return removedItems.size();
			}
		}
		
		return 0;
	}
	
	/**
	 * Apps go through addAppInfoToScreen, so filtered apps give null and titles are filled in;
	 * other types go straight to LauncherBiz with the ResConfig grid size. A null item gives null.
	 */
	public Pair<ItemInfo, List<ItemInfo>> checkAndInsertUninitItem(ItemInfo item) {
		if (item == null) {
			return null;
		}
		final PackageManager packageMgr = mContext.getPackageManager();
		if (item.itemType == 0) {
			return addAppInfoToScreen(packageMgr, (LauncherAppInfo) item);
		} else {
			return LauncherBiz.getInstance().checkAndInsertUninitItem(
					ResConfig.getCellCountX(), ResConfig.getCellCountY(),
					item);
		}
	}

	/**
	 * Puts the contact on the contact screen with an unset cell (-1,-1) for LauncherBiz to place,
	 * adds it to the lists, reflows and returns the new id, or -1 when it could not be placed.
	 */
	public long addContactToScreen(LauncherContactInfo contactInfo) {
		long resultId = -1;
		
		contactInfo.cellX = -1;
		contactInfo.cellY = -1;
		contactInfo.spanX = 1;
		contactInfo.spanY = 1;
		contactInfo.container=-100L;
		contactInfo.screenId = 1;
		Pair<ItemInfo, List<ItemInfo>> pair = LauncherBiz.getInstance()
				.checkAndInsertUninitItem(ResConfig.getCellCountX(), ResConfig.getCellCountY(),
						contactInfo);
		if (pair != null) {
			LauncherContactInfo contact = (LauncherContactInfo) pair.first;
			if (contact != null) {
				logger.debug("addContactToScreen x="+contact.cellX+" y="+contact.cellY);
				List<ItemInfo> itemList = new ArrayList<ItemInfo>();
				itemList.add(contactInfo);
				onAddedItems(itemList);
				checkItemPosition(true);
				resultId = contact.id;
			}
		}
		return resultId;
	}

	/**
	 * Resets the app to a 1x1 top-level item with no screen or cell, so LauncherBiz picks both,
	 * then saves and announces the moved items before the new one, reflows everything and returns
	 * the new id; 0 when the app is filtered or could not be placed.
	 */
	public long addAppToScreen(LauncherAppInfo appInfo) {
		appInfo.cellX = -1;
		appInfo.cellY = -1;
		appInfo.spanX = 1;
		appInfo.spanY = 1;
		appInfo.screenId = -1;
		appInfo.container = -100L;

		final PackageManager packageMgr = mContext.getPackageManager();

		Pair<ItemInfo, List<ItemInfo>> pair = addAppInfoToScreen(packageMgr,
				appInfo);

		LauncherAppInfo app = null;
		List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
		if (pair != null) {
			app = (LauncherAppInfo) pair.first;
			if (app != null) {
				List<ItemInfo> tmpUpdatedList = pair.second;
				if (tmpUpdatedList != null && !tmpUpdatedList.isEmpty()) {
					updatedList.addAll(tmpUpdatedList);
				}
			}
		}

		if (updatedList != null && !updatedList.isEmpty()) {
			// 同步更新Launcher界面
			onUpdatePositionItems(updatedList);
			logger.debug("addAppToScreen updatedList=" + updatedList.size());
		}

		if (app != null) {
			List<ItemInfo> addedItems = new ArrayList<ItemInfo>();
			addedItems.add(app);
			onAddedItems(addedItems);
			checkItemPosition(true);
			logger.debug("addAppToScreen addList=" + addedItems.size());
			return app.id;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same flow as addAppToScreen for a folder, except its cell values are kept as given; returns
	 * 0 when it could not be placed.
	 */
	public long addFolderToScreen(LauncherFolderInfo folderInfo){
		folderInfo.spanX = 1;
		folderInfo.spanY = 1;
		folderInfo.screenId = -1;
		folderInfo.container = -100L;
		
		Pair<ItemInfo, List<ItemInfo>> pair =LauncherBiz.getInstance()
				.checkAndInsertUninitItem(ResConfig.getCellCountX(),
						ResConfig.getCellCountY(), folderInfo);
		
		LauncherFolderInfo folder = null;
		List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
		if (pair != null) {
			folder = (LauncherFolderInfo) pair.first;
			if (folder != null) {
				List<ItemInfo> tmpUpdatedList = pair.second;
				if (tmpUpdatedList != null && !tmpUpdatedList.isEmpty()) {
					updatedList.addAll(tmpUpdatedList);
				}
			}
		}
		
		if (updatedList != null && !updatedList.isEmpty()) {
			// 同步更新Launcher界面
			onUpdatePositionItems(updatedList);
			logger.debug("addAppToScreen updatedList=" + updatedList.size());
		}

		if (folder != null) {
			List<ItemInfo> addedItems = new ArrayList<ItemInfo>();
			addedItems.add(folder);
			onAddedItems(addedItems);
			checkItemPosition(true);
			logger.debug("addAppToScreen addList=" + addedItems.size());
			return folder.id;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same flow as addAppToScreen; with light apps enabled it first removes the shortcut's URL
	 * from the light-app config, the reverse of what deleteItem and deleteLightApp do.
	 */
	public long addShortcutToScreen(LauncherShortcutInfo shortcutInfo){
		logger.debug("addShortcutToScreen shortcutInfo=" + shortcutInfo);
		shortcutInfo.cellX = -1;
		shortcutInfo.cellY = -1;
		shortcutInfo.spanX = 1;
		shortcutInfo.spanY = 1;
		shortcutInfo.screenId = -1;
		shortcutInfo.container = -100L;
		if(BuildInfo.ENABLE_LIGHT_APP) {
			String appUrl = LightAppManager.getInstance().extractAppUrlFromIntent(shortcutInfo.intent);
			if(!TextUtils.isEmpty(appUrl)) {
				LightAppManager.getInstance().deleteLamFromConfig(appUrl);
			}
		}
		
		Pair<ItemInfo, List<ItemInfo>> pair =LauncherBiz.getInstance()
				.checkAndInsertUninitItem(ResConfig.getCellCountX(),
						ResConfig.getCellCountY(), shortcutInfo);
		
		LauncherShortcutInfo shortcut = null;
		List<ItemInfo> updatedList = new ArrayList<ItemInfo>();
		if (pair != null) {
			shortcut = (LauncherShortcutInfo) pair.first;
			if (shortcut != null) {
				List<ItemInfo> tmpUpdatedList = pair.second;
				if (tmpUpdatedList != null && !tmpUpdatedList.isEmpty()) {
					updatedList.addAll(tmpUpdatedList);
				}
			}
		}
		
		if (updatedList != null && !updatedList.isEmpty()) {
			// 同步更新Launcher界面
			onUpdatePositionItems(updatedList);
			logger.debug("addAppToScreen updatedList=" + updatedList.size());
		}

		if (shortcut != null) {
			List<ItemInfo> addedItems = new ArrayList<ItemInfo>();
			addedItems.add(shortcut);
			onAddedItems(addedItems);
			checkItemPosition(true);
			logger.debug("addAppToScreen addList=" + addedItems.size());
			return shortcut.id;
		} else {
			return 0;
		}
	}

	/**
	 * Builds a probe item holding only the contact id and asks LauncherBiz whether such an item is
	 * on screen.
	 */
	public boolean isContactExistInScreen(long contactId) {
		LauncherContactInfo contactInfo = new LauncherContactInfo();
		contactInfo.contactId = contactId;
		return LauncherBiz.getInstance().isExistInScreen(contactInfo);
	}

	/**
	 * Asks storage through a probe item holding only the component, unlike the one-argument
	 * overload below, which scans the in-memory list.
	 */
	public boolean isAppExistInScreen(String packageName, String className) {
		LauncherAppInfo appInfo = new LauncherAppInfo();
		appInfo.setActivity(new ComponentName(packageName, className));
		return LauncherBiz.getInstance().isExistInScreen(appInfo);
	}
	
	/**
	 * An unparseable URI leaves the probe's intent null and the query still runs.
	 */
	public boolean isShortcutInScreen(String intent) {
		LauncherShortcutInfo shortcutInfo = new LauncherShortcutInfo();
		try {
			shortcutInfo.intent = Intent.parseUri(intent, 0);
		} catch (URISyntaxException e) {
		}
		return LauncherBiz.getInstance().isExistInScreen(shortcutInfo);
	}

	// 更新联系人Item信息
	public boolean updateContactToScreen(LauncherContactInfo contactInfo) {
		// Only a successful storage update is mirrored in the lists and the UI.
		boolean success = LauncherBiz.getInstance().updateContactInfo(contactInfo);
		if(success){
			List<ItemInfo> itemList = new ArrayList<ItemInfo>();
			itemList.add(contactInfo);
			onUpdatedItems(itemList);
		}
		return success;
	}

	public long addItemToScreen(ItemInfo itemInfo) {
		return LauncherBiz.getInstance().addItemToScreen(itemInfo);
	}
	
	/**
	 * An unread count of 0 clears the package's notices first. The lookup by intent runs on the
	 * main thread; the count is cached under the stored item's id and sent to the UI only when the
	 * activity has a stored item. Nothing is posted before initialize.
	 */
	public void updateAppMessageUnread(final String packageName, final String className, final int unread) {
		if (unread == 0) {
			LauncherNoticier.getInstance(mContext).clear(packageName);
		}
		if (mCallbacks != null) {
			final Callbacks oldCallbacks = mCallbacks.get();
			runOnMainThread(new Runnable() {
				@Override
				public void run() {				
					ComponentName component = new ComponentName(packageName,className);
					LauncherAppInfo appInfo = new LauncherAppInfo();
					appInfo.setActivity(component);
					appInfo = LauncherBiz.getInstance().getAppInfoByIntent(appInfo.strIntent);
					if (appInfo != null) {
						mAppMessageMap.put(appInfo.id, unread);
						if (oldCallbacks != null) {
							oldCallbacks.updateAppUnreadMsg(appInfo, unread);
						} 
					}
				}
			});
		}
	}
	
	/**
	 * Wraps the weather in a new gadget info with code 1 on the main thread and hands it to
	 * updateGadgetIcon; the model's gadget list is not changed.
	 */
	public void updateWeatherInfo(final WeatherInfo weather) {
		if(mCallbacks != null) {
			final Callbacks oldCallbacks = mCallbacks.get();
			runOnMainThread(new Runnable() {
				@Override
				public void run() {					
					LauncherGadgetInfo gadgetInfo = new WeatherGadgetInfo(1, weather);
					logger.debug("updateWeatherInfo gadgetInfo=" + gadgetInfo + " weather=" + weather);
					if (oldCallbacks != null) {
						oldCallbacks.updateGadgetIcon(gadgetInfo);
					}
				}
			});
		}
	}
	
	public int getAppMessageCount(ItemInfo itemInfo){
		Integer count = mAppMessageMap.get(itemInfo.id);
		return count == null ? 0 : count;
	}
	
	/**
	 * Returns the live list, not a copy, so callers see later adds and removes.
	 */
	public List<ComponentName> getAllApps(){
		return mLoadedApps;
	}
	
	/**
	 * Returns null rather than an empty list when there are no contacts.
	 */
	public List<Long> getAllContacts(){
		List<Long> cIds = null;
		if(mContactItems!=null && !mContactItems.isEmpty()){
		    cIds = new ArrayList<Long>();
		    for(LauncherContactInfo contact:mContactItems){
		        cIds.add(contact.contactId);
		    }
		}
		return cIds;
	}
	
	/**
	 * Collects a LightApp for each shortcut whose intent yields an app URL; null when there are no
	 * shortcuts.
	 */
	public List<LightApp> getAllLightApp() {
		List<LightApp> lams = null;
		if(mShortcutItems != null && !mShortcutItems.isEmpty()) {
			lams = new ArrayList<LightApp>();
			for(LauncherShortcutInfo shortcut : mShortcutItems) {
				String appUrl = LamAppHelper.extractAppUrlFromIntent(shortcut.intent);
				if(!TextUtils.isEmpty(appUrl)) {
					LightApp app = LightAppManager.getInstance().getLightByAppUrl(appUrl);
					lams.add(app);
				}
			}
		}
		return lams;
	}
	
	/**
	 * Scans the in-memory app components under mLocker; an empty package name gives false.
	 */
	public boolean isAppExistInScreen(String packageName) {
		synchronized (mLocker) {
			if (TextUtils.isEmpty(packageName) || mLoadedApps == null) {
				return false;
			}
			for (ComponentName cn : mLoadedApps) {
				if (cn.getPackageName().equals(packageName)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * NameNotFoundException means not installed and is printed; mLocker is held around the package
	 * manager call.
	 */
	private boolean isInstalledApp(String packageName) {
		synchronized (mLocker) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = mContext.getPackageManager().getPackageInfo(
						packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return packageInfo != null;
		}
	}
	
}
