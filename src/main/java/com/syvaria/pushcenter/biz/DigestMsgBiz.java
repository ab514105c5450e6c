/*
 * getInstance builds one instance lazily, under double-checked locking. Its database is opened on
 * AppEnv.context, so PushCenterApplication must have set that first. digestPushData parses the
 * message JSON, records it through PushMsgBiz, and only then looks up the subscribers of its type.
 */
package com.syvaria.pushcenter.biz;

import android.content.Intent;

import com.syvaria.model.PushData;
import com.syvaria.pushcenter.AppEnv;
import com.syvaria.pushcenter.db.PushCenterDB;
import com.syvaria.pushcenter.model.PushMsgInfo;
import com.syvaria.pushcenter.util.CombinedLog;
import com.syvaria.pushcenter.util.JsonUtil;
import com.syvaria.pushcenter.util.ScanPushAppUtil;

import java.util.List;

/**
 * Hands each pushed message on to the apps subscribed to its type, as the broadcast
 * ACTION_PUSH_MSG of type "com.syvaria.pushcenter/&lt;type&gt;" with the message in "push_msg". A
 * message whose mid is already stored is dropped.
 */
public class DigestMsgBiz {

	private static final String TAG = "PushCenter_DigestMsgBiz";

	private static final String PUSH_MSG = "push_msg";

	private static CombinedLog jjlog = new CombinedLog(TAG);

	private static volatile DigestMsgBiz mInstance;

	private static Object mLocker = new Object();

	private PushCenterDB mDb;

	public static DigestMsgBiz getInstance() {
		if (mInstance == null) {
			synchronized (mLocker) {
				if (mInstance == null) {
					mInstance = new DigestMsgBiz();
				}
			}
		}
		return mInstance;
	}

	private DigestMsgBiz() {
		mDb = new PushCenterDB(AppEnv.context);
	}

	public void digestPushData(PushData data) {
		PushMsgInfo info = JsonUtil.parsePushMsg(data.data);
		// The insert runs before any broadcast, so a message whose insert returns false reaches no
		// app.
		if (info == null || !PushMsgBiz.getInstance().insertMsgInfo(info)) {
			jjlog.debug("消息无法解析或重复，丢弃: " + data);
			return;
		}
		List<String> pkgNames = mDb.queryPkgNameByType(info.type);
		if (pkgNames == null) {
			jjlog.debug("没有订阅类型 " + info.type + " 的应用");
			return;
		}
		for (String pkgName : pkgNames) {
			Intent intent = new Intent(ScanPushAppUtil.SYVARIA_PUSH_ACTION);
			intent.setType(ScanPushAppUtil.PUSH_DATA_TYPE + info.type);
			intent.setPackage(pkgName);
			// Subscribers get the raw JSON text exactly as it arrived, not the parsed fields.
			intent.putExtra(PUSH_MSG, data.data);
			AppEnv.context.sendBroadcast(intent);
		}
	}
}
