/*
 * A compose bar for text messages that wires an edit box, a speech-input button and one or two
 * send buttons, and resizes itself between layout modes as the soft keyboard opens and closes.
 * Keyboard events arrive through onOpened and onClosed, which post relayout calls so sizes are
 * read after the current layout pass. The panel height is the parent's height minus the bottom
 * edge of the sibling named by the "above" attribute. Recipients come from the SelectContactBridge
 * passed to setBridge. Sending sends and stores one SMS per recipient, opens the conversation or
 * the message list, and finishes the host activity.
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
import com.syvaria.mms.ui.MmsConversationActivity;
import com.syvaria.mms.ui.MmsListActivity;
import com.syvaria.mms.ui.widget.SelectContactBridge.SelectedContact;

import java.util.List;

public class MmsToolPanel1 extends LinearLayout implements SelectContactBridge.IBridgeReceiver, ResizeLayout.IInputKeyboardListener
{
	private static final String TAG = "MmsToolPanel";

	/**
	 * Layout modes kept in mStatus and returned by getToolStatus.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_HALF_FULL = 1;
	public static final int STATUS_FULL = 2;

	public interface IMmsToolPanelCallback
	{
		void startAsr();
		
		void onTouchUp();
		
		void onFocusChanged(boolean focus);
	}

	/**
	 * -1 means no SIM is fixed for this panel; updatePhoneBtnStatus and SendSmsClick both test for
	 * it.
	 */
	private int mMmsPhoneId = -1;

	/**
	 * Resource id of the sibling view whose bottom edge marks the top of this panel. It stays 0
	 * when the attribute is absent, and onOpened then does nothing.
	 */
	private int mAboveResIds;

	private View mLayoutBtnPanel;

	private SyvariaEditText mEditText;

	private View mBtnSendSms;

	private View mBtnStartAsr;
	
	private View mBtnChooseMmsPic;	
	
	private View mLayoutAsr;

	private View mLayoutSingle;
	
	private View mLayoutMulti;

	private View mBtnMultiSendSms1;

	private View mBtnMultiSendSms2;

	private int mStatus = STATUS_NORMAL;
	
	private IMmsToolPanelCallback mCallback;

	private SelectContactBridge mBridge;

	private OnTouchListener mEditTextTouch = new OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (null != mCallback)
				{
					mCallback.onTouchUp();
				}
			}
			// Returning false lets the edit text still handle the touch itself, for the cursor and
			// the keyboard.
			return false;
		}
	};
	
	private OnClickListener mBtnStartAsrClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// If the field had focus, clearing it first makes the focus callback report false
			// before speech input starts.
			mEditText.clearFocus();
			if (mCallback != null)
			{
				mCallback.startAsr();
			}
		}
	};

	private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener()
	{

		@Override
		public void onFocusChange(View v, boolean focused)
		{
			if (null != mCallback)
			{
				mCallback.onFocusChanged(focused);
			}
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The send button is enabled only while the field holds text; SendSmsClick still
			// checks for an empty body.
			if (TextUtils.isEmpty(s))
			{
				mBtnSendSms.setEnabled(false);
			}
			else
			{
				mBtnSendSms.setEnabled(true);
			}
			if (mStatus == STATUS_HALF_FULL && mEditText.getLineCount() > mEditText.getMaxLine())
			{
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}
	};

	public MmsToolPanel1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// With attachToRoot true the bar's children become direct children of this layout, so
		// onFinishInflate can find them by id.
		LayoutInflater.from(context).inflate(R.layout.inc_mms_send_bar, this, true);
		initAttributes(attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		mLayoutBtnPanel = findViewById(R.id.layout_sms_btn_panel);
		mEditText = (SyvariaEditText)findViewById(R.id.edittext_sms);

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

    public void setPhoneId(int phoneId){
         mMmsPhoneId = phoneId;
         // Re-evaluates single versus per-SIM send buttons for the new id.
         updatePhoneBtnStatus();
    }

    // Show one send button per SIM when no SIM is fixed and several are inserted
    private void updatePhoneBtnStatus(){
        // Example: no fixed SIM and two SIMs inserted shows the layout with buttons for SIM 0 and
        // SIM 1. A fixed SIM, or a single SIM, shows the single button.
        int c = Plaforms.getPlaformManager().getInsertedSimCount(getContext());
        if(mMmsPhoneId==-1 && c>1){
            mLayoutSingle.setVisibility(View.GONE);
            mLayoutMulti.setVisibility(View.VISIBLE);
        } else {
            mLayoutSingle.setVisibility(View.VISIBLE);
            mLayoutMulti.setVisibility(View.GONE);
        }
    }

	public void setCallback(IMmsToolPanelCallback mCallback)
	{
		this.mCallback = mCallback;
	}

	public void addSmsBody(String text)
	{
		// Appends to the current text, puts the cursor at the end, then returns the panel to
		// normal height.
		mEditText.setText(mEditText.getText() + text);

		mEditText.setSelection(mEditText.getText().length());
		    relayoutToNormal();
	}

	public void scroll()
	{
		// Starts at the top, waits 200 ms for the line count to settle, then animates scrollY down
		// to the last line. Example: 4 lines of 40 px scroll 120 px over 600 ms.
		mEditText.setSelection(0);
		postDelayed(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				int duration = mEditText.getLineCount() * 150;
				int scrollValue = (mEditText.getLineCount() - 1) * mEditText.getLineHeight();
				// ObjectAnimator needs API 11; on older systems nothing scrolls.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					ObjectAnimator oa = ObjectAnimator.ofInt(mEditText, "scrollY", 0, scrollValue);
					oa.setInterpolator(new DecelerateInterpolator());
					oa.setDuration(duration);
					oa.start();
				}
			}
		}, 200);

	}

	public int getToolStatus()
	{
		return mStatus;
	}

	private void initAttributes(AttributeSet attrs)
	{
		// A null namespace reads an unprefixed "above" attribute. Only a positive resource id is
		// kept.
		int temp = attrs.getAttributeResourceValue(null, "above", 0);
		if (temp > 0)
		{
			mAboveResIds = temp;
		}
	}

	private void initView()
	{
		mEditText.setOnFocusChangeListener(mFocusChangeListener);
		mEditText.setOnTouchListener(mEditTextTouch);
		mEditText.addTextChangedListener(mTextWatcher);
		// -1 makes the single button use the panel's mMmsPhoneId, while the two multi buttons
		// force SIM 0 and SIM 1.
		mBtnSendSms.setOnClickListener(new SendSmsClick(-1));
		mBtnMultiSendSms1.setOnClickListener(new SendSmsClick(0));
		mBtnMultiSendSms2.setOnClickListener(new SendSmsClick(1));
		mBtnStartAsr.setOnClickListener(mBtnStartAsrClick);
		
		// The TextWatcher fires only on changes, so the initial empty state disables the button
		// here.
		if (TextUtils.isEmpty(mEditText.getText().toString()))
		{
			mBtnSendSms.setEnabled(false);
		}

        if(!BuildInfo.ENABLE_SEND_MMS){
            mBtnChooseMmsPic.setVisibility(View.GONE);
        }


        // The speech-input layout is shown only when the platform returns an ASR that reports
        // support.
        IAsr asr = Plaforms.getPlaformManager().createAsr(mContext);
        if (asr != null && asr.isSupport()) {
            mLayoutAsr.setVisibility(View.VISIBLE);
        } else {
            mLayoutAsr.setVisibility(View.GONE);
        }
        updatePhoneBtnStatus();

        // After 2000 ms, if the input method is in fullscreen mode, the panel switches to
        // half-full height.
        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isFullscreenMode())
                    relayoutToHalfFull();
            }
        },2000);

     }

	/**
	 * Bridge changes are ignored here; the recipients are read from the bridge at send time.
	 */
	@Override
	public void onAdded(SelectedContact contact)
	{

	}

	@Override
	public void onRemoved(String number)
	{

	}

	@Override
	public void onCleared()
	{

	}

	/**
	 * The bridge must be set before a send button is clicked, because SendSmsClick reads
	 * recipients from it.
	 */
	@Override
	public void setBridge(SelectContactBridge bridge)
	{
		this.mBridge = bridge;
	}

	@Override
	public void onOpened(int height)
	{
		if (mAboveResIds > 0)
		{
			Log.d(TAG, "onOpened height=" + height + " mAboveResIds=" + mAboveResIds);
			post(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "... " + mEditText.getLineHeight() + " " + mEditText.getLineCount() + " " + mEditText.getHeight() + " mStatus="
							+ mStatus + " maxline=" + mEditText.getMaxLine());
					// Expands when in normal mode, or when the text still fits within the edit
					// box's max lines.
					if (mStatus == STATUS_NORMAL || mEditText.getLineCount() <= mEditText.getMaxLine())
					{
						relayoutToHalfFull();
					}
				}
			});
		}
	}

	@Override
	public void onClosed(int height)
	{
		Log.d(TAG, "onClosed height=" + height);
		post(new Runnable()
		{
			@Override
			public void run()
			{
				relayoutToNormal();
			}
		});
	}

	private void relayoutToHalfFull()
	{
		mStatus = STATUS_HALF_FULL;
		mLayoutBtnPanel.setVisibility(View.VISIBLE);
		// Example: parent 1000 px high and the above view's bottom at 300 px gives a 700 px panel.
		View v = ((ViewGroup)getParent()).findViewById(mAboveResIds);
		int bottom = v.getBottom();
		int ph = ((ViewGroup)getParent()).getHeight();

		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = ph - bottom;
		setLayoutParams(lp);
		mEditText.setGravity(Gravity.TOP);

		Log.d(TAG, "relayoutToHalfFull bottom=" + bottom + " ph=" + ph + " h=" + lp.height);
	}

	private void relayoutToFull()
	{
		mStatus = STATUS_FULL;
		mLayoutBtnPanel.setVisibility(View.VISIBLE);
		int ph = ((ViewGroup)getParent()).getHeight();

		ViewGroup.LayoutParams lp = getLayoutParams();
		// Full mode takes the whole parent height, ignoring the above view.
		lp.height = ph;
		setLayoutParams(lp);
		mEditText.setGravity(Gravity.TOP);

		Log.d(TAG, "relayoutToFull parentHeight=" + ph);
	}

	private void relayoutToNormal()
	{
		mStatus = STATUS_NORMAL;
		mLayoutBtnPanel.setVisibility(View.VISIBLE);
		// Uses the same height formula as relayoutToHalfFull; only mStatus differs.
		View v = ((ViewGroup)getParent()).findViewById(mAboveResIds);
		int bottom = v.getBottom();
		int ph = ((ViewGroup)getParent()).getHeight();
		// A body added before the first layout (a prefilled new message) waits for the sizes.
		if (ph == 0) {
			post(new Runnable() {
				@Override
				public void run() {
					relayoutToNormal();
				}
			});
			return;
		}

		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = ph - bottom;
		setLayoutParams(lp);
		mEditText.setGravity(Gravity.TOP);
	}

	/**
	 * Sends the current text to every selected recipient on one SIM, then navigates away.
	 */
	private class SendSmsClick implements OnClickListener
	{
	    /**
	     * -1 means use the panel's mMmsPhoneId.
	     */
	    private int mPhoneId= -1;

		private SendSmsClick(int phoneid)
		{
            mPhoneId = phoneid;
		}

		@Override
		public void onClick(View v)
		{
			String smsBody = mEditText.getText().toString();
			if (TextUtils.isEmpty(smsBody))
			{
				ToastUtil.showTimeShort(getContext().getString(R.string.mms_send_sms_failed_sms_empty_hint));
				return;
			}


			if (mCallback != null)
			{
				// The callback receives a touch-up before sending, as it does when the edit box is
				// released.
				mCallback.onTouchUp();
			}

			List<SelectedContact> selContacts = mBridge.getSelectedContacts();

			if (selContacts.isEmpty())
			{
				ToastUtil.showTimeShort(getContext().getString(R.string.mms_send_sms_failed_contact_empty_hint));
				return;
			}
            // Example: the SIM 1 button on a device where the platform reports no phone 1 passes
            // -1 instead.
            int id;
            if(mPhoneId==-1){
                id= mMmsPhoneId;
            }else{
                id = mPhoneId;
            }
            boolean isFound=Plaforms.getPlaformManager().isPhoneExist(mContext,id);
            if(!isFound) id=-1;

			boolean isFailed = false;
			// Every recipient is tried even after a failure. Any null result stops before
			// navigation, but messages already sent stay sent.
			for (SelectedContact selContact : selContacts)
			{
				SmsInfo sms = XmsBiz.getInstance().sendAndStoreSms(smsBody, PhoneNumberEx.valueOf(selContact.contactNumber),id);
				if (sms == null)
				{
					isFailed = true;
				}
			}

			if (isFailed)
			{
				ToastUtil.showTimeShort(getContext().getString(R.string.mms_send_sms_failed));
				return;
			}

			//可以跳转了
			if (selContacts.size() == 1)
			{
				ContactInfo contact = ContactBiz.getInstance().findOneContactByPhoneNumber(PhoneNumberEx.valueOf(selContacts.get(0).contactNumber));
				long contactId = contact == null ? 0 : contact.contactId;
				MmsConversationActivity.startMmsConversationAct(getContext(), contactId, selContacts.get(0).contactNumber);
			}
			else
			{
				MmsListActivity.startMmsListActivity(getContext());
			}
			// The composer closes only when hosted directly by an Activity.
			if(getContext() instanceof Activity){
				((Activity)getContext()).finish();
			}
		}
	}

}
