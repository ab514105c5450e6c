/*
 * Keeps an in-memory mirror of the SMS provider's type 1 and 2 rows, indexed by descending id, by
 * phone number tag and by unread state, and serves reads and writes through it. open starts a
 * background HandlerThread that pages rows in newest-first slices. After a provider change
 * notification, that thread loads rows above the highest cached id, then re-checks older rows
 * slice by slice for read, status, lock and deletion changes. Public write methods change the
 * provider synchronously under m_lock and queue a PendingOp, which is folded into the cache only
 * when the cache is initialised and no refresh is running; until then queries replay the queue
 * over copies. open must come first, query results are copies, and registered runnables are told
 * of cache changes on the background thread.
 */
package com.syvaria.contact.biz.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.LangUtil;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.SmsInfo;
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

public class SmsDb {
	/**
	 * Every cached query is limited to rows whose type is 1 or 2; the provider-wide read, status
	 * and delete writes below do not use this clause.
	 */
	private static final String _SELECT_WHERE_MUST_PART = "(type = 1 or type = 2)";
	
	private static final Uri _SMS_CONTENT_URI = Uri.parse("content://sms");
	/**
	 * Change notifications are watched on this broader URI with descendants included, so the
	 * observer in open fires for changes anywhere under it.
	 */
	private static final Uri _SMS_CONTENT_URI_FOR_OBSERVER = Uri.parse("content://mms-sms");
	
	/**
	 * _makeSmsInfoBy reads these columns by position, and getDefProjection may append one SIM id
	 * column after error_code, so any new column must go at the end and be read in the same order.
	 */
	private static final String[] _ALL_DEF_PROJECTION = new String[] {
			"_id",
			"type",
			"address",
			"date",
			"read",
			"status",
			"locked",
			"error_code",
	};

	/**
	 * Light projection for refresh passes, in the order the onlyRt branch of _makeSmsInfoBy reads
	 * it; it has no address or date, so rows read with it cannot be indexed by number.
	 */
	private static final String[] _RT_PROJECTION = new String[] {
			"_id",
			"type",
			"read",
			"status",
			"locked",
			"error_code",
	};

	/**
	 * _doInitNextSlice queries with the updating size but decides whether to page on by comparing
	 * with the initing size; with both at 100, a page of exactly 100 rows schedules another page.
	 */
	private static int _INITING_SLICE_MAX_SIZE = 100;
	private static int _UPDATING_SLICE_MAX_SIZE = 100;
	/**
	 * Delay in ms before reacting to a provider change; notifications queued in that window are
	 * cancelled when the first one runs.
	 */
	private static long _REACT_DB_CHANGED_DELAY = 600;
	/**
	 * Pause in ms between successive slice queries; other messages queued on the db thread run in
	 * between.
	 */
	private static long _BREATHE_DURATION = 10;
	/**
	 * While false, the per-row register and unregister helpers do nothing, and rows refresh only
	 * through the global observer.
	 */
	private static boolean _UNREAD_OBSERVER_ENABLED = false;

	/**
	 * Negates the natural order so maps built with it keep the highest id first: firstKey is the
	 * newest id and tailMap(k) holds the ids at or below k.
	 */
	private static final Comparator<Long> _ID_DESC_COMPARATOR = new Comparator<Long>() {

		@Override
		public int compare(Long object1, Long object2) {
			return -LangUtil.compareLong(object1, object2);
		}
	};
	
	/**
	 * Used when replaying pending ops over the unread map, so an item that a pending op marks read
	 * drops out of the result.
	 */
	private static final IItemFilter _UNREAD_FILTER = new IItemFilter() {

		@Override
		public boolean pass(SmsInfo ci) {
			return !ci.read;
		}
	};
	
	private Context m_context = null;
	private ContentResolver m_contentResolver = null;
	private ContentObserver m_observer = null;
	private HandlerThread m_dbThread = null;
	private Handler m_dbHandler = null;
	/**
	 * Built lazily by getDefProjection, since the SIM column depends on the platform manager.
	 */
	private String[] m_defProjection = null;

	/**
	 * Guards the three cache maps, the pending list, the unread observer map and the inited,
	 * changed and updating flags; both the db thread and caller threads take it.
	 */
	private Object m_lock = new Object();
	/**
	 * Set once the paged initial load reaches a short page; pending ops and refreshes wait for it.
	 */
	private boolean m_cacheInited = false;
	/**
	 * Set by the change runnable or by a folded delete-all; consumed by _updateCacheIf to start a
	 * refresh.
	 */
	private boolean m_dbChanged = false;
	/**
	 * True from the start of a refresh until its last renew page completes; pending ops are not
	 * folded into the cache while it is set.
	 */
	private boolean m_cacheUpdating = false;
	/**
	 * Primary cache of every loaded row, keyed by id in descending order. The two maps below hold
	 * the same SmsInfo objects, not copies, so an in-place change is seen through all three.
	 */
	private SortedMap<Long, SmsInfo> m_sortedCache = new TreeMap<Long, SmsInfo>(_ID_DESC_COMPARATOR);
	/**
	 * Rows grouped by phoneNumberEx.tag; each bucket is an ascending TreeMap and is removed once
	 * it becomes empty.
	 */
	private Map<String, SortedMap<Long, SmsInfo>> m_phMapCacheRef = new HashMap<String, SortedMap<Long, SmsInfo>>();
	/**
	 * Only rows whose read is false, keyed by id.
	 */
	private Map<Long, SmsInfo> m_unreadCacheRef = new HashMap<Long, SmsInfo>();
	/**
	 * Per-row observers keyed by id; filled only when _UNREAD_OBSERVER_ENABLED is true.
	 */
	private Map<Long, ContentObserver> m_unreadObMap = new HashMap<Long, ContentObserver>();

	/**
	 * Writes already made on the provider but not yet folded into the cache, in call order;
	 * queries replay them over copies of cached data.
	 */
	private List<PendingOp> m_pendingOpList = new ArrayList<PendingOp>();
	
	/**
	 * Null until the first insert or read-field write probes whether the provider accepts a seen
	 * column; then true or false for every later write.
	 */
	private Boolean m_seenFieldExistFlag = null;
	
	/**
	 * Runnables told about cache changes; the notify runnable iterates them under the list's own
	 * monitor, so register and unregister synchronize on the same list.
	 */
	private WatcherList<Runnable> m_changedObservers = new WatcherList<Runnable>();
	
	private final Runnable _NOTIFY_CHANGED_OBSERVER_R = new Runnable() {

		@Override
		public void run() {
			// Removing its own queued copies first collapses several notifications posted before
			// it runs into a single pass over the observers.
			m_dbHandler.removeCallbacks(this);
			synchronized(m_changedObservers) {
				for (Runnable r : m_changedObservers) {
					r.run();
				}
				return;
			}
		}
		
	};
	
	private final Runnable _REACT_DB_CHANGED_R = new Runnable() {

		@Override
		public void run() {
			// Cancels the other delayed posts queued by onChange, so a burst of notifications
			// within the 600 ms window produces one refresh.
			m_dbHandler.removeCallbacks(_REACT_DB_CHANGED_R);
			synchronized(m_lock) {
				// Setting the flag alone does nothing; the posted _updateCacheIf starts a refresh
				// only if the cache is initialised and none is running, otherwise the flag waits
				// for the running refresh to end and check it.
				m_dbChanged = true;
				m_dbHandler.post(new Runnable() {
					
					@Override
					public void run() {
						_updateCacheIf();
						return;
					}
				});
				return;
			}
		}
		
	};
	
	public SmsDb() {
	}
	
	/**
	 * Must run once before any other method: it creates the db thread and the handler every other
	 * path posts to, watches the provider, clears stuck send-pending statuses and starts the paged
	 * load, which runs done on the db thread when the load ends.
	 */
	public void open(Context context, Runnable done) {
		m_context = context;
		m_contentResolver = m_context.getContentResolver();
		m_dbThread = new HandlerThread("sms db 2 thread");
		m_dbThread.start();
		m_dbHandler = new Handler(m_dbThread.getLooper());
		m_observer = new ContentObserver(m_dbHandler) {

			@Override
			public void onChange(boolean selfChange) {
				// Each notification queues another delayed run; the runnable removes the rest when
				// it fires.
				m_dbHandler.postDelayed(_REACT_DB_CHANGED_R, _REACT_DB_CHANGED_DELAY);
				return;
			}
		};
		m_contentResolver.registerContentObserver(_SMS_CONTENT_URI_FOR_OBSERVER, true, m_observer);
		// Runs synchronously on the calling thread before the load is posted, so the first page
		// already sees the reset statuses.
		_resetAnyPendingStatus();
		_init(done);
		return;
	}
	
	/**
	 * Stops watching the provider and quits the db thread's looper through a posted message;
	 * messages queued ahead of it still run, but delayed page posts not yet due when the looper
	 * quits are not run.
	 */
	public void close() {
		synchronized(m_lock) {
			_unregAllUnreadObservers();
			m_contentResolver.unregisterContentObserver(m_observer);
			m_dbHandler.removeCallbacks(_REACT_DB_CHANGED_R);
			m_dbHandler.post(new Runnable() {
				
				@Override
				public void run() {
					m_dbThread.getLooper().quit();
					return;
				}
			});
			return;
		}
	}
	
	/**
	 * Double-checked lazy build on this object's monitor; the SIM id column is appended only on
	 * multi-SIM platforms that report a non-empty field name, so the projection has either 8 or 9
	 * columns.
	 */
	private String[] getDefProjection() {
		if (null == m_defProjection) {
			synchronized(this) {
				if (null == m_defProjection) {
					ArrayList<String> defProj = new ArrayList<String>();
					defProj.addAll(Arrays.asList(_ALL_DEF_PROJECTION));
					String simIdFieldName = Plaforms.getPlaformManager().getSmsSimIdFieldName();
					if (Plaforms.getPlaformManager().isMSim() && !TextUtils.isEmpty(simIdFieldName)) {
						defProj.add(simIdFieldName);
					}
					m_defProjection = new String[defProj.size()];
					defProj.toArray(m_defProjection);
				}
			}
		}
		return m_defProjection;
	}
	
	/**
	 * Reads columns by position, so the cursor must come from getDefProjection when onlyRt is
	 * false or from _RT_PROJECTION when it is true; in the full branch a ninth column means the
	 * SIM id was projected and is mapped to a phone id, otherwise phoneId is -1.
	 */
	private final SmsInfo _makeSmsInfoBy(Cursor cursor, boolean onlyRt) {
		SmsInfo ret = new SmsInfo();
		int idx = 0;
		if (!onlyRt) {
			ret.xmsId = CursorUtil.getLong(cursor, idx++, 0L); 
			ret.type = CursorUtil.getInt(cursor, idx++, 0);
			ret.phoneNumberEx = PhoneNumberEx.valueOf(CursorUtil.getString(cursor, idx++));
			ret.date = CursorUtil.getLong(cursor, idx++, 0L);
			ret.read = (0 != CursorUtil.getInt(cursor, idx++, 0)); 
			ret.status = CursorUtil.getInt(cursor, idx++, 0);
			ret.locked = (0 != CursorUtil.getInt(cursor, idx++, 0)); 
			ret.errorCode = CursorUtil.getInt(cursor, idx++, 0);
	        if (cursor.getColumnCount() > idx) {
	        	ret.phoneId = Plaforms.getPlaformManager().getPhoneIdBySimId(m_context, CursorUtil.getInt(cursor, idx++, 0));
	        } else {
	        	ret.phoneId = -1;
	        }
		} else {
			ret.xmsId = CursorUtil.getLong(cursor, idx++, 0L); 
			ret.type = CursorUtil.getInt(cursor, idx++, 0);
			ret.read = (0 != CursorUtil.getInt(cursor, idx++, 0)); 
			ret.status = CursorUtil.getInt(cursor, idx++, 0);
			ret.locked = (0 != CursorUtil.getInt(cursor, idx++, 0)); 
			ret.errorCode = CursorUtil.getInt(cursor, idx++, 0);
		}
		// Applied to every row read, so cached items follow the same read rule that inserts apply
		// before writing.
		_doFixSmsInfo(ret);
		return ret;
	}
	
	private static final void _doFixSmsInfo(SmsInfo info) {
		if (!info.read && info.type != SmsInfo.TYPE_INCOMING) {
			// 只有接收的短信才可能未读，其余一律视为已读
			info.read = true;
		}
	}
	
	/**
	 * Watches one row's URI and reloads it into the cache on change; registering the same id again
	 * replaces and unregisters the earlier observer, so at most one observer per id is kept.
	 */
	private void _regUnreadObserverOn(final long id) {
		do {
			if (!_UNREAD_OBSERVER_ENABLED) {
				break;
			}
			// With a null handler onChange runs on whatever thread delivers it, not the db thread,
			// which is why the reload takes m_lock.
			ContentObserver ob = new ContentObserver(null) {

				@Override
				public void onChange(boolean selfChange) {
					synchronized(m_lock) {
						_doReloadItem(id);
						_notifyChangedObserver();
						return;
					}
				}
				
			};
			m_contentResolver.registerContentObserver(Uri.withAppendedPath(_SMS_CONTENT_URI, Long.toString(id)), true, ob);
			ContentObserver oldOb = m_unreadObMap.put(id, ob);
			if (null != oldOb) {
				m_contentResolver.unregisterContentObserver(oldOb);
			}
		} while (false);
		return;
	}
	
	private void _unregUnreadObserverOn(long id) {
		do {
			if (!_UNREAD_OBSERVER_ENABLED) {
				break;
			}
			ContentObserver ob = m_unreadObMap.remove(id);
			if (null != ob) {
				m_contentResolver.unregisterContentObserver(ob);
			}
		} while(false);
		return;
	}
	
	/**
	 * Clears every per-row observer; used before bulk deletes and mark-all-read and whenever the
	 * cache is cleared.
	 */
	private void _unregAllUnreadObservers() {
		do {
			if (!_UNREAD_OBSERVER_ENABLED) {
				break;
			}
			for (ContentObserver ob : m_unreadObMap.values()) {
				m_contentResolver.unregisterContentObserver(ob);
			}
			m_unreadObMap.clear();
		} while(false);
		return;
	}

	/**
	 * Empties the primary map and both indexes together so they never disagree; the unread
	 * observers go with them.
	 */
	private void _clearCache() {
		m_sortedCache.clear();
		m_phMapCacheRef.clear();
		m_unreadCacheRef.clear();
		_unregAllUnreadObservers();
		return;
	}
	
	/**
	 * Adds or updates each row of a slice through the index-maintaining path; a null or empty
	 * slice is ignored.
	 */
	private void _putSliceIntoCache(SortedMap<Long, SmsInfo> slice, boolean continuous) {
		do {
			if (null == slice || slice.isEmpty()) {
				break;
			}
			for (SmsInfo item : slice.values()) {
				_doAddOrUpdateItemIntoPhMapCacheRef(item);
			}
		} while (false);
		return;
	}

	/**
	 * Keeps the primary map, the tag buckets and the unread map in step for one row. If id 42 was
	 * cached under tag A and now arrives under tag B, it is put in B's bucket and removed from
	 * A's, and A's bucket is dropped if that left it empty; with an unchanged tag the same bucket
	 * is reused. The unread map gains the row when it becomes unread and loses it when an unread
	 * row becomes read.
	 */
	private void _doAddOrUpdateItemIntoPhMapCacheRef(SmsInfo itemRef) {
		SmsInfo oldRef = m_sortedCache.put(itemRef.xmsId, itemRef);
		SortedMap<Long, SmsInfo> oldSubMap = (null != oldRef ? m_phMapCacheRef.get(oldRef.phoneNumberEx.tag) : null);
		SortedMap<Long, SmsInfo> newSubMap = null != oldRef && oldRef.phoneNumberEx.tag.equals(itemRef.phoneNumberEx.tag) ? oldSubMap : m_phMapCacheRef.get(itemRef.phoneNumberEx.tag);
		if (null == newSubMap) {
			newSubMap = new TreeMap<Long, SmsInfo>();
			m_phMapCacheRef.put(itemRef.phoneNumberEx.tag, newSubMap);
		}
		newSubMap.put(itemRef.xmsId, itemRef);
		if (null != oldSubMap && oldSubMap != newSubMap) {
			oldSubMap.remove(oldRef.xmsId);
			if (oldSubMap.isEmpty()) {
				m_phMapCacheRef.remove(oldRef.phoneNumberEx.tag);
			}
		}
		// A row not cached before counts as previously read, so an unread new row both enters the
		// unread map and gets an observer.
		boolean oldUnread = null == oldRef ? false : !oldRef.read;
		boolean newUnread = !itemRef.read;
		if (newUnread) {
			m_unreadCacheRef.put(itemRef.xmsId, itemRef);
			if (!oldUnread) {
				_regUnreadObserverOn(itemRef.xmsId);
			}
		} else {
			if (oldUnread) {
				m_unreadCacheRef.remove(oldRef.xmsId);
				_unregUnreadObserverOn(oldRef.xmsId);
			}
		}
		return;
	}
	
	/**
	 * Reverse of the add path: unknown ids are ignored, and the tag bucket and unread entry are
	 * found from the cached row itself.
	 */
	private void _removeItemFromCacheById(long id) {
		SmsInfo item = m_sortedCache.remove(id);
		do {
			if (null == item) {
				break;
			}
			SortedMap<Long, SmsInfo> subMap = m_phMapCacheRef.get(item.phoneNumberEx.tag);
			if (null != subMap) {
				subMap.remove(item.xmsId);
				if (subMap.isEmpty()) {
					m_phMapCacheRef.remove(item.phoneNumberEx.tag);
				}
			}
			if (!item.read) {
				m_unreadCacheRef.remove(item.xmsId);
				_unregUnreadObserverOn(item.xmsId);
			}
		} while (false);
		return;
	}
	
	/**
	 * A queued write: info is set for INSERT and UPDATE, idList for the multi-id kinds and for
	 * UPDATE_STATUS and UPDATE_ERROR_CODE, and intData holds the new status or error code.
	 */
	private static class PendingOp {
		public PendingOpType type = null;
		public List<Long> idList = null;
		public SmsInfo info = null;
		public int intData = 0;
	}
	
	private enum PendingOpType {
		INSERT,
		UPDATE,
		DELETE_ALL,
		DELETE_MULTI,
		UPDATE_ALL_AS_READ,
		UPDATE_MULTI_AS_READ,
		UPDATE_STATUS,
		UPDATE_ERROR_CODE,
	};

	/**
	 * Folds one queued write into the cache. Inserts and updates reload the row from the provider
	 * instead of storing op.info, so the cache holds what the provider returns for that id.
	 */
	private void _doApplyPendingOp(PendingOp op) {
		switch (op.type) {
		case INSERT: {
			_doReloadItem(op.info.xmsId);
			break;
		}
		case UPDATE: {
			_doReloadItem(op.info.xmsId);
			break;
		}
		case DELETE_ALL: {
			_clearCache();
			m_dbChanged = true; // 清空后标记数据库已变更，让_updateCacheIf重新查询
			break;
		}
		case DELETE_MULTI: {
			for (long id : op.idList) {
				// Each id is re-read after removal; a row that is really gone returns nothing, so
				// only a row still present in the provider comes back.
				_removeItemFromCacheById(id);
				_doReloadItem(id);
			}
			break;
		}
		case UPDATE_ALL_AS_READ: {
			// Cached objects are flipped in place, which the primary map and tag buckets see too
			// since they share them.
			for (SmsInfo item : m_unreadCacheRef.values()) {
				item.read = true;
			}
			m_unreadCacheRef.clear();
			_unregAllUnreadObservers();
			break;
		}
		case UPDATE_MULTI_AS_READ: {
			for (long id : op.idList) {
				SmsInfo item = m_unreadCacheRef.remove(id);
				if (null != item) {
					item.read = true;
					_unregUnreadObserverOn(id);
				}
			}
			break;
		}
		case UPDATE_STATUS: {
			for (long id : op.idList) {
				SmsInfo item = m_sortedCache.get(id);
				if (null != item) {
					item.status = op.intData;
				}
			}
			break;
		}
		case UPDATE_ERROR_CODE: {
			for (long id : op.idList) {
				SmsInfo item = m_sortedCache.get(id);
				if (null != item) {
					item.errorCode = op.intData;
				}
			}
			break;
		}
		}
		return;
	}
	
	/**
	 * Rows left at send-pending status are moved back to none across the whole provider table; a
	 * failure is logged and ignored.
	 */
	private void _resetAnyPendingStatus() {
		do {
			try {
		        ContentValues values = new ContentValues();
		        values.put("status", SmsInfo.STATUS_NONE);
		        String where = StringUtil.formatWithChinese("status = %d", 
		        		SmsInfo.STATUS_SEND_PENDING);
		        m_contentResolver.update(_SMS_CONTENT_URI, values, where, null);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		} while (false);
		return;
	}
	
	/**
	 * Long.MAX_VALUE leaves the first query without an upper id bound, so loading starts from the
	 * newest row.
	 */
	private void _init(final Runnable done) {
		m_dbHandler.post(new Runnable() {
			
			@Override
			public void run() {
				_doInitNextSlice(Long.MAX_VALUE, done);
				return;
			}
		});
		return;
	}
	
	/**
	 * Loads one page of up to 100 rows at or below maxId, newest first. A full page schedules the
	 * next page below its lowest id after the pause; a short, empty or failed page marks the cache
	 * initialised, runs done while holding m_lock and lets _updateCacheIf handle changes flagged
	 * meanwhile. With 250 rows the pages hold 100, 100 and 50 and the third ends the load; with
	 * exactly 200 a third, empty page ends it.
	 */
	private void _doInitNextSlice(long maxId, final Runnable done) {
		SortedMap<Long, SmsInfo> slice = dbQueryOrderedSlice(0L, maxId, _UPDATING_SLICE_MAX_SIZE, false);
		synchronized (m_lock) {
			do {
				if (null != slice && !slice.isEmpty()) {
					_putSliceIntoCache(slice, true);
					// Each page is published as it arrives, so readers see the newest rows before
					// the load finishes.
					_notifyChangedObserver();
				}
				if (null != slice && slice.size() >= _UPDATING_SLICE_MAX_SIZE) {
					break;
				}
				m_cacheInited = true;
				if (null != done) {
					done.run();
				}
				_updateCacheIf();
				return;
			} while (false);
		}
		do { 
			if (null == slice || slice.size() < _INITING_SLICE_MAX_SIZE) {
				break;
			}
			// lastKey is the lowest id of the page under the descending order, so the next page
			// starts just below it.
			final long nextMaxId = slice.lastKey() - 1;
			m_dbHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					_doInitNextSlice(nextMaxId, done);
					return;
				}
			}, _BREATHE_DURATION);
		} while (false);
		return;
	}
	
	/**
	 * Gate for starting a refresh: nothing happens before initialisation or while a refresh runs;
	 * without the change flag it only folds pending ops, and with it it clears the flag, marks a
	 * refresh running and posts the load of new rows.
	 */
	private void _updateCacheIf() {
		synchronized(m_lock) {
			do {
				if (!m_cacheInited) {
					break;
				}
				if (m_cacheUpdating) {
					break;
				}
				if (m_dbChanged) {
					m_dbChanged = false;
				} else {
					_applyPendingIf(false);
					break;
				}
				m_cacheUpdating = true;
				m_dbHandler.post(new Runnable() {
					
					@Override
					public void run() {
						_doLoadNewSlice();
						return;
					}
				});
			} while (false);
			return;
		}
	}
	
	/**
	 * First refresh step: fetches every row above the highest cached id with no count cap, then
	 * hands the older range to _doRenewNextSlice starting at that old highest id. With an empty
	 * cache oldMaxId is 0, so the query has no lower bound and the renew step only ends the
	 * refresh.
	 */
	private void _doLoadNewSlice() {
		// Read outside m_lock; while m_cacheUpdating is set _applyPendingIf leaves the cache
		// alone, and this step runs on the db thread that performs the refresh writes.
		final long oldMaxId = !m_sortedCache.isEmpty() ? m_sortedCache.firstKey() : 0L;
		SortedMap<Long, SmsInfo> newSlice = dbQueryOrderedSlice(0 != oldMaxId ? oldMaxId + 1 : 0L, Long.MAX_VALUE, Integer.MAX_VALUE, false);
		synchronized(m_lock) {
			if (null != newSlice && !newSlice.isEmpty()) {
				_putSliceIntoCache(newSlice, true);
				_notifyChangedObserver();
			}
		}
		m_dbHandler.post(new Runnable() {
			
			@Override
			public void run() {
				_doRenewNextSlice(oldMaxId);
				return;
			}
		});
		return;
	}

	/**
	 * Reconciles one page of older cached ids with the provider using the light projection: ids in
	 * both get read, status and locked refreshed, cached ids missing from the page are removed,
	 * and page ids missing from the cache are loaded in full one at a time. A full page schedules
	 * the next page below it after the pause; a short or absent page posts the step that clears
	 * m_cacheUpdating.
	 */
	private void _doRenewNextSlice(long maxId) {
		SortedMap<Long, SmsInfo> sliceRt = maxId > 0 ? dbQueryOrderedSlice(0L, maxId, _UPDATING_SLICE_MAX_SIZE, true) : null;
		// The window's size and last key are taken before matched ids are removed from it.
		final int sliceSize = sliceRt == null ? 0 : sliceRt.size();
		final long sliceLastKey = sliceSize > 0 ? sliceRt.lastKey() : 0;
		synchronized(m_lock) {
			do {
				if (null == sliceRt || sliceRt.isEmpty()) {
					// Under the descending comparator, tailMap holds every cached id at or below
					// maxId. An empty slice is taken to mean no such rows remain, so all of them
					// are dropped; a failed query drops nothing. With maxId 0 (the cache was
					// empty) nothing matches.
					SortedMap<Long, SmsInfo> subRg = m_sortedCache.tailMap(maxId);
					if (null != sliceRt && !subRg.isEmpty()) {
						List<Long> idList = new ArrayList<Long>(subRg.keySet());
						for (long id : idList) {
							_removeItemFromCacheById(id);
						}
						_notifyChangedObserver();
					}
					break;
				}
				boolean hasChanged = false;
				List<Long> deletedIdList = null;
				// Under the descending comparator, subMap(maxId, lastKey - 1) covers ids from
				// maxId down to and including lastKey. With maxId 500 and a slice reaching down to
				// 401, it covers cached ids 500 through 401, which is exactly the range this slice
				// answered for. A short last slice answers for every id at or below maxId.
				SortedMap<Long, SmsInfo> subRg = sliceSize < _UPDATING_SLICE_MAX_SIZE ? m_sortedCache.tailMap(maxId)
						: m_sortedCache.subMap(maxId, sliceRt.lastKey() - 1);
				for (Map.Entry<Long, SmsInfo> entry : subRg.entrySet()) {
					long id = entry.getKey();
					// Removing matched ids leaves in sliceRt only the rows the cache did not have.
					SmsInfo infoRt = sliceRt.remove(id);
					if (null != infoRt) {
						SmsInfo item = m_sortedCache.get(id);
						if (_doUpdateCachedItemRt(item, infoRt)) { 
							hasChanged = true;
						}
					} else {
						// A cached id inside the answered range that the provider did not return
						// is treated as deleted.
						if (null == deletedIdList) {
							deletedIdList = new ArrayList<Long>();
						}
						deletedIdList.add(id);
					}
				}
				// Removal waits until the loop ends because subRg is a live view of m_sortedCache,
				// and removing through the cache while iterating it would break the iterator.
				if (null != deletedIdList) {
					for (long id : deletedIdList) {
						_removeItemFromCacheById(id);
					}
					hasChanged = true;
				}
				if (!sliceRt.isEmpty()) {
					for (long id : sliceRt.keySet()) {
						// Each leftover id is queried with the full projection, since the light
						// row lacks the address and date the indexes need.
						SortedMap<Long, SmsInfo> oneMap = dbQueryOrderedSlice(id, id, 1, false);
						if (null != oneMap && !oneMap.isEmpty()) {
							_putSliceIntoCache(oneMap, true);
							hasChanged = true;
						}
					}
				}
				if (hasChanged) {
					_notifyChangedObserver();
				}
			} while (false);
			// Only the last page ends the refresh; the posted step folds queued writes and re-runs
			// _updateCacheIf, so a change flagged during this refresh starts another one.
			if (sliceSize < _UPDATING_SLICE_MAX_SIZE) {
				m_dbHandler.post(new Runnable() {
					
					@Override
					public void run() {
						synchronized(m_lock) {
							m_cacheUpdating = false;
							if (!m_pendingOpList.isEmpty()) {
								_applyPendingIf(false);
							}
							_updateCacheIf();
							return;
						}
					}
				});
				return;
			}
		}
		do {
			if (sliceSize < _UPDATING_SLICE_MAX_SIZE) {
				break;
			}
			final long nextMaxId = sliceLastKey - 1;
			m_dbHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					_doRenewNextSlice(nextMaxId);
					return;
				}
			}, _BREATHE_DURATION);
		} while (false);
		return;
	}
	
	/**
	 * Folds every queued write into the cache in call order and empties the queue; before
	 * initialisation, during a refresh or with an empty queue it does nothing, and queries keep
	 * replaying the queue.
	 */
	private void _applyPendingIf(boolean atOnce) {
		synchronized(m_lock) {
			do {
				if (!m_cacheInited) {
					break;
				}
				if (m_cacheUpdating) {
					break;
				}
				if (m_pendingOpList.isEmpty()) {
					break;
				}
				for (PendingOp op : m_pendingOpList) {
					_doApplyPendingOp(op);
				}
				m_pendingOpList.clear();
			} while (false);
			return;
		}
	}
	
	/**
	 * Fetches one row with the full projection; a missing row or failed query leaves the cache
	 * unchanged, so this never removes anything.
	 */
	private void _doReloadItem(long id) {
		SortedMap<Long, SmsInfo> oneMap = dbQueryOrderedSlice(id, id, 1, false);
		do {
			if (null == oneMap || oneMap.isEmpty()) {
				break;
			}
			_putSliceIntoCache(oneMap, false);
		} while (false);
		return;
	}
	
	/**
	 * Compares only read, status and locked; on a read change the row moves into or out of the
	 * unread map, and true is returned if any of the three differed so the caller notifies
	 * observers.
	 */
	private boolean _doUpdateCachedItemRt(SmsInfo item, SmsInfo infoRt) {
		boolean changed = false;
		do {
			if (item.read != infoRt.read || item.status != infoRt.status || item.locked != infoRt.locked) {
				if (item.read != infoRt.read) {
					if (!item.read) {
						m_unreadCacheRef.remove(item.xmsId);
						_unregUnreadObserverOn(item.xmsId);
					}
					if (!infoRt.read) {
						m_unreadCacheRef.put(item.xmsId, item);
						_regUnreadObserverOn(item.xmsId);
					}
				}
				item.read = infoRt.read;
				item.status = infoRt.status;
				item.locked = infoRt.locked;
				changed = true;
			}
		} while (false);
		return changed;
	}
	
	/**
	 * Returns rows with ids from minId to maxId inclusive, highest first, capped at maxCount. 0,
	 * Long.MAX_VALUE and Integer.MAX_VALUE mean no lower bound, upper bound or cap; minId 0, maxId
	 * 500 and count 100 give the where clause with _id <= 500 and the order _id desc limit 100.
	 * Returns null when the query throws or yields no cursor, and an empty map when no rows match.
	 */
	private SortedMap<Long, SmsInfo> dbQueryOrderedSlice(long minId, long maxId, int maxCount, boolean onlyRt) {
		SortedMap<Long, SmsInfo> ret = null;
		do {
			try {
				String[] projection = null;
				if (!onlyRt) {
					projection = getDefProjection();
				} else {
					projection = _RT_PROJECTION;
 				}
				
				String where = _SELECT_WHERE_MUST_PART;
				if (0 != minId) {
					where += StringUtil.formatWithChinese(" and _id >= %d", minId);
				}
				if (Long.MAX_VALUE != maxId) {
					where += StringUtil.formatWithChinese(" and _id <= %d", maxId);
				}

				String order = StringUtil.formatWithChinese("_id desc");
				if (Integer.MAX_VALUE != maxCount) {
					// The cap rides on the sort order string because this query call has no
					// separate limit argument.
					order += StringUtil.formatWithChinese(" limit %d", maxCount);
				}
				
				Cursor cursor = m_contentResolver.query(_SMS_CONTENT_URI, projection, where, null, order);
				if (null == cursor) {
					break;
				}
			    try {
					ret = new TreeMap<Long, SmsInfo>(_ID_DESC_COMPARATOR);
					while (cursor.moveToNext()) {
						SmsInfo item = _makeSmsInfoBy(cursor, onlyRt);
						if (null == item) {
							continue;
						}
						ret.put(item.xmsId, item);
					}
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		} while(false);
		return ret;
	}
	
	/**
	 * Returns copies of every cached row, or null when there is none. Without pending ops they
	 * come in descending id order from the cache; with them the replay runs on a HashMap copy and
	 * no order is kept.
	 */
	public List<SmsInfo> queryAllSms() {
		List<SmsInfo> ret = null;
		synchronized (m_lock) {
			do {
				if (m_sortedCache.isEmpty() && m_pendingOpList.isEmpty()) {
					break;
				}
				Map<Long, SmsInfo> allMap = m_sortedCache;
				if (!m_pendingOpList.isEmpty()) {
					allMap = new HashMap<Long, SmsInfo>(allMap);
					_upMapByPending(allMap, true, null);
				}
				ret = _dupInfoList(allMap.values());
			} while (false);
			return ret;
		}
	}
	
	/**
	 * Replays the queue, oldest first, onto a caller-owned map. Items that change are copied
	 * before editing, so cached objects stay untouched; filter decides whether an inserted,
	 * updated or newly read item stays in the map, and upF false skips the read and status ops.
	 */
	private void _upMapByPending(Map<Long, SmsInfo> cmap, boolean upF, IItemFilter filter) {
		for (PendingOp op : m_pendingOpList) {
			switch (op.type) {
			case INSERT:
			case UPDATE: {
				// A pending insert or update that fails the filter is removed, which also drops an
				// earlier entry for that id that no longer matches.
				if (null == filter || filter.pass(op.info)) {
					cmap.put(op.info.xmsId, op.info);
				} else {
					cmap.remove(op.info.xmsId);
				}
				break;
			}
			case DELETE_ALL: {
				cmap.clear();
				break;
			}
			case DELETE_MULTI: {
				for (long id : op.idList) {
					cmap.remove(id);
				}
				break;
			}
			case UPDATE_ALL_AS_READ: {
				if (upF) {
					Iterator<Map.Entry<Long, SmsInfo>> it = cmap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Long, SmsInfo> e = it.next();
						if (!e.getValue().read) {
							SmsInfo ci = _dupInfo(e.getValue());
							ci.read = true;
							if (null != filter && !filter.pass(ci)) {
								it.remove();
							} else {
								e.setValue(ci);
							}
						}
					}
				}
				break;
			}
			case UPDATE_MULTI_AS_READ: {
				if (upF) {
					for (long id : op.idList) {
						SmsInfo ci = cmap.get(id);
						if (null != ci && !ci.read) {
							ci = _dupInfo(ci);
							ci.read = true;
							if (null != filter && !filter.pass(ci)) {
								cmap.remove(id);
							} else {
								cmap.put(id, ci);
							}
						}
					}
				}
				break;
			}
			case UPDATE_STATUS: {
				if (upF) {
					for (long id : op.idList) {
						SmsInfo ci = cmap.get(id); 
						if (null != ci && ci.status != op.intData) {
							ci = _dupInfo(ci);
							ci.status = op.intData;
							cmap.put(id, ci);
						}
					}
				}
				break;
			}
			}
		}
		return;
	}
	
	/**
	 * Returns a copy of the cached row with queued writes applied, or null; the filter matches
	 * only smsId, so a row inserted since the last fold is found even before it is cached.
	 */
	public SmsInfo querySms(final long smsId) {
		synchronized (m_lock) {
			SmsInfo ret = m_sortedCache.get(smsId);
			ret = _repItemByPending(ret, new IItemFilter() {
				@Override
				public boolean pass(SmsInfo ci) {
					return ci.xmsId == smsId;
				}
			});
			return null == ret ? null : _dupInfo(ret);
		}
	}
	
	/**
	 * Single-item form of the replay: each op, oldest first, may replace, drop or copy-and-edit
	 * the item, and the cached object is never edited.
	 */
	private SmsInfo _repItemByPending(SmsInfo item, IItemFilter filter) {
		for (PendingOp op : m_pendingOpList) {
			switch (op.type) {
			case INSERT:
			case UPDATE: {
				if (filter.pass(op.info)) {
					item = op.info;
				}
				break;
			}
			case DELETE_ALL: {
				item = null;
				break;
			}
			case DELETE_MULTI: {
				if (null != item && op.idList.contains(item.xmsId)) {
					item = null;
				}
				break;
			}
			case UPDATE_ALL_AS_READ: {
				if (null != item && !item.read) {
					item = _dupInfo(item);
					item.read = true;
					item.read = true;
				}
				break;
			}
			case UPDATE_MULTI_AS_READ: {
				if (null != item && !item.read && op.idList.contains(item.xmsId)) {
					item = _dupInfo(item);
					item.read = true;
				}
				break;
			}
			case UPDATE_STATUS: {
				if (null == item || item.status == op.intData || !op.idList.contains(item.xmsId)) {
					break;
				}
				item = _dupInfo(item);
				item.status = op.intData;
				break;
			}
			}
		}
		return item;
	}
	
	/**
	 * Copies each item; a null or empty input gives null rather than an empty list, and the list
	 * queries pass that null on to their callers.
	 */
	private static List<SmsInfo> _dupInfoList(Collection<SmsInfo> infoList) {
		List<SmsInfo> ret = null;
		do {
			if (null == infoList || infoList.isEmpty()) {
				break;
			}
			ret = new ArrayList<SmsInfo>(infoList.size());
			for (SmsInfo item : infoList) {
				ret.add(_dupInfo(item));
			}
		} while (false);
		return ret;
	}
	
	private interface IItemFilter {
		
		public boolean pass(SmsInfo item);
		
	}
	
	/**
	 * Delegates to the SmsInfo copy constructor and returns null for null.
	 */
	private static SmsInfo _dupInfo(SmsInfo info) {
		return null == info ? null : new SmsInfo(info);
	}
	
	/**
	 * Starts from the tag bucket, drops rows whose match weight against the query number is 0 or
	 * less, then replays pending ops keeping only items similar to the number; returns copies in
	 * no set order, or null.
	 */
	public List<SmsInfo> querySmsListByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
		synchronized(m_lock) {
			List<SmsInfo> ret = null;
			do {
				SortedMap<Long, SmsInfo> rawSubMap = m_phMapCacheRef.get(phoneNumberEx.tag);
				// With no bucket and no queue there is nothing to find; with a queue, a pending
				// insert for this number can still appear.
				if (null == rawSubMap && m_pendingOpList.isEmpty()) {
					break;
				}
				Map<Long, SmsInfo> subMap = null != rawSubMap ? new HashMap<Long, SmsInfo>(rawSubMap) : new HashMap<Long, SmsInfo>(); // 复制一份，避免改动缓存
				if (null != rawSubMap) {
					for (SmsInfo ci : rawSubMap.values()) {
						if (ci.phoneNumberEx.calcMatchWeightWith(phoneNumberEx, false) <= 0) {
							subMap.remove(ci.xmsId);
						}
					}
				}
				_upMapByPending(subMap, true, new IItemFilter() {
					
					@Override
					public boolean pass(SmsInfo ci) {
						return ci.phoneNumberEx.isSimilarWith(phoneNumberEx);
					}
				});
				ret = _dupInfoList(subMap.values());
			} while (false);
			return ret;
		}
	}
	
	/**
	 * Returns a copy of the row with the latest date for the number, counting pending writes, or
	 * null.
	 */
	public SmsInfo queryLastSmsByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
		synchronized(m_lock) {
			SmsInfo ret = _extractItemOn(phoneNumberEx, new Comparator<SmsInfo>() {

				@Override
				public int compare(SmsInfo lhs, SmsInfo rhs) {
					return LangUtil.compareLong(lhs.date, rhs.date);
				}
			});
			return null == ret ? null : _dupInfo(ret);
		}
	}

	/**
	 * Finds the best row by comp without building a merged map. The queue is walked newest to
	 * oldest, so when a pending insert or update is met, the delete and read sets hold only ops
	 * queued after it. Cached rows are then checked against the whole queue. A candidate replaces
	 * the current best only if comp ranks it strictly higher, so on equal dates a pending row
	 * beats a cached one.
	 */
	private SmsInfo _extractItemOn(PhoneNumberEx phoneNumberEx, Comparator<SmsInfo> comp) {
		SmsInfo ret = null;
		Set<Long> delIdSet = null;
		Set<Long> readIdSet = null;
		boolean allRead = false;
		Map<Long, Integer> statusMap = null;
		boolean upRead = false;
		Integer newStatus = null;
		boolean cleared = false;
		for (int idx = m_pendingOpList.size() - 1; idx >= 0; --idx) {
			PendingOp op = m_pendingOpList.get(idx);
			switch (op.type) {
			case INSERT:
			case UPDATE: {
				if ((null == ret || comp.compare(ret, op.info) < 0)
						&& (null == delIdSet || !delIdSet.contains(op.info.xmsId))
						&& op.info.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
					ret = op.info;
					upRead = allRead || (null != readIdSet && readIdSet.contains(ret.xmsId));
					newStatus = null != statusMap ? statusMap.get(ret.xmsId) : null;
				}
				break;
			}
			case DELETE_ALL: {
				// Nothing older than a delete-all survives, so the walk stops and the cache is skipped.
				cleared = true;
				idx = 0;
				break;
			}
			case DELETE_MULTI: {
				if (null == delIdSet) {
					delIdSet = new HashSet<Long>();
				}
				delIdSet.addAll(op.idList);
				break;
			}
			case UPDATE_ALL_AS_READ: {
				allRead = true;
				break;
			}
			case UPDATE_MULTI_AS_READ: {
				// Once a mark-all-read has been seen, individual ids add nothing.
				if (!allRead) {
					if (null == readIdSet) {
						readIdSet = new HashSet<Long>();
					}
					readIdSet.addAll(op.idList);
				}
				break;
			}
			case UPDATE_STATUS: {
				if (null == statusMap) {
					statusMap = new HashMap<Long, Integer>();
				}
				for (long id : op.idList) {
					statusMap.put(id, op.intData);
				}
				break;
			}
			}
		}
		Map<Long, SmsInfo> subMap = cleared ? null : m_phMapCacheRef.get(phoneNumberEx.tag);
		if (null != subMap) {
			for (SmsInfo ci : subMap.values()) {
			 	if (null != ret && comp.compare(ret, ci) >= 0) {
					continue;
				} 
			 	if ((null != delIdSet && delIdSet.contains(ci.xmsId))
			 			|| !ci.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
					continue;
				}
				ret = ci;
				upRead = allRead || (null != readIdSet && readIdSet.contains(ret.xmsId));
				newStatus = null != statusMap ? statusMap.get(ret.xmsId) : null;
			}
		}
		// The winner is copied before the read and status overrides, so neither a cached nor a
		// queued object is edited.
		if (null != ret) {
			ret = _dupInfo(ret);
			if (upRead) {
				ret.read = true;
			}
			if (null != newStatus) {
				ret.status = newStatus;
			}
		}
		return ret;
	}
	
	/**
	 * Returns copies of the unread rows, with the queue replayed through the unread filter so rows
	 * a pending op marks read drop out; null when none remain.
	 */
	public List<SmsInfo> queryUnreadSmsList() {
		synchronized(m_lock) {
			List<SmsInfo> ret = null;
			do {
				if (m_unreadCacheRef.isEmpty() && m_pendingOpList.isEmpty()) {
					break;
				}
				Map<Long, SmsInfo> cmap = m_unreadCacheRef;
				if (!m_pendingOpList.isEmpty()) {
					cmap = new HashMap<Long, SmsInfo>(cmap);
					_upMapByPending(cmap, true, _UNREAD_FILTER);
				}
				ret = _dupInfoList(cmap.values());
			} while (false);
			return ret;
		}
	}

	/**
	 * Same replay as the unread list, counted instead of copied.
	 */
	public int queryUnreadSmsCount() {
		synchronized(m_lock) {
			int ret = 0;
			do {
				if (m_unreadCacheRef.isEmpty() && m_pendingOpList.isEmpty()) {
					break;
				}
				Map<Long, SmsInfo> cmap = m_unreadCacheRef;
				if (!m_pendingOpList.isEmpty()) {
					cmap = new HashMap<Long, SmsInfo>(cmap);
					_upMapByPending(cmap, true, _UNREAD_FILTER);
				}
				for (SmsInfo ci : cmap.values()) {
					if (!ci.read) {
						++ret;
					}
				}
			} while (false);
			return ret;
		}
	}

	/**
	 * Matches unread rows by number similarity across the whole unread map rather than by tag
	 * bucket, then replays the queue with a filter that keeps only unread similar rows, so the
	 * map's size is the count.
	 */
	public int queryUnreadSmsCountByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
		synchronized(m_lock) {
			int ret = 0;
			do {
				if (m_unreadCacheRef.isEmpty() && m_pendingOpList.isEmpty()) {
					break;
				}
				Map<Long, SmsInfo> cmap = new HashMap<Long, SmsInfo>();
				for (SmsInfo ci : m_unreadCacheRef.values()) {
					if (ci.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
						cmap.put(ci.xmsId, ci);
					}
				}
				_upMapByPending(cmap, true, new IItemFilter() {
					
					@Override
					public boolean pass(SmsInfo ci) {
						return !ci.read && ci.phoneNumberEx.isSimilarWith(phoneNumberEx);
					}
				});
				ret = cmap.size();
			} while (false);
			return ret;
		}
	}
	
	/**
	 * Writes the row to the provider first, which sets newInfo.xmsId; only then is a copy queued
	 * as INSERT and folded if possible. A provider failure returns false and queues nothing.
	 */
	public boolean insertNewSms(SmsInfo newInfo, String body) {
		boolean ret = true;
		synchronized(m_lock) {
			do {
				if (!dbInsertNewSms(newInfo, body, null)) {
					ret = false;
					break;
				}
				if (!newInfo.read) {
					_regUnreadObserverOn(newInfo.xmsId);
				}
				PendingOp op = new PendingOp();
				op.type = PendingOpType.INSERT;
				op.info = _dupInfo(newInfo);
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			} while (false);
			return ret;
		}
	}
	
	/**
	 * A null withSeen means use the remembered answer, or probe: insert with a seen column, then
	 * without, and remember whichever succeeded. Values come from a copy fixed by the read rule;
	 * the caller's object gets the new id and that rule only after a successful insert.
	 */
	private boolean dbInsertNewSms(SmsInfo newInfo, String body, Boolean withSeen) {
		if (null == withSeen) {
			if (null == m_seenFieldExistFlag) {
				if (dbInsertNewSms(newInfo, body, true)) {
					m_seenFieldExistFlag = true;
				} else if (dbInsertNewSms(newInfo, body, false)) {
					m_seenFieldExistFlag = false;
				} else {
					return false;
				}
				return true;
			} else {
				withSeen = m_seenFieldExistFlag; 
			}
		}
		boolean ret = true;
		do {
			try {
				SmsInfo fixedInfo = _dupInfo(newInfo);
				_doFixSmsInfo(fixedInfo);
		        ContentValues values = new ContentValues();
		        values.put("address", fixedInfo.phoneNumberEx.number);
		        values.put("date", fixedInfo.date);
		        values.put("subject", "");
		        values.put("type", fixedInfo.type);
		        values.put("body", body);
		        values.put("read", fixedInfo.read ? 1 : 0);
		        values.put("status", fixedInfo.status);
		        if (BuildInfo.ENABLE_SMS_BLOCK_TYPE) {
		        	values.put("block_type", fixedInfo.blockType);
		        }
		        // seen mirrors read, so an unread incoming row is also unseen.
		        if (withSeen) {
			        values.put("seen", fixedInfo.read ? 1 : 0);
		        }
		        String simIdFieldName = Plaforms.getPlaformManager().getSmsSimIdFieldName();
		        // The SIM id column is written whenever the platform names one, while the read
		        // projection adds it only on multi-SIM platforms.
		        if (!TextUtils.isEmpty(simIdFieldName)) {
		        	int simId = Plaforms.getPlaformManager().getSimIdByPhoneId(m_context, fixedInfo.phoneId);
		        	values.put(simIdFieldName, simId);
		        }
				Uri newUri = m_contentResolver.insert(_SMS_CONTENT_URI, values);
				if (null == newUri) {
					ret = false;
					break;
				}
				newInfo.xmsId = ContentUris.parseId(newUri);
				_doFixSmsInfo(newInfo);

			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				break;
			}
		} while (false);
		return ret;
	}
	
	/**
	 * Per-row observers are dropped before the delete, even if it then fails; on success the
	 * queued DELETE_ALL later empties the cache and flags a reload.
	 */
	public boolean deleteAllSms() {
		boolean ret = true;
		synchronized (m_lock) {
			do {
				_unregAllUnreadObservers();
				if (!dbDeleteAllSms()) {
					ret = false;
					break;
				}
				PendingOp op = new PendingOp();
				op.type = PendingOpType.DELETE_ALL;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			} while (false);
			return ret;
		}
	}
	
	/**
	 * A null selection deletes every row the URI covers, not only types 1 and 2.
	 */
	private boolean dbDeleteAllSms() {
		boolean ret = true;
		do {
			try {
				m_contentResolver.delete(_SMS_CONTENT_URI, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				break;
			}
		} while(false);
		return ret;
	}

	/**
	 * A null or empty list returns true with no effect; the list is copied into the queued op, so
	 * later changes by the caller do not reach it.
	 */
	public boolean deleteSms(List<Long> idList) {
		boolean ret = true;
		do {
			synchronized(m_lock) {
				if (null == idList || idList.isEmpty()) {
					break;
				}
				for (long id : idList) {
					_unregUnreadObserverOn(id);
				}
				if (!dbDeleteSms(idList)) {
					ret = false;
					break;
				}
				PendingOp op = new PendingOp();
				op.type = PendingOpType.DELETE_MULTI;
				op.idList = new ArrayList<Long>(idList);
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			}
		} while (false);
		return ret;
	}
	
	/**
	 * The ids are joined with a comma separator into an IN clause on _id.
	 */
	private boolean dbDeleteSms(List<Long> idList) {
		boolean ret = true;
		do {
			try {
				String where = StringUtil.formatWithChinese("_id in (%s)",
						StringUtil.collectionToString(idList, ","));
				m_contentResolver.delete(_SMS_CONTENT_URI, where, null);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				break;
			}
		} while(false);
		return ret;
	}

	/**
	 * Marks every provider row read; on success the queued op later empties the unread map.
	 */
	public boolean updateAnySmsAsRead() {
		boolean ret = true;
		synchronized(m_lock) {
			do {
				_unregAllUnreadObservers();
				if (!dbUpdateAnySmsReadField(true, null)) {
					ret = false;
					break;
				}
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_ALL_AS_READ;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			} while (false);
			return ret;
		}
	}
	
	/**
	 * Same seen-column probing as dbInsertNewSms. The where clause limits the update to rows not
	 * already at the target; for read true with a seen column it is read <> 1 or seen <> 1.
	 */
	private boolean dbUpdateAnySmsReadField(boolean read, Boolean withSeen) {
		if (null == withSeen) {
			if (null == m_seenFieldExistFlag) {
				if (dbUpdateAnySmsReadField(read, true)) {
					m_seenFieldExistFlag = true;
				} else if (dbUpdateAnySmsReadField(read, false)) {
					m_seenFieldExistFlag = false;
				} else {
					return false;
				}
				return true;
			} else {
				withSeen = m_seenFieldExistFlag; 
			}
		}
		
		boolean ret = true;
		int flag = read ? 1 : 0;
		do {
			try {
		        ContentValues values = new ContentValues();
		        values.put("read", flag);
		        if (withSeen) {
			        values.put("seen", flag);
		        }
		        String where = StringUtil.formatWithChinese("read <> %d",
		        		flag);
		        if (withSeen) {
		        	where += StringUtil.formatWithChinese(" or seen <> %d", 
			        		flag);
		        }
		        m_contentResolver.update(_SMS_CONTENT_URI, values, where, null);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				break;
			}
		} while (false);
		return ret;
	}

	/**
	 * A null or empty list returns true with no effect; per-row observers for the ids are dropped
	 * before the provider write.
	 */
	public boolean updateSmsAsRead(List<Long> idList) {
		boolean ret = true;
		do {
			synchronized(m_lock) {
				if (null == idList || idList.isEmpty()) {
					break;
				}
				for (long id : idList) {
					_unregUnreadObserverOn(id);
				}
				if (!dbUpdateSmsReadField(idList, true, null)) {
					ret = false;
					break;
				}
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_MULTI_AS_READ;
				op.idList = new ArrayList<Long>(idList);
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			}
		} while (false);
		return ret;
	}
	
	private boolean dbUpdateSmsReadField(List<Long> idList, boolean read, Boolean withSeen) {
		if (null == withSeen) {
			if (null == m_seenFieldExistFlag) {
				if (dbUpdateSmsReadField(idList, read ,true)) {
					m_seenFieldExistFlag = true;
				} else if (dbUpdateSmsReadField(idList, read, false)) {
					m_seenFieldExistFlag = false;
				} else {
					return false;
				}
				return true;
			} else {
				withSeen = m_seenFieldExistFlag; 
			}
		}
		
		boolean ret = true;
		int flag = read ? 1 : 0;
		do {
			try {
		        ContentValues values = new ContentValues();
		        values.put("read", flag);
		        if (withSeen) {
			        values.put("seen", flag);
		        }
		        String where = StringUtil.formatWithChinese("_id in (%s)",
		        		StringUtil.collectionToString(idList, ","));
		        m_contentResolver.update(_SMS_CONTENT_URI, values, where, null);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				break;
			}
		} while (false);
		return ret;
	}

	/**
	 * Provider first, then a queued UPDATE_ERROR_CODE; the query replays have no case for this
	 * kind, so reads show the new code once the op is folded into the cache.
	 */
	public boolean updateSmsErrorCodeField(List<Long> idList, int errCode) {
		boolean ret = true;
		synchronized(m_lock) {
			do {
				if (!dbUpdateSmsErrorCodeField(idList, errCode)) {
					ret = false;
					break;
				}
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_ERROR_CODE;
				op.idList = new ArrayList<Long>(idList);
				op.intData = errCode;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			} while (false);
			return ret;
		}
	}
	
	private boolean dbUpdateSmsErrorCodeField(List<Long> idList, int errCode) {
		boolean ret = true;
		do {
			try {
		        ContentValues values = new ContentValues();
		        values.put("error_code", errCode);
		        String where = StringUtil.formatWithChinese("_id in (%s)",
		        		StringUtil.collectionToString(idList, ","));
		        m_contentResolver.update(_SMS_CONTENT_URI, values, where, null);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				break;
			}
		} while (false);
		return ret;
	}

	/**
	 * Updates one row's status on the provider, then queues a one-id UPDATE_STATUS so queries show
	 * the new status at once; false when the provider write throws.
	 */
	public boolean updateSmsStatusField(long id, int status) {
		boolean ret = false;
		synchronized(m_lock) {
			do {
				if (!dbUpdateSmsStatusField(id, status)) {
					break;
				}
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_STATUS;
				op.idList = Arrays.asList(new Long[] {id });
				op.intData = status;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
				ret = true;
			} while (false);
			return ret;
		}
	}
	
	private boolean dbUpdateSmsStatusField(long id, int status) {
		boolean ret = true;
		do {
			try {
		        ContentValues values = new ContentValues();
		        values.put("status", status);
		        String where = StringUtil.formatWithChinese("_id = %d",
		        		id);
		        m_contentResolver.update(_SMS_CONTENT_URI, values, where, null);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				break;
			}
		} while (false);
		return ret;
	}

	/**
	 * Reads the body straight from the provider, since the cache holds no bodies; takes no lock
	 * and returns null for a missing row or a failed query.
	 */
	public String querySmsBodyOf(long smsId) {
		String ret = null;
		do {
			try {
				String[] projection = new String[] { "body" };
				String where = StringUtil.formatWithChinese("_id = %d", smsId);
				Cursor cursor = m_contentResolver.query(_SMS_CONTENT_URI, projection, where, null, null);
				if (null == cursor) {
					break;
				}
				try {
					if (cursor.moveToFirst()) {
						ret = CursorUtil.getString(cursor, 0);
					}
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
				break;
			}
		} while (false);
		return ret;
	}

	/**
	 * Runnables are called on the db thread while the list's monitor is held, so registering or
	 * unregistering from another thread waits until a running pass ends.
	 */
	public void registerChangedObserver(Runnable r) {
		synchronized(m_changedObservers) {
			m_changedObservers.register(r);
			return;
		}
	}
	
	public void unregisterChangedObserver(Runnable r) {
		synchronized(m_changedObservers) {
			m_changedObservers.unregister(r);
			return;
		}
	}
	
	/**
	 * Posting keeps observers off the caller's thread and outside m_lock, which many callers hold
	 * here.
	 */
	private void _notifyChangedObserver() {
		m_dbHandler.post(_NOTIFY_CHANGED_OBSERVER_R);
		return;
	}
	
}
