package com.syvaria.contact.ui.camera;

import com.syvaria.common.util.Storage;

/**
 * Folders of the camera and crop files on external storage; each path ends with a separator.
 */
public class CameraStorage {

    public static String getTempPath() {
        return Storage.getExternalStoragePath(null) + "/camera/temp/";
    }

    public static String getSubImagePath() {
        return Storage.getExternalStoragePath(null) + "/camera/image/";
    }
}
