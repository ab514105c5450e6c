/*
 * Works like the other springboard entry: it sets home run mode, starts Launcher in a new task and
 * finishes. It also calls overridePendingTransition(0, 0), so no transition animation plays.
 */
package com.syvaria.home.launcher;

import android.content.Intent;
import android.os.Bundle;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.home.foundation.SpringboardManager;

public class SpringboardHomeActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 进入家园模式
		SpringboardManager.setRunMode(this, true);
		Intent intent = new Intent(this, Launcher.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
}
