/*
 * Adapter listing every contact from ContactModel, one row each, with a selection mark driven by a
 * SelectContactBridge. reload fetches the list asynchronously and dataReady swaps it in. getView
 * marks a row selected when the bridge reports any of the contact's numbers as selected, then
 * wires the row click. A contact with several numbers opens a number-picker dialog unless
 * get-contact mode is on; every other row toggles its first number through SelectContactClick.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.List;

public class SelectContactListAdapter extends SyvariaBaseAdapter {

    private SelectContactBridge mBridge;
    private List<ContactInfo> mContactInfos;
    /**
     * When true, rows always act on the first number and never open the number-picker dialog.
     */
    private boolean mIsGetContact = false;
    
    public SelectContactListAdapter(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

    public void enableGetContact(boolean isGetContact) {
        mIsGetContact = isGetContact;
    }
    
    public void setBridge(SelectContactBridge bridge) {
        mBridge = bridge;
    }
    
    @Override
    public void reload() {
        // On failure nothing changes, so the previously loaded list stays on screen.
        ContactModel.getInstance().asyncGetAllContactInfo(new AsyncModelCallback<List<ContactInfo>>() {
            @Override
            public void onFailed(int reason) {
            }

            @Override
            public void onCompleted(List<ContactInfo> data) {
                dataReady(data);
            }
        });
    }
    
    void dataReady(List<ContactInfo> data) {
        mContactInfos = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until the first successful reload.
        return mContactInfos == null ? 0 : mContactInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // The bridge must be set before rows are bound, since it is queried for every row.
        ViewItemModel itemModel = null;
        // The first inflate stores the looked-up child views as the row's tag, and recycled rows
        // reuse them.
        if (contentView == null) {
            contentView = mLayoutInflater.inflate(R.layout.item_select_contact_list, null);
            itemModel = new ViewItemModel(contentView);
            contentView.setTag(itemModel);
        } else {
            itemModel = (ViewItemModel) contentView.getTag();
        }

        final ContactInfo contactInfo = mContactInfos.get(position);

        itemModel.mLayoutContainer.removeAllViews();
        itemModel.mTextContactName.setText(contactInfo.contactName);

        boolean isSelected = false;
        // Stops at the first selected number; a contact with no numbers is shown unselected.
        for (ContactInfo.PhoneItem phone : contactInfo.phoneList) {
            String number = phone.phoneNumberEx.number;
            isSelected = mBridge.isSelected(number);

            if (isSelected) {
                break;
            }
        }

        itemModel.mTextContactName.setSelected(isSelected);
        itemModel.mImageSelected.setSelected(isSelected);

        if (!mIsGetContact) {
            // A listener is set on every bind because a recycled row still carries the previous
            // row's listener.
            if (contactInfo.phoneList.size() > 1) {
                // several numbers: let the user pick one from a dialog
                contentView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MenuDialog menuDialog = new MenuDialog(mContext);
                        SelectPhoneAdapter adapter = new SelectPhoneAdapter(mContext, menuDialog, contactInfo,
                                mBridge);
                        menuDialog.setListAdapter(adapter);
                        menuDialog.show();
                    }
                });

                // Returns early so that tapping this row opens the dialog instead of selecting a
                // number directly.
                return contentView;
            }
        }

        // A contact without numbers gets an empty string, which the click then checks and selects.
        String phoneNumber = "";
        if (contactInfo.phoneList.size() > 0) {
            phoneNumber = contactInfo.phoneList.get(0).phoneNumberEx.number;
        }
        contentView.setOnClickListener(new SelectContactClick(contactInfo.contactId, phoneNumber, contactInfo.contactName));
        return contentView;
    }

    private static class ViewItemModel {
        private TextView mTextContactName;
        private ImageView mImageSelected;
        private ViewGroup mLayoutContainer;
        
        public ViewItemModel(View contentView) {
            mTextContactName = (TextView) contentView.findViewById(R.id.text_contact_name);
            mImageSelected = (ImageView) contentView.findViewById(R.id.image_contact_select);
            mLayoutContainer = (ViewGroup) contentView.findViewById(R.id.layout_container);
        }
    }
    
    /**
     * Holds one contact's id, name and chosen number. A tap selects the number when the bridge
     * does not have it; otherwise it removes the number, but only if the bridge allows
     * unselecting.
     */
    private class SelectContactClick implements View.OnClickListener {

        private long mContactId;
        private String mPhoneNumber;
        private String mContactName;
        
        private SelectContactClick(long contactId, String phoneNumber, String contactName) {
            mContactId = contactId;
            mPhoneNumber = phoneNumber;
            mContactName = contactName;
        }
        
        @Override
        public void onClick(View v) {
            SelectContactBridge.SelectedContact selectedContact = new SelectContactBridge.SelectedContact();
            selectedContact.contactName = mContactName;
            selectedContact.contactNumber = mPhoneNumber;
            selectedContact.contactId = mContactId;
            if (!mBridge.isSelected(mPhoneNumber)) {
                mBridge.onSelected(selectedContact);
            }else {
                if (mBridge.canUnselect()) {
                    // selected and canUnselectAll
                    mBridge.onRemoved(mPhoneNumber);
                }
            }
        }
    }
}
