package com.syvaria.contact.ui.widget;

import android.content.Context;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.ContactInfo;

import java.util.List;

/**
 * SelectContactListAdapter over the recent SMS partners (at most four, as the SMS recipient
 * picker lists them) instead of every contact.
 */
public class SelectFriendListAdapter extends SelectContactListAdapter {

    public SelectFriendListAdapter(Context context) {
        super(context);
    }

    @Override
    public void reload() {
        ContactModel.getInstance().asyncGetFriendContactInfo(4, new AsyncModelCallback<List<ContactInfo>>() {
            @Override
            public void onFailed(int reason) {
            }

            @Override
            public void onCompleted(List<ContactInfo> data) {
                dataReady(data);
            }
        });
    }
}
