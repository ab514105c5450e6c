/*
 * Frame that pairs a list with a loading view and an optional empty hint, both found by id once
 * the layout is inflated. ContactListAdapter shows the loading view while its contacts load and
 * hides it afterwards.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.family.R;

public class SyvariaListView extends FrameLayout {

    public SyvariaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyvariaListView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        // The lookups run only when the view is inflated from XML, so its layout must contain
        // children with the ids listview and loadingview.
        initView();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mLoadingView = findViewById(R.id.loadingview);
    }

    public void setLoadingView(View loadingView, LayoutParams layoutParams){
        // Replaces the current loading view; passing null removes it, after which showing and
        // hiding do nothing.
        if(mLoadingView!=null){
            removeView(mLoadingView);
        }
        if(loadingView!=null){
            addView(loadingView, layoutParams);
        }
        mLoadingView = loadingView;
    }

    public void showLoading(){
        if(mLoadingView!=null){
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading(){
        if(mLoadingView!=null){
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public void setEmptyHint(String emptyHint){
        // Only the first call installs a hint, and later calls keep the old text. The empty view
        // is added to the list's parent and starts hidden, and ListView shows it while the adapter
        // has no rows.
        if(mListView.getEmptyView()==null) {
            View emptyView = LayoutInflater.from(mContext).inflate(R.layout.widget_empty_layout, null);
            TextView msg = (TextView) emptyView.findViewById(R.id.text_empty_msg);
            msg.setText(emptyHint);
            ViewGroup root = (ViewGroup) mListView.getParent();
            root.addView(emptyView);
            mListView.setEmptyView(emptyView);
            emptyView.setVisibility(View.GONE);
        }
    }

    public ListView getListView(){return mListView;}

    private ListView mListView;

    private View mLoadingView;
}
