/*
 * Foreground service that receives bundles forwarded from the GeTui broadcast receiver and relays
 * them into MessageCenterCore and shared preferences. Each start command first promotes the
 * service to the foreground, then dispatches on the integer "action" extra: a pass-through
 * payload, a client id, or an online state. Calls into the core happen only when
 * MessageCenterCore.isPrepare() is true, so events that arrive earlier reach only the preferences.
 * Preference writes happen only when SharepreferenceHelper is already valid; otherwise the helper
 * is prepared and the value from that intent is not stored.
 */
package com.syvaria.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.syvaria.push.util.CombinedLog;
import com.syvaria.push.util.SharepreferenceHelper;

public class DaemonService extends Service {

    private static final String TAG = "PushServiceLib_DaemonService";

    private static CombinedLog jjlog = new CombinedLog(TAG);

    public static final String ACTION_PUSH_CENTER_DAEMON_SERVICE = "com.syvaria.android.ACTION_PUSH_CENTER_DAEMON_SERVICE";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jjlog.debug("DaemonService onCreate方法被执行");
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        jjlog.debug("DaemonService onStartCommand,采用startForeground，保证进程会被重新拉起来");
        Notification notify;
        // Up to API 17 the old constructor and setLatestEventInfo build the notification; later
        // versions use Notification.Builder.
        if(Build.VERSION.SDK_INT <= 17) { // 4.2.2
            notify = new Notification(android.R.drawable.ic_notification_clear_all, "Syvaria Push", System.currentTimeMillis());
            PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
            notify.setLatestEventInfo(this, "SyvariaPush Service", "", pIntent);
        } else {
            notify = new Notification.Builder(this)
                    .setContentTitle("Syvaria Push")
                    .setContentText("后台运行中")
                    .setShowWhen(true)
                    .build();
        }
        // Runs on every start command with the same id 1, so repeated starts replace one
        // notification instead of adding more.
        startForeground(1, notify);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt returns 0 when the key is absent, and that falls to the default branch.
                int action_id = bundle.getInt("action");
                switch (action_id) {
                    case 10001:
                        // 获取透传消息
                        byte[] payload = bundle.getByteArray("payload");
                        if (payload != null) {
                            // Decodes with the platform default charset.
                            String result = new String(payload);
                            jjlog.debug("收到个推透传消息, payload = " + result);
                            // When the core is not prepared the payload is dropped; nothing queues
                            // it.
                            if (MessageCenterCore.isPrepare()) {
                                MessageCenterCore.getInstance().pushMessage(MessageCenter.MsgAdapterVersion.GETUI, result);
                            }
                        }
                        break;
                    case 10002:
                        // 获取ClientID
                        String cid = bundle.getString("clientid");
                        jjlog.debug("收到个推clientId =" + cid);

                        if (MessageCenterCore.isPrepare()) {
                            // Tells the core the GeTui channel is connected whenever a client id
                            // arrives, even a null one.
                            MessageCenterCore.getInstance().onConnected(MessageCenter.MsgAdapterVersion.GETUI);
                        }

                        // On this first call the helper is only prepared, so this client id is not
                        // saved; a later 10002 intent stores it.
                        if (!SharepreferenceHelper.isValid()) {
                            SharepreferenceHelper.prepare(this);
                        } else {
                            SharepreferenceHelper.setClientId("getui_client_id", cid);
                        }
                        break;
                    case 10007:
                        boolean onlineState = bundle.getBoolean("onlineState");
                        jjlog.debug("个推在线状态onlineState =" + onlineState +
                                " isPrepare=" + MessageCenterCore.isPrepare());

                        if (MessageCenterCore.isPrepare()) {
                            MessageCenterCore.getInstance().onStateChanged(onlineState);
                        }

                        if (!SharepreferenceHelper.isValid()) {
                            SharepreferenceHelper.prepare(this);
                        } else {
                            SharepreferenceHelper.setPushServiceOnlineState(onlineState);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // If the process is killed, the system restarts the service and redelivers the intent, so
        // the last event is dispatched again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification.
        stopForeground(true);
    }

}
