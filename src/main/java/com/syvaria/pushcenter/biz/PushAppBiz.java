package com.syvaria.pushcenter.biz;

import com.syvaria.pushcenter.AppEnv;
import com.syvaria.pushcenter.db.PushCenterDB;
import com.syvaria.pushcenter.model.IResultCallback;
import com.syvaria.pushcenter.model.PushAppInfo;
import com.syvaria.pushcenter.util.ScanPushAppUtil;

import java.util.List;

/** The push center's subscribers: scanned from the installed receivers, kept in push_center.db. */
public class PushAppBiz {

	private static volatile PushAppBiz mInstance;

	private static Object mLocker = new Object();

	private PushCenterDB mDb;

	public static PushAppBiz getInstance() {
		if (mInstance == null) {
			synchronized (mLocker) {
				if (mInstance == null) {
					mInstance = new PushAppBiz();
				}
			}
		}
		return mInstance;
	}

	private PushAppBiz() {
		mDb = new PushCenterDB(AppEnv.context);
	}

	/** Null when no subscriber is stored. */
	public List<PushAppInfo> getPushAppList() {
		return mDb.queryPushAppList();
	}

	/** Stores the subscribers found now; answers 1, or 0 when none is found or storing fails. */
	public void scanPushApp(IResultCallback callback) {
		List<PushAppInfo> list = ScanPushAppUtil.getPushAppList();
		callback.onResult(list != null && mDb.insertAppList(list) ? 1 : 0);
	}

	public boolean saveExtraInfo(String pkgName, String type, String extraInfo) {
		return mDb.insertExtraInfo(pkgName, type, extraInfo);
	}

	/** -1 when no message of the type is stored. */
	public long getMaxMsgIdByType(String type) {
		return mDb.queryMaxMsgIdByType(type);
	}

	public String getExtraInfoByTypeAndPkgName(String pkgName, String type) {
		return mDb.queryExtraInfoByTypeAndPkgName(pkgName, type);
	}
}
