/*
 * Keeps the local pack set current with a cloud pack list (the gpl), working as a singleton state
 * machine. A scheduled or manual run of mTouchRunnable fetches the gpl and compares it with the
 * known gpl. It then downloads each newer pack zip one at a time and assembles a full pack set in
 * a temp directory. That set is copied into the ready directory and renamed into the known
 * directory. Progress is kept in LamPackUpdaterDb, so a paused update resumes after restart, and
 * every state change runs under mLock, which each async callback takes again.
 */
package com.syvaria.lam.pack_updater_proc.comp;

import android.text.TextUtils;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.model.LamConst;
import com.syvaria.lam.model.LamGplInfo;
import com.syvaria.lam.model.LamPackEntry;
import com.syvaria.lam.model.LamPackName;
import com.syvaria.lam.model.LamTool;
import com.syvaria.lam.util.LamFileUtil;
import com.syvaria.lam.util.LamNetUtil;
import com.syvaria.lam.util.LamWatcherList;
import com.syvaria.lam.util.LamZipUtil;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.tools.net.NetType;
import com.syvaria.library.tools.net.NetworkCenter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;

public class LamPackUpdater {
	private static JLogger logger = JLogger.getLogger("LamPackUpdater");

	private static LamPackUpdater msInstance = null;

	/**
	 * Lazily creates the single instance behind a class-level lock checked twice, so concurrent
	 * first callers share one object.
	 */
	public static LamPackUpdater getInstance() {
		if (msInstance == null) {
			synchronized (LamPackUpdater.class) {
				if (msInstance == null) {
					msInstance = new LamPackUpdater();
				}
			}
		}

		return msInstance;
	}

	public interface ILamPackUpdaterWatcher {
		void onDlPacksReady();
	}

	/**
	 * Should run before any touch, since mTouchRunnable switches on mStat. A stored in-progress
	 * update starts as paused, so the first run resumes downloading packs instead of refetching
	 * the gpl; the first auto check then uses the persisted next-task time.
	 */
	public void init() {
		synchronized (mLock) {
			LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
			boolean updatingDoing = db.queryUpdatingDoing();
			mStat = updatingDoing ? STAT.UPDATING_PACKS_PAUSED : STAT.IDLE;

			doScheduleAutoCheckTask();
		}
	}

	public void addWatcher(ILamPackUpdaterWatcher watcher) {
		mWatcherList.add(watcher);
	}

	public void removeWatcher(ILamPackUpdaterWatcher watcher) {
		mWatcherList.remove(watcher);
	}

	/*
	 * private
	 */

	private final Object mLock = this;
	private LamWatcherList<ILamPackUpdaterWatcher> mWatcherList = new LamWatcherList<ILamPackUpdaterWatcher>();

	private LamPackUpdater() {
	}

	/**
	 * Only IDLE and UPDATING_PACKS_PAUSED make mTouchRunnable start work, so a run while a request
	 * is in flight does nothing.
	 */
	private enum STAT {
		// 闲
		IDLE,
		// 下载gpl中
		DOWNLOADING_GPL,
		// 正在更新pack
		UPDATING_PACKS,
		// 更新pack暂停了
		UPDATING_PACKS_PAUSED,
	};

	private STAT mStat;

	/**
	 * Equal versions give false, so only a strictly higher cloud version, or no local gpl, starts
	 * an update.
	 */
	private boolean doNeedUpdateByCloudGpl(LamGplInfo cloudGpl, LamGplInfo localGpl) {
		if (localGpl == null) {
			return true;
		} else if (LamTool.compareVersion(cloudGpl.gplVer, localGpl.gplVer) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no known gpl, the cloud list itself is returned. Otherwise a pack is kept when the
	 * known map lacks it or holds a lower version: for cloud A v2, B v1 against known A v1, B v1,
	 * only A is returned.
	 */
	private List<LamPackEntry> doCollectNeedUpPacks(LamGplInfo cloudGpl, LamGplInfo knownGpl) {
		List<LamPackEntry> ret = null;

		if (knownGpl == null) {
			ret = cloudGpl.packList;
		} else {
			ret = new ArrayList<LamPackEntry>();

			for (LamPackEntry cloudPackEntry : cloudGpl.packList) {
				LamPackEntry localPackEntry = knownGpl.packMap.get(cloudPackEntry.packName);
				if (localPackEntry == null
						|| LamTool.compareVersion(localPackEntry.packVer, cloudPackEntry.packVer) < 0) {
					ret.add(cloudPackEntry);
				}
			}
		}

		return ret;
	}

	/**
	 * A missing network ends with updating=false, so the state returns to IDLE and the next run
	 * fetches the gpl again.
	 */
	private void doDownloadGpl(final String cat) {
		mStat = STAT.DOWNLOADING_GPL;

		if (!doCheckUsableNet()) {
			logger.warn("download gpl pause: no usable net");
			doAllEnd(END_MODE.UNUSABLE_NET_PAUSED, false);
			return;
		}

		AsyncHttpClient httpClient = LamNetUtil.getAsyncHttpClient(LamEnv.appContext);

		final LamGplInfo lastGpl = LamGplInfo.loadFromFile(LamEnv.upLastGplFilePath);
		// Sending the saved ETag lets the server answer 304; that response arrives in onFailure
		// and reuses lastGpl.
		if (lastGpl != null && !TextUtils.isEmpty(lastGpl._etag)) {
			logger.info(String.format("last gpl: ver=%s, etag=%s", lastGpl.gplVer, lastGpl._etag));
			httpClient.addHeader("If-None-Match", lastGpl._etag);
		}

		String url = LamConst.makeCloudGplUrl(LamEnv.appContext, cat);
		httpClient.get(LamEnv.appContext, url, null, (RequestParams) null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// Callbacks arrive later on another thread, so they take mLock before touching
				// shared state.
				synchronized (mLock) {
					LamGplInfo newCloudGpl = LamGplInfo.createByText(response);
					if (newCloudGpl != null) {
						logger.info(String.format("download gpl new: cat=%s, ver=%s", cat, newCloudGpl != null ? newCloudGpl.gplVer : "-"));
						newCloudGpl._etag = LamNetUtil.getHttpHeaderValue(headers, "ETag");
						newCloudGpl._myCat = cat;
						// The new gpl is saved first so its ETag is sent on the next fetch and a
						// later 304 can reuse this copy; if the save fails, the run ends as FAULT.
						if (!LamGplInfo.saveToFile(newCloudGpl, LamEnv.upLastGplFilePath)) {
							logger.info(String.format("cloud gpl save last failed: cat=%s, ver=%s", newCloudGpl._myCat, newCloudGpl.gplVer));
							doAllEnd(END_MODE.FAULT, false);
						} else {
							doCheckCloudGplAndTryBeginUpdating(newCloudGpl);
						}
					} else {
						logger.error(String.format("parse cloud gpl failed: cat=%s, resp=%s", cat, response));
						doAllEnd(END_MODE.FAULT, false);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				synchronized (mLock) {
					// 304 means the cloud list is unchanged, so the saved copy is compared as if
					// just downloaded.
					if (statusCode == 304 && lastGpl != null) {
						doCheckCloudGplAndTryBeginUpdating(lastGpl);
					} else if (statusCode == 404 && LamConst.TRY_DOWNLOAD_GPL_WITH_DEFAULT_CAT_WHEN_MISSED && !LamConst.DEFAULT_PACK_CAT.equals(cat)) {
						logger.info(String.format("download cated gpl 404 (not found): cat=%s, retry default cat", cat));
						LamEnv.bkgndHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (mLock) {
									doDownloadGpl(LamConst.DEFAULT_PACK_CAT);
								}
							}
						});
					} else {
						logger.error(String.format("download cloud gpl failed: cat=%s, status=%s", cat, statusCode));
						doAllEnd(END_MODE.HTTP_FAIL_PAUSED, false);
					}
				}
			}
		});
	}

	private void doCheckCloudGplAndTryBeginUpdating(LamGplInfo cloudGpl) {
		LamGplInfo knownGpl = null;
		String knownGplFilePath = LamFileUtil.catPath(LamEnv.upKnownPacksDirPath,
				LamConst.GPL_FILENAME);
		knownGpl = LamGplInfo.loadFromFile(knownGplFilePath);
		// A missing or dup-flagged known gpl only logs a warning; the check continues.
		if (knownGpl == null || knownGpl.__isDup) {
			logger.warn("known gpl is dup: ver=" + (knownGpl != null ? knownGpl.gplVer : "-"));
		}

		if (knownGpl == null || doNeedUpdateByCloudGpl(cloudGpl, knownGpl)) {
			logger.info(String.format("cloud gpl is newer: cat=%s, ver=%s", cloudGpl._myCat, cloudGpl.gplVer));

			// An empty gpl stands in for a missing one, so doBeginUpdating and the submit step
			// always get a non-null known gpl.
			if (knownGpl == null) {
				knownGpl = LamGplInfo.createEmpty();
			}

			logger.info(String.format("  from known: cat=%s, ver=%s", knownGpl._myCat, knownGpl.gplVer));
			doBeginUpdating(cloudGpl, knownGpl);
		} else {
			logger.info(String.format("cloud gpl is older: cat=%s, ver=%s", cloudGpl._myCat, cloudGpl.gplVer));
			doAllEnd(END_MODE.OK, false);
		}
	}

	private void doBeginUpdating(LamGplInfo cloudGpl, LamGplInfo knownGpl) {
		logger.info("updating begin: cloud=" + cloudGpl.gplVer + ",known="
				+ knownGpl.gplVer);
		mStat = STAT.UPDATING_PACKS;

		List<LamPackEntry> upPacks = doCollectNeedUpPacks(cloudGpl, knownGpl);

		LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
		// The target gpl and pack list are persisted before the first download, so a pause or
		// restart can continue through queryNextUpdatingPack.
		db.setUpdatingGplAndPacks(cloudGpl, upPacks);

		doDownloadNextPack();
	}

	/**
	 * Downloads packs in a chain: each success marks its pack done and calls this again from the
	 * callback, until no pack is left and doSubmitDownloaded runs. A lost network pauses with
	 * updating=true, so the next run resumes here.
	 */
	private void doDownloadNextPack() {
		final LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
		final LamPackEntry dlPack = db.queryNextUpdatingPack();

		if (dlPack == null) {
			doSubmitDownloaded();
		} else if (!doCheckUsableNet()) {
			logger.warn("download net pack pause: no usable net");
			doAllEnd(END_MODE.UNUSABLE_NET_PAUSED, true);
		} else {
			final String dlZipPackFilePath = LamFileUtil.catPath(LamEnv.upDlZipPacksDirPath, LamTool.makeZipPackFileName(dlPack.packName));
			// Removes any partial zip left by an earlier attempt before writing the file again.
			LamFileUtil.delete(dlZipPackFilePath);

			// The gpl is read from the database rather than passed in, so a resumed update after
			// init finds its download base.
			LamGplInfo cloudGpl = db.queryUpdatingGpl();
			String dlZipPackDownloadUrl = LamFileUtil.catPath(cloudGpl.zipPackDownloadUrlBase, dlPack.downloadRelPath);

			logger.info(String.format("downloading pack: name=%s, ver=%s, url=%s",
					dlPack.packName, dlPack.packVer,
					dlZipPackDownloadUrl));

			AsyncHttpClient httpClient = LamNetUtil.getAsyncHttpClient(LamEnv.appContext);
			httpClient.get(LamEnv.appContext, dlZipPackDownloadUrl, null, (RequestParams) null, new FileAsyncHttpResponseHandler(new File(dlZipPackFilePath)) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, File response) {
					synchronized (mLock) {
						logger.info(String.format("download pack ok: name=%s, ver=%s",
								dlPack.packName, dlPack.packVer));
						db.setUpdatingPackDownloaded(dlPack);
						doDownloadNextPack();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, File response) {
					synchronized (mLock) {
						logger.error(String.format("download pack failed: name=%s, ver=%s, status=%s",
								dlPack.packName, dlPack.packVer, statusCode));
						// The database is not cleared here, so a resumed run retries this same
						// pack.
						doEndUpdating(END_MODE.HTTP_FAIL_PAUSED);
					}
				}
			});
		}
	}

	/**
	 * Builds the complete new pack set, not just the changed packs, so the ready and known
	 * directories each hold every pack of the updating gpl.
	 */
	private void doSubmitDownloaded() {
		logger.info("submiting packs");

		LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
		String tempUnzippingPacksDirPath = LamFileUtil.catPath(LamEnv.upTempPath, LamConst.UP_TEMP_UNZIPPING_PACKS_DIRNAME);
		// Clears any temp tree left by a failed earlier submit.
		LamFileUtil.delete(tempUnzippingPacksDirPath);

		LamGplInfo upGpl = db.queryUpdatingGpl();

		List<LamPackEntry> dlPacks = db.queryAllDownloadedPacks();
		Set<LamPackName> dlPackNameSet = new HashSet<LamPackName>();
		for (LamPackEntry dlPack : dlPacks) {
			dlPackNameSet.add(dlPack.packName);
		}

		for (int i = upGpl.packList.size() - 1; i >= 0; i--) {
			LamPackEntry pack = upGpl.packList.get(i);

			logger.info("submit pack: " + pack.packName);

			String packDirPath = LamFileUtil.catPath(tempUnzippingPacksDirPath, LamTool.makePackDirName(pack.packName));
			LamFileUtil.delete(packDirPath);

			// For a gpl listing A and B where only A was downloaded, A is unzipped from its zip
			// and B is copied from the known packs directory.
			if (dlPackNameSet.contains(pack.packName)) {
				String zipPackFilePath = LamFileUtil.catPath(LamEnv.upDlZipPacksDirPath, LamTool.makeZipPackFileName(pack.packName));
				LamFileUtil.mkdirsParent(zipPackFilePath);
				if (!LamZipUtil.unzipFile(zipPackFilePath, packDirPath)) {
					logger.error("upzip pack failed: " + pack.packName);
					// Each failure ends as FAULT, which clears the stored update so the next run
					// starts again from the gpl.
					doEndUpdating(END_MODE.FAULT);
					return;
				}

				if (!LamTool.standardizeJarFileName(tempUnzippingPacksDirPath, pack.packName)) {
					logger.error("move jar failed: " + pack.packName);
					doEndUpdating(END_MODE.FAULT);
					return;
				}
			} else {
				String localPackPath = LamFileUtil.catPath(LamEnv.upKnownPacksDirPath, LamTool.makePackDirName(pack.packName));
				if (!LamFileUtil.copy(localPackPath, packDirPath)) {
					logger.error("dup pack failed: " + pack.packName);
					doEndUpdating(END_MODE.FAULT);
					return;
				}
			}
		}

		{
			// The gpl goes into the same tree, so after the rename it becomes the known gpl that
			// the next check compares against.
			logger.info("write gpl: " + upGpl.gplVer);
			String gplFilePath = LamFileUtil.catPath(tempUnzippingPacksDirPath,
					LamConst.GPL_FILENAME);
			if (!LamGplInfo.saveToFile(upGpl, gplFilePath)) {
				logger.error("write gpl failed: " + upGpl.gplVer);
				doEndUpdating(END_MODE.FAULT);
				return;
			}

		}

		{
			// The tree is copied to ready first because the later rename to known consumes the
			// temp directory.
			String swappingReadyPacksDirPath = LamEnv.upReadyPacksDirPath + LamConst.SWAPPING_FILEEXT;
			String deletingReadyPacksDirPath = LamEnv.upReadyPacksDirPath + LamConst.DELETING_FILEEXT;
			if (!LamFileUtil.atomicCopy(tempUnzippingPacksDirPath,
					LamEnv.upReadyPacksDirPath, swappingReadyPacksDirPath,
					deletingReadyPacksDirPath, true)) {
				logger.error("copy unzipping to ready failed: " + upGpl.gplVer);
				doEndUpdating(END_MODE.FAULT);
				return;
			}
		}

		{
			// The known directory is replaced last, so a failure before this point leaves the old
			// known gpl in place.
			String deletingKnownPacksDirPath = LamEnv.upKnownPacksDirPath + LamConst.DELETING_FILEEXT;
			if (!LamFileUtil.atomicRename(tempUnzippingPacksDirPath,
					LamEnv.upKnownPacksDirPath, deletingKnownPacksDirPath,
					true)) {
				logger.error("move unzip to known failed: " + upGpl.gplVer);
				doEndUpdating(END_MODE.FAULT);
				return;
			}
		}

		doEndUpdating(END_MODE.OK);
	}

	/**
	 * OK and FAULT wait the normal period; each paused mode uses its own retry period in doAllEnd.
	 */
	private enum END_MODE {
		OK, // Pack更新结束，算成功
		UNUSABLE_NET_PAUSED, // 当前网络不可用而暂停，稍后重试
		HTTP_FAIL_PAUSED, // Http访问失败而暂停，稍后重试
		FAULT, // 其它错误，放弃
	};

	private void doEndUpdating(END_MODE endMode) {
		logger.info("end updating: " + endMode);

		// Success clears the stored update, then notifies watchers by posting through the
		// background handler to the main handler, so watchers run on the main thread.
		if (endMode == END_MODE.OK) {
			// 清空 updatingGpl及其下载的packs

			LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
			db.clearUpdatingGplAndPacks();

			LamEnv.bkgndHandler.post(new Runnable() {
				@Override
				public void run() {
					LamEnv.mainHandler.post(new Runnable() {

						@Override
						public void run() {
							for (ILamPackUpdaterWatcher w : mWatcherList) {
								w.onDlPacksReady();
							}
						}
					});
				}
			});
		} else if (endMode == END_MODE.FAULT) {
			// 遇到不可恢复的错误，则清空 updatingGpl及其下载的packs

			LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
			db.clearUpdatingGplAndPacks();
		}

		// Paused modes keep the stored update so downloading can resume.
		doAllEnd(endMode, true);
	}

	/**
	 * The updating flag separates a pause during pack downloads, which keeps
	 * UPDATING_PACKS_PAUSED, from a gpl-phase pause, which returns to IDLE. For example, an HTTP
	 * failure on a pack gives the paused state and a next time of now plus the HTTP-fail period.
	 */
	private void doAllEnd(END_MODE endMode, boolean updating) {
		logger.info("all end: " + endMode);
		long nextDelay = LamConst.THE_PACK_UPDATER_AUTO_CHECK_PERIOD;
		boolean paused = false;
		switch (endMode) {
		case OK:
		case FAULT:
			nextDelay = LamConst.THE_PACK_UPDATER_AUTO_CHECK_PERIOD;
			break;
		case UNUSABLE_NET_PAUSED:
			nextDelay = LamConst.THE_PACK_UPDATER_AUTO_CHECK_PERIOD_ON_INVALID_NET;
			paused = true;
			break;
		case HTTP_FAIL_PAUSED:
			nextDelay = LamConst.THE_PACK_UPDATER_AUTO_CHECK_PERIOD_ON_HTTP_FAIL;
			paused = true;
			break;
		}

		LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
		long now = System.currentTimeMillis();
		long nextTime = now + nextDelay;
		boolean succ = (endMode == END_MODE.OK);
		// The next time is persisted so init and doScheduleAutoCheckTask keep the schedule across
		// restarts.
		db.setTaskResultAndTime(nextTime, now, succ);

		mStat = (updating && paused) ? STAT.UPDATING_PACKS_PAUSED : STAT.IDLE;

		doScheduleAutoCheckTask();
	}

	/**
	 * Skips the gpl fetch and continues from the pack list already in the database.
	 */
	private void doRecoverUpdating() {
		logger.info("recover updating");
		mStat = STAT.UPDATING_PACKS;

		doDownloadNextPack();
	}

	private Runnable mTouchRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (mLock) {
				// Dropping other queued copies keeps a manual touch and a scheduled check from
				// both running.
				LamEnv.bkgndHandler.removeCallbacks(this);

				// With this flag set, it returns without rescheduling, so no further automatic
				// runs occur.
				if (LamConst.DEBUGGING_DISABLE_PACK_UPDATER) {
					return;
				}

				logger.info("start: " + mStat);

				switch (mStat) {
				case IDLE:
					doDownloadGpl(LamConst.MY_PACK_CAT);
					break;
				case UPDATING_PACKS_PAUSED:
					doRecoverUpdating();
					break;
				}
			}
		}
	};

	/**
	 * Replaces any pending delayed run with one posted at once.
	 */
	public void touch() {
		synchronized (mLock) {
			logger.info("touch immediately");
			LamEnv.bkgndHandler.removeCallbacks(mTouchRunnable);
			LamEnv.bkgndHandler.post(mTouchRunnable);
		}
	}

	private void doScheduleAutoCheckTask() {
		if (LamConst.DEBUGGING_DISABLE_PACK_UPDATER_AUTO_CHECK) {
			return;
		}

		LamPackUpdaterDb db = LamPackUpdaterDb.getInstance();
		long nextWillTime = db.queryNextTaskWillTime();
		long now = System.currentTimeMillis();
		// A next time already past gives a negative delay, clamped to 0: due 5000 ms ago runs at
		// once.
		long delay = nextWillTime - now;

		if (delay < 0) {
			delay = 0;
		}

		logger.info("auto check schedule: " + delay);

		LamEnv.bkgndHandler.removeCallbacks(mTouchRunnable);
		LamEnv.bkgndHandler.postDelayed(mTouchRunnable, delay);
	}

	/**
	 * Only a WIFI network counts as usable unless the debugging flag allows any network.
	 */
	public boolean doCheckUsableNet() {
		if (LamConst.DEBUGGING_ALLOW_DOWNLOADING_ON_ANY_NET) {
			return true;
		}

		NetworkCenter nc = NetworkCenter.getInstance(LamEnv.appContext);
		NetType nt = nc.getNetType();
		if (nt == NetType.WIFI) {
			return true;
		} else {
			return false;
		}
	}
}
