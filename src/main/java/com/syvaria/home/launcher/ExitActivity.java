/*
 * Shows an exit screen whose button opens a confirmation dialog; confirming leaves the launcher
 * and ends the process, while the cancel button has no listener. The confirm handler runs its
 * steps in a fixed order: run mode is switched off, this screen finishes, an exit event is
 * reported, launcher mode is left through the service, tracked activities are closed, and a home
 * intent is fired. System.exit comes last, so every earlier step must finish synchronously for its
 * effect to survive.
 */
package com.syvaria.home.launcher;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.family.R;
import com.syvaria.home.foundation.ActManager;
import com.syvaria.home.foundation.SpringboardManager;
import com.syvaria.home.launcher.services.LauncherService;
import com.syvaria.library.statistics.EventReporter;

public class ExitActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.act_exit);
        
        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitLauncher();
            }
        });
    }

    private void exitLauncher()
    {
        SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(ExitActivity.this);
        builder.setContent(getString(R.string.settings_exit_app_hint));
        builder.setButtonOK(getString(R.string.alert_btn_ok_text), new SyvariaAlertDialog.IDialogClickListener()
        {
            @Override
            public void onClick(Dialog dialog)
            {
                // Switches run mode off before anything is torn down.
                SpringboardManager.setRunMode(ExitActivity.this, false);
                ExitActivity.this.finish();
                EventReporter.getInstance().writeEvent("client_app_exit", null, null);
                LauncherService.exitLauncherMode(ExitActivity.this);
                ActManager.getInstance().exit();
                // The home intent is sent before the process dies, so the system's home screen
                // takes over afterwards.
                startLauncher();
                // Ends the process at once; any work the earlier calls left queued or running in
                // the background is lost.
                System.exit(0);
            }
        });
        
        builder.setButtonCancel(getString(R.string.alert_btn_cancel_text), null);
        builder.create().show();
    }

    private void startLauncher()
    {
        // ACTION_MAIN with CATEGORY_HOME asks the system for the current home activity, or for a
        // chooser if there are several.
        Intent homeIntent = new Intent();
        homeIntent.setAction(Intent.ACTION_MAIN); 
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeIntent);
    }
}
