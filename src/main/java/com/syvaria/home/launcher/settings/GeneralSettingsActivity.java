package com.syvaria.home.launcher.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;

/**
 * Daily settings: one row per switch, each opening its own switch screen. The row's tag in the
 * layout names its SettingType; rows whose feature is off in BuildInfo are hidden.
 */
public class GeneralSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.act_settings_general);

        ViewGroup rows = (ViewGroup) findViewById(R.id.layout_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (!(row.getTag() instanceof String)) {
                continue;
            }
            final SwitchSettingsActivity.SettingType type = SwitchSettingsActivity.SettingType.valueOf((String) row.getTag());
            row.setVisibility(isFeatureEnabled(type) ? View.VISIBLE : View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchSettingsActivity.startSwitchSettingsAct(GeneralSettingsActivity.this, type);
                }
            });
        }
    }

    private static boolean isFeatureEnabled(SwitchSettingsActivity.SettingType type) {
        switch (type) {
            case SPEAK_INCOME:
                return BuildInfo.ENABLE_SPEAK_INCOME_PHONE;
            case STATUS_BAR:
                return BuildInfo.ENABLE_MIUI_SET_STATUS_BAR;
            case MOBILE_INTERNET_LOCK:
                return BuildInfo.ENABLE_MOBILE_INTERNET_LOCK;
            case INCOME_PHPNE_COVER:
                return BuildInfo.ENABLE_INCOME_PHONE;
            case LOCK_SCREEN:
                return BuildInfo.ENABLE_SCREEN_LOCKER;
            case LAUNCHER_NOTIFICATION:
                return BuildInfo.ENABLE_LAUNCHER_NOTIFICATION;
            default:
                return true;
        }
    }
}
