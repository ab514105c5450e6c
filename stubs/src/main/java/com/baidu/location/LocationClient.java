// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves. It takes its
// fixes from the platform's LocationManager (GPS or network provider, per the option) and hands them
// on in the platform's own coordinates.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** Reports the latest fix of the chosen provider to each listener; null when there is none. */
    public void requestLocation() {
        if (!mStarted) {
            return;
        }
        String provider = mOption.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        BDLocation result = null;
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            Location fix = lm.getLastKnownLocation(provider);
            if (fix != null) {
                result = new BDLocation(fix.getLatitude(), fix.getLongitude(), mOption.openGps
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
            }
        } catch (SecurityException e) {
            // No location permission: no fix.
        }
        List<BDLocationListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<BDLocationListener>(mListeners);
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(result);
        }
    }
}
