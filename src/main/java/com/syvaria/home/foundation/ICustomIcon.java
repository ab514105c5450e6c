package com.syvaria.home.foundation;

import android.view.View;

/**
 * A live icon that an app tile shows in place of the app's picture, such as the calendar's day.
 * It follows the tile's pause and resume.
 */
public interface ICustomIcon {

    View getCustomIcon();

    void onResume();

    void onPause();
}
