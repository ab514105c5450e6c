/*
 * A LinearLayout that shows the selected contacts in its child ListView and receives bridge
 * events. Adds and removes trigger a full reload of the adapter snapshot. The adapter is created
 * in onFinishInflate, so reload and setBridge work only on a view inflated from a layout holding
 * R.id.listview.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

public class SelectedListView extends LinearLayout implements SelectContactBridge.IBridgeReceiver {

    private ListView mListView;
    private SelectedListAdapter mContactAdapter;

    public SelectedListView(Context context) {
        super(context);
    }

    public SelectedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the adapter and attaches it. The reload here shows an empty list because no bridge is
     * set yet.
     */
    @Override
    public void onFinishInflate() {
        mListView = (ListView) findViewById(R.id.listview);
        mContactAdapter = new SelectedListAdapter(getContext());
        mListView.setAdapter(mContactAdapter);
        mContactAdapter.reload();
    }

     public void reload() {
         mContactAdapter.reload();
     }

    /**
     * The adapter reloads from the new bridge as soon as it is set.
     */
    public void setBridge(SelectContactBridge bridge) {
        mContactAdapter.setBridge(bridge);
    }

    @Override
    public void onAdded(SelectContactBridge.SelectedContact contact) {
        // Both add and remove take a new snapshot of the whole list rather than changing a single
        // row.
        mContactAdapter.reload();
    }

    @Override
    public void onRemoved(String phoneNumber) {
        mContactAdapter.reload();
    }

    @Override
    public void onCleared() {

    }

}
