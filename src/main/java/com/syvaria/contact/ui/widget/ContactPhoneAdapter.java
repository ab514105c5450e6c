/*
 * Supplies the phone rows shown for one contact or number, rebuilt synchronously from ContactBiz
 * on each reload. load() stores the contact id, the number, an optional mutual number and a yellow
 * page entry, then reload() chooses the rows. getView shows each number, or a stranger label where
 * the rules below say so, and starts a locale lookup that shows a separator line only when locale
 * text arrives.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.contact.SpecialNumberUtils;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.family.R;
import com.syvaria.home.foundation.SyvariaYellowPageManager;

import java.util.ArrayList;
import java.util.List;

public class ContactPhoneAdapter extends SyvariaBaseAdapter {

    /**
     * Rows for the list; cleared and refilled on every reload.
     */
    private List<ContactInfo.PhoneItem> mPhoneItemList = new ArrayList<ContactInfo.PhoneItem>();
    private long mContactId;
    private PhoneNumberEx mPhoneNumberEx;
    private ContactInfo mContactInfo;
    private PhoneNumberEx mMutualNumberEx;
    private SyvariaYellowPageManager.YellowPage mYellowPage;

    public ContactPhoneAdapter(Context context) {
        super(context);
    }

    /**
     * @param mutualNumberEx  null if number is relative to contactId.
     */
    public void load(long contactId, PhoneNumberEx phoneNumberEx, PhoneNumberEx mutualNumberEx, SyvariaYellowPageManager.YellowPage yellowPage) {
        mContactId = contactId;
        mPhoneNumberEx = phoneNumberEx;
        mMutualNumberEx = mutualNumberEx;
        mYellowPage = yellowPage;
        reload();
    }

    @Override
    public void reload() {
        mPhoneItemList.clear();
        mContactInfo = ContactBiz.getInstance().findContactByContactId(mContactId);
        // Three cases: with no stored contact, one row for the passed number; with a contact and
        // no mutual number, its first numbers, at most three, so 5 stored numbers give 3 rows;
        // otherwise one row holding the mutual number alone.
        if (mContactInfo == null) {
            mPhoneItemList.add(ContactInfo.PhoneItem.valueOf(mPhoneNumberEx));
        } else if (mMutualNumberEx == null) {
            int i, c;
            for (i = 0, c = Math.min(mContactInfo.phoneList.size(), 3); i < c; i++) {
                ContactInfo.PhoneItem phoneItem = mContactInfo.phoneList.get(i);
                mPhoneItemList.add(phoneItem);
            }
        } else {
            ContactInfo.PhoneItem phoneItem = new ContactInfo.PhoneItem();
            phoneItem.phoneNumberEx = mMutualNumberEx;
            mPhoneItemList.add(phoneItem);
        }
    }

    @Override
    public int getCount() {
        return mPhoneItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewItemModel viewItemModel;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_contact_phone, null);
            viewItemModel = new ViewItemModel(convertView);
            convertView.setTag(viewItemModel);
        } else {
            viewItemModel = (ViewItemModel) convertView.getTag();
        }

        final ContactInfo.PhoneItem phoneItem = mPhoneItemList.get(position);
        final ViewItemModel model = viewItemModel;
        // For an unknown contact the number is shown as a stranger's, unless the OEM type is
        // SYVARIA and the number has a special name. A yellow page with a name overrides this and
        // shows the bare number.
        if (null == mContactInfo
                && (OemManager.getInstance().getOemType() != OemType.SYVARIA
                || TextUtils.isEmpty(SpecialNumberUtils.getSpecialName(mContext, mPhoneNumberEx.number)))) {
            // A named yellow page returns early without a locale lookup; mYellowPageRow is set on
            // the holder so a lookup still pending from this row's earlier bind clears its text
            // instead of showing the line.
            if (mYellowPage != null && !TextUtils.isEmpty(mYellowPage.name)) {
                viewItemModel.mTextContactPhone.setText(phoneItem.phoneNumberEx.number);
                viewItemModel.mYellowPageRow = true;
                viewItemModel.mLayoutLine.setVisibility(View.GONE);
                viewItemModel.mTextPhoneLocale.setText("");
                return convertView;
            }
            viewItemModel.mTextContactPhone.setText(R.string.strange_phone_number);
        } else {
            viewItemModel.mTextContactPhone.setText(phoneItem.phoneNumberEx.number);
        }

        // The line starts hidden, so a recycled row never shows a separator left over from its
        // earlier number.
        viewItemModel.mLayoutLine.setVisibility(View.GONE);
        viewItemModel.mYellowPageRow = false;
        viewItemModel.mTextPhoneLocale.findLocale(phoneItem.phoneNumberEx.number, new Runnable() {
            @Override
            public void run() {
                // Reads the holder's state when findLocale runs the callback, not at bind time,
                // because the row may have been rebound meanwhile.
                if (model.mYellowPageRow) {
                    model.mTextPhoneLocale.setText("");
                    model.mLayoutLine.setVisibility(View.GONE);
                } else if (model.mTextPhoneLocale.getText().length() > 0) {
                    model.mLayoutLine.setVisibility(View.VISIBLE);
                } else {
                    model.mLayoutLine.setVisibility(View.GONE);
                }
            }
        });

        return convertView;
    }

    private static class ViewItemModel {

        public ViewItemModel(View view) {
            mTextContactPhone = (TextView) view.findViewById(R.id.text_contact_phone);
            mTextPhoneLocale = (LocaleTextView) view.findViewById(R.id.text_contact_locale);
            mLayoutLine = view.findViewById(R.id.layout_line);
        }

        private TextView mTextContactPhone;
        private LocaleTextView mTextPhoneLocale;
        private View mLayoutLine;
        /**
         * True while the row shows a yellow page number; the locale callback checks it.
         */
        private boolean mYellowPageRow;
    }
}
