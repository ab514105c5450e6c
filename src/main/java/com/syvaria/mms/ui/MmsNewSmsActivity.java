/*
 * Composes a new message: the user picks recipients and writes the body, with optional speech
 * input through an ASR panel. A SelectContactBridge links the contact entry view, the selected
 * list, the match list and the tool panel, so a recipient added from intent data, a picker result
 * or typing reaches every receiver. Recipients come from an smsto: or sms: data URI, the body from
 * one of three intent extras. The event-reporting source is switched on create and restored on
 * destroy.
 */
package com.syvaria.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syvaria.common.foundation.asr.IAsrCallback;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.ui.widget.SyvariaSelectContactView1;
import com.syvaria.contact.ui.widget.MatchContactListView;
import com.syvaria.contact.ui.widget.ResizeLayout;
import com.syvaria.contact.ui.widget.SelectedListView;
import com.syvaria.family.R;
import com.syvaria.home.foundation.report.UserEventReporter;
import com.syvaria.mms.ui.widget.AsrPanel;
import com.syvaria.mms.ui.widget.MmsToolPanel1;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MmsNewSmsActivity extends BaseActivity
		implements MmsToolPanel1.IMmsToolPanelCallback, ResizeLayout.IInputKeyboardListener {

	private static final String TAG = "MmsNewSmsActivity";
	private static final int STATUS_FIND_CONTACTS = 1;
	private static final int STATUS_WRITE_SMS_CONTENT = 2;
	private int mStatus = STATUS_FIND_CONTACTS;

	private ResizeLayout mResizeLayout;
	private MmsToolPanel1 mMmsToolPanel;
	private SyvariaSelectContactView1 mSelectContactView;
	private MatchContactListView mMatchListView;
	private View mBtnCompleted;
	private SelectedListView mSelectedListview;
	private View mLayoutSelectList;
	private SelectContactBridge mBridge = new SelectContactBridge();
	private AsrPanel mAsrPanel;

	/**
	 * Event source in effect before this screen opened; onDestroy puts it back.
	 */
	private int mOldSource = 0;
	private static final String EXTRA_SELECTED_PHONE_NUMBER = "extra_selected_phone_number";
	private static final String EXTRA_SMS_BODY = "extra_sms_body";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.disableSetWindowFlags();
		setContentView(R.layout.act_mms_new_sms1);
		setFullScreenInWindow();
		mOldSource = UserEventReporter.getEventSource();
		UserEventReporter.setEventSource(6);
		setupView();
		initView();
		bindEvent();
	}

	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		initData();
	}

	@Override
	public void onDestroy() {
		mAsrPanel.destroy();
		UserEventReporter.setEventSource(mOldSource);
		super.onDestroy();
	}

	private void setupView() {
		mResizeLayout = (ResizeLayout) findViewById(R.id.layout_root);
		mMmsToolPanel = (MmsToolPanel1) findViewById(R.id.layout_mms_toolbar);
		mSelectContactView = (SyvariaSelectContactView1) findViewById(R.id.select_contact_view);
		mMatchListView = (MatchContactListView) findViewById(R.id.list_match_contacts);
		mBtnCompleted = findViewById(R.id.layout_btn_bar);
		mSelectedListview = (SelectedListView) findViewById(R.id.listview_selected);
		mLayoutSelectList = findViewById(R.id.layout_selected_contact_list);
		mAsrPanel = (AsrPanel) findViewById(R.id.asr_panel);
	}

	private void initView() {
		// All four views receive selection updates from the bridge, and each also gets the bridge
		// to report its own changes.
		mBridge.addReceiver(mSelectContactView);
		mBridge.addReceiver(mSelectedListview);
		mBridge.addReceiver(mMmsToolPanel);
		mBridge.addReceiver(mMatchListView);
		mMmsToolPanel.setBridge(mBridge);
		mSelectContactView.setBridge(mBridge);
		mSelectedListview.setBridge(mBridge);
		mMatchListView.setBridge(mBridge); 
		mMmsToolPanel.setCallback(this);
		mSelectContactView.setSelectViewCallback(mSelectViewCallback);
		String body = getIntent().getStringExtra(EXTRA_SMS_BODY);
		// The body is taken from the first non-empty of: this screen's own extra, the sms_body
		// extra, then the standard text extra.
		if (TextUtils.isEmpty(body)) {
			body = getIntent().getStringExtra("sms_body");
			if (TextUtils.isEmpty(body)) {
				body = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			}
		}
		if (!TextUtils.isEmpty(body)) {
			mMmsToolPanel.addSmsBody(body);
		}
		// The tool panel and this activity both listen for keyboard open and close events from the
		// root layout.
		mResizeLayout.addInputKeyboardListener(mMmsToolPanel);
		mResizeLayout.addInputKeyboardListener(this);
		// Must run after the bridge receivers are added so recipients from the intent reach every
		// view.
		initData();
	}

	private void bindEvent() {
		mSelectContactView.setOnClickListener(mSelectContactClick);
		mBtnCompleted.setOnClickListener(mBtnCompletedClick);
		// Consumes clicks on the selected list so they don't reach the views below
		mSelectedListview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	private void initData() {
		// An smsto: URI is tried first; the sms: form is only read when that gives nothing.
		String phoneNumber = getIntentDataSmsTo();
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = getIntentDataSms();
		}
		if (!TextUtils.isEmpty(phoneNumber)) {
			// Numbers are comma-separated: smsto:555%2C777 decodes to 555,777 and adds two
			// recipients, while empty parts such as in 555,,777 are skipped.
			String[] phones = phoneNumber.split(",");
			if (phones != null) {
				for (String phone : phones) {
					if (!TextUtils.isEmpty(phone)) {
						ContactInfo contactInfo = ContactBiz.getInstance()
								.findOneContactByPhoneNumber(
										PhoneNumberEx.valueOf(phone));
						SelectContactBridge.SelectedContact selContact = new SelectContactBridge.SelectedContact();
						selContact.contactNumber = phone;
						// A number with no matching contact is shown under the number itself.
						selContact.contactName = contactInfo == null ? phone
								: contactInfo.contactName;
						// Adds to the current selection without clearing it, so a repeated new
						// intent appends recipients.
						mBridge.onSelected(selContact);
					}
				}
			}
		}
	}

	private String getIntentDataSmsTo() {
		String smsTo = getIntent().getDataString();
		String result;
		if (smsTo != null && smsTo.contains("smsto:")) {
			int index = smsTo.indexOf("smsto:");
			// Six is the length of smsto:, so the rest after the scheme is URL-decoded.
			result = Uri.decode(smsTo.substring(index + 6));
		} else {
			result = null;
		}
		return result;
	}

	private String getIntentDataSms() {
		String sms = getIntent().getDataString();
		String result;
		if (sms != null && sms.contains("sms:")) {
			int index = sms.indexOf("sms:");
			// Four is the length of sms:; unlike the smsto: path, the remainder is returned
			// without URL decoding.
			result = sms.substring(index + 4);
		} else {
			result = null;
		}
		return result;
	}

	private View.OnClickListener mSelectContactClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Does nothing until at least one recipient is chosen; the first click enters edit
			// mode and a click in edit mode opens the selected list.
			if (mBridge.getSelectedCount() > 0) {
				if (mSelectContactView.isEditMode()) {
					showSelectContactList();
				} else {
					mSelectContactView.intoEditMode();
				}
			}
		}

	};

	private View.OnClickListener mBtnCompletedClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideSelectContactList();
		}
	};

	private void showSelectContactList() {
		mSelectContactView.clearFocus();
		mMmsToolPanel.clearFocus();
		mLayoutSelectList.setVisibility(View.VISIBLE);
		// The list is reloaded each time it is shown so it reflects the bridge's current
		// selection.
		mSelectedListview.reload();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMmsToolPanel.getWindowToken(), 0);
	}

	private void hideSelectContactList() {
		mSelectContactView.handleFocus();
		mLayoutSelectList.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Toggling with HIDE_NOT_ALWAYS brings the keyboard back after the list closes, matching
		// the hide done when it opened.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			ArrayList<String> selectedPhoneNumber = data
					.getStringArrayListExtra(EXTRA_SELECTED_PHONE_NUMBER);
			if (selectedPhoneNumber != null) {
				// A picker result replaces all current recipients; a missing list leaves the
				// selection unchanged.
				mBridge.onClear();
				for (String number : selectedPhoneNumber) {
					ContactInfo cInfo = ContactBiz.getInstance()
							.findOneContactByPhoneNumber(
									PhoneNumberEx.valueOf(number));
					SelectContactBridge.SelectedContact contact = new SelectContactBridge.SelectedContact();
					contact.contactName = cInfo == null ? number : cInfo.contactName;
					contact.contactNumber = number;
					mBridge.onSelected(contact);
				}
			}
		}
	}

	@Override
	public void startAsr() {
		boolean success = mAsrPanel.begin(mAsrCallback);
		// The panel is shown only when recognition started; then the keyboard is hidden so it does
		// not cover the panel.
		mAsrPanel.setVisibility(success ? View.VISIBLE : View.GONE);
		if (success) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mMmsToolPanel.getWindowToken(), 0);
		}
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
	}

	@Override
	public void onOpened(int height) {
	}

	@Override
	public void onClosed(int height) {
	}

	private IAsrCallback mAsrCallback = new IAsrCallback() {

		@Override
		public void onVolumeChanged(int volume) {

		}

		@Override
		public void onSucceed(String result) {
			// Results that arrive after the panel is hidden are ignored.
			if (mAsrPanel.getVisibility() == View.VISIBLE) {
				if (!TextUtils.isEmpty(result)) {
					mMmsToolPanel.addSmsBody(result);
				}
				// After inserting the text, the panel is torn down and focus and keyboard return
				// to the body field.
				mAsrPanel.destroy();
				mMmsToolPanel.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		@Override
		public void onFailed(int errorCode) {

		}

		@Override
		public void onEnd() {

		}

		@Override
		public void onBegin() {

		}

		@Override
		public void onExit() {
			mMmsToolPanel.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	private SyvariaSelectContactView1.ISelectViewCallback mSelectViewCallback = new SyvariaSelectContactView1.ISelectViewCallback() {
		@Override
		public void onChanged(String newString) {
			// Each change to the typed contact text reruns matching in the match list.
			mMatchListView.match(newString);
		}
	};
	 
	/**
	 * Opens this screen with a prefilled body, read back in initView through the same extra key.
	 */
	public static void startNewSmsActivity(Context context, String body) {
		Intent intent = new Intent(context, MmsNewSmsActivity.class);
		intent.putExtra(EXTRA_SMS_BODY, body);
		context.startActivity(intent);
	}

	@Override
	public void onTouchUp() {
		// A touch release takes focus away from the contact entry view.
		mSelectContactView.clearFocus();
		
	}

}
