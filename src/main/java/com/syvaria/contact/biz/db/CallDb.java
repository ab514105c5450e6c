/*
 * Keeps an in-memory copy of the device call log, indexed by call id (newest first), by
 * phone-number tag and by unread missed calls, and answers queries from it under one lock. open
 * starts a worker thread, registers a provider observer and pages the log into the cache. After
 * that, each debounced provider change loads newer rows, then re-checks older rows window by
 * window for deletions and read changes. Deletes and read-marking go straight to the provider and
 * are queued as pending operations, applied to the cache only while it is idle; until then queries
 * overlay the queue on copies.
 */
package com.syvaria.contact.biz.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.CallLog;
import android.text.TextUtils;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.util.LangUtil;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.WatcherList;
import com.syvaria.contact.biz.util.CursorUtil;
import com.syvaria.home.BuildInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CallDb {
	/**
	 * An always-true base clause, so dbQueryOrderedSlice can append each id bound as " and ..."
	 * without tracking whether a clause came first.
	 */
	private static final String _SELECT_WHERE_MUST_PART 
	= "(1 = 1)";
	
	private static final String[] _ALL_DEF_PROJECTION = new String[] {
		CallLog.Calls._ID,
		CallLog.Calls.NUMBER,
		CallLog.Calls.TYPE,
		CallLog.Calls.DATE,
		CallLog.Calls.DURATION,
		CallLog.Calls.NEW,
	};
	
	private static final String[] _RT_PROJECTION = new String[] {
		CallLog.Calls._ID,
		CallLog.Calls.TYPE,
		CallLog.Calls.NEW,
	};
	
	/**
	 * Page sizes in rows; a page shorter than this is taken to mean the provider has no older
	 * rows, which ends a loading or refresh pass.
	 */
	private static int _INITING_SLICE_MAX_SIZE = 100;
	private static int _UPDATING_SLICE_MAX_SIZE = 100;
	
	/**
	 * Milliseconds a provider change waits before the cache reacts, so a burst of changes inside
	 * this window leads to one refresh.
	 */
	private static long _REACT_DB_CHANGED_DELAY = 600;
	/**
	 * Milliseconds between successive page queries, so other work queued on the worker thread can
	 * run between pages.
	 */
	private static long _BREATHE_DURATION = 10;
	
	private static boolean _UNREAD_MISS_OBSERVER_ENABLED = false; // 当前未启用
	
	/**
	 * Negates the natural order so maps built with it iterate from the largest id down: firstKey
	 * is the newest call and lastKey the oldest.
	 */
	private static final Comparator<Long> _ID_DESC_COMPARATOR 
		= new Comparator<Long>() {
		public int compare(Long object1, Long object2) {
			return -LangUtil.compareLong(object1, object2);
		}
	};
	
	private static interface IItemFilter {
		public boolean pass(CallInfo ci);
	}
	
	private static final IItemFilter _UNREAD_MISS_FILTER
	= new IItemFilter() {
		@Override
		public boolean pass(CallInfo ci) {
			return !ci.read && ci.type == CallLog.Calls.MISSED_TYPE;
		}
	};
	
	/**
	 * Kinds of queued cache changes; only DELETE_ALL, DELETE_MULTI, UPDATE_ALL_AS_READ and
	 * UPDATE_MULTI_AS_READ are created by the methods here.
	 */
	private static enum PendingOpType {
		INSERT,
		UPDATE,
		DELETE_ALL,
		DELETE_MULTI,
		UPDATE_ALL_AS_READ,
		UPDATE_MULTI_AS_READ,
	}
	
	private static class PendingOp {
		public PendingOpType type = null;
		public List<Long> idList = null; // for delete | update as read
		public CallInfo info = null; // for update
	}
	
	/**
	 * Debounces provider changes: each onChange posts this with a delay, and the first copy to run
	 * removes the other queued copies before flagging the change and scheduling a refresh check.
	 */
	private final Runnable _REACT_DB_CHANGED_R = new Runnable() {
		public void run() {
			m_dbHandler.removeCallbacks(_REACT_DB_CHANGED_R);
			
			synchronized (m_lock) {
				m_dbChanged = true;
				
				m_dbHandler.post(new Runnable() {
					public void run() {
						_updateCacheIf();
					}
				});
			}
		}
	};

	private Context m_context = null;
	private ContentResolver m_contentResolver = null;
	
	private ContentObserver m_observer = null;
	
	private HandlerThread m_dbThread = null;
	private Handler m_dbHandler = null;
	
	private String[] m_defProjection = null;
	
	/**
	 * Guards the caches, the pending queue and the three state flags below; m_cacheUpdating is
	 * true from the start of a refresh pass until its final page is handled.
	 */
	private Object m_lock = new Object();
	private boolean m_cacheInited = false;
	private boolean m_dbChanged = false;
	private boolean m_cacheUpdating = false;
	
	/**
	 * Primary cache keyed by call id in descending order; the two maps below hold the same
	 * CallInfo objects, not copies, so an in-place change shows through all three.
	 */
	private SortedMap<Long, CallInfo> m_sortedCache 
		= new TreeMap<Long, CallInfo>(_ID_DESC_COMPARATOR);
	/**
	 * Buckets of cached calls keyed by phoneNumberEx.tag; a bucket is removed as soon as it
	 * becomes empty.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, SortedMap<Long, CallInfo>> m_phMapCacheRef
		= new HashMap();
	
	private Map<Long, CallInfo> m_unreadMissCacheRef
		= new HashMap<Long, CallInfo>();
	private Map<Long, ContentObserver> m_newMissObMap
		= new HashMap<Long, ContentObserver>();
	
	/**
	 * Operations already written to the provider but not yet applied to the cache, in the order
	 * they were made.
	 */
	private List<PendingOp> m_pendingOpList = new ArrayList<PendingOp>();
	
	private WatcherList<Runnable> m_changedObservers = new WatcherList<Runnable>();
	
	/**
	 * The observer is registered before the first load is posted, so a change made during loading
	 * sets m_dbChanged and is picked up by the _updateCacheIf call at the end of _init.
	 */
	public void open(Context context, final Runnable done) {
		m_context = context;
		m_contentResolver = m_context.getContentResolver();
		
		m_dbThread = new HandlerThread("call db 2 thread");
		m_dbThread.start();
		m_dbHandler = new Handler(m_dbThread.getLooper());
		
		m_observer = new ContentObserver(m_dbHandler) {
			@Override
			public void onChange(boolean selfChange) {
				m_dbHandler.postDelayed(_REACT_DB_CHANGED_R, _REACT_DB_CHANGED_DELAY);
			}
		};
		m_contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, m_observer);
		
		// 加载
		_init(done);
	}
	
	/**
	 * The looper quits through a posted task, so work already queued on the worker thread runs
	 * before it stops.
	 */
	public void close() {
		synchronized (m_lock) {
			_unregAllUnreadMissObservers();
			
			m_contentResolver.unregisterContentObserver(m_observer);
			
			m_dbHandler.removeCallbacks(_REACT_DB_CHANGED_R);
			m_dbHandler.post(new Runnable() {
				@Override
				public void run() {
					m_dbThread.getLooper().quit();
				}
			});
		}
	}
	
	/**
	 * Built once, lazily. Column order must match the reads in _makeCallInfoBy: the six base
	 * columns, then security_level when both spam-recognition checks pass, then the SIM id column
	 * on multi-SIM platforms that name one.
	 */
	private String[] getDefProjection() {
		if (m_defProjection == null) {
			synchronized (this) {
				if (m_defProjection == null) {
					ArrayList<String> defProj = new ArrayList<String>();
					defProj.addAll(Arrays.asList(_ALL_DEF_PROJECTION));
					if (BuildInfo.ENABLE_RECOGNITION_SPAM_PHONE) {
						if (OemManager.getInstance().getOemType() == OemType.SYVARIA) {
							defProj.add("security_level");
						}
					}
					String callIdFieldName = Plaforms.getPlaformManager().getCallSimIdFieldName();
					if(Plaforms.getPlaformManager().isMSim() &&!TextUtils.isEmpty(callIdFieldName)) {
						defProj.add(callIdFieldName);
					}
					m_defProjection = new String[defProj.size()];
					defProj.toArray(m_defProjection);
				}
			}
		}		
		return m_defProjection;
	}
	
	/**
	 * Reads columns by position, so the projection order decides each field. NEW equal to 0 means
	 * read. The SIM column is detected by count: with seven columns already read and a cursor of
	 * eight, the eighth becomes phoneId; otherwise phoneId is -1.
	 */
	private final CallInfo _makeCallInfoBy(Cursor cursor, boolean onlyRt) {
		CallInfo ret = new CallInfo();
		
		int i = 0;
		if (!onlyRt) {
			ret.callId = CursorUtil.getLong(cursor, i++, 0);
			ret.phoneNumberEx 
				= PhoneNumberEx.valueOf(CursorUtil.getString(cursor, i++));
			ret.type = CursorUtil.getInt(cursor, i++, 0);
			ret.date = CursorUtil.getLong(cursor, i++, 0);
			ret.duration = CursorUtil.getLong(cursor, i++, 0);
			ret.read = CursorUtil.getInt(cursor, i++, 0) == 0;
			if (BuildInfo.ENABLE_RECOGNITION_SPAM_PHONE) {
				if (OemManager.getInstance().getOemType() == OemType.SYVARIA) {
					ret.securityLevel = CursorUtil.getInt(cursor, i++, -1);
				}
			}
			if (cursor.getColumnCount() > i) {
				ret.phoneId = Plaforms.getPlaformManager().getPhoneIdBySimId(m_context, CursorUtil.getInt(cursor, i++, 0));
			} else {
				ret.phoneId = -1;
			}
		} else {
			ret.callId = CursorUtil.getLong(cursor, i++, 0);
			ret.type = CursorUtil.getInt(cursor, i++, 0);
			ret.read = CursorUtil.getInt(cursor, i++, 0) == 0;
		}

		_doFixCallInfo(ret);
		return ret;
	}
	
	// 调整 call info, 解决不统一的信息
	private static final void _doFixCallInfo(CallInfo info) {
		// 未读但类型不是未接
		//  -- 相当于什么都没有发生过
		if (!info.read && info.type != CallLog.Calls.MISSED_TYPE) {
			// For example, an incoming call with NEW = 1 is cached as read, so only missed calls
			// can count as unread.
			info.read = true;
		}
	}
	
	/**
	 * While _UNREAD_MISS_OBSERVER_ENABLED is false, this and the two methods below do nothing and
	 * m_newMissObMap stays empty.
	 */
	private void _regUnreadMissObserverOn(final long id) {
		if (_UNREAD_MISS_OBSERVER_ENABLED) {
			ContentObserver ob = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					synchronized (m_lock) {
						_doReloadItem(id);
						_notifyChangedObserver();
					}
				}
			};
			m_contentResolver.registerContentObserver(
					Uri.withAppendedPath(
							CallLog.Calls.CONTENT_URI, Long.toString(id)), 
					true, ob);
			
			ContentObserver oldOb = m_newMissObMap.put(id, ob);
			if (oldOb != null) {
				m_contentResolver.unregisterContentObserver(oldOb);
			}
		}
	}
	
	private void _unregUnreadMissObserverOn(long id) {
		if (_UNREAD_MISS_OBSERVER_ENABLED) {
			ContentObserver ob = m_newMissObMap.remove(id);
			if (ob != null) {
				m_contentResolver.unregisterContentObserver(ob);
			}
		}
	}
	
	private void _unregAllUnreadMissObservers() {
		if (_UNREAD_MISS_OBSERVER_ENABLED) {
			for (ContentObserver ob : m_newMissObMap.values()) {
				m_contentResolver.unregisterContentObserver(ob);
			}
			m_newMissObMap.clear();
		}
	}
	
	private void _clearCache() {
		m_sortedCache.clear();
		m_phMapCacheRef.clear();
		m_unreadMissCacheRef.clear();
		_unregAllUnreadMissObservers();
	}
	
	/**
	 * The continuous flag plays no part; each item goes through the same add-or-update path.
	 */
	private void _putSliceIntoCache(SortedMap<Long, CallInfo> slice, boolean continuous) {
		if (slice != null && !slice.isEmpty()) {
			for (CallInfo item : slice.values()) {
				_doAddOrUpdateItemIntoPhMapCacheRef(item);
			}
		}		
	}
	
	/**
	 * Keeps the three indexes in step for one item. For example, if cached id 42 had tag A and the
	 * new item has tag B, it is put in bucket B and removed from A, and A is dropped if empty. The
	 * unread-missed map gains or loses the id when that status changes.
	 */
	private void _doAddOrUpdateItemIntoPhMapCacheRef(CallInfo itemRef) {
		// update m_sortedCache and get last value
		CallInfo oldRef = m_sortedCache.put(itemRef.callId, itemRef);
		SortedMap<Long, CallInfo> oldSubMap = null;
		if (oldRef != null) {
            oldSubMap = m_phMapCacheRef.get(oldRef.phoneNumberEx.tag);
        }

        SortedMap<Long, CallInfo> newSubMap = null;
        if (oldRef == null || !(oldRef.phoneNumberEx.tag.equals(itemRef.phoneNumberEx.tag))) {
            newSubMap = m_phMapCacheRef.get(itemRef.phoneNumberEx.tag);
        } else {
            newSubMap = oldSubMap;
        }
        if (newSubMap == null) {
            newSubMap = new TreeMap<Long, CallInfo>();
            m_phMapCacheRef.put(itemRef.phoneNumberEx.tag, newSubMap);
        }
		if (newSubMap != null) {
			newSubMap.put(itemRef.callId, itemRef);
		}
		if (oldSubMap != null && oldSubMap != newSubMap) { // 号码不同
            oldSubMap.remove(oldRef.callId);
        	if (oldSubMap.isEmpty()) {
        		m_phMapCacheRef.remove(oldRef.phoneNumberEx.tag);
			}
        }
		boolean oldUnreadMiss = (oldRef != null 
			&& !oldRef.read && oldRef.type == CallLog.Calls.MISSED_TYPE);
		boolean newUnreadMiss = (!itemRef.read 
			&& itemRef.type == CallLog.Calls.MISSED_TYPE);
		if (newUnreadMiss) {
			m_unreadMissCacheRef.put(itemRef.callId, itemRef);
			if (!oldUnreadMiss) {
            	_regUnreadMissObserverOn(itemRef.callId);
            }
		} else if (oldUnreadMiss){
			m_unreadMissCacheRef.remove(oldRef.callId);
        	_unregUnreadMissObserverOn(oldRef.callId);
		}
	}
	
	/**
	 * Reverses _doAddOrUpdateItemIntoPhMapCacheRef for one id; an id not in the cache is ignored.
	 */
	private void _removeItemFromCacheById(long id) {
		CallInfo item = m_sortedCache.remove(id);
		if (item != null) {
			Map<Long, CallInfo> subMap = m_phMapCacheRef.get(item.phoneNumberEx.tag);
			if (subMap != null) {
				subMap.remove(item.callId);
				if (subMap.isEmpty()) {
					m_phMapCacheRef.remove(item.phoneNumberEx.tag);
				}
			}
			if (!item.read && item.type == CallLog.Calls.MISSED_TYPE) {
				m_unreadMissCacheRef.remove(item.callId);
				_unregUnreadMissObserverOn(item.callId);
			}
		}
	}
	
	/**
	 * DELETE_MULTI re-queries each id after removing it, so a row the provider still holds comes
	 * back into the cache, while a deleted one returns an empty result and stays out.
	 */
	private void _doApplyPendingOp(PendingOp op) {
		switch (op.type) {
		case INSERT: {
			_doReloadItem(op.info.callId);
		} break;
		case UPDATE: {
			_doReloadItem(op.info.callId);
		} break;
		case DELETE_ALL: {
			_clearCache();
			// Forces the next _updateCacheIf to start a full refresh pass instead of only applying
			// pending operations.
			m_dbChanged = true;
		} break;
		case DELETE_MULTI: {
			for (long id : op.idList) {
				_removeItemFromCacheById(id);
				_doReloadItem(id);
			}
		} break;
		case UPDATE_ALL_AS_READ: {
			// Marks the shared cached objects in place, so every index sees the change at once.
			for (CallInfo item : m_sortedCache.values()) {
				item.read = true;
			}
			m_unreadMissCacheRef.clear();
			_unregAllUnreadMissObservers();
		} break;
		case UPDATE_MULTI_AS_READ: {
			for (long id : op.idList) {
				CallInfo item = m_sortedCache.get(id);
				if (item != null) {
					if (!item.read && item.type == CallLog.Calls.MISSED_TYPE) {
                        m_unreadMissCacheRef.remove(id);
                    }
					item.read = true;
					_unregUnreadMissObserverOn(id);
				}
			}
		} break;
		}
	}
	
	private void _init(final Runnable done) {
		m_dbHandler.post(new Runnable() {
			@Override
			public void run() {
				_doInitNextSlice(Long.MAX_VALUE, done);
			}
		});
	}
	
	/**
	 * Pages from the newest id downward. For example, a page holding ids 1000 down to 901 leads to
	 * a next call with maxId 900. It stops on a short page or a failed query. Note that done runs
	 * on the worker thread while m_lock is held.
	 */
	private void _doInitNextSlice(long maxId, final Runnable done) {
		SortedMap<Long, CallInfo> slice 
			= dbQueryOrderedSlice(0, maxId, _UPDATING_SLICE_MAX_SIZE, false);
		
		// 锁
		synchronized (m_lock) {
			if (slice != null && !slice.isEmpty()) {
				_putSliceIntoCache(slice, true);
				_notifyChangedObserver();
			}
			
			// 是否可以结束了？
			if (slice == null || slice.size() < _UPDATING_SLICE_MAX_SIZE) {
				m_cacheInited = true;
				
				if (done != null) {
					done.run();
				}
				
				_updateCacheIf();
				
				return;
			}
		}
		
		// 迭代一下下个
		if (slice != null && slice.size() >= _INITING_SLICE_MAX_SIZE) {
			final long nextMaxId = slice.lastKey() - 1;
			m_dbHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_doInitNextSlice(nextMaxId, done);
				}
			}, _BREATHE_DURATION);
		}
	}
	
	/**
	 * Runs only after the first load and never during a refresh. A pending change flag starts a
	 * new pass; otherwise queued operations are applied.
	 */
	private void _updateCacheIf() {
		synchronized (m_lock) {
			if (m_cacheInited && !m_cacheUpdating) {
				if (m_dbChanged) {
					m_dbChanged = false;
					m_cacheUpdating = true;
					
					m_dbHandler.post(new Runnable() {
						@Override
						public void run() {
							_doLoadNewSlice();
						}
					});
				} else {
					_applyPendingIf(false); // 尝试
				}
			}
		}
	}
	
	/**
	 * Loads, without a row limit, every row newer than the newest cached id, then starts a
	 * backward pass from that id to reconcile older rows. With an empty cache, oldMaxId is 0,
	 * which means no lower bound, so all rows are loaded; the pass that follows then ends at once.
	 */
	private void _doLoadNewSlice() {
		long oldMaxId = 0;
		if (!m_sortedCache.isEmpty()) {
			oldMaxId = m_sortedCache.firstKey();
		}
		SortedMap<Long, CallInfo> newSlice = dbQueryOrderedSlice(
			oldMaxId != 0 ? oldMaxId + 1 : 0, 
			Long.MAX_VALUE, Integer.MAX_VALUE, false);
		
		synchronized (m_lock) {
			if (newSlice != null && !newSlice.isEmpty()) {
				_putSliceIntoCache(newSlice, true);
				_notifyChangedObserver();
			}
		}
		
		final long maxIdCopy = oldMaxId;
		m_dbHandler.post(new Runnable() {
			@Override
			public void run() {
				_doRenewNextSlice(maxIdCopy);
			}
		});
	}
	
	/**
	 * Compares one window of up to 100 rows with id at most maxId, fetching only id, type and NEW,
	 * against the cached ids in the same range. Matches have their read flag synced, cached ids
	 * missing from the window are removed, and window ids missing from the cache are loaded in
	 * full.
	 */
	private void _doRenewNextSlice(final long maxId) {
		SortedMap<Long, CallInfo> sliceRt = null;
		if (maxId > 0) {
            sliceRt = dbQueryOrderedSlice(0, maxId, _UPDATING_SLICE_MAX_SIZE, true);
        }
		
		// The window's size and last key are taken before matched ids are removed from it.
		final int sliceSize = sliceRt == null ? 0 : sliceRt.size();
		final long sliceLastKey = sliceSize > 0 ? sliceRt.lastKey() : 0;
		synchronized (m_lock) {
			if (sliceRt != null && !sliceRt.isEmpty()) {
				boolean hasChanged = false;
				List<Long> deletedIdList = null;
				
				// With a descending comparator, subMap(maxId, last - 1) holds cached ids from
				// maxId down to last inclusive; for example, maxId 500 and a window ending at 380
				// cover 380 to 500. A short window is the oldest one, so every cached id at or
				// below maxId is compared.
				SortedMap<Long, CallInfo> subRg 
					= sliceSize < _UPDATING_SLICE_MAX_SIZE ? m_sortedCache.tailMap(maxId)
						: m_sortedCache.subMap(maxId, sliceRt.lastKey() - 1);
				for (Map.Entry<Long, CallInfo> entry : subRg.entrySet()) {
					long id = entry.getKey();
					CallInfo infoRt = sliceRt.remove(id);
					if (infoRt != null) {
						if (_doUpdateCachedItemRt(entry.getValue(), infoRt)) {
                            hasChanged = true;
                        }
					} else {
						if (deletedIdList == null) {
                            deletedIdList = new ArrayList<Long>();
                        }
						deletedIdList.add(id);
					}
				}
				if (deletedIdList != null) {
					for (long id : deletedIdList) {
						_removeItemFromCacheById(id);
					}
					hasChanged = true;
				}
				if (!sliceRt.isEmpty()) {
					for (long id : sliceRt.keySet()) {
						// 缓存中没有的条目，完整加载
						SortedMap<Long, CallInfo> oneMap 
							= dbQueryOrderedSlice(id, id, 1, false);
						if (oneMap != null && !oneMap.isEmpty()) {
							_putSliceIntoCache(oneMap, true);
							hasChanged = true;
						}
					}
				}
				if (hasChanged) {
					_notifyChangedObserver();
				}
			} else if (sliceRt != null) {
				SortedMap<Long, CallInfo> subRg
					= m_sortedCache.tailMap(maxId);
				if (!subRg.isEmpty()) {
					for (long id : new ArrayList<Long>(subRg.keySet())) {
						_removeItemFromCacheById(id);
					}
					
					_notifyChangedObserver();
				}
			}
			
			// A short, empty or failed window ends the pass. The flag is cleared in a later task,
			// which then applies queued operations and checks again for changes that arrived
			// during the pass.
			if (sliceSize < _UPDATING_SLICE_MAX_SIZE) {
				// 更新完成
				m_dbHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (m_lock) {
							m_cacheUpdating = false;
						
							// 应用 pending
							if (!m_pendingOpList.isEmpty()) {
								_applyPendingIf(false);
							}
							
							_updateCacheIf(); // 可能又有新的 db 通知
						}
					}
				});
				return;
			}
		}
		
		if (sliceSize >= _UPDATING_SLICE_MAX_SIZE) {
			final long nextMaxId = sliceLastKey - 1;
			m_dbHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_doRenewNextSlice(nextMaxId);
				}
			}, _BREATHE_DURATION);
		}
	}
	
	/**
	 * Applies the whole queue in order, then empties it, only when the cache is loaded and no
	 * refresh pass is running; otherwise the operations stay queued for queries to overlay.
	 */
	private void _applyPendingIf(boolean atOnce) {
		synchronized (m_lock) {
			if (m_cacheInited && !m_cacheUpdating) {
				if (!m_pendingOpList.isEmpty()) {
					for (PendingOp op : m_pendingOpList) {
						_doApplyPendingOp(op);
					}
					m_pendingOpList.clear();
				}
			}
		}
	}
	
	/**
	 * Re-reads one row in full; a failed query or a missing row leaves the cache as it is.
	 */
	private void _doReloadItem(long id) {
		SortedMap<Long, CallInfo> oneMap = dbQueryOrderedSlice(id, id, 1, false);
		if (oneMap != null && !oneMap.isEmpty()) {
			_putSliceIntoCache(oneMap, false);
		}
	}
	
	/**
	 * Only the read flag is synced from the window row. The unread-missed index is adjusted only
	 * for missed calls. For example, an unread missed call whose row now has NEW = 0 leaves that
	 * index and reports a change.
	 */
	private boolean _doUpdateCachedItemRt(CallInfo item, CallInfo infoRt) {
		boolean changed = false;
		if (item.read != infoRt.read) {
			if (item.read != infoRt.read
					&& item.type == CallLog.Calls.MISSED_TYPE) {
				if (!item.read) {
                    m_unreadMissCacheRef.remove(item.callId);
                    _unregUnreadMissObserverOn(item.callId);
                }
				if (!infoRt.read) {
                    m_unreadMissCacheRef.put(item.callId, item);
                    _regUnreadMissObserverOn(item.callId);
                }
			}
			item.read = infoRt.read;
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Returns calls keyed in descending id order. It returns null when the query fails or yields
	 * no cursor, and an empty map when no rows match; callers treat null and empty differently.
	 */
	private SortedMap<Long, CallInfo> dbQueryOrderedSlice(long minId, long maxId,
			int maxCount, boolean onlyRt) {
		try {			
			String[] projection = !onlyRt ? getDefProjection() : _RT_PROJECTION;
			
			String where = _SELECT_WHERE_MUST_PART;
			// A minId of 0 or a maxId of Long.MAX_VALUE means no bound. For example, (901, 1000,
			// 100) gives "(1 = 1) and _id >= 901 and _id <= 1000" ordered "_id desc limit 100".
			if (minId != 0) {
                where +=
                        StringUtil.formatWithChinese(" and %s >= %d", CallLog.Calls._ID, minId);
            }
			if (maxId != Long.MAX_VALUE) {
                where +=
                        StringUtil.formatWithChinese(" and %s <= %d", CallLog.Calls._ID, maxId);
            }
			
			String order = StringUtil.formatWithChinese("%s desc",
				CallLog.Calls._ID);
			// The row limit is appended to the sort order, since the query takes no separate limit
			// argument; Integer.MAX_VALUE means no limit.
			if (maxCount != Integer.MAX_VALUE) {
                order += StringUtil.formatWithChinese(" limit %d", maxCount);
            }
			
			Cursor cursor = m_contentResolver.query(
				CallLog.Calls.CONTENT_URI, projection, where, null, order);
			if (cursor == null) {
                return null;
            }
			
			SortedMap<Long, CallInfo> ret = null;
			
			try {
				ret 
					= new TreeMap<Long, CallInfo>(_ID_DESC_COMPARATOR);
				while (cursor.moveToNext()) {
					CallInfo item = _makeCallInfoBy(cursor, onlyRt);
					if (item != null) {
                        ret.put(item.callId, item);
                    }
				}
			} finally {
				cursor.close();
			}
			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// public method
	
	public List<CallInfo> queryAllCalls() {
		// The cache is copied only when queued operations must be overlaid. Every entry handed out
		// is a copy, and the result is null when nothing remains.
		List<CallInfo> ret = null;
		synchronized (m_lock) {
			if (!m_sortedCache.isEmpty() 
					|| !m_pendingOpList.isEmpty()) {
				Map<Long, CallInfo> allMap = m_sortedCache;
				if (!m_pendingOpList.isEmpty()) {
					allMap = new HashMap<Long, CallInfo>(allMap);
					_upMapByPending(allMap, true, null);
				}
				
				ret = _dupInfoList(allMap.values());
			}
		}
		return ret;
	}
	
	/**
	 * Replays queued operations in order onto cmap, which must be a map the caller owns.
	 * Read-marking swaps in marked copies, so shared cached objects stay unchanged. An entry that
	 * fails the filter once marked is dropped; for example, under the unread-missed filter a call
	 * marked read leaves the map. When upF is false, read-marking operations are skipped.
	 */
	private void _upMapByPending(Map<Long, CallInfo> cmap, boolean upF, IItemFilter filter) {
		for (PendingOp op : m_pendingOpList) {
			switch (op.type) {
			case INSERT:
			case UPDATE: {
				if (filter == null || filter.pass(op.info)) {
					cmap.put(op.info.callId, op.info);
				} else {
					cmap.remove(op.info.callId);
				}
			} break;
			case DELETE_ALL: {
				cmap.clear();
			} break;
			case DELETE_MULTI: {
				for (long id : op.idList) {
					cmap.remove(id);
				}
			} break;
			case UPDATE_ALL_AS_READ: {
				if (upF) {
					Iterator<Map.Entry<Long, CallInfo>> it = cmap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Long, CallInfo> e = it.next();
						if (!e.getValue().read) {
							CallInfo v = _dupInfo(e.getValue());
							v.read = true;
							if (filter != null && !filter.pass(v)) {
								it.remove();
							} else {
								e.setValue(v);
							}
						}
					}
				}
			} break;
			case UPDATE_MULTI_AS_READ: {
				if (upF) {
					for (long id : op.idList) {
						CallInfo ci = cmap.get(id);
						if (ci != null && !ci.read) {
							ci = _dupInfo(ci);
							ci.read = true;
							if (filter != null && !filter.pass(ci)) {
								cmap.remove(id);
							} else {
								cmap.put(id, ci);
							}
						}
					}
				}
			} break;
			}
		}
	}
	
	/**
	 * Looks up the cached entry and then replays queued operations against it, so a call deleted
	 * but not yet applied comes back as null.
	 */
	public CallInfo queryCall(final long callId) {
		synchronized (m_lock) {
			CallInfo ret = m_sortedCache.get(callId);
			ret = _repItemByPending(ret, new IItemFilter() {
				@Override
				public boolean pass(CallInfo ci) {
					return ci.callId == callId;
				}
			});
			return ret == null ? null : _dupInfo(ret);
		}
	}
	
	/**
	 * Replays queued operations onto one item in order. Read-marking returns a marked copy rather
	 * than changing the cached object.
	 */
	private CallInfo _repItemByPending(CallInfo item, IItemFilter filter) {
		for (PendingOp op : m_pendingOpList) {
			switch (op.type) {
			case INSERT:
			case UPDATE: {
				if (item != null && op.idList.contains(item.callId)) {
					item = op.info;
				}
			} break;
			case DELETE_ALL: {
				item = null;
			} break;
			case DELETE_MULTI: {
				if (item != null && op.idList.contains(item.callId)) {
					item = null;
				}
			} break;
			case UPDATE_ALL_AS_READ: {
				if (item != null && !item.read) {
					item = _dupInfo(item);
					item.read = true;
				}
			} break;
			case UPDATE_MULTI_AS_READ: {
				if (item != null && !item.read 
						&& op.idList.contains(item.callId)) {
					item = _dupInfo(item);
					item.read = true;
				}
			} break;
			}
		}
		return item;
	}
	
	/**
	 * Returns null rather than an empty list for an empty collection, so list queries may return
	 * null even when a bucket or queue existed.
	 */
	private static List<CallInfo> _dupInfoList(Collection<CallInfo> infoList) {
		List<CallInfo> ret = null;
		if (!infoList.isEmpty()) {
            ret = new ArrayList<CallInfo>(infoList.size());
            for (CallInfo item : infoList) {
                ret.add(_dupInfo(item));
            }
        }
		return ret;
	}
	
	private static CallInfo _dupInfo(CallInfo info) {
		return new CallInfo(info);
	}

	/**
	 * The tag bucket is narrowed to entries whose match weight against the given number is above
	 * 0. Queued inserts and updates are then kept only when isSimilarWith holds.
	 */
	public List<CallInfo> queryCallListByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
		synchronized (m_lock) {
			SortedMap<Long, CallInfo> rawSubMap = m_phMapCacheRef.get(phoneNumberEx.tag);
			if (rawSubMap != null || !m_pendingOpList.isEmpty()) {
				Map<Long, CallInfo> subMap 
					= rawSubMap != null ? new HashMap<Long, CallInfo>(rawSubMap) 
										: new HashMap<Long, CallInfo>();
				if (rawSubMap != null) {
					for (CallInfo ci : rawSubMap.values()) {
						if (ci.phoneNumberEx.calcMatchWeightWith(phoneNumberEx, false) <= 0) {
                            subMap.remove(ci.callId);
                        }
					}
				}
				_upMapByPending(subMap, true, new IItemFilter() {
					@Override
					public boolean pass(CallInfo ci) {
						return ci.phoneNumberEx.isSimilarWith(phoneNumberEx);
					}
				});
				return _dupInfoList(subMap.values());
			}
		}
		return null;
	}

	/**
	 * The comparator ranks by date, so the newest-dated matching call wins, whichever id it has.
	 */
	public CallInfo queryLastCallByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
		synchronized (m_lock) {
			CallInfo ret = _extractItemOn(phoneNumberEx, new Comparator<CallInfo>() {
				@Override
				public int compare(CallInfo lhs, CallInfo rhs) {
					return LangUtil.compareLong(lhs.date, rhs.date);
				}
			});
			return ret == null ? null : _dupInfo(ret);
		}
	}

	/**
	 * Walks the queue from newest to oldest. Deletions and read-markings met first are newer than
	 * the inserts met later, so they apply to those inserts. Cached entries are older than every
	 * queued operation, so all recorded sets apply to them.
	 */
	private CallInfo _extractItemOn(final PhoneNumberEx phoneNumberEx, Comparator<CallInfo> comp) {
        CallInfo ret = null;
        Set<Long> delIdSet = null;
        Set<Long> readIdSet = null;
        boolean allRead = false;

        boolean upRead = false;
        boolean cleared = false;

        for (int i = m_pendingOpList.size() - 1; i >= 0; --i) {
            PendingOp op = m_pendingOpList.get(i);

            switch (op.type) {
                case INSERT:
                case UPDATE: {
                    if ((ret == null || comp.compare(ret, op.info) < 0)
                            && !(delIdSet != null && delIdSet.contains(op.info.callId))
                            && op.info.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
                        ret = op.info;
                        if (allRead || (readIdSet != null && readIdSet.contains(ret.callId))) {
                            upRead = true;
                        } else {
                            upRead = false;
                        }
                    }
                } break;
                case DELETE_ALL: {
                    // Nothing older than a delete-all survives, so the walk stops and the cache is skipped.
                    cleared = true;
                    i = 0;
                } break;
                case DELETE_MULTI: {
                    if (delIdSet == null) {
                        delIdSet = new HashSet<Long>();
                    }
                    delIdSet.addAll(op.idList);
                } break;
                case UPDATE_ALL_AS_READ: {
                    allRead = true;
                } break;
                case UPDATE_MULTI_AS_READ: {
                    // Once a mark-all is seen, per-id read sets add nothing.
                    if (!allRead) {
                        if (readIdSet == null) {
                            readIdSet = new HashSet<Long>();
                        }
                        readIdSet.addAll(op.idList);
                    }
                } break;
                default: {
            
                }
            }
        }

        // Cached entries are compared against the best queued candidate, so a cached call replaces
        // it only when the comparator ranks it higher and its id is not queued for deletion.
        Map<Long, CallInfo> subMap = cleared ? null : m_phMapCacheRef.get(phoneNumberEx.tag);
        if (subMap != null) {
            for (CallInfo ci : subMap.values()) {
                if ((ret == null || comp.compare(ret, ci) < 0)
                        && ci.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
                    if (delIdSet != null && delIdSet.contains(ci.callId)) {
                        continue;
                    }
                    ret = ci;
                    if (allRead || (readIdSet != null && readIdSet.contains(ret.callId))) {
                        upRead = true;
                    } else {
                        upRead = false;
                    }
                }
            }
        }

        // The winner is copied before the read flag is forced, so the cached object is never
        // changed.
        ret = ret == null ? null : _dupInfo(ret);
        if (ret != null && upRead) {
            ret.read = true;
        }

        return ret;
    }

	/**
	 * Without queued operations the cached map is used directly, never written, and only its
	 * copies are returned.
	 */
	public List<CallInfo> queryUnreadMissCallList() {
		synchronized (m_lock) {
			if (!m_unreadMissCacheRef.isEmpty()
					|| !m_pendingOpList.isEmpty()) {
				Map<Long, CallInfo> cmap = m_unreadMissCacheRef;
				if (!m_pendingOpList.isEmpty()) {
					cmap = new HashMap<Long, CallInfo>(cmap);
					_upMapByPending(cmap, true, _UNREAD_MISS_FILTER);
				}
				return _dupInfoList(cmap.values());
			}
		}
		return null;
	}
    
    public int queryUnreadMissCallCount() {
        synchronized (m_lock) {
            if (!m_unreadMissCacheRef.isEmpty()
                    || !m_pendingOpList.isEmpty()) {
                Map<Long, CallInfo> cmap = m_unreadMissCacheRef;
                if (!m_pendingOpList.isEmpty()) {
                    cmap = new HashMap<Long, CallInfo>(cmap);
                    _upMapByPending(cmap, true, _UNREAD_MISS_FILTER);
                }
                int count = 0;
                for (CallInfo ci : cmap.values()) {
                    // Re-filtering is needed because, without queued operations, cmap is the
                    // cached map itself and was never run through the filter.
                    if (_UNREAD_MISS_FILTER.pass(ci)) {
                        count++;
                    }
                }
                return count;
            }
        }
        return 0;
    }

    /**
     * Starts from cached unread missed calls with a similar number, then overlays queued
     * operations; the returned size is the count after overlay.
     */
    public int queryUnreadMissCallCountByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
        synchronized (m_lock) {
            if (!m_unreadMissCacheRef.isEmpty()
                    || !m_pendingOpList.isEmpty()) {
                Map<Long, CallInfo> cmap = new HashMap<Long, CallInfo>();
                for (CallInfo ci : m_unreadMissCacheRef.values()) {
                    if (ci.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
                        cmap.put(ci.callId, ci);
                    }
                }
                _upMapByPending(cmap, true, new IItemFilter() {
                    @Override
                    public boolean pass(CallInfo ci) {
                        return !ci.read
                                && ci.phoneNumberEx.isSimilarWith(phoneNumberEx);
                    }
                });
                return cmap.size();
            }
        }
        return 0;
    }
	
	/**
	 * The provider is changed first. An operation is queued only on success, so a failed delete
	 * leaves the cache untouched, and observers for unread missed calls are dropped either way.
	 */
	public boolean deleteAllCalls() {
		boolean result = true;
		synchronized (m_lock) {
			_unregAllUnreadMissObservers();
			if (!dbDeleteAllCall()) {
				result = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.DELETE_ALL;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			}
		}
		return result;
	}

	private boolean dbDeleteAllCall() {
		boolean result = true;
		try {
			m_contentResolver.delete(CallLog.Calls.CONTENT_URI,
                    null, null);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * A null or empty list is a successful no-op. The list is copied into the operation, so later
	 * changes by the caller do not affect the queue.
	 */
	public boolean deleteCalls(List<Long> idList) {
		if (idList == null || idList.isEmpty()) {
			return true;
		}
		
		boolean result = true;
		synchronized (m_lock) {
			for (long id : idList) {
				_unregUnreadMissObserverOn(id);
			}
			if (!dbDeleteMultiCall(idList)) {
				result = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.DELETE_MULTI;
				op.idList = new ArrayList<Long>(idList);
				m_pendingOpList.add(op);
				
				_applyPendingIf(true);
			}
		}
		return result;
	}

	private boolean dbDeleteMultiCall(List<Long> idList) {
		boolean result = true;
		try {
			// Ids are joined with commas into an IN clause; for example, [3, 7] gives "_id in
			// (3,7)".
			String where = StringUtil.formatWithChinese(
				"%s in (%s)", CallLog.Calls._ID, 
				StringUtil.collectionToString(idList, ","));
			m_contentResolver.delete(CallLog.Calls.CONTENT_URI,
                    where, null);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Marks every row read in the provider, then queues a mark-all so the cache and overlaid
	 * queries agree.
	 */
	public boolean updateAnyCallAsRead() {
		boolean result = true;
		synchronized (m_lock) {
			_unregAllUnreadMissObservers();
			if (!dbUpdateAnyCallReadField(true)) {
				result = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_ALL_AS_READ;
				m_pendingOpList.add(op);

				_applyPendingIf(true);
			}
		}
		return result;
	}

	private boolean dbUpdateAnyCallReadField(boolean read) {
		boolean result = true;
		// read = true stores NEW = 0, and the clause "NEW <> 0" limits the update to rows whose
		// value differs.
		int newzValue = !read ? 1 : 0;
		try {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NEW, newzValue);

			String where = StringUtil.formatWithChinese(
                "%s <> %d", CallLog.Calls.NEW, newzValue);
			m_contentResolver.update(
				CallLog.Calls.CONTENT_URI,
				values,
				where,
				null);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
        return result;
	}

	/**
	 * Same flow as deleteCalls, but the provider update sets NEW to 0 for the given ids.
	 */
	public boolean updateCallsAsRead(List<Long> idList) {
		if (idList == null || idList.isEmpty()) {
			return true;
		}

		boolean result = true;
		synchronized (m_lock) {
			for (long id : idList) {
				_unregUnreadMissObserverOn(id);
			}
			if (!dbUpdateCallsReadField(idList, true)) {
				result = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_MULTI_AS_READ;
				op.idList = new ArrayList<Long>(idList);
				m_pendingOpList.add(op);

				_applyPendingIf(true);
			}
		}
        return result;
	}

	private boolean dbUpdateCallsReadField(List<Long> idList, boolean read) {
		boolean result = true;
		try {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NEW, !read ? 1 : 0);

			String where = StringUtil.formatWithChinese(
					"%s in (%s)", CallLog.Calls._ID,
					StringUtil.collectionToString(idList, ","));
			m_contentResolver.update(
                CallLog.Calls.CONTENT_URI,
					values,
					where,
					null);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
        return result;
    }

	
	/**
	 * Listeners are run on the worker thread by _NOTIFY_CHANGED_OBSERVER_R; registration and
	 * iteration both lock the listener list.
	 */
	public void registerChangedObserver(Runnable r) {
		synchronized (m_changedObservers) {
			m_changedObservers.register(r);
		}
	}
	
	public void unregisterChangedObserver(Runnable r) {
		synchronized (m_changedObservers) {
			m_changedObservers.unregister(r);
		}
	}
	
	/**
	 * Removing its own queued copies first collapses several notifications posted close together
	 * into one listener pass.
	 */
	private final Runnable _NOTIFY_CHANGED_OBSERVER_R = new Runnable() {
		@Override
		public void run() {
			m_dbHandler.removeCallbacks(this);
			
			synchronized (m_changedObservers) {
				for (Runnable r : m_changedObservers) {
					r.run();
				}
			}
		}
	};
	
	/**
	 * Posting instead of calling directly means listeners run after the caller releases m_lock, on
	 * the worker thread.
	 */
	private void _notifyChangedObserver() {
		m_dbHandler.post(_NOTIFY_CHANGED_OBSERVER_R);
	}	
}
