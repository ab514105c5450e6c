/*
 * Lets the user pick phone numbers from a contact list and returns them to the caller as an
 * activity result. startMmsContactSelAct passes already chosen numbers as a string array extra.
 * onCreate reads that extra, registers the list view and this activity on a shared
 * SelectContactBridge, and seeds the bridge with those numbers. The confirm button returns the
 * bridge's selected numbers, while the bridge callbacks return a result at once only when
 * multi-select is off.
 */
package com.syvaria.contact.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.ui.widget.MmsSelectContactListView;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择联系人
 * 
 */
public class MmsContactSelectionActivity extends BaseActivity implements SelectContactBridge.IBridgeReceiver{
	/**
	 * This is the key of the result extra, which holds the chosen numbers as an ArrayList of
	 * strings.
	 */
	private static final String EXTRA_SELECTED_PHONE_NUMBER = "extra_selected_phone_number";
	/**
	 * This is the key of the incoming String array of preselected numbers; the extra is absent
	 * when the caller passed null.
	 */
	private static final String EXTRA_SELECTED_PHONE_LIST = "extra_selected_phone_list";
	
	private String[] mSelPhoneList = null;
	private View mLayoutBtnSelOk;
	private View mTextMultiSelect;
	/**
	 * The bridge holds the selection shared between the list view and this activity.
	 */
	private SelectContactBridge mBridge = new SelectContactBridge();
	/**
	 * This flag decides whether the confirm layout or the multi-select text is visible, and
	 * whether the bridge callbacks end the activity.
	 */
	private boolean isMultiSelect = true;
	private MmsSelectContactListView mContactListView;

	@Override
	public void onCreate(Bundle savedInstanceStatus) {
		super.onCreate(savedInstanceStatus);
		super.setContentView(R.layout.act_mms_contact_selection);
		// Keep this order: initView seeds the bridge from mSelPhoneList and registers the list
		// view that setupView looks up.
		initData();
        setupView();
		initView();
		bindEvent();
	}

	private void initData() {
		mSelPhoneList = getIntent().getStringArrayExtra(EXTRA_SELECTED_PHONE_LIST);
	}

    private void setupView(){
        mContactListView = (MmsSelectContactListView) findViewById(R.id.contact_list_view);
    }

	private void initView() {
		mLayoutBtnSelOk = findViewById(R.id.layout_btn_sel_ok);
		mTextMultiSelect = findViewById(R.id.text_multi_select);
		mBridge.addReceiver(mContactListView);
		mBridge.addReceiver(this);
		mBridge.setSelectedPhones(mSelPhoneList);
		mContactListView.setBridge(mBridge);
		updateUI();
	}

	private void bindEvent() {
		mLayoutBtnSelOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                // An empty selection shows a toast and keeps the screen open rather than returning
                // an empty result.
                if (mBridge.getSelectedCount() == 0) {
                    ToastUtil.showTimeShort(getString(R.string.mms_multi_send_sms_failed_contact_empty_hint));
                } else {
                    Intent data = new Intent();
                    data.putStringArrayListExtra(EXTRA_SELECTED_PHONE_NUMBER, mBridge.getSelectedNumber());
                    setResult(RESULT_OK, data);
                    finish();
                }
			}
		});
		mTextMultiSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isMultiSelect = true;
				updateUI();
			}
		});
	}
	
	private void updateUI(){
		// Only one of the two controls is visible at a time, and the list view is put in the same
		// mode.
		if(isMultiSelect){
			mTextMultiSelect.setVisibility(View.GONE);
			mLayoutBtnSelOk.setVisibility(View.VISIBLE);
		}else{
			mTextMultiSelect.setVisibility(View.VISIBLE);
			mLayoutBtnSelOk.setVisibility(View.GONE);
		}
		mContactListView.multiSelect(isMultiSelect);
	}
	
	@Override
	public void onBackPressed() {
        // While the list is in match mode, back clears the match instead of closing the screen.
        if (mContactListView.isMatchMode()) {
        	mContactListView.clearMatch();
        } else {
            super.onBackPressed();
        }	
    }

	public static void startMmsContactSelAct(Activity context, List<String> selPhoneList, int reqCode) {
		Intent intent = new Intent(context, MmsContactSelectionActivity.class);
		// A null list adds no extra, so initData reads null.
		if (selPhoneList != null) {
			String[] arr = new String[selPhoneList.size()];
			arr = selPhoneList.toArray(arr);
			intent.putExtra(EXTRA_SELECTED_PHONE_LIST, arr);
		}
		context.startActivityForResult(intent, reqCode);
	}

	@Override
	public void setBridge(SelectContactBridge bridge) {
		
	}

	@Override
	public void onAdded(SelectContactBridge.SelectedContact contact) {
		// Outside multi-select, adding a number ends the activity at once with the preset numbers
		// plus the added one.
		if (!isMultiSelect) {
			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.addAll(Arrays.asList(mSelPhoneList));
			arrayList.add(contact.contactNumber);
			Intent data = new Intent();
			data.putStringArrayListExtra(EXTRA_SELECTED_PHONE_NUMBER, arrayList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onRemoved(String phone) {
		if (!isMultiSelect) {
			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.addAll(Arrays.asList(mSelPhoneList));
			// This removes the first entry equal to phone from a copy of the preset numbers and
			// returns the remainder.
			arrayList.remove(phone);
			Intent data = new Intent();
			data.putStringArrayListExtra(EXTRA_SELECTED_PHONE_NUMBER, arrayList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onCleared() {
		
	}

}
