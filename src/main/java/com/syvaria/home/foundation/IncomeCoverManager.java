package com.syvaria.home.foundation;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.syvaria.home.launcher.widget.IncomePhoneView;

/**
 * Drives the call cover (IncomePhoneView) from the phone states that PhoneStatusReceiver hands
 * on. A call that goes off hook without ringing first is one this phone placed, so the cover
 * shows it as outgoing. Runs on the main thread.
 */
public class IncomeCoverManager {
    private static IncomeCoverManager sInstance = null;

    private final Context mContext;
    private IncomePhoneView mView;
    private String mLastState = TelephonyManager.EXTRA_STATE_IDLE;

    public static synchronized IncomeCoverManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IncomeCoverManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private IncomeCoverManager(Context context) {
        mContext = context;
    }

    /**
     * Returns true when the cover took the call state, false for a state it doesn't know or a
     * number it rejects.
     */
    public boolean process(String action, String state, String number) {
        IncomePhoneView.PhoneState phoneState;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            phoneState = IncomePhoneView.PhoneState.RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            phoneState = IncomePhoneView.PhoneState.OFFHOOK;
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(mLastState)) {
                action = Intent.ACTION_NEW_OUTGOING_CALL;
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            phoneState = IncomePhoneView.PhoneState.IDLE;
        } else {
            return false;
        }
        mLastState = state;

        if (mView == null) {
            mView = new IncomePhoneView(mContext);
        }
        return mView.toggle(number, action, phoneState);
    }
}
