package com.syvaria.home.launcher;

/**
 * The camera entry of the box: hands on to the camera app chosen for this device.
 */
public class CameraActivity extends AppSubBaseActivity {
}
