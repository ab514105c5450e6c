/*
 * Shows one message conversation with a single phone number or contact. The intent extras are
 * resolved into a number and an optional contact, and then the views, the list adapter and the
 * tool panel are built from them. Every callback that reports a message change or a contact
 * change, except onXmsSituationChanged, goes to doUpdateUi, which refreshes the title and reloads
 * the adapter. The adapter reports the SIM card id once its data is ready, and the tool panel and
 * the call button then use it. Keyboard events switch the window flags according to the tool panel
 * status, and speech recognition results are added to the message body.
 */
package com.syvaria.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvaria.common.foundation.asr.IAsrCallback;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.widget.SyvariaFrameLayout;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.contact.ui.ContactUiUtil;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.contact.ui.widget.ResizeLayout;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.foundation.report.UserEventReporter;
import com.syvaria.mms.ui.widget.AsrPanel;
import com.syvaria.mms.ui.widget.MmsConversationAdapter;
import com.syvaria.mms.ui.widget.MmsToolPanel;
import com.syvaria.mms.ui.widget.SelectContactBridge;

public class MmsConversationActivity extends BaseActivity implements MmsToolPanel.IMmsToolPanelCallback,
		ResizeLayout.IInputKeyboardListener {
	
	/**
	 * Only the contact id and number extras are set here. The reply-number extra that initData
	 * also reads must be supplied by other callers.
	 */
	public static void startMmsConversationAct(Context context, long contactId, String phoneNumber) {
		Intent intent = new Intent(context, MmsConversationActivity.class);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		intent.putExtra(EXTRA_CONTACT_PHONE_NUMBER, phoneNumber);
		context.startActivity(intent);
	}
	
	/**
	 * Seeded in initView with this conversation's display name and number before it is handed to
	 * the tool panel.
	 */
	private SelectContactBridge mBridge = new SelectContactBridge();
	
	private static final String EXTRA_CONTACT_ID = "extra_contact_id";
	private static final String EXTRA_CONTACT_PHONE_NUMBER = "extra_contact_phone_number";

	private PhoneNumberEx mPhoneNumber;
	private ContactInfo mContactInfo;

	private View mLayoutTopbar;
	private SyvariaFrameLayout mLayoutMenuIco;
	private SyvariaListView mSyvariaListView;
	private MmsToolPanel mMmsToolPanel;

	private AsrPanel mAsrPanel;
	private ResizeLayout mResizeLayout;
	
	private View mBtnCall;
	private TextView mTopbarTitle;

	private MmsConversationAdapter mAdapter;
	/**
	 * 当前会话的手机卡ID
	 */
	private int mPhoneId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_mms_conversation);

		// The watchers are registered before initData, so onDestroy unregisters them even when the
		// activity finishes at once.
		XmsBiz.getInstance().registerWatcher(mXmsBizWatcher);
		XmsBiz.getInstance().registerRawWatcher(mXmsBizRawWatcher);
		ContactBiz.getInstance().registerWatcher(mContactBizWatcher);

		// setupView must run before initView, because initView and doUpdateUi read the view fields
		// that setupView fills.
		if (!initData()) {
			finish();
		} else {
			setupView();
			initView();
            bindEvent();
		}
	}
	
	@Override
	protected void onResume() {
		// The message watchers are added again here because onPause removes them. Message updates
		// therefore reach the screen only while the activity is in the foreground, while the
		// contact watcher stays registered until onDestroy.
		mAdapter.onResume();
		XmsBiz.getInstance().registerWatcher(mXmsBizWatcher);
		XmsBiz.getInstance().registerRawWatcher(mXmsBizRawWatcher);
		super.onResume();
	}

	@Override
	protected void onPause() {
		XmsBiz.getInstance().unregisterWatcher(mXmsBizWatcher);
		XmsBiz.getInstance().unregisterRawWatcher(mXmsBizRawWatcher);		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mAsrPanel != null) {
			mAsrPanel.destroy();
		}
		XmsBiz.getInstance().unregisterWatcher(mXmsBizWatcher);
		XmsBiz.getInstance().unregisterRawWatcher(mXmsBizRawWatcher);
		ContactBiz.getInstance().unregisterWatcher(mContactBizWatcher);
		// the adapter is missing when the activity finished early in onCreate
		if (mAdapter != null) {
			mAdapter.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The half-full status means the tool panel is open, so back closes the panel instead of
		// leaving the screen.
		if (mMmsToolPanel.getToolStatus() == MmsToolPanel.STATUS_HALF_FULL) {
			mMmsToolPanel.onClosed(-1);
		} else {
			super.onBackPressed();
		}
	}

	private boolean initData() {
		// The default of -1 and the <= 0 check treat an id of 0 as absent too. For example, an id
		// of 0 with both number strings empty returns false, and onCreate then finishes.
		long contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
		String phoneNumberStr = getIntent().getStringExtra(EXTRA_CONTACT_PHONE_NUMBER);
		String replyPhoneNumberStr = getIntent().getStringExtra("extra_reply_phone_number");
		if (contactId <= 0 && TextUtils.isEmpty(phoneNumberStr) && TextUtils.isEmpty(replyPhoneNumberStr)) {
			return false;
		} else {
			// 回复时以回复号码为准
			if(!TextUtils.isEmpty(replyPhoneNumberStr)){
				mPhoneNumber = PhoneNumberEx.valueOf(replyPhoneNumberStr);
				// On this path the contact is found by number, and any contact id extra is
				// ignored.
				mContactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(mPhoneNumber);
			}else{
				mPhoneNumber = PhoneNumberEx.valueOf(phoneNumberStr);
				mContactInfo = ContactBiz.getInstance().findContactByContactId(contactId);
			}
			return true;
		}

	}

	private void setupView() {
		mLayoutTopbar = findViewById(R.id.layout_mms_conversation_topbar);
		mTopbarTitle = (TextView)findViewById(R.id.text_topbar_title);
		mLayoutMenuIco = (SyvariaFrameLayout)findViewById(R.id.layout_menu_ico);
		mSyvariaListView = (SyvariaListView) findViewById(R.id.listview_mms_conversation_list);
		mMmsToolPanel = (MmsToolPanel) findViewById(R.id.layout_mms_toolbar);
		mAsrPanel = (AsrPanel) findViewById(R.id.asr_panel);
		mResizeLayout = (ResizeLayout) findViewById(R.id.layout_root);
		mBtnCall = findViewById(R.id.image_topbar_call);

	}

	private void initView() {
		// Until onDataReady fires, mPhoneId keeps -1, so a call placed before the data loads
		// passes -1 as the SIM card id.
		mAdapter = new MmsConversationAdapter(this, mPhoneNumber, mContactInfo, mSyvariaListView);
		mAdapter.registerAdapterListener(new SyvariaBaseAdapter.IAdapterListener() {
			@Override
			public void onDataReady() {
				mPhoneId = mAdapter.getPhoneId();
				mMmsToolPanel.setPhoneId(mPhoneId);
			}
		});
		mSyvariaListView.getListView().setAdapter(mAdapter);
		mTopbarTitle.setText(ContactInfoHelper.getDisplayName(this, mContactInfo, mPhoneNumber));
		SelectContactBridge.SelectedContact contact = new SelectContactBridge.SelectedContact();
		contact.contactName = ContactInfoHelper.getDisplayName(this, mContactInfo, mPhoneNumber);
		contact.contactNumber = mPhoneNumber.number;
		// Gives the tool panel this conversation's recipient as the selected contact before
		// setBridge hands it the bridge.
		mBridge.onSelected(contact);
		mMmsToolPanel.setCallback(this);
		mMmsToolPanel.setBridge(mBridge);
		doUpdateUi();

		// The tool panel is registered before the activity, yet onOpened still defers its read of
		// the panel status.
		mResizeLayout.addInputKeyboardListener(mMmsToolPanel);
		mResizeLayout.addInputKeyboardListener(this);
		
		mLayoutMenuIco.addOnLayoutChangeListener(new SyvariaFrameLayout.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// A left edge of 0 is taken to mean the menu icon is not laid out yet. For
				// example, with the title's right edge at 620 and the icon's left edge at 600, the
				// title is pinned between the parent's left edge and the icon. Otherwise it is
				// centred.
				if (mLayoutMenuIco.getLeft() != 0 
						&& mTopbarTitle.getRight() >= mLayoutMenuIco.getLeft()) {
					RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) mTopbarTitle.getLayoutParams();
					lay.addRule(RelativeLayout.LEFT_OF, mLayoutMenuIco.getId());
					lay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					mTopbarTitle.setLayoutParams(lay);
					mTopbarTitle.getParent().requestLayout();
				} else {
					RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) mTopbarTitle.getLayoutParams();
					lay.addRule(RelativeLayout.CENTER_IN_PARENT);
					mTopbarTitle.setLayoutParams(lay);
				}
			}
		});
	}
	
	private void bindEvent() {
        mBtnCall.setOnClickListener(mCallClick);
    }

    private View.OnClickListener mCallClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The previous event source is saved and restored after the dial call, so the value 7
			// only applies to reports made during this call.
			int originSource = UserEventReporter.getEventSource();
			UserEventReporter.setEventSource(7);
			// A known number is dialled after a SIM choice. Otherwise the contact record is
			// dialled, both with the current mPhoneId.
			if (mPhoneNumber != null) {
				ContactUiUtil.chooseSimCardToCall(MmsConversationActivity.this, mPhoneNumber.number, 
						mPhoneId, false);
			} else {
				ContactUiUtil.dialContact(MmsConversationActivity.this, mContactInfo, 
						mPhoneId, false);
			}
			UserEventReporter.setEventSource(originSource);
		}
	};
	
	private XmsBiz.IXmsBizWatcher mXmsBizWatcher = new XmsBiz.IXmsBizWatcher() {

		@Override
		public void onXmsSituationChanged() {
		}

		@Override
		public void onXmsDataChanged() {
			doUpdateUi();
		}
	};

	private XmsBiz.IXmsBizRawWatcher mXmsBizRawWatcher = new XmsBiz.IXmsBizRawWatcher() {

		@Override
		public void onRawXmsSentOf(XmsClassType smsClzType, long id) {
			doUpdateUi();
		}

		@Override
		public void onRawXmsSendingTimeoutOf(XmsClassType clzType, long smsId) {
			doUpdateUi();
		}

		@Override
		public void onRawXmsDeliveryOf(XmsClassType clzType, long smsId) {
			doUpdateUi();
		}

		@Override
		public void onRawNewXmsRecvOf(BaseXmsInfo xmsInfo) {
			doUpdateUi();
		}

		@Override
		public void onRawXmsSendingErrorOf(XmsClassType clzType, long smsId, int errCode) {
			doUpdateUi();
		}

	};

	private ContactBiz.IContactBizWatcher mContactBizWatcher = new ContactBiz.IContactBizWatcher() {

		@Override
		public void onContactDataChanged() {
			// This lets the title change, for example when the number is saved as a contact while
			// the screen is open.
			doUpdateUi();
		}
	};

	private void doUpdateUi() {
		// A conversation opened with no matching contact retries the lookup by number on every
		// refresh. Once a contact is found, it is kept and not looked up again.
		if (mContactInfo == null) {
			mContactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(mPhoneNumber);
		} 
		mTopbarTitle.setText(ContactInfoHelper.getDisplayName(this, mContactInfo, mPhoneNumber));
		mAdapter.reload(mContactInfo);
	}

	@Override
	public void startAsr() {
		// When begin returns false, the panel is hidden, so no stale panel stays on screen.
		if (mAsrPanel.begin(mAsrCallback)) {
			mAsrPanel.setVisibility(View.VISIBLE);
		} else {
			mAsrPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTouchUp() {
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
	}

	@Override
	public void onOpened(
			final int keyboardHeight) {
		Log.d("MmsConversationActivity", "onOpened");
		// This runs after a 100 ms delay, so the tool panel has set its status by the time it is
		// read. The full status switches the window to full screen.
		SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.d("MmsConversationActivity", "conv opened=" + mMmsToolPanel.getToolStatus());
				if (mMmsToolPanel.getToolStatus() == MmsToolPanel.STATUS_FULL) {
					setFullScreenInWindow();
				} else {
					setInScreenWindowFlags();					
				}
			}
		}, 100);
	}

	@Override
	public void onClosed(
			final int keyboardHeight) {
		// This is posted without a delay and always restores the in-screen flags, whatever the
		// tool panel status is.
		SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				setInScreenWindowFlags();
			}
		});
	}

	private IAsrCallback mAsrCallback = new IAsrCallback() {

		@Override
		public void onVolumeChanged(int currentVolume) {
		}

		@Override
		public void onSucceed(String foundVoice) {
			// A result that arrives after the panel was hidden is dropped. Empty text is not
			// appended, but the panel is still destroyed and the keyboard state is toggled.
			if (mAsrPanel.getVisibility() == View.VISIBLE) {
				if (!TextUtils.isEmpty(foundVoice)) {
					mMmsToolPanel.addSmsBody(foundVoice);
				}
				mAsrPanel.destroy();
				InputMethodManager imm = (InputMethodManager) getSystemService(
					      INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		@Override
		public void onFailed(int errorId) {
		}

		@Override
		public void onEnd() {
		}

		@Override
		public void onBegin() {
		}

		@Override
		public void onExit() {
			// Toggles the soft input with HIDE_NOT_ALWAYS, the same call that onSucceed makes
			// after a result.
			InputMethodManager imm = (InputMethodManager) getSystemService(
				      INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};
}
