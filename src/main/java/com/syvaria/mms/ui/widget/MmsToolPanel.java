/*
 * Implements the message composer bar: it inflates a text field, send buttons, an optional
 * speech-input entry and a hidden button panel into itself, and resizes itself between normal and
 * half-full heights. Keyboard open and close events from ResizeLayout, and touches on the text
 * field, drive those resizes; half-full fills the parent below the view whose id comes from the
 * "above" XML attribute. A send click reads the text, pulls recipients from the
 * SelectContactBridge given through setBridge, sends to each, then opens a conversation or list
 * screen and finishes the host activity. Host reactions go through IMmsToolPanelCallback, which
 * may be left null.
 */
package com.syvaria.mms.ui.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.SmsInfo;
import com.syvaria.contact.ui.widget.SyvariaEditText;
import com.syvaria.contact.ui.widget.ResizeLayout;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.library.tools.ReflectUtil;
import com.syvaria.mms.ui.MmsConversationActivity;
import com.syvaria.mms.ui.MmsListActivity;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 短信发送工具条
 *
 */
public class MmsToolPanel extends LinearLayout
        implements SelectContactBridge.IBridgeReceiver, ResizeLayout.IInputKeyboardListener {

    private static final String TAG = "MmsToolPanel";

    /**
     * Height states kept in mStatus; the relayout methods set them, onOpened reads mStatus, and
     * getToolStatus returns it.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_HALF_FULL = 1;
    public static final int STATUS_FULL = 2;

    private int mStatus = STATUS_NORMAL;

    private IMmsToolPanelCallback mCallback;

    private SelectContactBridge mBridge;
    private View mLayoutBtnPanel;
    private SyvariaEditText mEditText;
    private View mBtnChooseMmsPic;
    private View mBtnStartAsr;
    private View mBtnSendSms;
    private View mBtnMultiSendSms1;
    private View mBtnMultiSendSms2;
    private View mLayoutSingle;
    private View mLayoutMulti;
    private View mLayoutAsr;
    /**
     * Resource id read from the "above" attribute; it stays 0 when absent, and then onOpened never
     * switches to half-full.
     */
    private int mAboveResIds;

    /**
     * -1 means no SIM chosen for this panel; with more than one inserted SIM that shows the two
     * per-SIM send buttons.
     */
    private int mMmsPhoneId = -1;

    public MmsToolPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are attached at construction, so the findViewById calls in onFinishInflate can
        // resolve them.
        LayoutInflater.from(context).inflate(R.layout.inc_mms_send_bar, this, true);
        initAttributes(attrs);
    }

    @Override
    protected void onFinishInflate() {
        mLayoutBtnPanel = findViewById(R.id.layout_sms_btn_panel);
        mEditText = (SyvariaEditText) findViewById(R.id.edittext_sms);
        mBtnChooseMmsPic = findViewById(R.id.btn_choose_mms_pic);
        mBtnStartAsr = findViewById(R.id.btn_asr);
        mBtnSendSms = findViewById(R.id.btn_send_sms);

        mLayoutSingle = findViewById(R.id.layout_single_send_sms);
        mLayoutMulti = findViewById(R.id.layout_multi_send_sms);
        mBtnMultiSendSms1 = findViewById(R.id.btn_multi_send_sms_1);
        mBtnMultiSendSms2 = findViewById(R.id.btn_multi_send_sms_2);
        mLayoutAsr = findViewById(R.id.layout_asr);

        initView();
    }

    public void setPhoneId(int phoneId) {
        mMmsPhoneId = phoneId;
        updatePhoneBtnStatus();
    }

    /**
     * Example: phone id -1 with 2 SIMs shows the multi layout; phone id 0 with 2 SIMs, or -1 with
     * 1 SIM, shows the single layout.
     */
    private void updatePhoneBtnStatus() {
        int phoneCount = Plaforms.getPlaformManager().getInsertedSimCount(getContext());

        if (mMmsPhoneId == -1 && phoneCount > 1) {
            mLayoutSingle.setVisibility(GONE);
            mLayoutMulti.setVisibility(VISIBLE);
        } else {
            mLayoutSingle.setVisibility(VISIBLE);
            mLayoutMulti.setVisibility(GONE);
        }
    }

    public void setCallback(IMmsToolPanelCallback callback) {
        mCallback = callback;
    }

    /**
     * Appends rather than replaces, moves the cursor to the end, and collapses the panel; the
     * collapsed height grows if the text now wraps.
     */
    public void addSmsBody(String str) {
        mEditText.setText(mEditText.getText() + str);
        // 光标定位到最新输入的位置
        mEditText.setSelection(mEditText.getText().length());
        relayoutToNormal();
    }

    /**
     * Moves the cursor to the start, then after 200 ms animates scrollY from 0 to (lines − 1) ×
     * line height over lines × 150 ms; e.g. 4 lines of 40 px scroll to 120 px in 600 ms. Below API
     * 11 only the cursor moves.
     */
    public void scroll() {
        mEditText.setSelection(0);

        postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    int line = mEditText.getLineCount();
                    int duration = line * 150;
                    int scrollHeight = (mEditText.getLineCount() - 1) * mEditText.getLineHeight();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator anim = ObjectAnimator.ofInt(mEditText,
                                "scrollY",
                                0,
                                scrollHeight);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(duration);
                        anim.start();
                    }
                }
            }, 200
        );
    }

    public int getToolStatus() {
        return mStatus;
    }

    private void initAttributes(AttributeSet attrs) {
        // Reads the attribute without a namespace and defaults to 0, so a missing or non-resource
        // value leaves mAboveResIds unset.
        int stringId = attrs.getAttributeResourceValue(null, "above", 0);
        if (stringId > 0) mAboveResIds = stringId;
    }

    private void initView() {
        mEditText.setOnFocusChangeListener(mFocusChangeListener);
        mEditText.setOnTouchListener(mEditTextTouch);
        mEditText.addTextChangedListener(mTextWatcher);

        // -1 makes the click use mMmsPhoneId; 0 and 1 pick a SIM slot directly.
        mBtnSendSms.setOnClickListener(new SendSmsClick(-1));
        mBtnMultiSendSms1.setOnClickListener(new SendSmsClick(0));
        mBtnMultiSendSms2.setOnClickListener(new SendSmsClick(1));

        mBtnStartAsr.setOnClickListener(mBtnStartAsrClick);
        // The button panel starts hidden and is shown only by the half-full and full relayouts.
        mLayoutBtnPanel.setVisibility(GONE);

        // Sets the initial state; mTextWatcher keeps the send button in step afterwards.
        if (TextUtils.isEmpty(mEditText.getText().toString())) {
            mBtnSendSms.setEnabled(false);
        }

        if (!BuildInfo.ENABLE_SEND_MMS) {
            mBtnChooseMmsPic.setVisibility(View.GONE);
        }

        IAsr asr = Plaforms.getPlaformManager().createAsr(mContext);

        // Speech input is offered only when the platform returns an engine that reports support.
        if (asr != null && asr.isSupport()) {
            mLayoutAsr.setVisibility(View.VISIBLE);
        } else {
            mLayoutAsr.setVisibility(View.GONE);
        }

        updatePhoneBtnStatus();
    }

    private View.OnClickListener mBtnStartAsrClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing focus first fires mFocusChangeListener, which hides the keyboard and
            // reports the focus loss before the host starts speech input.
            mEditText.clearFocus();
            if (mCallback != null) mCallback.startAsr();
        }
    };

    private View.OnTouchListener mEditTextTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (mCallback != null) mCallback.onTouchUp();
                MmsToolPanel.this.onEditTextTouchUp();
            }
            // Returning false lets the text field still handle the touch itself, so cursor
            // placement and focus work as usual.
            return false;
        }
    };

    private View.OnFocusChangeListener mFocusChangeListener
            = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Losing focus hides the soft keyboard for this window.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (mCallback != null) mCallback.onFocusChanged(hasFocus);
        }
    };

    /**
     * Waits 1500 ms on the main thread before checking, then shrinks to half-full only if the
     * input method is in fullscreen mode.
     */
    private void onEditTextTouchUp() {
        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (MmsToolPanel.this.isFullScreenMode()) {
                    MmsToolPanel.this.relayoutToHalfFull();
                }
            }
        }, 1500);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Only the single-SIM send button is toggled; the two per-SIM buttons stay enabled and
            // rely on the empty-text check in SendSmsClick.
            if (TextUtils.isEmpty(charSequence)) {
                mBtnSendSms.setEnabled(false);
            } else {
                mBtnSendSms.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Bridge notifications are ignored; the panel reads the selected contacts from the bridge at
     * send time.
     */
    @Override
    public void onAdded(SelectContactBridge.SelectedContact contact) {
        //nothing to do
    }

    @Override
    public void onRemoved(String contactNumber) {
        //nothing to do
    }

    @Override
    public void onCleared() {
        //nothing to do
    }

    @Override
    public void setBridge(SelectContactBridge bridge) {
        mBridge = bridge;
    }

    @Override
    public void onOpened(int keyboardHeight) {
        // Runs only when an above view is configured; the post defers the resize until after the
        // current layout pass, and it happens while in normal state or while the line count stays
        // within the field's max lines.
        if (mAboveResIds > 0) {
            Log.d(TAG, "onOpened height=" + keyboardHeight +  " mAboveResIds=" + mAboveResIds);
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "... " + mEditText.getLineHeight() + " " + mEditText.getLineCount() + " " + mEditText.getHeight()
                        + " mStatus=" + mStatus + " maxline=" + mEditText.getMaxLine());
                    if (MmsToolPanel.this.mStatus == STATUS_NORMAL || mEditText.getLineCount() <= mEditText.getMaxLine()) {
                        MmsToolPanel.this.relayoutToHalfFull();
                    }
                }
            });
        }
    }

    @Override
    public void onClosed(int keyboardHeight) {
        Log.d(TAG, "onClosed height=" + keyboardHeight);
        // Any keyboard close collapses the panel back to normal height.
        post(new Runnable() {
            @Override
            public void run() {
                MmsToolPanel.this.relayoutToNormal();
            }
        });
    }

    /**
     * Height is the parent's height minus the bottom edge of the above view; e.g. a 1200 px parent
     * with the above view ending at 300 px gives 900 px. The parent must be a ViewGroup containing
     * that view.
     */
    private void relayoutToHalfFull() {
        mStatus = STATUS_HALF_FULL;
        mLayoutBtnPanel.setVisibility(VISIBLE);
        mEditText.requestFocus();

        View aboveView = ((ViewGroup)getParent()).findViewById(mAboveResIds);
        int bottom = aboveView.getBottom();
        int parentHeight = ((ViewGroup)getParent()).getHeight();

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.height = parentHeight - bottom;
        this.setLayoutParams(lp);
        mEditText.setGravity(Gravity.TOP);
        Log.d(TAG, "relayoutToHalfFull bottom=" + bottom+ " ph=" + parentHeight + " h=" + lp.height);
    }

    /**
     * Takes the parent's full height, covering any view above it.
     */
    private void relayoutToFull() {
        mStatus = STATUS_FULL;
        mLayoutBtnPanel.setVisibility(VISIBLE);
        mEditText.requestFocus();

        int parentHeight = ((ViewGroup)getParent()).getHeight();

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.height = parentHeight;
        this.setLayoutParams(lp);
        mEditText.setGravity(Gravity.TOP);
        Log.d(TAG, "relayoutToFull parentHeight=" + parentHeight);
    }

    /**
     * Uses the dimension height, scaled by 1.3 when the text spans several lines; the compound
     * assignment truncates back to int, so 100 px becomes 130 px.
     */
    private void relayoutToNormal() {
        mStatus = STATUS_NORMAL;
        mLayoutBtnPanel.setVisibility(GONE);
        int toolH = getContext().getResources().getDimensionPixelSize(R.dimen.mms_tool_panel);

        if (mEditText.getLineCount() > 1) {
            toolH *= 1.3f;
        }
        ViewGroup.LayoutParams lp = this.getLayoutParams();

        // Layout params are null before the view is attached to a parent; then only the state and
        // panel visibility change.
        if (lp != null) {
            lp.height = toolH;
            this.setLayoutParams(lp);
            mEditText.setGravity(Gravity.CENTER_VERTICAL);
        }

        Log.d(TAG, "relayoutToNormal height=" + toolH);

    }

    /**
     * Reads the private mCurId field of InputMethodManager by reflection to get the current input
     * method id; an id containing the given substring counts as fullscreen, otherwise the
     * manager's own flag decides. Any failure, including a missing field or null id, yields false.
     */
    private boolean isFullScreenMode() {
        boolean result = false;
        try {
            InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            Field mCurField = mgr.getClass().getDeclaredField("mCurId");
            mCurField.setAccessible(true);

            String ime = (String) ReflectUtil.getFieldValue(mgr, mCurField);
            if (ime.contains("com.baidu.input_miold")) {
                return true;
            }

            result = mgr.isFullscreenMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * One instance per send button, holding that button's SIM slot or -1.
     */
    private class SendSmsClick implements View.OnClickListener {
        private int mPhoneId = -1;
        private SendSmsClick(int phoneId) {
            this.mPhoneId = phoneId;
        }

        @Override
        public void onClick(View view) {
            String str = mEditText.getText().toString();

            // Empty text stops the send with a toast before any recipient check.
            if (TextUtils.isEmpty(str)) {
                ToastUtil.showTimeShort(getContext().getString(R.string.mms_send_sms_failed_sms_empty_hint));
                return;
            }

            if (mCallback != null) mCallback.onTouchUp();
            List<SelectContactBridge.SelectedContact> selContacts
                    = mBridge.getSelectedContacts();
            if (selContacts.isEmpty()) {
                ToastUtil.showTimeShort(getContext().getString(R.string.mms_send_sms_failed_contact_empty_hint));
                return;
            }

            SmsInfo smsInfo = null;
            // Example: the single button (-1) with mMmsPhoneId 1 sends on slot 1; if that phone
            // does not exist, -1 is passed instead.
            int phoneId = mPhoneId == -1 ? mMmsPhoneId : mPhoneId;

            if (!Plaforms.getPlaformManager().isPhoneExist(mContext, phoneId)) {
                phoneId = -1;
            }

            boolean failed = false;

            // Every recipient is tried even after a failure; one null result marks the whole send
            // as failed.
            for (SelectContactBridge.SelectedContact c : selContacts) {
                smsInfo = XmsBiz.getInstance().sendAndStoreSms(
                        str, PhoneNumberEx.valueOf(c.contactNumber), phoneId);

                if (smsInfo == null) failed = true;
            }

            if (failed) {
                ToastUtil.showTimeShort(getContext().getString(R.string.mms_send_sms_failed));
            } else {
                // One recipient opens its conversation, using contact id 0 when no contact matches
                // the number; several recipients open the message list.
                if (selContacts.size() == 1) {
                    long contactId = 0;
                    ContactInfo contactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(
                            PhoneNumberEx.valueOf(selContacts.get(0).contactNumber));
                    if (contactInfo != null) contactId = contactInfo.contactId;
                    MmsConversationActivity.startMmsConversationAct(
                            getContext(), contactId, selContacts.get(0).contactNumber);
                } else {
                    MmsListActivity.startMmsListActivity(getContext());
                }

                Context context = getContext();

                // Finishes the host screen only when the panel's context is an Activity.
                if (context instanceof Activity) {
                    ((Activity) MmsToolPanel.this.getContext()).finish();
                }
            }

        }
    }

    /**
     * Host hooks: a touch release on the field or a send click, the speech button, and focus
     * changes of the text field.
     */
    public interface IMmsToolPanelCallback {
        void onTouchUp();
        void startAsr();
        void onFocusChanged(boolean hasFocus);
    }


}
