/*
 * Shows a menu dialog with one row per SIM slot, at most two, and passes the tapped slot to a
 * caller-supplied action. The constructor connects a private adapter to the MenuDialog.
 * setPhoneCount sets the row count and refreshes the list, while setItemContent and setTitle set
 * the row text and the header. The count starts at 0, so the list stays empty until setPhoneCount
 * is called. A tap runs the action with the 0-based slot index and then dismisses the dialog.
 */
package com.syvaria.phone.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.ui.widget.MenuDialog;
import com.syvaria.family.R;

public class ChooseSimCardForCallDialog {
	private MenuDialog mDialog;
	
	private DialogAdapter mAdapter;
	
	private IItemAction mItemAction;
	
	private int mPhoneCount;
	
	private Context mContext;
	
	private String mItemContent;
	
	public ChooseSimCardForCallDialog(Context context) {
		this.mContext = context;
		this.mDialog = new MenuDialog(this.mContext);
		this.mAdapter = new DialogAdapter(this.mContext);
		
		this.mDialog.setListAdapter(this.mAdapter);
	}
	
	/**
	 * Counts above 2 are clamped, so 3 becomes 2. reload then makes the list read getCount again.
	 */
	public void setPhoneCount(int phoneCount) {
		this.mPhoneCount = phoneCount;
		if (this.mPhoneCount > 2) {
			this.mPhoneCount = 2;
		}
		this.mAdapter.reload();
	}
	
	public void setTitle(String title) {
		this.mDialog.setTitle(title);
	}
	
	/**
	 * The adapter reads this on each getView, so it only shows in rows bound after it is set.
	 */
	public void setItemContent(String content) {
		this.mItemContent = content;
	}
	
	public void show() {
		this.mDialog.show();
	}
	
	public void hide() {
		this.mDialog.dismiss();
	}
	
	public void setItemAction(IItemAction itemAction) {
		this.mItemAction = itemAction;
	}
	
	private class DialogAdapter extends SyvariaBaseAdapter {

		public DialogAdapter(Context context) {
			super(context);
		}

		@Override
		public int getCount() {
			return mPhoneCount;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			if (contentView == null) {
				contentView = this.mLayoutInflater.inflate(R.layout.item_choose_sim_card_for_call, null);
			}
			
			TextView text = (TextView) contentView.findViewById(R.id.text_call);
			// Null or empty content falls back to the default call string. Content holding %d gets
			// the 1-based slot number, so row 0 shows 1 and row 1 shows 2.
			if (TextUtils.isEmpty(ChooseSimCardForCallDialog.this.mItemContent)) {
				text.setText(this.mContext.getString(R.string.text_call));
			} else {
				if (ChooseSimCardForCallDialog.this.mItemContent.indexOf("%d") > 0) {
					text.setText(StringUtil.formatWithChinese(ChooseSimCardForCallDialog.this.mItemContent, position+1));
				} else {
					text.setText(ChooseSimCardForCallDialog.this.mItemContent);
				}
			}
			
			ImageView imgIco = (ImageView) contentView.findViewById(R.id.image_sim_card_ico);
			// Row 0 gets the first-SIM icon and the top-bar background. Every other row gets the
			// second-SIM icon and the plain item background.
			if (position == 0) {
				imgIco.setImageResource(R.drawable.phone_green_sim_1_ico);
			} else {
				imgIco.setImageResource(R.drawable.phone_green_sim_2_ico);
			}
			
			// A final copy lets the listener report the position this view was bound for. A
			// recycled view gets a new listener on each bind.
			final int slotId = position;
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ChooseSimCardForCallDialog.this.mItemAction != null) {
						ChooseSimCardForCallDialog.this.mItemAction.doAction(mContext, slotId);
					}
					ChooseSimCardForCallDialog.this.mDialog.dismiss();
				}
			});
			
			if (position == 0) {
				contentView.setBackgroundResource(R.drawable.common_menu_topbar_bg_selector);
			} else {
				contentView.setBackgroundResource(R.drawable.common_menu_item_bg_selector);
			}
			
			return contentView;
		}

		@Override
		public void reload() {
			this.notifyDataSetChanged();
		}
		
	}
	
	public interface IItemAction {
		public void doAction(Context context, int slotId);
	}
	
}
