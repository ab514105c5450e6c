/*
 * Keeps one process-wide holder of the ConnectivityManager, made on the first prepare or
 * getInstance call, and maps the active network to a NetType. getNetType reads the active network
 * afresh on every call, so its answer follows link changes without any listener.
 */
package com.syvaria.library.tools.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** Tells the kind of the active network link. */
public class NetworkCenter {
    private static NetworkCenter sInstance;

    private final ConnectivityManager mConnectivity;

    private NetworkCenter(Context context) {
        // The application context keeps the singleton from holding an Activity alive.
        mConnectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls make one instance; later calls ignore their context.
     */
    public static synchronized void prepare(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkCenter(context);
        }
    }

    public static NetworkCenter getInstance(Context context) {
        prepare(context);
        return sInstance;
    }

    public NetType getNetType() {
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Non-mobile links other than Wi-Fi, such as Ethernet or Bluetooth, also report NONE.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.WIFI : NetType.NONE;
        }
        // The mobile subtype picks the generation: HSPA gives G3, while LTE falls through to the
        // default G4.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetType.G2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetType.G3;
            default:
                // LTE and anything newer or unknown on a mobile link
                return NetType.G4;
        }
    }
}
