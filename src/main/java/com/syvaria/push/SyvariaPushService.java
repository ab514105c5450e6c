/*
 * Android Service that owns one SyvariaPushCore. It handles each start intent on its private
 * "jj_service" thread, so bind, unsubscribe and connect requests run one after another off the
 * main thread. The request type selects the action: bind sends the content as a subscription,
 * unbind sends it as an unsubscribe, and any other type initializes with the openId and connects.
 * onDestroy queues the shutdown behind pending requests.
 */
package com.syvaria.push;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.syvaria.push.util.CombinedLog;

public class SyvariaPushService extends Service {
    private static final String TAG = "SyvariaPush_SyvariaPushService";
    private static final CombinedLog jjlog = new CombinedLog(TAG);

    /**
     * Created in onCreate with the application context, so it lives as long as the service.
     */
    private SyvariaPushCore mSyvariaPush;
    private Handler mBizHandler;
    public static final String SYVARIA_PUSH_SERVICE_ACTION = "com.syvaria.push.ACTION_SERVICE";

    public static final String SYVARIA_REPORT_TYPE = "report_type";
    public static final String SYVARIA_REPORT_CONTENT = "content";
    public static final String SYVARIA_REPORT_ID = "openId";
    private String content;
    private String openId;
    private int type;

    public SyvariaPushService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        jjlog.debug("极简 Service onCreate");
        mSyvariaPush = new SyvariaPushCore(getApplicationContext());
        HandlerThread threadMain = new HandlerThread("jj_service");
        threadMain.start();
        mBizHandler = new Handler(threadMain.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent is ignored, and the service asks not to be recreated for it.
        if (null == intent) {
            return START_NOT_STICKY;
        }
        // A missing type gives -1, which lands in the default branch and starts a connection.
        final int reqType = intent.getIntExtra(SYVARIA_REPORT_TYPE, -1);
        final String reqContent = intent.getStringExtra(SYVARIA_REPORT_CONTENT);
        final String reqOpenId = intent.getStringExtra(SYVARIA_REPORT_ID);
        type = reqType;
        content = reqContent;
        openId = reqOpenId;

        jjlog.debug("极简 Service onStartCommand, type = " + reqType);
        mBizHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (reqType) {
                    case SyvariaMsgAdapter.P_BIND_SERVICE:
                        // An empty or null content is ignored for both bind and unbind.
                        if (!TextUtils.isEmpty(reqContent)) {
                            jjlog.debug("极简 绑定");
                            mSyvariaPush.bind(reqContent);
                            type = -1;
                        }
                        break;
                    case SyvariaMsgAdapter.P_UNBIND_SERVICE:
                        if (!TextUtils.isEmpty(reqContent)) {
                            jjlog.debug("极简 退订");
                            mSyvariaPush.unSubscribe(reqContent);
                            type = -1;
                        }
                        break;
                    default:
                        jjlog.debug("极简 开启服务");
                        // init keeps only the first openId. startService blocks this thread until
                        // the socket upgrade finishes, so later requests wait behind it.
                        mSyvariaPush.init(reqOpenId);
                        mSyvariaPush.startService();
                        type = -1;
                        break;
                }
            }
        });
        // Asks Android to redeliver the last intent if the process is killed, so the pending
        // request is handled again on restart.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted rather than run directly so the shutdown runs after queued requests. Quitting
        // this looper last ends the service thread once the core is stopped.
        mBizHandler.post(new Runnable() {
            @Override
            public void run() {
                jjlog.debug("极简 Service 关闭服务");
                mSyvariaPush.stopService();
                mSyvariaPush.quit();
                mBizHandler.getLooper().quit();
            }
        });
    }
}
