/*
 * Lists the stored messages, opens a message when its row is tapped, and lets the user delete all
 * messages or a chosen set. The list is reloaded from MessageProviderUtil on every resume and
 * after each successful delete. The adapter draws rows from the shared fields mMsgList,
 * mDelChoosedList and mShowSelectBtn, so calling notifyDataSetChanged redraws every row from their
 * current values. The popup menu enters selection mode through chooseToDel(true), and a completed
 * delete or the back key leaves it through chooseToDel(false).
 */
package com.syvaria.message.center;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.v3.widget.SyvariaConfirmDialog.IDialogClickListener;
import com.syvaria.component.widget.SyvariaMenuDialog;
import com.syvaria.message.center.util.DateUtil;
import com.syvaria.message.center.util.MessageProviderUtil;
import com.syvaria.message.center.util.MessageProviderUtil.DeleteMessageCallback;
import com.syvaria.message.center.util.TransparentBackgroundUtil;
import com.syvaria.message.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MsgListActivity extends Activity {
	public static final String ACTION_MESSAGE_LIST = "com.syvaria.message.center.ACTION_MESSAGE_LIST";
	private TextView mTitleTv, mEmptyTv;
	private ImageView mMenuBtn;
	private Button mDelBtn;
	private ListView mListView;
	private ListAdapter mAdapter;
	private Handler mMainHandler;
	/**
	 * True while in selection mode: rows show a select icon, and a tap toggles the row's selection
	 * instead of opening the message.
	 */
	private boolean mShowSelectBtn;
	/**
	 * Replaced as a whole on each refresh rather than updated in place, and may be null, which the
	 * adapter checks for.
	 */
	private List<Message> mMsgList;
	// 记录要删除的消息
	private List<Message> mDelChoosedList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msg_list);
		TransparentBackgroundUtil.setTransparent(MsgListActivity.this);
		// Bound to the main looper so that delete callbacks can post their UI updates here,
		// whichever thread calls onFinish.
		mMainHandler = new Handler(getMainLooper());
		mMsgList = new ArrayList<Message>();
		mDelChoosedList = new ArrayList<Message>();
		// Views and the adapter must exist before onResume calls refreshUI, which uses both.
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes the list match the provider's current content each time
		// the screen comes back to the front.
		refreshUI();
	}

	private void initView() {
		mTitleTv = (TextView) findViewById(R.id.title_bar_txt);
		mTitleTv.setText(R.string.msg_list_title);
		mMenuBtn = (ImageView) findViewById(R.id.menu_btn);
		mMenuBtn.setVisibility(View.VISIBLE);
		mMenuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu();
			}
		});
		mDelBtn = (Button) findViewById(R.id.del_btn);
		// Stays disabled until handleDelChoosedList records at least one chosen message.
		mDelBtn.setEnabled(false);
		mDelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(false);
			}
		});
		mEmptyTv = (TextView) findViewById(R.id.empty);
		mListView = (ListView) findViewById(R.id.list);
		// The list view shows mEmptyTv whenever the adapter count is zero, which includes a null
		// mMsgList.
		mListView.setEmptyView(mEmptyTv);
		mAdapter = new ListAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void refreshUI() {
		mMsgList = MessageProviderUtil.getMessageList(MsgListActivity.this);
		mAdapter.notifyDataSetChanged();
		// With no messages there is nothing to delete, so the menu is disabled until there are.
		mMenuBtn.setEnabled(mMsgList != null && !mMsgList.isEmpty());
		// Only ever disables the button here; enabling is left to handleDelChoosedList, so an
		// existing selection keeps its button state.
		if (mDelChoosedList == null || mDelChoosedList.size() == 0) {
			mDelBtn.setEnabled(false);
		}
	}

	private void showPopupMenu() {
		final SyvariaMenuDialog menuDialog = new SyvariaMenuDialog(this);
		menuDialog.addMenuItem(
				getResources().getString(R.string.menu_item_delete_all),
				new OnClickListener() {
					public void onClick(View v) {
						// Asks for confirmation before deleting everything.
						showAlertDialog(true);
					}
				});
		menuDialog.addMenuItem(
				getResources().getString(R.string.menu_item_delete_choose),
				new OnClickListener() {
					public void onClick(View v) {
						// Enters selection mode; nothing is deleted until the delete button is
						// confirmed.
						chooseToDel(true);
					}
				});
		menuDialog.addMenuItem(
				getResources().getString(R.string.menu_item_cancel),
				new OnClickListener() {
					public void onClick(View v) {
					}
				});
		menuDialog.show();
	}

	/**
	 * isAll picks both the dialog title and the provider call run on OK; Cancel runs nothing.
	 */
	private void showAlertDialog(final boolean isAll) {
		SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(
				MsgListActivity.this);
		final SyvariaAlertDialog alertDialog = builder
				.setTitle(
						isAll ? getResources().getString(
								R.string.alert_tip_del_all) : getResources()
								.getString(R.string.alert_tip_del_choose))
				.setButtonCancel(
						getResources().getString(R.string.alert_btn_cancel),
						new IDialogClickListener() {
							@Override
							public void onClick(Dialog dialog) {
							}
						})
				.setButtonOK(
						getResources().getString(R.string.alert_btn_ok),
						new IDialogClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								// If isSuccess is false, nothing is refreshed and the current list
								// and selection stay as they are.
								if (isAll) {
									MessageProviderUtil
											.deleteAllMessages(
													MsgListActivity.this,
													new DeleteMessageCallback() {
														@Override
														public void onFinish(
																boolean isSuccess) {
															if (isSuccess) {
																mMainHandler
																		.post(new Runnable() {
																			@Override
																			public void run() {
																				refreshUI();
																			}
																		});
															}
														}
													});
								} else {
									// Passes the live selection list; it is cleared only later,
									// inside the posted success runnable.
									MessageProviderUtil
											.deleteMessages(
													MsgListActivity.this,
													mDelChoosedList,
													new DeleteMessageCallback() {
														@Override
														public void onFinish(
																boolean isSuccess) {
															if (isSuccess) {
																mMainHandler
																		.post(new Runnable() {
																			@Override
																			public void run() {
																				// Leaves selection mode first, which clears the
																				// selection and restores the menu button, then
																				// reloads the list.
																				chooseToDel(false);
																				refreshUI();
																			}
																		});
															}
														}
													});
								}
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Toggles one message in or out of the selection and updates its row icon. Example: choosing
	 * two rows gives size 2 and an enabled button; unchoosing both gives size 0, so the button is
	 * disabled and greyed.
	 */
	private void handleDelChoosedList(Message msg, ImageView selectBtn) {
		if (mDelChoosedList.contains(msg)) {
			selectBtn.setImageResource(R.drawable.common_choose_btn);
			mDelChoosedList.remove(msg);
		} else {
			selectBtn.setImageResource(R.drawable.common_choose_btn_selected);
			mDelChoosedList.add(msg);
		}
		if (mDelChoosedList.size() > 0) {
			mDelBtn.setEnabled(true);
			mDelBtn.setTextColor(getResources()
					.getColor(R.color.del_btn_enabled));
		} else {
			mDelBtn.setEnabled(false);
			mDelBtn.setTextColor(getResources().getColor(
					R.color.del_btn_disabled));
		}
	}

	private void startMessageActivity(Message msg) {
		// Opens the message screen by implicit action, passing the message id under the "msgId"
		// extra.
		final Intent intent = new Intent("com.syvaria.message.center.ACTION_SHOW_MESSAGE");
		intent.putExtra("msgId", msg._id);
		startActivity(intent);
	}

	/**
	 * real true enters selection mode and false leaves it. Either way the selection is emptied and
	 * the delete button is disabled and greyed. The menu button is hidden while in the mode, and
	 * the delete button is shown only then.
	 */
	private void chooseToDel(boolean real) {
		mDelChoosedList.clear();
		mDelBtn.setEnabled(false);
		mShowSelectBtn = real;
		mMenuBtn.setVisibility(real ? View.GONE : View.VISIBLE);
		mDelBtn.setVisibility(real ? View.VISIBLE : View.GONE);
		mDelBtn.setTextColor(getResources().getColor(R.color.del_btn_disabled));
		// Redraws the rows so their select icons appear or disappear to match mShowSelectBtn.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// While selecting, back only leaves selection mode; a second press then closes the screen.
		if (mShowSelectBtn) {
			chooseToDel(false);
		} else {
			super.onBackPressed();
		}
	}

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Treats a null list as empty, so the empty view is shown.
			return mMsgList != null ? mMsgList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mMsgList != null ? mMsgList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its child views only when there is no recycled view to
			// reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MsgListActivity.this).inflate(
						R.layout.message_list_item, null);
				holder.select_btn = (ImageView) convertView
						.findViewById(R.id.select_btn);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.msg = (TextView) convertView.findViewById(R.id.msg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Skips binding if the position is outside the current list.
			if (position < mMsgList.size()) {
				final Message msg = mMsgList.get(position);
				if (msg != null) {
					if (mShowSelectBtn) {
						holder.select_btn.setVisibility(View.VISIBLE);
						// The icon is set from the selection on every bind, because a recycled
						// view may still show another row's state.
						holder.select_btn
								.setImageResource(mDelChoosedList.contains(msg) ? R.drawable.common_choose_btn_selected
										: R.drawable.common_choose_btn);
					} else {
						holder.select_btn.setVisibility(View.GONE);
					}
					holder.date.setText(DateUtil.getListFormatTime(
							MsgListActivity.this, msg.date));
					holder.msg.setText(msg.desc);
					// Read messages use the black text colour and unread ones the red colour.
					int textColor = msg.isRead ? getResources()
							.getColor(
									R.color.jj_single_line_single_text_item_text_color_black_primary)
							: getResources()
									.getColor(
											R.color.jj_single_line_single_text_item_text_color_red);
					if (textColor != -1) {
						holder.msg.setTextColor(textColor);
					}
					// Kept in a final local so the click listener updates this row's icon.
					final ImageView select_btn = holder.select_btn;
					// The listener is replaced on every bind so that a recycled view acts on the
					// message it now shows.
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!mShowSelectBtn) {
								startMessageActivity(msg);
							} else {
								handleDelChoosedList(msg, select_btn);
							}
						}
					});
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's child views, stored as the row's tag so they are not looked up again.
	 */
	private static class ViewHolder {
		public ImageView select_btn;
		public TextView date, msg;
	}
}
