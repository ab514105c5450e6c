/*
 * A recipient input: the user types dialable characters into an EditText, and a committed number
 * becomes a selected contact through SelectContactBridge. The bridge then calls onAdded, onRemoved
 * or onCleared, and this view rebuilds a comma-separated capsule of names. When the input is
 * unfocused and more than one contact is selected, a count text replaces the input. setBridge must
 * be called before any input, because commit, delete and the contact-list button use the bridge
 * without a null check. The contact-list button opens MmsContactSelectionActivity with the numbers
 * already selected.
 */
package com.syvaria.contact.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.ui.MmsContactSelectionActivity;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.ArrayList;
import java.util.List;

public class SyvariaSelectContactView1 extends FrameLayout implements SelectContactBridge.IBridgeReceiver {

    /**
     * Only these characters can stay at the end of the input. Any other last character, such as a
     * comma or space, triggers a commit.
     */
    private static final char[] sValidKeys = new char[]{'1', '2', '3', '4', '5',
            '6', '7', '8', '9', '0', '+', '-'};

    private LayoutInflater mLayoutInflater;
    private EditText mEditText;
    private TextView mTextCapsule;
    private TextView mTextCountDesc;
    private View mBtnSelContact;
    private View mBtnDelContact;

    private SelectContactBridge mBridge;
    /**
     * Optional. It receives the current input text after every text change.
     */
    private ISelectViewCallback mCallback;

    public interface ISelectViewCallback {
        void onChanged(String inputString);
    }

    public SyvariaSelectContactView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SyvariaSelectContactView1(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // set inflater.
        mLayoutInflater = LayoutInflater.from(getContext());

        // inflate layout.
        View convertView = mLayoutInflater.inflate(
                R.layout.widget_syvaria_select_contact_view1, this, true);

        mEditText = (EditText) convertView.findViewById(R.id.edittext);
        mTextCapsule = (TextView) convertView
                .findViewById(R.id.text_contact_capsule);
        mTextCountDesc = (TextView) convertView
                .findViewById(R.id.text_total_desc);
        mBtnSelContact = convertView.findViewById(R.id.btn_to_contactlist);
        mBtnDelContact = convertView.findViewById(R.id.btn_delete_contact);

        mEditText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Returns false so the EditText still handles touches normally.
                return false;
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // commit the typed number when the input loses focus
                if (!hasFocus) {
                    // Losing focus commits any typed number, since '\n' means commit in inputKey.
                    inputKey('\n');
                }
                // Runs on gaining focus as well, so the input reappears in place of the count text
                // when focused.
                SyvariaSelectContactView1.this.relayout();
            }
        });
        mEditText.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
                boolean result = false;
                Log.d(SyvariaSelectContactView1.class.getSimpleName(),
                        "onKey=" + arg1 + " event=" + arg2.getAction() + " len="
                                + mEditText.getText().length());
                // delete key on empty input removes the last selected contact
                if (arg1 == KeyEvent.KEYCODE_DEL && arg2.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only a key-down on an empty input removes the last selected contact.
                    // Returning true consumes the event, and otherwise the delete edits the text
                    // normally.
                    if (mEditText.getText().length() == 0) {
                        mBridge.removeFromBack();
                        result = true;
                    }
                }
                return result;
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Log.d(SyvariaSelectContactView1.class.getSimpleName(),
                        "onTextChanged");
                // -1 marks empty input, so no key check happens.
                int lastKey = -1;
                if (!TextUtils.isEmpty(s)) {
                    lastKey = s.charAt(s.length() - 1);
                }
                if (lastKey >= 0) {
                    // Example: typing "138," ends in ','. The text is reset to "138", which fires
                    // this listener again with a valid last key, and then the commit selects 138
                    // and clears the input. Clearing fires the listener once more with empty text.
                    if (!isValidKey((char) lastKey)) {
                        mEditText.setText(s.subSequence(0, s.length() - 1));
                        inputKey('\n');
                    }
                }
                if (mCallback != null) {
                    // Reads the field rather than s, so the callback sees the text after any
                    // trimming or commit above.
                    mCallback.onChanged(mEditText.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBtnSelContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                List<SelectContactBridge.SelectedContact> selContacts = mBridge
                        .getSelectedContacts();
                List<String> selPhone = new ArrayList<String>();
                // A null selection list is sent as an empty list of numbers.
                if (selContacts != null) {
                    for (SelectContactBridge.SelectedContact sc : selContacts) {
                        selPhone.add(sc.contactNumber);
                    }
                }

                // The context must be an Activity, or this cast fails. The request code is 0.
                MmsContactSelectionActivity.startMmsContactSelAct(
                        (Activity) SyvariaSelectContactView1.this.getContext(), selPhone, 0);
            }
        });

        // The input starts focused with the cursor at the end.
        setEditing();
    }

    public boolean isEditMode() {
        // Edit mode means the input is visible. relayout hides it while the count text is shown.
        return mEditText.getVisibility() == View.VISIBLE;
    }

    public void intoEditMode() {
        mEditText.setVisibility(View.VISIBLE);
        mEditText.requestFocus();
    }

    public void handleFocus() {
        Log.d("TAG", "handleFocus");
        super.requestFocus();
        mEditText.requestFocus();
    }

    private void relayout() {
        // Without a bridge the selected count is unknown, so visibility stays as it is.
        if (mBridge == null) {
            return;
        }

        boolean isShowingEdit = true;
        // A focused input is always shown. When unfocused, more than one selection shows the count
        // text instead, for example 3 selected formats the capsule string with 3, while zero or
        // one selection shows the input.
        if (!mEditText.hasFocus()) {
            isShowingEdit = false;
        }
        if (!isShowingEdit) {
            int count = mBridge.getSelectedCount();
            if (count > 1) {
                mEditText.setVisibility(View.GONE);
                mTextCountDesc.setVisibility(View.VISIBLE);
                mTextCountDesc.setText(getContext().getString(
                        R.string.mms_new_sms_contact_capsule_format, count));
            } else {
                mTextCountDesc.setVisibility(View.GONE);
                mEditText.setVisibility(View.VISIBLE);
            }
        } else {
            mEditText.setVisibility(View.VISIBLE);
            mTextCountDesc.setVisibility(View.GONE);
        }
    }

    private boolean isValidKey(char key) {
        boolean result = false;
        // A linear scan over the twelve allowed characters.
        for (int i = 0; i < sValidKeys.length; i++) {
            if (sValidKeys[i] == key) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void setSelectViewCallback(ISelectViewCallback callback) {
        mCallback = callback;
    }

    public void clearInput() {
        // Clearing fires onTextChanged, so the callback receives an empty string.
        mEditText.setText("");
    }

    public void inputKey(char key) {
        // '\n' commits, '\b' deletes the last character, and any other character is appended. On
        // commit, the contact is looked up by number and its name falls back to the raw number
        // when none is found. The bridge's onSelected is expected to report back through onAdded.
        if (key == '\n') { // enter phone number.
            String phoneNumber = mEditText.getText().toString();
            if (!TextUtils.isEmpty(phoneNumber)) {
                ContactInfo cInfo = ContactBiz.getInstance()
                        .findOneContactByPhoneNumber(
                                PhoneNumberEx.valueOf(phoneNumber)
                        );
                SelectContactBridge.SelectedContact contact = new SelectContactBridge.SelectedContact();
                contact.contactName = cInfo == null ? phoneNumber
                        : cInfo.contactName;
                contact.contactNumber = phoneNumber;

                mBridge.onSelected(contact);

                // Clearing after a commit means a later commit of the same text cannot repeat the
                // selection.
                mEditText.setText("");
            }
        } else {// delete input phone number.
            if (key == '\b') {
                String phoneNumber = mEditText.getText().toString();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    mEditText.setText(phoneNumber.substring(0,
                            phoneNumber.length() - 1));
                }
            } else {// input phone number.
                String str = mEditText.getText().toString() + key;
                mEditText.setText(str);
            }
        }

        if (key != '\n') {
            Log.d("TAG", "handleFocus1");
            // For edits other than a commit, the cursor moves to the end and focus returns to the
            // input, so typing continues after the last character.
            mEditText.setSelection(mEditText.getText().length());
            mEditText.requestFocus();
        }
    }

    private void add(SelectContactBridge.SelectedContact contact) {
        if (contact != null) {
            if (mBridge.getSelectedCount() > 0) {
                // The hint is cleared once any contact is selected. removed restores it when none
                // remain.
                mEditText.setHint("");
            }
            setEditing();

            // checkValidNumber returns true, so only an empty name keeps the capsule from being
            // rebuilt.
            if (!TextUtils.isEmpty(contact.contactName)
                    && checkValidNumber(contact.contactNumber)) {
                List<SelectContactBridge.SelectedContact> selectedList = mBridge
                        .getSelectedContacts();
                String textCapsule = "";

                // Each name is HTML-escaped and followed by a colored separator, so the text ends
                // with a separator. For example, names A and B give "A , B , ". Escaping makes
                // characters such as < or & show as typed.
                for (SelectContactBridge.SelectedContact inContact : selectedList) {
                    textCapsule += TextUtils.htmlEncode(inContact.contactName)
                            + "<font color='#BCD3E6'> , </font>";
                }
                SpannableString displayCapsule = new SpannableString(
                        Html.fromHtml(textCapsule));
                mTextCapsule.setText(displayCapsule);
                mEditText.setText("");
                relayout();
            }
        }
    }

    private void removed(String contactNumber) {
        // The capsule is rebuilt from the bridge's current list, not by removing the given number,
        // so it always matches the bridge.
        if (mBridge.getSelectedCount() <= 0) {
            mEditText.setHint(R.string.mms_new_sms_edit_text_hint);
        }
        setEditing();

        List<SelectContactBridge.SelectedContact> selectedList = mBridge.getSelectedContacts();
        String textCapsule = "";

        for (SelectContactBridge.SelectedContact inContact : selectedList) {
            textCapsule += TextUtils.htmlEncode(inContact.contactName)
                    + "<font color='#BCD3E6'> , </font>";
        }
        SpannableString displayCapsule = new SpannableString(
                Html.fromHtml(textCapsule));
        mTextCapsule.setText(displayCapsule);
        relayout();
    }

    private void cleared() {
        setEditing();
        // Clearing only empties the capsule and does not restore the hint.
        mTextCapsule.setText("");
        relayout();
    }

    private void setEditing() {
        Log.d("TAG", "handleFocus2");
        // Focus comes before moving the cursor to the end of the current text.
        mEditText.requestFocus();
        mEditText.setSelection(mEditText.getText().length());
    }

    private boolean checkValidNumber(String contactNumber) {
        return true;
    }

    // *************************** start override method
    // ***************************//

    @Override
    public void setBridge(SelectContactBridge bridge) {
        // The bridge is only stored here. Selection changes arrive through the three callbacks
        // below.
        mBridge = bridge;
    }

    @Override
    public void onRemoved(String contactNumber) {
        removed(contactNumber);
    }

    @Override
    public void onCleared() {
        cleared();
    }

    @Override
    public void onAdded(SelectContactBridge.SelectedContact contact) {
        add(contact);
    }
    // *************************** end override method
    // ***************************//
}
