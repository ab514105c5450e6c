/*
 * Keeps one process-wide binding to a service in the container package and hands out its
 * IMiuiInterceptUtil interface. prepare creates the instance with the application context,
 * registers a screen on/off receiver that binds again if the interface was lost, then binds.
 * Callers queue an IMiuiCallback through runInMiuiContainer. fireTaskInMiuiContainer empties the
 * queue with RESULT_SUCC on connect and RESULT_DISCONNECT on disconnect. sMiuiLock guards the
 * interface, mBound and the queue, while sInstanceLock guards creation. No binding happens unless
 * BuildInfo.ENABLE_MIUI_CONTAINER is true.
 */
package com.syvaria.container.miui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.syvaria.container.miui.aidl.IMiuiInterceptUtil;
import com.syvaria.home.BuildInfo;

import java.util.ArrayList;

public class MiuiIntercepter {

    private static final String TAG = MiuiIntercepter.class.getSimpleName();

    private static final String PACKAGE_CONTAINER_MIUI = "com.syvaria.container.miui";
    /**
     * Volatile so the unlocked null check in prepare and getInstance sees a fully published
     * instance.
     */
    private static volatile MiuiIntercepter sInst;
    private static Object sInstanceLock = new Object();
    private static Object sMiuiLock = new Object();

    /**
     * A null context does nothing. The second null check inside the lock stops two threads from
     * both creating the instance.
     */
    public static void prepare(Context cnt) {
        if (sInst == null && cnt != null) {
            synchronized (sInstanceLock) {
                if (sInst != null) {
                    return;
                }
                sInst = new MiuiIntercepter(cnt);
                // The screen guard is registered before the first bind, so a failed or later-lost
                // binding can be retried on screen events.
                sInst.registMiuiMiddlewareStateGuard();
                synchronized (sMiuiLock) {
                    sInst.bindMiuiMiddleware();
                }
            }
        }
    }

    /**
     * Returns the shared instance, preparing it on first use.
     * 
     * @return the instance, or null if it was never prepared with a context.
     */
    public static MiuiIntercepter getInstance(Context cnt) {
        // prepare takes sInstanceLock again, which is allowed because Java monitors are reentrant.
        // With a null context before any prepare, this returns null.
        if (sInst == null) {
            synchronized (sInstanceLock) {
                prepare(cnt);
                return sInst;
            }
        }
        return sInst;
    }

    private ArrayList<IMiuiCallback> mMiuiCallbackList = new ArrayList<IMiuiCallback>();
    /**
     * Null whenever no service is connected; set only in onServiceConnected.
     */
    private volatile IMiuiInterceptUtil mMiuiInterceptUtil;
    /**
     * Holds the result of the last bindService and blocks a second bind while it is true.
     */
    private boolean mBound;
    private Context mContext;
    // Rebinds the middleware on screen on/off if the connection was lost.
    private BroadcastReceiver mGuardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (sMiuiLock) {
                if (mMiuiInterceptUtil == null) {
                    bindMiuiMiddleware();
                }
            }
        }
    };

    /**
     * Uses the application context when there is one and falls back to the given context
     * otherwise.
     */
    private MiuiIntercepter(Context cnt) {
        if (cnt != null) {
            Context appCnt = cnt.getApplicationContext();
            if (appCnt == null) {
                appCnt = cnt;
            }
            mContext = appCnt;
        }
    }

    /**
     * Does not try to bind. A null result is logged and returned as is.
     */
    public IMiuiInterceptUtil getMiuiInterceptUtil() {
        synchronized (sMiuiLock) {
            if (mMiuiInterceptUtil == null) {
                Log.e(TAG,
                        "MiuiInterceptUtil is null, disconected miui container !!!",
                        null);
            }
            return mMiuiInterceptUtil;
        }
    }

    /**
     * The callback is queued first. If the interface is already connected, the whole queue fires
     * at once on the caller's thread. Otherwise it waits for onServiceConnected. While a bind is
     * pending, mBound makes bindMiuiMiddleware return early. With the container disabled or
     * bindService failing, the callback stays queued.
     */
    public void runInMiuiContainer(IMiuiCallback callback) {
        synchronized (sMiuiLock) {
            mMiuiCallbackList.add(callback);
            if (mMiuiInterceptUtil == null) {
                bindMiuiMiddleware();
            } else {
                fireTaskInMiuiContainer(IMiuiCallback.RESULT_SUCC);
            }
        }
    }

    /**
     * Any failure to register is swallowed, leaving no screen guard.
     */
    private void registMiuiMiddlewareStateGuard() {
        try {
            IntentFilter inf = new IntentFilter();
            inf.addAction(Intent.ACTION_SCREEN_OFF);
            inf.addAction(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(mGuardReceiver, inf);
        } catch (Throwable t) {
        }
    }

    void unregistMiuiMiddlewareStateGuard() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this must follow a successful registration.
        mContext.unregisterReceiver(mGuardReceiver);
    }

    private void bindMiuiMiddleware() {
        if (BuildInfo.ENABLE_MIUI_CONTAINER && !mBound) {
            try {
                Intent intent = new Intent(
                        "com.syvaria.miuimiddleware.action_miui_middleware");
                // setPackage makes the intent explicit, which Android requires for binding a
                // service.
                intent.setPackage(PACKAGE_CONTAINER_MIUI);
                // Binds with a new connection object only while no binding is held or the
                // last one lost its service.
                // BIND_AUTO_CREATE starts the service if it is not running.
                mBound = mContext.bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (sMiuiLock) {
                            // The binding is kept, so the system reconnects it when the service
                            // runs again; a later call or screen event may also bind anew.
                            mBound = false;
                            mMiuiInterceptUtil = null;
                            fireTaskInMiuiContainer(IMiuiCallback.RESULT_DISCONNECT);
                        }
                    }

                    @Override
                    public void onServiceConnected(ComponentName name,
                            IBinder service) {
                        synchronized (sMiuiLock) {
                            mMiuiInterceptUtil = IMiuiInterceptUtil.Stub
                                    .asInterface(service);
                            fireTaskInMiuiContainer(IMiuiCallback.RESULT_SUCC);
                        }
                    }
                }, Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
                // On an exception mBound keeps its earlier value, false, so a later call or screen
                // event may try again.
                Log.e(TAG, "can't bind miuicontainer service.", t);
            }
        }

    }

    /**
     * Callbacks run while sMiuiLock is held, on the caller's thread or, for connection events, the
     * main thread. With RESULT_DISCONNECT they receive a null interface, because it is cleared
     * first.
     */
    protected void fireTaskInMiuiContainer(int resultStatus) {
        if (!mMiuiCallbackList.isEmpty()) {
            synchronized (sMiuiLock) {
                // Every queued callback gets the same status and interface. The queue is
                // emptied first, so each callback is called at most once.
                ArrayList<IMiuiCallback> cbs = new ArrayList<IMiuiCallback>(mMiuiCallbackList);
                mMiuiCallbackList.clear();
                for (IMiuiCallback cb : cbs) {
                    cb.onConnectMiuiContainer(resultStatus, mMiuiInterceptUtil);
                }
            }
        }
    }

    /**
     * result is RESULT_SUCC (0) with a connected interface, or RESULT_DISCONNECT (1) with null.
     */
    public interface IMiuiCallback {
        static final int RESULT_SUCC = 0;
        static final int RESULT_DISCONNECT = 1;

        void onConnectMiuiContainer(int result,
                IMiuiInterceptUtil miuiMiddleWare);

    }

}
