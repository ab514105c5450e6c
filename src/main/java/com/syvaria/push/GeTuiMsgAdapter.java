/*
 * Push-channel adapter backed by the GeTui SDK. init initializes PushManager and posts a
 * main-thread retry task that re-initializes GeTui with growing delays until a client id appears
 * in preferences (DaemonService writes it there). digest hands string payloads to the listener on
 * the main thread and sends an HTTP confirm when the message asks for one. bind, unBind and
 * unSubscribe call HttpUtil with a client id; their outcome arrives through onError codes, where 1
 * means success.
 */
package com.syvaria.push;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.syvaria.model.IMsgListener;
import com.syvaria.model.ProtPushInitModel;
import com.syvaria.model.PushData;
import com.syvaria.push.util.CombinedLog;
import com.syvaria.push.util.HttpUtil;
import com.syvaria.push.util.JsonUtil;
import com.syvaria.push.util.SharepreferenceHelper;

import java.util.List;

class GeTuiMsgAdapter extends BaseMsgAdapter {

    private static final String TAG = "SyvariaPush_GeTuiMsgAdapter";

    private static final CombinedLog jjlog = new CombinedLog(TAG);

    /**
     * Same context as the base field, kept as this class's own copy.
     */
    private Context mContext;

    /**
     * Separate main-looper Handler that owns the retry task, so close can remove it.
     */
    private Handler mMainHandler;

    public GeTuiMsgAdapter(Context context) {
        super(context);
        mContext = context;
        mMainHandler = new Handler(mContext.getMainLooper());
        mVersion = MessageCenter.MsgAdapterVersion.GETUI;
    }

    @Override
    void init(IMsgListener listener, String openId, List<String> subList) {
        super.init(listener, openId, subList);
        jjlog.debug("个推Adapter---init");
        PushManager.getInstance().initialize(mContext);
        // The first check runs as soon as the main looper is free, not after a delay.
        mMainHandler.post(CIRCULARLY_INIT_GETUI_TASK);
    }

    private Runnable CIRCULARLY_INIT_GETUI_TASK = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(SharepreferenceHelper.getClientId("getui_client_id"))) {
                // Clears any pending copy before reposting, so at most one retry is queued.
                mMainHandler.removeCallbacks(this);
                PushManager.getInstance().initialize(mContext);
                // With mCount starting at 1 the waits are 2, 4, 6 minutes and so on, growing by
                // two minutes per attempt.
                mMainHandler.postDelayed(this, getInitGetuiDelayTime());
            } else {
                // Resets the shared counter, so a later retry cycle starts with a zero-minute
                // delay.
                mCount = 0;
                mMainHandler.removeCallbacks(this);
            }
        }
    };

    @Override
    public void close() {
        jjlog.debug("个推Adapter---close");
        // Cancels pending retries before stopping GeTui, so the task cannot start it again.
        mMainHandler.removeCallbacks(CIRCULARLY_INIT_GETUI_TASK);
        PushManager.getInstance().stopService(mContext);
    }

    @Override
    public boolean digest(Object data) {
        // Only String payloads are handled; anything else returns false with no listener call.
        if (data == null || (!(data instanceof String))) {
            return false;
        }

        final String str = (String) data;
        jjlog.debug("个推Adapter---digest, 数据 = " + str);

        final PushData result = new PushData();
        result.version = MessageCenter.MsgAdapterVersion.GETUI;
        result.data = str;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onResult(result);
            }
        });
        // 上报收到应答
        reportConfirm(str);
        // Returns without waiting for the confirm request, which runs asynchronously.
        return true;
    }

    private void reportConfirm(final String message) {
        ProtPushInitModel info = JsonUtil.convertToPushInitModel(message);
        // 无内容或不需要确认的消息，不上报确认
        if (info != null && info.content != null && info.confirm == 1) {
            // The confirm body carries the message type and mid; its HTTP result is ignored by the
            // empty callbacks.
            String confirmJson = JsonUtil.createConfirmJson(info.type, info.mid);
            jjlog.debug("reportConfirm---confirmJson = " + confirmJson);
            HttpUtil.getInstance().asyncReportConfirm(confirmJson, new HttpUtil.ICallback() {

                @Override
                public void onError(int errCode) {
                }

                @Override
                public void onResult(String data) {
                }
            });
        }
    }

    @Override
    public void bind(String openId, List<String> subList) {
        // The listener hears onConnected before the client id check, even when bind then returns
        // without binding.
        mListener.onConnected();
        String cId = PushManager.getInstance().getClientid(mContext);
        if (TextUtils.isEmpty(cId)) {
            if (SharepreferenceHelper.isValid()) {
                // Falls back to the id DaemonService stored when the SDK has none yet.
                cId = SharepreferenceHelper.getClientId("getui_client_id");
            }
            if (TextUtils.isEmpty(cId)) {
                jjlog.debug("个推bind方法，clientId为空，无法绑定,直接返回");
                return;
            }
        }
        final String clientId = cId;
        jjlog.debug("连接成功，现在真正去绑定，会调用bind()方法～");

        HttpUtil.getInstance().asyncBindPushService(mContext, openId, clientId, subList, new HttpUtil.ICallback() {

            @Override
            public void onError(int errCode) {
                switch (errCode) {
                // Code 1 is success: the listener is told, and the id used is saved so unSubscribe
                // can read it. 1004 and 1005 go to the listener; other codes are dropped.
                case 1:
                    mListener.onBind();
                    SharepreferenceHelper.setClientId("getui_client_id", clientId);
                    break;
                case 1004:
                case 1005:
                    mListener.onError(errCode);
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onResult(String data) {

            }
        });
    }

    @Override
    void unSubscribe(List<String> subList) {

        // Uses the stored client id rather than asking the SDK.
        HttpUtil.getInstance().asyncUnsubscribe(SharepreferenceHelper.getClientId("getui_client_id"), subList, new HttpUtil.ICallback() {

            @Override
            public void onError(int errCode) {
                jjlog.debug("个推 退订失败");
            }

            @Override
            public void onResult(String data) {
                jjlog.debug("个推 退订成功");
            }
        });
    }

    @Override
    void unBind(String openId, final UnbindCallback callback) {
        jjlog.debug("个推 取消绑定");

        HttpUtil.getInstance().asyncUnbindPushService(mContext, openId,
                PushManager.getInstance().getClientid(mContext), new HttpUtil.ICallback() {

                    @Override
                    public void onError(int errCode) {
                        switch (errCode) {
                        // 1 reports success and 1010 or 1011 report failure; any other code leaves
                        // the callback uncalled.
                        case 1:
                            callback.onUnbindSuccess();
                            break;
                        case 1010:
                        case 1011:
                            callback.onUnbindFail(errCode);
                            break;
                        default:
                            break;
                        }
                    }

                    @Override
                    public void onResult(String data) {

                    }
                });
    }

    /**
     * Static, so the retry backoff is shared by every instance.
     */
    private static int mCount = 1;

    /**
     * One minute in milliseconds.
     */
    private static final long DELAY_INTERVAL_TIME = 60 * 1000;

    private long getInitGetuiDelayTime() {
        long delayMinutes = 0;
        // A zero count gives no delay; otherwise the delay is twice the count in minutes, e.g.
        // count 3 gives 6 minutes.
        if (0 != mCount) {
            delayMinutes = (mCount << 1);
        }
        jjlog.debug("初始化个推，" + delayMinutes + "分钟后重试～");
        mCount++;
        return DELAY_INTERVAL_TIME * delayMinutes;
    }
}
