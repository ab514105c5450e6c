/*
 * Adapter for the Syvaria channel. init stores the ids and asks HttpUtil for a client id; the push
 * service is started with the open id only when a non-empty id comes back. bind and unSubscribe
 * send service intents carrying the topic list as a JSON array. close and unBind stop the service.
 * digest wraps string payloads in PushData and hands them to the listener on the main thread.
 */
package com.syvaria.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvaria.library.tools.PlatformProxy;
import com.syvaria.model.IMsgListener;
import com.syvaria.model.PushData;
import com.syvaria.push.util.CombinedLog;
import com.syvaria.push.util.HttpUtil;
import com.syvaria.push.util.JsonUtil;

import java.util.List;

/**
 * Syvaria channel. It drives the push service through intents with action
 * "com.syvaria.push.ACTION_SERVICE", and "report_type" selects the operation.
 */
public class SyvariaMsgAdapter extends BaseMsgAdapter {

    private static final String TAG = "SyvariaPush_SyvariaMsgAdapter";

    private static final CombinedLog jjlog = new CombinedLog(TAG);

    /**
     * Same context as the base field, kept as this class's own copy.
     */
    private Context mContext;

    /**
     * Values for the "report_type" extra.
     */
    public static final int P_START_SERVICE = 8001;
    public static final int P_STOP_SERVICE = 8002;
    public static final int P_BIND_SERVICE = 8003;
    public static final int P_UNBIND_SERVICE = 8004;

    public SyvariaMsgAdapter(Context context) {
        super(context);
        mContext = context;
        mVersion = MessageCenter.MsgAdapterVersion.SYVARIA;
    }

    @Override
    void init(IMsgListener listener, String openId, List<String> subList) {
        super.init(listener, openId, subList);
        jjlog.debug("极简Adapter---init");
        asyncGetSyvariaClientId();
    }

    @Override
    void close() {
        jjlog.debug("极简Adapter---close");
        stopService();
    }

    @Override
    boolean digest(Object data) {
        if (data == null || (!(data instanceof String))) {
            return false;
        }

        final String str = (String) data;
        jjlog.debug("极简Adapter---digest, 数据 = " + str);

        final PushData result = new PushData();
        result.version = MessageCenter.MsgAdapterVersion.SYVARIA;
        result.data = str;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onResult(result);
            }
        });

        return true;
    }

    @Override
    public void bind(String openId, List<String> subList) {
        // onConnected is reported before the bind intent is sent; this method reports no bind
        // result.
        mListener.onConnected();
        String content = JsonUtil.convertToJsonArray(subList);
        handleOpt(P_BIND_SERVICE, content);
    }

    private void handleOpt(int type, String content) {
        Intent intent = new Intent("com.syvaria.push.ACTION_SERVICE");
        intent.putExtra("report_type", type);
        switch (type) {
            case P_START_SERVICE:
                // Start carries the open id saved by init and ignores content, which callers pass
                // as null.
                intent.putExtra("openId", mOpenId);
                break;
            case P_BIND_SERVICE:
                intent.putExtra("content", content);
                break;
            case P_UNBIND_SERVICE:
                intent.putExtra("content", content);
                break;
            // Any other code sends only report_type.
            default:
                break;
        }
        // PlatformProxy starts the service with this intent.
        PlatformProxy.startService(mContext, intent);
    }

    private void stopService() {
        Intent intent = new Intent("com.syvaria.push.ACTION_SERVICE");
        // The action handleOpt starts, in this package: a service intent must be explicit.
        intent.setPackage(mContext.getPackageName());
        mContext.stopService(intent);
    }

    @Override
    void unSubscribe(List<String> subList) {
        String content = JsonUtil.convertToJsonArray(subList);
        handleOpt(P_UNBIND_SERVICE, content);
    }

    private void asyncGetSyvariaClientId() {
        HttpUtil.getInstance().asyncGetSyvariaClientId(mContext, new HttpUtil.ICallback() {

            @Override
            public void onError(int errCode) {
                jjlog.debug("极简Adapter---由于各种原因，获取JeejenClientId失败，errCode = " + errCode);
            }

            @Override
            public void onResult(String data) {
                // An empty result leaves the service unstarted; nothing here retries.
                if (!TextUtils.isEmpty(data)) {
                    jjlog.debug("极简Adapter---已经得到jeejenClientId，正式启动服务");
                    handleOpt(P_START_SERVICE, null);
                } else {
                    jjlog.debug("极简Adapter---asyncGetSyvariaClientId,获取到的数据为空，因此不启动推送服务");
                }
            }
        });
    }

    @Override
    void unBind(String openId, final UnbindCallback callback) {
        // No network call is made: the service is stopped and success is reported at once.
        stopService();
        callback.onUnbindSuccess();
    }

}
