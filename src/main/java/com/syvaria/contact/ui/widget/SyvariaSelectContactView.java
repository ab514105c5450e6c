package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.MmsToolPanel;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.List;

/**
 * Recipient entry for a message: typed characters build a number in an EditText, and committing it
 * hands a selected contact to a SelectContactBridge. The bridge reports additions and removals
 * back through onAdded and onRemoved, which rebuild the capsule text of names and switch the hint.
 * setBridge must run before any commit, since inputKey, add and removed use the bridge without a
 * null check. Losing focus commits pending text, so clearFocus commits it too.
 */
public class SyvariaSelectContactView extends FrameLayout implements SelectContactBridge.IBridgeReceiver {

    public SyvariaSelectContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SyvariaSelectContactView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());
        View view = mLayoutInflater.inflate(R.layout.widget_syvaria_select_contact_view, this, true);
        mEditText = (EditText) view.findViewById(R.id.edittext);
        mTextCapsule = (TextView) view.findViewById(R.id.text_contact_capsule);

        mEditText.setClickable(false);
        // Returns true for every event, so the EditText never handles touches itself; on release
        // it closes an open tool panel or clicks this view, then takes focus with a visible
        // cursor.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("SyvariaSelectContactView", "EditText onTouch event=" + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mMmsToolPanel != null && mMmsToolPanel.getToolStatus() != 0) {
                        mMmsToolPanel.clearFocus();
                    } else {
                        performClick();
                    }
                    Log.d("TAG", "handleFocus3");
                    mEditText.requestFocus();
                    mEditText.setCursorVisible(true);
                }
                return true;
            }
        });

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus loss commits whatever was typed as a recipient.
                if (!hasFocus) {
                    inputKey('\n');
                } else {
                    mEditText.setCursorVisible(true);
                }
            }
        });
        setEditing();
    }

    @Override
    public void clearFocus() {
        Log.d("TAG", "clearFocus");
        super.clearFocus();
        mEditText.clearFocus();
        mEditText.setCursorVisible(false);
    }

    public void handleFocus() {
        Log.d("TAG", "handleFocus");
        super.requestFocus();
        mEditText.requestFocus();
        mEditText.setCursorVisible(true);
    }

    public void setMmsToolPanel(MmsToolPanel mmsToolPanel) {
        mMmsToolPanel = mmsToolPanel;
    }

    public void clearInput() {
        mEditText.setText("");
    }

    public void inputKey(char inputKey) {
        // A newline commits the text: the number is looked up, and an unknown number such as
        // 5551234 is added with 5551234 as its name; empty text commits nothing.
        if (inputKey == '\n') {
            String phoneNum = mEditText.getText().toString();
            if (!TextUtils.isEmpty(phoneNum)) {
                ContactInfo contactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(
                        PhoneNumberEx.valueOf(phoneNum));
                SelectContactBridge.SelectedContact selectedContact = new SelectContactBridge.SelectedContact();
                selectedContact.contactName = contactInfo == null ? phoneNum : contactInfo.contactName;
                selectedContact.contactNumber = phoneNum;
                mBridge.onSelected(selectedContact);
                mEditText.setText("");
            }
        } else if (inputKey == '\b') {
            String text = mEditText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                mEditText.setText(text.substring(0, text.length() - 1));
            }
        } else {
            mEditText.setText(mEditText.getText().toString() + inputKey);
        }
        // After any edit except a commit, the cursor goes to the end of the text and the field
        // takes focus.
        if (inputKey != '\n') {
            Log.d("TAG", "handleFocus1");
            mEditText.setSelection(mEditText.getText().length());
            mEditText.requestFocus();
        }
    }

    private void add(SelectContactBridge.SelectedContact selectedContact) {
        if (selectedContact == null) {
            return;
        }
        // The hint is cleared once the bridge holds a recipient.
        if (mBridge.getSelectedCount() > 0) {
            mEditText.setHint("");
        }
        setEditing();
        // A contact without a name is left out of the capsule; otherwise the name and a separator
        // are appended, so 'Ann, ' plus Bob gives 'Ann, Bob, '.
        if (TextUtils.isEmpty(selectedContact.contactName)
                || !checkValidNumber(selectedContact.contactNumber)) {
            return;
        }

        CharSequence capsuleString = mTextCapsule.getText();
        CharSequence newCapsuleString = capsuleString + selectedContact.contactName + ", ";
        mTextCapsule.setText(newCapsuleString);
    }

    private boolean checkValidNumber(String number) {
        return true;
    }

    private void removed(String phoneNumberExString) {
        int selCount = mBridge.getSelectedCount();
        // The hint returns when the bridge holds no recipients.
        if (selCount <= 0) {
            mEditText.setHint(R.string.mms_new_sms_edit_text_hint);
        }

        setEditing();

        // The capsule is rebuilt from the bridge's full list rather than edited, so after a
        // removal it matches the bridge; an empty list gives empty text.
        List<SelectContactBridge.SelectedContact> selectedContacts = mBridge.getSelectedContacts();
        String newString = "";
        for (SelectContactBridge.SelectedContact selectedContact : selectedContacts) {
            newString += selectedContact.contactName + ", ";
        }

        mTextCapsule.setText(newString);
    }

    /**
     * Focuses the field and puts the cursor after its last character.
     */
    private void setEditing() {
        Log.d("TAG", "handleFocus2");
        mEditText.requestFocus();
        mEditText.setSelection(mEditText.getText().length());
    }

    private EditText mEditText;
    private LayoutInflater mLayoutInflater;
    private MmsToolPanel mMmsToolPanel;
    private SelectContactBridge mBridge;
    private TextView mTextCapsule;

    @Override
    public void onCleared() {

    }

    @Override
    public void setBridge(SelectContactBridge bridge) {
        mBridge = bridge;
    }

    @Override
    public void onRemoved(String phoneNumberEx) {
        removed(phoneNumberEx);
    }

    @Override
    public void onAdded(SelectContactBridge.SelectedContact myContactInfo) {
        add(myContactInfo);
    }
}
