package com.syvaria.message.model;

import android.net.Uri;

/** Told the top task of the popup queue whenever a message is queued. */
public interface MessageCallback {
    void onChanged(Uri topTask);
}
