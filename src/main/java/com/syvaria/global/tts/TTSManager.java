/*
 * Lets other code use the speech service of TTSGlobalService through a bound connection. prepare
 * runs once, creates the instance and binds the service. The connection callbacks then set
 * mService and clear it again. Each call reads mService and forwards to the remote interface. When
 * no service is bound or a RemoteException occurs, the call does nothing and returns false.
 */
package com.syvaria.global.tts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.syvaria.common.foundation.tts.global.IGlobalTTS;
import com.syvaria.common.foundation.tts.global.ITTSCallback;
import com.syvaria.common.foundation.tts.global.TTSGlobalService;
import com.syvaria.common.foundation.tts.global.TTSTask;

/**
 * The launcher's speech for another process: binds TTSGlobalService and calls it through
 * IGlobalTTS. Until the service is connected, or after it is gone, calls do nothing and answer false.
 */
public class TTSManager {
    private static TTSManager sInstance;

    /**
     * Volatile because the connection callbacks write it while callers on other threads may read
     * it.
     */
    private volatile IGlobalTTS mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IGlobalTTS.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, every call returns false until onServiceConnected sets the proxy
            // again.
            mService = null;
        }
    };

    public static synchronized void prepare(Context context) {
        // Later calls, even with another context, neither create a second instance nor bind again.
        if (sInstance == null) {
            sInstance = new TTSManager();
            // BIND_AUTO_CREATE starts the service if it is not running, but mService stays null
            // until the connection callback arrives.
            context.bindService(new Intent(context, TTSGlobalService.class), sInstance.mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Null until prepare has run, so callers must call prepare first.
     */
    public static TTSManager getInstance() {
        return sInstance;
    }

    public void remount() {
        try {
            if (mService != null) {
                mService.remount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isSpeaking() {
        try {
            return mService != null && mService.isSpeaking();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean stop() {
        try {
            return mService != null && mService.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean checkTtsValid() {
        try {
            return mService != null && mService.checkTtsValid();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean speak(TTSTask task, ITTSCallback callback) {
        try {
            return mService != null && mService.speak(task, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shutdown() {
        try {
            return mService != null && mService.shutdown();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
