/*
 * Builds a menu dialog from settings gathered before it is shown: an optional title, either a
 * custom ListAdapter or a list of added text items, an optional extra content view and the cancel
 * button text. Each call to show rebuilds the layout from these fields through init, so setters
 * take effect only on the next show. After showing, the window width is set to the screen width.
 * Tapping a built-in item runs its listener and then cancels the dialog, and the cancel row
 * dismisses it.
 */
package com.syvaria.contact.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.family.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog {

    /**
     * When null or empty, the whole title bar is hidden.
     */
    private String mTitle = null;

    /**
     * Items stay in the order they were added. They are shown only when no custom adapter has been
     * set.
     */
    private List<MenuItem> menuItemList = new ArrayList<MenuItem>();

    /**
     * One text row and its click handler. The listener is called without a null check when the row
     * is tapped.
     */
    static class MenuItem {
        public String title;
        public View.OnClickListener listener;
    }

    private Context mContext;
    private View mContentView;
    /**
     * When set, it takes priority over menuItemList.
     */
    private ListAdapter mAdapter;

    /**
     * Constructor
     *
     * @param context : context
     */
    public MenuDialog(Context context) {
        super(context, R.style.MenuDialog);
        mContext = context;
        // Tapping outside the dialog cancels it.
        setCanceledOnTouchOutside(true);
    }

    private void init() {
        // The layout is inflated with no parent, so its layout params are passed to setContentView
        // on the next lines.
        View childView = this.getLayoutInflater().inflate(R.layout.widget_menu_dialog, null);
        ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This two-argument form is the framework's own. The one-argument override below only
        // stores a view, so this call is what installs the dialog layout.
        setContentView(childView, vParams);

        if (TextUtils.isEmpty(mTitle)) {
            findViewById(R.id.dialog_title_layout).setVisibility(View.GONE);
        } else {
            final TextView title = ((TextView) findViewById(R.id.dialog_title));
            title.setText(mTitle);
        }

        ListView listView = (ListView) findViewById(R.id.listview_menu);
        ViewGroup parentView = (ViewGroup) findViewById(R.id.layout_content_view);

        // Precedence is custom adapter first, then added items, and otherwise the list is hidden.
        if (mAdapter != null) {
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(mAdapter);
        } else if (menuItemList.size() > 0) {
            MenuItemAdapter adapter = new MenuItemAdapter();
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }

        if (mContentView != null) {
            // A view can have only one parent, and addView throws if it already has one. A second
            // show re-inflates the layout, so the stored view must first be detached from the
            // previous layout.
            if (mContentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mContentView.getParent()).removeView(mContentView);
            }
            parentView.addView(mContentView);
            parentView.setVisibility(View.VISIBLE);
        } else {
            parentView.setVisibility(View.GONE);
        }

        // With empty text, the cancel button keeps the text from the layout.
        if (!TextUtils.isEmpty(mBtnText)) {
            TextView textCancel = (TextView) findViewById(R.id.text_btn_cancel);
            textCancel.setText(mBtnText);
        }

        findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setContentView(View view) {
        // Stores the view instead of installing it. init later places it inside
        // layout_content_view, below the list.
        mContentView = view;
    }

    private String mBtnText;

    public void setButtonText(String cancelButtonText) {
        mBtnText = cancelButtonText;
    }

    @Override
    public void show() {
        // The layout is built before the dialog appears, so the title, list and content are in
        // place when it is first drawn.
        init();
        super.show();

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the width is forced to the full screen width. The height stays as the layout's
        // wrap_content.
        lp.width = AndroidSystemUtil.getScreenWidth(mContext);
        getWindow().setAttributes(lp);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
    }

    public void addMenuItem(String title,
                            View.OnClickListener listener) {
        MenuItem item = new MenuItem();
        item.title = title;
        item.listener = listener;
        menuItemList.add(item);
    }

    /**
     * Menu Item Adapter
     */
    class MenuItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as IDs, since items have no ID of their own.
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // Recycled rows are reused, and only new rows are inflated.
            if (contentView == null) {
                contentView = LayoutInflater.from(mContext).inflate(R.layout.item_menu_dialog, null);
            }
            final MenuItem menuItem = (MenuItem) getItem(position);

            // A new listener is set on every bind, so a recycled row always runs the handler of
            // the item it now shows.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuItem.listener.onClick(v);
                    // cancel also notifies any cancel listener before dismissing, unlike the
                    // dismiss used by the cancel row.
                    cancel();
                }
            });

            TextView itemTitle = (TextView) contentView.findViewById(R.id.text_title);
            itemTitle.setText(menuItem.title);

            // The first row gets the top-bar background selector and every other row gets the
            // plain item selector.
            if (position == 0) {
                contentView.setBackgroundResource(R.drawable.common_menu_topbar_bg_selector);
            } else {
                contentView.setBackgroundResource(R.drawable.common_menu_item_bg_selector);
            }
            return contentView;
        }

    }
}
