/*
 * Wraps a MenuDialog whose list shows up to three phone numbers of one contact and reports the
 * tapped number through an IItemAction callback. The adapter reads the contact from the outer
 * field when it reloads, so setContactInfo must be called to fill the list; shown before that, the
 * dialog is empty. Each row looks up a locale label asynchronously and shows a divider line only
 * when that label turns out non-empty. Tapping a row runs the callback, if any, and dismisses the
 * dialog.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.family.R;

import java.util.List;

public class ChoosePhoneNumberDialog {

    private Context mContext;

    private IItemAction mItemAction;

    private MenuDialog mDialog;

    private DialogAdapter mAdapter;

    /**
     * Read by DialogAdapter.reload; assigning it any other way does not refresh the list.
     */
    private ContactInfo mContactInfo;

    public ChoosePhoneNumberDialog(Context context) {
        mContext = context;
        mDialog = new MenuDialog(mContext);

        mAdapter = new DialogAdapter(mContext);
        mDialog.setListAdapter(mAdapter);
    }

    public void setContactInfo(ContactInfo contactInfo) {
        mContactInfo = contactInfo;
        mAdapter.reload();
    }

    /**
     * The value is passed through unchanged as the dialog title text.
     */
    public void setTitle(String titleId) {
        mDialog.setTitle(titleId);
    }

    public void show() {
        mDialog.show();
    }

    public void hide() {
        mDialog.dismiss();
    }

    /**
     * Optional; when it is null, tapping a row only dismisses the dialog.
     */
    public void setItemAction(IItemAction itemAction) {
        mItemAction = itemAction;
    }

    public interface IItemAction {
        public void doAction(Context context, String phoneNumber);
    }

    private class DialogAdapter extends SyvariaBaseAdapter {

        /**
         * Holds the contact's own list, not a copy, so later changes to phoneList appear on the
         * next redraw.
         */
        private List<ContactInfo.PhoneItem> mPhoneItems = null;

        public DialogAdapter(Context context) {
            super(context);
        }



        @Override
        public int getCount() {
            // Caps the rows at three: a contact with five numbers shows only its first three.
            return mPhoneItems == null ? 0 : Math.min(mPhoneItems.size(), 3);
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
            if (contentView == null) {
                contentView = mLayoutInflater.inflate(R.layout.item_choose_phone_number, null);
            }

            final TextView textPhoneNumber = (TextView) contentView.findViewById(R.id.text_contact_phone);
            final LocaleTextView textPhoneLocale = (LocaleTextView)contentView.findViewById(R.id.text_contact_locale);
            final View layoutLine = contentView.findViewById(R.id.layout_line);
            // Hidden first so that a recycled row does not keep a divider from an earlier number
            // while the new lookup is pending.
            layoutLine.setVisibility(View.GONE);

            final ContactInfo.PhoneItem item = mPhoneItems.get(position);

            textPhoneNumber.setText(item.phoneNumberEx.number);
            // The callback sets the divider from whatever text the locale view holds when it runs.
            textPhoneLocale.findLocale(item.phoneNumberEx.number, new Runnable() {
                @Override
                public void run() {
                    if(textPhoneLocale.getText().length() > 0) {
                        layoutLine.setVisibility(View.VISIBLE);
                    } else {
                        layoutLine.setVisibility(View.GONE);
                    }
                }
            });

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mItemAction != null) {
                        mItemAction.doAction(mContext, item.phoneNumberEx.number);
                    }
                    // Dismisses whether or not a callback is set.
                    mDialog.dismiss();
                }
            });

            if (position == 0) {
                contentView.setBackgroundResource(R.drawable.common_menu_topbar_bg_selector);
            } else {
                contentView.setBackgroundResource(R.drawable.common_menu_item_bg_selector);
            }

            return contentView;
        }

        @Override
        public void reload() {
            // A null contact or a null phone list both reduce the list to zero rows.
            if(mContactInfo != null && mContactInfo.phoneList != null) {
                mPhoneItems = mContactInfo.phoneList;
            } else {
                mPhoneItems = null;
            }
            notifyDataSetChanged();
        }
    }

}
