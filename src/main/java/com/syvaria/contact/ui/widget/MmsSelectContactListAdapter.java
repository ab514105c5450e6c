/*
 * Adapter for a contact picker list that shows two modes: a browse mode with an optional friends
 * block followed by all contacts, and a search mode that lists only contacts matching typed text.
 * reload() fetches friends and contacts asynchronously; each result replaces its list, and the
 * contact result also rebuilds the per-contact pinyin keys that search uses. match() switches
 * modes, and every row maps its list position to an index through getItemViewType() and
 * transformPos(). Row clicks and selection marks go through the shared SelectContactBridge, which
 * must be set before rows are drawn.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.family.R;
import com.syvaria.family.jni.JniT9MatchingSource;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MmsSelectContactListAdapter extends SyvariaBaseAdapter {
    private static final int TYPE_FRIEND_TITLE = 0;
    private static final int TYPE_FRIEND_LIST = 1;
    private static final int TYPE_CONTACT_TITLE = 2;
    private static final int TYPE_CONTACT_LIST = 3;
    private static final int TYPE_COUNT = 4;
    /**
     * Null until the first friend fetch completes; an empty or null list hides the friends block
     * and its title row.
     */
    private List<ContactInfo> mFriendInfos;
    private List<ContactInfo> mContactInfos;
    /**
     * Result of the last search, ordered as name hits, then number hits, then pinyin hits; also
     * the input for the next narrower search.
     */
    private List<ContactInfo> mMatchedContactList;
    /**
     * Null or empty means browse mode; see isMatchMode().
     */
    private String mMatchText;
    /**
     * When true, tapping a row selects the whole contact with its first number instead of opening
     * a number picker.
     */
    private boolean mIsGetContact = false;
    private boolean mIsMultiSelect = false;
    private boolean mIsShowFriend = true;
    /**
     * Pinyin keys per contact, rebuilt from each full contact load and read during search.
     */
    private HashMap<ContactInfo, ContactPy> mContactPyMap = new HashMap<ContactInfo, ContactPy>();
    private SelectContactBridge mBridge;
    
    public MmsSelectContactListAdapter(Context context) {
        super(context);
        mContactInfos = new ArrayList<ContactInfo>();
        init();
    }

    private void init() {
    }

    public void showFriend(boolean show) {
        mIsShowFriend = show;
    }

    public void enableGetContact(boolean enable) {
        mIsGetContact = enable;
    }

    public void setBridge(SelectContactBridge bridge) {
        mBridge = bridge;
    }

    /**
     * An empty text leaves search mode. When the new text extends the previous one, only the
     * previous hits are filtered, since any contact matching "ab" also matched "a"; otherwise the
     * full contact list is searched again.
     */
    public void match(String text) {
    	if (TextUtils.isEmpty(text)) {
    		mMatchText = null;
    	} else {
            List<ContactInfo> list = null;
            if (mMatchText != null && text.startsWith(mMatchText)) {
                list = mMatchedContactList;
            } else {
                list = mContactInfos;
            }
            // Set before initMatchContact, which reads mMatchText as the search text.
            mMatchText = text;

            initMatchContact(list);
    	}
    	
    	notifyDataSetChanged();
    }

    /**
     * Sorts each contact into one of three buckets: name substring first; otherwise, for digit
     * text, a phone number substring; otherwise, for letter text, a pinyin prefix. A contact lands
     * in at most one bucket, and the buckets are joined in that order.
     */
    private void initMatchContact(List<ContactInfo> result) {
    	if (!isMatchMode()) {
    		return;
    	}
    	
        if (result == null) {
            return;
        }
        
        List<ContactInfo> pyMatchList = new ArrayList<ContactInfo>();
        List<ContactInfo> nameMatchList = new ArrayList<ContactInfo>();
        List<ContactInfo> numMatchList = new ArrayList<ContactInfo>();

        boolean isMatchNumber = StringUtil.isNumber(mMatchText);
        boolean isMatchPy = StringUtil.isLetter(mMatchText);
        for (ContactInfo contact : result) {
            if (contact.contactName.contains(mMatchText)) {
                nameMatchList.add(contact);
            } else if (isMatchNumber && contact.phoneList != null) {
                boolean found = false;
                for (ContactInfo.PhoneItem item : contact.phoneList) {
                    if (item.phoneNumberEx.number.contains(mMatchText)) {
                            found = true;
                            numMatchList.add(contact);
                            break;
                        }
                }
                // A number hit skips the pinyin test, so the contact is not added twice.
                if (found) {
                    continue;
                }

                if (isMatchPy) {
                    ContactPy pyBean = mContactPyMap.get(contact);
                    if (pyBean != null && pyBean.isMatched(mMatchText)) {
                        pyMatchList.add(contact);
                    }
                }
            } else if (isMatchPy) {
                ContactPy pyBean = mContactPyMap.get(contact);
                if (pyBean != null && pyBean.isMatched(mMatchText)) {
                    pyMatchList.add(contact);
                }
            }
        }
        
        // The name bucket becomes the result list itself, and the other buckets are appended to
        // it.
        mMatchedContactList = nameMatchList;

        if (isMatchNumber && numMatchList.size() > 0) {
        	mMatchedContactList.addAll(numMatchList);
        }
        if (isMatchPy && pyMatchList.size() > 0) {
        	mMatchedContactList.addAll(pyMatchList);
        }
    }
    
    public boolean isMatchMode() {
    	return !TextUtils.isEmpty(mMatchText);
    }

    public void multiSelect(boolean isMulti) {
        mIsMultiSelect = isMulti;
    }

    @Override
    public void reload() {
        // The two fetches run independently and may complete in either order; each callback
        // refreshes the list on its own, and a failure leaves the current data in place.
        if (mIsShowFriend) {
            ContactModel.getInstance().asyncGetFriendContactInfo(4, new AsyncModelCallback<List<ContactInfo>>() {
                @Override
                public void onFailed(int cause) {
                }

                @Override
                public void onCompleted(List<ContactInfo> result) {
                    friendDataReady(result);
                }
            });
        }

        ContactModel.getInstance().asyncGetAllContactInfo(new AsyncModelCallback<List<ContactInfo>>() {
            @Override
            public void onFailed(int cause) {
            }

            @Override
            public void onCompleted(List<ContactInfo> result) {
                dataReady(result);
            }
        });
    }

    private void friendDataReady(List<ContactInfo> result) {
        mFriendInfos = result;
        notifyDataSetChanged();
    }

    /**
     * Pinyin keys are rebuilt before matching because initMatchContact looks them up per contact;
     * an active search is re-run against the fresh list.
     */
    private void dataReady(List<ContactInfo> result) {
        mContactInfos = result;
        initContactPy(result);
        
    	if (isMatchMode()) {
    		initMatchContact(result);
    	}
        notifyDataSetChanged();
    }

    private void initContactPy(List<ContactInfo> result) {
        // A null result keeps the old keys rather than clearing them.
        if (result != null) {
            mContactPyMap.clear();
            for (ContactInfo contact : result) {
                mContactPyMap.put(contact, new ContactPy(contact.contactName));
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * With F friends, the layout is a friends title, F friend rows, a contacts title, then the
     * contacts, so F=3 and 10 contacts give 1+3+1+10 = 15 rows. Without friends there are no title
     * rows, and only the contacts are counted.
     */
    private int getContactsCount() {
        int count = 0;
        if ((mFriendInfos == null || mFriendInfos.isEmpty()) && (mContactInfos == null || mContactInfos.isEmpty())) {
            return 0;
        } else {
            if (mFriendInfos != null && !mFriendInfos.isEmpty()) {
                count += 1 + mFriendInfos.size() + 1;
            }
            if (mContactInfos != null) {
                count += mContactInfos.size();
            }
            return count;
        }
    }
    
    /**
     * One extra row for the search title; zero rows if no search has produced a list yet.
     */
    private int getMatchCount() {
        return mMatchedContactList == null ? 0 : mMatchedContactList.size() + 1;
    }

    @Override
    public int getCount() {
    	if (isMatchMode()) {
    		return getMatchCount();
    	} else {
    		return getContactsCount();
    	}
    }
    
    /**
     * In browse mode with F=3 friends: position 0 is the friends title, 1 to 3 are friends, 4 is
     * the contacts title, and 5 onward are contacts. With no friends, every position is a contact
     * row.
     */
    public int getItemViewType(int position) {
    	if (isMatchMode()) {
			if (position == 0) {
				return TYPE_CONTACT_TITLE;
			} else {
				return TYPE_CONTACT_LIST;
			}
		} else {
            if (mFriendInfos != null && !mFriendInfos.isEmpty() && position == 0) {
                return TYPE_FRIEND_TITLE;
            } else if (mFriendInfos != null && !mFriendInfos.isEmpty() && position <= mFriendInfos.size()) {
                return TYPE_FRIEND_LIST;
            } else if (mFriendInfos != null && !mFriendInfos.isEmpty() && position == (mFriendInfos.size() + 1)) {
                return TYPE_CONTACT_TITLE;
            } else {
                return TYPE_CONTACT_LIST;
            }
		}
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Turns a list position into an index within its data list. In search mode, index = position -
     * 1 to skip the title. In browse mode with F=3, position 2 gives friend 1 and position 6 gives
     * contact 6-3-2 = 1. Without friends, the position is already a contact index.
     */
    private int transformPos(int position) {
    	if (isMatchMode() && mMatchedContactList != null && position != 0) {
            position -= 1;
    	} else {
            if (mFriendInfos != null && !mFriendInfos.isEmpty()) {
                if (position != 0 && position <= mFriendInfos.size()) {
                    position -= 1;
                } else if (position > mFriendInfos.size() + 1) {
                	position = position - mFriendInfos.size() - 2;
                }
            }
    	}
    	
    	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View contentView = null;
    	// Title rows are handled first because transformPos does not map position 0 in search
    	// mode.
    	if (isMatchMode()) {
			if (getItemViewType(position) == TYPE_CONTACT_TITLE) {
				contentView = getContactTitleView(position, convertView, parent);
			} else {
		        int pos = transformPos(position);
		        contentView = getMatchView(pos, convertView, parent);
			}
    	} else {
            contentView = getContactView(position, convertView, parent);
    	}
    	
    	return contentView;
    }
    
    /**
     * Reuses a recycled row only when it carries a ViewItemModel tag; title rows are inflated
     * without a tag and are never reused here.
     */
    private View getMatchView(int position, View convertView, ViewGroup parent) {
    	ViewItemModel itemModel = null;
    	if (convertView == null || !(convertView.getTag() instanceof ViewItemModel)) {
    		convertView = mLayoutInflater.inflate(R.layout.item_select_contact_list, null);
    		itemModel = new ViewItemModel(convertView);
    		convertView.setTag(itemModel);
    	} else {
    		itemModel = (ViewItemModel)convertView.getTag();
    	}

    	final ContactInfo contactInfo = mMatchedContactList.get(position);

        boolean isSelected = false;
        itemModel.mLayoutContainer.removeAllViews();
        itemModel.mTextContactName.setText(contactInfo.contactName);

        String phoneNumber = null;
        isSelected = false;
        // The row counts as selected if any of the contact's numbers is selected in the bridge.
        // phoneList must be non-null here.
        for (ContactInfo.PhoneItem item : contactInfo.phoneList) {
            phoneNumber = item.phoneNumberEx.number;
            isSelected = mBridge.isSelected(phoneNumber);
            if (isSelected) {
                break;
            }
        }
        
        if (mIsMultiSelect) {
            itemModel.mImageSelected.setVisibility(View.VISIBLE);
        } else {
            itemModel.mImageSelected.setVisibility(View.GONE);
        }
        itemModel.mTextContactName.setSelected(isSelected);
        itemModel.mImageSelected.setSelected(isSelected);

        if (!mIsGetContact && contactInfo.phoneList.size() > 1) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuDialog dlg = new MenuDialog(mContext);
                    SelectPhoneAdapter adapter = new SelectPhoneAdapter(mContext, dlg, contactInfo, mBridge);
                    dlg.setListAdapter(adapter);
                    dlg.show();
                }
            });
        } else {
            // A contact with no numbers is selected with an empty number.
            String number = "";
            if (contactInfo.phoneList.size() > 0) {
                number = contactInfo.phoneList.get(0).phoneNumberEx.number;
            }
            convertView.setOnClickListener(new SelectContactClick(contactInfo.contactId, number, contactInfo.contactName));
        }

        return convertView;
    }

    /**
     * Titles are routed by type; list rows have their position mapped to an index in the friend or
     * contact list.
     */
    private View getContactView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View contentView = null;
        if (type == TYPE_FRIEND_TITLE) {
            contentView = getFriendTitleView(position, convertView, parent);
        } else if (type == TYPE_CONTACT_TITLE) {
            contentView = getContactTitleView(position, convertView, parent);
        } else {
            int pos = transformPos(position);
            contentView = getContactView(pos, convertView, parent, type);
        }

        return contentView;
    }

    /**
     * Inflated on each call, ignoring convertView.
     */
    private View getFriendTitleView(int position, View convertView, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.item_mms_contact_selection_friend_title, null);
    }

    /**
     * The same title row reads differently in search mode and in browse mode.
     */
    private View getContactTitleView(int position, View convertView, ViewGroup parent) {
    	View view = mLayoutInflater.inflate(R.layout.item_mms_contact_selection_contact_title, null);
        TextView mTextListTitle = (TextView) view.findViewById(R.id.text_contact_phone);
    	if (isMatchMode()) {
        	mTextListTitle.setText(mContext.getString(R.string.mms_multi_send_sms_search_title));
    	} else {
    		mTextListTitle.setText(mContext.getString(R.string.contact_selection_contact_title));
    	}
        return view;
    }

    /**
     * Same row binding as getMatchView, but the contact is read from the friend or contact list
     * that the row type selects.
     */
    private View getContactView(int position, View convertView, ViewGroup parent, int type) {
    	ViewItemModel itemModel = null;
    	if (convertView == null || !(convertView.getTag() instanceof ViewItemModel)) {
    		convertView = mLayoutInflater.inflate(R.layout.item_select_contact_list, null);
    		itemModel = new ViewItemModel(convertView);
    		convertView.setTag(itemModel);
    	} else {
    		itemModel = (ViewItemModel)convertView.getTag();
    	}

    	ContactInfo contactInfo = null;
    	if (type == TYPE_FRIEND_LIST) {
    		contactInfo = mFriendInfos.get(position);
        } else {
            contactInfo = mContactInfos.get(position);
        }

    	// Computed but not read below.
    	int size = type == TYPE_FRIEND_LIST ? mFriendInfos.size() : mContactInfos.size();
        boolean isSelected = false;
        itemModel.mLayoutContainer.removeAllViews();
        itemModel.mTextContactName.setText(contactInfo.contactName);

        String phoneNumber = null;
        isSelected = false;
        for (ContactInfo.PhoneItem item : contactInfo.phoneList) {
            phoneNumber = item.phoneNumberEx.number;
            isSelected = mBridge.isSelected(phoneNumber);
            if (isSelected) {
                break;
            }
        }
        
        if (mIsMultiSelect) {
            itemModel.mImageSelected.setVisibility(View.VISIBLE);
        } else {
            itemModel.mImageSelected.setVisibility(View.GONE);
        }
        itemModel.mTextContactName.setSelected(isSelected);
        itemModel.mImageSelected.setSelected(isSelected);

        // As with search rows, whole-contact mode skips the number picker.
        if (!mIsGetContact && contactInfo.phoneList.size() > 1) {
        	final ContactInfo info = contactInfo;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuDialog dlg = new MenuDialog(mContext);
                    SelectPhoneAdapter adapter = new SelectPhoneAdapter(mContext, dlg, info, mBridge);
                    dlg.setListAdapter(adapter);
                    dlg.show();
                }
            });
        } else {
            String number = "";
            if (contactInfo.phoneList.size() > 0) {
                number = contactInfo.phoneList.get(0).phoneNumberEx.number;
            }
        	convertView.setOnClickListener(new SelectContactClick(contactInfo.contactId, number, contactInfo.contactName));
        }

        return convertView;
    }

    /**
     * Holds the views of a search-style row layout with face and remove controls.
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

    /**
     * View holder cached in the row tag, so recycled rows skip findViewById.
     */
    private static class ViewItemModel {
        private TextView mTextContactName;
        private ImageView mImageSelected;
        private ViewGroup mLayoutContainer;
        private View mLineView;

        public ViewItemModel(View view) {
            mTextContactName = (TextView) view.findViewById(R.id.text_contact_name);
            mImageSelected = (ImageView) view.findViewById(R.id.image_contact_select);
            mLayoutContainer = (ViewGroup) view.findViewById(R.id.layout_container);
            mLineView = view.findViewById(R.id.layout_line);
        }
    }

    /**
     * Per-character pinyin keys for one contact name. They are built lazily on a worker thread, or
     * on first use in isMatched, whichever comes first; both paths lock the instance, so the list
     * is built once.
     */
    private static class ContactPy {
        private String mName;
        private List<String> mPyList;

        private ContactPy(final String name) {
            mName = name;

            SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    initPy(name);
                }
            });
        }

        /**
         * Matches when the search text is a prefix of either the joined keys or their initials,
         * checked as keys accumulate. With keys "zhang","san" and text "zs", the first step gives
         * "zhang" and "z" (no match), and the second gives "zhangsan" and "zs" (match).
         */
        private boolean isMatched(String matchtext) {
            synchronized (this) {
                boolean matched = false;
                // Covers a search that runs before the worker thread has built the keys.
                if (mPyList == null) {
                    initPy(mName);
                }

                if (mPyList.size() > 0) {
                    String firstPy = "";
                    String textPy = "";
                    for (String key : mPyList) {
                        // Characters without a key are skipped, so they add nothing to either
                        // joined string.
                        if (TextUtils.isEmpty(key)) {
                            continue;
                        }

                        textPy += key;
                        firstPy += key.charAt(0);
                        if (textPy.startsWith(matchtext)) {
                            matched = true;
                            break;
                        } else if (firstPy.startsWith(matchtext)) {
                            matched = true;
                            break;
                        }
                    }
                }

                return matched;
            }
        }

        private void initPy(String name) {
            synchronized (this) {
                if (mPyList == null) {
                    mPyList = new ArrayList<String>();
                    if (!TextUtils.isEmpty(name)) {
                        // Splits the name into single characters so that each one gets its own
                        // key.
                        String[] arr = name.split("");
                        for (int i = 0; i < arr.length; i++) {
                            String py = JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(arr[i]);
                            mPyList.add(py);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Groups contacts under a key and records the distinct first characters of their names in
     * insertion order.
     */
    private static class ContactFristPy {
        private String mKey;
        private List<String> mFirstNameList = new ArrayList<String>();
        private List<ContactInfo> mContactList = new ArrayList<ContactInfo>();
        
        private ContactFristPy(String key) {
            mKey = key;
        }
        
        private void addContactInfo(ContactInfo contactInfo) {
            String firstName = TextUtils.isEmpty(contactInfo.contactName) ? "" : contactInfo.contactName.substring(0, 1);
            if (!TextUtils.isEmpty(firstName) && !mFirstNameList.contains(firstName)) {
                mFirstNameList.add(firstName);
            }
            
            mContactList.add(contactInfo);
        }
    }
    
    /**
     * Toggles one number in the bridge: it is added if not yet selected, otherwise removed.
     */
    private class SelectContactClick implements View.OnClickListener {
        private long mContactId;
        private String mPhoneNumber;
        private String mContactName;

        private SelectContactClick(long id, String phone, String name) {
            mContactId = id;
            mPhoneNumber = phone;
            mContactName = name;
        }

        @Override
        public void onClick(View v) {
            SelectContactBridge.SelectedContact contact = new SelectContactBridge.SelectedContact();
            contact.contactName = mContactName;
            contact.contactNumber = mPhoneNumber;
            contact.contactId = mContactId;

            if (!mBridge.isSelected(mPhoneNumber)) {
                mBridge.onSelected(contact);
            } else {
                mBridge.onRemoved(mPhoneNumber);
            }
        }
    }
}
