/*
 * An Android screen for creating a new contact or editing an existing one, with a name, up to
 * three phone numbers and a face photo. onCreate reads the intent in initData, finds views in
 * setupView, fills them in initView and attaches listeners in bindEvent, and that order matters
 * because each step uses fields set by the one before. Saving, deleting and cancelling each end
 * the screen with a different result code. Photo picking goes out to camera, album and crop
 * screens and comes back through onActivityResult, which stores the cropped image paths for the
 * save step.
 */
package com.syvaria.contact.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.common.util.BitmapUtil;
import com.syvaria.common.util.FileUtil;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.common.widget.SyvariaRelativeLayout;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.ui.camera.CameraImageInfo;
import com.syvaria.contact.ui.camera.CameraStorage;
import com.syvaria.contact.ui.camera.CameraUtil;
import com.syvaria.contact.ui.widget.MenuDialog;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * mContactInfo decides the mode throughout: null means a new contact is being inserted, non-null
 * means an existing one is edited.
 */
public class EditContactActivity extends BaseActivity {

	private static final String TAG = "EditContactActivity";

	private SyvariaRelativeLayout mLayoutRoot;
	private View mLayoutTopbar;
	private TextView mTextTopbarTitle;
	private View mLayoutEditContactFace;
	private EditText mEditTextContactName;
	private EditText mEditTextContactPhone1;
	private EditText mEditTextContactPhone2;
	private EditText mEditTextContactPhone3;
	private View mBtnOk;
	private View mBtnCancel;
	private View mBtnDeleteContact;
	private ImageView mImageContactFace;

	private TextView mTextContactFace;

	private View mImageBtnOk;
	private View mImageBtnCancel;

	private View mLayoutContactAddPhone1;
	private View mLayoutContactAddPhone2;
	private View mLayoutContactAddPhone3;
	private View mLayoutContactAdd;

	private View mImageBtnDeletePhone1;
	private View mImageBtnDeletePhone2;
	private View mImageBtnDeletePhone3;

	/**
	 * Found from the contact id extra; stays null when no contact matches, which switches the
	 * whole screen to insert mode.
	 */
	private ContactInfo mContactInfo;
	/**
	 * Number passed in by the caller; used only to prefill the first phone field when inserting.
	 */
	private PhoneNumberEx mPhoneNumberEx;

	/**
	 * File paths of the cropped and the source photo from the last crop result. insertNewContact
	 * saves them only when both are non-empty, and deleting the photo resets both to null.
	 */
	private String mNewCropContactFace;
	private String mNewSourceContactFace;

	/**
	 * Fixed temp file the camera writes to; it is also the input for cropping a camera shot.
	 */
	private String mImageFullPath;

	/**
	 * Set only by setContactFace, and read to decide whether the photo menu offers a delete entry.
	 */
	private boolean mExistPhoto;

	/**
	 * Caps the name at 15 characters: once the text reaches 16 it is replaced by its first 15 and
	 * the cursor moves to the end. It works alongside mEditTextContactNameWatcher, which also
	 * trims to mMaxLen (15), and this one adds a toast.
	 */
	private TextWatcher textChangeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() >= 16) {
				mEditTextContactName
						.setText(s.subSequence(0, 15));
				mEditTextContactName.setSelection(mEditTextContactName
						.getText().toString().length());
				ToastUtil
						.show(getString(R.string.contact_edit_contact_input_name_length_limit),
								Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_edit_contact);

		if (!initData()) {
			finish();
		} else {
			setupView();
			initView();
			bindEvent();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		Log.d(TAG, "onWindowFocusChanged focus=" + focus);
		super.onWindowFocusChanged(focus);
	}

	/**
	 * 初始化数据
	 */
	private boolean initData() {
		// A missing id gives -1, and the lookup then yields no contact, so the screen opens in
		// insert mode.
		long contactId = getIntent().getLongExtra("extra_contact_id",
				-1);
		String phoneNumber = getIntent().getStringExtra(
				"extra_phone_number");
		// Falls back to a second extra key when the usual phone extra is missing or empty.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = getIntent().getStringExtra("phone");
		}
		mContactInfo = ContactBiz.getInstance().findContactByContactId(
				contactId);

		mPhoneNumberEx = PhoneNumberEx.valueOf(phoneNumber);

		mImageFullPath = CameraStorage.getTempPath() + "contact_photo.dat";

		return true;
	}

	/**
	 * 初始化视图
	 */
	private void setupView() {
		mLayoutRoot = (SyvariaRelativeLayout) findViewById(R.id.layout_root);
		mLayoutTopbar = findViewById(R.id.layout_edit_contact_topbar);
		mTextTopbarTitle = (TextView) findViewById(R.id.text_edit_contact_title);
		mLayoutEditContactFace = findViewById(R.id.layout_edit_contact_face);
		mEditTextContactName = (EditText) findViewById(R.id.edittext_contact_name);
		mEditTextContactPhone1 = (EditText) findViewById(R.id.edittext_contact_phone_1);
		mEditTextContactPhone2 = (EditText) findViewById(R.id.edittext_contact_phone_2);
		mEditTextContactPhone3 = (EditText) findViewById(R.id.edittext_contact_phone_3);
		mBtnOk = findViewById(R.id.layout_btn_ok);
		mBtnCancel = findViewById(R.id.layout_btn_cancel);
		mBtnDeleteContact = findViewById(R.id.layout_delete_contact);
		mImageContactFace = (ImageView) findViewById(R.id.image_contact_face);
		mTextContactFace = (TextView) findViewById(R.id.text_add_contact_face);
		mImageBtnOk = findViewById(R.id.image_ok);
		mImageBtnCancel = findViewById(R.id.image_cancel);
		mLayoutContactAddPhone1 = findViewById(R.id.layout_contact_phone_add_1);
		mLayoutContactAddPhone2 = findViewById(R.id.layout_contact_phone_add_2);
		mLayoutContactAddPhone3 = findViewById(R.id.layout_contact_phone_add_3);
		mLayoutContactAdd = findViewById(R.id.layout_contact_phone_add);
		mImageBtnDeletePhone1 = findViewById(R.id.image_btn_delete_phone_1);
		mImageBtnDeletePhone2 = findViewById(R.id.image_btn_delete_phone_2);
		mImageBtnDeletePhone3 = findViewById(R.id.image_btn_delete_phone_3);
	}

	/**
	 * Fills the views from mContactInfo or mPhoneNumberEx and sets mPhoneCount to the number of
	 * phone rows shown. The add button and delete buttons rely on that count.
	 */
	private void initView() {
		// Pads the top bar by the status bar height so its content sits below the status bar.
		int statusBar = UiUtil.getStatusBarHeight(this);
		mLayoutTopbar.setPadding(0, statusBar, 0, 0);

		if (mContactInfo == null) {
			mTextTopbarTitle.setText(R.string.contact_insert_contact_title);
			mLayoutContactAddPhone1.setVisibility(View.VISIBLE);
			// Insert mode starts with exactly one visible phone row, so the count starts at 1.
			mPhoneCount = 1;
		} else {
			mTextTopbarTitle.setText(R.string.contact_edit_contact_title);
		}

		if (mContactInfo != null) {
			mBtnDeleteContact.setVisibility(View.VISIBLE);
			mEditTextContactName.setText(mContactInfo.contactName);

			List<ContactInfo.PhoneItem> phoneItemList = mContactInfo.phoneList;
			// At most three stored numbers are shown. With four or more, only the first three fill
			// the rows, and the add button is hidden because no empty row is left.
			if (phoneItemList.size() > 2) {

				mLayoutContactAdd.setVisibility(View.GONE);

				mLayoutContactAddPhone1.setVisibility(View.VISIBLE);
				mLayoutContactAddPhone2.setVisibility(View.VISIBLE);
				mLayoutContactAddPhone3.setVisibility(View.VISIBLE);

				mImageBtnDeletePhone1.setVisibility(View.VISIBLE);
				mImageBtnDeletePhone2.setVisibility(View.VISIBLE);
				mImageBtnDeletePhone3.setVisibility(View.VISIBLE);

				mEditTextContactPhone1.setText(phoneItemList.get(0).phoneNumberEx.number);
				mEditTextContactPhone2.setText(phoneItemList.get(1).phoneNumberEx.number);
				mEditTextContactPhone3.setText(phoneItemList.get(2).phoneNumberEx.number);
				mPhoneCount = 3;
			} else if (phoneItemList.size() > 1) {
				mLayoutContactAddPhone1.setVisibility(View.VISIBLE);
				mLayoutContactAddPhone2.setVisibility(View.VISIBLE);

				mImageBtnDeletePhone1.setVisibility(View.VISIBLE);
				mImageBtnDeletePhone2.setVisibility(View.VISIBLE);

				mEditTextContactPhone1.setText(phoneItemList.get(0).phoneNumberEx.number);
				mEditTextContactPhone2.setText(phoneItemList.get(1).phoneNumberEx.number);
				mPhoneCount = 2;
			} else if (phoneItemList.size() > 0) {
				mLayoutContactAddPhone1.setVisibility(View.VISIBLE);

				mImageBtnDeletePhone1.setVisibility(View.VISIBLE);

				mEditTextContactPhone1.setText(phoneItemList.get(0).phoneNumberEx.number);
				mPhoneCount = 1;
			}
		} else if (mPhoneNumberEx != null) {
			mBtnDeleteContact.setVisibility(View.GONE);
			mEditTextContactPhone1.setText(mPhoneNumberEx.number);
		}

		Bitmap photo = null;
		if (mContactInfo != null) {
			photo = ContactBiz.getInstance().getContactCropPhoto(
					mContactInfo.contactId);
		}
		// A null photo shows the default face and clears mExistPhoto.
		setContactFace(photo);
		mEditTextContactName.setSelection(mEditTextContactName.getText()
				.length());
		// The length watcher is attached only after the name was filled in, so prefilling does not
		// pass through it.
		mEditTextContactName.addTextChangedListener(mEditTextContactNameWatcher);
	}

	/**
	 * 事件触发相关绑定
	 */
	private void bindEvent() {
		mBtnOk.setOnClickListener(mBtnOkClickListener);
		mBtnCancel.setOnClickListener(mBtnCancelClickListener);
		mBtnDeleteContact.setOnClickListener(mBtnDeleteContactClickListener);
		mLayoutEditContactFace.setOnClickListener(mEditContactFaceClickListener);
		mImageBtnOk.setOnClickListener(mBtnOkClickListener);
		mImageBtnCancel.setOnClickListener(mBtnCancelClickListener);
		mEditTextContactName.addTextChangedListener(textChangeWatcher);
		// The add button reveals the next hidden row. Each delete button clears its row and, if
		// other rows remain, hides it.
		mLayoutContactAdd.setOnClickListener(mLayoutPhoneAddListener);
		mImageBtnDeletePhone1.setOnClickListener(mBtnDeletePhoneListener);
		mImageBtnDeletePhone2.setOnClickListener(mBtnDeletePhoneListener);
		mImageBtnDeletePhone3.setOnClickListener(mBtnDeletePhoneListener);

		// After every layout change the title's position is checked again, for example when the
		// soft keyboard resizes the root, to switch between full-screen and in-screen window
		// flags.
		mLayoutRoot
				.addOnLayoutChangeListener(new SyvariaRelativeLayout.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						checkTopbarLocale();
					}
				});

		mEditTextContactPhone1.addTextChangedListener(mEditPhoneWatcher1);
		mEditTextContactPhone2.addTextChangedListener(mEditPhoneWatcher2);
		mEditTextContactPhone3.addTextChangedListener(mEditPhoneWatcher3);
	}

	/**
	 * Rows are revealed in a fixed order, 1 then 2 then 3. Only the first GONE row is shown,
	 * mPhoneCount goes up by one, and the add button is hidden again once all three are visible.
	 */
	private View.OnClickListener mLayoutPhoneAddListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mLayoutContactAddPhone1.getVisibility() == View.GONE) {
				mPhoneCount++;
				mLayoutContactAddPhone1.setVisibility(View.VISIBLE);
				updateLayoutContactAddBtn();
			} else if (mLayoutContactAddPhone2.getVisibility() == View.GONE) {
				mPhoneCount++;
				mLayoutContactAddPhone2.setVisibility(View.VISIBLE);
				updateLayoutContactAddBtn();
			} else if (mLayoutContactAddPhone3.getVisibility() == View.GONE) {
				mPhoneCount++;
				mLayoutContactAddPhone3.setVisibility(View.VISIBLE);
				updateLayoutContactAddBtn();
			}
		}
	};

	/**
	 * Clearing a row's text always happens. The row is hidden and the count lowered only when more
	 * than one row is counted, so the last visible row stays on screen with empty text. Example:
	 * count 2, deleting row 1 hides it and leaves count 1. Deleting row 2 next only empties it.
	 */
	private View.OnClickListener mBtnDeletePhoneListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_btn_delete_phone_1:

				if (mPhoneCount != 1) {
					mLayoutContactAddPhone1.setVisibility(View.GONE);
					mPhoneCount--;
				}

				mEditTextContactPhone1.setText("");
				break;
			case R.id.image_btn_delete_phone_2:
				if (mPhoneCount != 1) {
					mLayoutContactAddPhone2.setVisibility(View.GONE);
					mPhoneCount--;
				}

				mEditTextContactPhone2.setText("");
				break;
			case R.id.image_btn_delete_phone_3:
				if (mPhoneCount != 1) {
					mLayoutContactAddPhone3.setVisibility(View.GONE);
					mPhoneCount--;
				}

				mEditTextContactPhone3.setText("");
				break;

			default:
				break;
			}

			// After any delete at least one slot can be added again, so the add button comes back
			// and row 3 gets its normal background in place of the bottom-edge one.
			if (mLayoutContactAdd.getVisibility() == View.GONE) {
				mLayoutContactAdd.setVisibility(View.VISIBLE);
				mLayoutContactAddPhone3
						.setBackgroundResource(R.drawable.contact_phone_edit_bg);
			}
		}
	};

	/**
	 * 设置联系人头像
	 * 
	 * @param photo
	 */
	private void setContactFace(Bitmap photo) {
		// Along with the image, the label switches between an update-photo text and an add-photo
		// text.
		if (photo != null) {
			mImageContactFace.setImageBitmap(photo);
			mTextContactFace.setText(R.string.contact_edit_contact_update_face);
		} else {
			mImageContactFace
					.setImageResource(R.drawable.contact_edit_contact_def_face);
			mTextContactFace.setText(R.string.contact_edit_contact_insert_face);
		}
		mExistPhoto = (photo != null);
	}

	/**
	 * Number of visible phone rows. It goes up in mPhoneLayoutAddListener, down in
	 * mBtnDeletePhoneListener, and is set directly in initView.
	 */
	private int mPhoneCount = 0;
	/**
	 * Maximum name length in characters used by mEditTextContactNameWatcher.
	 */
	private int mMaxLen = 15;

	/**
	 * 姓名输入框长度限制.
	 */
	private TextWatcher mEditTextContactNameWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Editable editable = mEditTextContactName.getText();

			int len = editable.length();
			if (len > mMaxLen) {
				int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				int maxLeng = mMaxLen;
				String newStr = str.substring(0, maxLeng);
				// Calling setText inside the watcher fires the watchers again, but the text is
				// then 15 long, so the length check stops any further cut.
				mEditTextContactName.setText(newStr);
				editable = mEditTextContactName.getText();

				int newLen = editable.length();
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}
				Selection.setSelection(editable, selEndIndex);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Limits phone row 1 to 20 characters, with a toast when the text reaches 21. It also shows
	 * the row's delete button while the field holds text and hides it when the field is empty. The
	 * watchers for rows 2 and 3 follow the same pattern.
	 */
	private TextWatcher mEditPhoneWatcher1 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.length() >= 21) {
				mEditTextContactPhone1.setText(s.subSequence(0,
						20));
				mEditTextContactPhone1.setSelection(mEditTextContactPhone1
						.getText().toString().length());
				ToastUtil
						.show(getString(R.string.contact_edit_contact_input_number_length_limit),
								Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The button is shown only when it is currently GONE, and hidden only at length zero.
			// Any other case leaves it as it is.
			if (mEditTextContactPhone1.length() > 0
					&& mImageBtnDeletePhone1.getVisibility() == View.GONE) {
				mImageBtnDeletePhone1.setVisibility(View.VISIBLE);
			} else if (mEditTextContactPhone1.length() == 0) {
				mImageBtnDeletePhone1.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Same 20-character limit and delete-button toggling as row 1, applied to phone row 2.
	 */
	private TextWatcher mEditPhoneWatcher2 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.length() >= 21) {
				mEditTextContactPhone2.setText(s.subSequence(0,
						20));
				mEditTextContactPhone2.setSelection(mEditTextContactPhone2
						.getText().toString().length());
				ToastUtil
						.show(getString(R.string.contact_edit_contact_input_number_length_limit),
								Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mEditTextContactPhone2.length() > 0
					&& mImageBtnDeletePhone2.getVisibility() == View.GONE) {
				mImageBtnDeletePhone2.setVisibility(View.VISIBLE);
			} else if (mEditTextContactPhone2.length() == 0) {
				mImageBtnDeletePhone2.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Same 20-character limit and delete-button toggling as row 1, applied to phone row 3.
	 */
	private TextWatcher mEditPhoneWatcher3 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.length() >= 21) {
				mEditTextContactPhone3.setText(s.subSequence(0,
						20));
				mEditTextContactPhone3.setSelection(mEditTextContactPhone3
						.getText().toString().length());
				ToastUtil
						.show(getString(R.string.contact_edit_contact_input_number_length_limit),
								Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mEditTextContactPhone3.length() > 0
					&& mImageBtnDeletePhone3.getVisibility() == View.GONE) {
				mImageBtnDeletePhone3.setVisibility(View.VISIBLE);
			} else if (mEditTextContactPhone3.length() == 0) {
				mImageBtnDeletePhone3.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Validates the form, then saves it on a worker thread behind a progress dialog, and closes
	 * the screen only when the save succeeded.
	 */
	private View.OnClickListener mBtnOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final String name = mEditTextContactName.getText().toString();
			final String phoneNumber1 = mEditTextContactPhone1.getText()
					.toString();
			final String phoneNumber2 = mEditTextContactPhone2.getText()
					.toString();
			final String phoneNumber3 = mEditTextContactPhone3.getText()
					.toString();

			// A name of zero length is rejected. Whitespace-only names are not, since
			// TextUtils.isEmpty checks length only.
			if (TextUtils.isEmpty(name)) {
				ToastUtil
						.showTimeShort(getString(R.string.contact_edit_contact_error_empty_name));
				return;
			}

			// At least one of the three phone fields must hold text. Empty fields are skipped
			// below, so field order is kept but gaps close up. For example, fields "", "123",
			// "456" become a list of two items.
			if (TextUtils.isEmpty(phoneNumber1)
					&& TextUtils.isEmpty(phoneNumber2)
					&& TextUtils.isEmpty(phoneNumber3)) {
				ToastUtil
						.showTimeShort(getString(R.string.contact_edit_contact_error_empty_phone));
				return;
			}

			final ArrayList<ContactInfo.PhoneItem> phoneItems = new ArrayList<ContactInfo.PhoneItem>();

			if (!TextUtils.isEmpty(phoneNumber1)) {
				ContactInfo.PhoneItem phoneItem = new ContactInfo.PhoneItem();
				phoneItem.phoneNumberEx = PhoneNumberEx.valueOf(phoneNumber1);
				phoneItems.add(phoneItem);
			}

			if (!TextUtils.isEmpty(phoneNumber2)) {
				ContactInfo.PhoneItem phoneItem = new ContactInfo.PhoneItem();
				phoneItem.phoneNumberEx = PhoneNumberEx.valueOf(phoneNumber2);
				phoneItems.add(phoneItem);
			}

			if (!TextUtils.isEmpty(phoneNumber3)) {
				ContactInfo.PhoneItem phoneItem = new ContactInfo.PhoneItem();
				phoneItem.phoneNumberEx = PhoneNumberEx.valueOf(phoneNumber3);
				phoneItems.add(phoneItem);
			}

			// The indeterminate dialog blocks input while the save runs, so the button cannot
			// start a second save at the same time.
			final ProgressDialog dialog = ProgressDialog.show(
					EditContactActivity.this, "",
					getString(R.string.contact_saving_hint), true);

			SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {

				@Override
				public void run() {
					boolean success = true;
					// The mode chosen at start decides between updating the loaded contact and
					// inserting a new one.
					if (mContactInfo != null) {
						success = updateContact(name, phoneItems);
					} else {
						success = insertNewContact(name, phoneItems);
					}

					final boolean isFinish = success;
					SyvariaApplication.getInstance().runOnMainThread(
							new Runnable() {

								@Override
								public void run() {
									// Any exception from dismiss is swallowed so finish still
									// runs. On failure the screen stays open with the user's
									// input.
									try {
										dialog.dismiss();
									} catch (Exception e) {
									}
									if (isFinish)
										finish();
								}
							});
				}
			});

		}

		// Runs on the worker thread. After a successful insert, any pending cropped photo is saved
		// under the id read from contactInfo. The result carrying that id and the first number is
		// then posted to the main thread before the closing runnable, so the caller gets result
		// code 1.
		private boolean insertNewContact(String contactName,
				List<ContactInfo.PhoneItem> phoneItems) {
			final ContactInfo contactInfo = new ContactInfo();
			contactInfo.contactName = contactName;
			contactInfo.phoneList = phoneItems;
			boolean success = ContactBiz.getInstance().insertNewContact(
					contactInfo);
			if (success) {
				// A new contact has no id until it is inserted, which is why onActivityResult only
				// records the paths and the bytes are written here.
				if (!TextUtils.isEmpty(mNewCropContactFace)
						&& !TextUtils.isEmpty(mNewSourceContactFace)) {
					byte[] cropBytes = FileUtil
							.getFileBytes(mNewCropContactFace);
					byte[] sourceBytes = FileUtil
							.getFileBytes(mNewSourceContactFace);
					ContactBiz.getInstance().saveContactPhoto(
							contactInfo.contactId, cropBytes, sourceBytes);
				}
				SyvariaApplication.getInstance().runOnMainThread(
						new Runnable() {

							@Override
							public void run() {
								Intent data = new Intent();
								data.putExtra("extra_contact_id",
										contactInfo.contactId);
								if (contactInfo.phoneList != null
										&& contactInfo.phoneList.size() > 0) {
									data.putExtra("extra_phone_number",
											contactInfo.phoneList.get(0).phoneNumberEx.number);
								}
								setResult(1, data);
							}
						});

			} else {
				ToastUtil
						.showTimeShort(getString(R.string.contact_edit_contact_insert_error_failed));
			}
			return success;
		}

		// Works on a copy built from mContactInfo with the name and phone list replaced. After the
		// store accepts it, the launcher entry is refreshed and result code 1 is posted with the
		// id and first number.
		private boolean updateContact(String contactName,
				List<ContactInfo.PhoneItem> phoneItems) {
			final ContactInfo contactInfo = new ContactInfo(mContactInfo);
			contactInfo.contactName = contactName;
			contactInfo.phoneList = phoneItems;
			boolean success = ContactBiz.getInstance().updateContact(
					contactInfo);
			if (success) {
				LauncherUtil.updateContactOnLauncher(EditContactActivity.this,
						contactInfo);
				SyvariaApplication.getInstance().runOnMainThread(
						new Runnable() {

							@Override
							public void run() {
								Intent data = new Intent();
								data.putExtra("extra_contact_id",
										contactInfo.contactId);
								if (contactInfo.phoneList != null
										&& contactInfo.phoneList.size() > 0) {
									data.putExtra("extra_phone_number",
											contactInfo.phoneList.get(0).phoneNumberEx.number);
								}
								setResult(1, data);
							}
						});
			} else {
				ToastUtil
						.showTimeShort(getString(R.string.contact_edit_contact_update_error_failed));
			}
			return success;
		}
	};

	private View.OnClickListener mBtnCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Result code 2 with no data tells the caller nothing changed.
			setResult(2, null);
			finish();
		}
	};

	/**
	 * Builds the photo menu: a delete entry only when a photo is shown, then camera and album
	 * entries. The chosen entry leads back here through onActivityResult.
	 */
	private View.OnClickListener mEditContactFaceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MenuDialog dialog = new MenuDialog(EditContactActivity.this);
			if (mExistPhoto) {
				dialog.addMenuItem(
						getString(R.string.contact_delete_contact_photo),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Show confirm dialog.
								SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(
										EditContactActivity.this);
								builder.setContent(getString(R.string.contact_delete_contact_photo_hint));
								builder.setButtonOK(
										getString(R.string.text_delete),
										new SyvariaAlertDialog.IDialogClickListener() {

											@Override
											public void onClick(Dialog dialog) {
												// Besides the view, the pending paths are cleared so
												// a following insert does not save the removed
												// photo. An existing contact loses its stored photo
												// right away, without waiting for OK.
												setContactFace(null);
												mNewCropContactFace = null;
												mNewSourceContactFace = null;
												if (mContactInfo != null) {
													ContactBiz
															.getInstance()
															.deleteContactPhoto(
																	mContactInfo.contactId);
													LauncherUtil
															.updateContactOnLauncher(
																	EditContactActivity.this,
																	mContactInfo);
												}
											}
										});
								builder.setButtonCancel(
										getString(R.string.text_cancel), null);
								builder.create().show();
							}
						});
			}
			dialog.addMenuItem(getString(R.string.camera), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The old temp file is removed first, so the crop step never picks up a
					// previous shot if the camera writes nothing.
					FileUtil.deleteFile(mImageFullPath, null);
					CameraUtil.startCamera(EditContactActivity.this,
							mImageFullPath);
				}
			});
			dialog.addMenuItem(getString(R.string.camera_picture),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CameraUtil.startAlbum(EditContactActivity.this);
						}
					});
			dialog.show();
		}
	};

	private View.OnClickListener mBtnDeleteContactClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The delete button is shown only in edit mode, and the null check matches that.
			if (mContactInfo != null) {
				SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(
						EditContactActivity.this);
				builder.setContent(getString(
						R.string.contact_delete_contact_hint,
						mContactInfo.contactName));
				builder.setButtonOK(getString(R.string.text_delete),
						new SyvariaAlertDialog.IDialogClickListener() {

							@Override
							public void onClick(Dialog dialog) {
								boolean success = ContactBiz.getInstance()
										.deleteContacts(
												Arrays.asList(new Long[] { mContactInfo.contactId }));
								if (success) {
									LauncherUtil.removeContactFromLauncher(
											EditContactActivity.this,
											mContactInfo.contactId);
									// The caller receives result code 3 and the first stored
									// number, or an empty string if the contact had none.
									String phoneNumber = "";
									if (mContactInfo.phoneList != null
											&& mContactInfo.phoneList.size() > 0) {
										phoneNumber = mContactInfo.phoneList
												.get(0).phoneNumberEx.number;
									}
									Intent data = new Intent();
									data.putExtra("extra_phone_number",
											phoneNumber);
									setResult(3,
											data);
									finish();
								} else {
									ToastUtil
											.showTimeShort(getString(R.string.contact_edit_contact_delete_error_failed));
								}
							}
						});
				builder.setButtonCancel(getString(R.string.text_cancel), null);
				builder.create().show();
			}
		}
	};

	/**
	 * Handles the camera, album and crop screens. Request codes 1 and 6 crop the camera temp file,
	 * 2 sorts an album URI, 3 applies a crop result and 5 crops an image URI returned in an extra.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		Log.d(TAG, "onActivityResult, resultCode=" + resultCode
				+ " requestCode=" + requestCode);

		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled request 3 with no data shows a storage error toast. All other non-OK results
		// are ignored.
		if (requestCode == 3 && resultCode == RESULT_CANCELED
				&& data == null) {
			ToastUtil.showTimeShort(getString(R.string.camera_storage_error));
			return;
		}

		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 1:
		// Camera shots are cropped with the screen size as the upper bound and saved as JPEG at
		// quality 80.
		case 6: {
			// 裁剪拍摄的照片，最大为屏幕尺寸
			CameraImageInfo info = new CameraImageInfo();
			info.srcActivity = EditContactActivity.this;
			info.imgUri = mImageFullPath;
			info.savedImageType = CameraUtil.IMAGE_TYPE_JPEG;
			info.savedImageQuality = 80;
			info.savedImageMaxWidth = AndroidSystemUtil
					.getScreenWidth(EditContactActivity.this);
			info.savedImageMaxHeight = AndroidSystemUtil
					.getScreenHeight(EditContactActivity.this);
			CameraUtil.goCropImageFromCamera2(info);
			break;
		}
		case 2: {
			if (data == null) {
				Log.d(TAG, "onActivityResult, data is null");
				return;
			}
			Uri uri = data.getData();
			if (uri != null) {
				String uriStr = uri.toString();
				Log.d(TAG, "onActivityResult, uri=" + uriStr);
				// processUri classifies the picked file. GIFs go to a separate screen, other
				// images are cropped within CameraUtil's maximum size, and each error class gets
				// its own toast.
				int result = CameraUtil.processUri(
						EditContactActivity.this, uriStr);
				switch (result) {
				case CameraUtil.URI_RESULT_NULL:
					ToastUtil.showTimeShort(UiUtil.getString(
							EditContactActivity.this,
							R.string.camera_unknown_error));
					break;
				case CameraUtil.URI_RESULT_ILLEGAL_PARAM:
					ToastUtil.showTimeShort(UiUtil.getString(
							EditContactActivity.this,
							R.string.camera_file_address_error));
					break;
				case CameraUtil.URI_RESULT_NOT_SUPPORT:
					ToastUtil.showTimeShort(UiUtil.getString(
							EditContactActivity.this,
							R.string.camera_unsupported_file_type));
					break;
				case CameraUtil.URI_RESULT_GIF:
					CameraUtil.goGifActivityFromAlbum(
							EditContactActivity.this, uriStr);
					break;
				case CameraUtil.URI_RESULT_NOT_GIF: {
					CameraImageInfo info = new CameraImageInfo();
					info.srcActivity = EditContactActivity.this;
					info.imgUri = uriStr;
					info.savedImageType = CameraUtil.IMAGE_TYPE_JPEG;
					info.savedImageQuality = 80;
					info.savedImageMaxWidth = CameraUtil.IMAGE_MAX_WIDTH;
					info.savedImageMaxHeight = CameraUtil.IMAGE_MAX_HEIGHT;
					CameraUtil.goCropImageFromAlbum2(info);
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		// data is used without a null check here; RESULT_OK has already been confirmed above.
		case 3: {
			// 裁剪结果
			String sourceImagePath = data
					.getStringExtra("extra_source_image_path");
			String imagePath = data
					.getStringExtra("extra_compounded_image_path");
			try {
				Log.d(TAG, "imagePath=" + imagePath + " sourceImagePath="
						+ sourceImagePath);
				// Paths are kept only when the cropped file decodes to a bitmap. For an existing
				// contact the photo is stored and the launcher refreshed at once. For a new one it
				// waits for insertNewContact.
				Bitmap bitmap = BitmapUtil.getBitmapByLocalPath(imagePath);
				if (bitmap != null) {
					mNewCropContactFace = imagePath;
					mNewSourceContactFace = sourceImagePath;

					setContactFace(bitmap);
					if (mContactInfo != null) {
						byte[] cropBytes = FileUtil.getFileBytes(mNewCropContactFace);
						byte[] sourceBytes = FileUtil.getFileBytes(mNewSourceContactFace);
						ContactBiz.getInstance().saveContactPhoto(mContactInfo.contactId, cropBytes, sourceBytes);
						LauncherUtil.updateContactOnLauncher(EditContactActivity.this, mContactInfo);
					}
				} else {
					ToastUtil.showTimeShort(getString(R.string.camera_set_contact_face_failed));
				}
			} catch (Exception e) {
				Log.d(TAG, "getBitmapByLocalPath Error=" + e);
			}
			Log.d(TAG, "imagePath = " + imagePath);
			break;
		}
		case 5: {
			String imageUri = data.getStringExtra("extra_image_uri");
			CameraImageInfo info = new CameraImageInfo();
			info.srcActivity = EditContactActivity.this;
			info.imgUri = imageUri;
			info.savedImageType = CameraUtil.IMAGE_TYPE_JPEG;
			info.savedImageQuality = 80;
			info.savedImageMaxWidth = CameraUtil.IMAGE_MAX_WIDTH;
			info.savedImageMaxHeight = CameraUtil.IMAGE_MAX_HEIGHT;
			CameraUtil.goCropImageFromCamera2(info);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Called after a row is revealed. With all three rows visible, the add button is hidden and
	 * row 3 gets the bottom-edge background. Otherwise the add button is made visible if it was
	 * hidden.
	 */
	private void updateLayoutContactAddBtn() {
		if (mLayoutContactAddPhone1.getVisibility() == View.VISIBLE
				&& mLayoutContactAddPhone2.getVisibility() == View.VISIBLE
				&& mLayoutContactAddPhone3.getVisibility() == View.VISIBLE) {
			mLayoutContactAdd.setVisibility(View.GONE);
			mLayoutContactAddPhone3
					.setBackgroundResource(R.drawable.contact_phone_edit_bg_bottom);
		} else if (mLayoutContactAdd.getVisibility() == View.GONE) {
			mLayoutContactAdd.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reused buffer for the title's window coordinates, so no array is allocated on every layout
	 * change.
	 */
	private int[] locale = new int[2];

	/**
	 * Runs on the main thread with a 200L argument to runOnMainThread. If the title's top y is at
	 * or above the status bar height, for example y=0 against a 24px bar, the window goes full
	 * screen. Otherwise it goes back to in-screen flags.
	 */
	private void checkTopbarLocale() {
		SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

			@Override
			public void run() {
				mTextTopbarTitle.getLocationInWindow(locale);
				if (locale[1] <= UiUtil.getStatusBarHeight(EditContactActivity.this)) {
					EditContactActivity.this.setFullScreenInWindow();
				} else {
					EditContactActivity.this.setInScreenWindowFlags();
				}
			}
		}, 200L);
	}

	/**
	 * Starts the screen for a contact id and an optional number. Only a positive request code from
	 * an Activity context starts it for a result. Any other call starts it plainly, and the result
	 * codes set here then reach no caller.
	 */
	public static final void startEditContactActivity(Context context,
			long contactId, String phoneNumber, int requestCode,
			boolean isFromHome) {
		Intent intent = new Intent(context, EditContactActivity.class);
		intent.putExtra("extra_contact_id", contactId);
		intent.putExtra("extra_phone_number", phoneNumber);
		intent.putExtra("extra_from_home", isFromHome);
		if (requestCode > 0 && (context instanceof Activity)) {
			((Activity) context).startActivityForResult(intent, requestCode);
		} else {
			context.startActivity(intent);
		}
	}

}
