/*
 * Receives the package-local broadcasts from SyvariaPushCore and turns each integer type into
 * MessageCenterCore callbacks, recording online state in preferences along the way. Type 4 (init
 * reply) reports connected and bound and marks the service online. Type 3 reports open, type 2
 * reports close and marks it offline, type 1003 reports an error, and type 1 forwards the payload.
 * A missing type reads as -1 and is ignored.
 */
package com.syvaria.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvaria.push.util.CombinedLog;
import com.syvaria.push.util.SharepreferenceHelper;

/**
 * 极简推送广播接收
 */
public class SyvariaPushReceiver extends BroadcastReceiver {
    private static final String TAG = "SyvariaPush_SyvariaPushReceiver";
    private static final CombinedLog jjlog = new CombinedLog(TAG);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            String msg = intent.getStringExtra(MessageCenter.SYVARIA_RECEIVER_DATA);
            // A broadcast without the type extra yields -1, which falls into the default branch
            // and does nothing.
            int type = intent.getIntExtra(MessageCenter.SYVARIA_RECEIVER_TYPE, -1);
            switch (type) {
                // Type 4 is sent only after a parsed init reply, so the client id is already
                // stored when these callbacks run.
                case 4:
                    jjlog.debug("极简 onReceive() 得到了clientId");
                    // 已连接
                    MessageCenterCore.getInstance().onConnected(MessageCenter.MsgAdapterVersion.SYVARIA);
                    MessageCenterCore.getInstance().onBind();
                    SharepreferenceHelper.setPushServiceOnlineState(true);
                    break;
                case 3:
                    jjlog.debug("极简 onReceive() OPENED");
                    MessageCenterCore.getInstance().onOpen();
                    break;
                case 2:
                    jjlog.debug("极简 onReceive() CLOSED");
                    MessageCenterCore.getInstance().onClose();
                    SharepreferenceHelper.setPushServiceOnlineState(false);
                    break;
                // 1003 covers connect failures, socket errors and unparseable messages alike; the
                // code itself is passed on to onError.
                case 1003:
                    jjlog.debug("极简 onReceive() ERROR_OPEN_SYVARIA_SERVICE_FAILED");
                    MessageCenterCore.getInstance().onError(type);
                    break;
                case 1:
                    jjlog.debug("极简 onReceive() Got Payload =" + msg);
                    MessageCenterCore.getInstance().pushMessage(MessageCenter.MsgAdapterVersion.SYVARIA, msg);
                    break;
                default:
                    break;
            }
        }
    }

}
