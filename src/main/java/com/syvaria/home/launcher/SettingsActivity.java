/*
 * Shows the launcher's settings menu, or sends the user straight to an external settings app
 * instead. onCreate first tries that redirect when the OEM type is SYVARIA; if the redirect
 * starts, the activity finishes without ever inflating its layout. Otherwise it finds the entry
 * views, sets their state in initView and attaches the click handlers. The lock flag read from
 * SettingBiz decides which entries are enabled. initView runs again on every resume, so state
 * changed on a sub-screen shows up when the user returns. Each entry opens another screen, and
 * startSettingActivity picks the system settings target through a chain of fallbacks.
 */
package com.syvaria.home.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.updater.AppUpdater;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.launcher.settings.GeneralSettingsActivity;
import com.syvaria.home.launcher.settings.SwitchSettingsActivity;

import java.util.List;

public class SettingsActivity extends BaseActivity {

	/**
	 * Action set on the explicit Launcher intent when the edit-home entry is clicked.
	 */
	private static final String ACTION_EDIT_MODE = "com.syvaria.home.launcher.EDIT_MODE";

	/**
	 * Tag for the Log.e call in startSettingActivity.
	 */
	private static final String TAG = SettingsActivity.class.getName();

	/**
	 * 锁定桌面入口
	 */
	private View mLayoutLock;

	/**
	 * 系统设置入口
	 */
	private View mLayoutSysSettings;

	/**
	 * 日常设置入口
	 */
	private View mLayoutGenSettings;

	/**
	 * 编辑桌面入口
	 */
	private View mLayoutEditHome;

	/**
	 * 关于桌面入口
	 */
	private View mLayoutAbout;

	/**
	 * 退出桌面入口
	 */
	private View mLayoutExit;

	/**
	 * 桌面锁定入口当前状态文字显示
	 */
	private TextView mTextLockHomeState;
	
	/**
	 * 账号入口
	 */
	private View mLayoutAccount;

	/**
	 * 升级提示文字
	 */
	private TextView mTextNewVersion;	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the redirect succeeds the layout is never inflated, so every view field stays null;
		// onResume relies on that.
		if (checkAndJump()) {
			// Closes this activity right after the external settings screen was started, so its
			// own menu is never shown.
			finish();
		} else {
			super.setContentView(R.layout.act_settings);
			
			// setupView must come first: initView and bindEvent dereference the fields it fills
			// and would throw NullPointerException if they were still null.
			setupView();

			initView();

			bindEvent();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 设置状态需要根据BIZ的状态初始化, 所以在onResumen事件中再次初始化
		if (mLayoutEditHome != null) {
			initView();
		}
	}

	/**
	 * 在需要时直接跳转到系统设置，并返回跳转状态。
	 */
	private boolean checkAndJump() {
		// Stays false unless the OEM type is SYVARIA and startActivity returned normally. For
		// example, a non-SYVARIA device returns false at once. On a SYVARIA device whose external
		// component can't be started, the exception is caught and the local menu is shown instead.
		boolean result = false;

		// 如果是预装设备，则直接跳转到系统设置，本界面不再显示
		OemType type = OemManager.getInstance().getOemType();
		if (type == OemType.SYVARIA) {
			try {

				Intent i = new Intent();
				i.setComponent(new ComponentName("com.syvaria.settings", "com.syvaria.settings.SettingsActivity"));
				this.startActivity(i);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}

		return result;
	}

	/**
	 * Fills every view field from act_settings. initView and bindEvent use these fields without
	 * null checks, so each id has to exist in that layout.
	 */
	private void setupView() {
		mLayoutLock = findViewById(R.id.layout_lock_launcher);
		mLayoutSysSettings = findViewById(R.id.layout_system_settings);
		mLayoutGenSettings = findViewById(R.id.layout_general_settings);
		mLayoutEditHome = findViewById(R.id.layout_home_edit);
		mLayoutAbout = findViewById(R.id.layout_about);
		mLayoutExit = findViewById(R.id.layout_exit);
		mTextLockHomeState = (TextView) findViewById(R.id.layout_lock_home_state);
		mLayoutAccount =  findViewById(R.id.layout_account);
		
		mTextNewVersion = (TextView) findViewById(R.id.text_new_version);
	}

	/**
	 * Safe to call more than once, because it sets every value again from current state rather
	 * than toggling it. For example, with the lock on, the six entries other than mLayoutLock are
	 * disabled and the hint gets the enable text and selected state. With the lock off, the same
	 * lines enable them again.
	 */
	private void initView() {

		// 根据配置显示或隐藏编辑桌面布局
		mLayoutEditHome.setVisibility(BuildInfo.ENABLE_EDIT_MODE ? View.VISIBLE : View.GONE);

		boolean enableLockHome = SettingBiz.getInstance().isEnableLockLauncher();

		// 在桌面锁定时，设置各入口为不可点击
		mLayoutSysSettings.setEnabled(!enableLockHome);
		mLayoutGenSettings.setEnabled(!enableLockHome);
		mLayoutEditHome.setEnabled(!enableLockHome);
		mLayoutAbout.setEnabled(!enableLockHome);
		mLayoutExit.setEnabled(!enableLockHome);
		mLayoutAccount.setEnabled(!enableLockHome);
		
		// Shown only when the exit switch is on and hasOtherLauncher finds two or more home
		// activities. Because initView runs on each resume, the PackageManager query runs again
		// every time.
		mLayoutExit.setVisibility(BuildInfo.ENABLE_EXIT_APP && hasOtherLauncher() ? View.VISIBLE
				: View.GONE);
		mLayoutAccount.setVisibility(BuildInfo.ENABLE_SYVARIA_ACCOUNT ? View.VISIBLE : View.GONE);

		// 设置桌面锁定当前状态提示
			if (enableLockHome) {
				mTextLockHomeState.setText(R.string.settings_home_lock_enable_state_hint);
				mTextLockHomeState.setSelected(true);
			} else {
				mTextLockHomeState.setText(R.string.settings_home_lock_disable_state_hint);
				mTextLockHomeState.setSelected(false);
			}			

		// getInstance() may return null, and then the new-version hint is hidden.
		if((AppUpdater.getInstance() != null) && (AppUpdater.getInstance().hasNewVersion())){
			mTextNewVersion.setVisibility(View.VISIBLE);
			mTextNewVersion.setSelected(true);
		}else{
			mTextNewVersion.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs once from onCreate. Whether a click reaches a handler is decided later by the enabled
	 * state that initView sets, because a disabled view does not deliver clicks.
	 */
	private void bindEvent() {
		mLayoutLock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SwitchSettingsActivity
				.startSwitchSettingsAct(SettingsActivity.this, SwitchSettingsActivity.SettingType.HOME_LOCK);
			}
		});
		
		this.mLayoutSysSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startSettingActivity();
			}
		});
		
		this.mLayoutGenSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转到日常设置页面
					Intent intent = new Intent(SettingsActivity.this, GeneralSettingsActivity.class);
					SettingsActivity.this.startActivity(intent);		

			}
		});
		
		this.mLayoutEditHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 如果桌面锁定, 则不能进入编辑状态, 通过Toast提示
				if (SettingBiz.getInstance().isEnableLockLauncher()) {
					ToastUtil.showTimeShort(SettingsActivity.this.getString(R.string.lock_launcher_toast_hint));
				} else {
					// 跳转到桌面编辑状态
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(SettingsActivity.this.getPackageName(), Launcher.class.getName()));
					intent.setAction(ACTION_EDIT_MODE);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SettingsActivity.this.startActivity(intent);
					// This screen closes once the launcher is asked to enter edit mode.
					SettingsActivity.this.finish();
				}
			}
		});
		
		this.mLayoutAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent();
			    // Resolved only through the action string, with no component set. Whichever
			    // installed activity handles that action receives it.
			    intent.setAction("com.syvaria.account.intent.action.MAIN");
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    SettingsActivity.this.startActivity(intent);
			}
		});
				
		this.mLayoutAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent aboutIntent = new Intent(SettingsActivity.this, AboutActivity.class);
				SettingsActivity.this.startActivity(aboutIntent);			
			}
		});
		
		this.mLayoutExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 弹出退出程序确认框	
				Intent intent = new Intent(SettingsActivity.this, ExitActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		});		
	}
	
	private void startSettingActivity() {
		// The inner try picks the custom or standard settings screen. Any failure there falls back
		// to an explicit com.android.settings component. If that also fails, the error is only
		// logged.
		try {
			try {
				// 如果当前是定制平台设备或预装设备，则需要主动跳转到定制的settings中
				if (Plaforms.getCurPlatformType().isSyvariaPlatform()
						|| (OemManager.getInstance().getOemType() == OemType.SYVARIA)) {
					Intent i = new Intent();
					i.setClassName("com.syvaria.settings", "com.syvaria.settings.SettingsActivity");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Throwable ex) {
				// Reached when either start above throws. It targets the stock Android settings
				// component directly.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.Settings");
				intent.setComponent(cm);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("android.intent.action.VIEW");
				startActivity(intent);
			}
		} catch (Throwable err) {
			Log.e(TAG, "start settings Activity error : " + err.getMessage());
		}
	}
	
	/**
	 * Counts every activity that answers MAIN with the HOME category. The exit entry is shown only
	 * when two or more exist, so a single home activity keeps it hidden.
	 */
	private boolean hasOtherLauncher() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = getPackageManager();
		// With flags 0 there is no MATCH_DEFAULT_ONLY filter, so home activities that lack the
		// DEFAULT category are counted too.
		List<ResolveInfo> ri = pm.queryIntentActivities(intent, 0);
		// A null result is treated the same as an empty list.
		return ri != null && ri.size() >= 2;
	}
}
