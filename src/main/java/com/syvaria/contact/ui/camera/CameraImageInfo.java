package com.syvaria.contact.ui.camera;

import android.app.Activity;

/**
 * What a crop screen is started with (CameraUtil.goCropImage*): the activity that gets the result,
 * the image, where and how the crop is saved.
 */
public class CameraImageInfo {
    public Activity srcActivity;
    public String imgUri;
    public String imgSavePath;
    public int savedImageType;
    public int savedImageQuality;
    public int savedImageMaxWidth;
    public int savedImageMaxHeight;
}
