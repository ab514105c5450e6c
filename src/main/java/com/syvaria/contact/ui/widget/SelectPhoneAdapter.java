/*
 * Lists the phone numbers of one contact, one row each, and lets the user pick one by tapping it.
 * Each row shows the number, a locale text found by LocaleTextView, and a select marker that
 * mirrors the shared SelectContactBridge. A tap adds or removes that number in the bridge, then
 * dismisses the owning dialog if one was given. The row count and every row both come from
 * mContactInfo.phoneList, so the two always agree.
 */
package com.syvaria.contact.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

public class SelectPhoneAdapter extends SyvariaBaseAdapter {

    private ContactInfo mContactInfo;
    private Dialog mDialog;
    private SelectContactBridge mBridge;

    public SelectPhoneAdapter(Context context, final Dialog dialog,
            ContactInfo contactInfo, SelectContactBridge bridge) {
        super(context);
        mContactInfo = contactInfo;
        mBridge = bridge;
        mDialog = dialog;
    }

    @Override
    public int getCount() {
        // A null contact or null phone list gives zero rows, so getView is never asked for one; a
        // contact with three numbers gives 3.
        return (mContactInfo == null || mContactInfo.phoneList == null) ? 0
                : mContactInfo.phoneList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // A recycled row is reused as it is. A new row is inflated without a parent, so its root
        // layout params are not applied.
        if (contentView == null) {
            contentView = mLayoutInflater
                    .inflate(R.layout.item_select_phone, null);
        }

        final TextView textPhoneNumber = (TextView) contentView
                .findViewById(R.id.text_contact_phone);
        final LocaleTextView textPhoneLocale = (LocaleTextView) contentView
                .findViewById(R.id.text_contact_locale);
        final View layoutLine = (View) contentView
                .findViewById(R.id.layout_line);
        final ContactInfo.PhoneItem item = mContactInfo.phoneList.get(position);
        textPhoneNumber.setText(item.phoneNumberEx.number);
        // The callback reads the locale view's text when LocaleTextView runs it. The divider
        // layout_line is shown only for a non-empty locale and is hidden otherwise, including on
        // recycled rows.
        textPhoneLocale.findLocale(item.phoneNumberEx.number,
                new Runnable() {
                    @Override
                    public void run() {
                    	String locale = textPhoneLocale.getText().toString();
                    	if(locale.length()>0){
                    		layoutLine.setVisibility(View.VISIBLE);
                    	}else{
                    		layoutLine.setVisibility(View.GONE);
                    	}
                    }
                });

        // Selection is asked of the bridge on every bind, so a reload or notifyDataSetChanged
        // shows choices made elsewhere.
        boolean isSelected = mBridge
                .isSelected(item.phoneNumberEx.number);

        View imageView = (View) contentView
                .findViewById(R.id.image_contact_select);

        imageView.setSelected(isSelected);
        imageView.setSelected(isSelected);
        // A fresh listener is set on each bind, so a recycled row always carries the number and
        // name of the row it now shows.
        contentView.setOnClickListener(new SelectContactClick(
                item.phoneNumberEx.number, mContactInfo.contactName));
        
        // The first row gets the top-bar background and the others the item background. Both
        // branches set it, because a recycled view may carry either one.
        if (position == 0) {
            contentView.setBackgroundResource(R.drawable.common_menu_topbar_bg_selector);
        } else{
        	contentView.setBackgroundResource(R.drawable.common_menu_item_bg_selector);
        }
        return contentView;
    }

    /**
     * Number and name are captured when the row is bound. The contact id is read from mContactInfo
     * only when the row is clicked.
     */
    private class SelectContactClick implements View.OnClickListener {
        private String mPhoneNumber;
        private String mContactName;

        private SelectContactClick(String phoneNumber, String contactName) {
            mPhoneNumber = phoneNumber;
            mContactName = contactName;
        }

        @Override
        public void onClick(View v) {
            SelectContactBridge.SelectedContact contact = new SelectContactBridge.SelectedContact();
            contact.contactId = mContactInfo.contactId;
            contact.contactName = mContactName;
            contact.contactNumber = mPhoneNumber;
            // Toggles the number. If it is unselected, the full contact goes to onSelected; if it
            // is already selected, only the number goes to onRemoved.
            if (mBridge.isSelected(mPhoneNumber) == false) {
                mBridge.onSelected(contact);
            } else {
                mBridge.onRemoved(mPhoneNumber);
            }
            // The dialog is optional. With null, the list stays open after the tap.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }

    /**
     * No data is reloaded here. Rows are only re-bound, which re-reads each selection marker from
     * the bridge.
     */
    @Override
    public void reload() {
        notifyDataSetChanged();
    }

}
