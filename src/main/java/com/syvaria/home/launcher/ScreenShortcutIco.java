/*
 * Binds a shortcut item to a tile. updateInfo stores it as the tag and shows its title and its own
 * bitmap; the click listener starts a copy of the tag's intent with the new-task flag added.
 * Unlike app tiles, it uses no app manager lookup and has no badge or custom icon, so onPause and
 * onResume do nothing.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;

/**
 * A shortcut tile, such as a light app: its own icon bitmap and title. A tap sends its intent.
 */
public class ScreenShortcutIco extends ItemIcon {

    private ImageView mIcon;
    private TextView mTitle;

    public ScreenShortcutIco(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = getTag();
                // A tap before updateInfo, or on a shortcut with no intent, does nothing.
                if (tag instanceof LauncherShortcutInfo && ((LauncherShortcutInfo) tag).intent != null) {
                    // Copying leaves the stored intent without the added flag; a failure to start
                    // is printed and ignored.
                    Intent intent = new Intent(((LauncherShortcutInfo) tag).intent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(getContext(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mIcon = (ImageView) findViewById(R.id.image_app_ico);
        mTitle = (TextView) findViewById(R.id.text_app_name);
    }

    @Override
    public void updateInfo(ItemInfo item) {
        // Items of other types leave the tile as it was.
        if (item instanceof LauncherShortcutInfo) {
            LauncherShortcutInfo info = (LauncherShortcutInfo) item;
            setTag(info);
            mTitle.setText(info.title);
            // The same rule as app tiles: the configured pixel size is used only when the build
            // flag is set and the value is above zero.
            if (BuildInfo.ENABLE_AUTO_MATCH_ICON_FONT_SIZE && LauncherConfig.getInstance().getIconFontSize() > 0) {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LauncherConfig.getInstance().getIconFontSize());
            }
            // The bitmap is used as given, and a null icon clears the image.
            mIcon.setImageBitmap(info.icon);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
