package com.syvaria.contact.biz.util;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

/** SIM card helpers for the contact and SMS code. */
public class SimCardApi {
    /** The SmsManager of the SIM in slot simId, or the default one when that slot has none. */
    public static SmsManager getSmsManager(int simId) {
        int subId = SubscriptionManager.getSubscriptionId(simId);
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return SmsManager.getDefault();
        }
        return SmsManager.getSmsManagerForSubscriptionId(subId);
    }
}
