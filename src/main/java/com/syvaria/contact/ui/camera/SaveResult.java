package com.syvaria.contact.ui.camera;

/**
 * Outcome of CameraUtil.saveBitmap/saveByte: result 1 saved, 2 write failed.
 */
public class SaveResult {
    public int result;
    public String savedPath;
}
