/*
 * Shows a launcher icon whose face is today's day of month, drawn from per-digit image resources.
 * getCustomIcon inflates one of two layouts, chosen by the launcher layout type, and draws the
 * date at once. onResume registers a broadcast receiver and redraws, and onPause unregisters it.
 * While the receiver is registered, each time tick and each time, time-zone or configuration
 * change posts initData to the main handler, which recomputes the two digits.
 */
package com.syvaria.home.launcher.cicon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.syvaria.common.AppEnv;
import com.syvaria.family.R;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.foundation.ICustomIcon;
import com.syvaria.home.launcher.LauncherLayout;

import java.util.Calendar;

public class CalendarCIcon implements ICustomIcon {
    /**
     * Indexed by a single decimal digit from 0 to 9. initData uses this table for every layout
     * other than LAYOUT_4_2, so entry i must be the image for digit i.
     */
    private static final int[] DAY_NUMS = new int[]{
            R.drawable.icon_calendar_0, R.drawable.icon_calendar_1, R.drawable.icon_calendar_2,
            R.drawable.icon_calendar_3, R.drawable.icon_calendar_4, R.drawable.icon_calendar_5,
            R.drawable.icon_calendar_6, R.drawable.icon_calendar_7, R.drawable.icon_calendar_8,
            R.drawable.icon_calendar_9
    };


    /**
     * Same digit-to-image mapping for the LAYOUT_4_2 layout. It has to stay aligned index for
     * index with DAY_NUMS.
     */
    private static final int[] DAY_NUMS_4_2 = new int[]{
            R.drawable.icon_calendar_0_4_2, R.drawable.icon_calendar_1_4_2, R.drawable.icon_calendar_2_4_2,
            R.drawable.icon_calendar_3_4_2, R.drawable.icon_calendar_4_4_2, R.drawable.icon_calendar_5_4_2,
            R.drawable.icon_calendar_6_4_2, R.drawable.icon_calendar_7_4_2, R.drawable.icon_calendar_8_4_2,
            R.drawable.icon_calendar_9_4_2
    };

    /**
     * Guards mIsBindedReceiver so a register and an unregister cannot interleave.
     */
    private Object mLocker = new Object();

    private ImageView mImageIcon1;
    private ImageView mImageIcon2;

    private int mDay = -1;

    private View mIcon;

    /**
     * Tracks whether mReceiver is registered. Repeated onResume or onPause calls therefore do
     * nothing instead of registering twice or unregistering a receiver that is not registered.
     */
    private boolean mIsBindedReceiver = false;

    /**
     * Fires on the per-minute time tick and on clock, time-zone or configuration changes, then
     * hands the redraw to AppEnv.mainHandler so the image views are updated there.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppEnv.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            });
        }
    };

    /**
     * Inflates the layout that matches the current launcher layout type, keeps the two digit views
     * and draws the date. It must run before onResume or any broadcast, because initData
     * dereferences those views.
     */
    @Override
    public View getCustomIcon() {
        LayoutInflater inflater = LayoutInflater.from(AppEnv.context);
        if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
            mIcon = inflater.inflate(R.layout.layout_icon_calendar_4_2, null, false);
        } else {
            mIcon = inflater.inflate(R.layout.layout_icon_calendar, null, false);
        }
        mImageIcon1 = mIcon.findViewById(R.id.image_1);
        mImageIcon2 = mIcon.findViewById(R.id.image_2);
        initData();
        return mIcon;
    }

    @Override
    public void onResume() {
        bindReceiver();
        initData();
    }

    @Override
    public void onPause() {
        unbindReceiver();
    }

    private void bindReceiver() {
        synchronized (mLocker) {
            Log.d("CalendarCIcon", "bind mIsBindedReceiver=" + mIsBindedReceiver);
            if (mIsBindedReceiver) {
                return;
            }
            mIsBindedReceiver = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            AppEnv.context.registerReceiver(mReceiver, filter);
        }
    }

    private void unbindReceiver() {
        synchronized (mLocker) {
            Log.d("CalendarCIcon", "unbind mIsBindedReceiver=" + mIsBindedReceiver);
            if (!mIsBindedReceiver) {
                return;
            }
            mIsBindedReceiver = false;
            AppEnv.context.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Splits the day of month into tens and units. Day 27 gives num1 2 and num2 7. Day 5 gives
     * num1 0, so the tens view is hidden and only the 5 shows. The layout type is read again on
     * each call, so the digit set matches the inflated layout only while that setting is
     * unchanged.
     */
    private void initData() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        mDay = day;
        int num1 = day / 10;
        int num2 = day % 10;
        if(num1 == 0) {
            mImageIcon1.setVisibility(View.GONE);
        } else {
            mImageIcon1.setVisibility(View.VISIBLE);
            if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
                mImageIcon1.setImageResource(DAY_NUMS_4_2[num1]);
            } else {
                mImageIcon1.setImageResource(DAY_NUMS[num1]);
            }
        }
        if (SettingBiz.getInstance().getLauncherLayoutType() == LauncherLayout.LAYOUT_4_2) {
            mImageIcon2.setImageResource(DAY_NUMS_4_2[num2]);
        } else {
            mImageIcon2.setImageResource(DAY_NUMS[num2]);
        }
    }
}
