/*
 * Guide screen offering two routes to a contact: creating a new one in EditContactActivity or
 * opening ContactListActivity by class name. Opening the list also reports an event with the
 * target's package and class. When a result with request code 1 and result code 1 comes back and
 * the screen was opened from home, the returned contact id is looked up. A dialog then offers to
 * add that contact to the launcher or remove it. A successful add brings the Launcher to the front
 * and closes this screen.
 */
package com.syvaria.contact.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.family.R;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.library.statistics.EventReporter;

import java.util.HashMap;

public class ContactSelectionGuideActivity extends BaseActivity {
	/**
	 * EXTRA_FROM_HOME is read from the launching intent; EXTRA_MOVE_FLAG is only written to the
	 * Launcher intent.
	 */
	private static final String EXTRA_FROM_HOME = "extra_from_home";
	private static final String EXTRA_MOVE_FLAG = "extra_move_flag";

	private Button mBtnNewContact;
	private Button mBtnSelectContact;
	private boolean mIsFromHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_contact_select_guide);
		mIsFromHome = getIntent().getBooleanExtra(EXTRA_FROM_HOME, false);

		mBtnNewContact = (Button) findViewById(R.id.image_btn_new_contact);
		mBtnSelectContact = (Button) findViewById(R.id.image_btn_select_contact);

		mBtnNewContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards the opened-from-home flag to the editor.
				EditContactActivity.startEditContactActivity(
						ContactSelectionGuideActivity.this, 0L, "",
						1, mIsFromHome);
			}
		});

		mBtnSelectContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					// The target is named by a string, so a renamed class is not caught at compile
					// time; both Exception and Error are caught, so a failed start only prints a
					// stack trace.
					intent.setComponent(new ComponentName(getPackageName(),
							"com.syvaria.contact.ui.ContactListActivity"));
					// Always true here, whatever mIsFromHome holds.
					intent.putExtra("extra_from_home", true);

					startAct(ContactSelectionGuideActivity.this, intent);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Starts the intent first, then logs "launcher_use_time" with the component's package and
	 * class; an intent without an explicit component is started but not reported.
	 */
	private void startAct(Context context, Intent i) {
		context.startActivity(i);
		if (context instanceof Activity) {
		}

		HashMap<String, String> params = new HashMap<String, String>();
		if (i.getComponent() != null) {
			params.put("package", i.getComponent().getPackageName());
			params.put("class", i.getComponent().getClassName());
			EventReporter.getInstance().writeEvent(
					"launcher_use_time", null, params);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request code 1 and result code 1 are required, and the contact is only handled when
		// opened from home; a missing extra gives id -1, and a null lookup does nothing.
		if (requestCode == 1) {
			if (resultCode == 1) {
				if (mIsFromHome && data != null) {
					long contactId = data.getLongExtra(
							"extra_contact_id", -1L);
					ContactInfo contactInfo = ContactBiz.getInstance()
							.findContactByContactId(contactId);
					if (contactInfo != null) {
						operateContactInLauncher(contactInfo);
					}
				}
			}
		}
	}

	private void operateContactInLauncher(final ContactInfo contactInfo) {
		if (contactInfo != null) {
			// Read once when the dialog is built; OK acts on this captured value.
			final boolean isInLauncher = LauncherUtil.isContactInLauncher(this,
					contactInfo.contactId);
			SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(ContactSelectionGuideActivity.this);
			String content = null;
			// Whether the contact is already on the launcher chooses the hint text and whether OK
			// takes it off or puts it on.
			if (isInLauncher) {
				content = getString(R.string.remove_contact_from_launcher_hint,
						contactInfo.contactName);
			} else {
				content = getString(R.string.insert_contact_to_launcher_hint,
						contactInfo.contactName);
			}
			builder.setContent(content);
			builder.setButtonOK(getString(R.string.text_ok),
					new SyvariaAlertDialog.IDialogClickListener() {
						@Override
						public void onClick(Dialog dlg) {
							if (isInLauncher) {
								removeContactFromLauncher(contactInfo);
							} else {
								insertContactToLauncher(contactInfo);
							}
						}
					});
			builder.setButtonCancel(getString(R.string.text_cancel), null);
			builder.create().show();
		}
	}

	private void removeContactFromLauncher(final ContactInfo c) {
		// Three outcomes map to distinct toasts: success, locked launcher, and any other result as
		// failure.
		int result = LauncherUtil.removeContactFromLauncher(this, c.contactId);
		if (result == LauncherUtil.RESULT_SUCCEED) {
			ToastUtil.showTimeShort(getString(R.string.contact_remove_from_screen_succeed));
		} else if (result == LauncherUtil.RESULT_LOCK_LAUNCHER) {
			ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
		} else {
			ToastUtil.showTimeShort(getString(R.string.contact_remove_from_screen_failed));
		}
	}

	private void insertContactToLauncher(final ContactInfo c) {
		if (c != null) {
			int result = LauncherUtil.insertContactToLauncher(this, c);
			if (result == LauncherUtil.RESULT_SUCCEED) {
				ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_succeed));
			} else if (result == LauncherUtil.RESULT_LAUNCHER_FULL) {
				ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_launcher_full));
			} else if (result == LauncherUtil.RESULT_LOCK_LAUNCHER) {
				ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
			} else {
				ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_failed));
			}

			// Only a successful insert brings the Launcher forward with move flag 0 and closes
			// this screen; other results leave the user here after the toast.
			if (result == LauncherUtil.RESULT_SUCCEED) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(),
						Launcher.class.getName()));
				// Needed so the Launcher opens as its own task rather than on top of this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_MOVE_FLAG, 0);
				startActivity(intent);
				finish();
			}
		}
	}
}
