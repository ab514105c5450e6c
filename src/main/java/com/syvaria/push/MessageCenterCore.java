/*
 * Manages one push-messaging backend for the app through a lazily created singleton. After init,
 * it asks a server which push version to use, creates the matching adapter and replays messages
 * that arrived before that adapter existed. The version request runs on the main looper and
 * re-posts itself with growing delays until a parseable version arrives. mAdapter, guarded by
 * mLocker, is the shared state that every public operation checks, and pushMessage caches messages
 * per version while it is null. prepare must run before getInstance, and init must run before any
 * message can be digested.
 */
package com.syvaria.push;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.model.IMsgListener;
import com.syvaria.model.Version;
import com.syvaria.push.util.CombinedLog;
import com.syvaria.push.util.CookieUtil;
import com.syvaria.push.util.HttpUtil;
import com.syvaria.push.util.JsonUtil;
import com.syvaria.push.util.PrepareTool;
import com.syvaria.push.util.SharepreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MessageCenterCore
{
	private static final String TAG = "SyvariaPush_MessageCenterCore";
	private static final CombinedLog jjlog = new CombinedLog(TAG);
	
	// 重试延时的单位：一分钟
	private static final long DELAY_INTERVAL_TIME = 1 * 60 * 1000;
	
	private Context mContext;
	private IMsgListener mListener;
	private Handler mMainHandler;
	private String mOpenId;
	private List<String> mSubList;
	
	private BaseMsgAdapter mAdapter;
	private Object mLocker = new Object();
	/**
	 * Number of version-fetch retries scheduled so far; it drives the back-off and is only ever
	 * incremented.
	 */
	private int mCount = 0;
	/**
	 * When true, a fetched version always recreates the adapter, even if the version and client id
	 * are unchanged.
	 */
	private boolean isForce; // 是否强制激活
	
	/**
	 * Messages received while no adapter exists, keyed by the adapter version they target;
	 * createAndInitAdapter drains the entry for its own version.
	 */
	private Map<MessageCenter.MsgAdapterVersion, List<Object>> mCache = new HashMap<MessageCenter.MsgAdapterVersion, List<Object>>();
	
	private static final Object _instanceLocker = new Object();
	private static volatile MessageCenterCore _instance = null;
	
	/**
	 * Double-checked locking on the volatile _instance builds only one core even if several
	 * threads call prepare at once; later calls ignore their context.
	 */
	public static void prepare(Context context) {
		if (_instance == null) {
			synchronized(_instanceLocker) {
				if (_instance == null) {
					_instance = new MessageCenterCore(context);
				}
			}
		}
	}
	
	public static boolean isPrepare() {
		return (_instance != null);
	}
	
	public static MessageCenterCore getInstance() {
		if(_instance == null) {
			throw new RuntimeException("you should first call MessageCenterCore.prepare!");
		}
		
		return _instance;
	}
	
	private MessageCenterCore(Context context)
	{
		mContext = context;
		// The version-fetch task and all its delayed retries are posted to this main-looper
		// handler.
		mMainHandler = new Handler(mContext.getMainLooper());
		PrepareTool.prepare(mContext);
		OemManager.prepare(mContext);
	}
	
	public void init(IMsgListener listener, String openId, List<String> subList)
	{
		mListener = listener;
		mOpenId = openId;
		mSubList = subList;
		asyncGetMessageCenterVersion();
	}
	
	public void init(IMsgListener listener, String openId, List<String> subList, boolean isForce)
	{
		// The flag is stored before delegating, so the fetch started by init already sees it.
		this.isForce = isForce;
		
		jjlog.debug("强制激活，init方法, isForce = " + isForce);
		
		init(listener, openId, subList);
	}
	
	public void unSubscribe(List<String> subList)
	{
		synchronized (mLocker) {
			if (mAdapter != null)
			{
				try {
					mAdapter.unSubscribe(subList);
				} catch (Exception e) {
					if (mListener != null)
					{
						mListener.onError(1008);
					}
				}
			}
		}
	}
	
	public IMsgListener getListener() {
		return mListener;
	}
	
	/**
	 * 关闭当前Adapter，然后置NULL；没有Adapter时按已保存的推送版本关闭
	 */
	public void close()
	{
		synchronized (mLocker) {
			if (mAdapter != null)
			{
				try{
					mAdapter.close();
					if (mListener != null)
					{
						mListener.onClosed();
					}
					// The adapter is dropped only after close succeeds; if close throws, the
					// adapter is kept and error 1000 is reported instead.
					mAdapter = null;
				} catch (Exception e) {
					if (mListener != null)
					{
						mListener.onError(1000);
					}
				}
			} else {
				// Without a live adapter, a temporary one is built from the saved version solely
				// to call close on it; onClosed is not reported in this branch.
				String oldVersion = SharepreferenceHelper.getCurPushVersion();
				if (!TextUtils.isEmpty(oldVersion)) {
					BaseMsgAdapter adapter = createAdapterBy(oldVersion);
					if (adapter != null) {
						adapter.close();
					}
				}
			}
		}
	}
	
	/**
	 * 异步获取推送版本
	 */
	private synchronized void asyncGetMessageCenterVersion() {
		jjlog.debug("开始获取推送版本");
		mMainHandler.post(ASYNC_GET_PUSH_VERSION_TASK);
	}
	
	private Runnable ASYNC_GET_PUSH_VERSION_TASK = new Runnable() {
		@Override
		public void run() {
			HttpUtil.getInstance().asyncGetPushVersion(mContext, new HttpUtil.ICallback() {

				@Override
				public void onResult(String data) {
					Version ver = JsonUtil.convertToVersion(data);
					if (ver != null) {
						// Removes any queued retry so that a pending delayed post cannot start
						// another fetch after this success.
						mMainHandler.removeCallbacks(ASYNC_GET_PUSH_VERSION_TASK);
						
						String curVersion = ver.version;
						String curDomain = ver.domain;
						jjlog.debug("得到新版本号 = " + curVersion);
						jjlog.debug("得到当前domain = " + curDomain);
						
						String oldVersion = SharepreferenceHelper.getCurPushVersion();
						jjlog.debug("得到旧版本号 = " + oldVersion);
						String clientId = SharepreferenceHelper.getClientId("getui_client_id");
						jjlog.debug("得到旧clientId = " + clientId);
						// The adapter is (re)created when forced, when none exists yet, when no
						// version was saved, when the server version differs from the saved one,
						// or when no getui client id is stored; otherwise the current adapter is
						// kept.
						if (isForce
								|| mAdapter == null
								|| TextUtils.isEmpty(oldVersion)
								|| (!oldVersion.equals(curVersion))
								|| TextUtils.isEmpty(clientId)) {
							jjlog.debug("init方法，需要上报！！！！");
							// Domain and version are persisted before the adapter is created, so
							// close can later rebuild the same adapter type from storage.
							SharepreferenceHelper.setCurDomain(curDomain);
							SharepreferenceHelper.setCurPushVersion(curVersion);
							createAndInitAdapter(ver.version);
						} else {
							jjlog.debug("init方法，不-----需要上报！！！！");
						}
					} else {
						// An unparseable response schedules another attempt using the back-off
						// delay.
						mMainHandler.postDelayed(ASYNC_GET_PUSH_VERSION_TASK, getPushVersionDelayTime());
					}
				}

				@Override
				public void onError(int errCode) {
					// A failed request also retries, and the error code is forwarded to the
					// listener as well.
					mMainHandler.postDelayed(ASYNC_GET_PUSH_VERSION_TASK, getPushVersionDelayTime());
					if (mListener != null) {
						mListener.onError(errCode);
					}
				}
				
			});
		}
	};
	
	/**
	 * Returns null for any version other than "syvaria" or "getui".
	 */
	private synchronized BaseMsgAdapter createAdapterBy(String version) {
		BaseMsgAdapter ret = null;
		if ("syvaria".equals(version)) {
			jjlog.debug("创建极简Adapter");
			ret = new SyvariaMsgAdapter(mContext);
		} else if ("getui".equals(version)) {
			jjlog.debug("创建个推Adapter");
			ret = new GeTuiMsgAdapter(mContext);
		}
		
		return ret;
	}
	
	/**
	 * Takes both this object's monitor and mLocker; the nested call to the synchronized
	 * createAdapterBy re-enters the same monitor.
	 */
	private synchronized void createAndInitAdapter(String version) {
		synchronized (mLocker) {
			mAdapter = createAdapterBy(version);
			if (mAdapter != null) {
				mAdapter.init(mListener, mOpenId, mSubList);
				// Cached messages for this adapter's version are replayed before their entry is
				// removed; messages cached under another version stay in the map.
				List<Object> msgList = getMsgInCache(mAdapter.getVersion());
				if (msgList != null) {
					jjlog.debug("创建Adapter,缓存消息队列不为空，重新消化数据~缓存数据条数= " + msgList.size());
					for (Object msg : msgList) {
						mAdapter.digest(msg);
					}
				}
				clearCache(mAdapter.getVersion());
				
				String clientId = PushManager.getInstance().getClientid(mContext);
				jjlog.debug("------------------- clientId = " + clientId);
				jjlog.debug("------------------- mSubList = " + mSubList);
				jjlog.debug("------------------- mOpenId = " + mOpenId);
				
				// Binding happens here only if the Getui push manager already reports a client id
				// and there is an openId and a non-empty subscription list; otherwise binding is
				// left to onConnected.
				if (!TextUtils.isEmpty(clientId)
						&& (!TextUtils.isEmpty(mOpenId))
						&& (mSubList != null && (!mSubList.isEmpty()))) {
					mAdapter.bind(mOpenId, mSubList);
				}
			} else {
				// An unknown version leaves mAdapter null and reports 1100.
				mListener.onError(1100);
			}
		}
	}
	
	/**
	 * Returns true only when the current adapter matches msgVersion and digests the data. A cached
	 * message returns false, and a message for a different version is neither digested nor cached.
	 */
	public boolean pushMessage(MessageCenter.MsgAdapterVersion msgVersion, Object msgData)
	{
		boolean ret  = false;
		synchronized (mLocker) {
			if (mAdapter == null)
			{
				jjlog.debug("pushMessage----mAdapter为null,无法消化数据，先缓存");
				saveToCache(msgVersion, msgData);
			} else if (mAdapter.getVersion() == msgVersion) {
				ret = mAdapter.digest(msgData);
			}
		}
		
		return ret;
	}
	
	public void unBind(String openId)
	{
		synchronized (mLocker) {
			if (mAdapter != null)
			{
				try {
					mAdapter.unBind(openId, new BaseMsgAdapter.UnbindCallback() {

						@Override
						public void onUnbindSuccess() {
							mListener.onUnbind();
							// After a successful unbind, clear wipes the stored client ids, domain
							// and cookies and drops the adapter, so the next init must create a
							// fresh one.
							clear();
						}

						@Override
						public void onUnbindFail(int errCode) {
							mListener.onError(errCode);
						}
					});
				} catch (Exception e) {
					if (mListener != null)
					{
						mListener.onError(1010);
					}
				}
			}
		}
	}
	
	public void clear(){
		synchronized (mLocker){
			jjlog.debug("解除绑定成功，清除本地数据!!!!!");
			
			SharepreferenceHelper.setClientId("getui_client_id", null);
			SharepreferenceHelper.setClientId("syvaria_client_id", null);
			SharepreferenceHelper.setCurDomain(null);
			CookieUtil.clearCookie();
			
			mAdapter = null;
		}
	}
	
	public void onError(int errCode)
	{
		if (mListener != null)
		{
			mListener.onError(errCode);
		}
	}
	
	public void onOpen()
	{
		if (mListener != null)
		{
			mListener.onConnected();
		}
	}
	
	public void onClose()
	{
		if (mListener != null)
		{
			mListener.onClosed();
		}
	}
	
	public void onBind()
	{
		if (mListener != null)
		{
			mListener.onBind();
		}
	}
	
	/**
	 * The adapter binds only when the connected backend is the current one; a connect event for
	 * another version is ignored.
	 */
	public void onConnected(MessageCenter.MsgAdapterVersion msgVersion)
	{
		synchronized (mLocker) {
			if (mAdapter == null) {
				if (mListener != null) {
					mListener.onError(1100);
				}
			} else {
				if (msgVersion == mAdapter.getVersion()) {
					mAdapter.bind(mOpenId, mSubList);
				}
			}
		}
	}
	
	public void onStateChanged(boolean isOnline) {
		jjlog.debug("onStateChanged="+isOnline+" listener="+mListener);
		if (mListener != null)
		{
			mListener.onStateChanged(isOnline);
		}
	}
	
	private void saveToCache(MessageCenter.MsgAdapterVersion msgVersion, Object msgData) {
		synchronized (mCache) {
			List<Object> msgList = mCache.get(msgVersion);
			if (msgList == null) {
				msgList = new ArrayList<Object>();
				mCache.put(msgVersion, msgList);
			}
			msgList.add(msgData);
		}
	}
	
	private List<Object> getMsgInCache(MessageCenter.MsgAdapterVersion msgVersion) {
		return mCache.get(msgVersion);
	}
	
	private void clearCache(MessageCenter.MsgAdapterVersion version) {
		synchronized (mCache) {
			mCache.remove(version);
		}
	}
	
	/**
	 * The delay grows linearly with each call: mCount 0 gives 0 minutes, then 1 gives 2, 2 gives
	 * 4, and 3 gives 6, so retries wait 0, 2, 4 and 6 minutes, and so on.
	 */
	private long getPushVersionDelayTime() {
		long delayMinutes = 0L;
		
		if(mCount != 0) {
			// Shifting left by one doubles the count; for example, mCount 3 yields 6 minutes,
			// which is 360000 ms.
			delayMinutes = mCount << 1;
		}
		
		jjlog.debug("获取版本号，" + delayMinutes + "分钟后重试～");
		
		mCount++;
		
		return DELAY_INTERVAL_TIME * delayMinutes;
	}
}
