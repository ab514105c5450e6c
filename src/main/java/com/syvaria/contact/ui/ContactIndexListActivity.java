/*
 * Shows the contact list through ContactIndexListAdapter, with a search box that narrows it as the
 * user types. Two intent flags, dial mode and opened-from-home, are passed into the adapter. While
 * the activity lives it watches ContactBiz and reloads the adapter on each data change.
 * startContactIndexAct is the entry point that sets those flags.
 */
package com.syvaria.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.UiUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.widget.ContactIndexListAdapter;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;

public class ContactIndexListActivity extends BaseActivity {

	private View mLayoutTopbar = null;
	private View mLayoutSearch = null;
	private SyvariaListView mSyvariaView = null;
	private EditText mTextContactSearch = null;
	private ContactIndexListAdapter mAdapter;
	private boolean mIsDialPhone = false;
	private boolean mIsFromHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_contact_index_list);

		// The watcher field is initialised when the object is constructed, before onCreate, so it
		// is non-null here; it is unregistered in onDestroy.
		ContactBiz.getInstance().registerWatcher(mContactBizWatcher);

		// Order matters: initView needs the flags from initData and the views from setupView, and
		// bindEvent needs the search field and adapter that initView creates.
		initData();
		setupView();
		initView();
		bindEvent();
	}

	@Override
	protected void onDestroy() {
		ContactBiz.getInstance().unregisterWatcher(mContactBizWatcher);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A first back press clears a non-empty search, which fires afterTextChanged and
		// re-matches with an empty string; only a back press on an empty field leaves.
		if (!TextUtils.isEmpty(mTextContactSearch.getText())) {
			mTextContactSearch.setText("");
		} else {
			super.onBackPressed();
		}
	}

	private void initData() {
		mIsDialPhone = getIntent().getBooleanExtra("extra_to_dial", false);
		mIsFromHome = getIntent().getBooleanExtra("extra_from_home", false);
	}

	private void setupView() {
		mLayoutTopbar = findViewById(R.id.layout_contact_list_topbar);
		mSyvariaView = (SyvariaListView) findViewById(R.id.listview_contact_list);
	}

	private void initView() {
		int statusBarHeight = UiUtil.getStatusBarHeight(this);
		// Top padding equal to the status bar height keeps the bar's content below the status bar.
		mLayoutTopbar.setPadding(0, statusBarHeight, 0, 0);

		mLayoutSearch = findViewById(R.id.layout_search_contact);
		mTextContactSearch = (EditText) mLayoutSearch.findViewById(R.id.edit_text_search);

		mAdapter = new ContactIndexListAdapter(this, mSyvariaView, mIsDialPhone, mIsFromHome);
		mSyvariaView.getListView().setAdapter(mAdapter);

		doUpdateUi();
	}

	private void bindEvent() {
		mTextContactSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-runs the match on the field's whole current text, not on the
				// changed part.
				mAdapter.match(s.toString());
			}
		});
	}

	private ContactBiz.IContactBizWatcher mContactBizWatcher = new ContactBiz.IContactBizWatcher() {
		@Override
		public void onContactDataChanged() {
			doUpdateUi();
		}
	};

	private void doUpdateUi() {
		// Called once during setup and again on every ContactBiz change notification.
		mAdapter.reload();
	}
	/**
	 * Extra keys here must match the ones read in initData.
	 */
	public static void startContactIndexAct(Context context,
			boolean isDialPhone, boolean isFromHome) {
		Intent it = new Intent(context, ContactIndexListActivity.class);
		it.putExtra("extra_to_dial", isDialPhone);
		it.putExtra("extra_from_home", isFromHome);
		context.startActivity(it);
	}
}
