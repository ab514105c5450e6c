package com.syvaria.home.launcher;

/**
 * The music entry of the box: hands on to the music app chosen for this device.
 */
public class MusicActivity extends AppSubBaseActivity {
}
