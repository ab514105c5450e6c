/*
 * Composite view holding the contact picker list with a search box as its header. Text typed in
 * the box goes to the adapter's match(), scrolling the list drops focus and hides the keyboard,
 * and bridge add and remove events reload the adapter so selection marks refresh. Configuration
 * calls pass through to the adapter, and some of them trigger a reload.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.SelectContactBridge;

public class MmsSelectContactListView extends LinearLayout implements SelectContactBridge.IBridgeReceiver {
    private ListView mListView;
    private View mLayoutSearch = null;
    private EditText mTextContactSearch = null;
    private MmsSelectContactListAdapter mContactAdapter;
    
    public MmsSelectContactListView(Context context) {
        super(context);
    }

    public MmsSelectContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once the layout's children exist, since initView looks up the list by id; bindEvent
     * must follow initView because it uses the search field created there.
     */
    @Override
    public void onFinishInflate() {
        initView();
        bindEvent();
    }

    private void initView() {
    	mListView = (ListView)findViewById(R.id.listview);
    	mLayoutSearch = LayoutInflater.from(getContext()).inflate(R.layout.widget_mms_contact_search, null);
    	mTextContactSearch = (EditText)mLayoutSearch.findViewById(R.id.edit_text_search);
    	// The search box is added as a list header, so it scrolls with the list.
    	mListView.addHeaderView(mLayoutSearch);
    	mContactAdapter = new MmsSelectContactListAdapter(getContext());
    	mListView.setAdapter(mContactAdapter);
    	// Starts loading before any bridge is set; rows query the bridge when drawn.
    	mContactAdapter.reload();
    	
    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any drag or fling while the search box has focus hides the soft keyboard.
				if (scrollState != SCROLL_STATE_IDLE && mTextContactSearch.hasFocus()) {
					mTextContactSearch.clearFocus();
					((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mTextContactSearch.getWindowToken(), 0);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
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
				// Every edit, including clearing, re-runs the search; an empty text returns to
				// browse mode.
				mContactAdapter.match(s.toString());
			}
		});
    }

    /**
     * A reload follows so that rows are rebuilt with the new mode.
     */
    public void enableGetContact(boolean enable) {
    	mContactAdapter.enableGetContact(enable);
    	mContactAdapter.reload();
    }

    public void showFriend(boolean show) {
    	mContactAdapter.showFriend(show);
    	mContactAdapter.reload();
    }

    public boolean isMatchMode() {
    	return mContactAdapter.isMatchMode();
    }

    public void clearMatch() {
    	// Clearing the text goes through the watcher, which leaves search mode.
    	mTextContactSearch.setText("");
    }
    
    public void multiSelect(boolean isMulti) {
    	mContactAdapter.multiSelect(isMulti);
    }

    @Override
    public void setBridge(SelectContactBridge bridge) {
    	mContactAdapter.setBridge(bridge);
    }
    
    /**
     * Reloading redraws rows so their selection marks match the bridge.
     */
    @Override
    public void onAdded(SelectContactBridge.SelectedContact contact) {
        mContactAdapter.reload();
    }

    @Override
    public void onRemoved(String number) {
        mContactAdapter.reload();
    }

    @Override
    public void onCleared() {
    }
}
