/*
 * Shows the about screen: the title line gets the program's version name from SystemUtil through a
 * format string, and the OK button closes the activity.
 */
package com.syvaria.home.launcher;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.family.R;

/**
 * The about screen: the program's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be set before the findViewById calls below, or they would return
        // null.
        setContentView(R.layout.act_about);
        ((TextView) findViewById(R.id.text_title)).setText(getString(com.syvaria.family.miui.R.string.about_version_format,
                SystemUtil.getVersionName(this)));
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
