/*
 * Backs a contact list with ContactInfo rows loaded asynchronously from ContactModel and wrapped
 * so the selection can match them by contact id. reload() fetches the contacts, hides the list
 * view's loading indicator and passes the result to dataReady, which also records which contacts
 * are in the launcher. Each bound row shows a launcher marker in home mode or a selection box in
 * edit mode. Outside edit mode a click opens the contact page, or in home mode offers to add the
 * contact to the launcher. A successful insert opens the launcher activity.
 */
package com.syvaria.contact.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.contact.ui.ContactActivity;
import com.syvaria.family.R;
import com.syvaria.home.launcher.Launcher;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends SyvariaBaseAdapter {

    private static final String EXTRA_MOVE_FLAG = "extra_move_flag";

    private ISelectedListener mSelectedListener;

    private List<WrapContact> mContactInfos;
    /**
     * Contact ids found in the launcher when dataReady last ran; row markers read this snapshot,
     * not the live launcher state.
     */
    private List<Long> mInLauncherContacts;
    private boolean mIsEditing = false;
    private SyvariaListView mSyvariaListView;
    /**
     * Wrappers chosen in edit mode. Membership uses WrapContact.equals, so a wrapper from a later
     * load with the same id still counts as selected; dataReady leaves this list untouched.
     */
    private List<WrapContact> mSelectedGroups = new ArrayList<WrapContact>();
    private boolean mIsFromHome;
    private boolean mIsDialPhone;
    public ContactListAdapter(Context context, SyvariaListView syvariaListView, boolean isDialPhone, boolean isFromHome) {
        super(context);
        mSyvariaListView = syvariaListView;
        mIsDialPhone = isDialPhone;
        mIsFromHome = isFromHome;
        init();
    }

    /**
     * The loading view is shown at construction and stays until a reload() callback hides it, so
     * the owner has to call reload() for it to go away.
     */
    private void init(){
        mSyvariaListView.showLoading();
    }

    public void setSelectedListener(ISelectedListener selectedListener){
        mSelectedListener = selectedListener;
    }

    public boolean isSelectedEmpty(){
        // Before any load this reports empty even if the selection list holds entries.
        return mContactInfos==null || mSelectedGroups.size() == 0;
    }

    public boolean isSelectedAll(){
        // Compares sizes only; with an empty loaded list and no selection, 0 == 0 gives true.
        return mContactInfos!=null && mContactInfos.size() == mSelectedGroups.size();
    }

    /**
     * Rebuilds the selection from scratch. With selectall every loaded contact is selected, and
     * nothing is selected before dataReady has set the list.
     */
    public void reload(boolean isEditing, boolean selectall){
        // Cleared first so that turning select-all off leaves nothing selected; e.g. 12 loaded
        // contacts with selectall give a selection of 12 and isSelectedAll() true.
        mSelectedGroups.clear();
        if(selectall && mContactInfos!=null){
            mSelectedGroups.addAll(mContactInfos);
        }
        mIsEditing = isEditing;
        // The redraw makes each row show or hide its selection box for the new mode.
        notifyDataSetChanged();
    }

    public List<ContactInfo> getSelectedContacts(){
        List<ContactInfo> selected = new ArrayList<ContactInfo>();

        for(WrapContact wc: mSelectedGroups){
            selected.add(wc.contactInfo);
        }

        return selected;
    }

    @Override
    public void reload() {
        // Both outcomes hide the loading view; a failure keeps whatever rows were loaded before.
        ContactModel.getInstance().asyncGetAllContactInfo(new AsyncModelCallback<List<ContactInfo>>() {
            @Override
            public void onFailed(int cause) {
                mSyvariaListView.hideLoading();
            }

            @Override
            public void onCompleted(List<ContactInfo> contactGroups) {
                mSyvariaListView.hideLoading();
                dataReady(contactGroups);
            }
        });
    }

    /**
     * Null entries are skipped, so 5 results with one null give 4 rows; a null result gives an
     * empty list rather than null, so getCount() returns 0.
     */
    private void dataReady(List<ContactInfo> result){
        List<WrapContact> contacts = new ArrayList<WrapContact>();
        if(result!=null){
            for(ContactInfo c: result){
                if(c!=null){
                    contacts.add(new WrapContact(c));
                }
            }
        }
        mContactInfos = contacts;
        // Launcher membership is read once here and reused by every getView call until the next
        // load.
        mInLauncherContacts = LauncherUtil.getAllContactInLauncher(mContext);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContactInfos == null? 0:mContactInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return position ;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewItemModel viewItemModel;
        // The holder is built once per inflated row and reused through the tag; every field is set
        // below on each bind so a recycled row shows nothing from its previous contact.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_contact_list, null);
            viewItemModel = new ViewItemModel(convertView);
            convertView.setTag(viewItemModel);
        } else {
            viewItemModel = (ViewItemModel) convertView.getTag();
        }

        final WrapContact wrapcontact = mContactInfos.get(position);
        final String displayName = ContactInfoHelper.getDisplayName(mContext, wrapcontact.contactInfo, null);
        viewItemModel.mTextContactName.setText(displayName);
        viewItemModel.mImageContactFace.setVisibility(View.GONE);

        viewItemModel.mLayoutHomeOper.setVisibility(mIsFromHome?View.VISIBLE:View.GONE);

        // In home mode a tick and a selected name mark a contact already in the launcher;
        // otherwise the insert selector image is shown.
        if(mIsFromHome) {
            boolean existInLauncher = isInLauncher(wrapcontact.contactInfo);
            if (existInLauncher) {
                viewItemModel.mImageOpIco.setImageResource(R.drawable.ico_tick);
                viewItemModel.mTextContactName.setSelected(true);
            } else {
                viewItemModel.mImageOpIco.setImageResource(R.drawable.box_app_insert_btn_selector);
                viewItemModel.mTextContactName.setSelected(false);
            }
        }
        if(mIsEditing){
            boolean isSelected = mSelectedGroups.contains(wrapcontact);
            viewItemModel.mImageSelectIco.setSelected(isSelected);
            viewItemModel.mImageSelectIco.setVisibility(View.VISIBLE);
        } else {
            viewItemModel.mImageSelectIco.setVisibility(View.GONE);
        }

        final View selectIcon = viewItemModel.mImageSelectIco;

        // The listener is replaced on every bind so it captures this position's wrapper, not the
        // one a recycled row held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mIsEditing==false) {
                    if(mIsFromHome) {
                        opearteContactInLauncher(wrapcontact.contactInfo);
                    } else {
                        // The contact page gets the first stored number, or an empty string when
                        // the contact has none.
                        String number = "";
                        if(wrapcontact.contactInfo.phoneList!=null && wrapcontact.contactInfo.phoneList.size()>0){
                            number = wrapcontact.contactInfo.phoneList.get(0).phoneNumberEx.number;
                        }
                        ContactActivity.startContactActivity(mContext, wrapcontact.contactInfo.contactId, number, mIsFromHome, null);
                    }
                } else {
                    // Toggles membership and updates only this row's icon instead of redrawing the
                    // list, then tells the listener, if one is set, that the selection changed.
                    boolean isSelected = false;
                    if(mSelectedGroups.contains(wrapcontact)){
                        isSelected = false;
                        mSelectedGroups.remove(wrapcontact);
                    } else {
                        isSelected =true;
                        mSelectedGroups.add(wrapcontact);
                    }
                    selectIcon.setSelected(isSelected);
                    if(mSelectedListener!=null){
                        mSelectedListener.onSelected();
                    }
                }
            }
        });

        return convertView;
    }

    private boolean isInLauncher(ContactInfo contact){
        // Uses the dataReady snapshot; the id is boxed to Long for the lookup, and a null contact
        // or an empty snapshot gives false.
        if(contact!=null && mInLauncherContacts!=null && !mInLauncherContacts.isEmpty()){
            return mInLauncherContacts.contains(contact.contactId);
        }
        return false;
    }

    private void opearteContactInLauncher(final ContactInfo contactInfo) {
        if (contactInfo != null) {
            // Queries the launcher live rather than the snapshot. Only a contact not yet in the
            // launcher gets a confirmation dialog; clicking one already there does nothing.
            boolean isInLauncher = LauncherUtil.isContactInLauncher(mContext, contactInfo.contactId);

            if (!isInLauncher) {
                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
                builder.setContent(isInLauncher ? mContext.getString(R.string.remove_contact_from_launcher_hint, contactInfo.contactName) : mContext.getString(R.string.insert_contact_to_launcher_hint, contactInfo.contactName));
                // OK acts through insertOrDeleteContactInLauncher; Cancel just closes the dialog.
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
            // State is queried again on confirmation, so the branch follows the launcher as it is
            // now, not as it was when the dialog opened.
            boolean isInLauncher = LauncherUtil.isContactInLauncher(mContext, contactInfo.contactId);
            int result;
            // Each LauncherUtil result code gets its own toast; codes not listed fall through to
            // the failure message.
            if (!isInLauncher) {
                result = LauncherUtil.insertContactToLauncher(mContext, contactInfo);
                if (result == LauncherUtil.RESULT_SUCCEED) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_succeed));
                } else if (result == LauncherUtil.RESULT_LAUNCHER_FULL) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_launcher_full));
                } else if(result == LauncherUtil.RESULT_LOCK_LAUNCHER){
                    ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_toast_hint));
                } else {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_failed));
                }
            } else {
                result = LauncherUtil.removeContactFromLauncher(mContext, contactInfo.contactId);
                if (result == LauncherUtil.RESULT_SUCCEED) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_remove_from_screen_succeed));
                } else if(result == LauncherUtil.RESULT_LOCK_LAUNCHER){
                    ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_toast_hint));
                } else {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_remove_from_screen_failed));
                }
            }

            // Only success leaves this screen: the launcher activity in this package is started by
            // component name.
            if (result == LauncherUtil.RESULT_SUCCEED) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(mContext.getPackageName(), Launcher.class.getName()));
                // Android requires FLAG_ACTIVITY_NEW_TASK when mContext is not an Activity, so the
                // start works from any context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_MOVE_FLAG, 0);
                mContext.startActivity(intent);//进入主界面
                // Only an Activity context is finished; other contexts are left as they are.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        }
    }

    /**
     * Wraps ContactInfo so list lookups compare by contact id instead of object identity.
     */
    private static class WrapContact {
        public ContactInfo contactInfo;

        private WrapContact(ContactInfo contactInfo){
            this.contactInfo = contactInfo;
        }

        @Override
        public int hashCode(){
            // The long id is cast to int, so its low 32 bits form the hash; id 5 gives 5.
            return (int)(contactInfo.contactId);
        }

        @Override
        public boolean equals(Object object){
            // Two wrappers are equal when their hashes match; contactInfo has to be non-null or
            // hashCode throws.
            return this == object || (object instanceof  WrapContact && hashCode()==object.hashCode());}
    }

    /**
     * Row holder stored in the view's tag so findViewById runs once per inflated row.
     */
    private static class ViewItemModel {

        public ViewItemModel(View view) {
            mTextContactName = (TextView) view.findViewById(R.id.text_contact_name);
            mImageContactFace = (ImageView) view.findViewById(R.id.image_contact_face);
            mLayoutHomeOper = view.findViewById(R.id.layout_image_remove);
            mImageOpIco = (ImageView) view.findViewById(R.id.image_remove);
            mImageSelectIco = view.findViewById(R.id.image_select);
            mLayoutImageView = view.findViewById(R.id.layout_image_head);
            mImageHead = (ImageView) view.findViewById(R.id.image_head);
            mViewCover = (View) view.findViewById(R.id.view_cover);
        }

        private TextView mTextContactName;
        private ImageView mImageContactFace;
        private View mLayoutHomeOper;
        private ImageView mImageOpIco;
        private View mImageSelectIco;
        private View mLayoutImageView;
        private ImageView mImageHead;
        private View mViewCover;
    }

    //-----------bitmap cache start------------------
    private final int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * Capacity is one eighth of the heap ceiling from Runtime.maxMemory(), e.g. 268435456 / 8 =
     * 33554432.
     */
    private final int cacheSize = maxMemory / 8;
    private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Each entry is charged its row bytes times height, divided by 1024 with integer
            // division; a 100x100 bitmap with 400 row bytes costs 400 * 100 / 1024 = 39.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
    };

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Inserts only when the key is absent, so an existing bitmap is kept; the lookup also
        // marks that entry as most recently used.
        if (getBitmapFromMemoryCache(key) == null) {
            mLruCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemoryCache(String key) {
        return mLruCache.get(key);
    }
    //-----------bitmap cache end------------------

    public interface ISelectedListener{
        /**
         * Called after each edit-mode click that adds a row to the selection or removes one.
         */
        public void onSelected();
    }
}
