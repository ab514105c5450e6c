/*
 * Wraps a ListView backed by SelectContactListAdapter and acts as a bridge receiver: each add or
 * remove reported by the bridge triggers a full asynchronous reload, so every row's selection mark
 * is recomputed. The adapter is created and its first reload started during construction, so
 * setBridge should be called before the results arrive and rows are bound.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

public class SelectContactListView extends LinearLayout implements SelectContactBridge.IBridgeReceiver {

    private ListView mListView;
    private SelectContactListAdapter mContactAdapter;
    
    public SelectContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_select_contact_list, this, true);
        initView();
    }
    
    public SelectContactListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_select_contact_list, this, true);
        initView();
    }
    
    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mContactAdapter = new SelectContactListAdapter(getContext());
        mListView.setAdapter(mContactAdapter);
        mContactAdapter.reload();
    }

    public void enableGetContact(boolean isGetContact) {
        mContactAdapter.enableGetContact(isGetContact);
        // Reloads so the rows are bound again with the new click behaviour.
        mContactAdapter.reload();
    }
    
    @Override
    public void setBridge(SelectContactBridge bridge) {
        mContactAdapter.setBridge(bridge);
    }

    @Override
    public void onAdded(SelectContactBridge.SelectedContact selectedContact) {
        mContactAdapter.reload();
    }

    @Override
    public void onRemoved(String loginId) {
        mContactAdapter.reload();
    }

    /**
     * A clear triggers no reload.
     */
    @Override
    public void onCleared() {
    }
}
