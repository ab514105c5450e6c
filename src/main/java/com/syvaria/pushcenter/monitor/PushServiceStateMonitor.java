/*
 * Re-activates push subscriptions while the push service reports itself offline. startMonitor
 * lazily creates one background handler thread and posts the check task after three minutes. The
 * task then reposts itself every thirty minutes for as long as the service stays offline.
 */
package com.syvaria.pushcenter.monitor;

import android.os.Handler;
import android.os.HandlerThread;

import com.syvaria.push.util.SharepreferenceHelper;
import com.syvaria.pushcenter.biz.PushAppBiz;
import com.syvaria.pushcenter.biz.PushMsgBiz;
import com.syvaria.pushcenter.model.PushAppInfo;
import com.syvaria.pushcenter.util.CombinedLog;

import java.util.List;

public class PushServiceStateMonitor {
	private static final String TAG = "PushServiceStateMonitor";

	private static CombinedLog logger = new CombinedLog(TAG);
	private static Handler mMonitorHandler;
	// 30分钟
	private static final long CIRCULARLY_DELAY_TIME_INTERVAL = 1800000L;

	public static void startMonitor() {
		logger.debug("启动Monitor，监控推送服务在线状态,首次启动延迟3分钟");
		// The handler is kept in a static field, so later calls reuse the same thread.
		if (null == mMonitorHandler) {
			// 初始化推送服务在线状态的Monitor线程
			logger.debug("第一次启动，Monitor为空，做初始化");
			HandlerThread handlerThread = new HandlerThread("push_service_online_state_monitor");
			handlerThread.start();
			mMonitorHandler = new Handler(handlerThread.getLooper());
		}
		// 首次延迟3分钟
		mMonitorHandler.postDelayed(PUSH_SERVICE_ONLINE_STATE_TASK, 180000L);
	}

	/**
	 * When the stored online flag is true, the task returns without reposting, so checks stop
	 * until startMonitor posts it again.
	 */
	private static Runnable PUSH_SERVICE_ONLINE_STATE_TASK = new Runnable() {
		@Override
		public void run() {
			// 判断推送服务是否在线
			boolean isOnlineState = SharepreferenceHelper.getPushServiceOnlineState();
			// 如果离线，那么启动推送服务
			if (!isOnlineState) {
				// 清空任务，等待下一次执行
				mMonitorHandler.removeCallbacks(this);
				List<PushAppInfo> pushAppList = PushAppBiz.getInstance().getPushAppList();
				PushMsgBiz.getInstance().activate(pushAppList);
				// 延迟30分钟后再次执行这一逻辑
				logger.debug("30分钟后，再次检测是否在线");
				mMonitorHandler.postDelayed(this, CIRCULARLY_DELAY_TIME_INTERVAL);
			}
		}
	};
}
