/*
 * Backs a contact screen that shows either an A–Z letter index or a flat list of search hits,
 * depending on whether search text is set. reload fetches all contacts asynchronously, and
 * dataReady stores them, snapshots which contact ids sit on the launcher, builds a pinyin helper
 * per contact, then builds either the letter buckets or the hit list. match switches between the
 * two modes and narrows hits as the text grows. getCount and getView branch on the same mode test,
 * so the matching structures must be rebuilt before each notifyDataSetChanged. Tapping a letter
 * row opens that letter's content screen; tapping a hit either offers to put the contact on the
 * launcher or opens the contact screen.
 */
package com.syvaria.contact.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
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
import com.syvaria.common.widget.SyvariaGridLayout;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.ui.ContactActivity;
import com.syvaria.contact.ui.ContactIndexContentListActivity;
import com.syvaria.family.R;
import com.syvaria.family.jni.JniT9MatchingSource;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.launcher.Launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactIndexListAdapter extends SyvariaBaseAdapter {
    /**
     * Full list from the last successful load; stays null until reload's callback delivers data.
     */
    private List<ContactInfo> mContactList;
    /**
     * Current search hits, ordered name hits, then number hits, then pinyin hits; reused as the
     * source when new text extends the previous text.
     */
    private List<ContactInfo> mMatchedContactList;
    /**
     * Letter key to bucket of contacts filed under that letter; rebuilt on every index build.
     */
    private HashMap<String, ContactFristPy> mContactMap = new HashMap<String, ContactFristPy>();
    /**
     * Pinyin helper per contact object, rebuilt on each load so pinyin matching can look it up.
     */
    private HashMap<ContactInfo, ContactPy> mContactPyMap = new HashMap<ContactInfo, ContactPy>();
    /**
     * Row order in index mode: starts as "#" then A–Z and is pruned to the keys that have a
     * bucket.
     */
    private List<String> mContactPyKeys = new ArrayList<String>();
    /**
     * Contact ids on the launcher as read at load time; only used to choose the tick or add icon.
     */
    private List<Long> mInLauncherContacts;
    private boolean mIsDialPhone;
    private boolean mIsFromHome;
    /**
     * Null or empty means index mode, any other text means match mode.
     */
    private String mMatchText;

    private SyvariaListView mSyvariaListView;

    /**
     * The adapter starts in the loading state; only reload's callbacks hide the spinner.
     */
    public ContactIndexListAdapter(Context context, SyvariaListView syvariaListView, boolean isDialPhone,
                                   boolean isFromHome) {
        super(context);
        mSyvariaListView = syvariaListView;
        mIsDialPhone = isDialPhone;
        mIsFromHome = isFromHome;
        init();
    }

    private void init() {
        mSyvariaListView.showLoading();
    }

    /**
     * Incremental narrowing works because every test in initMatchContact is monotonic: a contact
     * matching "zh" by name, number or pinyin also matched "z" by the same test. So typing "z"
     * then "zh" filters the previous hits, while "zh" then "a" restarts from the full list. Empty
     * text leaves match mode and rebuilds the letter index.
     */
    public void match(String matchText) {
        if (TextUtils.isEmpty(matchText)) {
            // 取消匹配
            mMatchText = null;
            initContactIndex(mContactList);
        } else {
            List<ContactInfo> beMatchedList;
            if (mMatchText == null || !matchText.startsWith(mMatchText)) {
                // 匹配联系人数据
                beMatchedList = mContactList;
            } else {
                // 匹配缓存的上一次匹配结果
                beMatchedList = mMatchedContactList;
            }
            mMatchText = matchText;
            initMatchContact(beMatchedList);
        }
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see com.syvaria.common.ui.base.SyvariaBaseAdapter#reload()
     */
    @Override
    public void reload() {
        // On failure only the spinner is hidden; whatever data was shown before stays as it is.
        ContactModel.getInstance().asyncGetAllContactInfo(new AsyncModelCallback<List<ContactInfo>>() {

            @Override
            public void onFailed(int errorCode) {
                mSyvariaListView.hideLoading();
            }

            @Override
            public void onCompleted(List<ContactInfo> result) {
                mSyvariaListView.hideLoading();
                dataReady(result);
            }
        });
    }

    /**
     * Pinyin helpers are built before initMatchContact because pinyin matching reads them; if text
     * was typed while loading, the fresh data is filtered straight away instead of indexed.
     */
    private void dataReady(List<ContactInfo> result) {
        mContactList = result;
        mInLauncherContacts = LauncherUtil.getAllContactInLauncher(mContext);
        initContactPy(result);
        if (!isMatchMode()) {
            initContactIndex(result);
        } else {
            initMatchContact(result);
        }
        notifyDataSetChanged();
    }

    private boolean isMatchMode() {
        return !TextUtils.isEmpty(mMatchText);
    }

    /**
     * A null result leaves the previous helpers in place; each new helper posts its own background
     * task to compute the pinyin pieces.
     */
    private void initContactPy(List<ContactInfo> result) {
        if (result != null) {
            mContactPyMap.clear();
            for (ContactInfo contact : result) {
                mContactPyMap.put(contact, new ContactPy(contact.contactName));
            }
        }
    }

    /**
     * Tests run in priority order name, number, pinyin, and each contact lands in at most one
     * list: a name hit skips the other tests and a number hit continues past pinyin. For "138", a
     * contact whose name lacks "138" but has a phone 13800000000 becomes a number hit. Name
     * matching ignores case; number and pinyin matching compare the text as typed. A null result
     * leaves the previous hits untouched.
     */
    private void initMatchContact(List<ContactInfo> result) {
        if (isMatchMode()) {
            if (result != null) {
                List<ContactInfo> pyMatchList = new ArrayList<ContactInfo>();
                List<ContactInfo> nameMatchList = new ArrayList<ContactInfo>();
                List<ContactInfo> numMatchList = new ArrayList<ContactInfo>();
                boolean isMatchNumber = StringUtil.isNumber(mMatchText);
                boolean isMatchPy = StringUtil.isLetter(mMatchText);
                for (ContactInfo contact : result) {
                    if (contact.contactName.toLowerCase().contains(mMatchText.toLowerCase())) {
                        nameMatchList.add(contact);
                    } else {
                        // Numbers are only searched when the whole text passes
                        // StringUtil.isNumber.
                        if (isMatchNumber && contact.phoneList != null) {
                            boolean isContainPhoneNumber = false;
                            for (ContactInfo.PhoneItem phoneItem : contact.phoneList) {
                                if (phoneItem.phoneNumberEx.number.contains(mMatchText)) {
                                    isContainPhoneNumber = true;
                                    break;
                                }
                            }
                            if (isContainPhoneNumber) {
                                numMatchList.add(contact);
                                continue;
                            }
                        }
                        // Pinyin is only tried when the whole text passes StringUtil.isLetter.
                        if (isMatchPy) {
                            ContactPy contactPy = mContactPyMap.get(contact);
                            if (contactPy != null && contactPy.isMatched(mMatchText)) {
                                pyMatchList.add(contact);
                            }
                        }
                    }
                }
                // The name list becomes the result and the other lists are appended, giving the
                // priority order on screen.
                mMatchedContactList = nameMatchList;
                if (isMatchNumber && numMatchList.size() > 0) {
                    mMatchedContactList.addAll(numMatchList);
                }
                if (isMatchPy && pyMatchList.size() > 0) {
                    mMatchedContactList.addAll(pyMatchList);
                }
            }
        }
    }

    /**
     * Each contact is filed under the letter StringUtil.getLetter derives from its pinyin sort
     * key. A bucket whose key is not "#" or A–Z still gets created but never gets a row, since
     * rows come only from mContactPyKeys. With a null result both structures end up empty and
     * getCount returns 0.
     */
    private void initContactIndex(List<ContactInfo> result) {
        mContactMap.clear();
        mContactPyKeys.clear();
        if (result != null) {
            initContactKeys();
            for (ContactInfo contactInfo : result) {
                String onlyPinyinSortKeyOfHanziString = JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(contactInfo.contactName);
                String key = StringUtil.getLetter(onlyPinyinSortKeyOfHanziString);
                if (!mContactMap.containsKey(key)) {
                    mContactMap.put(key, new ContactFristPy(key));
                }
                ContactFristPy contactPy = mContactMap.get(key);
                contactPy.addContactInfo(contactInfo);
            }

            // Pruning keys without a bucket keeps getContactKeyView from fetching a missing bucket
            // for a listed row.
            Iterator<String> iter = mContactPyKeys.iterator();
            String key;
            while (iter.hasNext()) {
                key = iter.next();
                if (!mContactMap.containsKey(key)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Codes 65 to 90 are ASCII 'A' to 'Z', so the full list has 27 keys with "#" first.
     */
    private void initContactKeys() {
        mContactPyKeys.clear();
        mContactPyKeys.add("#");
        for (int i = 65; i < 91; i++) {
            mContactPyKeys.add(String.valueOf((char) i));
        }
    }

    private int getContactKeyCount() {
        return mContactPyKeys == null ? 0 : mContactPyKeys.size();
    }

    private int getMatchContactCount() {
        return mMatchedContactList == null ? 0 : mMatchedContactList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The count must come from the same source getView reads, otherwise positions run past the
        // list in use.
        return isMatchMode() ? getMatchContactCount() : getContactKeyCount();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // The item is just its position; rows read their data straight from the key list or hit
        // list.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (isMatchMode()) ? getMatchContactView(position, convertView, parent) :
                getContactKeyView(position, convertView, parent);
    }

    /**
     * A recycled view is reused only if its tag is a ViewItemModel, since views left from match
     * mode carry the other holder and layout.
     */
    private View getContactKeyView(int position, View convertView, ViewGroup parent) {
        ViewItemModel itemModel = null;
        if (convertView != null && convertView.getTag() instanceof ViewItemModel) {
            itemModel = (ViewItemModel) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.item_contact_index_list, null);
            itemModel = new ViewItemModel(convertView);
            convertView.setTag(itemModel);
        }
        final String key = mContactPyKeys.get(position);
        ContactFristPy contactPy = mContactMap.get(key);
        // Recycled rows still hold the previous letter's name cells, so they are cleared before
        // refilling.
        itemModel.mLayoutContactName.removeAllViews();
        // One cell per distinct first character of the names in the bucket, in the order first
        // met.
        for (String name : contactPy.mFirstNameList) {
            TextView textColumn = new TextView(mContext);
            textColumn.setTextAppearance(mContext, R.style.ContactListNameText);
            textColumn.setText(name);
            textColumn.setLayoutParams(new SyvariaGridLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemModel.mLayoutContactName.addView(textColumn);
        }
        itemModel.mTextContactIndex.setText(key);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In dial mode the current activity closes before the letter screen opens.
                if (mIsDialPhone && mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
                ContactIndexContentListActivity.startContactIndexContentAct(mContext, key,
                        mIsDialPhone, mIsFromHome);
            }
        });

        return convertView;
    }

    /**
     * Reuses a view only when its tag is a MatchViewItemModel, for the same reason as the index
     * rows.
     */
    private View getMatchContactView(int position, View convertView,
                                     ViewGroup parent) {
        MatchViewItemModel itemModel = null;
        if (convertView != null && convertView.getTag() instanceof MatchViewItemModel) {
            itemModel = (MatchViewItemModel) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.item_contact_list, null);
            itemModel = new MatchViewItemModel(convertView);
            convertView.setTag(itemModel);
        }
        final ContactInfo contactInfo = mMatchedContactList.get(position);
        itemModel.mTextContactName.setText(contactInfo.contactName);
        itemModel.mImageContactFace.setVisibility(View.GONE);
        // The launcher add or tick controls appear only when the screen was opened from the home
        // screen.
        itemModel.mLayoutHomeOper.setVisibility(mIsFromHome ? View.VISIBLE : View.GONE);
        if (mIsFromHome) {
            boolean isInLauncher = isInLauncher(contactInfo);
            // Uses the load-time snapshot, so a contact added on the launcher since the last load
            // still shows the add icon.
            if (isInLauncher) {
                itemModel.mImageOpIco.setImageResource(R.drawable.ico_tick);
                itemModel.mTextContactName.setSelected(true);
            } else {
                itemModel.mImageOpIco.setImageResource(R.drawable.box_app_insert_btn_selector);
                itemModel.mTextContactName.setSelected(false);
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsFromHome) {
                    // 从桌面进入时，点击后提示将联系人添加到桌面
                    operateContactInLauncher(contactInfo);
                } else {
                    // Passes the first phone number, or an empty string when the contact has none.
                    String phoneNumber = contactInfo.phoneList != null && contactInfo.phoneList.size() > 0
                            ? contactInfo.phoneList.get(0).phoneNumberEx.number : "";
                    ContactActivity.startContactActivity(mContext, contactInfo.contactId, phoneNumber, mIsFromHome, null);
                }
            }
        });
        return convertView;
    }

    private boolean isInLauncher(ContactInfo contact) {
        // Returns false without a contact or snapshot; otherwise a plain id lookup in the
        // load-time list.
        return contact == null || mInLauncherContacts == null || mInLauncherContacts.isEmpty() ? false : mInLauncherContacts.contains(contact.contactId);
    }

    /**
     * Asks the launcher for its live state rather than the snapshot; a contact already on the
     * launcher gets no dialog, so tapping it does nothing.
     */
    private void operateContactInLauncher(final ContactInfo contactInfo) {
        if (contactInfo != null) {
            boolean isInLauncher = LauncherUtil.isContactInLauncher(mContext, contactInfo.contactId);
            if (!isInLauncher) {
                // 仅在联系人尚未添加到桌面时提示添加
                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
                builder.setContent(isInLauncher ? mContext.getString(R.string.remove_contact_from_launcher_hint,
                        contactInfo.contactName) :
                        mContext.getString(R.string.insert_contact_to_launcher_hint, contactInfo.contactName));
                builder.setButtonOK(mContext.getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // The launcher state is checked again here because it may change while the
                        // dialog is open.
                        insertOrDeleteContactInLauncher(contactInfo);
                    }
                });
                builder.setButtonCancel(mContext.getString(R.string.text_cancel), null);
                builder.create().show();
            }
        }
    }

    /**
     * Inserts the contact when it is not on the launcher and removes it when it is, mapping each
     * LauncherUtil result code to a toast. Only a success result then brings the Launcher activity
     * forward in a new task with extra_move_flag set to 0 and closes the current activity if the
     * context is one.
     */
    private void insertOrDeleteContactInLauncher(ContactInfo contactInfo) {
        if (contactInfo != null) {
            // -1 stays only if neither branch assigns, which cannot happen once contactInfo is
            // non-null.
            int insertOrDelResult = -1;
            if (!LauncherUtil.isContactInLauncher(mContext, contactInfo.contactId)) {
                insertOrDelResult = LauncherUtil.insertContactToLauncher(mContext, contactInfo);
                if (insertOrDelResult == LauncherUtil.RESULT_SUCCEED) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_succeed));
                } else if (insertOrDelResult == LauncherUtil.RESULT_LAUNCHER_FULL) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_launcher_full));
                } else if (insertOrDelResult == LauncherUtil.RESULT_LOCK_LAUNCHER) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_toast_hint));
                } else {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_insert_screen_failed));
                }
            } else {
                insertOrDelResult = LauncherUtil.removeContactFromLauncher(mContext, contactInfo.contactId);
                if (insertOrDelResult == LauncherUtil.RESULT_SUCCEED) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_remove_from_screen_succeed));
                } else if (insertOrDelResult == LauncherUtil.RESULT_LOCK_LAUNCHER) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_toast_hint));
                } else {
                    ToastUtil.showTimeShort(mContext.getString(R.string.contact_remove_from_screen_failed));
                }
            }

            if (insertOrDelResult == LauncherUtil.RESULT_SUCCEED) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(mContext.getPackageName(), Launcher.class.getName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_move_flag", 0);
                mContext.startActivity(intent);
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        }
    }

    /**
     * Holds one contact's per-character pinyin pieces, computed once. The constructor posts the
     * work to a background thread; if isMatched runs first it computes the pieces itself. Both
     * paths lock this object and check for null, so the list is built once and never read
     * half-filled.
     */
    private static class ContactPy {
        private String mName;
        private List<String> mPyList;

        private ContactPy(final String name) {
            this.mName = name;
            SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    initPy(name);
                }
            });
        }

        /**
         * Matches the text as a prefix of either the joined pieces or their joined initials,
         * growing both one piece at a time. If the pieces were "zhang" and "san", "zs" fails on
         * the first piece and succeeds on the second via initials "zs", while "zhangs" succeeds
         * via "zhangsan"; "san" never matches because only prefixes count.
         */
        private boolean isMatched(String matchText) {
            boolean isMatched = false;

            synchronized (this) {
                if (mPyList == null) {
                    initPy(mName);
                }

                if (mPyList != null && mPyList.size() > 0) {
                    String firstPy = "";
                    String textPy = "";
                    for (String py : mPyList) {
                        // Empty pieces, such as the leading element older split implementations
                        // produce, are skipped so charAt(0) cannot fail.
                        if (TextUtils.isEmpty(py)) {
                            continue;
                        }
                        textPy += py;
                        firstPy += py.charAt(0);
                        if (textPy.startsWith(matchText)) {
                            return true;
                        }
                        if (firstPy.startsWith(matchText)) {
                            return true;
                        }
                    }
                }
            }

            return isMatched;
        }

        private void initPy(String name) {
            synchronized (this) {
                if (mPyList == null) {
                    mPyList = new ArrayList<String>();
                    if (!TextUtils.isEmpty(name)) {
                        // Splitting on the empty pattern yields one string per UTF-16 char, each
                        // converted to its own pinyin sort key.
                        String[] arr = name.split("");
                        for (int i = 0; i < arr.length; i++) {
                            String onlyPinyinSortKeyOfHanziString = JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(arr[i]);
                            mPyList.add(onlyPinyinSortKeyOfHanziString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bucket for one index letter: every contact filed under it, plus the distinct first
     * characters shown in the index row.
     */
    private static class ContactFristPy {
        private List<ContactInfo> mContactList = new ArrayList<ContactInfo>();
        private List<String> mFirstNameList = new ArrayList<String>();
        private String mKey;

        private ContactFristPy(String key) {
            this.mKey = key;
        }

        private void addContactInfo(ContactInfo contactInfo) {
            // Takes the first UTF-16 char of the name; contacts with empty names are still kept
            // but add no cell.
            String firstName = TextUtils.isEmpty(contactInfo.contactName) ? ""
                    : contactInfo.contactName.substring(0, 1);
            if (!TextUtils.isEmpty(firstName) && !mFirstNameList.contains(firstName)) {
                mFirstNameList.add(firstName);
            }
            mContactList.add(contactInfo);
        }
    }

    /**
     * Row holder for index mode, stored as the view tag so recycled rows skip the lookups.
     */
    private static class ViewItemModel {
        private TextView mTextContactIndex;
        private SyvariaGridLayout mLayoutContactName;

        public ViewItemModel(View view) {
            mTextContactIndex = (TextView) view.findViewById(R.id.text_contact_index);
            mLayoutContactName = (SyvariaGridLayout) view.findViewById(R.id.layout_contact_name);
        }
    }

    /**
     * Row holder for match mode; the operation icon and its container are the views with the
     * remove ids in the layout.
     */
    private static class MatchViewItemModel {
        private TextView mTextContactName;
        private ImageView mImageContactFace;
        private View mLayoutHomeOper;
        private ImageView mImageOpIco;

        public MatchViewItemModel(View view) {
            mTextContactName = (TextView) view.findViewById(R.id.text_contact_name);
            mImageContactFace = (ImageView) view.findViewById(R.id.image_contact_face);
            mLayoutHomeOper = view.findViewById(R.id.layout_image_remove);
            mImageOpIco = (ImageView) view.findViewById(R.id.image_remove);
        }
    }

}
