/*
 * Abstract base for push-channel adapters, holding the context, listener, open id, subscription
 * list and channel version, plus a Handler on the main looper. Callers run init first to store the
 * listener and ids, since subclasses read mListener, mOpenId and mSubList in their digest and bind
 * work. Subclasses set mVersion and implement close, digest, bind, unBind and unSubscribe.
 */
package com.syvaria.push;

import android.content.Context;
import android.os.Handler;

import com.syvaria.model.IMsgListener;

import java.util.List;

public abstract class BaseMsgAdapter {
    protected Context mContext;
    private Handler mMainHandler;
    protected IMsgListener mListener;
    protected String mOpenId;
    protected List<String> mSubList;
    /**
     * Stays UNKNOWN until a subclass constructor assigns its own channel.
     */
    protected MessageCenter.MsgAdapterVersion mVersion = MessageCenter.MsgAdapterVersion.UNKNOWN;

    public BaseMsgAdapter(Context context) {
        mContext = context;
        mMainHandler = new Handler(context.getMainLooper());
    }

    MessageCenter.MsgAdapterVersion getVersion() {
        return mVersion;
    }

    /**
     * Queues the task on the main looper, so listener callbacks made through it run on the UI
     * thread whatever thread calls this.
     */
    void runOnMainThread(Runnable task) {
        mMainHandler.post(task);
    }

    void init(IMsgListener listener, String openId, List<String> subList) {
        mListener = listener;
        mOpenId = openId;
        mSubList = subList;
    }

    abstract void close();

    abstract boolean digest(Object data);

    abstract void bind(String openId, List<String> subList);

    abstract void unBind(String openId, UnbindCallback callback);

    abstract void unSubscribe(List<String> subList);

    public interface UnbindCallback {
        public void onUnbindSuccess();

        public void onUnbindFail(int errCode);

    }

}
