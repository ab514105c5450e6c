/*
 * Shows the phone's contacts in a list and lets the user open an index screen from the list
 * header, create a contact from the bottom bar, and pick from a menu: multi-select delete, import
 * from SIM and export to SIM. setEditing switches the screen between browsing and delete-selection
 * mode, and back press leaves that mode before closing. SIM import and export run one at a time on
 * a private HandlerThread created in initData and quit in onDestroy; their counts and toasts are
 * posted back to the main thread through SyvariaApplication. A ContactBiz watcher, registered in
 * onCreate and removed in onDestroy, reloads the adapter whenever contact data changes. When the
 * screen is opened from home, the menu and bottom bar are hidden and a returned contact can be
 * added to or removed from the launcher.
 */
package com.syvaria.contact.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.widget.SelectView;
import com.syvaria.component.widget.SyvariaMenuDialog;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.db.IccAdnDb;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.contact.ui.widget.ContactListAdapter;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.library.log.JLogger;
import com.syvaria.phone.ui.widget.ChooseSimCardForCallDialog;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends BaseActivity {

	/**
	 * Key put with value 0 on the intent that opens Launcher after a contact is inserted there.
	 */
	private static final String EXTRA_MOVE_FLAG = "extra_move_flag";

	private static JLogger logger = JLogger.getLogger("ContactListActivity");

	private View mLayoutTopbar = null;
	private View mLayoutBottombar = null;
	private TextView mTextTopbarTitle = null;
	private TextView mTextBottomBarTitle = null;
	private View mTopbarMenu = null;
	private View mLayoutDeleteConv = null;
	private View mLayoutNewContact = null;

	private ContactListAdapter mAdapter;

	private View mListHeadView = null;
	private View mListHeadContainer = null;

	private SelectView mSelectView = null;

	private SyvariaListView mSyvariaView = null;

	/**
	 * True while the list is in delete-selection mode; changed only through setEditing and read by
	 * back press and the select-all listener.
	 */
	private boolean mIsEditing;

	/**
	 * Read from the "extra_to_dial" extra and passed on to the adapter and the index screen.
	 */
	private boolean mIsDialPhone = false;

	/**
	 * Read from the "extra_from_home" extra; it hides the menu and bottom bar and enables the
	 * launcher prompt in onActivityResult.
	 */
	private boolean mIsFromHome = false;

	/**
	 * Holds the deletion progress dialog so mRemoveTask can dismiss it after the worker finishes.
	 */
	private Dialog mDialog;

	/**
	 * Posts work onto mThread's looper, so SIM imports and exports run in the order they were
	 * posted, never two at once.
	 */
	private Handler mHandler;

	/**
	 * Created once and reused across onNewIntent; quitting it in onDestroy drops any SIM job still
	 * queued.
	 */
	private HandlerThread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_contact_list);
		// Paired with the unregister in onDestroy, so contact changes reload the list for exactly
		// the activity's lifetime.
		ContactBiz.getInstance().registerWatcher(mContactBizWatcher);
		// Order matters: initData sets the flags and handler that initView and the SIM jobs use,
		// and setupView must find the views before initView configures them.
		initData();
		setupView();
		initView();
		bindEvent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, initData would keep reading the launch intent's extras; setupView and
		// bindEvent are not rerun because the views and listeners already exist.
		setIntent(intent);
		initData();
		initView();
	}

	@Override
	protected void onDestroy() {
		ContactBiz.getInstance().unregisterWatcher(mContactBizWatcher);
		if (mThread != null) {
			mThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The first back press only leaves delete mode; a second one closes the screen.
		if (mIsEditing) {
			setEditing(false);
		} else {
			super.onBackPressed();
		}
	}

	private void initData() {
		mIsDialPhone = getIntent().getBooleanExtra("extra_to_dial", false);
		mIsFromHome = getIntent().getBooleanExtra("extra_from_home", false);

		// The guard keeps a single worker thread when onNewIntent calls initData again.
		if (mThread == null) {
			mThread = new HandlerThread("icc-thread");
			mThread.start();
			mHandler = new Handler(mThread.getLooper());
		}
	}

	private void setupView() {
		mLayoutTopbar = findViewById(R.id.layout_contact_list_topbar);
		mLayoutBottombar = findViewById(R.id.layout_contact_list_bottombar);
		mTextTopbarTitle = (TextView) findViewById(R.id.text_topbar_title);
		mTextBottomBarTitle = (TextView) findViewById(R.id.text_bottombar_title);
		mSyvariaView = (SyvariaListView) findViewById(R.id.listview_contact_list);
		mTopbarMenu = findViewById(R.id.image_topbar_menu);
		mLayoutDeleteConv = findViewById(R.id.layout_delete_conv);
		mLayoutNewContact = findViewById(R.id.layout_new_contact);
		mSelectView = (SelectView) findViewById(R.id.widget_list_select);
	}

	private void initView() {
		// A new adapter is built on every call, so onNewIntent also discards any previous
		// selection.
		mAdapter = new ContactListAdapter(this, mSyvariaView, mIsDialPhone, mIsFromHome);
		mAdapter.setSelectedListener(new ContactListAdapter.ISelectedListener() {

			@Override
			public void onSelected() {
				// The select-all box follows the selection: unchecked when nothing is picked,
				// checked when everything is, and left alone for a partial selection.
				if (mAdapter.isSelectedEmpty()) {
					mSelectView.toggle(false);
				} else if (mAdapter.isSelectedAll()) {
					mSelectView.toggle(true);
				}
			}
		});
		// Inflated only once; the next check also keeps repeated initView calls from stacking a
		// second header.
		if (mListHeadView == null) {
			mListHeadView = LayoutInflater.from(this).inflate(R.layout.inc_contact_list_head_view, null);
			mListHeadContainer = mListHeadView.findViewById(R.id.layout_container);
			mListHeadView.setOnClickListener(mHeadViewClick);
		}
		if (mSyvariaView.getListView().getHeaderViewsCount() == 0) {
			// The header is added before setAdapter, which older ListView versions require.
			mSyvariaView.getListView().addHeaderView(mListHeadView);
		}
		mSyvariaView.getListView().setAdapter(mAdapter);

		mSelectView.setListener(new SelectView.ISelectListener() {

			@Override
			public void onChanged(boolean checked) {
				// Outside delete mode the box has no effect; inside it, the checked state is
				// passed to reload to select or clear every row.
				if (mIsEditing) {
					mAdapter.reload(mIsEditing, checked);
				}
			}
		});
		// Menu and bottom bar are hidden when opened from home, so delete mode and SIM
		// import/export are reachable only otherwise.
		if (mIsFromHome) {
			mTopbarMenu.setVisibility(View.GONE);
			mLayoutBottombar.setVisibility(View.GONE);
		} else {
			mTopbarMenu.setVisibility(View.VISIBLE);
			mLayoutBottombar.setVisibility(View.VISIBLE);
		}
		doUpdateUi();
	}

	private void bindEvent() {
		mLayoutBottombar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result of this screen comes back through onActivityResult, which acts only
				// on request and result code 1.
				EditContactActivity.startEditContactActivity(ContactListActivity.this, 0L, "",
						1, mIsFromHome);
			}
		});
		mTopbarMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showMenuDialog();
			}
		});
		mLayoutDeleteConv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The selection is captured as a final list so the worker thread deletes exactly
				// what was selected when the button was pressed.
				final List<ContactInfo> selected = mAdapter.getSelectedContacts();
				// Null or empty selection shows a hint and skips the confirmation dialog.
				if (selected == null || selected.isEmpty()) {
					ToastUtil.showTimeShort(getString(R.string.selected_contact_list_empty_hint));
					return;
				}
				// A dialog still showing from an earlier attempt is closed before a new
				// confirmation opens.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(ContactListActivity.this);
				builder.setContent(getString(R.string.contact_menu_delete_selected_contact_hint));
				builder.setButtonOK(getString(R.string.text_delete), new SyvariaAlertDialog.IDialogClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						// Stored in mDialog so mRemoveTask, run later on the main thread, can
						// dismiss it.
						mDialog = ProgressDialog.show(ContactListActivity.this, "",
								getString(R.string.remove_loading));
						// Start time used to keep the progress dialog up for a minimum time.
						final long curTime = TimeUtil.getCurTimeInMillis();
						SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {

							@Override
							public void run() {
								// Deletion runs on the application's work thread, off the main
								// thread.
								ContactInfoHelper.deleteContactInfos(selected);
								final long time = TimeUtil.getCurTimeInMillis();
								// If deleting took more than 1000 ms, mRemoveTask runs with delay
								// 0; otherwise it waits 1000 ms, e.g. a 300 ms delete keeps the
								// progress dialog up for about 1.3 s in total.
								SyvariaApplication.getInstance().runOnMainThread(mRemoveTask, time - curTime > 1000 ? 0 : 1000);
							}
						});
					}
				});
				builder.setButtonCancel(getString(R.string.text_cancel), null);
				builder.create().show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with result code 1 is handled, and only when opened from home with
		// result data.
		if (requestCode == 1
				&& resultCode == 1) {
			if (mIsFromHome && data != null) {
				// -1 is used when the extra is absent; the null check below covers an id that
				// matches no contact.
				long contactId = data.getLongExtra("extra_contact_id", -1);
				final ContactInfo contact = ContactBiz.getInstance().findContactByContactId(contactId);
				if (contact != null) {
					operateContactInLauncher(contact);
				}
			}

		}
	}

	/**
	 * Prompts the user, then removes the contact from the launcher if it is already there or
	 * inserts it otherwise.
	 */
	private void operateContactInLauncher(final ContactInfo contactInfo) {
		if (contactInfo != null) {
			// exist chooses the prompt wording and whether confirming takes the contact off or puts
			// it on.
			final boolean exist = LauncherUtil.isContactInLauncher(this, contactInfo.contactId);
			SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(this);
			builder.setContent(exist ? getString(R.string.remove_contact_from_launcher_hint, contactInfo.contactName)
					: getString(R.string.insert_contact_to_launcher_hint, contactInfo.contactName));
			builder.setButtonOK(getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {

				@Override
				public void onClick(Dialog dialog) {
					if (exist) {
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

	private void removeContactFromLauncher(ContactInfo contactInfo) {
		// Each LauncherUtil result maps to one toast; any code other than success or locked counts
		// as failed.
		int result = LauncherUtil.removeContactFromLauncher(this, contactInfo.contactId);
		if (result == LauncherUtil.RESULT_SUCCEED) {
			ToastUtil.showTimeShort(getString(R.string.contact_remove_from_screen_succeed));
		} else if (result == LauncherUtil.RESULT_LOCK_LAUNCHER) {
			ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
		} else {
			ToastUtil.showTimeShort(getString(R.string.contact_remove_from_screen_failed));
		}
	}

	private void insertContactToLauncher(ContactInfo contactInfo) {
		if (contactInfo != null) {
			// Full launcher, locked launcher and other failures each get their own toast.
			int result = LauncherUtil.insertContactToLauncher(this, contactInfo);
			if (result == LauncherUtil.RESULT_SUCCEED) {
				ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_succeed));
			} else if (result == LauncherUtil.RESULT_LAUNCHER_FULL) {
				ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_launcher_full));
			} else if (result == LauncherUtil.RESULT_LOCK_LAUNCHER) {
				ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
			} else {
				ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_failed));
			}
			// On success the launcher is opened in a new task and this screen finishes, taking the
			// user back to the home screen.
			if (result == LauncherUtil.RESULT_SUCCEED) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(), Launcher.class.getName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_MOVE_FLAG, 0);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Reloads the adapter; called from initView and from the ContactBiz watcher.
	 */
	private void doUpdateUi() {
		mAdapter.reload();
	}

	/**
	 * Builds a menu of four items; each action item hides the menu before acting, and the last one
	 * dismisses it.
	 */
	private void showMenuDialog() {
		final SyvariaMenuDialog dialog = new SyvariaMenuDialog(this);

		dialog.addMenuItem(getString(R.string.mms_menu_remove_selected_sms_title), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.hide();
				// An empty adapter cannot enter delete mode, so a hint is shown instead.
				if (mAdapter.getCount() <= 0) {
					ToastUtil.showTimeShort(getString(R.string.contact_list_empty_hint));
				} else {
					setEditing(true);
				}
			}
		});

		dialog.addMenuItem(getString(R.string.contact_import_simcard_contacts), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.hide();
				// No SIM shows a hint, several SIMs open a chooser that passes the picked phone
				// id, and exactly one SIM passes -1.
				int insertedSimCount = Plaforms.getPlaformManager().getInsertedSimCount(ContactListActivity.this);
				if (insertedSimCount <= 0) {
					ToastUtil.showTimeShort(getString(R.string.contact_import_simcard_invalid_hint));
				} else if (insertedSimCount > 1) {
					ChooseSimCardForCallDialog dialog = new ChooseSimCardForCallDialog(ContactListActivity.this);
					dialog.setItemContent(getString(R.string.text_simcard));
					dialog.setPhoneCount(insertedSimCount);
					dialog.setItemAction(new ChooseSimCardForCallDialog.IItemAction() {

						@Override
						public void doAction(Context mContext, int mPhoneId) {
							importFromSimContacts(mPhoneId);
						}
					});
					dialog.show();
				} else {
					importFromSimContacts(-1);
				}
			}
		});

		dialog.addMenuItem(getString(R.string.contact_export_to_simcard), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.hide();
				// Same SIM-count routing as import, leading to exportContactsToSimCard.
				int insertedSimCount = Plaforms.getPlaformManager().getInsertedSimCount(ContactListActivity.this);
				if (insertedSimCount <= 0) {
					ToastUtil.showTimeShort(getString(R.string.contact_import_simcard_invalid_hint));
				} else if (insertedSimCount > 1) {
					ChooseSimCardForCallDialog dialog = new ChooseSimCardForCallDialog(ContactListActivity.this);
					dialog.setItemContent(getString(R.string.text_simcard));
					dialog.setPhoneCount(insertedSimCount);
					dialog.setItemAction(new ChooseSimCardForCallDialog.IItemAction() {

						@Override
						public void doAction(Context mContext, int mPhoneId) {
							exportContactsToSimCard(mPhoneId);
						}
					});
					dialog.show();
				} else {
					exportContactsToSimCard(-1);
				}
			}
		});

		dialog.addMenuItem(getString(R.string.menu_dialog_cancel_title), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Delete mode swaps the list head, new-contact button and menu for the delete button and
	 * select-all view; leaving it restores them.
	 */
	private void setEditing(boolean editing) {
		mIsEditing = editing;
		if (mIsEditing) {
			mListHeadContainer.setVisibility(View.GONE);
			mLayoutDeleteConv.setVisibility(View.VISIBLE);
			mLayoutNewContact.setVisibility(View.GONE);
			mTopbarMenu.setVisibility(View.GONE);
			mSelectView.show();
		} else {
			mListHeadContainer.setVisibility(View.VISIBLE);
			mLayoutDeleteConv.setVisibility(View.GONE);
			mLayoutNewContact.setVisibility(View.VISIBLE);
			mTopbarMenu.setVisibility(View.VISIBLE);
			mSelectView.hide();
		}
		// Passing false on both entering and leaving starts each mode with no rows selected.
		mAdapter.reload(mIsEditing, false);
	}

	/**
	 * Confirms, then copies every SIM entry for phoneId into the phone's contacts on the worker
	 * thread while a progress dialog shows the running count.
	 */
	private void importFromSimContacts(final int phoneId) {
		SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(this);
		builder.setContent(getString(R.string.contac_import_simcard_hint));
		builder.setButtonCancel(getString(R.string.text_cancel), null);
		builder.setButtonOK(getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {

			@Override
			public void onClick(final Dialog alertDialog) {
				final ContentResolver cr = getContentResolver();
				final ProgressDialog dialog = ProgressDialog.show(
						ContactListActivity.this,
						"",
						ContactListActivity.this.getString(R.string.contact_import_simcard_finding_hint),
						true);
				// Runs on the icc-thread, so the SIM query and contact inserts stay off the main
				// thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						int totalCount = 0;
						int succeedCount = 0;
						int errorCount = 0;
						int mergecount = 0;
						try {
							List<IccAdnDb.AdnItem> items = IccAdnDb.queryAll(ContactListActivity.this, cr, phoneId);
							if (items != null && !items.isEmpty()) {
								totalCount = items.size();
								logger.debug("totalCount=" + totalCount);
								for (IccAdnDb.AdnItem item : items) {
									// An entry with a blank name or number is counted as an error
									// and skipped.
									if (TextUtils.isEmpty(item.name.trim()) || TextUtils.isEmpty(item.phoneNumber.trim())) {
										logger.debug("isEmpty!!!!!!");
										errorCount++;
										continue;
									}
									ContactInfo contact = new ContactInfo();
									contact.contactName = item.name;
									contact.phoneList = new ArrayList<ContactInfo.PhoneItem>();
									ContactInfo.PhoneItem phone = new ContactInfo.PhoneItem();
									phone.phoneNumberEx = PhoneNumberEx.valueOf(item.phoneNumber);
									contact.phoneList.add(phone);
									// An entry whose name and number already exist is counted in
									// mergecount and not inserted again.
									boolean existed = ContactBiz.getInstance().isExistContact(contact.contactName,
											phone.phoneNumberEx);
									if (existed) {
										mergecount++;
										continue;
									}
									boolean succeed = ContactBiz.getInstance().insertNewContact(contact);
									if (succeed) {
										succeedCount++;
									}

									// The progress text is refreshed after each entry that reached
									// the insert step, with the running success count out of the
									// total.
									final String msg = ContactListActivity.this.getString(
											R.string.contact_import_simcard_hint,
											succeedCount,
											totalCount);
									SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

										@Override
										public void run() {
											// The dialog may already be gone when this runs, so
											// failures are swallowed.
											try {
												dialog.setMessage(msg);
											} catch (Exception ex) {
											}
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.warn("importFromSimContacts error " + e);
						} finally {
							logger.debug("import totalCount=" + totalCount + " succeedCount=" + succeedCount
									+ " errorCount=" + errorCount + " mergeCount=" + mergecount);
							// totalCount stays 0 when the card returns no entries or the query
							// throws, giving the empty-card toast.
							if (totalCount <= 0) {
								SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

									@Override
									public void run() {
										try {
											dialog.dismiss();
										} catch (Exception ex) {
										}
										ToastUtil.showTimeShort(ContactListActivity.this
												.getString(R.string.contact_import_simcard_contact_empty_hint));
									}
								});
							} else {
								final int importTotal = succeedCount;
								// failedTotal covers blanks, existing entries and failed inserts
								// alike; e.g. 10 entries with 2 blank, 3 existing and 5 inserted
								// give importTotal 5 and failedTotal 5.
								final int failedTotal = totalCount - succeedCount;
								// The summary runs with a 5 * 1000 argument, later than the export
								// summary's 1 * 1000.
								SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

									@Override
									public void run() {
										try {
											dialog.dismiss();
										} catch (Exception ex) {
										}
										// With anything imported, failures choose the "3" message;
										// with nothing imported, failures still use it and only
										// zero failures uses the "2" message.
										if (importTotal > 0) {
											if (failedTotal > 0) {
												ToastUtil.showTimeShort(ContactListActivity.this.getString(
														R.string.contact_import_simcard_completed_3_hint,
														importTotal,
														failedTotal));
											} else {
												ToastUtil.showTimeShort(ContactListActivity.this.getString(
														R.string.contact_import_simcard_completed_hint,
														importTotal));
											}
										} else {
											if (failedTotal > 0) {
												ToastUtil.showTimeShort(ContactListActivity.this.getString(
														R.string.contact_import_simcard_completed_3_hint,
														importTotal,
														failedTotal));
											} else {
												ToastUtil.showTimeShort(ContactListActivity.this
														.getString(R.string.contact_import_simcard_completed_2_hint));
											}
										}
										// The list is reloaded here so newly imported contacts
										// appear.
										if (mAdapter != null) {
											mAdapter.reload();
										}
									}
								}, 5 * 1000);
							}
						}
					}
				});
			}
		});
		builder.create().show();
	}

	/**
	 * Confirms, optionally wipes the SIM, then writes every phone number of every contact to the
	 * card on the worker thread.
	 */
	private void exportContactsToSimCard(final int phoneId) {
		View view = LayoutInflater.from(this).inflate(R.layout.inc_export_to_simcard_delete_all, null);
		SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(this);
		builder.setChildView(view);
		builder.setContent(getString(R.string.contac_export_to_simcard_hint));
		builder.setButtonCancel(getString(R.string.text_cancel), null);
		builder.setButtonOK(getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {

			@Override
			public void onClick(Dialog alertDialog) {
				CheckBox ckDeleteAll = (CheckBox) alertDialog.findViewById(R.id.checkbox_delete_all);
				// If the checkbox is not found, the card is wiped as if it had been checked.
				final boolean needDeleteAll = ckDeleteAll == null ? true : ckDeleteAll.isChecked();

				final ContentResolver cr = getContentResolver();
				final ProgressDialog dialog = ProgressDialog.show(ContactListActivity.this, "",
						ContactListActivity.this.getString(R.string.contact_export_to_simcard_finding_hint), true);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						int totalCount = 0;
						int succeedCount = 0;
						int mergeCount = 0;
						int errorCount = 0;
						try {
							// The wipe happens before the card is read, so the duplicate check
							// below then sees an empty card.
							if (needDeleteAll) {
								IccAdnDb.deleteAll(ContactListActivity.this, cr, phoneId);
							}
							// totalCount counts contacts, while succeedCount and errorCount count
							// individual phone numbers.
							List<ContactInfo> contacts = ContactBiz.getInstance().getAllContactInfos();
							if (contacts != null && !contacts.isEmpty()) {
								totalCount = contacts.size();
								logger.debug("totalCount=" + totalCount);
								// The card's entries are read once here and used as the duplicate
								// list for the whole run.
								List<IccAdnDb.AdnItem> items = IccAdnDb.queryAll(ContactListActivity.this, cr, phoneId);
								IccAdnDb.AdnItem item;
								for (ContactInfo contact : contacts) {
									// A contact with no name or no phone numbers is counted in
									// mergeCount and skipped.
									if (TextUtils.isEmpty(contact.contactName) || contact.phoneList == null
											|| contact.phoneList.isEmpty()) {
										mergeCount++;
										continue;
									}
									for (ContactInfo.PhoneItem phone : contact.phoneList) {
										// Separators are stripped before validation, e.g. "555-123
										// 4567" becomes "5551234567"; numbers that still fail
										// isGlobalPhoneNumber count as errors.
										String phoneNumber = normalizeNumber(phone.phoneNumberEx.number);
										if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
											errorCount++;
											continue;
										}
										item = new IccAdnDb.AdnItem(contact.contactName, phoneNumber);
										boolean found = false;
										if (items != null) {
											for (IccAdnDb.AdnItem adn : items) {
												// A match under AdnItem.equals counts as merged, and
												// that number is not written.
												if (adn.equals(item)) {
													found = true;
													mergeCount++;
													break;
												}
											}
										}
										if (!found) {
											boolean succeed = IccAdnDb.insert(ContactListActivity.this, cr,
													phoneId, item);
											if (succeed) {
												succeedCount++;
											} else {
												errorCount++;
											}
											// The progress text shows the running success count
											// after each insert attempt.
											final String msg = ContactListActivity.this.getString(
													R.string.contact_export_to_simcard_hint,
													succeedCount);
											SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

												@Override
												public void run() {
													try {
														dialog.setMessage(msg);
													} catch (Exception ex) {
													}
												}
											});
										}
									}
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							logger.debug("totalCount=" + totalCount + " successdCount=" + succeedCount
									+ " mergeCount=" + mergeCount);

							// totalCount stays 0 when there are no contacts or an exception occurs
							// before the list is read, giving the empty-export toast.
							if (totalCount <= 0) {
								SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

									@Override
									public void run() {
										try {
											dialog.dismiss();
										} catch (Exception ex) {
										}
										ToastUtil.showTimeShort(ContactListActivity.this
												.getString(R.string.contact_export_to_simcard_empty_hint));
									}
								});
							} else {
								// The counters are copied into finals so the main-thread runnable
								// can read them.
								final int exportTotal = succeedCount;
								final int exportMergeTotal = mergeCount;
								final int exportErrorTotal = errorCount;
								SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

									@Override
									public void run() {
										try {
											dialog.dismiss();
										} catch (Exception ex) {
										}
										// Message chosen by which counts are non-zero, e.g. 4
										// exported, 2 merged, 0 errors gives the "3" message with
										// 4 and 2; 4, 2 and 1 give the "5" message with all three.
										if (exportTotal > 0) {
											if (exportMergeTotal == 0 && exportErrorTotal == 0) {
												ToastUtil.showTimeShort(ContactListActivity.this.getString(
														R.string.contact_export_to_simcard_completed_hint,
														exportTotal));
											} else if (exportMergeTotal > 0 && exportErrorTotal > 0) {
												ToastUtil.showTimeShort(ContactListActivity.this.getString(
														R.string.contact_export_to_simcard_completed_5_hint,
														exportTotal,
														exportMergeTotal,
														exportErrorTotal));
											} else if (exportMergeTotal > 0 && exportErrorTotal == 0) {
												ToastUtil.showTimeShort(ContactListActivity.this.getString(
														R.string.contact_export_to_simcard_completed_3_hint,
														exportTotal,
														exportMergeTotal));
											} else {
												ToastUtil.showTimeShort(ContactListActivity.this.getString(
														R.string.contact_export_to_simcard_completed_6_hint,
														exportTotal,
														exportErrorTotal));
											}
										} else {
											// Nothing exported: all-zero counts show the "2"
											// message, merges with no errors the "3" message, and
											// any error the "6" message.
											if (exportMergeTotal == 0 && exportErrorTotal == 0) {
												ToastUtil.showTimeShort(ContactListActivity.this
														.getString(R.string.contact_export_to_simcard_completed_2_hint));
											} else {
												if (exportErrorTotal == 0) {
													ToastUtil.showTimeShort(ContactListActivity.this.getString(
															R.string.contact_export_to_simcard_completed_3_hint,
															exportTotal,
															exportMergeTotal));
												} else {
													ToastUtil.showTimeShort(ContactListActivity.this.getString(
															R.string.contact_export_to_simcard_completed_6_hint,
															exportTotal,
															exportErrorTotal));
												}
											}
										}
									}
								}, 1 * 1000);
							}
						}
					}
				});
			}
		});
		builder.create().show();
	}

	private String normalizeNumber(String number) {
		// Only hyphens and spaces are removed; other characters such as brackets remain and are
		// left to isGlobalPhoneNumber.
		return number.replace("-", "").replace(" ", "");
	}

	/**
	 * Reloads the list whenever ContactBiz reports that contact data changed.
	 */
	private ContactBiz.IContactBizWatcher mContactBizWatcher = new ContactBiz.IContactBizWatcher() {

		@Override
		public void onContactDataChanged() {
			doUpdateUi();
		}
	};

	/**
	 * The list header opens the index screen with the same dial and from-home flags as this
	 * screen.
	 */
	private View.OnClickListener mHeadViewClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			ContactIndexListActivity.startContactIndexAct(ContactListActivity.this, mIsDialPhone, mIsFromHome);
		}
	};

	/**
	 * Posted to the main thread once deletion finishes: leaves delete mode, toasts on success and
	 * closes the progress dialog.
	 */
	private Runnable mRemoveTask = new Runnable() {

		@Override
		public void run() {
			// The selection is taken before leaving edit mode clears it; the success toast
			// appears when something was deleted.
			List<ContactInfo> deleted = mAdapter.getSelectedContacts();
			setEditing(false);
			if (!deleted.isEmpty()) {
				ToastUtil.showTimeShort(getString(R.string.delete_success));
			}
			try {
				// Both Exception and Error are swallowed, since the dialog's window may already be
				// gone when this runs.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception | Error e1) {
			}
		}
	};

	/**
	 * Only the dial flag is set, so a screen opened this way is never in from-home mode; with no
	 * NEW_TASK flag the context should be an Activity.
	 */
	public static void startContactListActivity(Context context, boolean toDial) {
		Intent intent = new Intent(context, ContactListActivity.class);
		intent.putExtra("extra_to_dial", toDial);
		context.startActivity(intent);
	}

}
