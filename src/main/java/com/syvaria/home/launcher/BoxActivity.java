/*
 * Shows a list of apps through BoxAdapter, with a top-bar menu that puts the list into one of
 * three editing modes and a bottom button that confirms a multi-item change. onCreate runs
 * initData, setupView, initView, bindEvent and registerReceiver in that order, because the adapter
 * needs the views and the optional SubApp read from the launch intent. Package and
 * external-storage broadcasts make the adapter reload. When the activity is launched with a
 * SubApp, it opens straight into edit type 1, and back closes the activity instead of ending
 * editing.
 */
package com.syvaria.home.launcher;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.component.widget.SyvariaMenuDialog;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;

public class BoxActivity extends BaseActivity {
	/**
	 * Intent extra keys that startBoxActivity writes and initData reads back, so both sides must
	 * use these constants.
	 */
	private static final String EXTRA_SELECT_DEFAULT_APP = "extra_select_def_sub_app";
	private static final String EXTRA_SUB_APP_LABEL = "extra_sub_app_label";
	private static final String EXTRA_SUB_APP_PACKAGE = "extra_sub_app_package";
	private static final String EXTRA_SUB_APP_CLASSNAME = "extra_sub_app_classname";
	
	
	private View mLayoutTopbar;
	private View mTopbarMenu;
	private SyvariaListView mSyvariaListView = null;
	private BoxAdapter mAdapter;
	private TextView mTextViewTitle, mTextViewBottombar;
	
	private LinearLayout mLayoutBtn;


	/**
	 * True while the adapter shows a selection mode; the bottom button and onBackPressed both
	 * branch on it.
	 */
	private boolean mIsEditing = false;

    /**
     * 本地保存子应用相关的信息
     */
    private SubApp mSubApp;


    private TextView mTextLauncherAppTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_box);
		initData();
		setupView();
		initView();
		bindEvent();
		// The receiver calls doUpdateUi, which uses mAdapter, so it is registered only after
		// initView has created the adapter.
		registerReceiver();
	}
	
	@Override
	public void onDestroy() {
		// One receiver instance serves both filters from registerReceiver, so this single call
		// removes both registrations.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		// Runs on every return to the front, not only the first, so the fade-in and custom exit
		// animation pair applies each time.
		overridePendingTransition(android.R.anim.fade_in, R.anim.anim_out);
	}

	private void initData() {
        // The sub-app fields are read only when this flag is true. Otherwise mSubApp stays null,
        // and that null is what the rest of the class tests to tell normal mode from sub-app mode.
        boolean selectSubApp = this.getIntent().getBooleanExtra(EXTRA_SELECT_DEFAULT_APP, false);
        if (selectSubApp) {
            mSubApp = new SubApp();
            mSubApp.mSubAppLabel = this.getIntent().getStringExtra(EXTRA_SUB_APP_LABEL);
            mSubApp.mSubAppPackageName = this.getIntent().getStringExtra(EXTRA_SUB_APP_PACKAGE);
            mSubApp.mSubAppClassName = this.getIntent().getStringExtra(EXTRA_SUB_APP_CLASSNAME);
        }
	};

	private void setupView() {
		mTopbarMenu = findViewById(R.id.image_topbar_menu);
		mSyvariaListView = (SyvariaListView) findViewById(R.id.listview_app_list);
		mTextViewTitle = (TextView) findViewById(R.id.text_topbar_title);
		mTextViewBottombar = (TextView) findViewById(R.id.text_uninstall);
		mLayoutBtn = (LinearLayout) findViewById(R.id.layout_app_launcher);
		mTextLauncherAppTitle = (TextView) findViewById(R.id.textLauncherAppTitle);
	}



	private void initView() {
		// The adapter is given mSubApp at construction, and it may be null here.
		mAdapter = new BoxAdapter(this, mSyvariaListView, mSubApp);
		mSyvariaListView.getListView().setAdapter(mAdapter);
		mSyvariaListView.setEmptyHint(getString(R.string.box_uninstall_empty_hint));
		doUpdateUi();
		
        if (mSubApp!=null) {
			// setEditing with a sub-app sets the title to box_app_name, so the sub-app title must
			// be set after this call or it would be overwritten.
			setEditing(true, 1);
        	mTextViewTitle.setText(this.getString(R.string.box_app_sub_title, mSubApp.mSubAppLabel));
			mTextViewBottombar.setText(R.string.box_app_sub_bottom_bar_title);
        }
	}
	
	private void bindEvent() {
		
		mTopbarMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// While the launcher lock setting is on, the menu is replaced by a toast.
				if(SettingBiz.getInstance().isEnableLockLauncher()){
					ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
				}else{
					showMenuDialog();
				}
			}	
		});
		
		mLayoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(SettingBiz.getInstance().isEnableLockLauncher()){
					ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
				}else{
					// Outside editing mode the button does nothing past the lock check.
					if(mIsEditing){
						// An empty or null selection shows a hint and opens no dialog.
						if(mAdapter.mSelectedApps == null || mAdapter.mSelectedApps.isEmpty()){
							ToastUtil.showTimeShort(getString(R.string.box_btn_error_hint));
							return;
						}
						
						String content = "";
						// Edit type 3 is the add-to-desktop mode picked in showMenuDialog. Any
						// other edit type gets the remove wording.
						if (mAdapter.mEditType == 3) {
							content = getString(R.string.box_multi_insert_to_launcher_hint);
							
						} else {
							content = getString(R.string.box_multi_remove_from_launcher_hint);
						
						}
		
						SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(BoxActivity.this);
						builder.setContent(content);
						builder.setButtonOK(getString(R.string.alert_btn_ok_text), new SyvariaAlertDialog.IDialogClickListener() {
			
							@Override
							public void onClick(Dialog d) {
								// The selection is applied first and editing ends afterwards.
								// Cancel leaves both the selection and the mode unchanged.
								mAdapter.updateInsertAndRemove();
								setEditing(false, 0);
							}
						});
						builder.setButtonCancel(getString(R.string.alert_btn_cancel_text), null);
		
						builder.create().show();
					}
				}
			}           
		});
	}

	
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, and a filter without this scheme would not
		// match them.
		intentFilter.addDataScheme("package");
		registerReceiver(mReceiver, intentFilter);
		
		//SD卡热插拔
		intentFilter = new IntentFilter();
		// External-application broadcasts carry no package URI, so they need a second filter
		// without a data scheme, sent to the same receiver.
		intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(mReceiver, intentFilter);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Every broadcast, whatever its action or package, leads to a full adapter reload.
			SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

				@Override
				public void run() {
					doUpdateUi();
				}
				
			});
		}
	};

	private void doUpdateUi() {
		mAdapter.reload();
	}
	
	@Override
	public void onBackPressed() {
		// In sub-app mode there is no non-editing state to return to, so back always leaves. In
		// normal mode the first back press only ends editing.
		if (mIsEditing && mSubApp==null) {
			setEditing(false, 0);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Stores the flag, reloads the adapter with the mode, then adjusts the top bar, title and
	 * button. For example, (true, 2) hides the menu, shows the button labelled remove-from-desktop
	 * and sets the multi title. (true, 1) outside sub-app mode changes only the title and leaves
	 * the button hidden. (false, 0) restores the menu and default title and hides the button.
	 */
	private void setEditing(boolean isEdit, int editType) {
		mIsEditing = isEdit;
		mAdapter.reload(mIsEditing, editType);
		
		if (mIsEditing) {
			mTopbarMenu.setVisibility(View.GONE);
			if(mSubApp!=null){//子model mSubApp不为空时，应用的编辑界面 
				mTextViewTitle.setText(R.string.box_app_name);
			}else{
				if (editType == 1) {
					mTextViewTitle.setText(getString(R.string.box_menu_uninstall_hint));
				}else{
					
					mLayoutBtn.setVisibility(View.VISIBLE);
						
					if(editType == 2){
						mTextLauncherAppTitle.setText(getString(R.string.box_btn_remove_destop));
					}else if(editType == 3){
						mTextLauncherAppTitle.setText(getString(R.string.box_btn_add_destop));
					}
					
					mTextViewTitle.setText(getString(R.string.box_app_multi_title));
				}
			}
		} else {
			mTopbarMenu.setVisibility(View.VISIBLE);
			mTextViewTitle.setText(R.string.box_app_name);
			mLayoutBtn.setVisibility(View.GONE);
		}
	}
	
	private void showMenuDialog() {
		// Declared final so each item's handler can dismiss it before switching mode.
		final SyvariaMenuDialog dialog = new SyvariaMenuDialog(this);
		// Types 1, 2 and 3 used here match the branches in setEditing and the type-3 check in the
		// bottom button.
		dialog.addMenuItem(getString(R.string.box_menu_uninstall_hint), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each mode entry dismisses the dialog before switching mode.
				dialog.dismiss();
				setEditing(true, 1);
			}
		});
		dialog.addMenuItem(getString(R.string.box_menu_remove_destop_hint), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setEditing(true, 2);
			}
		});
		dialog.addMenuItem(getString(R.string.box_menu_add_destop_hint), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setEditing(true, 3);
			}
		});
		dialog.addMenuItem(getString(R.string.menu_dialog_cancel_title), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}


    /**
     * 启动BoxActivity
     */
    public static void startBoxActivity(Context context, boolean isSelectSubApp, String packageName, String className, String subAppLabel) {
        // All four extras are written even when isSelectSubApp is false; initData then ignores the
        // other three.
        Intent intent = new Intent(context, BoxActivity.class);
        intent.putExtra(EXTRA_SELECT_DEFAULT_APP, isSelectSubApp);
        intent.putExtra(EXTRA_SUB_APP_LABEL, subAppLabel);
        intent.putExtra(EXTRA_SUB_APP_PACKAGE, packageName);
        intent.putExtra(EXTRA_SUB_APP_CLASSNAME, className);
        context.startActivity(intent);
    }

    /**
     * 本地数据模型
     */
    public static class SubApp {
        /**
         * Copied from the launch extras. Any of them is null if its extra was absent.
         */
        public String mSubAppLabel;
        public String mSubAppPackageName;
        public String mSubAppClassName;
    }
}
