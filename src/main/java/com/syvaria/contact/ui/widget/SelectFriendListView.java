/*
 * Follows the same arrangement as SelectContactListView but is backed by SelectFriendListAdapter,
 * reusing the same list layout; each bridge add or remove event triggers a full reload of that
 * adapter.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

public class SelectFriendListView extends LinearLayout implements SelectContactBridge.IBridgeReceiver {

    private ListView mListView;
    private SelectFriendListAdapter mContactAdapter;
    
    /**
     * Only a Context constructor exists, so the view is created in code rather than inflated from
     * XML.
     */
    public SelectFriendListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_select_contact_list, this, true);
        initView();
    }
    
    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mContactAdapter = new SelectFriendListAdapter(getContext());
        mListView.setAdapter(mContactAdapter);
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
