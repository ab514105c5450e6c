/*
 * Builds the conversation list off the main thread by grouping every message by its number tag,
 * then binds each group to a row on the main thread. A reload replaces the whole list, and the
 * selection is rebuilt by tag so chosen rows survive it. Edit mode and selection live only in the
 * adapter; the host reads them through isSelectedEmpty, isSelectedAll and getSelectedXmsInfos and
 * hears of tap changes through ISelectListener.
 */
package com.syvaria.mms.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.MmsInfo;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.contact.biz.util.XmsInfoHelper;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.mms.ui.MmsConversationActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per conversation (all messages of one number), newest conversation first: name or
 * number, last message, its time and the unread count. In edit mode a tap selects the row;
 * otherwise it opens the conversation.
 */
public class MmsListAdapter extends SyvariaBaseAdapter {

    public interface ISelectListener {
        void onSelected();
    }

    /**
     * xmsList keeps the number's messages in sorted order; last, contact and smsBody come from the
     * first message met for the number and drive what the row shows.
     */
    private static class Conversation {
        final List<BaseXmsInfo> xmsList = new ArrayList<BaseXmsInfo>();
        BaseXmsInfo last;
        ContactInfo contact;
        String smsBody;
        int unread;
    }

    private final SyvariaListView mSyvariaListView;
    private ISelectListener mSelectListener;
    private List<Conversation> mConversations;
    /**
     * Holds Conversation objects themselves, compared by reference, so any new load must map them
     * over again.
     */
    private final List<Conversation> mSelected = new ArrayList<Conversation>();
    private boolean mIsEditing = false;

    public MmsListAdapter(Context context, SyvariaListView syvariaListView) {
        super(context);
        mSyvariaListView = syvariaListView;
        // The loading view stays until the first reload() answers, so the host must call reload()
        // once.
        mSyvariaListView.showLoading();
    }

    public void setSelectListener(ISelectListener listener) {
        mSelectListener = listener;
    }

    public boolean isSelectedEmpty() {
        return mSelected.isEmpty();
    }

    public boolean isSelectedAll() {
        // An empty list with nothing selected also counts as all selected.
        return mConversations != null && mConversations.size() == mSelected.size();
    }

    /** Rebuilds the selection; the select listener is not told. */
    public void reload(boolean isEditing, boolean selectAll) {
        // Only the selection and edit flag change here; the data is not loaded again.
        mSelected.clear();
        if (selectAll && mConversations != null) {
            mSelected.addAll(mConversations);
        }
        mIsEditing = isEditing;
        notifyDataSetChanged();
    }

    /** Every message of the selected conversations. */
    public List<BaseXmsInfo> getSelectedXmsInfos() {
        List<BaseXmsInfo> ret = new ArrayList<BaseXmsInfo>();
        for (Conversation c : mSelected) {
            ret.addAll(c.xmsList);
        }
        return ret;
    }

    @Override
    public void reload() {
        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // loadConversations is static and touches no adapter fields, so only the
                // main-thread part changes mConversations and mSelected.
                final List<Conversation> result = loadConversations();
                SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mSyvariaListView.hideLoading();
                        dataReady(result);
                    }
                });
            }
        });
    }

    private static List<Conversation> loadConversations() {
        List<BaseXmsInfo> all = XmsBiz.getInstance().getAllXms();
        XmsInfoHelper.sortXmsList(all, true);
        // The linked map keeps first-appearance order, so conversations follow the sort of the
        // messages.
        Map<String, Conversation> byNumber = new LinkedHashMap<String, Conversation>();
        for (BaseXmsInfo xms : all) {
            // A message with no number joins no conversation, so it is neither shown nor returned
            // for a selection.
            if (xms.phoneNumberEx == null) {
                continue;
            }
            Conversation c = byNumber.get(xms.phoneNumberEx.tag);
            if (c == null) {
                c = new Conversation();
                c.last = xms;
                // The contact and SMS body are looked up once per conversation, for its first
                // message; an MMS row gets no body and shows its subject instead.
                c.contact = ContactBiz.getInstance().findOneContactByPhoneNumber(xms.phoneNumberEx);
                if (xms.classType == XmsClassType.SMS) {
                    c.smsBody = XmsBiz.getInstance().getSmsBodyOf(xms.xmsId);
                }
                byNumber.put(xms.phoneNumberEx.tag, c);
            }
            c.xmsList.add(xms);
            if (!xms.read) {
                c.unread++;
            }
        }
        return new ArrayList<Conversation>(byNumber.values());
    }

    /** Selected rows that are still there stay selected. */
    private void dataReady(List<Conversation> result) {
        List<Conversation> selected = new ArrayList<Conversation>();
        for (Conversation c : result) {
            for (Conversation old : mSelected) {
                // Matching by tag carries a selection across to the freshly built objects: with
                // tags A and B selected and B gone after a delete, only the new A stays selected.
                if (old.last.phoneNumberEx.tag.equals(c.last.phoneNumberEx.tag)) {
                    selected.add(c);
                    break;
                }
            }
        }
        mSelected.clear();
        mSelected.addAll(selected);
        mConversations = result;
        notifyDataSetChanged();
        onDataReady();
    }

    @Override
    public int getCount() {
        return mConversations == null ? 0 : mConversations.size();
    }

    @Override
    public Object getItem(int position) {
        return mConversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view below is set on each bind, so a recycled row keeps nothing of its old
        // conversation.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_mms_list, parent, false);
        }
        final Conversation c = mConversations.get(position);
        final String number = c.last.phoneNumberEx.number;
        ((TextView) convertView.findViewById(R.id.text_contact_name)).setText(
                c.contact != null && c.contact.contactName != null ? c.contact.contactName : number);
        String content;
        if (c.last.classType == XmsClassType.SMS) {
            content = c.smsBody;
        } else {
            // Any row whose last message is not SMS is taken as an MmsInfo.
            String subject = ((MmsInfo) c.last).subject;
            content = mContext.getString(R.string.sms_last_mms_text) + (subject != null ? subject : "");
        }
        ((TextView) convertView.findViewById(R.id.text_sms_content)).setText(content);
        ((TextView) convertView.findViewById(R.id.text_sms_time)).setText(
                TimeUtil.getListFormatTime(mContext, c.last.date));
        convertView.findViewById(R.id.layout_unread).setVisibility(c.unread > 0 ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.text_unread_count)).setText(String.valueOf(c.unread));
        final ImageView selectIco = (ImageView) convertView.findViewById(R.id.image_select);
        selectIco.setVisibility(mIsEditing ? View.VISIBLE : View.GONE);
        selectIco.setImageResource(mSelected.contains(c) ? R.drawable.mms_list_selected_ico
                : R.drawable.mms_list_noselected_ico);
        // A new listener per bind captures this row's conversation and icon, so a recycled view
        // never acts for its old row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsEditing) {
                    // Without a contact, -1 is passed as the id, alongside the number.
                    MmsConversationActivity.startMmsConversationAct(mContext,
                            c.contact != null ? c.contact.contactId : -1, number);
                    return;
                }
                // remove returns false when the row was not selected, so one tap toggles it.
                if (!mSelected.remove(c)) {
                    mSelected.add(c);
                }
                // Only this row's icon is redrawn; the host hears of it through the listener,
                // which reload() never calls.
                selectIco.setImageResource(mSelected.contains(c) ? R.drawable.mms_list_selected_ico
                        : R.drawable.mms_list_noselected_ico);
                if (mSelectListener != null) {
                    mSelectListener.onSelected();
                }
            }
        });
        return convertView;
    }
}
