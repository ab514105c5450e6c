/*
 * Shows one folder's name and its apps in a grid that is filled by bind after inflation. bind
 * copies the given apps into mApps, which the grid's adapter reads, and then tells the adapter
 * that the data has changed. Each grid cell is a fresh icon view built from the app at that
 * position. The view's tag holds the folder info that was bound last.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.launcher.util.ScreenIcoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of an open folder: its name and a grid of its apps.
 */
public class FoldView extends LinearLayout {

    private TextView mTitle;
    private GridView mGrid;
    /**
     * The adapter reads this list, and bind replaces its entries. Later changes to the caller's
     * list do not reach the grid until the next bind.
     */
    private final List<LauncherAppInfo> mApps = new ArrayList<LauncherAppInfo>();

    public FoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The title and grid are looked up only here, after inflation, so bind must not be called
        // before the layout has finished inflating.
        mTitle = (TextView) findViewById(R.id.edit_folder_name);
        mGrid = (GridView) findViewById(R.id.grid_folder_app);
        mGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mApps.size();
            }

            @Override
            public Object getItem(int position) {
                return mApps.get(position);
            }

            @Override
            public long getItemId(int position) {
                return mApps.get(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return ScreenIcoUtil.createFolderAppIcoView(getContext(), mApps.get(position));
            }
        });
    }

    /**
     * A null apps list leaves the grid empty instead of failing; the title and the tag are still
     * set.
     */
    public void bind(LauncherFolderInfo folderInfo, List<LauncherAppInfo> apps) {
        setTag(folderInfo);
        mTitle.setText(folderInfo.title);
        mApps.clear();
        if (apps != null) {
            mApps.addAll(apps);
        }
        ((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
    }
}
