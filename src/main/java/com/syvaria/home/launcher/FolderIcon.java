/*
 * A folder tile that, when tapped, inflates a new folder view, fills it with the apps whose
 * container is this folder's id, and hands it to the Launcher to show. updateInfo stores the
 * folder info as the view's tag and shows its title. The click reads that tag, so a tap before
 * updateInfo does nothing.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;

/**
 * A folder tile. A tap opens the folder with the apps stored in it.
 */
public class FolderIcon extends ItemIcon {

    private TextView mTitle;

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = getTag();
                // Both checks guard the casts below: the tag must be a folder, and the view must
                // sit in a Launcher context.
                if (tag instanceof LauncherFolderInfo && getContext() instanceof Launcher) {
                    LauncherFolderInfo info = (LauncherFolderInfo) tag;
                    FoldView fold = (FoldView) LayoutInflater.from(getContext())
                            .inflate(R.layout.widget_launcher_folder, null, false);
                    // The apps are looked up by the folder id as a string each time the folder
                    // opens, so the folder shows the model's current content.
                    fold.bind(info, LauncherBiz.getInstance().getAllAppInfosByContainer(String.valueOf(info.id)));
                    ((Launcher) getContext()).addFoldView(fold);
                }
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.text_app_name);
    }

    @Override
    public void updateInfo(ItemInfo item) {
        // Items of any other type are ignored, and the old tag and title stay.
        if (item instanceof LauncherFolderInfo) {
            setTag(item);
            mTitle.setText(item.title);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
