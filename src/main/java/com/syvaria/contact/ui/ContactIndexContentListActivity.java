/*
 * Lists the contacts filed under one index key. The key arrives as an intent extra, titles the top
 * bar and goes to the adapter along with the dial and from-home flags. From creation to
 * destruction the screen watches ContactBiz and reloads the adapter on each data change.
 * startContactIndexContentAct is the way in: it writes the three extras this screen reads.
 */
package com.syvaria.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.UiUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.widget.ContactIndexContentListAdapter;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;

/**
 * The contacts under one index letter of the contact index (ContactIndexListActivity).
 */
public class ContactIndexContentListActivity extends BaseActivity {

	private ContactIndexContentListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_contact_index_content_list);
		// Paired with the unregister in onDestroy; without it, ContactBiz would keep the watcher,
		// and through it this activity, after the screen closes.
		ContactBiz.getInstance().registerWatcher(mContactBizWatcher);

		String key = getIntent().getStringExtra("extra_index_key");
		boolean isDialPhone = getIntent().getBooleanExtra("extra_to_dial", false);
		boolean isFromHome = getIntent().getBooleanExtra("extra_from_home", false);

		// Top padding equal to the status bar height keeps the top bar's content below the status
		// bar.
		findViewById(R.id.layout_contact_list_topbar).setPadding(0, UiUtil.getStatusBarHeight(this), 0, 0);
		((TextView) findViewById(R.id.text_topbar_title)).setText(key);
		SyvariaListView listView = (SyvariaListView) findViewById(R.id.listview_contact_list);
		mAdapter = new ContactIndexContentListAdapter(this, listView, key, isDialPhone, isFromHome);
		listView.getListView().setAdapter(mAdapter);
		mAdapter.reload();
	}

	@Override
	protected void onDestroy() {
		ContactBiz.getInstance().unregisterWatcher(mContactBizWatcher);
		super.onDestroy();
	}

	private ContactBiz.IContactBizWatcher mContactBizWatcher = new ContactBiz.IContactBizWatcher() {
		@Override
		public void onContactDataChanged() {
			mAdapter.reload();
		}
	};

	/**
	 * isDialPhone and isFromHome go to the adapter unchanged; the activity itself does not read
	 * them.
	 */
	public static void startContactIndexContentAct(Context context, String key,
			boolean isDialPhone, boolean isFromHome) {
		Intent it = new Intent(context, ContactIndexContentListActivity.class);
		it.putExtra("extra_index_key", key);
		it.putExtra("extra_to_dial", isDialPhone);
		it.putExtra("extra_from_home", isFromHome);
		context.startActivity(it);
	}
}
