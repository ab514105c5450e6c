/*
 * Shows the area name for a phone number, looked up asynchronously through the shared
 * PhoneLocaleFinder. findLocale records the number and a follow-up action, and the callback
 * applies a result only when it is for the most recently requested number.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.syvaria.common.util.PhoneLocaleFinder;
import com.syvaria.common.widget.MyTextView;

import java.util.TimeZone;

public class LocaleTextView extends MyTextView {

    protected static final String TAG = "LocalTextView";
    private String mPhoneNumber;
    private Runnable mAction;

    private PhoneLocaleFinder.IGeocodeCallback mGeocodeCallback = new PhoneLocaleFinder.IGeocodeCallback() {

        @Override
        public void onCompleted(String phoneNumber, String areaName) {
            // ignore results for a number that is no longer shown
            if (mPhoneNumber.equals(phoneNumber)) {
                // The area text is left unchanged when the default time zone ID matches
                // "Asia/Taipei", compared ignoring case, but the follow-up action below still
                // runs.
                if (!"Asia/Taipei".equalsIgnoreCase(TimeZone.getDefault()
                        .getID())) {
                    LocaleTextView.this.setText(areaName);
                }
                if (mAction != null) {
                    mAction.run();
                }
            }
        }
    };

    public LocaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void findLocale(String phoneNumber, Runnable action) {
        // A null or empty number starts no lookup and keeps the previous number and action, so an
        // earlier lookup's result can still be applied.
        if (!TextUtils.isEmpty(phoneNumber)) {
            mAction = action;
            mPhoneNumber = phoneNumber;
            PhoneLocaleFinder.getInstance().asyncPhoneLocal(this.getContext(),
                    phoneNumber, mGeocodeCallback);
        }
    }
}
