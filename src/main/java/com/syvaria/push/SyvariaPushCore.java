/*
 * Keeps one WebSocket to the push server and reports each connection event and each incoming
 * payload as a package-local broadcast carrying an integer type. init stores the openId and
 * registers a receiver for connectivity, user-present and boot events; that receiver posts a
 * reconnect attempt to the private "jj_push" HandlerThread. startService opens the socket and
 * attaches a listener. An "init" reply from the server sets the heartbeat period and starts a
 * heartbeat loop on the same thread. Each heartbeat arms a timeout check that a matching reply
 * cancels; otherwise tryStartService(true) rebuilds the connection. mLocker serializes the reply
 * bookkeeping and the reconnects.
 */
package com.syvaria.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.syvaria.model.ProtHeartbeatModel;
import com.syvaria.model.ProtPushBaseModel;
import com.syvaria.model.ProtPushInitModel;
import com.syvaria.push.util.CombinedLog;
import com.syvaria.push.util.CookieUtil;
import com.syvaria.push.util.JsonUtil;
import com.syvaria.push.util.OptUtil;
import com.syvaria.push.util.SharepreferenceHelper;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.cookie.Cookie;
import com.ning.http.client.websocket.WebSocket;
import com.ning.http.client.websocket.WebSocketTextListener;
import com.ning.http.client.websocket.WebSocketUpgradeHandler;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public class SyvariaPushCore {
    private static final String TAG = "SyvariaPush_SyvariaPushCore";
    /**
     * The first heartbeat goes out 3 s after an init reply. The timeout check runs 32 s after each
     * heartbeat, and a reply older than 30 s counts as lost at that point.
     */
    public static final long TIME_DELAYED = 3 * 1000; // 延时开始
    public static final long HEARTBEAT_TIMEOUT = 30 *  1000; // 心跳超时时间
    public static final long MONITOR_INTERVAL = 32 * 1000; // 监听间隔

    private static final CombinedLog jjlog = new CombinedLog(TAG);

    private static final String SYVARIA_PUSH_URL = "wss://push.pushservice.example/push";
    private static final String TYPE_INIT = "init";
    private static final String TYPE_SUBSCRIBE = "subscribe";
    private static final String TYPE_HEART_BEAT = "hb";

    /**
     * 心跳间隔时间（秒），由服务器下发
     */
    private static long HEART_BEAT_SECONDS = -1;

    private AsyncHttpClient mHttpClient;
    private WebSocket mSocket;
    private Handler mBizHandler;
    private Context mContext;
    /**
     * Set once by the first init call; tryStartService does nothing until it is true.
     */
    private boolean mIsInited;
    private String mOpenId;

    /**
     * Guards mLastHeartbeatTime and mLastSeqNo between the socket listener thread and the handler
     * thread, and makes reconnect attempts run one at a time.
     */
    private Object mLocker = new Object();
    /**
     * 最后收到心跳返回的时间
     */
    private long mLastHeartbeatTime;
    /**
     * 最后主动发送的心跳序列号
     */
    private String mLastSeqNo;

    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
    /**
     * Only the three listed actions trigger work. The reconnect is posted to the handler thread so
     * it runs in order with the heartbeat tasks, and force=false skips it while the socket is
     * open.
     */
    private BroadcastReceiver monitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                jjlog.debug("收到广播，重新绑定极简推送服务............" + "action = " + action);
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                        || ACTION_CONNECTIVITY_CHANGE.equals(action)
                        || ACTION_USER_PRESENT.equals(action)) {

                    mBizHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mLocker) {
                                tryStartService(false);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * The HandlerThread started here runs every posted task (reconnects, heartbeats, timeouts)
     * until quit stops its looper.
     */
    public SyvariaPushCore(Context context) {
        this.mContext = context;
        mHttpClient = new AsyncHttpClient();
        HandlerThread threadMain = new HandlerThread("jj_push");
        threadMain.start();
        mBizHandler = new Handler(threadMain.getLooper());
    }

    /**
     * Only the first call has an effect; a later openId is ignored and the receiver is not
     * registered twice.
     */
    public synchronized void init(String openId) {
        if (!mIsInited) {
            mIsInited = true;
            this.mOpenId = openId;
            regReceiver();
        }
    }

    /**
     * Blocks on get() until the WebSocket upgrade finishes. It returns false, without a broadcast,
     * when there is no cookie. An interrupted, failed or IO-broken connect broadcasts type 1003
     * and also ends with false, because mSocket stays null. The URL comes from preferences, with
     * the built-in default as fallback.
     */
    public synchronized boolean startService() {
        if (null == mHttpClient) {
            mHttpClient = new AsyncHttpClient();
        }
        try {
            AsyncHttpClient.BoundRequestBuilder builder = mHttpClient.prepareGet(
                    SharepreferenceHelper.getPushServerSetting(SharepreferenceHelper.PREF_PUSH_URL, SYVARIA_PUSH_URL));
            jjlog.debug("开始启动服务 openId = " + mOpenId);

            builder.addHeader("Open-ID", mOpenId);
            Cookie cookie = CookieUtil.getSyvariaCookie();
            if (null == cookie) {
                jjlog.debug("无法启动服务 cookie为null");
                return false;
            }
            jjlog.debug("启动服务 cookie有效");
            builder.addCookie(cookie);
            // Cleared first so that a failed connect leaves null behind and the null check below
            // reports failure instead of reusing an old socket.
            mSocket = null;
            mSocket = builder.execute(new WebSocketUpgradeHandler.Builder().build()).get();
        } catch (InterruptedException e) {
            sendBroadcast(null, 1003);
            jjlog.error(e.getMessage(), e);
            e.printStackTrace();
        } catch (ExecutionException e) {
            sendBroadcast(null, 1003);
            jjlog.error(e.getMessage(), e);
            e.printStackTrace();
        } catch (IOException e) {
            sendBroadcast(null, 1003);
            jjlog.error(e.getMessage(), e);
            e.printStackTrace();
        }
        if (null == mSocket) {
            jjlog.debug("mSocket为空，启动服务失败");
            return false;
        }
        jjlog.debug("启动服务...成功");
        mSocket.addWebSocketListener(new WebSocketTextListener() {
            @Override
            public void onMessage(String jsonString) {
                jjlog.debug("收到来自及极简推送的数据: " + jsonString);
                if (TextUtils.isEmpty(jsonString)) {
                    return;
                }
                // The base model supplies type, confirm and mid. A message that cannot be parsed
                // is forwarded raw with type 1003.
                ProtPushBaseModel info = JsonUtil.convertToPushBaseModel(jsonString);
                if (info == null) {
                    // parse error
                    jjlog.debug("收到信息，解析后 = " + info);
                    sendBroadcast(jsonString, 1003);
                    return;
                }

                // An init reply broadcasts type 4 and then stores the heartbeat period and the
                // client_id, which later heartbeats and unsubscribes read from preferences. It
                // then schedules the first heartbeat.
                if (TYPE_INIT.equals(info.type)) {
                    ProtPushInitModel initMsg = JsonUtil.convertToPushInitModel(jsonString);
                    if (initMsg == null) {
                        // parse error
                        sendBroadcast(jsonString, 1003);
                        return;
                    }
                    // 应答结果会收到 建立连接
                    sendBroadcast(jsonString, 4);
                    // 设置心跳的间隔时间
                    HEART_BEAT_SECONDS = Long.parseLong(initMsg.content.heart_beat);
                    jjlog.debug("得到心跳时间 = " + HEART_BEAT_SECONDS + "秒!");
                    // 保存ClientId
                    SharepreferenceHelper.setClientId("syvaria_client_id", initMsg.content.client_id);
                    // 开启心跳机制
                    reportHeartBeatCircularly();
                } else if (TYPE_HEART_BEAT.equals(info.type)) {
                    // 应答结果会收到 post心跳的应答
                    ProtHeartbeatModel model = JsonUtil.convertToHeartBeatModel(jsonString);
                    if (model == null) {
                        // parse error
                        return;
                    }
                    // A reply counts only if its seq_no equals the last one sent. A stale reply
                    // from an earlier heartbeat is logged, and the timeout check stays armed.
                    synchronized (mLocker) {
                        if (model.seq_no != null
                                && model.seq_no.equals(mLastSeqNo)) {
                            jjlog.debug("收到有效的心跳回复 info.type = " + info.type);
                            mLastHeartbeatTime = Calendar.getInstance().getTimeInMillis();
                            // Cancels the pending timeout check, so no reconnect happens for this
                            // heartbeat.
                            stopMonitor();
                        } else {
                            jjlog.debug("收到无效的心跳回复 旧seq_no = " + mLastSeqNo
                                    + ", 新seq_no = " + model.seq_no);
                        }
                    }
                } else {
                    // 其他消息作为推送数据转发
                    sendBroadcast(jsonString, 1);
                }
                // 确认消息收到
                if (info.confirm == 1) { // 此次需要确认，将确认消息上报
                    // Any message type, including init and hb, is acknowledged when confirm is 1,
                    // by echoing its type and mid.
                    jjlog.debug("收到需要确认的消息，上报confirm");
                    mSocket.sendTextMessage(JsonUtil.createConfirmJson(info.type, info.mid));
                }
            }

            @Override
            public void onFragment(String string, boolean bool) {
                jjlog.debug("极简服务器 On Fragment:::::");
            }

            // Socket events map to broadcast types: open sends 3, close sends 2 and error sends
            // 1003. SyvariaPushReceiver turns these into MessageCenterCore callbacks.
            @Override
            public void onOpen(WebSocket socket) {
                jjlog.debug("极简服务器 on Open::::: ");
                sendBroadcast(null, 3);
            }

            @Override
            public void onClose(WebSocket socket) {
                jjlog.debug("极简服务器 On Close:::::");
                sendBroadcast(null, 2);
            }

            @Override
            public void onError(Throwable t) {
                jjlog.debug("极简服务器 On Error:::::");
                sendBroadcast(null, 1003);
            }
        });
        return true;
    }

    /**
     * 取消订阅
     */
    public void unSubscribe(String subListJson) {
        // Dropped silently when the socket is not open. It sends the client id saved from the last
        // init reply.
        if (null != mSocket && mSocket.isOpen()) {
            jjlog.debug("取消订阅--subListJson = " + subListJson);
           mSocket.sendTextMessage(JsonUtil.createUnsubscribeJson(SharepreferenceHelper.getClientId
                   ("syvaria_client_id"), subListJson));
        }
    }

    /**
     * 绑定
     */
    public void bind(String content) {
        // Like unSubscribe, this sends nothing unless the socket is open.
        if (null != mSocket && mSocket.isOpen()) {
            jjlog.debug("绑定服务--content = " + content);
            mSocket.sendTextMessage(JsonUtil.createSubJson(TYPE_SUBSCRIBE,
                    "jj_push_sub", content));
        }
    }


    /**
     * Acts only when a client and an open socket both exist; otherwise nothing is closed and the
     * receiver stays registered. Both references are nulled so that startService builds a fresh
     * client.
     */
    public void stopService() {
        if (null != mHttpClient && null != mSocket && mSocket.isOpen()) {
            jjlog.debug("stopService 关闭服务");
            unRegReceiver();
            mHttpClient.close();
            mSocket.close();
            mHttpClient = null;
            mSocket = null;
            sendBroadcast(null, 2);
        }
    }

    /**
     * Releases the receiver and the worker thread once the service is destroyed.
     */
    public void quit() {
        // Stopping the looper drops any pending heartbeat or timeout tasks along with the thread.
        unRegReceiver();
        mBizHandler.getLooper().quit();
    }

    /**
     * 发出广播
     *
     * @param msg  消息内容
     * @param type 消息类型
     */
    private void sendBroadcast(String msg, int type) {
        // setPackage limits delivery to receivers in this app's own package.
        Intent i = new Intent(MessageCenter.SYVARIA_RECEIVER_ACTION);
        i.setPackage(mContext.getPackageName());
        i.putExtra(MessageCenter.SYVARIA_RECEIVER_DATA, msg);
        i.putExtra(MessageCenter.SYVARIA_RECEIVER_TYPE, type);
        mContext.sendBroadcast(i);
    }

    public boolean isInited() {
        return mIsInited;
    }

    public boolean isConnected() {
        return null != mSocket && mSocket.isOpen();
    }

    /**
     * force=true comes from the timeout task and reconnects even if the socket still reports open.
     * The receiver is re-registered because stopService unregisters it. Both callers hold mLocker.
     */
    private void tryStartService(boolean force) {
        if (isInited() && (!isConnected() || force)) {
            stopService();
            unRegReceiver();
            regReceiver();
            startService();
        } else {
            jjlog.debug("tryStartService不需要重启服务");
        }
    }

    /**
     * client会按照push server返回的heart_beat的秒数，循环发送心跳
     */
    private Runnable HEART_BEAT_TASK = new Runnable() {
        // The loop ends once the socket is disconnected and resumes only after a new init reply.
        // removeCallbacks(this) drops a duplicate run queued by a repeated init reply. With a
        // period of 60 s, heartbeats go out at 3 s, 63 s, 123 s and so on.
        @Override
        public void run() {
            if (isConnected()) {
                mBizHandler.removeCallbacks(this);
                String clientId = SharepreferenceHelper.getClientId("syvaria_client_id");
                String seq_no = OptUtil.getRandomSeqNo();
                mLastSeqNo = seq_no;
                jjlog.debug("主动发送心跳，当前时间 = " + OptUtil.getNowFormatDate()
                        + ",  clientId = " + clientId
                        + ", mLastSeqNo = " + mLastSeqNo);
                if (null != mSocket) {
                    mSocket.sendTextMessage(JsonUtil.createHeartBeatJson(TYPE_HEART_BEAT, clientId, seq_no));
                }
                // Every heartbeat arms a fresh timeout check 32 s later, which only a matching
                // reply cancels.
                startMonitor();
                mBizHandler.postDelayed(this, HEART_BEAT_SECONDS * 1000);
            }
        }
    };

    /**
     * 心跳超时
     */
    private Runnable HEARTBEAT_TIMEOUT_TASK = new Runnable() {
        @Override
        public void run() {
            // Example: heartbeat sent at t=0, check at t=32000. If the last valid reply was at
            // t=-5000, then 32000-(-5000)=37000 >= 30000, so a forced reconnect follows.
            mBizHandler.removeCallbacks(this);
            synchronized (mLocker) {
                long curTime = Calendar.getInstance().getTimeInMillis();
                if (mLastHeartbeatTime <= 0 || curTime - mLastHeartbeatTime >= HEARTBEAT_TIMEOUT) {
                    jjlog.debug("超时，尝试重新绑定推送");
                    // Resetting to -1 makes later checks treat the link as timed out until a new
                    // matching reply arrives.
                    mLastHeartbeatTime = -1;
                    tryStartService(true);
                }
            }
        }
    };

    private void reportHeartBeatCircularly() {
        jjlog.debug("开启心跳机制,心跳时间 = " + HEART_BEAT_SECONDS + "秒!");
        mBizHandler.postDelayed(HEART_BEAT_TASK, TIME_DELAYED);
    }

    private void startMonitor() {
        mBizHandler.postDelayed(HEARTBEAT_TIMEOUT_TASK, MONITOR_INTERVAL);
    }

    private void stopMonitor() {
        mBizHandler.removeCallbacks(HEARTBEAT_TIMEOUT_TASK);
    }

    /**
     * Pairs with unRegReceiver; init and tryStartService register it, and stopService and quit
     * remove it.
     */
    private void regReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONNECTIVITY_CHANGE);
        intentFilter.addAction(ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        mContext.registerReceiver(monitorReceiver, intentFilter);
    }

    /**
     * The exception is swallowed because Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered, which happens when stopService already
     * removed it.
     */
    private void unRegReceiver() {
        try {
            mContext.unregisterReceiver(monitorReceiver);
        } catch (Exception ignore) {
        }
    }
}
