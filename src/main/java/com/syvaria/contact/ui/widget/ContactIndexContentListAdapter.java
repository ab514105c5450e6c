/*
 * Shows the contacts whose name maps to one index key, for an index-grouped contact list. reload
 * asks ContactModel for all contacts asynchronously. dataReady then keeps only the contacts whose
 * derived letter equals the uppercased key, and also takes a snapshot of which contact ids are on
 * the launcher. A tapped row opens the contact screen with the contact's first number. When the
 * list was opened from home, each row instead shows a tick or an insert button, and tapping lets
 * the user add the contact to the launcher after a confirmation. A successful launcher change
 * starts the launcher activity, and if the context is an activity, that activity is finished.
 */
package com.syvaria.contact.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.StringUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.ui.ContactActivity;
import com.syvaria.family.R;
import com.syvaria.family.jni.JniT9MatchingSource;
import com.syvaria.home.launcher.Launcher;

import java.util.ArrayList;
import java.util.List;

public class ContactIndexContentListAdapter extends SyvariaBaseAdapter {

    /**
     * Shows its loading state from construction until the first reload completes or fails.
     */
    private SyvariaListView mSyvariaListView;

    private List<ContactInfo> mContactInfos;

    private String mIndexKey;

    private boolean mIsDialPhone;

    private boolean mIsFromHome;

    /**
     * Snapshot of launcher contact ids, refreshed only in dataReady and used for the row ticks.
     */
    private List<Long> mInLauncherContacts;

    private static final String EXTRA_MOVE_FLAG = "extra_move_flag";

    /**
     * indexKey must not be null, since it is uppercased here, so "a" matches contacts keyed "A".
     * The constructor only shows the loading state; rows appear after reload is called.
     */
    public ContactIndexContentListAdapter(Context context, SyvariaListView syvariaListView, String indexKey, boolean isDialPhone, boolean isFromHome) {
        super(context);
        mSyvariaListView = syvariaListView;
        mIndexKey = indexKey.toUpperCase();
        mIsDialPhone = isDialPhone;
        mIsFromHome = isFromHome;

        init();
    }

    private void init() {
        mSyvariaListView.showLoading();
    }

    @Override
    public void reload() {
        ContactModel.getInstance().asyncGetAllContactInfo(new AsyncModelCallback<List<ContactInfo>>() {
            @Override
            public void onFailed(int cause) {
                mSyvariaListView.hideLoading();
            }

            @Override
            public void onCompleted(List<ContactInfo> result) {
                mSyvariaListView.hideLoading();
                dataReady(result);
            }
        });
    }

    private void dataReady(List<ContactInfo> result) {
        // A null result keeps the previous list, but the launcher snapshot is still refreshed and
        // the view notified.
        if (result != null) {
            List<ContactInfo> contactList = new ArrayList<ContactInfo>();
            for (ContactInfo contactInfo : result) {
                // Each name is turned into a sort key by the JNI function and then reduced by
                // StringUtil.getLetter; only exact matches with the uppercased key are kept.
                String py = JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(contactInfo.contactName);
                String key = StringUtil.getLetter(py);
                if (key.equals(mIndexKey)) {
                    contactList.add(contactInfo);
                }
            }
            mContactInfos = contactList;
        } 

        mInLauncherContacts = LauncherUtil.getAllContactInLauncher(mContext);

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return mContactInfos == null ? 0 : mContactInfos.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewItemModel itemModel = null;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_contact_list, null);
            itemModel = new ViewItemModel(convertView);
            convertView.setTag(itemModel);
        } else {
            itemModel = (ViewItemModel) convertView.getTag();
        }

        final ContactInfo contactInfo = mContactInfos.get(position);

        itemModel.mTextContactName.setText(contactInfo.contactName);
        // The face image is hidden for every row in this list.
        itemModel.mImageContactFace.setVisibility(View.GONE);
        itemModel.mLayoutHomeOper.setVisibility(mIsFromHome ? View.VISIBLE : View.GONE);

        if (mIsFromHome) {
            // Uses the cached snapshot rather than asking LauncherUtil for each row.
            boolean existInLauncher = isInLauncher(contactInfo);
            if (existInLauncher) {
                itemModel.mImageOpIco.setImageResource(R.drawable.ico_tick);
                itemModel.mTextContactName.setSelected(true);
            } else {
                itemModel.mImageOpIco.setImageResource(R.drawable.box_app_insert_btn_selector);
                itemModel.mTextContactName.setSelected(false);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsFromHome) {
                    operateContactInLauncher(contactInfo);
                } else {
                    // A contact with no numbers opens with an empty number string.
                    String s = "";
                    if(contactInfo.phoneList != null && contactInfo.phoneList.size() > 0) {
                        s = contactInfo.phoneList.get(0).phoneNumberEx.number;
                    }
                    // This branch runs only when mIsFromHome is false, so false is what gets
                    // passed.
                    ContactActivity.startContactActivity(mContext, contactInfo.contactId,
                            s, mIsFromHome, null);
                }
            }
        });

        return convertView;
    }
    
    private boolean isInLauncher(ContactInfo contact) {
        if (contact == null || mInLauncherContacts == null || mInLauncherContacts.isEmpty()) {
            return false;
        }
        return mInLauncherContacts.contains(contact.contactId);
    }

    private void operateContactInLauncher(final ContactInfo contactInfo) {

        if (contactInfo != null) {

            // Unlike getView, this asks LauncherUtil directly, so it uses the current launcher
            // state. Only contacts not yet on the launcher get the dialog; tapping a ticked
            // contact does nothing.
            boolean isInLauncher = LauncherUtil.isContactInLauncher(mContext, contactInfo.contactId);
            if (!isInLauncher) {
                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);

                // isInLauncher is always false inside this block, so the insert hint is the one
                // shown.
                builder.setContent((isInLauncher ?
                                mContext.getString(R.string.remove_contact_from_launcher_hint, contactInfo.contactName) :
                                mContext.getString(R.string.insert_contact_to_launcher_hint, contactInfo.contactName)));
                builder.setButtonOK(mContext.getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        insertOrDeleteContactInLauncher(contactInfo);
                    }
                });
                builder.setButtonCancel(mContext.getString(R.string.text_cancel), null);
                builder.create().show();
            }
        }
    }

    private void insertOrDeleteContactInLauncher(ContactInfo contactInfo) {
        if (contactInfo != null) {
            int result = 0;
            // Checks the launcher state again when the user confirms, then inserts or removes
            // accordingly, with a toast for each outcome.
            if (!LauncherUtil.isContactInLauncher(mContext, contactInfo.contactId)) {
                result = LauncherUtil.insertContactToLauncher(mContext, contactInfo);
                if (result == LauncherUtil.RESULT_SUCCEED) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_succeed));
                } else if (result == LauncherUtil.RESULT_LAUNCHER_FULL) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_launcher_full));
                } else if (result == LauncherUtil.RESULT_LOCK_LAUNCHER){
                    ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_toast_hint));
                } else {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_failed));
                }
            } else {
                // The remove path has no launcher-full case; any result other than success or lock
                // gives the failure toast.
                result = LauncherUtil.removeContactFromLauncher(mContext, contactInfo.contactId);
                if (result == LauncherUtil.RESULT_SUCCEED) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_remove_from_screen_succeed));
                } else if (result == LauncherUtil.RESULT_LOCK_LAUNCHER){
                    ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_toast_hint));
                } else {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_remove_from_screen_failed));
                }
            }

            // Only a success restarts the launcher; after any failure the user stays on this
            // screen once the toast is shown.
            if (result == LauncherUtil.RESULT_SUCCEED) {

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(mContext.getPackageName(), Launcher.class.getName()));
                // NEW_TASK is needed because mContext may not be an Activity; when it is one, that
                // activity is finished after the launcher starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_MOVE_FLAG, 0);
                mContext.startActivity(intent);
                if (mContext instanceof Activity) {
                    Activity activity = (Activity)mContext;
                    activity.finish();
                }
            }

        }

    }

    /**
     * Holds a row's views as the row tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewItemModel {

        private TextView mTextContactName;
        private ImageView mImageContactFace;
        private View mLayoutHomeOper;
        private ImageView mImageOpIco;

        public ViewItemModel(View view) {
            mTextContactName = (TextView) view.findViewById(R.id.text_contact_name);
            mImageContactFace = (ImageView) view.findViewById(R.id.image_contact_face);
            mLayoutHomeOper = view.findViewById(R.id.layout_image_remove);
            mImageOpIco = (ImageView) view.findViewById(R.id.image_remove);
        }
    }

}
