/*
 * Builds the launcher's settings screen. Its rows and checkbox-style boxes toggle stored
 * preferences, open the system settings, the about page or edit mode, and leave launcher mode.
 * onCreate runs setupView, initView and bindEvent in that order, so views are found before they
 * are filled from SettingBiz, LauncherConfig and Settings.System and before listeners are
 * attached. A row click flips its box based on the stored value, and the box's checked-change
 * listener does the saving. Turning on spoken SMS or incoming-call announcements with no valid TTS
 * engine can launch InstallTtsTask, and a pair of wait flags makes onResume re-sync those boxes
 * after the installer returns.
 */
package com.syvaria.home.launcher;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.View;

import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.foundation.tts.TTSProviderType;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.foundation.ActManager;
import com.syvaria.home.foundation.SpringboardManager;
import com.syvaria.home.launcher.services.LauncherService;
import com.syvaria.home.launcher.widget.SyvariaCheckBox;
import com.syvaria.library.statistics.EventReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 *
 * @function 设置
 *
 */
public class SettingsActivity4 extends BaseActivity {

	/**
	 * Action string put on the intent that reopens Launcher in edit mode.
	 */
	private static final String ACTION_EDIT_MODE = "com.syvaria.home.launcher.EDIT_MODE";
    /**
     * Key of a Settings.System integer; the code treats any nonzero value as on and reads 0 when
     * the key is absent.
     */
    private static final String _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND = "elder.systemui.allow_status_expand";

    private View mEditLauncherView;
    private View mVoiceView;
    private View mAboutView;
    private View mSystemSettingsView;
    private View mLockScreenView;
	private View mLockLauncherView;
    private View mExitView;
    private View mSetStatusBarView;
    private View mDialVoiceView;
    private View mSpeakIncomeView;

    private SyvariaCheckBox mCheckBoxLockscreen;
    private SyvariaCheckBox mCheckBoxTts;
    private SyvariaCheckBox mCheckBoxLockLauncher;
    private SyvariaCheckBox mCheckBoxSetStatusBar;
    private SyvariaCheckBox mCheckBoxDialVoice;
    private SyvariaCheckBox mCheckBoxSpeakIncome;
    
    /**
     * Set only when the user taps install from the spoken-SMS prompt; onResume consumes and clears
     * it.
     */
    private boolean mWaitInstallTtsForSms = false;    //!< 等待安装TTS
    /**
     * Set only when the user taps install from the incoming-call prompt; onResume consumes and
     * clears it.
     */
    private boolean mWaitInstallTtsForIncomePhone = false; //!< 等待安装TTS
    
    /**
     * Progress dialog shown while InstallTtsTask runs; it is dismissed and nulled by the task's
     * onPostExecute or by onDestroy.
     */
    private ProgressDialog mTtsDialog;
    
    /**
     * @see com.syvaria.common.ui.base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.act_settings_4);
        // Order matters: initView and bindEvent use the fields setupView fills, so calling them
        // first would hit null views.
        setupView();
        initView();
        bindEvent();
    }
    
    /**
	 * @see com.syvaria.common.ui.base.BaseActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A progress dialog still showing when the activity is destroyed would outlive its window,
		// so it is closed here before super.onDestroy.
		if (mTtsDialog != null && mTtsDialog.isShowing()) {
			mTtsDialog.dismiss();
			mTtsDialog = null;
		}
		super.onDestroy();
	}
	
    /**
     * @see com.syvaria.common.ui.base.BaseActivity#onResume()
     */
    @Override
    public void onResume() {
    	// Runs after returning from the package installer started by installVoice. Each pending
    	// box is set to whether an engine is valid now, and its flag is cleared so later resumes
    	// skip the check.
    	if (mWaitInstallTtsForSms || mWaitInstallTtsForIncomePhone) {
	    	boolean ttsInstalled = TTSManager.getInstance().checkTtsValid();
	    	if (mWaitInstallTtsForSms) {
	    		mCheckBoxTts.setChecked(ttsInstalled);
	    		mWaitInstallTtsForSms = false;
	    	}
	    	if (mWaitInstallTtsForIncomePhone) {
	    		mCheckBoxSpeakIncome.setChecked(ttsInstalled);
	    		mWaitInstallTtsForIncomePhone = false;
	    	}
    	}
        super.onResume();
    }
    
    /**
     * 初始化view
     */
    private void setupView() {
    	mSystemSettingsView = findViewById(R.id.layout_system_settings);
    	mEditLauncherView = this.findViewById(R.id.layout_home_edit);
    	mLockScreenView = this.findViewById(R.id.layout_lockscreen);
    	mVoiceView = this.findViewById(R.id.layout_tts);
    	mAboutView = this.findViewById(R.id.layout_about);
    	mLockLauncherView = this.findViewById(R.id.layout_lock_launcher);
    	mExitView = this.findViewById(R.id.layout_exit);
    	mSetStatusBarView = this.findViewById(R.id.layout_set_status_bar);
        mDialVoiceView = this.findViewById(R.id.layout_dial_voice);
        mSpeakIncomeView = this.findViewById(R.id.layout_speck_income_phone);
        mCheckBoxLockscreen = (SyvariaCheckBox) this.findViewById(R.id.checkbox_lockscreen);
        mCheckBoxTts = (SyvariaCheckBox) this.findViewById(R.id.checkbox_tts);
        mCheckBoxLockLauncher = (SyvariaCheckBox) this.findViewById(R.id.checkbox_lock_launcher);
        mCheckBoxSetStatusBar = (SyvariaCheckBox) this.findViewById(R.id.checkbox_set_status_bar);
        mCheckBoxDialVoice = (SyvariaCheckBox) this.findViewById(R.id.checkbox_dial_voice);
        mCheckBoxSpeakIncome = (SyvariaCheckBox) this.findViewById(R.id.checkbox_speck_income_phone);
    }
    
    /**
     * 初始化view
     */
    private void initView() {
        // Box states come from the stored preferences, not from saved instance state.
        mCheckBoxLockscreen.setChecked(LauncherConfig.getInstance().isEnableLockScreen());
        mCheckBoxLockLauncher.setChecked(SettingBiz.getInstance().isEnableLockLauncher());
        mCheckBoxDialVoice.setChecked(SettingBiz.getInstance().isEnableDialVoice());
        // Queried once and used for both voice boxes. A box shows ticked only when its preference
        // is on and the engine is valid; for example, preference true but no engine gives an
        // unticked box.
        boolean ttsInstalled = TTSManager.getInstance().checkTtsValid();
        mCheckBoxTts.setChecked(SettingBiz.getInstance().isEnableSmsVoice() && ttsInstalled);
        mCheckBoxSpeakIncome.setChecked(SettingBiz.getInstance().isEnableSpeakIncomePhone() && ttsInstalled);
        // The status-bar box is filled only in builds with this flag; otherwise its row is hidden
        // below and the box keeps its layout default.
        if (BuildInfo.ENABLE_MIUI_SET_STATUS_BAR) {
            mCheckBoxSetStatusBar.setChecked(Settings.System.getInt(getContentResolver(), _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND, 0) != 0);
        }

        this.mEditLauncherView.setVisibility(BuildInfo.ENABLE_EDIT_MODE ? View.VISIBLE : View.GONE);
        this.mLockScreenView.setVisibility(BuildInfo.ENABLE_SCREEN_LOCKER ? View.VISIBLE : View.GONE);
        // The exit row needs both the build flag and a second home app to hand over to.
        this.mExitView.setVisibility(BuildInfo.ENABLE_EXIT_APP && hasOtherLauncher() ? View.VISIBLE : View.GONE);
        this.mSetStatusBarView.setVisibility(BuildInfo.ENABLE_MIUI_SET_STATUS_BAR ? View.VISIBLE : View.GONE);
        mSpeakIncomeView.setVisibility(BuildInfo.ENABLE_SPEAK_INCOME_PHONE ? View.VISIBLE : View.GONE);
        initLayout();
    }
    
	private void initLayout() {
		// Lock-launcher mode disables every row and box except the lock-launcher row and its box,
		// so the user can still switch the mode off. Called at start and again after the lock
		// dialog is confirmed.
		boolean lockLauncher = SettingBiz.getInstance().isEnableLockLauncher();
		mSystemSettingsView.setEnabled(!lockLauncher);
		mEditLauncherView.setEnabled(!lockLauncher);
		mVoiceView.setEnabled(!lockLauncher);
		mAboutView.setEnabled(!lockLauncher);
		mLockScreenView.setEnabled(!lockLauncher);
		mExitView.setEnabled(!lockLauncher);
		mSetStatusBarView.setEnabled(!lockLauncher);
		mDialVoiceView.setEnabled(!lockLauncher);
		mSpeakIncomeView.setEnabled(!lockLauncher);
		mCheckBoxLockscreen.setEnabled(!lockLauncher);
		mCheckBoxTts.setEnabled(!lockLauncher);
		mCheckBoxSetStatusBar.setEnabled(!lockLauncher);
		mCheckBoxDialVoice.setEnabled(!lockLauncher);
		mCheckBoxSpeakIncome.setEnabled(!lockLauncher);
	}
    
    /**
     * 绑定事件
     */
	private void bindEvent() {
		mSystemSettingsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSettingActivity();
			}
		});

		mEditLauncherView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored lock state decides here, not the view's enabled state; when locked, a
				// toast replaces the jump to edit mode.
				if (SettingBiz.getInstance().isEnableLockLauncher()) {
					ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
				} else {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(getPackageName(),
							Launcher.class.getName()));
					// Launcher is started in a new task with the edit action, and this settings
					// screen is then closed.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(ACTION_EDIT_MODE);
					startActivity(intent);
					finish();
				}
			}
		});
		
		mLockScreenView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the box from the stored value rather than from the box's own state; only
				// the box's checked-change listener writes the setting. The dial-voice, SMS-voice,
				// incoming-call and lock-launcher rows follow the same pattern.
				boolean b = LauncherConfig.getInstance().isEnableLockScreen();
				mCheckBoxLockscreen.setChecked(!b);
			}
		});
		
		mLockLauncherView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean b = SettingBiz.getInstance().isEnableLockLauncher();
				mCheckBoxLockLauncher.setChecked(!b);
			}
		});

		mSetStatusBarView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// For this row the stored value lives in Settings.System rather than in an app
				// preference.
				boolean isEnabled = Settings.System.getInt(
						getContentResolver(),
						_SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND, 0) != 0;
                mCheckBoxSetStatusBar.setChecked(!isEnabled);
			}
		});

		mDialVoiceView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				boolean b = SettingBiz.getInstance().isEnableDialVoice();
				mCheckBoxDialVoice.setChecked(!b);
			}
		});

		mAboutView.setOnClickListener(new View.OnClickListener() {	
            public void onClick(View v) {
				Intent aboutIntent = new Intent(SettingsActivity4.this,
						AboutActivity.class);
				startActivity(aboutIntent);
            }
        });
		
        mVoiceView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean b = SettingBiz.getInstance().isEnableSmsVoice();
				mCheckBoxTts.setChecked(!b);
			}
		});

        // 是否来电听报
        mSpeakIncomeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            boolean b = SettingBiz.getInstance().isEnableSpeakIncomePhone();
	            mCheckBoxSpeakIncome.setChecked(!b);
			}
		});
        
        mCheckBoxLockscreen.setOnCheckedChangeListener(new SyvariaCheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(View v, boolean bChecked) {
				// Creates the ScreenLocker on first use, with the application context, before
				// enable or disable is called on it.
				if (ScreenLocker.getInstance() == null) {
					ScreenLocker.prepare(SyvariaApplication.getInstance());
				}
				LauncherConfig.getInstance().enableLockScreen(bChecked);
				// Re-reads the saved value rather than using bChecked, so the locker follows what
				// LauncherConfig actually stored.
				if (LauncherConfig.getInstance().isEnableLockScreen()) {
					ScreenLocker.getInstance().enable();
				} else {
					ScreenLocker.getInstance().disable();
				}
			}
		});
        
		mCheckBoxTts.setOnCheckedChangeListener(new SyvariaCheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(View v, final boolean bChecked) {
				// Turning off needs no engine check: the preference is cleared and the handler
				// returns.
				if (!bChecked) {
					SettingBiz.getInstance().enableSmsVoice(false);
					return;
				}

				boolean ttsInstalled = TTSManager.getInstance().checkTtsValid();
				if (!ttsInstalled) {
					// Only the TingTing provider gets an install offer through installVoice; any
					// other provider gets a toast instead.
					if (TTSManager.getInstance().getProviderType() == TTSProviderType.TingTing) {
						SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(SettingsActivity4.this);
						builder.setContent(getString(R.string.tts_invalid_hint));
						builder.setButtonOK(getString(R.string.alert_install_text), new SyvariaAlertDialog.IDialogClickListener() {
							public void onClick(Dialog dialog) {
								// The flag is set before installVoice so that onResume knows to
								// re-check this box after the installer.
								mWaitInstallTtsForSms = true;
								installVoice();
							}
						});
						builder.setButtonCancel(getString(R.string.alert_btn_cancel_text), null);
						builder.create().show();
					} else {
						ToastUtil.showTimeShort(getString(R.string.mms_new_sms_tts_not_install));
					}
					// With no engine the preference stays off and the box is unticked, whether or
					// not the user accepts the install; a later successful install is picked up in
					// onResume.
					SettingBiz.getInstance().enableSmsVoice(false);
					mCheckBoxTts.setChecked(false);
				} 
				if (ttsInstalled) {
					SettingBiz.getInstance().enableSmsVoice(true);
				}
			}
		});

		mCheckBoxLockLauncher
				.setOnCheckedChangeListener(new SyvariaCheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(View v, boolean bChecked) {
						boolean enabled = SettingBiz.getInstance()
								.isEnableLockLauncher();
						// A dialog appears only when the box disagrees with the stored value. When
						// Cancel reverts the box the two match again, so a repeated callback would
						// not reopen it.
						if (enabled != bChecked) {
							final boolean checked = bChecked;
							SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(
									SettingsActivity4.this);
							builder.setContent(checked ? getString(R.string.settings_lock_launcher_dialog_hint)
									: getString(R.string.settings_unlock_launcher_dialog_hint));
							builder.setButtonOK(getString(R.string.alert_btn_ok_text),
									new SyvariaAlertDialog.IDialogClickListener() {
										public void onClick(Dialog dialog) {
											// Saves the choice, then shows a toast chosen from the
											// re-read value and refreshes which rows are enabled.
											SettingBiz.getInstance().enableLockLauncher(checked);
											if (SettingBiz.getInstance().isEnableLockLauncher()) {
												ToastUtil.showTimeShort(getString(R.string.lock_launcher_hint));
											} else {
												ToastUtil.showTimeShort(getString(R.string.unlock_launcher_hint));
											}
											initLayout();
										}
									});
							builder.setButtonCancel(
									getString(R.string.alert_btn_cancel_text),
									new SyvariaAlertDialog.IDialogClickListener() {
										public void onClick(Dialog dialog) {
											// Puts the box back to its previous state; nothing is
											// saved.
											mCheckBoxLockLauncher
													.setChecked(!checked);
										}
									});
							SyvariaAlertDialog dlg = builder.create();
							dlg.show();
						}
					}
				});
			
		mExitView
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(
								SettingsActivity4.this);
						builder.setContent(getString(R.string.settings_exit_app_hint));
						builder.setButtonOK(getString(R.string.alert_btn_ok_text),
								new SyvariaAlertDialog.IDialogClickListener() {
									public void onClick(Dialog dialog) {
										// Exit runs in this order: run mode off, close this
										// screen, report the event, leave launcher mode, close
										// tracked activities, ask for a home screen, then end the
										// process with System.exit(0).
										SpringboardManager.setRunMode(SettingsActivity4.this, false);
										finish();
										// 退出纯净版时，进行统计
										EventReporter
												.getInstance()
												.writeEvent(
														"client_app_exit",
														null, null);
										LauncherService.exitLauncherMode(SettingsActivity4.this);
										ActManager.getInstance().exit();
										startLauncher();
										System.exit(0);
									}
								});
						builder.setButtonCancel(
								getString(R.string.alert_btn_cancel_text),
								null);
						builder.create().show();
					}
				});
		
		mCheckBoxSetStatusBar
				.setOnCheckedChangeListener(new SyvariaCheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(View v, boolean bChecked) {
						// 切换系统设置中的状态栏下拉开关
						final boolean isEnabled = Settings.System.getInt(
								getContentResolver(),
								_SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND,
								0) != 0;
						Settings.System.putInt(
								getContentResolver(),
								_SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND,
								!isEnabled ? 1 : 0);
					}
				});

		mCheckBoxDialVoice.setOnCheckedChangeListener(new SyvariaCheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(View v, boolean bChecked) {
				// Dial voice needs no engine check; the box value is saved as is.
				SettingBiz.getInstance().enableDialVoice(bChecked);
			}
		});
		
		mCheckBoxSpeakIncome.setOnCheckedChangeListener(new SyvariaCheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(View v, boolean bChecked) {
                // Unlike the SMS box, this one stores through setCustomRing and then copies
                // isEnableSpeakIncomePhone back into the box.
                if (bChecked) {
                    boolean ttsInstalled = TTSManager.getInstance().checkTtsValid();
                    // With no engine the same install offer or toast as for SMS is shown, and
                    // false is stored below.
                    if (!ttsInstalled) {
                        if (TTSManager.getInstance().getProviderType() == TTSProviderType.TingTing) {
                            SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(SettingsActivity4.this);
                            builder.setContent(getString(R.string.tts_invalid_hint));
                            builder.setButtonOK(getString(R.string.alert_install_text),
                                    new SyvariaAlertDialog.IDialogClickListener() {
                                public void onClick(Dialog dialog) {
                                	mWaitInstallTtsForIncomePhone = true;
                                    installVoice();
                                }
                                });
                            builder.setButtonCancel(getString(R.string.alert_btn_cancel_text), null);
                            builder.create().show();
                        } else {
                            ToastUtil.showTimeShort(getString(R.string.mms_new_sms_tts_not_install));
                        }
                    }
                    SettingBiz.getInstance().setCustomRing(ttsInstalled);
                    boolean enableSpeak = SettingBiz.getInstance().isEnableSpeakIncomePhone();
                    mCheckBoxSpeakIncome.setChecked(enableSpeak);
                } else {
                    // Turning off stores false and clears the box.
                    SettingBiz.getInstance().setCustomRing(false);
                    mCheckBoxSpeakIncome.setChecked(false);
                }
			}
		});
	}
    
    /**
     * Tries the public settings action first. If starting it throws, an explicit intent for the
     * settings app's main class is tried, and a second failure is ignored, leaving the user on
     * this screen.
     */
    private void startSettingActivity() {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex1) {
            try {
                Intent intent = new Intent("/");
                ComponentName cn = new ComponentName("com.android.settings",
                        "com.android.settings.Settings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            } catch (Exception ex2) {
            }
        }
    }
	
	/**
	 * 检测到未安装TTS引擎时安装引擎
	 */
	private void installVoice() {
		// A non-cancelable, indeterminate progress dialog covers the install, and InstallTtsTask
		// dismisses it when done. The task is created fresh each time because an AsyncTask
		// instance runs only once.
		mTtsDialog = ProgressDialog.show(this, null, getString(R.string.processing), true, false);
		InstallTtsTask task = new InstallTtsTask();
		task.execute();
	}

	/**
	 * 安装听听引擎的后台任务
	 */
	private class InstallTtsTask extends AsyncTask<Object, Object, Boolean> {
		
		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			// Returns true only when the installer screen was started. Checks run in order:
			// storage mounted, at least 4,000,000 bytes free, then copy and launch, and each
			// failure shows its own toast.
			boolean ret = false;
			if (!isMounted()) {
				ToastUtil.showTimeShort(getString(R.string.sdcard_invalid_for_install_voice_engine));
			} else if (!hasEnoughSpace(4 * 1000 * 1000)) {
				ToastUtil.showTimeShort(getString(R.string.sdcard_space_lack));
			} else {
				String filePath = getTempPath();
				ret = copyAndInstall(filePath);
				if (!ret) {
					ToastUtil.showTimeShort(getString(R.string.tts_install_failed));
				}
			}
			return ret;
		}
	
		/**
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// Dismisses the progress dialog whatever the result; the outcome is reported by toasts
			// in doInBackground and by the TTS check in onResume.
			if (mTtsDialog != null && mTtsDialog.isShowing()) {
				mTtsDialog.dismiss();
				mTtsDialog = null;
			}
		}
		
		/**
		 * sd卡是否存在
		 * 
		 * @return
		 */
		public boolean isMounted() {
			// Only the fully mounted state counts; a read-only mount or a missing card returns
			// false.
			if (Environment.getExternalStorageState().equals(									//NOPMD
					Environment.MEDIA_MOUNTED)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * 判断指定空间大小的SDCARD是否有可用
		 * 
		 * @param space
		 *            指定的空间大小，单位为B
		 * @return true 有可用空间,false 没有满足要求的可用空间
		 */
		public boolean hasEnoughSpace(long space) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			// Free space is available blocks times block size, both as long. For example, 1,000
			// blocks of 4,096 bytes gives 4,096,000, enough for the 4,000,000 asked for in
			// doInBackground.
			StatFs sf = new StatFs(sdcardDir.getPath());
			long availableBlocks = sf.getAvailableBlocks();
			long blockSize = sf.getBlockSize();
			long sdFreeSize = availableBlocks * blockSize;
			if (space > sdFreeSize) {
				return false;
			}
			return true;
		}

		/**
		 * 得到临时文件存储文件目录
		 * @return filePath
		 */
		private String getTempPath() {
			// The app's internal files directory, where tts.apk is written.
			return getFilesDir().getPath();
		}

		/**
		 * 拷贝和安装
		 * 
		 * @param filePath
		 * @return boolean 是否安装成功
		 */
		private boolean copyAndInstall(String filePath) {
			String srcFileName = "app/tingtingcenter.jpg";
			String desFileName = "tts.apk";

			// A leftover tts.apk is deleted first so that a fresh copy from the asset is written.
			File desFile = new File(filePath, desFileName);
			if (desFile.exists()) {
				desFile.delete();
			}

			boolean ret = false;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 从assets文件中读取apk文件并写到指定目录
				is = getAssets().open(srcFileName);
				if (!desFile.exists()) {
					if (!desFile.getParentFile().exists()) {
						desFile.getParentFile().mkdirs();
					}
					desFile.createNewFile();

					fos = new FileOutputStream(desFile										//NOPMD
							.getAbsolutePath(), false);
					// Copies in 512-byte chunks until read returns -1 at the end of the asset.
					byte[] bufTemp = new byte[512];
					int iLen = 0;
					while ((iLen = is.read(bufTemp)) > 0) {
						fos.write(bufTemp, 0, iLen);
					}
					fos.close();
					is.close();
				}

				// Files in the private files directory are not readable by other apps by default;
				// mode 644 lets the package installer read tts.apk. An IOException from chmod is
				// only logged and the install still goes ahead, while other failures here, such as
				// an interrupted wait, drop to the outer catch and return false.
				String permission = "644";
				try {
					String command = "chmod " + permission + " " + filePath + "/" + desFileName;
					Runtime runtime = Runtime.getRuntime();
					Process process = runtime.exec(command);
					process.waitFor();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Streams are closed again here, which covers paths where an exception skipped the
				// close calls above; close errors are ignored.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException ioe) {
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException ioe) {
				}
			}

			// 启动安装
			try {
				// Hands the file to the package installer through a file URI; true here means only
				// that the installer screen opened, not that the install finished.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(desFile),
						"application/vnd.android.package-archive");
				startActivity(intent);
				ret = true;
			} catch (Exception e) {
				ret = false;
			}
			return ret;
		}
	}
	
			
	/**
	 * True when two or more activities answer the MAIN/HOME intent; a null or one-element list
	 * gives false and hides the exit row.
	 */
	private boolean hasOtherLauncher() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_HOME);  
		PackageManager pm = getPackageManager();  
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		return resolveInfos != null && resolveInfos.size() >= 2;
	}
	
	/**
	 * Sends a plain home intent; used on exit so that a home screen comes up after launcher mode
	 * is left.
	 */
	private void startLauncher() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_HOME); 
		startActivity(intent);
	}
}
