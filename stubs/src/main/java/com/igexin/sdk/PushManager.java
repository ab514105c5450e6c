// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves. initialize()
// registers this device: it gives it a client id (kept in the SDK's own preferences) and reports
// it and the online state as the SDK's broadcast "com.igexin.sdk.action.<PUSH_APPID>" (PUSH_APPID
// is the application's meta-data): Bundle "action" 10002 with "clientid", 10007 with
// "onlineState". A message that the Getui cloud carries to a client id is handed to
// sendPayload() (the local push server stand-in does so) and arrives as action 10001 with
// "payload".
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.UUID;

public class PushManager {
    private static PushManager sInstance;

    private Context mContext;
    private String mClientId;
    private boolean mStarted;

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    /** Registers in the background, as the SDK does; the client id is known once it is reported. */
    public void initialize(Context context) {
        final Context app = context.getApplicationContext();
        new Handler(app.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PushManager.this) {
                    if (mStarted) {
                        return;
                    }
                    SharedPreferences prefs = app.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE);
                    String id = prefs.getString("clientid", null);
                    if (id == null) {
                        id = UUID.randomUUID().toString().replace("-", "");
                        prefs.edit().putString("clientid", id).commit();
                    }
                    mContext = app;
                    mClientId = id;
                    mStarted = true;
                }
                Bundle cid = new Bundle();
                cid.putInt("action", 10002);
                cid.putString("clientid", mClientId);
                send(cid);
                sendOnlineState(true);
            }
        });
    }

    public void stopService(Context context) {
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            mStarted = false;
        }
        sendOnlineState(false);
    }

    /** Null until the device is registered, and after stopService. */
    public synchronized String getClientid(Context context) {
        return mStarted ? mClientId : null;
    }

    /** The Getui cloud's delivery of a message to a client id; false when that client is not online. */
    public boolean sendPayload(String clientId, byte[] payload) {
        synchronized (this) {
            if (!mStarted || !mClientId.equals(clientId)) {
                return false;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("action", 10001);
        bundle.putByteArray("payload", payload);
        send(bundle);
        return true;
    }

    private void sendOnlineState(boolean online) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 10007);
        bundle.putBoolean("onlineState", online);
        send(bundle);
    }

    private void send(Bundle bundle) {
        String appId = null;
        try {
            Bundle meta = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            appId = meta == null ? null : meta.getString("PUSH_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            // own package: always found
        }
        Intent intent = new Intent("com.igexin.sdk.action." + appId);
        intent.setPackage(mContext.getPackageName());
        intent.putExtras(bundle);
        mContext.sendBroadcast(intent);
    }
}
