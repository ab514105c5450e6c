/*
 * Acts as a screenless relay that gets a photo from the camera or the album, sends it through a
 * crop step and returns the source and cropped paths to its caller. onCreate uses initData to read
 * the output prefix and the request type from the launching intent, and finishes at once if either
 * is missing. onActivityResult then routes each returning sub-activity by request code. Request
 * codes 1 and 6, and 5, go to the camera crop entry. Request code 2 is classified by
 * CameraUtil.processUri before it is cropped. Request code 3 carries the crop result and ends the
 * flow. Branches that end the flow go through setCameraResult, so a result is set before finish.
 */
package com.syvaria.contact.ui.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.family.R;
import com.syvaria.library.log.JLogger;

public class PhotoCameraActivity extends BaseActivity {
	/**
	 * Extra keys shared with callers: the two launch extras read in initData and the two result
	 * extras filled in once the crop result arrives.
	 */
	private static class CameraConsts {
		public static String PICK_ACTION = "com.syvaria.home.camera.PICK_PHOTO";
		public static String EXTRA_PHOTO_REQ_TYPE = "extra_photo_req_type";
		public static String EXTRA_PHOTO_PATH = "extra_photo_path";
		public static String RESULT_EXTRA_SRC_PATH = "result_extra_src_path";
		public static String RESULT_EXTRA_CROP_PATH = "result_extra_crop_path";
	}


    private static final JLogger logger = JLogger.getLogger("PhotoCameraActivity");
    /**
     * -1 means no type was supplied, and initData rejects it.
     */
    private int mPhotoType = -1;
    /**
     * The camera file name is appended by plain concatenation, so a value of "dir/" yields
     * "dir/photo.dat", while "dir" yields "dirphoto.dat".
     */
    private String mOutFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initData()) {
            finish();
        } else {
            // request type 1 means camera, anything else opens the album
            if (mPhotoType == 1) {
                // The same path is rebuilt in onActivityResult for request codes 1 and 6, so the
                // two expressions must stay in step.
                CameraUtil.startCamera(this, mOutFilePath + "photo.dat");
            } else {
                CameraUtil.startAlbum(this);
            }
        }
    }

    /**
     * Returns true only when the path is non-empty and the type is 0 or more; the -1 default or
     * any other negative type fails.
     */
    private boolean initData() {
        mOutFilePath = getIntent().getStringExtra(CameraConsts.EXTRA_PHOTO_PATH);
        mPhotoType = getIntent().getIntExtra(CameraConsts.EXTRA_PHOTO_REQ_TYPE, -1);

        return !TextUtils.isEmpty(mOutFilePath) && mPhotoType > -1;
    }

    /**
     * Sets the result before finishing so the caller receives it.
     */
    private void setCameraResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult, resultCode=" + resultCode + " requestCode=" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A crop result (request 3) that is cancelled and carries no intent is treated as a
        // storage failure and shown a toast. This check comes before the generic not-OK branch,
        // which would otherwise end the flow without any message.
        if (requestCode == 3 && resultCode == RESULT_CANCELED && data == null) {
            ToastUtil.showTimeShort(getString(R.string.camera_storage_error));
            setCameraResult(RESULT_CANCELED, null);
        } else if (resultCode != RESULT_OK) {
            setCameraResult(RESULT_CANCELED, null);
        } else {
            switch (requestCode) {
                case 1:
                case 6:
                    // photo taken with the camera: crop it
                    CameraImageInfo imgInfo = new CameraImageInfo();
                    imgInfo.srcActivity = this;
                    // Only the camera branch passes the output prefix as the save path; the album
                    // and request-code-5 branches leave it unset.
                    imgInfo.imgSavePath = mOutFilePath;
                    imgInfo.imgUri = mOutFilePath + "photo.dat";
                    imgInfo.savedImageType = CameraUtil.IMAGE_TYPE_JPEG;
                    imgInfo.savedImageQuality = 80;
                    // Camera photos are bounded by the screen size, while the other branches use
                    // CameraUtil's fixed maxima.
                    imgInfo.savedImageMaxWidth = AndroidSystemUtil.getScreenWidth(this);
                    imgInfo.savedImageMaxHeight = AndroidSystemUtil.getScreenHeight(this);
                    CameraUtil.goCropImageFromCamera2(imgInfo);
                    break;
                case 2:
                    // image picked from the album
                    if (data == null || data.getData() == null) {
                        logger.debug("onActivityResult, data is null");
                        setCameraResult(RESULT_CANCELED, null);
                        return;
                    }

                    Uri uri = data.getData();
                    String uriStr = uri.toString();
                    logger.debug("onActivityResult, uri=" + uriStr);
                    // processUri sorts the URI into a result mode. A mode not matched below sets
                    // no result and leaves this activity running.
                    int mode = CameraUtil.processUri(this, uriStr);

                    switch (mode) {
                        case CameraUtil.URI_RESULT_NULL:
                            ToastUtil.showTimeShort(UiUtil.getString(this, R.string.camera_unknown_error));
                            setCameraResult(RESULT_CANCELED, null);
                            break;
                        case CameraUtil.URI_RESULT_ILLEGAL_PARAM:
                            ToastUtil.showTimeShort(UiUtil.getString(this, R.string.camera_file_address_error));
                            setCameraResult(RESULT_CANCELED, null);
                            break;
                        case CameraUtil.URI_RESULT_NOT_SUPPORT:
                            ToastUtil.showTimeShort(UiUtil.getString(this, R.string.camera_unsupported_file_type));
                            setCameraResult(RESULT_CANCELED, null);
                            break;
                        case CameraUtil.URI_RESULT_GIF:
                            // GIFs are handed to a separate activity and this flow reports
                            // cancellation, so the caller gets no paths for them.
                            CameraUtil.goGifActivityFromAlbum(this, uriStr);
                            setCameraResult(RESULT_CANCELED, null);
                            break;
                        case CameraUtil.URI_RESULT_NOT_GIF:
                            CameraImageInfo imgInfo2 = new CameraImageInfo();
                            imgInfo2.srcActivity = this;
                            imgInfo2.imgUri = uriStr;
                            imgInfo2.savedImageType = CameraUtil.IMAGE_TYPE_JPEG;
                            imgInfo2.savedImageQuality = 80;
                            imgInfo2.savedImageMaxWidth = CameraUtil.IMAGE_MAX_WIDTH;
                            imgInfo2.savedImageMaxHeight = CameraUtil.IMAGE_MAX_HEIGHT;
                            CameraUtil.goCropImageFromAlbum2(imgInfo2);
                            break;
                    }
                    break;
                case 3:
                    // final result of the crop step
                    String scrImagePath = data.getStringExtra("extra_source_image_path");
                    String cropImagePath = data.getStringExtra("extra_compounded_image_path");
                    Intent intent = new Intent();
                    intent.putExtra(CameraConsts.RESULT_EXTRA_SRC_PATH, scrImagePath);
                    intent.putExtra(CameraConsts.RESULT_EXTRA_CROP_PATH, cropImagePath);
                    setCameraResult(RESULT_OK, intent);
                    break;
                case 5:
                    // This request code brings its image URI in an extra rather than in getData.
                    // The image is cropped through the camera entry but with the album size
                    // limits.
                    String uri2 = data.getStringExtra("extra_image_uri");
                    CameraImageInfo imgInfo2 = new CameraImageInfo();
                    imgInfo2.srcActivity = this;
                    imgInfo2.imgUri = uri2;
                    imgInfo2.savedImageType = CameraUtil.IMAGE_TYPE_JPEG;
                    imgInfo2.savedImageQuality = 80;
                    imgInfo2.savedImageMaxWidth = CameraUtil.IMAGE_MAX_WIDTH;
                    imgInfo2.savedImageMaxHeight = CameraUtil.IMAGE_MAX_HEIGHT;
                    CameraUtil.goCropImageFromCamera2(imgInfo2);
                    break;
            }
        }
    }
}
