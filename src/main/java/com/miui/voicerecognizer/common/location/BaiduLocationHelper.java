/*
 * Wraps a location client so each fix it delivers is sorted into a GPS, network or failure
 * callback on one listener. The constructor creates the client and registers the inner listener,
 * and start() begins delivery, recreating the client if stopRequest() dropped it. openGps() and
 * closeGps() flip the GPS flag and re-issue a request, and request() rebuilds the client option
 * from that flag every time, so a flag change takes effect only through request(). stopRequest()
 * unregisters the listener and, if the client was running, stops and discards it.
 */
package com.miui.voicerecognizer.common.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLocationHelper {
    /**
     * Location type the listener treats as a GPS fix; any other valid fix is reported as a network
     * fix.
     */
    private static final int TYPE_LOCAL_GPS = 61;
    private static final String TAG = "BaiduLocationHelper";
    private Context mContext;

    public interface BaiduLocationHelperListener {
        void onBaiduGpsLocation(BDLocation location);

        void onBaiduNetLocation(BDLocation location);

        void onFailed();
    }

    /**
     * Routes each delivered fix: null, or a latitude or longitude equal to Double.MIN_VALUE,
     * counts as a failure, and otherwise the location type picks the GPS or the network callback.
     * Nothing is reported when no listener was given.
     */
    private BDLocationListener mLocationListener = new BDLocationListener() {
        public void onReceiveLocation(BDLocation location) {
            if (BaiduLocationHelper.this.mListener != null) {
                if (location == null || location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                    BaiduLocationHelper.this.mListener.onFailed();
                } else if (location.getLocType() == BaiduLocationHelper.TYPE_LOCAL_GPS) {
                    BaiduLocationHelper.this.mListener.onBaiduGpsLocation(location);
                } else {
                    BaiduLocationHelper.this.mListener.onBaiduNetLocation(location);
                }
            }
        }
    };
    private BaiduLocationHelperListener mListener;
    private LocationClient mLocationClient;
    private boolean mOpenGps = false;

    public BaiduLocationHelper(Context context, BaiduLocationHelperListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mLocationClient = new LocationClient(this.mContext);
        this.mLocationClient.registerLocationListener(this.mLocationListener);
    }

    /**
     * The client is null only after stopRequest() stopped a running client, so this recreates and
     * re-registers it before starting.
     */
    public void start() {
        if (this.mLocationClient == null) {
            this.mLocationClient = new LocationClient(this.mContext);
            this.mLocationClient.registerLocationListener(this.mLocationListener);
        }
        this.mLocationClient.start();
    }

    /**
     * The flag guard means repeated calls re-request only on an actual change from off to on;
     * closeGps() mirrors this for on to off.
     */
    public void openGps() {
        if (!this.mOpenGps) {
            this.mOpenGps = true;
            request();
        }
    }

    public void closeGps() {
        if (this.mOpenGps) {
            this.mOpenGps = false;
            request();
        }
    }

    /**
     * Needs a non-null client, so after stopRequest() has discarded it, start() must run before
     * this.
     */
    public void request() {
        setLocationOption();
        this.mLocationClient.requestLocation();
    }

    public void stopRequest() {
        if (this.mLocationClient != null) {
            this.mLocationClient.unRegisterLocationListener(this.mLocationListener);
            if (this.mLocationClient.isStarted()) {
                this.mLocationClient.stop();
                this.mLocationClient = null;
            }
        }
    }

    /**
     * A new option is built on each request, so only the current GPS flag, the fixed scan span of
     * 30000 and the coordinate type string reach the client.
     */
    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(this.mOpenGps);
        option.setScanSpan(30000);
        option.setCoorType("bd09ll");
        this.mLocationClient.setLocOption(option);
    }
}
