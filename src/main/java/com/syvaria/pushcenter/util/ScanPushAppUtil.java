/*
 * Finds installed apps that subscribe to push messages. It queries broadcast receivers registered
 * for the push action with a data type under the pushcenter prefix. Each match becomes a
 * PushAppInfo holding its package name and the sub_type and extra_info values from the receiver's
 * meta-data.
 */
package com.syvaria.pushcenter.util;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.syvaria.pushcenter.AppEnv;
import com.syvaria.pushcenter.model.PushAppInfo;

import java.util.ArrayList;
import java.util.List;

public class  ScanPushAppUtil {
	// 日志打印TAG
	private static final String TAG = "PushCenter_ScanPushAppUtil";
	private static CombinedLog jjlog = new CombinedLog(TAG);
	// 推送订阅类型
	public static final String SUB_TYPE = "sub_type";
	// 推送数据内容
	public static final String EXTRA_INFO = "extra_info";
	// 结合订阅类型，Intent的type拼接成一个字串，订阅方通过这个字串进行订阅
	public static final String PUSH_DATA_TYPE = "com.syvaria.pushcenter/";
	// Intent的action，专门作用于消息订阅
	public static final String SYVARIA_PUSH_ACTION = "com.syvaria.pushcenter.ACTION_PUSH_MSG";

	public static List<PushAppInfo> getPushAppList() {
		PackageManager pm = AppEnv.context.getPackageManager();
		// 提供Action消息
		Intent queryIntent = new Intent(SYVARIA_PUSH_ACTION);
		 // 提供Type消息
		queryIntent.setType(PUSH_DATA_TYPE + "*");
		 // 开始扫描订阅了相应action和相应type的app
		List<ResolveInfo> rlist = pm.queryBroadcastReceivers(queryIntent, PackageManager.GET_META_DATA);

		// No subscribers yields null rather than an empty list.
		if (null == rlist || rlist.isEmpty()) {
			return null;
		}

		// 整理扫描到的订阅app的信息
		List<PushAppInfo> resultList = new ArrayList<PushAppInfo>(rlist.size());
		for (ResolveInfo res : rlist) {
			// Skipped entries can make the result shorter than rlist, or empty.
			if (null == res.activityInfo) {
				continue;
			}
			ActivityInfo actInfo = res.activityInfo;
			jjlog.debug("===============================================");
			jjlog.debug("res.resolvePackageName = " + actInfo.packageName);
			// 整理订阅app的包名
			String pkgName = actInfo.packageName;
			// 整理订阅app的推送订阅类型
			String sub_type = null;
			// 整理订阅app的推送数据内容
			String extra_info = null;
			// 获取相关推送信息
			if (null != actInfo.metaData) {
				Bundle metaData = actInfo.metaData;
				sub_type = metaData.getString(SUB_TYPE);
				extra_info = metaData.getString(EXTRA_INFO);
				jjlog.debug("sub_type = " + sub_type);
				jjlog.debug("extra_info = " + extra_info);
			}
			// 将信息封装成PushAppInfo类，方便存储
			PushAppInfo info = new PushAppInfo();
			info.pkgName = pkgName;
			info.subType = sub_type;
			info.extraInfo = extra_info;
			resultList.add(info);
		}
		return resultList;

	}

}
