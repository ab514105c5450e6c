/*
 * Shows chosen recipients as removable name chips in a row layout next to an edit text, and
 * collapses them into a count-and-names capsule when the edit text loses focus. addContact rejects
 * empty names and phone numbers already present, builds a chip tagged with its Contact and hands
 * it to onAdded; tapping a chip goes through removeContact to onRemoved. Those two keep
 * mSelectContactList, the hint, the Callback, focus and the scroll height in step, and
 * relayoutCapsule rebuilds the collapsed view from that list.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.RowLayout;

import java.util.ArrayList;
import java.util.List;

public class OldSyvariaSelectContactView extends FrameLayout {

    private RowLayout mRowLayout;
    private EditText mEditText;
    private ScrollView mScrollView;

    private ViewGroup mLayoutCapsule;
    private ViewGroup mLayoutCapsulePad;

    private TextView mTextCapsule;

    /**
     * Selected contacts in insertion order; each entry is the same object stored as its chip's
     * tag, which lets onRemoved drop it with List.remove even though Contact keeps Object identity
     * equality.
     */
    private List<Contact> mSelectContactList = new ArrayList<Contact>();
    private LayoutInflater mLayoutInflater;

    /**
     * Only one listener is kept: addCallback replaces any earlier one, and null means no
     * notifications.
     */
    private Callback mCallback = null;

    /**
     * Number of chip rows the scroll view grows to before it scrolls instead; see
     * adjustScrollView.
     */
    private static final int MAX_CONTACT_ROW = 3;

    public OldSyvariaSelectContactView(Context context) {
        super(context);

        initView();
    }

    public OldSyvariaSelectContactView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());

        View rootView = mLayoutInflater.inflate(R.layout.widget_syvaria_select_contact_view_old, this, true);

        mRowLayout = (RowLayout) rootView.findViewById(R.id.rowlayout);
        mEditText = (EditText) rootView.findViewById(R.id.edittext);
        mScrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        mLayoutCapsule = (ViewGroup) rootView.findViewById(R.id.layout_contact_capsule);
        mLayoutCapsulePad = (ViewGroup) rootView.findViewById(R.id.layout_contact_capsule_pad);

        mTextCapsule = (TextView) rootView.findViewById(R.id.text_contact_capsule);

        // Focus on the edit text expands the chip rows; losing focus collapses them into the
        // capsule.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                toggleContactPad(hasFocus);
            }
        });

        // A tap anywhere on the widget, the capsule included, refocuses the edit text, which
        // through the focus listener expands the chips again.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing();
            }
        });

        mScrollView.setVisibility(VISIBLE);
        mLayoutCapsule.setVisibility(GONE);

        setEditing();
    }

    public void addCallback(Callback callback){
        mCallback = callback;
    }

    /**
     * Returns true only when a chip was added: the name must be non-empty and no chip with an
     * equal phone string may exist, so the same number added twice returns false the second time,
     * even under another name.
     */
    public boolean addContact(String contactName, final String contactPhone) {
        if (!TextUtils.isEmpty(contactName) && checkValidNumber(contactPhone)) {
            if (!hasContains(contactPhone)) {
                TextView textBtn = new TextView(getContext());
                textBtn.setBackgroundResource(R.drawable.mms_new_sms_contact_remove_bg);
                textBtn.setTextAppearance(getContext(), R.style.MmsSelectContactBtn);
                textBtn.setGravity(Gravity.CENTER);
                textBtn.setText(contactName);
                textBtn.setEllipsize(TextUtils.TruncateAt.END);
                textBtn.setSingleLine();
                Contact contact = new Contact();
                contact.contactName = contactName;
                contact.contactPhone = contactPhone;
                textBtn.setTag(contact);
                // The chip removes itself by phone number, found again through the chip tags
                // rather than through a held reference to the view.
                textBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeContact(contactPhone);
                    }
                });

                // Inserts before the row layout's current last child, so whatever view sits last
                // in the inflated layout stays after every chip.
                mRowLayout.addView(textBtn, mRowLayout.getChildCount() - 1, new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                onAdded(contact);
                return true;
            }
        }

        return false;
    }

    public void removeContact(String phoneNumber) {
        View child = findContactView(phoneNumber);
        if (null != child) {
            removeContact(child);
        }
    }

    /**
     * Linear scan comparing the given string with each stored phone number by equals: an exact
     * string match, with no number normalisation.
     */
    public boolean hasContains(String loginId) {
        for (int i = 0; i < mSelectContactList.size(); i++) {
            final Contact contact = mSelectContactList.get(i);
            if (contact.contactPhone.equals(loginId)) {
                return true;
            }
        }

        return false;
    }
    
    private void onAdded(Contact contact) {
        if (contact != null) {
            mSelectContactList.add(contact);
        }

        // Clears the hint once any chip exists; onRemoved restores it when the list becomes empty.
        if (mSelectContactList.size() > 0) {
            mEditText.setHint("");
        }
        
        if (mCallback != null) {
            mCallback.onAdded(contact.contactPhone);
        }
        
        // 请求刷新
        setEditing();
        
        // 检查自动滚动
        postAdjustScrollView();
    }
    
    private void onRemoved(Contact contact) {
        mSelectContactList.remove(contact);

        if (mSelectContactList.size() <= 0) {
            mEditText.setHint(R.string.mms_new_sms_edit_text_hint);
        }
        
        if (mCallback != null) {
            mCallback.onRemoved(contact.contactPhone);
        }
        
        // 请求刷新
        setEditing();
        
        postAdjustScrollView();
    }

    /**
     * The focus listener, and with it toggleContactPad(true), fires only if the edit text did not
     * already have focus; the cursor then moves to the start of the text.
     */
    private void setEditing() {
        mEditText.requestFocus();
        mEditText.setSelection(0);
    }

    private void toggleContactPad(boolean focus) {
        if (focus) {
            mScrollView.setVisibility(VISIBLE);
            mLayoutCapsule.setVisibility(GONE);
        } else {
            mLayoutCapsule.setVisibility(VISIBLE);
            mScrollView.setVisibility(GONE);
            
            relayoutCapsule();
        }
    }

    /**
     * With no contacts the capsule would be empty, so the expanded view is kept. Otherwise the
     * count label and the name chips are rebuilt from scratch from mSelectContactList, and these
     * chips carry no click listener.
     */
    private void relayoutCapsule() {
        if (mSelectContactList.size() <= 0) {
            mLayoutCapsule.setVisibility(GONE);
            mScrollView.setVisibility(VISIBLE);
        } else {
            mTextCapsule.setText(getContext().getString(R.string.mms_new_sms_contact_capsule_format,
                    mSelectContactList.size()));

            mLayoutCapsulePad.removeAllViews();

            for (int i = 0; i < mSelectContactList.size(); i++) {
                final Contact contact = mSelectContactList.get(i);
                TextView textBtn = new TextView(getContext());
                textBtn.setBackgroundResource(R.drawable.mms_new_sms_contact_bg);
                textBtn.setTextAppearance(getContext(), R.style.MmsSelectContactBtn);
                textBtn.setGravity(Gravity.CENTER);
                textBtn.setText(contact.contactName);
                textBtn.setEllipsize(TextUtils.TruncateAt.END);
                textBtn.setSingleLine();

                mLayoutCapsulePad.addView(textBtn, new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            requestLayout();
        }
    }

    /**
     * Deferred to a later main-thread message so the measurement runs after the add or remove call
     * returns, giving the pending layout a chance to update the row count and height it reads.
     */
    private void postAdjustScrollView() {
        post(new Runnable() {
            @Override
            public void run() {
                adjustScrollView();
            }
        });
    }

    /**
     * Each row is taken to be as tall as the edit text, with the vertical spacing between rows
     * added. For an edit text 40 px high, spacing 8 and 5 rows, rowCount is 3 and the height is
     * 40*3 + 2*8 = 136. The view then scrolls to the row layout's full height so the last row
     * stays visible.
     */
    private void adjustScrollView() {
        int rowCount = Math.min(mRowLayout.getRowCount(), MAX_CONTACT_ROW);

        int height = mEditText.getHeight() * rowCount + (rowCount - 1) * mRowLayout.getVerticalSpacing();

        if (mScrollView.getLayoutParams().height != height) {
            mScrollView.getLayoutParams().height = height;
            mScrollView.requestLayout();
        }

        mScrollView.smoothScrollTo(0, mRowLayout.getHeight());
        Log.d("SyvariaSelectContact", "adjustScrollView=" + mRowLayout.getHeight());
    }

    /**
     * Returns the first row-layout child whose tag is a Contact with an equal phone number, or
     * null; children without such a tag are skipped.
     */
    private View findContactView(String phoneNumber) {
        View ret = null;

        int count = mRowLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mRowLayout.getChildAt(i);
            Object object = child.getTag();
            if (object != null && object instanceof Contact) {
                Contact contact = (Contact) object;
                if (contact.contactPhone.equals(phoneNumber)) {
                    ret = child;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Notifies through onRemoved only when the view carries a Contact tag, and then detaches the
     * view from the row layout.
     */
    private void removeContact(View view) {
        if (view != null) {
            Object object = view.getTag();
            if (object instanceof Contact) {
                Contact contact = (Contact) object;
                onRemoved(contact);
            }
        }

        mRowLayout.removeView(view);
    }
    
    private boolean checkValidNumber(String number) {
        return true;
    }

    private static class Contact {
        private String contactName;
        private String contactPhone;
    }
    
    /**
     * Receives the phone number of each chip added or removed, after mSelectContactList has
     * already been updated.
     */
    public interface Callback {
        void onAdded(String phoneNumber);
        void onRemoved(String phoneNumber);
    }
}
