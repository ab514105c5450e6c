/*
 * Lists message conversations and lets the user pick and delete them in an edit mode; it also
 * forwards a reply number from the launching intent to the conversation screen. onCreate registers
 * four data watchers whose callbacks reload the adapter, and onDestroy unregisters them and drops
 * any pending removal task. The menu enters edit mode, which swaps the new-message and menu
 * buttons for the delete button and the select-all view. Confirming a delete runs the deletion on
 * a work thread, then posts mRemoveTask back to the main thread to leave edit mode and close the
 * progress dialog.
 */
package com.syvaria.mms.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.syvaria.common.foundation.NotificationCenter;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.common.widget.SelectView;
import com.syvaria.component.widget.SyvariaMenuDialog;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.contact.biz.util.XmsInfoHelper;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.MessageCenterBiz;
import com.syvaria.mms.ui.widget.MmsListAdapter;

import java.lang.reflect.Method;
import java.util.List;

public class MmsListActivity extends BaseActivity {

	private View mLayoutTopbar = null;
	private View mLayoutNewSms = null;
	private View mLayoutDeleteConv = null;
	private View mTopbarMenu = null;
	private SelectView mLayoutSelectView = null;
	private SyvariaListView mSyvariaView = null;
	private MmsListAdapter mAdapter;
	
	/**
	 * Shared by back handling, the select-all listener and setEditing; while true, back leaves
	 * edit mode instead of closing the screen.
	 */
	private boolean mIsEditing = false;
	/**
	 * Set when the watcher reports a situation change; onRestart then reloads the list once and
	 * clears it.
	 */
	private boolean mNeedReloadData = false;
	/**
	 * Progress dialog shown during deletion; it is dismissed by mRemoveTask, before a new
	 * confirmation and in onDestroy.
	 */
	private ProgressDialog mDialog = null;
	
	/**
	 * Posted to the main thread after the work thread deletes the selected items, so the view
	 * changes happen on the UI thread.
	 */
	private Runnable mRemoveTask = new Runnable() {
		
		@Override
		public void run() {
			// Leaving edit mode first reloads the adapter out of edit mode, so the selection is
			// read after that reload.
			setEditing(false);
			List<BaseXmsInfo> selectedList = mAdapter.getSelectedXmsInfos();
			// The toast appears only when the adapter returns a list that exists and is empty; a
			// null list shows nothing.
			if(selectedList != null && selectedList.isEmpty()) {
				ToastUtil.showTimeShort(getString(R.string.delete_success));
			}
			// Any Exception or Error from dismissing is swallowed so the task still completes.
			try {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception ex) {
				
			} catch (Error ex) {
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_mms_list);
		// Watchers are field initializers, so they already exist here; each registration is
		// matched by an unregister in onDestroy.
		XmsBiz.getInstance().registerWatcher(mXmsBizWatcher);
		XmsBiz.getInstance().registerRawWatcher(mXmsBizRawWatcher);
		ContactBiz.getInstance().registerWatcher(mContactBizWatcher);
		MessageCenterBiz.getInstance().registerWatcher(mMessageCenterBizWatcher);
		// Runs before the views are set up because it only reads the intent and may start another
		// activity.
		initData();
		setupView();
		initView();
		bindEvent();
		cancelNotification();
		checkKitkatSms();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the old one so initData reads the fresh reply number.
		setIntent(intent);
		initData();
	}

	@Override
	protected void onDestroy() {
		// Removes a removal task still waiting on its delay, so it cannot touch this screen after
		// it is destroyed.
		SyvariaApplication.getInstance().removeFromMainThread(mRemoveTask);
		XmsBiz.getInstance().unregisterWatcher(mXmsBizWatcher);
		XmsBiz.getInstance().unregisterRawWatcher(mXmsBizRawWatcher);
		ContactBiz.getInstance().unregisterWatcher(mContactBizWatcher);
		MessageCenterBiz.getInstance().unregisterWatcher(mMessageCenterBizWatcher);
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initData() {
		// When the extra is present, the conversation screen opens on top of this list with the
		// same number.
		String replyNumber = getIntent().getStringExtra("extra_reply_phone_number");
		if (!TextUtils.isEmpty(replyNumber)) {
			Intent intent = new Intent(this, MmsConversationActivity.class);
			intent.putExtra("extra_reply_phone_number", replyNumber);
			startActivity(intent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Data changes seen while stopped are reloaded once on return, then the flag is reset so
		// the next restart skips the reload.
		if (mNeedReloadData) {
			doUpdateUi();
			mNeedReloadData = false;
		}
	}

	@Override
	public void onBackPressed() {
		if (mIsEditing) {
			setEditing(false);
		} else {
			super.onBackPressed();
		}
	}

	private void cancelNotification() {
		NotificationCenter.getInstance(
				NotificationCenter.NotificationType.SmsNotification).cancel();
	}

	// Looks up Telephony.Sms.getDefaultSmsPackage by reflection and, if this app
	// is not the default SMS app, asks the user to make it the default.
	private void checkKitkatSms() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Class<?> telephonyClass = Class
						.forName("android.provider.Telephony");
				Class<?>[] classes = telephonyClass.getClasses();
				// Scans the nested classes of the telephony provider for the one whose simple name
				// is Sms, then calls its static method with a null receiver.
				for (int i = 0; i < classes.length; i++) {
					final Class<?> cls = classes[i];
					if (cls.getSimpleName().equals("Sms")) {
						final Method getDefMethod = cls.getMethod(
								"getDefaultSmsPackage", Context.class);
						final String defPn = (String) getDefMethod.invoke(null,
								this);
						// If the default package differs from this one, the system change-default
						// screen is opened with this package as the extra.
						if (!defPn.equals(getPackageName())) {
							Intent intent = new Intent(
									"android.provider.Telephony.ACTION_CHANGE_DEFAULT");
							intent.putExtra("package",
									getPackageName());
							startActivity(intent);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setupView() {
		mLayoutTopbar = findViewById(R.id.layout_mms_list_topbar);
		mLayoutNewSms = findViewById(R.id.layout_new_sms);
		mLayoutDeleteConv = findViewById(R.id.layout_delete_conv);
		mSyvariaView = (SyvariaListView) findViewById(R.id.listview_mms_list);
		mTopbarMenu = findViewById(R.id.image_topbar_menu);
		mLayoutSelectView = (SelectView) findViewById(R.id.widget_list_select);
	}

	private void initView() {
		// Top padding equal to the status bar height keeps the top bar below it.
		int statusBar = UiUtil.getStatusBarHeight(this);
		mLayoutTopbar.setPadding(0, statusBar, 0, 0);
		mAdapter = new MmsListAdapter(this, mSyvariaView);
		mAdapter.setSelectListener(new MmsListAdapter.ISelectListener() {
			
			@Override
			public void onSelected() {
				// Keeps the select-all box in step with the rows: off when nothing is selected, on
				// when every row is; a partial selection leaves it unchanged.
				if (mAdapter.isSelectedEmpty()) {
					mLayoutSelectView.toggle(false);
				} else {
					if (mAdapter.isSelectedAll()) {
						mLayoutSelectView.toggle(true);
					}
				}
			}
		});
		mSyvariaView.getListView().setAdapter(mAdapter);
		mLayoutSelectView.setListener(new SelectView.ISelectListener() {

			@Override
			public void onChanged(boolean isCheck) {
				// Outside edit mode a change is ignored; inside, the adapter reloads with every
				// row checked or unchecked to match the box.
				if (mIsEditing) {
					mAdapter.reload(mIsEditing, isCheck);
				}
			}
			
		});
		doUpdateUi();
	}

	private void bindEvent() {
		mLayoutNewSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MmsListActivity.this,
						MmsNewSmsActivity.class);
				startActivity(intent);
			}
		});

		mLayoutDeleteConv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final List<BaseXmsInfo> selected = mAdapter.getSelectedXmsInfos();
				// Deletion needs at least one selected item; otherwise a hint toast is shown and
				// no dialog opens.
				if (selected != null && !selected.isEmpty()) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(MmsListActivity.this);
					builder.setContent(getString(R.string.mms_menu_delete_selected_sms_hint));
					builder.setButtonOK( 
							getString(R.string.text_delete), 
							new SyvariaAlertDialog.IDialogClickListener(){
								@Override
								public void onClick(Dialog dialog) {
									// The progress dialog and start time are taken on the main
									// thread before the work thread begins.
									mDialog = ProgressDialog.show(MmsListActivity.this, "", getString(R.string.remove_loading));
									final long curTime = TimeUtil.getCurTimeInMillis();
									SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
										
										@Override
										public void run() {
											XmsInfoHelper.deleteXmsInfo(selected);
											long time = TimeUtil.getCurTimeInMillis();
											// Keeps the progress dialog up at least about a
											// second: if deletion took 300 ms the task still waits
											// 1000 ms more, while a 1500 ms deletion makes it run
											// at once.
											long delay = 1000;
											if (time - curTime > delay) {
												delay = 0;
											}
											SyvariaApplication.getInstance().runOnMainThread(mRemoveTask, delay);
										}
									});
								}
							});
					builder.setButtonCancel(
							getString(R.string.text_cancel),
							null);
					builder.create().show();
				} else {
					ToastUtil.showTimeShort(getString(R.string.selected_mms_list_empty_hint));
				}
			}
		});

		mTopbarMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenuDialog();
			}
		});
	}

	/**
	 * Toggles between the normal bar (new message and menu) and the edit bar (delete and
	 * select-all), then reloads the adapter in the new mode with nothing checked.
	 */
	private void setEditing(boolean isEditing) {
		mIsEditing = isEditing;
		if (mIsEditing) {
			mLayoutDeleteConv.setVisibility(View.VISIBLE);
			mLayoutSelectView.show();
			mLayoutNewSms.setVisibility(View.GONE);
			mTopbarMenu.setVisibility(View.GONE);

		} else { 
			mLayoutDeleteConv.setVisibility(View.GONE);
			mLayoutSelectView.hide();
			mLayoutNewSms.setVisibility(View.VISIBLE);
			mTopbarMenu.setVisibility(View.VISIBLE);

		}
		mAdapter.reload(mIsEditing, false);
	}

	private void showMenuDialog() {
		final SyvariaMenuDialog dialog = new SyvariaMenuDialog(this);
		dialog.addMenuItem(getString(R.string.mms_menu_remove_selected_sms_title),
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.hide();
						// Edit mode is only entered when the list has rows; an empty list shows a
						// hint instead.
						if (mAdapter.getCount() <= 0) {
							ToastUtil.showTimeShort(getString(R.string.mms_list_empty_hint));
						} else {
							setEditing(true);
						}
					}
				});
		dialog.addMenuItem(
				this.getString(R.string.menu_dialog_cancel_title),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	
	/**
	 * Every watcher callback and the restart path come through here, so each data change does a
	 * full adapter reload.
	 */
	private void doUpdateUi() {
		mAdapter.reload();
	}
	
	private XmsBiz.IXmsBizWatcher mXmsBizWatcher = new XmsBiz.IXmsBizWatcher() {
		
		@Override
		public void onXmsSituationChanged() {
			// Only marks the list as stale; the reload waits for onRestart while the notification
			// is cleared at once.
			mNeedReloadData = true;
			cancelNotification();
		}
		
		@Override
		public void onXmsDataChanged() {
			doUpdateUi();
		}
	};
	
	private XmsBiz.IXmsBizRawWatcher mXmsBizRawWatcher = new XmsBiz.IXmsBizRawWatcher() {

		@Override
		public void onRawXmsSentOf(XmsClassType cType, long xmsInfoId) {
			doUpdateUi();
		}

		@Override
		public void onRawXmsSendingTimeoutOf(XmsClassType cType, long xmsInfoId) {
			doUpdateUi();
		}

		@Override
		public void onRawXmsDeliveryOf(XmsClassType cType, long xmsInfoId) {
			doUpdateUi();
		}

		@Override
		public void onRawNewXmsRecvOf(BaseXmsInfo bXmsInfo) {
			doUpdateUi();
		}

		@Override
		public void onRawXmsSendingErrorOf(XmsClassType cType, long xmsInfoId,
				int errCode) {
			doUpdateUi();
		}
	};
	
	private ContactBiz.IContactBizWatcher mContactBizWatcher = new ContactBiz.IContactBizWatcher() {
		
		@Override
		public void onContactDataChanged() {
			doUpdateUi();
		}
	};
	
	private MessageCenterBiz.IMessageCenterBizWatcher mMessageCenterBizWatcher = new MessageCenterBiz.IMessageCenterBizWatcher() {
		
		@Override
		public void onChanged() {
			doUpdateUi();
		}
	};
	 
	public static void startMmsListActivity(Context context) {
		Intent intent = new Intent(context,
				com.syvaria.mms.ui.MmsListActivity.class);
		context.startActivity(intent);
	}
}
