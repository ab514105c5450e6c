/*
 * Keeps an in-memory cache of the device's raw contacts (id, display name, phone numbers) in step
 * with the Android contacts provider, and does its reading on its own HandlerThread. open() must
 * run first: it starts the thread, registers a debounced ContentObserver and loads the cache in
 * descending-id slices of 100. Later provider changes set m_dbChanged, and _updateCacheIf then
 * fetches ids above the cached maximum and re-reads the older range slice by slice, diffing each
 * slice against the cache. Contact insert, update and delete methods write to the provider
 * synchronously on the caller's thread, then queue a PendingOp; reads overlay queued ops on the
 * cache until _applyPendingIf folds them in, which happens only once loading is done and no update
 * is running. Cache maps, state flags and the pending list are shared between threads under
 * m_lock, while change callbacks are posted to the handler thread.
 */
package com.syvaria.contact.biz.db;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;

import com.syvaria.common.util.LangUtil;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.WatcherList;
import com.syvaria.contact.biz.util.CursorUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ContactDb {
    /**
     * Cached ids are raw contact ids read from the raw-contacts table, while change notifications
     * are watched on the aggregated contacts URI together with its descendants (see open).
     */
    private static final Uri _CONTACT_URI_FOR_QUERY = ContactsContract.RawContacts.CONTENT_URI;
    private static final Uri _CONTACT_URI_FOR_OBSERVER = ContactsContract.Contacts.CONTENT_URI;

    private static final int _DEFAULT_PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    /**
     * Every slice query starts from this clause, so raw contacts the provider has flagged as
     * deleted (DELETED != 0) are never loaded into the cache or re-added by a reload.
     */
    private static final String _SELECT_WHERE_MUST_PART = StringUtil.formatWithChinese("(%s = %d)",
            ContactsContract.RawContacts.DELETED, 0);

    /**
     * Three-state static flag: null until the first slice query probes for the column, then fixed
     * for the life of the process and shared by every instance.
     */
    private static Boolean HAS_CONTAINS_INDICATE_PHONE_OR_SIM_CONTACT_FIELD = null;
    private static final String INDICATE_PHONE_OR_SIM_CONTACT = "indicate_phone_or_sim_contact";

    /**
     * Column order matters: _makeContactInfoBy reads index 0 as the raw contact id and index 1 as
     * the display name.
     */
    private static final String[] _ALL_PROJECTION = new String[] {
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
            "display_name_source",
    };

    /**
     * Rows per slice during the initial load; a slice that comes back with fewer rows than this
     * ends the load.
     */
    private static int _INITING_SLICE_MAX_SIZE = 100;
    /**
     * Rows per window when re-reading existing ids during an update; equal to the initial slice
     * size.
     */
    private static int _UPDATING_SLICE_MAX_SIZE = _INITING_SLICE_MAX_SIZE;

    /**
     * Debounce in milliseconds: onChange schedules a reaction this far ahead, and when the first
     * one runs it cancels any later ones still queued, so a burst of changes inside the window
     * collapses into a single cache update.
     */
    private static long _REACT_DB_CHANGED_DELAY = 600;
    /**
     * Pause in milliseconds between slices so other queued handler work, such as observer
     * notifications, can run between two provider queries.
     */
    private static long _BREATHE_DURATION = 10;

    /**
     * Reverses LangUtil.compareLong; the class relies on ids sorted largest-first, so firstKey()
     * is the highest id, lastKey() the lowest, tailMap(x) holds ids at or below x, and subMap(a,
     * b) holds ids from a down to just above b.
     */
    private static final Comparator<Long> _ID_DESC_COMPARATOR = new Comparator<Long>() {
        @Override
        public int compare(Long object1, Long object2) {
            return -LangUtil.compareLong(object1, object2);
        }
    };

    /**
     * Runs on the handler thread once the debounce delay has passed. Removing its own queued
     * copies first drops reactions scheduled by later onChange calls. _updateCacheIf is posted
     * rather than called directly, so it runs after work already queued; if an update is in
     * progress, the flag stays set and the update's final step picks it up.
     */
    private final Runnable _REACT_DB_CHANGED_R = new Runnable() {
        @Override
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
    /**
     * Guards the cache maps, the three state flags and the pending list between caller threads and
     * the handler thread.
     */
    private Object m_lock = new Object();
    /**
     * Set once the initial slice load finishes; until then no update starts and no pending op is
     * applied.
     */
    private boolean m_cacheInited = false;
    /**
     * Set by the debounced observer reaction or by applying DELETE_ALL; _updateCacheIf clears it
     * when it starts an update.
     */
    private boolean m_dbChanged = false;
    /**
     * True from the moment _updateCacheIf schedules _doLoadNewSlice until the last renew window's
     * finishing task runs; while it is set, no second update starts and pending ops stay queued.
     */
    private boolean m_cacheUpdating = false;
    /**
     * Primary cache keyed by raw contact id, largest first. Each contact appears once and is the
     * same object that m_phMapCacheRef points to, so changes made in place show up in both maps.
     */
    private SortedMap<Long, ContactInfo> m_sortedCache = new TreeMap<Long, ContactInfo>(_ID_DESC_COMPARATOR);
    /**
     * Phone index: a phone number tag maps to the contacts holding that tag, keyed by id in
     * ascending order. A contact is indexed once per distinct tag, and a tag whose submap becomes
     * empty is removed.
     */
    private HashMap<String, SortedMap<Long, ContactInfo>> m_phMapCacheRef = new HashMap<String, SortedMap<Long, ContactInfo>>();
    /**
     * Provider writes that have succeeded but are not yet folded into the cache, in call order;
     * every read replays them over the cache so callers see their own writes immediately.
     */
    private List<PendingOp> m_pendingOpList = new ArrayList<PendingOp>();

    private enum PendingOpType { INSERT, UPDATE, DELETE_ALL, DELETE_MULTI, }
    /**
     * INSERT and UPDATE carry a copy of the contact in info; DELETE_MULTI carries idList;
     * DELETE_ALL uses neither field.
     */
    private static class PendingOp {
        public PendingOpType type = null;
        public List<Long> idList = null;
        public ContactInfo info = null;
    }

    /**
     * Decides whether a pending INSERT or UPDATE contact belongs in a read's result; queryContact
     * passes one that accepts only the requested id.
     */
    private interface IItemFilter {
        boolean pass(ContactInfo item);
    }

    /**
     * Guarded by its own monitor rather than m_lock, so registering a callback never waits on
     * cache work.
     */
    private WatcherList<Runnable> m_changedObservers = new WatcherList<Runnable>();
    /**
     * Posted by _notifyChangedObserver. Removing other queued copies of itself turns several
     * notifications posted close together into one round of callbacks, run on the handler thread
     * while holding the observer list's monitor.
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
     * Must be called once before any other method. It creates the handler thread and its Handler,
     * registers the observer, and queues the initial load; done runs on the handler thread, inside
     * m_lock, once the load has finished.
     */
    public void open(final Context context, final Runnable done) {
        synchronized (m_lock) {
            m_context = context;
            m_contentResolver = m_context.getContentResolver();

            m_dbThread = new HandlerThread("contact db 2 thread");
            m_dbThread.start();
            m_dbHandler = new Handler(m_dbThread.getLooper());

            // Built with m_dbHandler, so onChange is delivered on the db thread; it only schedules
            // the debounced reaction and does no provider work itself.
            m_observer = new ContentObserver(m_dbHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    m_dbHandler.postDelayed(_REACT_DB_CHANGED_R, _REACT_DB_CHANGED_DELAY);
                }
            };
            // With notifyForDescendants set to true, changes to any URI below the contacts URI
            // also trigger onChange.
            m_contentResolver.registerContentObserver(_CONTACT_URI_FOR_OBSERVER, true, m_observer);

            _init(done);
        }
    }

    /**
     * Unregisters first so no new reactions are scheduled, then drops a reaction still waiting out
     * its delay. Quitting the looper is posted rather than done at once, so tasks already queued
     * ahead of it still run.
     */
    public void close() {
        synchronized (m_lock) {
            m_contentResolver.unregisterContentObserver(m_observer);
            m_dbHandler.removeCallbacks(_REACT_DB_CHANGED_R);
            m_dbHandler.post(new Runnable() {
                public void run() {
                    m_dbThread.getLooper().quit();
                }});
        }
    }

    // 转换
    private final ContactInfo _makeContactInfoBy(Cursor cursor) {
        // Runs one extra Data query per row to fetch phone numbers, so a full slice of 100 rows
        // costs 101 provider queries.
        ContactInfo ret = new ContactInfo();

        int columnIndex = 0;

        ret.contactId = CursorUtil.getLong(cursor, columnIndex++, 0);
        ret.contactName = CursorUtil.getString(cursor, columnIndex++);
        // A failed phone query yields null here; _doFixContactInfo turns it into an empty list,
        // and such a contact is then left out of every copy handed to callers.
        ret.phoneList = _dbQueryPhoneNumbersOf(ret.contactId);

        _doFixContactInfo(ret);

        return ret;
    }

    /**
     * Normalizes a freshly read contact so the rest of the class can call contactName.equals and
     * iterate phoneList without null checks.
     */
    private static final void _doFixContactInfo(ContactInfo info) {
        if (info.contactName == null) {
            info.contactName = "";
        }
        if (info.phoneList == null) {
            info.phoneList = new ArrayList<ContactInfo.PhoneItem>();
        }
    }

    /**
     * Returns the raw contact's phone numbers in Data row id order, skipping numbers whose parsed
     * form is empty; returns null if the query throws or gives no cursor. The order matters
     * because _doUpdateCachedItemRt compares lists position by position.
     */
    private final List<ContactInfo.PhoneItem> _dbQueryPhoneNumbersOf(long contactId) {
        List<ContactInfo.PhoneItem> ret = null;

        // The do/while(false) block lets break leave early with ret still null.
        do {
            try {
                String[] projection = new String[] {
                        ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                };
                String where = StringUtil.formatWithChinese("%s = %d and %s = '%s'",
                        ContactsContract.Data.RAW_CONTACT_ID, contactId,
                        ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                String order = ContactsContract.Data._ID;

                Cursor cursor = m_contentResolver.query(
                        ContactsContract.Data.CONTENT_URI, projection, where, null, order);
                if (cursor == null) {
                    break;
                }
                try {
                   ret = new ArrayList<ContactInfo.PhoneItem>(cursor.getCount());
                   while (cursor.moveToNext()) {
                       ContactInfo.PhoneItem phone = new ContactInfo.PhoneItem();
                       phone.phoneNumberEx = PhoneNumberEx.valueOf(CursorUtil.getString(cursor, 1));

                       if (!StringUtil.isEmptyOrNull(phone.phoneNumberEx.number)) {
                           ret.add(phone);
                       }
                   }
                }
                finally {
                    cursor.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = null;
            }
        }
        while (false);

        return ret;
    }

    // 缓存
    private void _clearCache() {
        // Both indexes are cleared together so neither keeps references the other has dropped.
        m_sortedCache.clear();
        m_phMapCacheRef.clear();
    }

    /**
     * Each contact is added or replaced through the same path, which writes the primary cache and
     * keeps the phone index consistent with it.
     */
    private void _putSliceIntoCache(SortedMap<Long, ContactInfo> slice, final boolean continuous) {
        if (slice == null || slice.isEmpty()) {
            return;
        }

        // 以联系人为单位存储联系人信息
        for (ContactInfo item : slice.values()) {
            _doAddOrUpdateItemIntoPhMapCacheRef(item);
        }
    }

    private void _doAddOrUpdateItemIntoPhMapCacheRef(ContactInfo itemRef) {
        // The previous object for this id, returned by put, is what tells which old tags may have
        // become stale.
        ContactInfo oldRef = m_sortedCache.put(itemRef.contactId, itemRef);

        // 新增或更新过程中避免重复增加同一个电话号码
        Set<String> newNnTagSet = new HashSet<String>();

        // 增加对应的新电话号码索引
        for (ContactInfo.PhoneItem newPhone : itemRef.phoneList) {
            // A tag seen twice in one contact is indexed once. Example: old tags {A, B}, new tags
            // {B, C}; C is added, B's entry is repointed at the new object, and A loses this id,
            // with A's submap removed if that empties it.
            if (newNnTagSet.add(newPhone.phoneNumberEx.tag)) {
                SortedMap<Long, ContactInfo> newSubMap = m_phMapCacheRef.get(newPhone.phoneNumberEx.tag);
                if (newSubMap == null) {
                    newSubMap = new TreeMap<Long, ContactInfo>();
                    m_phMapCacheRef.put(newPhone.phoneNumberEx.tag, newSubMap);
                }
                newSubMap.put(itemRef.contactId, itemRef);
            }
        }

        // 移除不再被使用的历史电话号码索引
        if (oldRef != null) {
            for (ContactInfo.PhoneItem oldPhone : oldRef.phoneList) {
                if (!newNnTagSet.contains(oldPhone.phoneNumberEx.tag)) {
                    Map<Long, ContactInfo> oldSubMap = m_phMapCacheRef.get(oldPhone.phoneNumberEx.tag);
                    if (oldSubMap != null) {
                        oldSubMap.remove(oldRef.contactId);
                        if (oldSubMap.isEmpty()) {
                            m_phMapCacheRef.remove(oldPhone.phoneNumberEx.tag);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the contact from the primary cache, then from every tag submap it was listed under.
     * A repeated tag is harmless: the second pass finds the submap already removed or the id
     * already gone.
     */
    private void _removeItemFromCacheById(long id) {
        ContactInfo item = m_sortedCache.remove(id);
        if (item != null) {
            for (ContactInfo.PhoneItem phone : item.phoneList) {
                Map<Long, ContactInfo> subMap = m_phMapCacheRef.get(phone.phoneNumberEx.tag);
                if (subMap != null) {
                    subMap.remove(id);
                    if (subMap.isEmpty()) {
                        m_phMapCacheRef.remove(phone.phoneNumberEx.tag);
                    }
                }
            }
        }
    }

    // 初始化
    private void _init(final Runnable done) {
        // Posted so the whole load runs on the handler thread; Long.MAX_VALUE makes the first
        // slice query leave out the upper id bound.
        m_dbHandler.post(new Runnable() {
            @Override
            public void run() {
                _doInitNextSlice(Long.MAX_VALUE, done);
            }});
    }

    /**
     * Loads up to 100 of the highest ids at or below maxId into the cache and notifies observers.
     * A full slice schedules the next one starting just below its lowest id; a short, empty or
     * failed slice ends the load. Example: 230 contacts with ids 230..1 give slices 230..131,
     * 130..31 and a short 30..1.
     */
    private void _doInitNextSlice(long maxId, final Runnable done) {
        SortedMap<Long, ContactInfo> slice = dbQueryOrderedSlice(0, maxId, _UPDATING_SLICE_MAX_SIZE, false);

        synchronized (m_lock) {
            if (slice != null && !slice.isEmpty()) {
                _putSliceIntoCache(slice, true);
                _notifyChangedObserver();
            }

            // 全部读完, 进入更新流程
            if (slice == null || slice.size() < _UPDATING_SLICE_MAX_SIZE) {
                m_cacheInited = true;
                if (done != null) {
                    done.run();
                }
                // Runs the change check at once, so changes observed during the load (m_dbChanged)
                // or writes queued meanwhile are handled right after it.
                _updateCacheIf();
                return;
            }
        }

        // Reached only for a full slice; the next slice is read after a short pause, outside
        // m_lock.
        if (slice != null && slice.size() >= _INITING_SLICE_MAX_SIZE) {
            // Example: a full slice holding ids 500..401 continues with maxId 400.
            final long nextMaxId = slice.lastKey() - 1;
            m_dbHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 按 id 由大到小继续读取下一片
                    _doInitNextSlice(nextMaxId, done);
                }
            }, _BREATHE_DURATION);
        }
    }

    // 更新
    private void _updateCacheIf() {
        // Starts an update only after the initial load and when none is running. If the provider
        // changed, the flag is consumed and the update begins; otherwise queued pending ops are
        // applied. A change arriving mid-update stays flagged and is handled when the update's
        // final step calls this again.
        synchronized (m_lock) {
            if (m_cacheInited && !m_cacheUpdating)  {
                if (m_dbChanged) {
                    m_dbChanged = false;
                    m_cacheUpdating = true;

                    m_dbHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _doLoadNewSlice();
                        }});
                }
                else {
                    _applyPendingIf(false);
                }
            }
        }
    }

    /**
     * New raw contacts are looked for above the highest cached id in a single unbounded query; the
     * existing range at or below that id is then re-checked in windows. Example: with a cached
     * maximum of 500, ids 501 and up are loaded at once, and renewal starts from 500. An empty
     * cache gives minId 0, meaning no lower bound, so the whole table is read and renewal is
     * skipped.
     */
    private void _doLoadNewSlice() {
        long oldMaxId = 0;
        if (!m_sortedCache.isEmpty()) {
            oldMaxId = m_sortedCache.firstKey();
        }

        // 新增联系人, 无需递归处理
        SortedMap<Long, ContactInfo> newSlice = dbQueryOrderedSlice(
                   oldMaxId != 0 ? (oldMaxId + 1) : 0, Long.MAX_VALUE, Integer.MAX_VALUE, false);

        synchronized (m_lock) {
            if (newSlice != null && !newSlice.isEmpty()) {
                _putSliceIntoCache(newSlice, true);
                _notifyChangedObserver();
            }
        }

        // Renewal is posted as its own task so the notification just posted, and other queued
        // work, run before the first window.
        final long renewMaxId = oldMaxId;
        m_dbHandler.post(new Runnable() {
            public void run() {
                _doRenewNextSlice(renewMaxId);
            }});
    }

    /**
     * Compares one provider window (ids at or below maxId, at most 100, largest first) with the
     * matching range of the cache. Matching ids are refreshed in place, cached ids missing from
     * the window are removed, and window ids missing from the cache are read into it. A full
     * window continues just below its lowest id after a pause; a shorter one ends the update.
     */
    private void _doRenewNextSlice(final long maxId) {
        SortedMap<Long, ContactInfo> sliceRt = null;

        if (maxId > 0) {
            // 如果当前的最大 id 区间大于0, 说明要更新已有缓存的状态
            sliceRt = dbQueryOrderedSlice(0, maxId, _UPDATING_SLICE_MAX_SIZE, true);
        }
        //else do not need to renew

        // The window's size and last key are taken before matched ids are removed from it.
        final int sliceSize = sliceRt == null ? 0 : sliceRt.size();
        final long sliceLastKey = sliceSize > 0 ? sliceRt.lastKey() : 0;
        synchronized (m_lock) {
            if (sliceRt == null || sliceRt.isEmpty()) {
                // In descending order, tailMap(maxId) holds every cached id at or below maxId. An
                // empty window means all of them are treated as gone from the provider; a failed
                // one drops nothing.
                SortedMap<Long, ContactInfo> subRg = m_sortedCache.tailMap(maxId);
                // maxId of 0 skips the query, leaving sliceRt null, so nothing is removed in that
                // case either.
                if (sliceRt != null && !subRg.isEmpty()) {
                    ArrayList<Long> idList = new ArrayList<Long>(subRg.keySet());
                    for (long id : idList) {
                        _removeItemFromCacheById(id);
                    }

                    _notifyChangedObserver();
                }
            }

            // 减法分析
            else {
                // 标记是否有更新或者新增
                boolean hasChanged = false;

                // 尝试更新 [id0, id1] 的区间, id1 为当前 slice 本次读取中的 id0-1
                List<Long> deletedIdList = null;
                // A short window reaches down to the lowest id, so the whole cached tail is
                // compared; a full window reaches only its own lowest id, so only cached ids in
                // that span are compared. Example: maxId 400 with a full window 400..301 gives
                // subMap(400, 300), which holds cached ids 400 through 301 because the end key is
                // exclusive.
                SortedMap<Long, ContactInfo> subRg = sliceSize < _UPDATING_SLICE_MAX_SIZE ? m_sortedCache.tailMap(maxId)
                        : m_sortedCache.subMap(maxId, sliceRt.lastKey() - 1);
                for (Map.Entry<Long, ContactInfo> entry : subRg.entrySet()) {
                    long id = entry.getKey();
                    // Taking matched ids out of the window leaves in it only ids the cache does
                    // not hold.
                    ContactInfo info = sliceRt.remove(id);

                    // 如果是更新操作...
                    if (info != null) {
                        // Updates the cached object itself, so its phone index entries, which
                        // point to the same object, stay valid.
                        if (_doUpdateCachedItemRt(entry.getValue(), info)) {
                            hasChanged = true;
                        }
                    }

                    // 如果是删除或其他...
                    else {
                        // Deleted ids are only collected here, because subRg is a live view of
                        // m_sortedCache and removing from it while iterating would break the loop.
                        if (deletedIdList == null) {
                            deletedIdList = new ArrayList<Long>();
                        }
                        deletedIdList.add(id);
                    }
                }

                // 移除被删除的项
                if (deletedIdList != null) {
                    for (long id : deletedIdList) {
                        _removeItemFromCacheById(id);
                    }
                    hasChanged = true;
                }

                // 剩下的 sliceRt 是缓存中没有的项, 逐个重新读取后加入缓存
                if (!sliceRt.isEmpty()) {
                    for (long id : sliceRt.keySet()) {
                        // Each id left over is read again through the single-row slice query
                        // before being cached; one whose row has vanished meanwhile is simply
                        // skipped.
                        SortedMap<Long, ContactInfo> oneMap = dbQueryOrderedSlice(id, id, 1, false);
                        if (oneMap != null && !oneMap.isEmpty()) {
                            _putSliceIntoCache(oneMap, true);
                            hasChanged = true;
                        }
                    }
                }

                if (hasChanged) {
                    _notifyChangedObserver();
                }
            }

            // Final window: the finishing step is posted so it runs after queued notifications. It
            // clears m_cacheUpdating, applies writes queued during the update, and re-checks
            // m_dbChanged for changes observed meanwhile.
            if (sliceSize < _UPDATING_SLICE_MAX_SIZE) {
                // 更新过程中可能有新的 pending 更新
                m_dbHandler.post(new Runnable() {
                    public void run() {
                        synchronized (m_lock) {
                            m_cacheUpdating = false;
                            if (!m_pendingOpList.isEmpty()) {
                                _applyPendingIf(false);
                            }
                            _updateCacheIf();
                        }
                    }});
                return;
            }
        }

        // Only a full window gets here; its lowest id, captured before matched ids were removed,
        // sets the next window's upper bound.
        if (sliceSize >= _UPDATING_SLICE_MAX_SIZE) {
            final long nextMaxId = sliceLastKey - 1;
            m_dbHandler.postDelayed(new Runnable() {
                public void run() {
                    _doRenewNextSlice(nextMaxId);
                }}, _BREATHE_DURATION);
        }
    }

    /**
     * Replays every queued op into the cache in call order and then empties the queue, but only
     * after the initial load and while no update runs; otherwise ops stay queued and reads keep
     * overlaying them. When called from a write method, the replay, including its provider
     * queries, runs on the caller's thread.
     */
    private void _applyPendingIf(final boolean atOnce) {
        synchronized (m_lock) {
            if (m_cacheInited && !m_cacheUpdating)  {
                // 优先应用 pending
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
     * INSERT and UPDATE re-read the row from the provider rather than caching op.info, so the
     * cache holds what the provider stored. DELETE_ALL empties the cache and sets m_dbChanged, so
     * the next _updateCacheIf reloads everything. DELETE_MULTI removes each id and re-reads it;
     * the query excludes rows flagged deleted, so an id whose deletion took effect stays out.
     */
    private void _doApplyPendingOp(PendingOp op) {
        switch (op.type) {
            case INSERT:
                _doReloadItem(op.info.contactId);
                break;

            case UPDATE:
                _doReloadItem(op.info.contactId);
                break;

            case DELETE_ALL:
                _clearCache();

                // 标记需要重新读取数据库
                m_dbChanged = true;
                break;

            case DELETE_MULTI:
                for (long id : op.idList) {
                    _removeItemFromCacheById(id);
                    _doReloadItem(id);
                }
                break;
        }
    }

    /**
     * A single-row slice query (minId = maxId = id); when the row is missing or the query fails,
     * the cache is left as it was.
     */
    private void _doReloadItem(long id) {
        SortedMap<Long, ContactInfo> oneMap = dbQueryOrderedSlice(id, id, 1, false);
        if (oneMap != null && !oneMap.isEmpty()) {
            _putSliceIntoCache(oneMap, false);
        }
    }

    /**
     * Detects a change by comparing phone lists position by position (lengths first, then from the
     * last entry back) and then names; reorders count as changes. Only a phone change reworks the
     * index, with new tags pointing at the cached object rather than infoRt. Copying fields into
     * the cached object keeps every index reference valid. Returns true if anything changed.
     */
    private boolean _doUpdateCachedItemRt(ContactInfo item, ContactInfo infoRt) {
        // 号码是否改变, 更新电话索引
        boolean pnChanged = false;
        if (!pnChanged && item.phoneList.size() != infoRt.phoneList.size()) {
            pnChanged = true;
        }
        if (!pnChanged) {
            for (int i = item.phoneList.size() - 1; i >= 0; i--) {
                ContactInfo.PhoneItem phone = item.phoneList.get(i);
                ContactInfo.PhoneItem phoneRt = infoRt.phoneList.get(i);
                if (!phone.phoneNumberEx.equals(phoneRt.phoneNumberEx)) {
                    pnChanged = true;
                    break;
                }
            }
        }
        // 名称是否改变
        boolean changed = pnChanged;
        if (!changed && !StringUtil.equals(item.contactName, infoRt.contactName)) {
            changed = true;
        }

        if (!changed) {
            return false;
        }
        else {
            if (pnChanged) {
                // 增加对应的新电话号码索引
                Set<String> newNnTagSet = new HashSet<String>();
                for (ContactInfo.PhoneItem newPhone : infoRt.phoneList) {
                    if (newNnTagSet.add(newPhone.phoneNumberEx.tag)) {
                        SortedMap<Long, ContactInfo> newSubMap = m_phMapCacheRef.get(newPhone.phoneNumberEx.tag);
                        if (newSubMap == null) {
                            newSubMap = new TreeMap<Long, ContactInfo>();
                            m_phMapCacheRef.put(newPhone.phoneNumberEx.tag, newSubMap);
                        }
                        newSubMap.put(item.contactId, item);
                    }
                }
                // 移除不再被使用的历史电话号码索引
                for (ContactInfo.PhoneItem oldPhone : item.phoneList) {
                    if (!newNnTagSet.contains(oldPhone.phoneNumberEx.tag)) {
                        Map<Long, ContactInfo> oldSubMap = m_phMapCacheRef.get(oldPhone.phoneNumberEx.tag);
                        if (oldSubMap != null) {
                            oldSubMap.remove(item.contactId);
                            if (oldSubMap.isEmpty()) {
                                m_phMapCacheRef.remove(oldPhone.phoneNumberEx.tag);
                            }
                        }
                    }
                }
            }

            item.contactName = infoRt.contactName;
            item.phoneList = infoRt.phoneList;

            return true;
        }
    }

    /**
     * Builds the selection from the deleted-row clause, an optional SIM-contact exclusion, and id
     * bounds; minId 0 and maxId Long.MAX_VALUE each mean that bound is omitted. Sorts by id
     * descending, appending " limit n" to the sort order unless maxCount is Integer.MAX_VALUE.
     * Example: (0, 400, 100) selects ids at most 400 ordered "_id desc limit 100". Returns a
     * largest-first map, or null on failure.
     */
    private SortedMap<Long, ContactInfo> dbQueryOrderedSlice(
            long minId, long maxId, int maxCount, boolean onlyRt) {
        SortedMap<Long, ContactInfo> ret = null;

        do {
            try {
                String[] projection = _ALL_PROJECTION;

                // 联系人中并包含有删除的联系人
                String where = _SELECT_WHERE_MUST_PART;

                // 仍然有部分客户机型会在联系人列表中查询 Sim 卡服务商提供的联系人
                if (HAS_CONTAINS_INDICATE_PHONE_OR_SIM_CONTACT_FIELD == null) {
                    // Probed once, on the handler thread, at the first slice query.
                    HAS_CONTAINS_INDICATE_PHONE_OR_SIM_CONTACT_FIELD = checkHasIndicateSimContact();
                }
                if (HAS_CONTAINS_INDICATE_PHONE_OR_SIM_CONTACT_FIELD) {
                    where += StringUtil.formatWithChinese(" and %s < 0", INDICATE_PHONE_OR_SIM_CONTACT);
                }

                if (minId != 0) {
                    where += StringUtil.formatWithChinese(" and %s >= %d", ContactsContract.RawContacts._ID, minId);
                }
                if (maxId != Long.MAX_VALUE) {
                    where += StringUtil.formatWithChinese(" and %s <= %d", ContactsContract.RawContacts._ID, maxId);
                }
                String order = StringUtil.formatWithChinese("%s desc", ContactsContract.RawContacts._ID);
                if (maxCount != Integer.MAX_VALUE) {
                    order += StringUtil.formatWithChinese(" limit %d", maxCount);
                }

                Cursor cursor = m_contentResolver.query(
                        _CONTACT_URI_FOR_QUERY, projection, where, null, order);
                if (cursor == null) {
                    break;
                }
                try {
                   ret = new TreeMap<Long, ContactInfo>(_ID_DESC_COMPARATOR);
                   while (cursor.moveToNext()) {
                       ContactInfo item = _makeContactInfoBy(cursor);
                       if (item != null) {
                           ret.put(item.contactId, item);
                       }
                   }
                }
                finally {
                    cursor.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = null;
            }
        }
        while (false);

        return ret;
    }

    /**
     * Probes by asking the raw-contacts table for the column: if the query throws, the column is
     * taken as absent and false is returned; otherwise, even with a null cursor, it returns true.
     */
    private boolean checkHasIndicateSimContact() {
        boolean ret = false;

        Cursor cursor = null;
        try {
            cursor = m_contentResolver.query(_CONTACT_URI_FOR_QUERY
                    , new String[] {INDICATE_PHONE_OR_SIM_CONTACT}, null, null, "_id desc limit 1");
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    // 数据查询
    public List<ContactInfo> queryAllContacts() {
        List<ContactInfo> ret = null;

        synchronized (m_lock) {
            do {
                if (m_sortedCache.isEmpty() && m_pendingOpList.isEmpty()) {
                    break;
                }

                Map<Long, ContactInfo> allMap = m_sortedCache;
                if (!m_pendingOpList.isEmpty()) {
                    allMap = new HashMap<Long, ContactInfo>(allMap);
                    _upMapByPending(allMap, true, null);
                }

                ret = _dupInfoList(allMap.values(), true);
             }
             while (false);
        }

        return ret;
    }

    /**
     * Reads the provider directly, not the cache, and takes no lock; returns the Data row ids of
     * the raw contact's phone rows in id order, or null on failure.
     */
    public List<Long> getContactPhoneIds(long contactId) {
        List<Long> ret = null;

        do {
            try {
                String[] projection = new String[] {
                        ContactsContract.Data._ID,};
                String where = StringUtil.formatWithChinese("%s = %d and %s = '%s'",
                        ContactsContract.Data.RAW_CONTACT_ID, contactId,
                        ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                String order = ContactsContract.Data._ID;

                Cursor cursor = m_contentResolver.query(
                        ContactsContract.Data.CONTENT_URI, projection, where, null, order);
                if (cursor == null) {
                    break;
                }
                try {
                   ret = new ArrayList<Long>(cursor.getCount());
                   while (cursor.moveToNext()) {
                       long phoneId = cursor.getLong(0);
                       ret.add(phoneId);
                   }
                }
                finally {
                    cursor.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = null;
            }
        }
        while (false);

        return ret;
    }

    /**
     * Same as the other overload, but keeps only rows whose stored NUMBER equals phoneNumber
     * exactly, passed as a bound argument; a null phoneNumber becomes the text "null" through
     * String.valueOf.
     */
    public List<Long> getContactPhoneIds(long contactId, String phoneNumber) {
        List<Long> ret = null;

        do {
            try {
                String[] projection = new String[] {
                        ContactsContract.Data._ID,};
                // 号码通过绑定参数传入
                String where = StringUtil.formatWithChinese("%s = %d and %s = '%s' and %s = ?",
                        ContactsContract.Data.RAW_CONTACT_ID, contactId,
                        ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                String[] whereArgs = new String[] {String.valueOf(phoneNumber)};
                String order = ContactsContract.Data._ID;

                Cursor cursor = m_contentResolver.query(
                        ContactsContract.Data.CONTENT_URI, projection, where, whereArgs, order);
                if (cursor == null) {
                    break;
                }
                try {
                   ret = new ArrayList<Long>(cursor.getCount());
                   while (cursor.moveToNext()) {
                       long phoneId = cursor.getLong(0);
                       ret.add(phoneId);
                   }
                }
                finally {
                    cursor.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = null;
            }
        }
        while (false);

        return ret;
    }

    /**
     * Replays the queue over cmap in call order, so later ops override earlier ones: INSERT and
     * UPDATE put op.info unless the filter rejects it, in which case the id is removed; DELETE_ALL
     * clears the map; DELETE_MULTI removes each listed id.
     */
    private void _upMapByPending(Map<Long, ContactInfo> cmap, boolean upF, IItemFilter filter) {
        if (!m_pendingOpList.isEmpty()) {
            for (PendingOp op : m_pendingOpList) {
                switch (op.type) {
                    case INSERT:
                    case UPDATE: {
                        if (filter != null && !filter.pass(op.info)) {
                            cmap.remove(op.info.contactId);
                        }
                        else {
                            cmap.put(op.info.contactId, op.info);
                        }
                        break;
                    }

                    case DELETE_ALL:
                        cmap.clear();
                        break;

                    case DELETE_MULTI:
                        for (long id : op.idList) {
                            cmap.remove(id);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Looks the id up in the cache, then replays the queue over it with a filter that accepts only
     * pending contacts with this id. Returns a copy, or null when the contact is absent, deleted
     * by a pending op, or has no phones.
     */
    public ContactInfo queryContact(final long contactId) {
        synchronized (m_lock) {
            ContactInfo ret = m_sortedCache.get(contactId);
            ret = _repItemByPending(ret, new IItemFilter() {
                @Override
                public boolean pass(ContactInfo ci) {
                    return ci.contactId == contactId;
                }});

            return ret == null ? null : _dupInfo(ret, true);
        }
    }

    /**
     * Walks the queue oldest to newest, so the last op touching the contact decides. Example:
     * UPDATE of id 7 followed by DELETE_MULTI [7] gives null; DELETE_MULTI [7] followed by INSERT
     * of id 7 gives the inserted contact.
     */
    private ContactInfo _repItemByPending(ContactInfo item, IItemFilter filter) {
        for (PendingOp op : m_pendingOpList) {
            switch (op.type) {
                case INSERT:
                case UPDATE: {
                    if (filter.pass(op.info)) {
                        item = op.info;
                    }
                    break;
                }

                case DELETE_ALL:
                    item = null;
                    break;

                case DELETE_MULTI:
                    if (item != null && op.idList.contains(item.contactId)) {
                        item = null;
                    }
                    break;
            }
        }
        return item;
    }

    /**
     * Returns null for an empty collection; otherwise a list of copies from which contacts with no
     * phones are left out, since _dupInfo returns null for them.
     */
    private static List<ContactInfo> _dupInfoList(Collection<ContactInfo> infoList, boolean dropEmpty) {
        List<ContactInfo> ret = null;

        if (infoList.isEmpty()) {
            return ret;
        }
        ret = new ArrayList<ContactInfo>(infoList.size());

        for (ContactInfo item : infoList) {
            item = _dupInfo(item, dropEmpty);
            if (item != null) {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Copies through the ContactInfo copy constructor; returns null when the contact has no
     * phones.
     */
    private static ContactInfo _dupInfo(ContactInfo info, boolean dropEmpty) {
        ContactInfo ret = null;

        do {
            if (_isInfoEmpty(info)) {
                break;
            }
            ret = new ContactInfo(info);
        }
        while (false);

        return ret;
    }

    /**
     * A null or empty phone list counts as empty; such contacts are never returned to callers and
     * never written by insertNewContact or updateContact.
     */
    private static boolean _isInfoEmpty(ContactInfo info) {
        return info.phoneList == null || info.phoneList.isEmpty();
    }

    // 其他业务
    // 有号码相似得判重
    public boolean isExistContact(String contactName, PhoneNumberEx phoneNumberEx) {
        synchronized (m_lock) {
            // 被 pending 删除的联系人 id
            Set<Long> delIdSet = null;

            // 且节点内联系人被删除等原因不再可信 pending 逆向确认
            for (int i = m_pendingOpList.size() - 1; i >= 0; i--) {
                PendingOp op = m_pendingOpList.get(i);
                switch (op.type) {
                    case INSERT:
                    case UPDATE: {
                        // 联系人被删除了
                        if (delIdSet != null && delIdSet.contains(op.info.contactId)) {
                            break;
                        }

                        if (op.info.contactName.equals(contactName)) {
                            for (ContactInfo.PhoneItem phone : op.info.phoneList) {
                                if (phone.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    // 联系人都被删除了
                    case DELETE_ALL:
                        return false;

                    case DELETE_MULTI: {
                        if (delIdSet == null) {
                            delIdSet = new HashSet<Long>();
                        }
                        delIdSet.addAll(op.idList);
                        break;
                    }
                }
            }

            Map<Long, ContactInfo> subMap = m_phMapCacheRef.get(phoneNumberEx.tag);
            if (subMap != null) {
                for (ContactInfo item : subMap.values()) {
                    // 此联系人被 pending 过在安卓内部被移除, 上面的 pending 已经确认不存在, 忽略
                    if (delIdSet != null && delIdSet.contains(item.contactId)) {
                        continue;
                    }
                    if (item.contactName.equals(contactName)) {
                        for (ContactInfo.PhoneItem phone : item.phoneList) {
                            if (phone.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    // 忽略号码更新互转的可能
    public ContactInfo queryOneContactByPhoneNumber(PhoneNumberEx phoneNumberEx) {
        ContactInfo info = null;

        synchronized (m_lock) {
            Set<Long> delIdSet = null;

            // 且节点内联系人被删除等原因不再可信 pending 逆向确认
            for (int i = m_pendingOpList.size() - 1; i >= 0; i--) {
                PendingOp op = m_pendingOpList.get(i);
                switch (op.type) {
                    case INSERT:
                    case UPDATE: {
                        // 联系人被删除了
                        if (delIdSet != null && delIdSet.contains(op.info.contactId)) {
                            break;
                        }

                        for (ContactInfo.PhoneItem phone : op.info.phoneList) {
                            if (phone.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
                                return _dupInfo(op.info, true);
                            }
                        }
                        break;
                    }

                    // 联系人都被删除了
                    case DELETE_ALL:
                        return info;

                    case DELETE_MULTI: {
                        if (delIdSet == null) {
                            delIdSet = new HashSet<Long>();
                        }
                        delIdSet.addAll(op.idList);
                        break;
                    }
                }
            }

            Map<Long, ContactInfo> subMap = m_phMapCacheRef.get(phoneNumberEx.tag);
            if (subMap != null) {
                for (ContactInfo item : subMap.values()) {
                    // 此联系人被 pending 过在安卓内部被移除, 上面的 pending 已经确认不存在, 忽略
                    if (delIdSet != null && delIdSet.contains(item.contactId)) {
                        continue;
                    }
                    for (ContactInfo.PhoneItem phone : item.phoneList) {
                        if (phone.phoneNumberEx.isSimilarWith(phoneNumberEx)) {
                            return _dupInfo(item, true);
                        }
                    }
                }
            }
        }

        return info;
    }

    /**
     * Rejects contacts without phones, then writes to the provider on the caller's thread while
     * holding m_lock. On success newInfo.contactId has been set to the new raw contact id, an
     * INSERT op holding a copy is queued, and it is applied at once when loading is done and no
     * update is running.
     */
    public boolean insertNewContact(ContactInfo newInfo) {
        boolean ret = false;

        if (_isInfoEmpty(newInfo)) {
            return ret;
        }

        synchronized (m_lock) {
            do {
                if (!dbInsertNewContact(newInfo)) {
                    break;
                }

                PendingOp op = new PendingOp();
                op.type = PendingOpType.INSERT;
                op.info = _dupInfo(newInfo, false);
                m_pendingOpList.add(op);

                _applyPendingIf(true);
                ret = true;
            }
            while (false);
        }

        return ret;
    }

    /**
     * One batch: a raw contact with null account type and name, a name row, and one phone row of
     * TYPE_OTHER per number. Back reference 0 fills each Data row's RAW_CONTACT_ID with the id
     * created by the first operation. The new id is parsed from the first result's URI and must be
     * positive for success.
     */
    private boolean dbInsertNewContact(ContactInfo newInfo) {
        boolean ret = false;

        do {
            try {
                ArrayList<ContentProviderOperation> ops =
                         new ArrayList<ContentProviderOperation>();

                String accountType = null;
                String accountName = null;

                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                        .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                                ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                        .build());

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newInfo.contactName)
                        .build());

                for (ContactInfo.PhoneItem item : newInfo.phoneList) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.phoneNumberEx.number)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, _DEFAULT_PHONE_TYPE)
                            .build());
                }

                ContentProviderResult[] results =
                        m_contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                if (results == null || results.length == 0) {
                    break;
                }

                newInfo.contactId = ContentUris.parseId(results[0].uri);
                if (newInfo.contactId <= 0) {
                    break;
                }

                ret = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (false);

        return ret;
    }

    /**
     * Deletes every Data row and raw contact row through the provider, then queues DELETE_ALL;
     * applying it clears the cache and sets m_dbChanged, so the next _updateCacheIf reloads from
     * scratch. Returns false only when the batch throws.
     */
    public boolean deleteAllContacts() {
        boolean ret = true;

        synchronized (m_lock) {
            do {
                if (!dbDeleteAllContacts()) {
                    ret = false;
                    break;
                }

                PendingOp op = new PendingOp();
                op.type = PendingOpType.DELETE_ALL;
                m_pendingOpList.add(op);

                _applyPendingIf(true);
            }
            while (false);
        }

        return ret;
    }

    private boolean dbDeleteAllContacts() {
        boolean ret = false;

        do {
            try {
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();

                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .build());

                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .build());

                // The batch results are not inspected; success here only means applyBatch did not
                // throw.
                m_contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);

                ret = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (false);

        return ret;
    }

    /**
     * A null or empty list returns true without doing anything. The op stores its own copy of the
     * ids, so later changes to the caller's list do not affect it.
     */
    public boolean deleteContacts(List<Long> contactIdList) {
        boolean ret = true;

        if (contactIdList == null || contactIdList.isEmpty()) {
            return ret;
        }

        synchronized (m_lock) {
            do {
                if (!dbDeleteContacts(contactIdList)) {
                    ret = false;
                    break;
                }

                PendingOp op = new PendingOp();
                op.type = PendingOpType.DELETE_MULTI;
                op.idList = new ArrayList<Long>(contactIdList);
                m_pendingOpList.add(op);

                _applyPendingIf(true);
            }
            while (false);
        }

        return ret;
    }

    /**
     * Ids deleted per batch; each id adds two operations, so a full page is 40.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Splits the ids into pages of 20, one batch per page. Example: 45 ids give ceil(2.25) = 3
     * pages covering [0, 20), [20, 40) and [40, 45), the last ending at the list size. If a later
     * page throws, earlier pages stay deleted and false is returned.
     */
    private boolean dbDeleteContacts(List<Long> contactIdList) {
        boolean ret = false;

        do {
            try {
                int pageCount = (int)Math.ceil(1F*contactIdList.size()/PAGE_SIZE);

                for (int i = 0; i < pageCount; i++) {
                    int start = i*PAGE_SIZE;
                    int end = start + (i < (pageCount - 1) ? PAGE_SIZE : (contactIdList.size() - start));

                    List<Long> ids = contactIdList.subList(start, end);

                    ArrayList<ContentProviderOperation> ops =
                            new ArrayList<ContentProviderOperation>();

                    // 删除指定联系人
                    for (long id : ids) {
                        ops.add(ContentProviderOperation
                                .newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(StringUtil.formatWithChinese("%s = %d",
                                        ContactsContract.Data.RAW_CONTACT_ID, id), null)
                                .build());
                        ops.add(ContentProviderOperation
                                .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                                .withSelection(StringUtil.formatWithChinese("%s = %d",
                                        ContactsContract.RawContacts._ID, id), null)
                                .build());
                    }

                    // 某些联系人可能已被删除, 忽略之
                    m_contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                }

                ret = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (false);

        return ret;
    }

    /**
     * Same flow as insertNewContact, but newInfo.contactId must already hold an existing raw
     * contact id; queues an UPDATE op holding a copy.
     */
    public boolean updateContact(ContactInfo newInfo) {
        boolean ret = false;

        if (_isInfoEmpty(newInfo)) {
            return ret;
        }

        synchronized (m_lock) {
            do {
                if (!dbUpdateContact(newInfo)) {
                    break;
                }

                PendingOp op = new PendingOp();
                op.type = PendingOpType.UPDATE;
                op.info = _dupInfo(newInfo, false);
                m_pendingOpList.add(op);

                _applyPendingIf(true);
                ret = true;
            }
            while (false);
        }

        return ret;
    }

    /**
     * Replaces the name, nickname and phone rows of the raw contact in one batch: it deletes rows
     * of those three kinds, then inserts one name row and one TYPE_OTHER phone row per number.
     * Nickname rows are not re-created; rows of other kinds, such as photos, are kept.
     */
    private boolean dbUpdateContact(ContactInfo newInfo) {
        boolean ret = false;

        do {
            try {
                ArrayList<ContentProviderOperation> ops =
                          new ArrayList<ContentProviderOperation>();

                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(StringUtil.formatWithChinese(
                                "%s = %d and (%s = '%s' or %s = '%s' or %s = '%s')",
                                ContactsContract.Data.RAW_CONTACT_ID, newInfo.contactId,
                                ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                                ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                                null)
                        .build());

                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, newInfo.contactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newInfo.contactName)
                        .build());

                for (ContactInfo.PhoneItem item : newInfo.phoneList) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, newInfo.contactId)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.phoneNumberEx.number)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, _DEFAULT_PHONE_TYPE)
                            .build());
                }

                m_contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);

                ret = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (false);

        return ret;
    }

    /**
     * Maps a raw contact id to its aggregated contact id; returns 0 when there is no such row or
     * the query fails.
     */
    public long transformRawContactId(long contactId) {
        return _dbQueryContactIdByRaw(contactId);
    }

    /**
     * contactId is a raw contact id and is first mapped to the aggregated contact. Below API 14
     * the overload without preferHighres is used, since the three-argument one was added in API
     * 14. Returns null when there is no aggregate, no photo, or an error; the caller closes the
     * stream.
     */
    @SuppressLint("NewApi")
    public InputStream openContactPhotoInputStreamOf(long contactId, boolean preferHighres) {
        InputStream ret = null;

        contactId = _dbQueryContactIdByRaw(contactId);
        if (contactId != 0) {
            try {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                ret = Build.VERSION.SDK_INT < 14 ?
                        ContactsContract.Contacts.openContactPhotoInputStream(m_contentResolver, uri) :
                        ContactsContract.Contacts.openContactPhotoInputStream(m_contentResolver, uri, preferHighres);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns 0 when the query throws, gives no cursor, or finds no row; a break inside the inner
     * try still runs its finally, so the cursor is always closed.
     */
    private long _dbQueryContactIdByRaw(long raw) {
        long ret = 0;

        do {
            try {
                String[] projection = new String[] {
                        ContactsContract.RawContacts.CONTACT_ID,};
                String where = StringUtil.formatWithChinese("%s = %d",
                        ContactsContract.RawContacts._ID, raw);

                Cursor cursor = m_contentResolver.query(
                        ContactsContract.RawContacts.CONTENT_URI, projection, where, null, null);
                if (cursor == null) {
                    break;
                }
                try {
                    if (!cursor.moveToFirst()) {
                        break;
                    }

                    ret = CursorUtil.getLong(cursor, 0, 0);
                }
                finally {
                    cursor.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = 0;
            }
        }
        while (false);

        return ret;
    }

    /**
     * contactId is used as a raw contact id. Deletes the existing photo rows and inserts one
     * holding data, marked super primary, in one batch; the cache is not touched. Returns false
     * only when the batch throws.
     */
    public boolean updateContactPhotoDataOf(long contactId, byte[] data) {
        boolean ret = true;

        do {
            try {
                ArrayList<ContentProviderOperation> ops =
                          new ArrayList<ContentProviderOperation>();

                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(StringUtil.formatWithChinese(
                                "%s = %d and %s = '%s'",
                                ContactsContract.Data.RAW_CONTACT_ID, contactId,
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE),
                                null)
                        .build());

                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, data)
                        .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                        .build());

                m_contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        }
        while (false);

        return ret;
    }

    /**
     * Deletes the raw contact's photo rows; returns true even when no row matched and false only
     * when the delete throws.
     */
    public boolean deleteContactPhotoOf(long contactId) {
        boolean ret = true;

        do {
            try {
                String where = StringUtil.formatWithChinese("%s = %d and %s = '%s'",
                        ContactsContract.Data.RAW_CONTACT_ID, contactId,
                        ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                m_contentResolver.delete(ContactsContract.Data.CONTENT_URI, where, null);
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        }
        while (false);

        return ret;
    }

    // 注册数据变化通知回调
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
     * Posts instead of calling, so callbacks run in a later handler task outside any m_lock
     * section held by the caller; several posts in quick succession collapse into one round of
     * callbacks.
     */
    private void _notifyChangedObserver() {
        m_dbHandler.post(_NOTIFY_CHANGED_OBSERVER_R);
    }
}
