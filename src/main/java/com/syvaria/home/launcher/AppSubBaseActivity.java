package com.syvaria.home.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.home.foundation.AppFinder;

/**
 * Entry of a sub app (gallery, music, calculator, camera): hands on to the app that stands for it
 * on this device, as AppFinder finds or remembers it, or opens the box to let the user choose one.
 */
public class AppSubBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreateAtBase(savedInstanceState);

        ComponentName truthApp = AppFinder.getInstance().getTruthApp(getPackageName(), getClass().getName());
        if (truthApp != null) {
            redirect(truthApp);
        } else {
            BoxActivity.startBoxActivity(this, true, getPackageName(), getClass().getName(), String.valueOf(getTitle()));
            finish();
        }
    }

    /**
     * The plain activity start, without looking for the app to hand on to.
     */
    protected void onCreateAtBase(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts the given app and closes this entry.
     */
    protected void redirect(ComponentName cn) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cn);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
