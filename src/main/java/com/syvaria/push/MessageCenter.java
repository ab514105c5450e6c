/*
 * Thread-safe singleton front end that forwards every call to MessageCenterCore. prepare must run
 * before getInstance, or getInstance throws. It prepares the core on each call but creates the
 * facade only once. The string constants are the broadcast action and extra keys: SyvariaPushCore
 * writes them and SyvariaPushReceiver reads them back.
 */
package com.syvaria.push;

import android.content.Context;

import com.syvaria.model.IMsgListener;

import java.util.List;

/**
 * 系统消息接受中心
 */
public class MessageCenter {
    /**
     * Action and extra keys shared by the sender in SyvariaPushCore.sendBroadcast and the reader
     * in SyvariaPushReceiver; changing one side alone breaks delivery.
     */
    public static final String SYVARIA_RECEIVER_ACTION = "com.syvaria.push.push_syvaria.ACTION_RECEIVER";
    public static final String SYVARIA_RECEIVER_DATA = "jj_data";
    public static final String SYVARIA_RECEIVER_TYPE = "jj_data_type";

    public static final String PUSH_VERSION_GETUI = "getui";
    public static final String PUSH_VERSION_SYVARIA = "syvaria";

    /**
     * Tells MessageCenterCore which channel a callback came from; SyvariaPushReceiver always
     * passes SYVARIA.
     */
    public static enum MsgAdapterVersion {
        UNKNOWN, GETUI, SYVARIA
    }

    /**
     * 单例，控制所有对外接口
     */
    private static final Object _instanceLocker = new Object();
    /**
     * volatile so the double-checked locking in prepare publishes a fully built instance to other
     * threads.
     */
    private static volatile MessageCenter _instance = null;

    /**
     * MessageCenterCore.prepare is called every time, while the facade itself is created at most
     * once.
     */
    public static void prepare(Context _applicationContext) {
        MessageCenterCore.prepare(_applicationContext);
        if (_instance == null) {
            synchronized (_instanceLocker) {
                if (_instance == null) {
                    _instance = new MessageCenter();
                }
            }
        }
    }

    /**
     * Throws until prepare has created the instance; it never creates one itself.
     */
    public static MessageCenter getInstance() {
        if (_instance == null) {
            throw new RuntimeException("you should first call MessageCenter.prepare!");
        }
        return _instance;
    }

    /**
     * 初始化
     */
    public synchronized void init(IMsgListener listener, String openId, List<String> subList) {
        MessageCenterCore.getInstance().init(listener, openId, subList);
    }

    /**
     * 初始化
     */
    public synchronized void init(IMsgListener listener, String openId, List<String> subList,
                                  boolean isForce) {
        MessageCenterCore.getInstance().init(listener, openId, subList, isForce);
    }

    /**
     * 退订
     */
    public synchronized void unSubscribe(List<String> subList) {
        MessageCenterCore.getInstance().unSubscribe(subList);
    }

    /**
     * 解绑
     */
    public void unBind(String openId) {
        MessageCenterCore.getInstance().unBind(openId);
    }

    /**
     * 关闭
     */
    public synchronized void close() {
        MessageCenterCore.getInstance().close();
    }



}
