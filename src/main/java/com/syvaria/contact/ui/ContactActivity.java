/*
 * Shows one saved contact or one bare phone number. startContactActivity packs a contact id,
 * number, mutual number and call id into an Intent, initData turns these into fields, and initView
 * draws the screen from those fields. A ViewPager holds the number list page, plus a call-record
 * page only when a mutual number is present, with one dot per page. The button listeners set in
 * bindEvent read the same fields when clicked, so when onNewIntent or the ContactBiz watcher
 * re-runs initData and initView through doUpdateUi, later clicks use the new values. setupView
 * must run before initView and bindEvent, because both use the views it looks up.
 */
package com.syvaria.contact.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.contact.ui.widget.ContactCallRecordAdapter;
import com.syvaria.contact.ui.widget.ContactPhoneAdapter;
import com.syvaria.contact.ui.widget.MenuDialog;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.foundation.SyvariaYellowPageManager;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.home.launcher.SettingsActivity;
import com.syvaria.phone.FreeCall;
import com.syvaria.phone.FreeCallManager;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity {
	/**
	 * Extra key sent to the Launcher after a contact is added to or removed from the screen; it is
	 * always sent with value 0.
	 */
	private static final String EXTRA_MOVE_FLAG = "extra_move_flag";

	public static final String SYVARIA_LOGIN_ACTION = "com.syvaria.account.intent.action.USE_ACCOUNT";
	/**
	 * This constant is true, so setupView always inflates the call-record page; initView adds that
	 * page only when a mutual number exists.
	 */
	private static final boolean ENABLE_CALL_RECORD = true;
	/**
	 * Read from extra_from_home. Together with a positive contact id it shows the menu and the
	 * add/remove-from-screen menu item.
	 */
	private boolean mIsFromHome = false;
	/**
	 * Set while a free-call request is pending, so a second tap shows a wait toast instead of
	 * sending another request. It is cleared after the result is handled or when the request fails
	 * to start.
	 */
	private boolean mIsCalled = false;
	/**
	 * System property read with default false. When true, initView shows the ordinary/free call
	 * pair instead of the call buttons chosen by SIM count.
	 */
	public static final String WEIHUI_KEY = "ro.product.weihui.support";
	
	private ContactInfo mContactInfo;
	/**
	 * Number used by the call, SMS and edit actions: the extra number when given, else the
	 * contact's first number, else an empty number.
	 */
	private PhoneNumberEx mPhoneNumberEx;
	private View mPhoneNumberListView;
	private View mPhoneRecordListView;
	private ListView mPhoneTopListView;
	private ListView mCallRecordListView;
	/**
	 * Null unless the intent carries a non-empty mutual number. When set, call and SMS use that
	 * number and the call-record page is added.
	 */
	private PhoneNumberEx mMutualNumberEx;
	private long mContactId;
	private long mCallId;
	/**
	 * Call id handed to the call-record adapter. It keeps the last non-zero extra_call_id, so an
	 * intent with no call id does not reset it.
	 */
	private long mContactCallId;

	private ContactPhoneAdapter mAdapter;
	private ContactCallRecordAdapter mCallAdapter;

	private ImageView mImageFace;
	private TextView mTextTopContactName;
	private View mBtnCreateNewContact;
	private View mBtnSingleCall;
	private View mBtnSendSms;
	private View mLayoutMultiCall;
	private View mBtnMultiCall1;
	private View mBtnMultiCall2;
	private ViewGroup mLayoutPoints;
	private View mLayoutContactFace;
	private View mLayoutMenu;
	private View mLayoutBottomBg;
	private View mLayoutContactBar;
	/**
	 * Background of the face bar, captured once in setupView so initView can restore it through
	 * newDrawable after the warning color was applied.
	 */
	private Drawable.ConstantState mContactBarBackground;
	private View mLayoutCallWeiHui;
	private View mLayoutCallWeiHuiOrdinary;
	private View mLayoutCallWeiHuiFree;

	private SyvariaYellowPageManager.YellowPage mYellowPage;
	private View mBtnInsertToScreen;
	private TextView mTextInsertToScreen;
	private MenuDialog mMenuDialog;
	private SyvariaAlertDialog mAlertDialog;
	/**
	 * Rebuilt on each initView and shared by all free-call result dialogs; mAlertDialog holds the
	 * dialog last created from it, so the button handlers can dismiss it.
	 */
	private SyvariaAlertDialog.Builder mBuilder;

	/**
	 * Pager pages in order: the number list first, then the call-record page when a mutual number
	 * exists.
	 */
	private List<View> mViews = new ArrayList<View>();
	private ViewPager mViewPager;
	private boolean mIsLoadViewPager = false;

	/**
	 * When initData rejects the intent, the activity finishes without building views or
	 * registering the watcher. Otherwise the watcher is registered first and the other calls must
	 * keep this order, since initView and bindEvent use views found by setupView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_contact);
		if (!this.initData(getIntent())) {
			finish();
		} else {
			ContactBiz.getInstance().registerWatcher(mContactBizWatcher);
			this.setupView();
			this.initView(true);
			this.bindEvent();
		}

	}

	/**
	 * Swaps in the new intent and redraws with reset true, so the pager's page list is cleared and
	 * rebuilt for the new data.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		this.doUpdateUi(intent, true);
	}

	/**
	 * Dismisses an open menu dialog before unregistering the watcher. The unregister call also
	 * runs when onCreate returned early without registering.
	 */
	@Override
	public void onDestroy() {
		if (mMenuDialog != null && mMenuDialog.isShowing()) {
			mMenuDialog.dismiss();
		}

		ContactBiz.getInstance().unregisterWatcher(mContactBizWatcher);
		super.onDestroy();
	}

	/**
	 * Returns false, leaving every field unchanged, for a null intent or one with neither a
	 * positive contact id nor a non-empty number. Example: id 42 with no number, for a contact
	 * holding two numbers, picks the contact's first number; id 42 with a number set uses that
	 * number even though the contact is found.
	 */
	private boolean initData(Intent intent) {
		if (intent == null) {
			return false;
		}

		long contactId = intent.getLongExtra("extra_contact_id", -1);
		String number = intent.getStringExtra("extra_phone_number");
		if (contactId <= 0 && TextUtils.isEmpty(number)) {
			return false;
		}

		mContactId = contactId;
		// A non-positive id is still passed to the lookup; whether a contact comes back decides if
		// this screen is treated as a saved contact.
		mContactInfo = ContactBiz.getInstance().findContactByContactId(contactId);
		if (TextUtils.isEmpty(number) && mContactInfo != null) {
			if (mContactInfo.phoneList != null && mContactInfo.phoneList.size() > 0) {
				mPhoneNumberEx = mContactInfo.phoneList.get(0).phoneNumberEx;
			} else {
				// 号码为空，初始化为空字符串
				mPhoneNumberEx = PhoneNumberEx.valueOf("");
			}
		} else {
			mPhoneNumberEx = PhoneNumberEx.valueOf(number);
		}

		// The remaining extras are read from getIntent() rather than the parameter; doUpdateUi
		// calls setIntent first, so both refer to the same intent.
		mIsFromHome = this.getIntent().getBooleanExtra("extra_from_home", false);
		String mutualNumber = this.getIntent().getStringExtra("extra_mutual_number");
		// An empty or absent mutual number clears any previous value; onStop also sets it back to
		// null.
		if (!TextUtils.isEmpty(mutualNumber)) {
			mMutualNumberEx = PhoneNumberEx.valueOf(mutualNumber);
		} else {
			mMutualNumberEx = null;
		}

		// 0 is the default and means no call id, which is also what the five-argument
		// startContactActivity sends.
		mCallId = this.getIntent().getLongExtra("extra_call_id", 0);
		if (mCallId != 0) {
			mContactCallId = mCallId;
		}

		// The yellow-page lookup runs only for numbers with no matching contact, and only on the
		// SYVARIA OEM type.
		mYellowPage = null;
		if (mContactInfo == null) {
			final String phoneNumber = mPhoneNumberEx.number;
			OemType oemType = OemManager.getInstance().getOemType();
			if (oemType == OemType.SYVARIA) {
				mYellowPage = SyvariaYellowPageManager.getInstance().queryYellowPage(this, phoneNumber);
			}
		}

		return true;
	}

	/**
	 * Caches views from the activity layout and inflates the two pager pages without a parent. The
	 * top name text and the number list live inside the first page, not in the activity layout.
	 */
	private void setupView() {
		mImageFace = (ImageView) this.findViewById(R.id.image_contact_face);
		mBtnSingleCall = this.findViewById(R.id.layout_call_single);
		mBtnSendSms = this.findViewById(R.id.layout_send_sms);
		mBtnInsertToScreen = this.findViewById(R.id.layout_into_screen);
		mBtnCreateNewContact = this.findViewById(R.id.layout_create_new_contact);
		mTextInsertToScreen = (TextView) this.findViewById(R.id.text_into_screen);
		mLayoutMultiCall = this.findViewById(R.id.layout_call_multi);
		mBtnMultiCall1 = this.findViewById(R.id.layout_multi_call_1);
		mBtnMultiCall2 = this.findViewById(R.id.layout_multi_call_2);
		mLayoutContactFace = this.findViewById(R.id.layout_contact_face);
		mLayoutMenu = this.findViewById(R.id.layout_menu);
		mLayoutBottomBg = this.findViewById(R.id.layout_bottom_bg);
		mLayoutContactBar = this.findViewById(R.id.layout_contact_face_bar);
		// Assumes the bar has a background drawable in the layout; its constant state lets later
		// calls create fresh copies.
		mContactBarBackground = mLayoutContactBar.getBackground().getConstantState();

		mLayoutCallWeiHui = this.findViewById(R.id.layout_call_weihui);
		mLayoutCallWeiHuiOrdinary = this.findViewById(R.id.layout_call_weihui_ordinary);
		mLayoutCallWeiHuiFree = this.findViewById(R.id.layout_call_weihui_free);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mLayoutPoints = (ViewGroup) findViewById(R.id.points);

		mPhoneNumberListView = LayoutInflater.from(this).inflate(R.layout.inc_phone_number_list, null);
		mTextTopContactName = (TextView) mPhoneNumberListView.findViewById(R.id.text_top_contact);
		mPhoneTopListView = (ListView) mPhoneNumberListView.findViewById(R.id.listview_top_contact_phone);

		if (ENABLE_CALL_RECORD) {
			mPhoneRecordListView = LayoutInflater.from(this).inflate(R.layout.inc_phone_record_list, null);
			mCallRecordListView = (ListView) mPhoneRecordListView.findViewById(R.id.listview_contact_call_record);
		}
	}

	/**
	 * Redraws everything from the fields initData set. With clear false, as on the watcher path,
	 * existing pages stay in mViews and the contains checks stop duplicates. The dot row is always
	 * emptied and rebuilt.
	 */
	private void initView(boolean clear) {
		if (BuildInfo.ENABLE_FULL_SCREEN) {
			int height = UiUtil.getStatusBarHeight(this);
			// In full-screen mode the menu is pushed below the status bar by setting its top
			// margin to the status bar height.
			ViewGroup.MarginLayoutParams mWallpaperMarginLayoutParams = (ViewGroup.MarginLayoutParams) mLayoutMenu
					.getLayoutParams();
			if (mWallpaperMarginLayoutParams.topMargin != height) {
				mWallpaperMarginLayoutParams.topMargin = height;
			}
		}

		// The create-contact button hides and the menu shows under the same condition: a positive
		// id opened from home, or a contact that was found.
		if ((mContactId > 0 && mIsFromHome) || mContactInfo != null) {
			mBtnCreateNewContact.setVisibility(View.GONE);
		} else {
			mBtnCreateNewContact.setVisibility(View.VISIBLE);
		}

		Bitmap photo = null;
		if (mContactInfo != null) {
			photo = ContactBiz.getInstance().getContactCropPhoto(mContactInfo.contactId);
		}
		this.setContactPhoto(photo);

		if (mYellowPage != null) {
			mTextTopContactName.setText(mYellowPage.name);
		} else {
			String display = ContactInfoHelper.getDisplayName(this, mContactInfo, mPhoneNumberEx);
			mTextTopContactName.setText(display);
		}

		// The WeiHui property takes precedence over SIM count. Otherwise zero or one inserted SIM
		// gives the single call button, and two or more give the two-slot layout. Example: with
		// the property false and 2 SIMs, the layout whose buttons dial slots 0 and 1 is shown.
		int count = Plaforms.getPlaformManager().getInsertedSimCount(this);
		boolean mIsWeiHui = SystemProperties.getBoolean(ContactActivity.WEIHUI_KEY, false);
		if (mIsWeiHui) {
			mBtnSingleCall.setVisibility(View.GONE);
			mLayoutMultiCall.setVisibility(View.GONE);
			mLayoutCallWeiHui.setVisibility(View.VISIBLE);
		} else {
			if (count <= 1) {
				mBtnSingleCall.setVisibility(View.VISIBLE);
				mLayoutMultiCall.setVisibility(View.GONE);
				mLayoutCallWeiHui.setVisibility(View.GONE);
			} else {
				mBtnSingleCall.setVisibility(View.GONE);
				mLayoutMultiCall.setVisibility(View.VISIBLE);
				mLayoutCallWeiHui.setVisibility(View.GONE);
			}
		}

		if ((mContactId > 0 && mIsFromHome) || mContactInfo != null) {
			mLayoutMenu.setVisibility(View.VISIBLE);
		} else {
			mLayoutMenu.setVisibility(View.INVISIBLE);
		}

		// The screen button is always hidden here; adding to or removing from the screen is
		// reached through the menu.
		mBtnInsertToScreen.setVisibility(View.GONE);
		// Yellow-page entries at level 260 or above get the warning bar color, and the face area
		// is hidden; any other number gets the bar and face area back.
		if (mYellowPage != null && mYellowPage.level >= 260) {
			mLayoutContactBar.setBackgroundColor(getResources().getColor(R.color.security_wran_color));
			mLayoutContactFace.setVisibility(View.GONE);
		} else {
			mLayoutContactBar.setBackground(mContactBarBackground.newDrawable());
			mLayoutContactFace.setVisibility(View.VISIBLE);
		}

		mBuilder = new SyvariaAlertDialog.Builder(this);
		if (clear) {
			mViews.clear();
		}
		mLayoutPoints.removeAllViews();
		// The adapter and the page listener are attached only on the first run, while the pager
		// has no adapter.
		if (mViewPager.getAdapter() == null) {
			mViewPager.setAdapter(mViewPagerAdapter);
			mViewPager.setOnPageChangeListener(mListener);
		}

		// The number adapter is created once and reloaded on each run; contact id 0 is passed when
		// no contact was found.
		if (mAdapter == null) {
			mAdapter = new ContactPhoneAdapter(this);
			mPhoneTopListView.setAdapter(mAdapter);
		}
		mAdapter.load(mContactInfo == null ? 0 : mContactInfo.contactId, mPhoneNumberEx, mMutualNumberEx, mYellowPage);

		if (!mViews.contains(mPhoneNumberListView)) {
			mViews.add(mPhoneNumberListView);
		}

		// Example: with two pages and the pager on page 0, two dots are added and the first one is
		// selected.
		if (ENABLE_CALL_RECORD && mMutualNumberEx != null) {
			mLayoutPoints.setVisibility(View.VISIBLE);

			// A title view is inflated on every run but attached as the list header only the first
			// time, while the list has no header.
			View view = LayoutInflater.from(this).inflate(R.layout.inc_phone_record_list_title, null);

			if (view != null && mCallRecordListView.getHeaderViewsCount() == 0) {
				mCallRecordListView.addHeaderView(view);
			}

			if (mCallAdapter == null) {
				mCallAdapter = new ContactCallRecordAdapter(this);
				mCallRecordListView.setAdapter(mCallAdapter);
			}
			mCallAdapter.load(mMutualNumberEx, mContactCallId);

			if (!mViews.contains(mPhoneRecordListView)) {
				mViews.add(mPhoneRecordListView);
			}

			// Each dot gets the same left margin. The dot matching the current page starts
			// selected, and later changes come from mListener.
			int padding = this.getResources().getDimensionPixelOffset(R.dimen.welcome_point_padding);
			for (int i = 0; i < mViews.size(); i++) {
				ImageView image = new ImageView(this);
				image.setImageResource(R.drawable.workspace_seekpoint_selector);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(padding, 0, 0, 0);
				mLayoutPoints.addView(image, params);
				if (mViewPager.getCurrentItem() == i) {
					image.setSelected(true);
				}
			}
			mIsLoadViewPager = true;
		} else {
			mLayoutPoints.setVisibility(View.INVISIBLE);
		}

		// Both adapters are notified so the list and the pager pick up the reloaded data and any
		// page added above.
		mAdapter.notifyDataSetChanged();
		mViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Sizes the call-record list to show every row without scrolling. Each row is built and
	 * measured unconstrained, the heights are summed, and one divider is added between each pair
	 * of rows. Example: three rows of 100px with a 2px divider give 300 + 2*2 = 304px.
	 */
	public void setListViewHeightBasedOnChildren() {
		ContactCallRecordAdapter listAdapter = (ContactCallRecordAdapter) mCallRecordListView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, mCallRecordListView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = mCallRecordListView.getLayoutParams();
		params.height = totalHeight
				+ (mCallRecordListView.getDividerHeight() * (listAdapter.getCount() - 1));
		mCallRecordListView.setLayoutParams(params);
	}

	/**
	 * The single call button and the ordinary WeiHui button both use slot -1, while the two
	 * multi-call buttons use slots 0 and 1.
	 */
	private void bindEvent() {
		mBtnSingleCall.setOnClickListener(new CallClick(-1));

		mBtnSendSms.setOnClickListener(mSendSmsClick);
		mBtnCreateNewContact.setOnClickListener(mCreateNewContactClick);
		mBtnInsertToScreen.setOnClickListener(mInsertIntoScreenClick);
		mBtnMultiCall1.setOnClickListener(new CallClick(0));
		mBtnMultiCall2.setOnClickListener(new CallClick(1));

		mLayoutMenu.setOnClickListener(mMenuClick);

		mLayoutCallWeiHuiOrdinary.setOnClickListener(new CallClick(-1));
		mLayoutCallWeiHuiFree.setOnClickListener(mWeiHuiCallFreeListener);
	}

	/**
	 * With a photo, the image fills the area cropped to centre with no margins, and the bottom
	 * background is shown. Without one, the default face is fitted, wraps its height below a top
	 * gap, and the background is hidden.
	 */
	private void setContactPhoto(Bitmap bitmap) {
		if (bitmap != null) {
			Log.d("ContactActivity", "width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
			mImageFace.setImageBitmap(bitmap);
			mImageFace.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageFace.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.setMargins(0, 0, 0, 0);
			mLayoutBottomBg.setVisibility(View.VISIBLE);
		} else {
			mImageFace.setImageResource(R.drawable.contact_def_contact_face);
			mImageFace.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageFace.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.setMargins(0, this.getResources().getDimensionPixelOffset(R.dimen.contact_item_gap), 0, 0);
			mLayoutBottomBg.setVisibility(View.GONE);
		}
	}

	/**
	 * Click handler shared by every call button; the instances differ only in the slot given at
	 * construction.
	 */
	private class CallClick implements View.OnClickListener {
		private int mSlotId = -1;

		private CallClick(int slotId) {
			mSlotId = slotId;
		}

		@Override
		public void onClick(View v) {
			// An empty number stops the call with a toast before any dial path is chosen.
			final String phoneNumber = mPhoneNumberEx.number;
			if (TextUtils.isEmpty(phoneNumber)) {
				ToastUtil.showTimeShort(ContactActivity.this.getString(R.string.contact_call_failed_phone_number_empty));
				return;
			}

			// A found contact with no mutual number is dialled through the contact record.
			// Otherwise the mutual number, or the shown number when there is no contact, goes
			// through SIM choice with this slot.
			if (mContactInfo != null) {
				if (mMutualNumberEx == null) {
					ContactUiUtil.dialContact(ContactActivity.this, mContactInfo, mSlotId, true);
				} else {
					ContactUiUtil.chooseSimCardToCall(ContactActivity.this, mMutualNumberEx.number, mSlotId, true);
					return;
				}
			} else {
				ContactUiUtil.chooseSimCardToCall(ContactActivity.this, phoneNumber, mSlotId, true);
				return;
			}
		}
	}

	/**
	 * Finishes only for request code 1 with result code 3; every other result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1 && resultCode == 3) {
			finish();
		}
	}

	/**
	 * Serves mViews as pages. Each page object is the view itself, so isViewFromObject compares
	 * identity.
	 */
	private PagerAdapter mViewPagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ViewPager vp = (ViewPager) container;
			vp.removeView((View) object);
		}

		// With no mutual number, the pager's existing children are removed before the single page
		// is added. Adding a view that still has a parent throws, so clearing first lets the same
		// page view be added again.
		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager vp = (ViewPager) container;
			if (mMutualNumberEx == null) {
				vp.removeAllViews();
			}
			View v = mViews.get(position);
			vp.addView(v);
			return v;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {

			return null;
		}

	};

	/**
	 * Keeps exactly one dot selected: the one whose index equals the newly selected page.
	 */
	private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int arg0) {
			int count = mLayoutPoints.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = mLayoutPoints.getChildAt(i);
				v.setSelected(i == arg0);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * Does nothing while a menu is already showing. Otherwise it builds a new dialog each time, so
	 * its items reflect the current fields and launcher state.
	 */
	private View.OnClickListener mMenuClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (mMenuDialog != null && mMenuDialog.isShowing()) {
				return;
			}

			mMenuDialog = new MenuDialog(ContactActivity.this);
			if ((mContactId > 0) || (mContactInfo != null)) {
				mMenuDialog.addMenuItem(getString(R.string.contact_edit_contact_title), mEditContactClick);
			}

			// The screen item switches between remove and add by asking the launcher whether this
			// contact id is already placed.
			if ((mContactId > 0) && mIsFromHome) {
				boolean isInLauncher = LauncherUtil.isContactInLauncher(ContactActivity.this, mContactId);
				String mInsertToScreen = null;
				if (isInLauncher) {
					mInsertToScreen = getString(R.string.contact_remove_from_screen);
				} else {
					mInsertToScreen = getString(R.string.contact_insert_to_screen);
				}
				mMenuDialog.addMenuItem(mInsertToScreen, mInsertIntoScreenClick);
			}

			mMenuDialog.show();
		}
	};

	/**
	 * Follows the same number rules as CallClick. An empty number shows a toast; a found contact
	 * without a mutual number opens its own conversation; a contact with one opens a conversation
	 * with that number under the contact id; an unknown number uses contact id 0.
	 */
	private View.OnClickListener mSendSmsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String phoneNumber = mPhoneNumberEx.number;
			if (TextUtils.isEmpty(phoneNumber)) {
				ToastUtil.showTimeShort(getString(R.string.contact_send_sms_failed_phone_number_empty));
				return;
			}

			if (mContactInfo != null) {
				if (mMutualNumberEx == null) {
					ContactUiUtil.toMmsConversationOf(ContactActivity.this, mContactInfo);
				} else {
					ContactUiUtil.startMmsConversation(ContactActivity.this,
							mContactInfo.contactId, mMutualNumberEx.number);
				}
			} else {
				ContactUiUtil.startMmsConversation(ContactActivity.this, 0, phoneNumber);
				return;
			}
		}
	};

	/**
	 * Opens the editor with the current contact id, or 0 when none was found, plus the shown
	 * number; the create-contact button below makes the same call.
	 */
	private View.OnClickListener mEditContactClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditContactActivity.startEditContactActivity(ContactActivity.this,
					mContactInfo == null ? 0 : mContactInfo.contactId, mPhoneNumberEx.number, 1, mIsFromHome);
		}
	};

	private View.OnClickListener mCreateNewContactClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditContactActivity.startEditContactActivity(ContactActivity.this,
					mContactInfo == null ? 0 : mContactInfo.contactId, mPhoneNumberEx.number, 1, mIsFromHome);
		}
	};

	/**
	 * Needs a positive contact id. If the contact is not yet on the launcher, a confirmation
	 * appears only when a contact was found. If it is already placed, removal is confirmed using
	 * the contact name, or else the number. The actual work runs from the OK buttons.
	 */
	private View.OnClickListener mInsertIntoScreenClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mContactId <= 0) {
				return;
			}

			boolean isInLauncher = LauncherUtil.isContactInLauncher(ContactActivity.this, mContactId);
			if (!isInLauncher) {
				if (mContactInfo != null) {
					SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(ContactActivity.this);
					builder.setContent(getString(R.string.insert_contact_to_launcher_hint,
							mContactInfo.contactName));
					builder.setButtonOK(getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							insertContactToLauncher();
						}
					});
					builder.setButtonCancel(getString(R.string.text_cancel), null);
					builder.create().show();
				}
			} else {
				SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(ContactActivity.this);
				builder.setContent(getString(R.string.remove_contact_from_launcher_hint,
						mContactInfo != null ? mContactInfo.contactName : mPhoneNumberEx.number));
				builder.setButtonOK(getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						removeContactOnLauncher();
					}
				});
				builder.setButtonCancel(getString(R.string.text_cancel), null);
				builder.create().show();
			}

			// This label refresh reads the launcher state right after the dialog is shown, before
			// OK is pressed; with no contact the button is hidden instead.
			if (mContactInfo != null) {
				boolean isInLauncher_2 = LauncherUtil.isContactInLauncher(ContactActivity.this, mContactId);
				if (isInLauncher_2) {
					mTextInsertToScreen.setText(R.string.contact_remove_from_screen);
				} else {
					mTextInsertToScreen.setText(R.string.contact_insert_to_screen);
				}
			} else {
				mBtnInsertToScreen.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Starts a free call to the shown number through FreeCallManager; mIsCalled keeps it to one
	 * pending request at a time.
	 */
	private View.OnClickListener mWeiHuiCallFreeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mIsCalled) {
				Toast.makeText(
						ContactActivity.this,
						ContactActivity.this.getString(R.string.phone_weihui_call_wait_message),
						Toast.LENGTH_SHORT).show();
			} else {
				mIsCalled = true;
				final String phoneNumber = mPhoneNumberEx.number;
				// Nothing is shown if the callback arrives while the activity is finishing. Each
				// listed negative code sets the shared builder's message and buttons, while code 1
				// closes the activity with no dialog.
				boolean success = FreeCallManager.getInstance().call(phoneNumber,
						new FreeCall.ICallback() {
							@Override
							public void onResult(int resultCode) {
								if (!isFinishing()) {
									boolean isShow = true;
									// Two branches offer an action besides dismiss: this one
									// starts the SYVARIA_LOGIN_ACTION intent from OK, and the
									// -10006 branch opens SettingsActivity.
									if (resultCode == -10001) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_no_login));
										mBuilder.setButtonOK(
												getString(R.string.phone_weihui_call_dialog_login),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														Intent syvariaLoginIntent = new Intent(SYVARIA_LOGIN_ACTION);
														startActivity(syvariaLoginIntent);
													}
												});
										mBuilder.setButtonCancel(getString(R.string.text_cancel),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});

									} else if (resultCode == -10002) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_activity_failed));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10003) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_failed));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10004) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_invalid_number));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10005) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_error));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10006) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_no_intent));
										mBuilder.setButtonOK(
												getString(R.string.phone_weihui_call_dialog_setting),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														Intent it = new Intent(
																ContactActivity.this,
																SettingsActivity.class);
														startActivity(it);
													}
												});
										mBuilder.setButtonCancel(getString(R.string.text_cancel),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10007) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_no_month_time));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10008) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_caller_phone_not_support));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10009) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_callee_phone_not_support));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -19999) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_error));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10010) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_telephone_no_area_code));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10011) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_no_sim));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == -10012) {
										mBuilder.setContent(getString(R.string.phone_weihui_call_fly_mode));
										mBuilder.setButtonOK(
												getString(R.string.text_i_know),
												new SyvariaAlertDialog.IDialogClickListener() {
													@Override
													public void onClick(Dialog dialog) {
														mAlertDialog.dismiss();
													}
												});
									} else if (resultCode == 1) {
										isShow = false;
										finish();
									}
									// The dialog is created here but shown through
									// runOnMainThread; mAlertDialog is assigned before the post,
									// so the button handlers can dismiss it.
									if (isShow) {
										mAlertDialog = mBuilder.create();
										SyvariaApplication.getInstance().runOnMainThread(
												new Runnable() {
													@Override
													public void run() {
														mAlertDialog.show();
													}
												});
									}
									// Clearing the flag lets the next tap start a new request.
									mIsCalled = false;
								}
							}
						});

				// When call returns false, the error dialog is shown at once from this click, and
				// the flag is cleared here instead of in the callback.
				if (!success) {
					mBuilder.setContent(getString(R.string.phone_weihui_call_error_try_again_text));
					mBuilder.setButtonOK(
							getString(R.string.text_i_know),
							new SyvariaAlertDialog.IDialogClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									mAlertDialog.dismiss();
								}
							});
					mAlertDialog = mBuilder.create();
					mAlertDialog.show();
					mIsCalled = false;
				}
			}
		}
	};

	/**
	 * A null newIntent keeps the current intent, as on the watcher path. If initData rejects the
	 * intent, the views stay as they were and the activity stays open.
	 */
	private void doUpdateUi(Intent newIntent, boolean reset) {
		if (newIntent != null) {
			this.setIntent(newIntent);
		}

		Intent intent = this.getIntent();
		if (this.initData(intent)) {
			this.initView(reset);
		}
	}

	/**
	 * Any contact data change re-reads the intent and redraws with reset false, keeping the
	 * existing pages.
	 */
	private ContactBiz.IContactBizWatcher mContactBizWatcher = new ContactBiz.IContactBizWatcher() {
		@Override
		public void onContactDataChanged() {
			doUpdateUi(null, false);
		}
	};

	/**
	 * Shows a message centred in a menu dialog that has a single acknowledge button.
	 */
	@SuppressWarnings("unused")
	private void showErrorDialog(String message) {

		MenuDialog dlg = new MenuDialog(this);
		final TextView textView = new TextView(this);
		textView.setText(message);
		textView.setGravity(Gravity.CENTER);
		textView.setTextAppearance(this, R.style.ChoosePhoneNumberText);
		dlg.setContentView(textView);
		dlg.setButtonText(getString(R.string.text_i_know));
		dlg.show();
	}

	/**
	 * Removes this contact id from the launcher and shows a toast for the outcome. Only on success
	 * does it bring the Launcher forward in a new task with EXTRA_MOVE_FLAG 0 and finish this
	 * screen.
	 */
	private void removeContactOnLauncher() {
		int retCode = LauncherUtil.removeContactFromLauncher(this, mContactId);
		if (retCode == LauncherUtil.RESULT_SUCCEED) {
			ToastUtil.showTimeShort(getString(R.string.contact_remove_from_screen_succeed));
		} else if (retCode == LauncherUtil.RESULT_LOCK_LAUNCHER) {
			ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
		} else {
			ToastUtil.showTimeShort(getString(R.string.contact_remove_from_screen_failed));
		}

		if (retCode == LauncherUtil.RESULT_SUCCEED) {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName(getPackageName(), Launcher.class.getName());
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_MOVE_FLAG, 0);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Same flow as removeContactOnLauncher, with an extra toast for a full launcher. It passes the
	 * whole contact record, and the confirmation dialog offers this only when a contact was found.
	 */
	private void insertContactToLauncher() {
		int retCode = LauncherUtil.insertContactToLauncher(this, mContactInfo);
		if (retCode == LauncherUtil.RESULT_SUCCEED) {
			ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_succeed));
		} else if (retCode == LauncherUtil.RESULT_LAUNCHER_FULL) {
			ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_launcher_full));
		} else if (retCode == LauncherUtil.RESULT_LOCK_LAUNCHER) {
			ToastUtil.showTimeShort(getString(R.string.lock_launcher_toast_hint));
		} else {
			ToastUtil.showTimeShort(getString(R.string.contact_insert_screen_failed));
		}

		if (retCode == LauncherUtil.RESULT_SUCCEED) {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName(getPackageName(), Launcher.class.getName());
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_MOVE_FLAG, 0);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Shortcut that sends call id 0, which initData treats as no call id.
	 */
	public static final void startContactActivity(Context context, long contactId,
			String phoneNumber, boolean fromHome, String mutualPhoneNumber) {
		ContactActivity.startContactActivity(context, contactId, phoneNumber, fromHome,
				mutualPhoneNumber, 0L);
	}

	/**
	 * Packs every value as an extra under the keys initData reads; a null number or mutual number
	 * counts as empty there.
	 */
	public static final void startContactActivity(Context context, long contactId,
			String phoneNumber, boolean fromHome, String mutualPhoneNumber, long call_id) {
		Intent intent = new Intent(context, ContactActivity.class);
		intent.putExtra("extra_contact_id", contactId);
		intent.putExtra("extra_phone_number", phoneNumber);
		intent.putExtra("extra_from_home", fromHome);
		intent.putExtra("extra_mutual_number", mutualPhoneNumber);
		intent.putExtra("extra_call_id", call_id);
		context.startActivity(intent);
	}

	/**
	 * Drops the mutual number when the screen stops. Until initData runs again and re-reads the
	 * extra, call and SMS take the paths for no mutual number.
	 */
	@Override
	protected void onStop() {
		mMutualNumberEx = null;
		super.onStop();
	}
}
