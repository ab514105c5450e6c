package com.syvaria.contact.biz;

import android.content.Context;

import com.syvaria.common.AppEnv;
import com.syvaria.contact.biz.db.CallDb;
import com.syvaria.contact.biz.db.FreeCallDb;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.FreeCallInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.WatcherList;

import java.util.ArrayList;
import java.util.List;

public class CallBiz {
	private static final Object sInstanceLocker = new Object();
	private static CallBiz sInstance;
	
	public static void prepare(Context context) {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new CallBiz(context);
				}
			}
		}
	}
	
	public static CallBiz getInstance() {
		return sInstance;
	}

	private Object mLocker = new Object();
	
	private FreeCallDb mFreeCallDb;
	private CallDb mCallDb;

	private CallBiz(Context context) {
		mCallDb = new CallDb();
		mCallDb.open(context, null);
		mCallDb.registerChangedObserver(_DB_CHANGED_OBSERVER);
		
		mFreeCallDb = new FreeCallDb(context);
		mFreeCallDb.registerChangedObserver(_DB_CHANGED_OBSERVER);
	}

	public List<CallInfo> getAllCallInfo() {
		List<CallInfo> calls = mCallDb.queryAllCalls();
		List<FreeCallInfo> freeCalls = mFreeCallDb.queryAllCalls();
		if(freeCalls != null) {
			List<CallInfo> allCalls = new ArrayList<CallInfo>();
			if(calls != null) {
				allCalls.addAll(calls);
			}
			if(freeCalls != null) {
				allCalls.addAll(freeCalls);
			}
			calls = allCalls;
		}
		return calls;
	}

	public List<CallInfo> getCallInfoByNumber(PhoneNumberEx phoneNumberEx){
		List<CallInfo> calls = mCallDb.queryCallListByPhoneNumber(phoneNumberEx);
		List<FreeCallInfo> freeCalls = mFreeCallDb.queryCallListByPhoneNumber(phoneNumberEx);
		if(freeCalls != null) {
			List<CallInfo> allCalls = new ArrayList<CallInfo>();
			if(calls != null) {
				allCalls.addAll(calls);
			}
			if(freeCalls != null) {
				allCalls.addAll(freeCalls);
			}
			calls = allCalls;
		}
		return calls;
	}
	
	public List<CallInfo> getMissedCallInfos() {
		return mCallDb.queryUnreadMissCallList();
	}

	public void updateMultiCallAsRead(List<Long> callIds) {
		synchronized (mLocker) {
			mCallDb.updateCallsAsRead(callIds);
			_fireOnCallSituationChanged();
		}
	}

	public int getMissCallCount() {
		return mCallDb.queryUnreadMissCallCount();
	}

	public boolean deleteAll() {
		synchronized (mLocker) {
			boolean success = mCallDb.deleteAllCalls();
			mFreeCallDb.deleteAll();
			_fireOnCallDataChanged();
			return success;
		}
	}

	public boolean delete(List<Long> idList) {
		synchronized (mLocker) {
			List<Long> callIds = new ArrayList<Long>();
			List<Long> freecallIds = new ArrayList<Long>();
			for(Long id : idList) {
				// ids from 500000 on belong to free calls
				if(id >= 500000L) {
					freecallIds.add(id);
					continue;
				}
				callIds.add(id);
			}
			boolean success = mCallDb.deleteCalls(callIds);
			mFreeCallDb.delete(freecallIds);
			_fireOnCallDataChanged();
			return success;
		}
	}
	
	public long insertFreeCall(FreeCallInfo freecall){
		synchronized (mLocker) {
			if(freecall == null) return 0L;
			return mFreeCallDb.insert(freecall);
		}
	}

	private final Runnable _ON_CALL_DATA_CHANGED_R = new Runnable() {
		@Override
		public void run() {
			AppEnv.mainHandler.removeCallbacks(this);
			synchronized (m_watchers) {
				for(CallBiz.ICallBizWatcher w : m_watchers) {
					w.onCallDataChanged();
				}
			}
		}
	};

	private Runnable _DB_CHANGED_OBSERVER = new Runnable() {
		@Override
		public void run() {
			_fireOnCallDataChanged();
		}
	};

	private final Runnable _ON_CALL_SITUATION_CHANGED_R = new Runnable() {
		@Override
		public void run() {
			AppEnv.mainHandler.removeCallbacks(this);
			synchronized (m_watchers) {
				for(CallBiz.ICallBizWatcher w : m_watchers) {
					w.onCallSituationChanged();
				}
			}
		}
	};

	private WatcherList<ICallBizWatcher> m_watchers = new WatcherList<ICallBizWatcher>();

	public void registerWatcher(ICallBizWatcher w) {
		synchronized (m_watchers) {
			m_watchers.register(w);
		}
	}

	public void unregisterWatcher(ICallBizWatcher w) {
		synchronized (m_watchers) {
			m_watchers.unregister(w);
		}
	}

	public interface ICallBizWatcher {
		public void onCallDataChanged();
		public void onCallSituationChanged();
	}
	
	private void _fireOnCallDataChanged() {
		AppEnv.mainHandler.post(_ON_CALL_DATA_CHANGED_R);
	}
	
	private void _fireOnCallSituationChanged() {
		AppEnv.mainHandler.post(_ON_CALL_SITUATION_CHANGED_R);
	}

}
