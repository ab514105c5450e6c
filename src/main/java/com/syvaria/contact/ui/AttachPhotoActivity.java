/*
 * Lets the user set an image, passed in as the launching intent's data URI, as a contact's photo.
 * On a fresh start checkData classifies the URI: a GIF goes to a separate GIF screen and this
 * activity finishes, while any other image opens ContactSelectionActivity for a single contact. A
 * contact chosen there is looked up, and the image is handed to CameraUtil's crop flow as a JPEG
 * bounded by CameraUtil's maximum size. Results under request code 3 are read by onCompound, which
 * stores two image files as the contact's photo and refreshes the contact on the launcher. The
 * picked contact id survives recreation through the saved instance state.
 */
package com.syvaria.contact.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.BitmapUtil;
import com.syvaria.common.util.FileUtil;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.ui.camera.CameraImageInfo;
import com.syvaria.contact.ui.camera.CameraUtil;
import com.syvaria.family.R;

public class AttachPhotoActivity extends BaseActivity {
	private static final String TAG = "AttachPhotoActivity";
	
	/**
	 * Request code for the contact picker; onActivityResult routes on it.
	 */
	private static final int PICK_CONTACT = 10001;
	private static final String KEY_PICK_CONTACT_ID = "pick_contact_id";

	/**
	 * mDataUri is re-read from the intent on every create; mPickContact and mPickContactId are
	 * filled after a successful pick.
	 */
	private Uri mDataUri = null;
	private ContactInfo mPickContact = null;
	private long mPickContactId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDataUri = getIntent().getData();
		// On recreation the picker is not started again; only the chosen contact is reloaded, so a
		// later result can still use it.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_PICK_CONTACT_ID)) {
				mPickContactId = savedInstanceState.getLong(KEY_PICK_CONTACT_ID);
				mPickContact = ContactBiz.getInstance().findContactByContactId(mPickContactId);
			}
		} else if (!checkData()) {
			finish();
		} else {
			Intent intent = new Intent(this, ContactSelectionActivity.class);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType(Phone.CONTENT_TYPE);
			startActivityForResult(intent, PICK_CONTACT);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a contact that was actually found is saved, so a failed lookup leaves nothing to
		// restore.
		if (mPickContact != null) {
			outState.putLong(KEY_PICK_CONTACT_ID, mPickContactId);
		}
	}

	/**
	 * Returns true only for URI_RESULT_NOT_GIF; any other type, or any Throwable (for example from
	 * a null mDataUri), gives false.
	 */
	private boolean checkData() {
		boolean result = false;
		try {
			String imageUri = mDataUri.toString();
			int type = CameraUtil.processUri(this, mDataUri.toString());
			switch (type) {
			case CameraUtil.URI_RESULT_GIF:
				CameraUtil.goGifActivityFromAlbum(this, imageUri);
				break;
			case CameraUtil.URI_RESULT_NOT_GIF:
				result = true;
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			// DO NOTHING;
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes other than these two also finish the activity.
		boolean finish = true;
		if (requestCode == PICK_CONTACT) {
			finish = onPickContact(resultCode, intent);
		} else if (requestCode == 3) {
			finish = onCompound(resultCode, intent);
		}

		if (finish) {
			finish();
		}
	}

	private boolean onPickContact(int resultCode, Intent intent) {
		// A cancelled pick, an exception while parsing the result URI, or a failed lookup leaves
		// finish true. A found contact keeps the activity open.
		boolean finish = true;
		if (resultCode == RESULT_OK) {
			try {
				Uri uri = intent.getData();
				// parseId takes the trailing numeric path segment, e.g. a URI ending in /42 yields
				// 42; a non-numeric segment throws and is caught below.
				long contactId = ContentUris.parseId(uri);

				mPickContact = ContactBiz.getInstance().findContactByContactId(contactId);
				// The id is stored even when the lookup fails; onSaveInstanceState ignores it in
				// that case.
				mPickContactId = contactId;
				if (mPickContact == null) {
					finish = true;
				} else {
					CameraImageInfo info = new CameraImageInfo();
					info.srcActivity = this;
					info.imgUri = mDataUri.toString();
					info.savedImageType = CameraUtil.IMAGE_TYPE_JPEG;
					// JPEG quality on the 0–100 scale.
					info.savedImageQuality = 80;
					info.savedImageMaxWidth = CameraUtil.IMAGE_MAX_WIDTH;
					info.savedImageMaxHeight = CameraUtil.IMAGE_MAX_HEIGHT;
					CameraUtil.goCropImageFromAlbum2(info);
					// Keeps the activity open so a later result can be handled against
					// mPickContact.
					finish = false;
				}
			} catch (Exception e) {

			}
		}

		return finish;
	}

	private boolean onCompound(int resultCode, Intent data) {
		// A cancelled result or a missing intent finishes without touching the contact.
		if (resultCode != RESULT_OK || data == null) {
			return true;
		}
		String sourceImagePath = data.getStringExtra("extra_source_image_path");
		String imagePath = data.getStringExtra("extra_compounded_image_path");
		try {
			Log.d(TAG, "imagePath=" + imagePath + " sourceImagePath=" + sourceImagePath);
			// The decoded bitmap only serves as a check that imagePath holds a readable image; its
			// pixels are not used.
			Bitmap bitmap = BitmapUtil.getBitmapByLocalPath(imagePath);
			if (bitmap != null) {
				// Without a picked contact nothing is saved and no toast is shown.
				if (mPickContact != null) {
					byte[] biggerImage = FileUtil.getFileBytes(imagePath);
					byte[] maxImage = FileUtil.getFileBytes(sourceImagePath);
					// Stores the compounded image bytes alongside the source image bytes for the
					// same contact.
					ContactBiz.getInstance().saveContactPhoto(mPickContact.contactId, biggerImage, maxImage);
					LauncherUtil.updateContactOnLauncher(this, mPickContact);
				}
			} else {
				ToastUtil.showTimeShort(getString(R.string.camera_set_contact_face_failed));
			}
		} catch (Exception e) {
			Log.d(TAG, "getBitmapByLocalPath Error=" + e);
			ToastUtil.showTimeShort(getString(R.string.camera_set_contact_face_failed));
		}

		// Every outcome finishes the activity.
		return true;
	}
}
