/*
 * Closes itself right after creation, showing no content of its own.
 */
package com.syvaria.contact.ui;

import android.os.Bundle;

import com.syvaria.common.ui.base.BaseActivity;

public class QuickContactActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

}
