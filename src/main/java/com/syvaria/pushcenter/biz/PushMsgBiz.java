/*
 * Starts the push connection for a list of subscribed apps and keeps retrying until the push
 * service reports a bind. activate resets state and posts a retry task on the main looper. Each
 * run fetches the logged-in user's openId, builds subscription strings from each app's type,
 * stored highest message id and extra info, and calls MessageCenter init. It then re-posts itself
 * with a growing delay. The listener passes received data to DigestMsgBiz and cancels the retry
 * task on bind, and incoming messages are stored only when their id is not already present.
 */
package com.syvaria.pushcenter.biz;

import android.os.Handler;
import android.text.TextUtils;

import com.syvaria.account.service.interfaces.ResultCallback;
import com.syvaria.account.service.manager.SyvariaUCManager;
import com.syvaria.account.service.vo.SyvariaUCUser;
import com.syvaria.model.IMsgListener;
import com.syvaria.model.PushData;
import com.syvaria.push.MessageCenter;
import com.syvaria.pushcenter.AppEnv;
import com.syvaria.pushcenter.db.PushCenterDB;
import com.syvaria.pushcenter.model.PushAppInfo;
import com.syvaria.pushcenter.model.PushMsgInfo;
import com.syvaria.pushcenter.util.CombinedLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushMsgBiz {

	private static final String TAG = "PushCenter_PushMsgBiz";

	/**
	 * One minute in milliseconds; getInitDelayTime multiplies it by a count of minutes.
	 */
	private static final long DELAY_INTERVAL_TIME = 60 * 1000;

	private static CombinedLog jjlog = new CombinedLog(TAG);

	private static volatile PushMsgBiz mInstance;

	private static Object mLocker = new Object();

	private PushCenterDB mDb;

	private static List<PushAppInfo> sPushAppList;

	/**
	 * Retry counter read and advanced by getInitDelayTime; activate resets it to 1 so each
	 * activation starts with the shortest delay.
	 */
	private int mInitCount = 1;

	private Handler mMainHandler;

	/**
	 * Double-checked lock: the volatile field lets callers skip the lock once the instance exists,
	 * and the second null test stops two threads that both saw null from building two instances.
	 */
	public static PushMsgBiz getInstance() {
		if (mInstance == null) {
			synchronized (mLocker) {
				if (mInstance == null) {
					mInstance = new PushMsgBiz();
				}
			}
		}
		return mInstance;
	}

	private PushMsgBiz() {
		mDb = new PushCenterDB(AppEnv.context);
		// Every callback and retry in this class is posted to this handler, so they all run on the
		// main thread one at a time.
		mMainHandler = new Handler(AppEnv.context.getMainLooper());
	}

	public void activate(List<PushAppInfo> pushAppList) {

		//做真正的激活推送服务的操作
		jjlog.debug("做真正的激活推送服务的操作,前奏，activate被调用");
		if (pushAppList == null) {
			jjlog.debug("pushAppList为空，无法激活推送服务");
		} else {
			// Closing the current connection first means a second activate call reinitialises with
			// the new list rather than leaving the old session running.
			MessageCenter.getInstance().close();
			mInitCount = 1;
			// A copy-on-write copy keeps later changes to the caller's list away from the retry
			// task, which reads this list on every run.
			sPushAppList = new CopyOnWriteArrayList<PushAppInfo>(pushAppList);
			mMainHandler.post(CIRCULARLY_INIT_TASK);

		}
	}

	private IMsgListener MSG_LISTENER = new IMsgListener() {

		@Override
		public void onResult(PushData result) {
			jjlog.debug("onResult-------收到数据可以输出 result = " + result);
			DigestMsgBiz.getInstance().digestPushData(result);
		}

		@Override
		public void onError(int errCode) {
			jjlog.debug("onError-------出错了 errCode = " + errCode);
		}

		@Override
		public void onConnected() {
			jjlog.debug("onConnected-------连接成功，个推表示收到了clientId的广播；极简表示收到init信息");
		}

		@Override
		public void onClosed() {
			jjlog.debug("onClosed-------关闭成功");
		}

		@Override
		public void onBind() {
			jjlog.debug("onBind-------绑定成功，上报clientId， openId成功");
			// A bind ends the retry loop; without this the task would keep re-posting itself and
			// reinitialising.
			mMainHandler.removeCallbacks(CIRCULARLY_INIT_TASK);
		}

		@Override
		public void onUnbind() {
			jjlog.debug("onUnbind-------解绑成功");
		}

		@Override
		public void onStateChanged(boolean isOnline) {
			jjlog.debug("onStateChanged-------状态发生变化, isOnline = " + isOnline);
		}
	};

	private interface CallBack {
		void onResult(String openId);
	}

	private Runnable CIRCULARLY_INIT_TASK = new Runnable() {

		@Override
		public void run() {
			// Dropping any pending copy first keeps a single scheduled run, even if activate
			// posted the task while one was already waiting.
			mMainHandler.removeCallbacks(this);
			asyncGetOpenId(new CallBack() {
				@Override
				public void onResult(String openId) {
					jjlog.debug("prepare, init推送服务,openId = " + openId);
					List<String> subList = refitSubTypeList(sPushAppList);
					MessageCenter.prepare(AppEnv.context);
					MessageCenter.getInstance().init(MSG_LISTENER, openId, subList, true);
				}
			});
			// Scheduled right away, not after init answers, so the task runs again unless onBind
			// cancels it first.
			mMainHandler.postDelayed(this, getInitDelayTime());
		}
	};

	/**
	 * Always answers on the main thread: a cached logged-in user is used directly, otherwise the
	 * account service is asked and a missing user yields a null openId.
	 */
	private void asyncGetOpenId(final CallBack callback) {
		final SyvariaUCUser syvariaUser = SyvariaUCManager.getInstance().getLoggedUser(); 
		if (syvariaUser == null) {
			SyvariaUCManager.getInstance().getUserInfo(new ResultCallback<SyvariaUCManager.UserResult>() {
				@Override
				public void onResult(final SyvariaUCManager.UserResult result) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							SyvariaUCUser syvariaUser = result.getUser();
							if (syvariaUser != null) {
								callback.onResult(syvariaUser.getOpenId());
							} else {
								callback.onResult(null);
							}
						}
					});
				}
			});
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(syvariaUser.getOpenId());
				}
			});
		}
	}

	/**
	 * Returns false for null input, for a mid already in the message table, or for a failed
	 * insert.
	 */
	public boolean insertMsgInfo(PushMsgInfo info) {
		boolean ret = false;
		if (info != null) {
			boolean isRepeated = mDb.checkMsgRepeated(info.mid);
			if (!isRepeated) {
				ret = mDb.insertMsgInfo(info);
			}
		}
		return ret;
	}

	/**
	 * Each app becomes a key of its subtype and highest stored message id, and apps sharing a key
	 * get their non-empty extra infos joined with '|'. For example, two apps of type news with max
	 * id 12 and extras a and b give the single entry news,12,a|b, while one app with no extra
	 * gives news,12.
	 */
	private List<String> refitSubTypeList(List<PushAppInfo> pushAppList) {
		List<String> subList = new ArrayList<String>();
		Map<String, String> subMap = new HashMap<String, String>();

		for (PushAppInfo pInfo : pushAppList) {
			if (pInfo != null) {
				String type = pInfo.subType;
				long max_id = PushAppBiz.getInstance().getMaxMsgIdByType(type);
				String extraInfo = PushAppBiz.getInstance().getExtraInfoByTypeAndPkgName(pInfo.pkgName, type);
				String type_mid = type + "," + max_id;

				if (subMap.keySet() != null && subMap.keySet().contains(type_mid)) {
					// subMap已经拥有此类型,则在其extraInfo基础上添加extraInfo，  注意，key = type,mid , value = extraInfo(extraInfo1|extraInfo2)；
					String oldExtraInfo = subMap.get(type_mid);
					if (!TextUtils.isEmpty(extraInfo) && !TextUtils.isEmpty(oldExtraInfo)) {
						// 都有内容，则并列再列入
						subMap.put(type_mid, oldExtraInfo + "|" + extraInfo);
					} else {
						// 有空，则记不为空的
						if (TextUtils.isEmpty(oldExtraInfo)) {
							subMap.put(type_mid, extraInfo);
						} else if (TextUtils.isEmpty(extraInfo)) {
							subMap.put(type_mid, oldExtraInfo);
						}
					}
				} else {
					// subMap无此数据，则添加
					subMap.put(type_mid, extraInfo);
				}
			}
		}

		// The result follows the HashMap's iteration order, not the order of the input list.
		for (Map.Entry<String, String> entry : subMap.entrySet()) {
			String sub_info;
			String value = entry.getValue();
			if (!TextUtils.isEmpty(value)) {
				sub_info = entry.getKey() + "," + value;
			} else {
				sub_info = entry.getKey();
			}
			if (!subList.contains(sub_info)) {
				subList.add(sub_info);
			}
		}

		return subList;
	}

	private long getInitDelayTime() {
		// Delay in minutes: 1 on the first run, then twice the counter, so successive runs wait 1,
		// 4, 6, 8 minutes and so on.
		int delayCount = mInitCount != 1 ? mInitCount << 1 : mInitCount;
		jjlog.debug("做真正的激活推送服务的操作，" + delayCount + "分钟后重试～");
		mInitCount++;
		return delayCount * DELAY_INTERVAL_TIME;
	}

}
