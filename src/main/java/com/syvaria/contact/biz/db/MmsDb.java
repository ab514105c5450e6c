/*
 * Keeps an in-memory mirror of the device MMS store (inbox and sent boxes only) and answers list,
 * count and lookup queries from it instead of from the content provider. A private HandlerThread
 * fills the mirror in id-descending slices at open, then reacts to provider change notifications
 * by loading newer rows and re-checking older ones window by window. Writes made through this
 * class go to the provider at once and are also queued as pending operations. Queries replay that
 * queue over copies of the cache, so callers see their own writes even while a background pass has
 * the cache locked for updating. All cache state is shared through m_lock.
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
import android.text.TextUtils;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.LangUtil;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.biz.model.MmsInfo;
import com.syvaria.contact.biz.model.MmsPartInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.WatcherList;
import com.syvaria.contact.biz.util.CursorUtil;

import java.io.InputStream;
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

/**
 * Public methods may run on any thread and take m_lock around cache access; background work runs
 * on the handler thread created in open(), which must be called before any other method.
 */
public class MmsDb {
	/**
	 * Row queries and deletes go to this URI, while change notifications are watched on the
	 * combined mms-sms URI below.
	 */
	private static final Uri _MMS_CONTENT_URI = Uri.parse("content://mms");
	private static final Uri _MMS_CONTENT_URI_FOR_OBSERVER = Uri.parse("content://mms-sms");
	private static final String _MMS_ADDRESS_CONTENT_URI_FORMATTER = "content://mms/%d/addr";
	private static final Uri _MMS_PART_CONTENT_URI = Uri.parse("content://mms/part");
	private static final String _MMS_INSERT_ADDRESS_TOKEN = "insert-address-token";
	/**
	 * Column order is read by position in _makeMmsInfoBy's full branch, so adding or reordering
	 * columns here needs the same change there.
	 */
	private static final String[] _ALL_DEF_PROJECTION = new String[] { 
		"_id", "msg_box", "date", "read", "locked", "sub", "sub_cs", "st", "exp", "m_size" };
	/**
	 * Read by position in _makeMmsInfoBy's onlyRt branch; these are the fields compared during a
	 * refresh pass to detect in-place changes.
	 */
	private static final String[] _RT_PROJECTION = new String[] { 
		"_id", "msg_box", "read", "locked", "st", "exp", "m_size" };

	/**
	 * Read by position in _makeMmsPartInfoBy, which relies on "text" following "_data" and "cl"
	 * following "name".
	 */
	private static final String[] _ALL_PART_PROJECTION = new String[] {
		"_id", "ct", "_data", "text", "name", "cl" };

	/**
	 * Rows per window during initial load and refresh passes; a window shorter than this means the
	 * lowest id has been reached.
	 */
	private static int _INITING_SLICE_MAX_SIZE = 100;
	private static int _UPDATING_SLICE_MAX_SIZE = 100;
	/**
	 * Milliseconds to wait after a provider change before reacting, so a burst of notifications
	 * produces a single refresh pass.
	 */
	private static long _REACT_DB_CHANGED_DELAY = 600;
	/**
	 * Milliseconds between successive slice queries, leaving the handler thread's queue room for
	 * other posted work.
	 */
	private static long _BREATHE_DURATION = 10;

	// per-item observers on unread mms are disabled
	private static boolean _UNREAD_OBSERVER_ENABLED = false;
	
	/**
	 * Every slice query ANDs its id bounds onto this clause, so rows in other boxes never enter
	 * the cache.
	 */
	private static final String _SELECT_WHERE_MUST_PART = "(msg_box = 1 or msg_box = 2)";
	/**
	 * Reverses id order so firstKey() is the highest id and lastKey() the lowest, which the
	 * slice-walking code depends on.
	 */
	private static final Comparator<Long> _ID_DESC_COMPARATOR = new Comparator<Long>() {
		@Override
		public int compare(Long object1, Long object2) {
			return -LangUtil.compareLong(object1, object2);
		}};
		
	private static final IItemFilter _UNREAD_FILTER = new IItemFilter() {
		@Override
		public boolean pass(MmsInfo ci) {
			return !ci.read;
		}};
		
	/**
	 * Runs once per burst of changes: removeCallbacks drops the other delayed copies queued by
	 * onChange, then the dirty flag is set and an update attempt is posted.
	 */
	private final Runnable _REACT_DB_CHANGED_R = new Runnable() {
		@Override
		public void run() {
			m_dbHandler.removeCallbacks(_REACT_DB_CHANGED_R);
			synchronized (m_lock) {
				m_dbChanged = true;
				m_dbHandler.post(new Runnable() {
					@Override
					public void run() {
						_updateCacheIf();
					}});
			}
		}
	};
	
	/**
	 * Set in open() and used by every provider call.
	 */
	private Context m_context = null;
	private ContentResolver m_contentResolver = null;
	private ContentObserver m_observer = null;
	private HandlerThread m_dbThread = null;
	private Handler m_dbHandler = null;
	
	private String[] m_defProjection = null;
	
	/**
	 * Guards every cache map, m_pendingOpList and the three state flags below.
	 */
	private Object m_lock = new Object();

	/**
	 * True once the initial slice walk reaches the lowest id; before that, update passes and
	 * pending-op application are held back.
	 */
	private boolean m_cacheInited = false;
	/**
	 * Set when the provider reports a change or a delete-all is applied; consumed by
	 * _updateCacheIf to start a refresh pass.
	 */
	private boolean m_dbChanged = false;
	/**
	 * True while a refresh pass walks the cache; pending ops stay queued until it ends so they are
	 * not overwritten by a half-done pass.
	 */
	private boolean m_cacheUpdating = false;

	/**
	 * The primary cache keyed by id; the phone-number map and unread map below hold the same
	 * MmsInfo objects, so in-place field changes show in all three.
	 */
	private SortedMap<Long, MmsInfo> m_sortedCache = new TreeMap<Long, MmsInfo>(_ID_DESC_COMPARATOR);
	// note: composite DS, m_sortedCache-children maybe display in its sub-map
	private Map<String, SortedMap<Long, MmsInfo>> m_phMapCacheRef = new HashMap<String, SortedMap<Long,MmsInfo>>(); 
	/**
	 * Subset of m_sortedCache whose read flag is false, kept in step by every add, remove and read
	 * change.
	 */
	private Map<Long, MmsInfo> m_unreadCacheRef = new HashMap<Long, MmsInfo>();
	/**
	 * Per-id observers registered for unread items; populated only when _UNREAD_OBSERVER_ENABLED
	 * is true.
	 */
	private Map<Long, ContentObserver> m_unreadObMap = new HashMap<Long, ContentObserver>();
	
	/**
	 * Writes already done in the provider but not yet folded into the cache, kept oldest first;
	 * queries overlay them and _applyPendingIf drains them.
	 */
	private List<PendingOp> m_pendingOpList = new ArrayList<MmsDb.PendingOp>();
	
	/**
	 * Null until a read update learns whether the provider accepts the "seen" column; then TRUE or
	 * FALSE for every later update.
	 */
	private Boolean m_seenFieldExistFlag = null;
	
	private WatcherList<Runnable> m_changedObservers = new WatcherList<Runnable>();
	/**
	 * Shared instance so repeated posts collapse: it removes its other queued copies before
	 * calling every registered observer on the handler thread.
	 */
	private final Runnable _NOTIFY_CHANGED_OBSERVER_R = new Runnable() {
		@Override
		public void run() {
			m_dbHandler.removeCallbacks(this);
			synchronized (m_changedObservers) {
				for (Runnable ob: m_changedObservers) {
					ob.run();
				}
			}
		}
	};
	
	// =========================================
	// Life-Cycle
	// =========================================
	public MmsDb() {
	}
	/**
	 * The observer is bound to the handler, so onChange runs on the background thread; the initial
	 * load is posted there as well, and done is called from that thread once loading completes.
	 */
	public void open(Context context, Runnable done) {
		m_context = context;
		m_contentResolver = m_context.getContentResolver();
		m_dbThread = new HandlerThread("mms db 2 thread");
		m_dbThread.start();
		m_dbHandler = new Handler(m_dbThread.getLooper());
		m_observer = new ContentObserver(m_dbHandler) {
			@Override
			public void onChange(boolean selfChange) {
				m_dbHandler.postDelayed(_REACT_DB_CHANGED_R, _REACT_DB_CHANGED_DELAY);
			}};
			
		m_contentResolver.registerContentObserver(_MMS_CONTENT_URI_FOR_OBSERVER, true, m_observer);
		_init(done);
	}
	/**
	 * The quit is posted rather than called so tasks already queued ahead of it still run; the
	 * handler is not usable after that task runs.
	 */
	public void close() {
		synchronized (m_lock) {
			_unregAllUnreadObservers();
			m_contentResolver.unregisterContentObserver(m_observer);
			m_dbHandler.removeCallbacks(_REACT_DB_CHANGED_R);
			m_dbHandler.post(new Runnable() {
				@Override
				public void run() {
					m_dbThread.getLooper().quit();
					}});
		}
	}
	
	/**
	 * Lazily built with double-checked locking on this; on multi-SIM platforms a SIM id column is
	 * appended, which _makeMmsInfoBy detects by the cursor's column count.
	 */
	private String[] getDefProjection() {
		if (m_defProjection == null) {
			ArrayList<String> defProj = null;
			synchronized (this) {
				if (m_defProjection == null) {
					defProj = new ArrayList<String>();
					defProj.addAll(Arrays.asList(_ALL_DEF_PROJECTION));
					String simIdFieldName = Plaforms.getPlaformManager().getSmsSimIdFieldName();
					if (Plaforms.getPlaformManager().isMSim()
							&& !TextUtils.isEmpty(simIdFieldName)) {
						defProj.add(simIdFieldName);
					}
					m_defProjection = new String[defProj.size()];
					defProj.toArray(m_defProjection);
				}
			}
		}
		
		return m_defProjection;
	}
	
	// =========================================
	// Db-Related Method
	// =========================================
	private final MmsInfo _makeMmsInfoBy(Cursor cursor, boolean onlyRt) {
		// Columns are consumed in projection order through cidx, so each branch must mirror its
		// projection exactly.
		MmsInfo ret = new MmsInfo();
		int cidx = 0;
		if (!onlyRt) {
			ret.xmsId = CursorUtil.getLong(cursor, cidx++, 0L);
			ret.type = CursorUtil.getInt(cursor, cidx++, 0);
			// The provider stores seconds; multiplying gives milliseconds, e.g. 1,700,000,000
			// becomes 1,700,000,000,000.
			ret.date = CursorUtil.getLong(cursor, cidx++, 0L) * 1000; 
			ret.read = CursorUtil.getInt(cursor, cidx++, 0) != 0; 
			ret.locked = CursorUtil.getInt(cursor, cidx++, 0) != 0;
			String subRaw = CursorUtil.getString(cursor, cidx++); 
			int subCs = CursorUtil.getInt(cursor, cidx++, 0);
			ret.downloadSt = Math.abs(CursorUtil.getInt(cursor, cidx++, 0));
			// Stored in seconds like date, and scaled the same way.
			ret.expireTime = CursorUtil.getLong(cursor, cidx++, 0L) * 1000;
			ret.size = CursorUtil.getInt(cursor, cidx++, 0);
			// Only present when getDefProjection appended the SIM id column; otherwise phoneId is
			// -1.
			if (cursor.getColumnCount() > cidx) {
				ret.phoneId = Plaforms.getPlaformManager().getPhoneIdBySimId(
						m_context, CursorUtil.getInt(cursor, cidx++, 0));
			} else {
				ret.phoneId = -1;
			}
			// An empty subject or the literal text "null" in any case leaves subject unset.
			if (subRaw != null && subRaw.length() != 0 
					&& !subRaw.toLowerCase().equals("null")) {
				ret.subject = subRaw;
				try {
					// The raw string is turned back into bytes one char per byte and decoded as
					// UTF-8 when the charset code is 106, else as GBK; on a decoding error the raw
					// string is kept.
					byte[] subjectBytes = subRaw.getBytes("iso-8859-1");
					if (subCs == 106) {
						ret.subject = new String(subjectBytes, "UTF-8");
					} else {
						ret.subject = new String(subjectBytes, "GBK");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// One extra provider query per row, so full loads cost a query per message; onlyRt
			// rows skip it and never enter the cache.
			String address = _dbQueryMmsAddressOf(ret.xmsId);
			ret.phoneNumberEx = PhoneNumberEx.valueOf(address);
			ret.status = (ret.type == MmsInfo.TYPE_OUTGOING ?
					MmsInfo.STATUS_SENT : MmsInfo.STATUS_NONE);
		} else {
			// Realtime rows carry no date, subject, address or phoneId; they are only compared
			// against cached items and then discarded.
			ret.xmsId = CursorUtil.getLong(cursor, cidx++, 0L);
			ret.type = CursorUtil.getInt(cursor, cidx++, 0);
			ret.read = CursorUtil.getInt(cursor, cidx++, 0) != 0; 
			ret.locked = CursorUtil.getInt(cursor, cidx++, 0) != 0;
			ret.downloadSt = Math.abs(CursorUtil.getInt(cursor, cidx++, 0));
			ret.expireTime = CursorUtil.getLong(cursor, cidx++, 0L) * 1000;
			ret.size = CursorUtil.getInt(cursor, cidx++, 0);
			ret.status = (ret.type == MmsInfo.TYPE_OUTGOING ?
					MmsInfo.STATUS_SENT : MmsInfo.STATUS_NONE);
		}
		_doFixMmsInfo(ret);
		return ret;
	}
	/**
	 * Applied to both full and realtime rows so that comparisons between them agree on the read
	 * flag.
	 */
	private static final void _doFixMmsInfo(MmsInfo info) {
		if (!info.read && info.type != MmsInfo.TYPE_INCOMING)
			info.read = true;	// only incoming mms can stay unread
	}
	/**
	 * Returns the first address row that is not the insert-address-token placeholder, or null when
	 * there is none, the cursor is null or the query throws.
	 */
	private final String _dbQueryMmsAddressOf(long mmsId) {
		String address = null;
		try {
			Uri uri = Uri.parse(StringUtil.formatWithChinese(_MMS_ADDRESS_CONTENT_URI_FORMATTER, mmsId));
			String[] projection = new String[] { "address", "type" };
			String where = StringUtil.formatWithChinese("msg_id = %d", mmsId);
			Cursor cursor = m_contentResolver.query(uri, projection, where, null, null);
			if (cursor == null) {
				return null;
			}
			try {
				while (cursor.moveToNext()) {
					address = CursorUtil.getString(cursor, 0);
					if (StringUtil.equals(address, _MMS_INSERT_ADDRESS_TOKEN)) {
						address = null;
						continue;
					}
					break;
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}
	/**
	 * Reads a part row laid out as _ALL_PART_PROJECTION.
	 */
	private MmsPartInfo _makeMmsPartInfoBy(Cursor cursor) {
		MmsPartInfo ret = new MmsPartInfo();
		int cidx = 0;
		ret.partId = CursorUtil.getLong(cursor, cidx++, 0L);
		ret.contentType = CursorUtil.getString(cursor, cidx++);
		
		ret.data = CursorUtil.getString(cursor, cidx++);
		// fall back to the "text" column when "_data" is empty
		if (ret.data == null || ret.data.length() == 0) {
			ret.data = CursorUtil.getString(cursor, cidx++);
		} else {
			// Skips the "text" column so cidx still points at "name".
			cidx++;
		}
		
		String name = CursorUtil.getString(cursor, cidx++);
		// When "name" is empty the "cl" column is read; otherwise "cl" is not consulted.
		if (TextUtils.isEmpty(name)) {
			ret.cl = CursorUtil.getString(cursor, cidx++);
		} else {
			ret.cl = name;
		}
		return ret;
	}
	
	/**
	 * With the flag off this and the two methods below do nothing; when on, each unread id gets
	 * its own provider observer that reloads the item and notifies listeners.
	 */
	private void _regUnreadObserverOn(final long id) {
		if (_UNREAD_OBSERVER_ENABLED) {
			ContentObserver ob = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					synchronized (m_lock) {
						_doReloadItem(id);
						_notifyChangedObserver();
					}
				}};
			m_contentResolver.registerContentObserver(
					Uri.withAppendedPath(_MMS_CONTENT_URI, Long.toString(id)), true, ob);
			// A second registration for the same id replaces and unregisters the earlier observer,
			// so at most one exists per id.
			ContentObserver oldOb = m_unreadObMap.put(id, ob);
			if (oldOb != null)
				m_contentResolver.unregisterContentObserver(oldOb);
		}
	}
	private void _unregUnreadObserverOn(long id) {
		if (_UNREAD_OBSERVER_ENABLED) {
			ContentObserver ob = m_unreadObMap.remove(id);
			if (ob != null)
				m_contentResolver.unregisterContentObserver(ob);
		}
	}
	private void _unregAllUnreadObservers() {
		if (_UNREAD_OBSERVER_ENABLED) {
			for (ContentObserver ob: m_unreadObMap.values()) {
				m_contentResolver.unregisterContentObserver(ob);
			}
			m_unreadObMap.clear();
		}
	}
	
	/**
	 * Empties all three cache views together so they stay consistent.
	 */
	private void _clearCache() {
		m_sortedCache.clear();
		m_phMapCacheRef.clear();
		m_unreadCacheRef.clear();
		_unregAllUnreadObservers();
	}
	private void _putSliceIntoCache(SortedMap<Long, MmsInfo> slice, boolean continuous) {
		if (slice == null || slice.isEmpty()) {
			return;
		}
		// note: continuous isn't used here
		for (MmsInfo item: slice.values()) {
			_doAddOrUpdateItemIntoPhMapCacheRef(item);
		}
	}
	/**
	 * Puts the item in m_sortedCache, then moves it between phone submaps if its tag changed, e.g.
	 * id 42 moving from tag A to tag B is added to B's submap (created if absent) and removed from
	 * A's, and A's entry is dropped once empty. Finally the unread map is adjusted from the old
	 * and new read flags.
	 */
	private void _doAddOrUpdateItemIntoPhMapCacheRef(MmsInfo itemRef) {
		MmsInfo oldRef = m_sortedCache.put(itemRef.xmsId, itemRef);
		final SortedMap<Long, MmsInfo> oldSubMap = (oldRef != null ? 
				m_phMapCacheRef.get(oldRef.phoneNumberEx.tag) : null);
		final SortedMap<Long, MmsInfo> newSubMap = ((oldRef != null 
				&& oldRef.phoneNumberEx.tag.equals(itemRef.phoneNumberEx.tag)) ? 
						oldSubMap : m_phMapCacheRef.get(itemRef.phoneNumberEx.tag));
		SortedMap<Long, MmsInfo> usedSubMap = newSubMap;
		if (usedSubMap == null) {
			usedSubMap = new TreeMap<Long, MmsInfo>();
			m_phMapCacheRef.put(itemRef.phoneNumberEx.tag, usedSubMap);
		}
		usedSubMap.put(itemRef.xmsId, itemRef);
		// override, delete old
		if (oldSubMap != null && oldSubMap != usedSubMap) {
			oldSubMap.remove(oldRef.xmsId);
			if (oldSubMap.isEmpty()) {
				m_phMapCacheRef.remove(oldRef.phoneNumberEx.tag);
			}
		}
		final boolean oldUnread = (oldRef != null && !oldRef.read);
		final boolean newUnread = !itemRef.read;
		if (newUnread) {
			// Re-put even when already unread so the unread map points at the new object rather
			// than the replaced one.
			m_unreadCacheRef.put(itemRef.xmsId, itemRef);
			if (!oldUnread)
				_regUnreadObserverOn(itemRef.xmsId);
		} else if (oldUnread) {
			m_unreadCacheRef.remove(oldRef.xmsId);
			_unregUnreadObserverOn(oldRef.xmsId);
		}
	}
	/**
	 * Does nothing when the id is not cached; otherwise removes it from every view and drops its
	 * phone submap if that becomes empty.
	 */
	private void _removeItemFromCacheById(long id) {
		MmsInfo item = m_sortedCache.remove(id);
		if (item != null) {
			final Map<Long, MmsInfo> subMap = m_phMapCacheRef.get(item.phoneNumberEx.tag);
			if (subMap != null) {
				subMap.remove(item.xmsId);
				if (subMap.isEmpty()) {
					m_phMapCacheRef.remove(item.phoneNumberEx.tag);
				}
			}
			if (!item.read) {
				m_unreadCacheRef.remove(item.xmsId);
				_unregUnreadObserverOn(item.xmsId);
			}
		}
	}
	/**
	 * Folds one queued write into the cache; called only under m_lock while no init or refresh
	 * pass is running.
	 */
	private void _doApplyPendingOp(PendingOp op) {
		switch (op.type) {
		case INSERT:
			_doReloadItem(op.info.xmsId);
			break;
		case UPDATE:
			_doReloadItem(op.info.xmsId);
			break;
		case DELETE_ALL:
			_clearCache();
			// Marks the cache dirty so the next _updateCacheIf runs a full refresh pass against
			// the provider.
			m_dbChanged = true;
			break;
		case DELETE_MULTI:
			for (long id: op.idList) {
				// reload in case the item still exists in db
				_removeItemFromCacheById(id);
				_doReloadItem(id);
			}
			break;
		case UPDATE_ALL_AS_READ:
			for (MmsInfo item: m_unreadCacheRef.values()) {
				// Mutating the shared object changes it in every cache view at once, so only the
				// unread map needs clearing.
				item.read = true;	// direct refer itself
			}
			m_unreadCacheRef.clear();
			_unregAllUnreadObservers();
			break;
		case UPDATE_MULTI_AS_READ:
			for (long id: op.idList) {
				final MmsInfo item = m_unreadCacheRef.remove(id);
				if (item != null) {
					item.read = true;	// direct refer itself
					_unregUnreadObserverOn(id);
				}
			}
			break;
		case UPDATE_STATUS:
			for (long id: op.idList) {
				final MmsInfo item = m_sortedCache.get(id);
				if (item != null) {
					// The new status lives only on the cached object; the status column is not in
					// the load projection, so a reload recomputes it from the message type.
					item.status = op.intData;
				}
			}
			break;
		}
	}
	private void _init(final Runnable done) {
		m_dbHandler.post(new Runnable() {
			@Override
			public void run() {
				// Long.MAX_VALUE means no upper id bound for the first slice.
				_doInitNextSlice(Long.MAX_VALUE, done);
			}});
	}
	/**
	 * Loads up to one window of ids at or below maxId, highest first, and schedules the next
	 * window below it. Example: a full window holding ids 500 down to 401 schedules the next call
	 * with maxId 400. A short or failed window ends the walk.
	 */
	private void _doInitNextSlice(long maxId, final Runnable done) {
		final SortedMap<Long, MmsInfo> slice = dbQueryOrderedSlice(0, 
				maxId, _UPDATING_SLICE_MAX_SIZE, false);
		synchronized (m_lock) {
			if (slice != null && !slice.isEmpty()) {
				_putSliceIntoCache(slice, true);
				_notifyChangedObserver();
			}
			// Completion path: marks init done, runs done under m_lock on the handler thread, then
			// lets any change seen during init start a refresh pass.
			if (slice == null || slice.size() < _UPDATING_SLICE_MAX_SIZE) {
				m_cacheInited = true;
				if (done != null)
					done.run();
				_updateCacheIf();
				return;
			}
		}
		// more about
		if (slice != null && slice.size() >= _INITING_SLICE_MAX_SIZE) {
			final long nextMaxId = slice.lastKey() - 1;
			m_dbHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_doInitNextSlice(nextMaxId, done);
				}}, _BREATHE_DURATION);
		}
	}
	/**
	 * Does nothing before init or during a pass; a pass ends by calling this again, so a change
	 * flagged meanwhile starts a new pass there.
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
						}});
				} else {
					_applyPendingIf(false);
				}
			}
		}
	}
	/**
	 * firstKey is the highest cached id, so this fetches every row newer than the cache with no
	 * limit; an empty cache uses 0, which drops the lower bound.
	 */
	private void _doLoadNewSlice() {
		// querying for more new-item
		final long oldMaxId = (!m_sortedCache.isEmpty() ? m_sortedCache.firstKey() : 0);
		final SortedMap<Long, MmsInfo> newSlice = dbQueryOrderedSlice(oldMaxId != 0 ? 
				(oldMaxId + 1) : 0, Long.MAX_VALUE, Integer.MAX_VALUE, false);
		synchronized (m_lock) {
			if (newSlice != null && !newSlice.isEmpty()) {
				_putSliceIntoCache(newSlice, true);
				_notifyChangedObserver();
			}
		}
		// Posted rather than called so other queued work can run before the older rows are
		// re-checked starting at the previous highest id.
		m_dbHandler.post(new Runnable() {
			@Override
			public void run() {
				_doRenewNextSlice(oldMaxId);
			}});
	}
	/**
	 * Compares one window of realtime rows at or below maxId with the cached items in the same id
	 * range, updating changed items, dropping items gone from the provider and fully loading rows
	 * missing from the cache. maxId 0 means the cache was empty, so the pass ends at once.
	 */
	private void _doRenewNextSlice(long maxId) {
		// querying for less old-item
		SortedMap<Long, MmsInfo> sliceRt = null;
		if (maxId > 0)
			sliceRt = dbQueryOrderedSlice(0, maxId, _UPDATING_SLICE_MAX_SIZE, true);
		// The window's size and last key are taken before matched ids are removed from it.
		final int sliceSize = sliceRt == null ? 0 : sliceRt.size();
		final long sliceLastKey = sliceSize > 0 ? sliceRt.lastKey() : 0;
		synchronized (m_lock) {
			if (sliceRt != null && !sliceRt.isEmpty()) {
				boolean hasChanged = false;
				List<Long> deletedIdList = null;
				// A short window reached the bottom, so every cached id at or below maxId is
				// compared; a full window covers maxId down to its lowest id, e.g. 400 down to 301
				// for ids 400..301.
				final SortedMap<Long, MmsInfo> subRg = sliceSize < _UPDATING_SLICE_MAX_SIZE ? m_sortedCache.tailMap(maxId)
						: m_sortedCache.subMap(maxId, sliceRt.lastKey() - 1);
				for (Map.Entry<Long, MmsInfo> entry: subRg.entrySet()) {
					final long id = entry.getKey();
					// Removing matched ids leaves in sliceRt only rows the cache lacks, which are
					// loaded below.
					final MmsInfo infoRt = sliceRt.remove(id);
					if (infoRt != null) {
						final MmsInfo item = m_sortedCache.get(id);
						if (_doUpdateCachedItemRt(item, infoRt)) {
							hasChanged = true;
						}
					} else {
						// Ids are collected first because removing them now would modify
						// m_sortedCache while subRg, a view of it, is being iterated.
						if (deletedIdList == null)
							deletedIdList = new ArrayList<Long>();
						deletedIdList.add(id);
					}
				}
				if (deletedIdList != null) {
					for (long id: deletedIdList) {
						_removeItemFromCacheById(id);
					}
					hasChanged = true;
				}
				// ids present in db but missing from the cache
				if (!sliceRt.isEmpty()) {
					for (long id: sliceRt.keySet()) {
						final SortedMap<Long, MmsInfo> oneMap = dbQueryOrderedSlice(id, 
								id, 1, false);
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
				// No rows remain at or below maxId, so every cached item in that range was deleted
				// from the provider; keys are copied before removal for the same iteration reason.
				final SortedMap<Long, MmsInfo> subRg = m_sortedCache.tailMap(maxId);
				if (!subRg.isEmpty()) {
					final ArrayList<Long> idList = new ArrayList<Long>(subRg.keySet());
					for (long id: idList) {
						_removeItemFromCacheById(id);
					}
					_notifyChangedObserver();
				}
			}
			// more about
			if (sliceSize < _UPDATING_SLICE_MAX_SIZE) {
				m_dbHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (m_lock) {
							m_cacheUpdating = false;
							if (!m_pendingOpList.isEmpty())
								_applyPendingIf(false);
							_updateCacheIf();
						}
					}});
				return;
			}
		}
		if (sliceSize >= _UPDATING_SLICE_MAX_SIZE) {
			// Continue with the window just below the lowest id of this one, measured before
			// matched ids were removed.
			final long nextMaxId = sliceLastKey - 1;
			m_dbHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_doRenewNextSlice(nextMaxId);
				}}, _BREATHE_DURATION);
		}
	}
	/**
	 * Applies every queued op in order and empties the queue; while init or a pass is running it
	 * leaves them queued for queries to overlay.
	 */
	private void _applyPendingIf(boolean atOnce) {
		synchronized (m_lock) {
			if (m_cacheInited && !m_cacheUpdating 
					&& !m_pendingOpList.isEmpty()) {
				for (PendingOp op: m_pendingOpList) {
					_doApplyPendingOp(op);
				}
				m_pendingOpList.clear();
			}
		}
	}
	/**
	 * If the row no longer exists or the query fails, the cache is left unchanged for that id.
	 */
	private void _doReloadItem(long id) {
		final SortedMap<Long, MmsInfo> oneMap = dbQueryOrderedSlice(id, 
				id, 1, false);
		if (oneMap != null && !oneMap.isEmpty()) {
			_putSliceIntoCache(oneMap, false);
		}
	}
	/**
	 * Only read, locked and download status count as a change; expiry and size are copied only
	 * when one of those differs. The return value tells the caller whether listeners should be
	 * notified.
	 */
	private boolean _doUpdateCachedItemRt(MmsInfo item, MmsInfo infoRt) {
		boolean changed;
		if (item.read != infoRt.read || item.locked != infoRt.locked
				|| item.downloadSt != infoRt.downloadSt) {
			changed = true;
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
			item.locked = infoRt.locked;
			item.downloadSt = infoRt.downloadSt;
			item.expireTime = infoRt.expireTime;
			item.size = infoRt.size;
		} else {
			changed = false;
		}
		return changed;
	}
	// inclusive _id range, sorted by _id desc
	private SortedMap<Long, MmsInfo> dbQueryOrderedSlice(long minId, long maxId, 
			int maxCount, boolean onlyRt) {
		try {
			final String[] projection;
			if (!onlyRt) {
				projection = getDefProjection();
			} else {
				projection = _RT_PROJECTION;
			}
			String where = _SELECT_WHERE_MUST_PART;
			if (minId != 0) {
				where += StringUtil.formatWithChinese(" and _id >= %d", minId);
			}
			if (maxId != Long.MAX_VALUE) {
				where += StringUtil.formatWithChinese(" and _id <= %d", maxId);
			}
			String order = StringUtil.formatWithChinese("_id desc");
			if (maxCount != Integer.MAX_VALUE) {
				// The row limit is appended to the sort order string because the query call has no
				// separate limit argument.
				order += StringUtil.formatWithChinese(" limit %d", maxCount);
			}
			Cursor cursor = m_contentResolver.query(_MMS_CONTENT_URI, projection, where, 
					null, order);
			if (cursor == null) {
				return null;
			}
			try {
				SortedMap<Long, MmsInfo> ret = new TreeMap<Long, MmsInfo>(_ID_DESC_COMPARATOR);
				while (cursor.moveToNext()) {
					final MmsInfo item = _makeMmsInfoBy(cursor, onlyRt);
					if (item != null) {
						ret.put(item.xmsId, item);
					}
				}
				return ret;
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// =========================================
	// Public Method
	// =========================================
	public List<MmsInfo> queryAllMms() {
		// Returns null when nothing is cached or queued, and also when the overlay leaves no
		// items.
		synchronized (m_lock) {
			List<MmsInfo> ret = null;
			if (!m_sortedCache.isEmpty() || !m_pendingOpList.isEmpty()) {
				// Without pending ops the list follows the cache's descending id order; with them
				// a HashMap copy is used, so order is not kept.
				Map<Long, MmsInfo> allMap = m_sortedCache;
				if (!m_pendingOpList.isEmpty()) {
					allMap = new HashMap<Long, MmsInfo>(allMap);
					_upMapByPending(allMap, true, null);
				}
				ret = _dupInfoList(allMap.values());
			}
			return ret;
		}
	}
	/**
	 * Replays the queue oldest first over cmap, which must be a caller-owned copy. The filter
	 * decides whether an inserted, updated or newly read item stays in the view. Items are
	 * duplicated before a field changes, so cached objects are never altered here. upF false would
	 * skip read and status ops; every caller passes true.
	 */
	private void _upMapByPending(Map<Long, MmsInfo> cmap, boolean upF, IItemFilter filter) {
		for (PendingOp op: m_pendingOpList) {
			switch (op.type) {
			case INSERT:
			case UPDATE: {
					if (filter != null && !filter.pass(op.info)) {
						cmap.remove(op.info.xmsId);
						continue;
					}
					cmap.put(op.info.xmsId, op.info);
				}
				break;
			case DELETE_ALL:
				cmap.clear();
				break;
			case DELETE_MULTI:
				for (long id: op.idList) {
					cmap.remove(id);
				}
				break;
			case UPDATE_ALL_AS_READ:
				if (upF) {
					Iterator<Map.Entry<Long, MmsInfo>> it = cmap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Long, MmsInfo> e = it.next();
						if (!e.getValue().read) {
							MmsInfo ci = _dupInfo(e.getValue());
							ci.read = true;
							if (filter != null && !filter.pass(ci))
								it.remove();
							else
								e.setValue(ci);
						}
					}
				}
				break;
			case UPDATE_MULTI_AS_READ:
				if (upF) {
					for (long id: op.idList) {
						MmsInfo ci = cmap.get(id);
						if (ci != null && !ci.read) {
							ci = _dupInfo(ci);
							ci.read = true;
							if (filter != null && !filter.pass(ci))
								cmap.remove(id);
							else
								cmap.put(id, ci);
						}
					}
				}
				break;
			case UPDATE_STATUS:
				if (upF) {
					for (long id: op.idList) {
						MmsInfo ci = cmap.get(id);
						if (ci != null && ci.status != op.intData) {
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
	/**
	 * The filter makes any queued insert or update for this id replace the cached item before
	 * later ops are replayed.
	 */
	public MmsInfo queryMms(final long mmsId) {
		synchronized (m_lock) {
			MmsInfo ret = m_sortedCache.get(mmsId);
			ret = _repItemByPending(ret, new IItemFilter() {
				@Override
				public boolean pass(MmsInfo ci) {
					return ci.xmsId == mmsId;
				}});
			return (ret == null ? null : _dupInfo(ret));
		}
	}
	/**
	 * Replays the queue oldest first onto a single item, duplicating before any change so the
	 * cached object is untouched.
	 */
	private MmsInfo _repItemByPending(MmsInfo item, IItemFilter filter) {
		for (PendingOp op: m_pendingOpList) {
			switch (op.type) {
			case INSERT:
			case UPDATE:
				if (filter.pass(op.info))
					item = op.info;
				break;
			case DELETE_ALL:
				item = null;
				break;
			case DELETE_MULTI:
				if (item != null && op.idList.contains(item.xmsId))
					item = null;
				break;
			case UPDATE_ALL_AS_READ:
				if (item != null && !item.read) {
					item = _dupInfo(item);
					item.read = true;
					item.read = true;
				}
				break;
			case UPDATE_MULTI_AS_READ:
				if (item != null && !item.read && op.idList.contains(item.xmsId)) {
					item = _dupInfo(item);
					item.read = true;
				}
				break;
			case UPDATE_STATUS:
				if (item != null && item.status != op.intData &&
						op.idList.contains(item.xmsId)) {
					item = _dupInfo(item);
					item.status = op.intData;
				}
				break;
			}
		}
		return item;
	}
	/**
	 * Returns null for an empty input, so queries return null rather than an empty list.
	 */
	private static List<MmsInfo> _dupInfoList(Collection<MmsInfo> infoList) {
		List<MmsInfo> ret;
		if (infoList == null || infoList.isEmpty()) {
			ret = null;
		} else {
			ret = new ArrayList<MmsInfo>(infoList.size());
			for (MmsInfo item: infoList) {
				ret.add(_dupInfo(item));
			}
		}
		return ret;
	}
	private static MmsInfo _dupInfo(MmsInfo info) {
		return (info == null ? null : new MmsInfo(info));
	}
	
	/**
	 * The tag lookup gives candidates, which are kept only when calcMatchWeightWith scores above
	 * 0; queued items are admitted by isSimilarWith instead.
	 */
	public List<MmsInfo> queryMmsListByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
		synchronized (m_lock) {
			final Map<Long, MmsInfo> rawSubMap = m_phMapCacheRef.get(phoneNumberEx.tag);
			if (rawSubMap == null && m_pendingOpList.isEmpty()) {
				return null;
			}
			final Map<Long, MmsInfo> subMap = (rawSubMap != null ? 
					new HashMap<Long, MmsInfo>(rawSubMap) : new HashMap<Long, MmsInfo>());
			if (rawSubMap != null) {
				for (MmsInfo ci: rawSubMap.values()) {
					if (ci.phoneNumberEx.calcMatchWeightWith(phoneNumberEx, false) <= 0) {
						subMap.remove(ci.xmsId);
					}
				}
			}
			_upMapByPending(subMap, true, new IItemFilter() {
				@Override
				public boolean pass(MmsInfo ci) {
					return ci.phoneNumberEx.isSimilarWith(phoneNumberEx);
				}});
			return _dupInfoList(subMap.values());
		}
	}
	/**
	 * The comparator ranks by date, so the newest message for the number is returned as a copy, or
	 * null when none.
	 */
	public MmsInfo queryLastMmsByPhoneNumber(PhoneNumberEx phoneNumberEx) {
		synchronized (m_lock) {
			final MmsInfo ret = _extractItemOn(phoneNumberEx, 
					new Comparator<MmsInfo>() {
				@Override
				public int compare(MmsInfo lhs, MmsInfo rhs) {
					return LangUtil.compareLong(lhs.date, rhs.date);
				}});
			return (ret == null ? null : _dupInfo(ret));
		}
	}
	/**
	 * Walks the queue newest to oldest so that deletes, read marks and status changes collected so
	 * far apply only to items inserted before them. Cached items are older than every queued op,
	 * so all collected sets apply to them. A candidate replaces the current pick only when
	 * strictly greater under comp, so ties keep the earlier find.
	 */
	private MmsInfo _extractItemOn(PhoneNumberEx phoneNumberEx, Comparator<MmsInfo> comp) {
		MmsInfo ret = null;
		boolean upRead = false;
		Integer newStatus = null;
		Set<Long> delIdSet = null;
		Set<Long> readIdSet = null;
		boolean allRead = false;
		Map<Long, Integer> statusMap = null;
		boolean cleared = false;
		for (int index = m_pendingOpList.size() - 1; index >= 0; --index) {
			final PendingOp op = m_pendingOpList.get(index);
			switch (op.type) {
			case INSERT:
			case UPDATE:
				if (!(ret != null && comp.compare(ret, op.info) >= 0) 
						&& !(delIdSet != null && delIdSet.contains(op.info.xmsId))
						&& op.info.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
					ret = op.info;
					upRead = (allRead || (readIdSet != null && readIdSet.contains(ret.xmsId)));
					newStatus = (statusMap != null ? statusMap.get(ret.xmsId) : null);
				}
				break;
			case DELETE_ALL:
				// Nothing older than a delete-all survives, so the walk stops and the cache is skipped.
				cleared = true;
				index = 0;
				break;
			case DELETE_MULTI:
				if (delIdSet == null)
					delIdSet = new HashSet<Long>();
				delIdSet.addAll(op.idList);
				break;
			case UPDATE_ALL_AS_READ:
				allRead = true;
				break;
			case UPDATE_MULTI_AS_READ:
				// Once a read-all has been seen, every older item reads as read, so individual ids
				// no longer need collecting.
				if (!allRead) {
					if (readIdSet == null)
						readIdSet = new HashSet<Long>();
					readIdSet.addAll(op.idList);
				}
				break;
			case UPDATE_STATUS:
				if (statusMap == null)
					statusMap = new HashMap<Long, Integer>();
				for (long id: op.idList) {
					statusMap.put(id, op.intData);
				}
				break;
			}
		}
		final Map<Long, MmsInfo> subMap = cleared ? null : m_phMapCacheRef.get(phoneNumberEx.tag);
		if (subMap != null) {
			for (MmsInfo ci: subMap.values()) {
				if (!(ret != null && comp.compare(ret, ci) >= 0)
						&& ci.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
					if (delIdSet != null && delIdSet.contains(ci.xmsId)) {
						continue;
					}
					ret = ci;
					upRead = (allRead || (readIdSet != null && readIdSet.contains(ret.xmsId)));
					newStatus = (statusMap != null ? statusMap.get(ret.xmsId) : null);
				}
			}
		}
		// The pick is copied before applying read or status overrides so the cached or queued
		// object stays unchanged.
		if (ret != null) {
			ret = _dupInfo(ret);
			if (upRead) {
				ret.read = true;
			}
			if (newStatus != null) {
				ret.status = newStatus;
			}
		}
		return ret;
	}
	
	/**
	 * _UNREAD_FILTER removes items that queued read ops mark as read, and keeps newly queued
	 * unread items.
	 */
	public List<MmsInfo> queryUnreadMmsList() {
		synchronized (m_lock) {
			if (m_unreadCacheRef.isEmpty() && m_pendingOpList.isEmpty()) {
				return null;
			}
			Map<Long, MmsInfo> cmap = m_unreadCacheRef;
			if (!m_pendingOpList.isEmpty()) {
				cmap = new HashMap<Long, MmsInfo>(cmap);
				_upMapByPending(cmap, true, _UNREAD_FILTER);
			}
			return _dupInfoList(cmap.values());
		}
	}
	public int queryUnreadMmsCount() {
		synchronized (m_lock) {
			if (m_unreadCacheRef.isEmpty() && m_pendingOpList.isEmpty()) {
				return 0;
			}
			Map<Long, MmsInfo> cmap = m_unreadCacheRef;
			if (!m_pendingOpList.isEmpty()) {
				cmap = new HashMap<Long, MmsInfo>(cmap);
				_upMapByPending(cmap, true, _UNREAD_FILTER);
			}
			return cmap.size();
		}
	}
	/**
	 * Starts from cached unread items similar to the number, then replays the queue with a filter
	 * that requires both unread and a similar number.
	 */
	public int queryUnreadMmsCountByPhoneNumber(final PhoneNumberEx phoneNumberEx) {
		synchronized (m_lock) {
			int count = 0;
			if (!m_unreadCacheRef.isEmpty() || !m_pendingOpList.isEmpty()) {
				final Map<Long, MmsInfo> cmap = new HashMap<Long, MmsInfo>();
				for (MmsInfo ci: m_unreadCacheRef.values()) {
					if (ci.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
						cmap.put(ci.xmsId, ci);
					}
				}
				_upMapByPending(cmap, true, new IItemFilter() {
					@Override
					public boolean pass(MmsInfo ci) {
						return !ci.read && ci.phoneNumberEx.isSimilarWith(phoneNumberEx);
					}});
				count = cmap.size();
			}
			return count;
		}
	}
	
	// db update and cache update
	
	public boolean deleteAllMms() {
		// The provider delete runs first; the op is queued only on success, and applied at once
		// unless init or a pass is running.
		synchronized (m_lock) {
			_unregAllUnreadObservers();
			boolean success = true;
			if (!dbDeleteAllMms()) {
				success = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.DELETE_ALL;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			}
			return success;
		}
	}
	// db update
	private boolean dbDeleteAllMms() {
		// Success means the delete call did not throw, not that any row was removed.
		boolean success = true;
		try {
			m_contentResolver.delete(_MMS_CONTENT_URI, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	public boolean deleteMms(List<Long> idList) {
		// An empty or null list succeeds without touching the provider.
		if (idList == null || idList.isEmpty()) {
			return true;
		}
		synchronized (m_lock) {
			for (long id: idList) {
				_unregUnreadObserverOn(id);
			}
			// db update
			boolean success;
			if (!dbDeleteMms(idList)) {
				success = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.DELETE_MULTI;
				// Copied so later changes to the caller's list do not alter the queued op.
				op.idList = new ArrayList<Long>(idList);
				m_pendingOpList.add(op);
				_applyPendingIf(true);
				success = true;
			}
			return success;
		}
	}
	private boolean dbDeleteMms(List<Long> idList) {
		boolean success = true;
		try {
			// Ids are joined with commas, e.g. [3, 7] gives "_id in (3,7)".
			String where = StringUtil.formatWithChinese("_id in (%s)", 
					StringUtil.collectionToString(idList, ","));
			m_contentResolver.delete(_MMS_CONTENT_URI, where, null);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	public boolean updateAnyMmsAsRead() {
		synchronized (m_lock) {
			// because after updated in db, synchronously, this UNREAD-OBSERVERs will be outdated
			_unregAllUnreadObservers();
			// db update
			boolean success = true;
			if (!dbUpdateAnyMmsReadField(true, null)) {
				success = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_ALL_AS_READ;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
			}
			return success;
		}
	}
	// db update
	// withSeen == null: try with the "seen" field first, then without it, and remember which worked
	private boolean dbUpdateAnyMmsReadField(boolean read, Boolean withSeen) {
		boolean success = true;
		if (withSeen == null) {
			if (m_seenFieldExistFlag == null) {
				if (dbUpdateAnyMmsReadField(read, Boolean.TRUE)) {
					m_seenFieldExistFlag = Boolean.TRUE;
				} else if (dbUpdateAnyMmsReadField(read, Boolean.FALSE)) {
					m_seenFieldExistFlag = Boolean.FALSE;
				} else {
					success = false;
				}
				return success;
			}
			withSeen = m_seenFieldExistFlag;
		}
		// Provider values are integers, 1 for read and 0 for unread.
		int readValue = (read ? 1 : 0);
		try {
			ContentValues values = new ContentValues();
			values.put("read", readValue);
			if (withSeen) {
				values.put("seen", readValue);
			}
			String where = StringUtil.formatWithChinese("read <> %d", readValue);
			if (withSeen) {
				where += StringUtil.formatWithChinese(" or seen <> %d", readValue);
			}
			m_contentResolver.update(_MMS_CONTENT_URI, values, where, null);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	public boolean updateMmsAsRead(List<Long> idList) {
		if (idList == null || idList.isEmpty()) {
			return true;
		}
		synchronized (m_lock) {
			for (long id: idList) {
				_unregUnreadObserverOn(id);
			}
			// db update
			boolean success;
			if (!dbUpdateMmsReadField(idList, true, null)) {
				success = false;
			} else {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_MULTI_AS_READ;
				op.idList = new ArrayList<Long>(idList);
				m_pendingOpList.add(op);
				_applyPendingIf(true);
				success = true;
			}
			return success;
		}
	}
	// db update
	// withSeen == null: try with the "seen" field first, then without it, and remember which worked
	private boolean dbUpdateMmsReadField(List<Long> idList, boolean read, Boolean withSeen) {
		// Same probing as dbUpdateAnyMmsReadField, but limited to the given ids.
		boolean success = true;
		if (withSeen == null) {
			if (m_seenFieldExistFlag == null) {
				if (dbUpdateMmsReadField(idList, read, Boolean.TRUE)) {
					m_seenFieldExistFlag = Boolean.TRUE;
				} else if (dbUpdateMmsReadField(idList, read, Boolean.FALSE)) {
					m_seenFieldExistFlag = Boolean.FALSE;
				} else {
					success = false;
				}
				return success;
			}
			withSeen = m_seenFieldExistFlag;
		}
		int readValue = (read ? 1 : 0);
		try {
			ContentValues values = new ContentValues();
			values.put("read", readValue);
			if (withSeen) {
				values.put("seen", readValue);
			}
			String where = StringUtil.formatWithChinese("_id in (%s)", 
					StringUtil.collectionToString(idList, ","));
			m_contentResolver.update(_MMS_CONTENT_URI, values, where, null);
			if (m_seenFieldExistFlag == null) {
				m_seenFieldExistFlag = Boolean.TRUE;
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * Returns false and queues nothing when the provider update throws.
	 */
	public boolean updateMmsStatusField(long id, int status) {
		synchronized (m_lock) {
			boolean success = false;
			// db update
			if (dbUpdateMmsStatusField(id, status)) {
				PendingOp op = new PendingOp();
				op.type = PendingOpType.UPDATE_STATUS;
				// A one-element list so the status op shares the id-list handling of the other
				// ops.
				op.idList = Arrays.asList(id);
				op.intData = status;
				m_pendingOpList.add(op);
				_applyPendingIf(true);
				success = true;
			}
			return success;
		}
	}
	// db update
	private boolean dbUpdateMmsStatusField(long id, int status) {
		boolean success = true;
		try {
			ContentValues values = new ContentValues();
			values.put("status", status);
			String where = StringUtil.formatWithChinese("_id = %d", id);
			m_contentResolver.update(_MMS_CONTENT_URI, values, where, null);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * Parts of one message ordered by part id; an empty list when there are none, null on a null
	 * cursor or any exception.
	 */
	public List<MmsPartInfo> queryMmsPartListOf(long mmsId) {
		List<MmsPartInfo> ret = null;
		try {
			String where = StringUtil.formatWithChinese("mid = %d", mmsId);
			String order = "_id";
			Cursor cursor = m_contentResolver.query(_MMS_PART_CONTENT_URI, 
					_ALL_PART_PROJECTION, where, null, order);
			if (cursor == null) {
				return null;
			}
			try {
				ret = new ArrayList<MmsPartInfo>(cursor.getCount());
				while (cursor.moveToNext()) {
					final MmsPartInfo item = _makeMmsPartInfoBy(cursor);
					if (item != null) {
						ret.add(item);
					}
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	/**
	 * Returns the first matching row, or null when none matches or the query fails.
	 */
	public MmsPartInfo queryMmsPart(long partId) {
		try {
			String where = StringUtil.formatWithChinese("_id = %d", partId);
			Cursor cursor = m_contentResolver.query(_MMS_PART_CONTENT_URI, 
					_ALL_PART_PROJECTION, where, null, null);
			if (cursor == null) {
				return null;
			}
			try {
				if (cursor.moveToFirst()) {
					return _makeMmsPartInfoBy(cursor);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public InputStream openMmsPartInputStream(long partId) {
		InputStream stream = null;
		Uri uri = null;
		try {
			uri = Uri.withAppendedPath(_MMS_PART_CONTENT_URI, Long.toString(partId));
			if (uri != null)
				stream = m_contentResolver.openInputStream(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Synchronized on the list itself, the same lock the notify runnable holds while iterating.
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
	 * Observers run later on the handler thread; several calls before it runs result in one round
	 * of callbacks.
	 */
	private void _notifyChangedObserver() {
		m_dbHandler.post(_NOTIFY_CHANGED_OBSERVER_R);
	}
	
	// =========================================
	// Private Class
	// =========================================
	private static class PendingOp {
		public PendingOpType type = null;
		/**
		 * Ids for the multi-delete, multi-read and status ops.
		 */
		public List<Long> idList = null;
		/**
		 * The message row for insert and update ops.
		 */
		public MmsInfo info = null;
		/**
		 * The new status value for UPDATE_STATUS.
		 */
		public int intData = 0;
	}
	private static enum PendingOpType {
		INSERT,
		UPDATE,
		DELETE_ALL, 
		DELETE_MULTI, 
		UPDATE_ALL_AS_READ,
		UPDATE_MULTI_AS_READ,
		UPDATE_STATUS,
	}
	/**
	 * Decides whether an item belongs in the view a query is building while the pending queue is
	 * replayed.
	 */
	private static interface IItemFilter {
		boolean pass(MmsInfo info);
	}
	
}
