/*
 * Shows the contacts currently selected in a SelectContactBridge, each with its name and a delete
 * button. reload copies the bridge's getSelectedContacts into a new list, so the rows change only
 * on reload and not when the bridge changes its own list. Until a bridge is set the list stays
 * null and the count is zero. The delete button removes the contact's number through the bridge.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.ArrayList;
import java.util.List;

public class SelectedListAdapter extends SyvariaBaseAdapter {

    private List<SelectContactBridge.SelectedContact> mSelectContactInfos;
    private SelectContactBridge mBridge;

    public SelectedListAdapter(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    /**
     * Setting the bridge reloads at once, so its current selections show without a separate call.
     */
    public void setBridge(SelectContactBridge bridge) {
        mBridge = bridge;
        reload();
    }

    /**
     * With no bridge, the previous snapshot (null at first) is kept and observers are still
     * notified.
     */
    public void reload() {
        if (mBridge != null) {
            mSelectContactInfos = new ArrayList<SelectContactBridge.SelectedContact>(
                    mBridge.getSelectedContacts());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSelectContactInfos == null ? 0 : mSelectContactInfos.size();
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
        // Holder pattern: the ViewItemModel is created once per inflated row and kept in the
        // view's tag, so recycled rows skip findViewById.
        ViewItemModel itemModel = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(
                    R.layout.item_selected_contact_list, null);
            itemModel = new ViewItemModel(convertView);
            convertView.setTag(itemModel);
        } else {
            itemModel = (ViewItemModel) convertView.getTag();
        }
        final SelectContactBridge.SelectedContact contact = mSelectContactInfos.get(position);
        itemModel.mTextContactName.setText(contact.contactName);

        // The listener is rebuilt on each bind so a recycled row deletes its current contact's
        // number.
        itemModel.mBtnDelete.setOnClickListener(new SelectContactClick(
                contact.contactNumber));
        return convertView;
    }

    private class SelectContactClick implements View.OnClickListener {
        private String mPhoneNumber;

        private SelectContactClick(String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View v) {
            // Only the bridge is told. This adapter's rows change after its next reload, which
            // SelectedListView.onRemoved triggers.
            mBridge.onRemoved(mPhoneNumber);
        }
    }

    /**
     * Caches the name text and delete button views of one inflated row.
     */
    private static class ViewItemModel {
        private TextView mTextContactName;
        private View mBtnDelete;

        public ViewItemModel(View v) {
            mTextContactName = (TextView) v
                    .findViewById(R.id.text_contact_name);
            mBtnDelete = v.findViewById(R.id.image_contact_delete);
        }
    }

}
