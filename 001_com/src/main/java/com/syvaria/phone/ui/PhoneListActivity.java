package com.syvaria.phone.ui;

import android.os.Bundle;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.phone.ui.widget.PhoneListAdapter;

/**
 * The call log, as the box lists it: the calls grouped by number, loaded again whenever the call
 * store changes.
 */
public class PhoneListActivity extends BaseActivity {
    private PhoneListAdapter mAdapter;

    private final CallBiz.ICallBizWatcher mWatcher = new CallBiz.ICallBizWatcher() {
        @Override
        public void onCallDataChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.reload();
                }
            });
        }

        @Override
        public void onCallSituationChanged() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_phone_list);
        SyvariaListView listView = (SyvariaListView) findViewById(R.id.listview_contact_call_record);
        mAdapter = new PhoneListAdapter(this, listView);
        listView.getListView().setAdapter(mAdapter);
        listView.setEmptyHint(getString(R.string.phone_list_empty_hint));
        mAdapter.reload();
        CallBiz.getInstance().registerWatcher(mWatcher);
    }

    @Override
    protected void onDestroy() {
        CallBiz.getInstance().unregisterWatcher(mWatcher);
        super.onDestroy();
    }
}
