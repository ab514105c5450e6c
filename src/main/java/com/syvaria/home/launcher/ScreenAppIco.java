/*
 * Binds a launcher app item to a tile. updateInfo stores the item as the tag and then sets the
 * title, background, icon and unread count; the click listener starts a copy of the tag's intent
 * in a new task. For a package that has a calendar launcher entry, a CalendarCIcon view is added
 * to the icon frame in place of the image. That custom icon is removed on the next updateInfo and
 * receives the tile's onPause and onResume.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.foundation.AppManager;
import com.syvaria.home.foundation.ICustomIcon;
import com.syvaria.home.launcher.cicon.CalendarCIcon;

import java.util.List;

/**
 * An app tile: the app's background, icon and name, and an unread badge. A tap starts the app.
 * The calendar app's tile shows today's day through CalendarCIcon.
 */
public class ScreenAppIco extends ItemIcon {

    private View mLayoutIcoBg;
    private ViewGroup mIconFrame;
    private ImageView mIcon;
    private TextView mTitle;
    private View mLayoutUnread;
    private TextView mTextUnread;
    /**
     * Non-null only while the bound app is the calendar; its view sits in mIconFrame beside the
     * hidden mIcon.
     */
    private ICustomIcon mCustomIcon;

    public ScreenAppIco(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = getTag();
                if (tag instanceof LauncherAppInfo && ((LauncherAppInfo) tag).intent != null) {
                    // The copy keeps the added flag out of the item's stored intent. Any exception
                    // from starting the activity is printed, and the tap then does nothing.
                    Intent intent = new Intent(((LauncherAppInfo) tag).intent);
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
        mLayoutIcoBg = findViewById(R.id.layout_ico_bg);
        mIconFrame = (ViewGroup) findViewById(R.id.icon);
        mIcon = (ImageView) findViewById(R.id.image_app_ico);
        mTitle = (TextView) findViewById(R.id.text_app_name);
        mLayoutUnread = findViewById(R.id.layout_unread);
        mTextUnread = (TextView) findViewById(R.id.text_unread_count);
    }

    @Override
    public void updateInfo(ItemInfo item) {
        if (!(item instanceof LauncherAppInfo)) {
            return;
        }
        LauncherAppInfo info = (LauncherAppInfo) item;
        setTag(info);
        String packageName = info.getPackageName();
        String className = info.getClassName();
        AppManager appManager = AppManager.getInstance();
        // A null stored title falls back to the name the app manager gives for the package and
        // class.
        CharSequence title = info.title != null ? info.title : appManager.getAppNameByPnAndCn(packageName, className);
        mTitle.setText(title);
        // The configured font size, in pixels, is applied only when the build flag is on and the
        // size is positive; otherwise the layout's size stays.
        if (BuildInfo.ENABLE_AUTO_MATCH_ICON_FONT_SIZE && LauncherConfig.getInstance().getIconFontSize() > 0) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LauncherConfig.getInstance().getIconFontSize());
        }
        // The background view may be absent from the layout, in which case it is skipped.
        if (mLayoutIcoBg != null) {
            mLayoutIcoBg.setBackground(appManager.getAppBgByPnAndCn(packageName, className));
        }
        // The previous custom icon is paused and its view removed before rebinding, so a tile
        // reused for another app does not keep the calendar view.
        if (mCustomIcon != null) {
            mCustomIcon.onPause();
            mIconFrame.removeView(mCustomIcon.getCustomIcon());
            mCustomIcon = null;
        }
        if (isCalendarApp(packageName)) {
            mCustomIcon = new CalendarCIcon();
            mIconFrame.addView(mCustomIcon.getCustomIcon());
            mIcon.setVisibility(View.GONE);
        } else {
            AppManager.TargetDrawable icon = appManager.getAppIcoByPnAndCn(packageName, className);
            // A missing icon clears the image instead of leaving the previous app's icon.
            mIcon.setImageDrawable(icon == null ? null : icon.getDrawable());
            mIcon.setVisibility(View.VISIBLE);
        }
        updateUnread(LauncherModel.getInstance().getAppMessageCount(info));
    }

    /** The calendar is the app that has a launcher entry in the APP_CALENDAR category. */
    private boolean isCalendarApp(String packageName) {
        // A null package returns false without a query. The query is limited to this package, so
        // any match means the package offers a main activity in the calendar category.
        if (packageName == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALENDAR);
        intent.setPackage(packageName);
        List<?> matches = getContext().getPackageManager().queryIntentActivities(intent, 0);
        return matches != null && !matches.isEmpty();
    }

    @Override
    public void updateUnread(int count) {
        if (mLayoutUnread != null) {
            // A count of zero or less hides the badge; the text is set either way. Only
            // mLayoutUnread is checked, so a layout that has the badge must also have its text
            // view.
            mLayoutUnread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            mTextUnread.setText(String.valueOf(count));
        }
    }

    @Override
    public void onPause() {
        if (mCustomIcon != null) {
            mCustomIcon.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mCustomIcon != null) {
            mCustomIcon.onResume();
        }
    }
}
