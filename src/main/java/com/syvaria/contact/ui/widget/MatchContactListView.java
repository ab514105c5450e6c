/*
 * Shows a list of contacts through an MmsSelectContactListAdapter and passes selection-bridge
 * events on to it. The adapter exists only after inflation finishes, so match and setBridge must
 * be called after onFinishInflate.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

public class MatchContactListView extends LinearLayout implements SelectContactBridge.IBridgeReceiver {

	private ListView mListView;
	private MmsSelectContactListAdapter mContactAdapter;

	public MatchContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MatchContactListView(Context context) {
		super(context);
	}

	@Override
	public void onFinishInflate() {
		initView();
	}

	private void initView() {
		// The inflated layout must contain a ListView with id listview. The adapter is created
		// here and reloaded at once, so the first data load starts as soon as the view is
		// inflated.
		mListView = (ListView) findViewById(R.id.listview);
		mContactAdapter = new MmsSelectContactListAdapter(getContext());
		mListView.setAdapter(mContactAdapter);
		mContactAdapter.reload();
	}

    public void match(String key) {
        // The adapter does the filtering by key, and this view only forwards the call.
        mContactAdapter.match(key);
    }

	// **************************start override
	// method//***************************//

	@Override
	public void setBridge(SelectContactBridge parent) {
		// The adapter holds the bridge, so rows can read the current selection from it.
		mContactAdapter.setBridge(parent);
	}

	@Override
	public void onAdded(SelectContactBridge.SelectedContact contact) {
		// Adding a contact redraws the rows, so their selected state matches the bridge.
		mContactAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRemoved(String contactNumber) {
		mContactAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCleared() {
	}
	// **************************end override
	// method//***************************//
}
