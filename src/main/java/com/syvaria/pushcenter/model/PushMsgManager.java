/*
 * Singleton that decides when push subscriptions are activated. scanAndActivate snapshots the
 * stored app list, has PushAppBiz rescan, then compares the distinct subscription types before and
 * after the scan. It calls PushMsgBiz.activate with the new list unless the types are unchanged
 * and no force was asked for. activatePushService instead saves one app's extra info and activates
 * only if that save succeeds.
 */
package com.syvaria.pushcenter.model;

import com.syvaria.pushcenter.biz.PushAppBiz;
import com.syvaria.pushcenter.biz.PushMsgBiz;
import com.syvaria.pushcenter.util.CombinedLog;

import java.util.ArrayList;
import java.util.List;

public class PushMsgManager {
	private static final String TAG = "PushCenter_PushMsgManager";
	private static CombinedLog jjlog = new CombinedLog(TAG);

	private static volatile PushMsgManager mInstance;
	private static Object mLocker = new Object();

	/**
	 * Double-checked locking: the volatile field lets the unlocked check see a fully built
	 * instance, and the locked recheck stops two threads from each creating one.
	 */
	public static PushMsgManager getInstance() {
		if (null == mInstance) {
			synchronized (mLocker) {
				if (null == mInstance) {
					mInstance = new PushMsgManager();
				}
			}
		}
		return mInstance;
	}

	private PushMsgManager() {
	};

	public void scanAndActivate(final boolean isForce) {
		// This snapshot is taken before the scan so the callback can compare against the pre-scan
		// types.
		final List<PushAppInfo> oldPushAppList = PushAppBiz.getInstance().getPushAppList();
		final List<String> oldSubTypeList = getSubTypeList(oldPushAppList);
		PushAppBiz.getInstance().scanPushApp(new IResultCallback() {
			@Override
			public void onResult(int what) {
				// 1: 扫描成功, 0: 扫描失败
				if (1 == what) {
					List<PushAppInfo> newPushAppList = PushAppBiz.getInstance().getPushAppList();
					List<String> newSubTypeList = getSubTypeList(newPushAppList);
					// 如果新扫描出的类别列表一样，则不需要激活
					if (null != newSubTypeList && newSubTypeList.equals(oldSubTypeList) && !isForce) {
						jjlog.debug("activatePushService------扫描成功，没有新订阅类型");
					} else {
						jjlog.debug("activatePushService------扫描成功，有新订阅类型或者需要强制激活, isForce = " + isForce);
						PushMsgBiz.getInstance().activate(newPushAppList);
					}
				} else if (what == 0) {
					jjlog.debug("activatePushService------扫描或者插入APP信息失败");
				}
			}
		});
	}

	public void activatePushService(String pkgName, String type, String extraInfo) {
		boolean isSuccess = PushAppBiz.getInstance().saveExtraInfo(pkgName, type, extraInfo);
		if (isSuccess) {
			List<PushAppInfo> pushAppList = PushAppBiz.getInstance().getPushAppList();
			PushMsgBiz.getInstance().activate(pushAppList);
		}

	}

	/**
	 * Returns the distinct subtypes in first-seen order, so [a, b, a] gives [a, b]. Null or empty
	 * input returns null, and a null subType is kept as an entry.
	 */
	private List<String> getSubTypeList(List<PushAppInfo> pushAppList) {
		List<String> subTypeList = null;
		if (null != pushAppList && !pushAppList.isEmpty()) {
			subTypeList = new ArrayList<String>();
			for (PushAppInfo pInfo : pushAppList) {
				if (null != pInfo) {
					String sub_type = pInfo.subType;
					if (!subTypeList.contains(sub_type)) {
						subTypeList.add(sub_type);
					}
				}
			}
		}
		return subTypeList;
	}
}
