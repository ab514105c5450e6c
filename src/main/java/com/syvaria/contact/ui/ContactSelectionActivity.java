/*
 * Contact picker that answers several intent actions and returns a result whose shape depends on
 * the action. Selection state lives in a SelectContactBridge that the list view and this activity
 * both listen to. In single-pick modes the first addition reported through onAdded builds the
 * result and finishes; in multi-pick modes the user confirms with OK or Cancel. setResult
 * dispatches on the action to one builder per action, some of which also depend on the resolved
 * MIME type.
 */
package com.syvaria.contact.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.UiUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.widget.MmsSelectContactListView;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactSelectionActivity extends BaseActivity implements SelectContactBridge.IBridgeReceiver {
	/**
	 * Incoming actions are compared against these strings; MULTI_PICK and GET_MULTIPLE_PHONES are
	 * the multi-pick ones.
	 */
	private static final String MULTI_PICK = "com.android.contacts.action.MULTI_PICK";

	private static final String PICK = "android.intent.action.PICK";

	private static final String GET_CONTENT = "android.intent.action.GET_CONTENT";

	private static final String GET_MULTIPLE_PHONES = "com.android.contacts.action.GET_MULTIPLE_PHONES";

	private static final String GET_CONTACT_INFO = "com.syvaria.family.GET_CONTACT_INFO";

	/**
	 * Result extra keys for GET_CONTACT_INFO; the bundle holding them is itself nested under
	 * "result".
	 */
	private static final String EXTRA_CONTACT_NAME = "extra_contact_name";

	private static final String EXTRA_CONTACT_NUMBER = "extra_contact_number";

	private static final String EXTRA_CONTACT_PHONE = "extra_selected_phones";

	private String mAction;

	private String mType;

	/**
	 * Phone numbers supplied by the caller; read only for GET_CONTACT_INFO.
	 */
	private String[] mSelectedPhones;

	private View mLayoutTopbar;

	private View mLayoutBottombar;

	private View mBtnOk, mBtnCancel;

	private MmsSelectContactListView mContactListView;

	private SelectContactBridge mBridge = new SelectContactBridge();

	@Override
	public void onCreate(Bundle savedInstanceStatus) {
		super.onCreate(savedInstanceStatus);
		super.setContentView(R.layout.act_contact_selection);

		initData();
		setupView();
		initView();
		bindEvent();
	}

	private void initData() {
		mAction = getIntent().getAction();
		// resolveType gives the explicit type, or the type of the data URI when none was set; the
		// pick and multi-phone builders branch on it.
		mType = getIntent().resolveType(this);
		if(null != mAction && mAction.equals(GET_CONTACT_INFO)) {
			mSelectedPhones = getIntent().getStringArrayExtra(EXTRA_CONTACT_PHONE);
		}
	}

	private void setupView() {
		mLayoutTopbar = findViewById(R.id.layout_contact_selection_topbar);
		mLayoutBottombar = findViewById(R.id.layout_contact_selection_bottombar);
		mContactListView = (MmsSelectContactListView) findViewById(R.id.contact_list_view);
		mBtnOk = findViewById(R.id.layout_btn_ok);
		mBtnCancel = findViewById(R.id.layout_btn_cancel);
	}

	private void initView() {
		int statusBarHeight = UiUtil.getStatusBarHeight(this);
		mLayoutTopbar.setPadding(0, statusBarHeight, 0, 0);

		// Both the list view and this activity receive bridge events, so a selection in the list
		// reaches onAdded here.
		mBridge.addReceiver(mContactListView);
		mBridge.addReceiver(this);
		if(null != mAction ) {
			if(mAction.equals(GET_CONTACT_INFO)) {
				// For GET_CONTACT_INFO the bridge is seeded with the caller's phone numbers before
				// the list view is attached to it.
				mBridge.setCanRemoved(false);
				mBridge.setSelectedPhones(mSelectedPhones);
			}
		}
		mContactListView.setBridge(mBridge);
		// Only GET_CONTENT enables this list mode.
		mContactListView.enableGetContact(GET_CONTENT.equals(mAction));

		// Single-pick actions hide the OK/Cancel bar because the first selection finishes the
		// screen. A missing action is treated as single-pick.
		if (!isMultiPick()) {
			mLayoutBottombar.setVisibility(View.GONE);
		}
	}

	private void bindEvent() {
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult();
				finish();
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private boolean isMultiPick() {
		// Starting this activity without an action is treated as single-pick.
		return MULTI_PICK.equals(mAction) || GET_MULTIPLE_PHONES.equals(mAction);
	}

	@Override
	public void onAdded(SelectContactBridge.SelectedContact identifier) {
		List<SelectContactBridge.SelectedContact> contacts = mBridge.getSelectedContacts();
		// In single-pick mode the first added contact ends the screen immediately; multi-pick
		// ignores additions until OK.
		if (contacts.size() >= 1 && !isMultiPick()) {
			setResult();
			finish();
		}
	}

	private void setResult() {
		// An action outside these five sets no result, so the caller sees the activity default of
		// RESULT_CANCELED.
		if (mAction.equals(GET_CONTACT_INFO)) {
			setResultForGetContactInfo();
		}else if (mAction.equals(MULTI_PICK)) {
			setResultForMultiPick();
		} else if (mAction.equals(PICK)) {
			setResultForPick();
		} else if (mAction.equals(GET_CONTENT)) {
			setResultForGetContent();
		} else if (mAction.equals(GET_MULTIPLE_PHONES)) {
			setResultForMultiPhone();
		}
	}

	private void setResultForGetContactInfo() {
		List<SelectContactBridge.SelectedContact> contacts = mBridge.getSelectedContacts();
		// Only the first selected contact is returned.
		if (contacts != null && contacts.size() > 0) {
			SelectContactBridge.SelectedContact contact = contacts.get(0);
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_CONTACT_NAME, contact.contactName);
			bundle.putString(EXTRA_CONTACT_NUMBER, contact.contactNumber);	
			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", bundle);
			setResult(RESULT_OK, resultIntent);
		} else {
			setResult(RESULT_CANCELED);
		}
	}

	private void setResultForMultiPick() {
		List<SelectContactBridge.SelectedContact> contacts = mBridge.getSelectedContacts();
		// Keyed by name, so two selected contacts with the same name keep only the later number,
		// e.g. Ann→111 then Ann→222 gives {Ann=222}.
		HashMap<String, String> extraResult = new HashMap<String, String>();
		for (SelectContactBridge.SelectedContact contact : contacts) {
			extraResult.put(contact.contactName, contact.contactNumber);
		}

		Intent data = new Intent();
		data.putExtra("result", extraResult);

		setResult(RESULT_OK, data);
	}

	private void setResultForMultiPhone() {
		List<SelectContactBridge.SelectedContact> contacts = mBridge.getSelectedContacts();
		// Requires the phone MIME type; each selected contact contributes the URI of the first
		// phone id matching its number, and contacts with no match are skipped, so the array may
		// be shorter than the selection or even empty while still RESULT_OK.
		if (contacts.size() > 0 && mType != null && mType.equals(Phone.CONTENT_TYPE)) {
			ArrayList<Uri> resultUris = new ArrayList<Uri>();
			for (SelectContactBridge.SelectedContact contact : contacts) {
				List<Long> phoneIds = ContactBiz.getInstance().getContactPhoneIds(contact.contactId,
						contact.contactNumber);
				if (phoneIds != null && !phoneIds.isEmpty()) {
					Uri phoneUri = ContentUris.withAppendedId(Phone.CONTENT_URI, phoneIds.get(0));
					resultUris.add(phoneUri);
				}
			}

			Uri[] uris = new Uri[resultUris.size()];

			Uri[] uri = resultUris.toArray(uris);

			Intent data = new Intent();
			data.putExtra("com.android.contacts.extra.PHONE_URIS", uri);
			// Lets the caller read the returned phone URIs.
			data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
	}

	private void setResultForPick() {
		List<SelectContactBridge.SelectedContact> contacts = mBridge.getSelectedContacts();
		if (contacts != null && contacts.size() > 0 && mType != null) {
			// Contact-type requests get a lookup URI built from the transformed id, phone-type
			// requests are cancelled, and any other type gets the plain contact URI without the
			// lookup step.
			if (mType.equals(ContactsContract.Contacts.CONTENT_TYPE)) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						ContactBiz.getInstance().transformRawContactId(contacts.get(0).contactId));
				uri = ContactsContract.Contacts.getLookupUri(getContentResolver(), uri);
				Intent data = new Intent();
				data.setData(uri);
				setResult(RESULT_OK, data);
			} else if (mType.equals(Phone.CONTENT_TYPE)) {
				setResult(RESULT_CANCELED);
			} else {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						ContactBiz.getInstance().transformRawContactId(contacts.get(0).contactId));
				Intent data = new Intent();
				data.setData(uri);
				setResult(RESULT_OK, data);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
	}

	private void setResultForGetContent() {
		List<SelectContactBridge.SelectedContact> contacts = mBridge.getSelectedContacts();
		if (contacts.size() <= 0) {
			setResult(RESULT_CANCELED);
		} else {
			// Uses the legacy People URI with the raw contactId, untransformed;
			// AttachPhotoActivity parses this id back with parseId and looks it up by contact id.
			Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contacts.get(0).contactId);
			Intent data = new Intent();
			data.setData(uri);
			setResult(RESULT_OK, data);
		}
	}

	/**
	 * Removal, clearing and bridge assignment need no handling here.
	 */
	@Override
	public void onRemoved(String identifier) {

	}

	@Override
	public void onCleared() {

	}

	@Override
	public void setBridge(SelectContactBridge bridge) {
	}

}
