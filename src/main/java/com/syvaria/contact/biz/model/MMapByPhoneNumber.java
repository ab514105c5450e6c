/*
 * Multimap from PhoneNumberEx keys to objects. m_map groups entries by the key's tag, and each
 * group keeps key-object items in insertion order. Every lookup reads only the group for the
 * query's tag and scores each item with calcMatchWeightWith, so keys with different tags never
 * match. findBest returns the top-scoring object and findAny returns all positively scoring ones.
 * The OrAddNew variants add a factory-made object under the query key when nothing scores above 0.
 */
package com.syvaria.contact.biz.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("rawtypes")
public class MMapByPhoneNumber<T> {

    @SuppressWarnings("unchecked")
    public void add(PhoneNumberEx key, T obj) {
        _Group<T> group = m_map.get(key.tag);
        if (group == null) {
            group = new _Group();
            m_map.put(key.tag, group);
        }
        _Item<T> item = new _Item();
        item.key = key;
        item.obj = obj;
        group.items.add(item);
        ++m_size;
    }

    @SuppressWarnings("unchecked")
    public boolean remove(T obj, PhoneNumberEx keyOf) {
        boolean result = false;
        _Group<T> group = m_map.get(keyOf.tag);
        if (group == null) {
            return result;
        }

        int idx = 0;
        for (_Item<T> item : group.items) {
            if (item.obj == obj) {
                // Returning right after the removal keeps the for-each iterator from advancing
                // over the modified list.
                group.items.remove(idx);
                --m_size;
                if (group.items.isEmpty()) {
                    // Dropping the empty group keeps m_map from collecting empty entries.
                    m_map.remove(keyOf.tag);
                }
                return true;
            }
            
            ++idx;
        }
        
        return result;
    }

    public void clear() {
        m_map.clear();
        m_size = 0;
    }

    /**
     * Returns the count kept by add, remove and clear.
     */
    public int size() {
        return m_size;
    }

    public boolean isEmpty() {
        return m_size == 0;
    }

    /**
     * Returns null when no item scores above 0. Only a strictly greater weight replaces the
     * current best, so ties keep the earlier item. For example, weights 998 then 1000 select the
     * second item and stop the scan, because 1000 reaches MAX_MATCH_WEIGHT.
     */
    public T findBest(PhoneNumberEx key) {
        T ret = null;
        _Group<T> group = m_map.get(key.tag);
        if (group == null) {
            return ret;
        }
        _Item<T> bestItem = null;
        int bestWeight = 0;
        for (_Item<T> item : group.items) {
            int w = item.key.calcMatchWeightWith(key, false);
            if (bestWeight < w) {
                bestItem = item;
                bestWeight = w;
                if (bestWeight >= PhoneNumberEx.MAX_MATCH_WEIGHT) {
                    break;
                }
            }
        }
        
        if (bestItem != null) {
            ret = bestItem.obj;
        }
        
        return ret;
    }

    public List<T> findAny(PhoneNumberEx key) {
        List<T> ret = new ArrayList<T>();
        _Group<T> group = m_map.get(key.tag);
        if (group == null) {
            return ret;
        }
        for (_Item<T> item : group.items) {
            int w = item.key.calcMatchWeightWith(key, false);
            if (w > 0) {
                ret.add(item.obj);
            }
        }
        return ret;
    }

    public static interface IObjectFactory<T> {
        public T newInstance();
    }

    /**
     * Builds each object by reflection through a no-argument constructor; any failure yields null
     * instead of an exception.
     */
    public static <T> IObjectFactory<T> createGeneralObjectFactoryOf(final Class<T> clazz) {
        return new IObjectFactory<T>() {
            public T newInstance() {
                T ret = null;
                try {
                    ret = clazz.newInstance();
                } catch (Exception e) {
                }
                return ret;
            }
        };
    }

    /**
     * Leaves a group for the tag in m_map every time, even a newly created empty one. If nothing
     * scores above 0, a new item under the query key is appended and its object returned. If the
     * factory throws, that item still goes in, holding a null object.
     */
    public T findBestOrAddNew(PhoneNumberEx key, IObjectFactory<T> factory) {
        _Group<T> group = m_map.get(key.tag);
        if (group == null) {
            group = new _Group<T>();
            m_map.put(key.tag, group);
        }
        _Item<T> bestItem = null;
        int bestWeight = 0;
        for (_Item<T> item : group.items) {
            int w = item.key.calcMatchWeightWith(key, false);
            if (bestWeight < w) {
                bestItem = item;
                bestWeight = w;
                if (bestWeight >= PhoneNumberEx.MAX_MATCH_WEIGHT) {
                    break;
                }
            }
        }
        
        if (bestItem == null) {
            bestItem = new _Item<T>();
            bestItem.key = key;
            try {
                bestItem.obj = factory.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            group.items.add(bestItem);
        }
        
        return bestItem.obj;
    }

    /**
     * Returns every positively scoring object. When none score, it returns a one-element list
     * holding a newly added factory object, appended to the group as in findBestOrAddNew.
     */
    public List<T> findAnyOrAddNew(PhoneNumberEx key, IObjectFactory<T> factory) {
        List<T> ret = new ArrayList<T>();

        _Group<T> group = m_map.get(key.tag);
        if (group == null) {
            group = new _Group<T>();
            m_map.put(key.tag, group);
        }
        for (_Item<T> item : group.items) {
            int w = item.key.calcMatchWeightWith(key, false);
            if (w > 0) {
                ret.add(item.obj);
            }
        }
        
        if (ret.isEmpty()) {
            _Item<T> newItem = new _Item<T>();
            newItem.key = key;
            try {
                newItem.obj = factory.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            group.items.add(newItem);
            ret.add(newItem.obj);
        }
        
        return ret;
    }

    private static class _Item<T> {
        public PhoneNumberEx key = null;
        public T obj = null;
    }

    private static class _Group<T> {
        public ArrayList<_Item<T>> items = new ArrayList<_Item<T>>();
    }

    /**
     * Keyed by PhoneNumberEx.tag, so one group holds all keys that share a tag.
     */
    private HashMap<String, _Group<T>> m_map = new HashMap<String, _Group<T>>();
    private int m_size = 0;

}
