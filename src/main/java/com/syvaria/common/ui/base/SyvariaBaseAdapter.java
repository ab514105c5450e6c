/*
 * Base for list adapters whose subclasses load their own rows in reload and then call onDataReady,
 * which tells every registered listener in order.
 */
package com.syvaria.common.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that loads its data itself (reload) and tells its listeners when the data is in.
 */
public abstract class SyvariaBaseAdapter extends BaseAdapter {

    public interface IAdapterListener {
        void onDataReady();
    }

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    /**
     * Listeners are only added, never removed, and a listener registered twice is told twice.
     */
    private final List<IAdapterListener> mListeners = new ArrayList<IAdapterListener>();

    public SyvariaBaseAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public abstract void reload();

    public void registerAdapterListener(IAdapterListener listener) {
        mListeners.add(listener);
    }

    protected void onDataReady() {
        // A listener that registers another during this loop makes the iteration throw
        // ConcurrentModificationException.
        for (IAdapterListener listener : mListeners) {
            listener.onDataReady();
        }
    }
}
