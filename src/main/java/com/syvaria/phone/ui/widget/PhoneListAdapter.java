/*
 * Supplies a call-log list view with one row per group of calls, built from an asynchronous load
 * and kept in mGroupCallInfos. reload() fetches all calls from CallModel. On success, dataReady
 * sorts and groups them, queues a worker-thread task that marks the unread calls as read, and
 * refreshes the list. getView fills each row from the group's first call. reload(isEditing,
 * selectall) turns on a selection mode in which taps toggle groups in mSelectedGroups instead of
 * opening the contact screen.
 */
package com.syvaria.phone.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.util.CallInfoHelper;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.contact.ui.ContactActivity;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.contact.ui.widget.YelloPageTextView;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.phone.CallModel;

import java.util.ArrayList;
import java.util.List;

public class PhoneListAdapter extends SyvariaBaseAdapter {
	private List<GroupCallInfo> mGroupCallInfos;
	/**
	 * Read only in getView, where a listed id lets an already-read type 3 call still count as
	 * missed.
	 */
	private List<Long> mMissedCallIds = new ArrayList<Long>();
	private SyvariaListView mSyvariaListView;

	private ISelectListener mSelectListener;

	private boolean mIsEditing = false;
	/**
	 * Groups here are matched by equals, and GroupCallInfo equality compares a hash of its call
	 * ids. After an asynchronous reload rebuilds the groups, a new group with the same ids still
	 * matches its old entry.
	 */
	private List<GroupCallInfo> mSelectedGroups = new ArrayList<GroupCallInfo>();

	private static class GroupCallInfo {
		List<CallInfo> callInfos;
		PhoneNumberEx phoneEx;
		int unreadCount = 0;
		int hashCode;

		/**
		 * The list must not be empty, because get(0) throws on an empty list. Ids are joined as
		 * "id_" pieces: ids 7 and 9 give "7_9_", and that String's hash becomes hashCode. Calls
		 * whose read flag is false are counted into unreadCount.
		 */
		private GroupCallInfo(List<CallInfo> callInfos) {
			this.callInfos = callInfos;
			this.phoneEx = this.callInfos.get(0).phoneNumberEx;

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < callInfos.size(); i++) {
				CallInfo callInfo = callInfos.get(i);
				sb.append(callInfo.callId + "_");
				if (!callInfo.read) {
					unreadCount++;
				}
			}

			hashCode = sb.toString().hashCode();
		}

		@Override
		public int hashCode() {
			return this.hashCode;
		}

		/**
		 * Two groups are equal when they are the same object, or when both are GroupCallInfo with
		 * the same stored hash. This keeps equals consistent with hashCode for contains and
		 * remove.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean ret = true;

			if (this != obj) {
				if (!(obj instanceof GroupCallInfo)) {
					ret = false;
				} else {
					if (this.hashCode() != obj.hashCode()) {
						ret = false;
					}
				}
			}

			return ret;
		}
	}

	public PhoneListAdapter(Context context, SyvariaListView syvariaListView) {
		super(context);

		this.mSyvariaListView = syvariaListView;
		init();
	}

	private void init() {
		this.mSyvariaListView.showLoading();
	}

	public void setSelectListener(ISelectListener listener) {
		this.mSelectListener = listener;
	}

	/**
	 * The selection is always cleared first. With selectall and loaded data, every current group
	 * is then selected. Redrawing afterwards makes rows show or hide their select icons.
	 */
	public void reload(boolean isEditing, boolean selectall) {
		this.mSelectedGroups.clear();
		if (selectall && this.mGroupCallInfos != null) {
			this.mSelectedGroups.addAll(this.mGroupCallInfos);
		}

		this.mIsEditing = isEditing;
		notifyDataSetChanged();
	}

	public List<CallInfo> getSelectedCalls() {
		List<CallInfo> selectedCalls = new ArrayList<CallInfo>();
		for (GroupCallInfo group : this.mSelectedGroups) {
			selectedCalls.addAll(group.callInfos);
		}

		return selectedCalls;
	}

	/**
	 * Also true before any data has loaded.
	 */
	public boolean isSelectedEmpty() {
		return this.mGroupCallInfos == null || this.mSelectedGroups.size() == 0;
	}

	/**
	 * Compares sizes only, and is false while no data has loaded.
	 */
	public boolean isSelectedAll() {
		return this.mGroupCallInfos != null && this.mSelectedGroups.size() == this.mGroupCallInfos.size();
	}

	/**
	 * Both outcomes hide the loading indicator shown by init. A failure leaves the previous groups
	 * in place.
	 */
	public void reload() {
		CallModel.getInstance().asyncGetAllCallInfo(new AsyncModelCallback<List<CallInfo>>() {

			@Override
			public void onFailed(int cause) {
				mSyvariaListView.hideLoading();
			}

			@Override
			public void onCompleted(List<CallInfo> result) {
				mSyvariaListView.hideLoading();
				dataReady(result);
			}
		});

	}

	/**
	 * The group list is replaced before notifyDataSetChanged, so getView sees the new groups. The
	 * read-state update runs on a worker thread using the callInfos captured here.
	 */
	private void dataReady(final List<CallInfo> callInfos) {
		recordMissedInfo();

		this.mGroupCallInfos = loadCallList(callInfos);

		SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {

			@Override
			public void run() {
				// update read info
				List<Long> unreadIds = CallInfoHelper.resolveCallUnreadListToIdList(callInfos);
				CallBiz.getInstance().updateMultiCallAsRead(unreadIds);
			}
		});

		notifyDataSetChanged();
	}

	private void recordMissedInfo() {
	}

	/**
	 * Returns null when the input or the grouping result is null, and getCount then reports 0
	 * rows. Sorting comes before grouping, and groupSortedCallList receives the list after
	 * sortCallList has been called on it.
	 */
	private List<GroupCallInfo> loadCallList(List<CallInfo> callInfos) {
		List<GroupCallInfo> ret = null;

		if (callInfos != null) {
			CallInfoHelper.sortCallList(callInfos);
			List<List<CallInfo>> groupCalls = CallInfoHelper.groupSortedCallList(callInfos);
			if (groupCalls != null) {
				ret = new ArrayList<GroupCallInfo>();
				for (List<CallInfo> callList : groupCalls) {
					GroupCallInfo groupInfo = new GroupCallInfo(callList);
					ret.add(groupInfo);
				}
			}
		}

		return ret;
	}

	@Override
	public int getCount() {
		return this.mGroupCallInfos == null ? 0 : this.mGroupCallInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItemModel itemModel;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_phone_list,
					null);
			itemModel = new ViewItemModel(convertView);
			convertView.setTag(itemModel);
		} else {
			itemModel = (ViewItemModel) convertView.getTag();
		}

		final GroupCallInfo groupCallInfo = this.mGroupCallInfos.get(position);
		final CallInfo callInfo = groupCallInfo.callInfos.get(0);

		// A null contact means no contact matched this number. That case enables the spam check
		// below and gives contact id 0 on click.
		final ContactInfo contactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(groupCallInfo.phoneEx);

		ViewGroup.LayoutParams params = itemModel.mTextContactName
				.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		itemModel.mTextContactName.setLayoutParams(params);
		itemModel.mTextContactName.setText(ContactInfoHelper.getDisplayName(
				mContext, contactInfo, groupCallInfo.phoneEx));

		itemModel.mTextLastCallTime.setText(TimeUtil.getListFormatTime(
				mContext, callInfo.date));

		if (this.mIsEditing) {
			boolean isSelected = this.mSelectedGroups.contains(groupCallInfo);
			itemModel.mImageSelectIco.setSelected(isSelected);
			itemModel.mImageSelectIco.setVisibility(View.VISIBLE);
		} else {
			itemModel.mImageSelectIco.setVisibility(View.GONE);
		}

		// Styling depends on the first call's type. Type 3 uses the unread name style with either
		// a count or phone_list_miss_ico. Type 2 hides both the count and the icon. Types 1 and 4
		// show phone_list_income_ico.
		if (callInfo.type == 3) {
			if (!this.mIsEditing) {
				itemModel.mTextContactName
						.setTextAppearance(mContext, R.style.PhoneListContactNameUnread);
				itemModel.mImageOutgoIco.setVisibility(View.GONE);

				// Counts the leading run of type 3 calls that are unread or listed in
				// mMissedCallIds. It stops at the first call that is not type 3, or that is read
				// and not listed. For unread 3, unread 3, read 3, the count is 2. A count of 0
				// shows the miss icon instead.
				int missCount = 0;
				for (int i = 0; i < groupCallInfo.callInfos.size(); i++) {
					CallInfo ci = groupCallInfo.callInfos.get(i);
					if (ci.type != 3) {
						// drop follow all
						break;
					}
					if (ci.read && !this.mMissedCallIds.contains(ci.callId)) {
						// drop follow all
						break;
					}

					missCount = missCount + 1;
				}

				if (missCount > 0) {
					itemModel.mLayoutUnread.setVisibility(View.VISIBLE);
					itemModel.mTextUnreadCount.setVisibility(View.VISIBLE);
					itemModel.mTextUnreadCount.setText(String
							.valueOf(missCount));
				} else {
					itemModel.mImageOutgoIco.setVisibility(View.VISIBLE);
					itemModel.mImageOutgoIco
							.setImageResource(R.drawable.phone_list_miss_ico);
					itemModel.mLayoutUnread.setVisibility(View.GONE);
				}
			} else {
				itemModel.mImageOutgoIco.setVisibility(View.VISIBLE);
				itemModel.mImageOutgoIco
						.setImageResource(R.drawable.phone_list_miss_ico);
				itemModel.mLayoutUnread.setVisibility(View.GONE);
			}
		} else if (callInfo.type == 2) {
			itemModel.mLayoutUnread.setVisibility(View.GONE);
			itemModel.mImageOutgoIco.setVisibility(View.GONE);
			itemModel.mTextContactName
					.setTextAppearance(mContext, R.style.PhoneListContactName);
		} else if (callInfo.type == 1
				|| callInfo.type == 4) {
			itemModel.mLayoutUnread.setVisibility(View.GONE);
			itemModel.mImageOutgoIco.setVisibility(View.VISIBLE);
			itemModel.mImageOutgoIco.setImageResource(
					R.drawable.phone_list_income_ico);
			itemModel.mTextContactName
					.setTextAppearance(mContext, R.style.PhoneListContactName);
		}

		// Runs only when the build flag is on and no contact matched. A securityLevel of 260 or
		// more replaces the name with the warning title, and outside editing it hides the count
		// and shows a warning icon picked by the read flag. Lower levels show the raw number.
		if (BuildInfo.ENABLE_RECOGNITION_SPAM_PHONE && contactInfo == null) {
			if (callInfo.securityLevel >= 260) {
				itemModel.mTextContactName.setText(R.string.warin_phone_title);
				if (!this.mIsEditing) {
					itemModel.mLayoutUnread.setVisibility(View.VISIBLE);
					itemModel.mTextUnreadCount.setVisibility(View.GONE);
					itemModel.mImageWarning.setVisibility(View.VISIBLE);
					itemModel.mImageWarning
							.setImageResource(callInfo.read ? R.drawable.icon_warning_normal
									: R.drawable.icon_warning_unread);
				}
			} else {
				itemModel.mImageWarning.setVisibility(View.GONE);
				itemModel.mTextContactName.setNumber(
						callInfo.phoneNumberEx.number, null);
			}
		} else {
			itemModel.mImageWarning.setVisibility(View.GONE);
		}

		final View selectIco = itemModel.mImageSelectIco;
		// In editing mode a tap toggles the group and sets the icon directly without a list
		// refresh, then notifies the listener. Otherwise it opens ContactActivity with the group's
		// number and the first call's id.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsEditing) {
					boolean isSelected = false;
					if (mSelectedGroups.contains(groupCallInfo)) {
						mSelectedGroups.remove(groupCallInfo);
					} else {
						mSelectedGroups.add(groupCallInfo);
						isSelected = true;
					}

					selectIco.setSelected(isSelected);

					if (mSelectListener != null) {
						mSelectListener.onSelected();
					}
				} else {
					long contactId = contactInfo == null ? 0
							: contactInfo.contactId;
					ContactActivity.startContactActivity(mContext, contactId,
							groupCallInfo.phoneEx.number, false,
							groupCallInfo.phoneEx.number, callInfo.callId);
				}
			}
		});

		return convertView;
	}

	/**
	 * Kept in the row's tag, so findViewById runs once per inflated row rather than on every bind.
	 */
	private static class ViewItemModel {
		private YelloPageTextView mTextContactName;
		private TextView mTextUnreadCount;

		private TextView mTextLastCallTime;

		private View mLayoutUnread;
		private ImageView mImageOutgoIco;

		private View mImageSelectIco;
		private ImageView mImageWarning;

		private ViewItemModel(View view) {
			this.mTextContactName = (YelloPageTextView) view
					.findViewById(R.id.text_record_name);
			this.mTextUnreadCount = (TextView) view
					.findViewById(R.id.text_unread_count);

			this.mTextLastCallTime = (TextView) view
					.findViewById(R.id.text_record_time);

			this.mLayoutUnread = view.findViewById(R.id.layout_unread);

			this.mImageOutgoIco = (ImageView) view
					.findViewById(R.id.image_outgo_ico);

			this.mImageSelectIco = view.findViewById(R.id.image_select);
			this.mImageWarning = (ImageView) view.findViewById(R.id.image_warning);
		}
	}

	/**
	 * Called after each tap that toggles a group in editing mode.
	 */
	public interface ISelectListener {
		public void onSelected();
	}
}
