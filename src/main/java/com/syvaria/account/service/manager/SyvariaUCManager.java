/*
 * Wraps calls to a remote account service reached through SyvariaUCEngine, and keeps the logged-in
 * user in three places: a memory cache, a database table and an open id saved in preferences. Each
 * public request method builds its result object and a fresh engine, then binds that engine on the
 * shared executor. When the connect succeeds, it hands off to a private overload of the same name,
 * which issues the remote call and parses the JSON reply. Once a request ends with an engine in
 * hand, the result goes to the callback before that engine is unbound. init should run before any
 * request, since engines are built from the fields it sets. onLogin writes all three user stores
 * together, and getLoggedUser reads them cache-first.
 */
package com.syvaria.account.service.manager;

import android.os.RemoteException;
import android.text.TextUtils;

import com.syvaria.account.service.IUCAsyncResult;
import com.syvaria.account.service.IUCService;
import com.syvaria.account.service.dao.SyvariaUCUserDao;
import com.syvaria.account.service.engine.SyvariaUCEngine;
import com.syvaria.account.service.helper.SyvariaUCHelper;
import com.syvaria.account.service.interfaces.ResultCallback;
import com.syvaria.account.service.utils.JsonUtil;
import com.syvaria.account.service.utils.PreferenceUtil;
import com.syvaria.account.service.vo.SyvariaUCLoginStatus;
import com.syvaria.account.service.vo.SyvariaUCMemberSerivceInfo;
import com.syvaria.account.service.vo.SyvariaUCOAuthCodeInfo;
import com.syvaria.account.service.vo.SyvariaUCRequestResult;
import com.syvaria.account.service.vo.SyvariaUCRequestStatus;
import com.syvaria.account.service.vo.SyvariaUCUser;
import com.syvaria.library.log.JLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyvariaUCManager {
    /**
     * The logger is tagged with the simple name of the runtime class, so every debug line below
     * carries that tag.
     */
    private final JLogger mLogger = JLogger.getLogger(getClass().getSimpleName());

    /**
     * Created lazily by getInstance. The constructor is private, so this is the only instance that
     * ever exists.
     */
    private static SyvariaUCManager msInstance;

    /**
     * These three fields are written only by init and read each time a request constructs a new
     * SyvariaUCEngine. Until init runs, they hold 0 and null.
     */
    private int mAIDLVersion;
    private String mAppID;
    private String mRedirectUrl;

    /**
     * In-memory copy of the logged user. Null means it has not been loaded yet or was cleared, so
     * getLoggedUser then falls back to the preference and the database.
     */
    private SyvariaUCUser mLoggedUser = null;
    /**
     * A zero-length array used purely as the monitor object that guards reads and writes of
     * mLoggedUser.
     */
    private final byte[] mLoggedUserLock = new byte[0];

    /**
     * Codes placed in each result's request status. They describe how the local bind, connect and
     * remote call went, which is separate from the response status that the service itself puts in
     * its JSON reply.
     */
    public static class UCRequestStatus {
        /**
         * 未知
         */
        public static final int UNKNOWN = 0;
        /**
         * 成功
         */
        public static final int SUCCEED = 1;
        /**
         * 绑定失败
         */
        public static final int BIND_FAILED = 2;
        /**
         * 连接失败
         */
        public static final int CONNECT_FAILED = 3;
        /**
         * service对象为空
         */
        public static final int SERVICE_OBJECT_IS_NULL = 4;
        /**
         * 参数错误
         */
        public static final int PARAM_ERROR = 5;
        /**
         * 远程调用错误
         */
        public static final int REMOTE_ERROR = 6;
        /**
         * 返回结果为空
         */
        public static final int RESULT_IS_NULL = 7;
        /**
         * 解析错误
         */
        public static final int PARSE_ERROR = 8;
        /**
         * 签名错误
         */
        public static final int SIGN_ERROR = 9;
        /**
         * 初始时版本不支持
         */
        public static final int VERSION_NOT_SUPPORT = 10;
        /**
         * 初始失败
         */
        public static final int INIT_FAILED = 11;
        /**
         * 未知网络异常
         */
        public static final int INIT_NETWORK_ERROR = 12;
        /**
         * 解析错误
         */
        public static final int INIT_PARSE_ERROR = 13;
        /**
         * 连接服务器失败
         */
        public static final int INIT_CONN_SERVER_FAILED = 14;
        /**
         * 错误请求
         */
        public static final int INIT_BAD_REQUEST = 15;
    }

    /**
     * Result type for getUserInfo. The user is filled in only when the service answers with status
     * 1 and the reply parses; otherwise it stays null.
     */
    public static class UserResult extends SyvariaUCRequestStatus {
        private SyvariaUCUser user;

        public SyvariaUCUser getUser() {
            return user;
        }

        public void setUser(SyvariaUCUser user) {
            this.user = user;
        }
    }
    
    /**
     * Pairs a request status with a raw string result.
     */
    public static class UCResult extends SyvariaUCRequestStatus {
        private String result;

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
        
    }

    /**
     * Private, so instances can only come from getInstance.
     */
    private SyvariaUCManager() {
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each create an
     * instance.
     */
    public static synchronized SyvariaUCManager getInstance() {
        if (msInstance == null) {
            msInstance = new SyvariaUCManager();
        }
        return msInstance;
    }

    /**
     * 保存应用ID、回调地址和uc-aidl的版本号
     * 
     * @param appID
     * @param redirectUrl
     * @param aidlVersion
     *            uc-aidl的版本号
     */
    public void init(String appID, String redirectUrl, int aidlVersion) {
        // The values are stored without checks. Each request copies them into its own engine when
        // it starts, so calling init again affects only requests begun afterwards.
        mAppID = appID;
        mRedirectUrl = redirectUrl;
        mAIDLVersion = aidlVersion;
    }

    /**
     * 获取已登录的可悠账号信息。优先返回缓存中的用户信息，
     * 缓存中没有时按保存的OPEN_ID从数据库中读取。
     * 
     * @return SyvariaUCUser 用户信息，返回null标识未登录
     * 
     * @see SyvariaUCManager#setLoggedUser
     * @see SyvariaUCManager#onLogin
     * 
     */
    public SyvariaUCUser getLoggedUser() {
        // The lock covers only the cache check. The preference and database lookups below run
        // outside it, so two threads that find the cache empty may both query and both fill the
        // cache.
        synchronized (mLoggedUserLock) {
            if (mLoggedUser != null) {
                // 缓存有用户信息，直接返回
                return mLoggedUser;
            }
        }
        // 缓存中没有用户信息，尝试从数据库获取
        SyvariaUCUser user;
        // This open id is written by onLogin. An empty or null value means no user is recorded,
        // and null is returned without touching the database.
        String openId = PreferenceUtil.getSyvariaOpenId();
        if (TextUtils.isEmpty(openId)) {
            user = null;
        } else {
            // Looks the user up by open_id using a bound parameter. If several rows match, only
            // the first is used.
            List<SyvariaUCUser> users = SyvariaUCUserDao.getInstance().query(SyvariaUCUserDao.COLUMNS,
                    "open_id=?", new String[] {
                        PreferenceUtil.getSyvariaOpenId()
                    },
                    null);
            // When no row matches, null is returned and the cache stays empty, so the next call
            // queries again.
            if (users == null || users.size() <= 0) {
                user = null;
            } else {
                user = users.get(0);
                if (user == null) {
                    user = null;
                } else {
                    // Filling the cache here lets later calls return at the first check without
                    // another database read.
                    setLoggedUser(user);
                }
            }

        }
        return user;
    }

    /**
     * 设置已登录的可悠账号信息，写入缓存供 {@link SyvariaUCManager#getLoggedUser} 使用
     * 
     * @param user 已登录的可悠账号信息
     * 
     */
    public void setLoggedUser(SyvariaUCUser user) {
        synchronized (mLoggedUserLock) {
            mLoggedUser = user;
        }
    }

    /**
     * 更新用户信息，不会自动更新缓存中的用户信息。
     * 
     * @param name 姓名
     * @param id 身份证号
     * @param callback 回调函数
     */
    public void updateUserInfo(final String name, final String id,
            final ResultCallback<SyvariaUCRequestResult> callback) {
        // Without a callback there is no way to report an outcome, so the request is dropped
        // before any engine is created or bound.
        if (callback == null) {
            return;
        }

        // One result object is shared by the bind and connect failure paths of this request. It
        // starts as UNKNOWN until one of them sets a real status.
        final SyvariaUCRequestResult r = new SyvariaUCRequestResult();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        // A new engine is created per request, so unbinding it later releases only this request's
        // connection.
        final SyvariaUCEngine myUC = new SyvariaUCEngine(mAppID, mRedirectUrl, mAIDLVersion);
        // Binding is started on the executor so the caller's thread does not wait for the service.
        SyvariaUCHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                myUC.bindSyvariaService(new SyvariaUCEngine.BindCallback() {

                    @Override
                    public void onBindEnd(boolean isBound) {
                        mLogger.debug(String.format("onBindEnd isBound=%s", isBound));
                        // A failed bind is reported as BIND_FAILED, and the engine is released
                        // right away.
                        if (!isBound) {
                            // 绑定服务失败
                            r.setRequestStatus(UCRequestStatus.BIND_FAILED);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    }

                    @Override
                    public void onConnectEnd(int connectStatus, IUCService uc) {
                        mLogger.debug(String.format("onConnectEnd connectStatus=%s, uc=%s",
                                connectStatus, uc));
                        // 1 表示服务已就绪
                        if (connectStatus != SyvariaUCEngine.ConnectStatus.SUCCEED) {
                            // Any connect code other than SUCCEED ends the request here with the
                            // mapped status. The engine is unbound because no remote call will
                            // follow.
                            int reqStatus = transToReqStatus(connectStatus);
                            r.setRequestStatus(reqStatus);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                            return;
                        }

                        // The remote call is dispatched back onto the executor instead of running
                        // inside the connect callback, and the private overload takes over the
                        // engine from there.
                        SyvariaUCHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The public method takes name before id, but the private overload
                                // takes id before name. The arguments are passed by name here, so
                                // swapping them would put the name into the id_card field.
                                updateUserInfo(myUC, uc, id, name, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    // 将服务连接状态转换为请求状态
    private int transToReqStatus(int connectStatus) {
        // This maps engine connect codes to request statuses. For example, ConnectStatus
        // VERSION_NOT_SUPPORT (3) becomes UCRequestStatus VERSION_NOT_SUPPORT (10), and FAILED
        // becomes CONNECT_FAILED. Callers handle SUCCEED (ready) before calling this, and SUCCEED
        // or any unlisted code falls to UNKNOWN.
        int status = UCRequestStatus.UNKNOWN;
        switch (connectStatus) {
            case SyvariaUCEngine.ConnectStatus.FAILED:
                status = UCRequestStatus.CONNECT_FAILED;
                break;
            case SyvariaUCEngine.ConnectStatus.SIGN_ERROR:
                status = UCRequestStatus.SIGN_ERROR;
                break;
            case SyvariaUCEngine.ConnectStatus.VERSION_NOT_SUPPORT:
                status = UCRequestStatus.VERSION_NOT_SUPPORT;
                break;
            case SyvariaUCEngine.ConnectStatus.PARAM_ERROR:
                status = UCRequestStatus.PARAM_ERROR;
                break;
            case SyvariaUCEngine.ConnectStatus.REMOTE_ERROR:
                status = UCRequestStatus.REMOTE_ERROR;
                break;
            case SyvariaUCEngine.ConnectStatus.SERVICE_OBJECT_IS_NULL:
                status = UCRequestStatus.SERVICE_OBJECT_IS_NULL;
                break;
            case SyvariaUCEngine.ConnectStatus.INIT_FAILED:
                status = UCRequestStatus.INIT_FAILED;
                break;
            case SyvariaUCEngine.ConnectStatus.INIT_NETWORK_ERROR:
                status = UCRequestStatus.INIT_NETWORK_ERROR;
                break;
            case SyvariaUCEngine.ConnectStatus.INIT_PARSE_ERROR:
                status = UCRequestStatus.INIT_PARSE_ERROR;
                break;
            case SyvariaUCEngine.ConnectStatus.INIT_CONN_SERVER_FAILED:
                status = UCRequestStatus.INIT_CONN_SERVER_FAILED;
                break;
            case SyvariaUCEngine.ConnectStatus.INIT_BAD_REQUEST:
                status = UCRequestStatus.INIT_BAD_REQUEST;
                break;
            default:
                status = UCRequestStatus.UNKNOWN;
                break;
        }
        return status;
    }

    /**
     * Called only after a successful connect. From here on, this method owns the bound engine and
     * releases it on every exit once the engine is known to be non-null.
     */
    private void updateUserInfo(final SyvariaUCEngine myUC, final IUCService ucService,
            String id, String name, final ResultCallback<SyvariaUCRequestResult> callback) {
        // No one can receive a result, but the engine is already bound, so it is still unbound
        // before returning.
        if (callback == null) {
            // 解绑
            if (myUC != null) {
                myUC.unbindService();
            }
            return;
        }

        final SyvariaUCRequestResult r = new SyvariaUCRequestResult();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        // With no engine there is nothing to unbind, so only the callback is told.
        if (myUC == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            return;
        }
        // Reaching here means the engine bound but produced no service object, which is reported
        // as SERVICE_OBJECT_IS_NULL before the engine is released.
        if (ucService == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
            return;
        }
        // The payload carries two keys, name and id_card, and is sent as a single JSON string.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("id_card", id);
        } catch (JSONException e1) {
            e1.printStackTrace();
            // A failure while building the payload is reported as PARAM_ERROR, and no remote call
            // is made.
            r.setRequestStatus(UCRequestStatus.PARAM_ERROR);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
            return;
        }
        try {
            // The reply arrives later through the Stub's onResult. Because of that, the success
            // path unbinds inside that callback rather than after this call returns.
            ucService.updateUserInfoItem("json", json.toString(),
                    new IUCAsyncResult.Stub() {

                        @Override
                        public void onResult(String result) throws RemoteException {
                            // A null or empty reply is reported as RESULT_IS_NULL.
                            if (TextUtils.isEmpty(result)) {
                                r.setRequestStatus(UCRequestStatus.RESULT_IS_NULL);
                                callback.onResult(r);
                                // 解绑
                                myUC.unbindService();
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(result);
                                // Here SUCCEED only means the round trip worked; the service's own
                                // verdict goes into responseStatus, with 0 passed as the fallback.
                                // For example, the reply {"status":0,"message":"m"} gives request
                                // status SUCCEED, response status 0 and error info "m".
                                int status = JsonUtil.getInt(json, "status", 0);
                                String message = JsonUtil.getString(json, "message");
                                r.setRequestStatus(UCRequestStatus.SUCCEED);
                                r.setResponseStatus(status);
                                r.setErrorInfo(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not valid JSON becomes PARSE_ERROR, then falls
                                // through to the same callback and unbind as the success path.
                                r.setRequestStatus(UCRequestStatus.PARSE_ERROR);
                            }
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    });
        } catch (RemoteException e) {
            e.printStackTrace();
            // This catches failure of the outgoing call itself, not of the reply, and reports it
            // as REMOTE_ERROR.
            r.setRequestStatus(UCRequestStatus.REMOTE_ERROR);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
        }
    }

    /**
     * 获取用户信息，并将其保存到缓存中（若Callback不为null并且请求成功）。
     * 
     * @param callback 回调函数
     * 
     * @see SyvariaUCManager#setLoggedUser
     * @see SyvariaUCManager#onLogin
     */
    public void getUserInfo(final ResultCallback<UserResult> callback) {
        // No callback means no bind is attempted and nothing is cached.
        if (callback == null) {
            return;
        }

        final UserResult r = new UserResult();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        // The engine is built from the values init stored, exactly as in updateUserInfo.
        final SyvariaUCEngine myUC = new SyvariaUCEngine(mAppID, mRedirectUrl, mAIDLVersion);
        SyvariaUCHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                myUC.bindSyvariaService(new SyvariaUCEngine.BindCallback() {

                    @Override
                    public void onBindEnd(boolean isBound) {
                        mLogger.debug(String.format("onBindEnd isBound=%s", isBound));
                        // A bind failure ends the request as BIND_FAILED.
                        if (!isBound) {
                            // 绑定服务失败
                            r.setRequestStatus(UCRequestStatus.BIND_FAILED);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    }

                    @Override
                    public void onConnectEnd(int connectStatus, IUCService uc) {
                        mLogger.debug(String.format("onConnectEnd connectStatus=%s, uc=%s",
                                connectStatus, uc));
                        if (connectStatus != SyvariaUCEngine.ConnectStatus.SUCCEED) {
                            // Non-ready connect codes are translated and end the request here.
                            int reqStatus = transToReqStatus(connectStatus);
                            r.setRequestStatus(reqStatus);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                            return;
                        }

                        // The query runs on the executor, with the private overload now owning the
                        // engine.
                        SyvariaUCHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                getUserInfo(myUC, uc, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Queries every user field, and on success records the user locally before reporting back.
     */
    private void getUserInfo(final SyvariaUCEngine myUC, final IUCService ucService,
            final ResultCallback<UserResult> callback) {
        // The engine is released even though there is no one to report to.
        if (callback == null) {
            // 解绑
            if (myUC != null) {
                myUC.unbindService();
            }
            return;
        }

        final UserResult r = new UserResult();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        // There is no engine to release in this case.
        if (myUC == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            return;
        }
        // A bound engine without a service object is reported as SERVICE_OBJECT_IS_NULL and
        // unbound.
        if (ucService == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
            return;
        }
        try {
            // The "all_fields" item asks for the full profile, which is read below from account,
            // id_card, name and open_id.
            ucService.queryUserInfoItem("all_fields",
                    new IUCAsyncResult.Stub() {

                        @Override
                        public void onResult(String result) throws RemoteException {
                            mLogger.debug(String.format("getUserInfo result=%s", result));
                            // An empty reply leaves the user null and reports RESULT_IS_NULL.
                            if (TextUtils.isEmpty(result)) {
                                r.setRequestStatus(UCRequestStatus.RESULT_IS_NULL);
                                callback.onResult(r);
                                // 解绑
                                myUC.unbindService();
                                return;
                            }
                            SyvariaUCUser user;
                            try {
                                JSONObject json = new JSONObject(result);
                                int status = JsonUtil.getInt(json, "status", 0);
                                // Any status other than 1 is still reported as SUCCEED, but
                                // without a user and without a response status, and the local
                                // stores are not touched. Callers therefore need getUser() to tell
                                // this apart from real success.
                                if (!isGetUserInfoOk(status)) {
                                    r.setRequestStatus(UCRequestStatus.SUCCEED);
                                    callback.onResult(r);
                                    // 解绑
                                    myUC.unbindService();
                                    return;
                                }
                                String account = JsonUtil.getString(json, "account");
                                String idCard = JsonUtil.getString(json, "id_card");
                                String name = JsonUtil.getString(json, "name");
                                String openId = JsonUtil.getString(json, "open_id");
                                // The user is built from the four reply fields, with null, 0 and 0
                                // passed for the remaining constructor arguments.
                                user = new SyvariaUCUser(account, name, idCard, openId, null, 0, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                r.setRequestStatus(UCRequestStatus.PARSE_ERROR);
                                callback.onResult(r);
                                // 解绑
                                myUC.unbindService();
                                return;
                            }
                            // onLogin runs before the callback, so by the time the caller sees
                            // success, the database row, cache and saved open id already hold this
                            // user. For example, the reply
                            // {"status":1,"account":"a","open_id":"o"} stores a user whose open id
                            // "o" is also saved to preferences.
                            onLogin(user);
                            r.setRequestStatus(UCRequestStatus.SUCCEED);
                            r.setUser(user);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    });
        } catch (RemoteException e) {
            e.printStackTrace();
            r.setRequestStatus(UCRequestStatus.REMOTE_ERROR);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
        }
    }


    /**
     * Same bind and connect flow as getUserInfo. The result also starts with response status 0, so
     * failure paths report 0 there.
     */
    public void getMemberServiceInfo(final ResultCallback<SyvariaUCMemberSerivceInfo> callback) {
        if (callback == null) {
            return;
        }

        final SyvariaUCMemberSerivceInfo r = new SyvariaUCMemberSerivceInfo();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        r.setResponseStatus(0);
        // A fresh engine is built per call from the values init stored.
        final SyvariaUCEngine myUC = new SyvariaUCEngine(mAppID, mRedirectUrl, mAIDLVersion);
        SyvariaUCHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                myUC.bindSyvariaService(new SyvariaUCEngine.BindCallback() {

                    @Override
                    public void onBindEnd(boolean isBound) {
                        mLogger.debug(String.format("onBindEnd isBound=%s", isBound));
                        // Bind failure ends the request as BIND_FAILED and releases the engine.
                        if (!isBound) {
                            // 绑定服务失败
                            r.setRequestStatus(UCRequestStatus.BIND_FAILED);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    }

                    @Override
                    public void onConnectEnd(int connectStatus, IUCService uc) {
                        mLogger.debug(String.format("onConnectEnd connectStatus=%s, uc=%s",
                                connectStatus, uc));
                        if (connectStatus != SyvariaUCEngine.ConnectStatus.SUCCEED) {
                            // Non-ready connect codes are mapped and reported, and nothing is
                            // queried.
                            int reqStatus = transToReqStatus(connectStatus);
                            r.setRequestStatus(reqStatus);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                            return;
                        }

                        // The query is handed to the executor along with the bound engine.
                        SyvariaUCHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                getMemberServiceInfo(myUC, uc, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Queries the membership item, and on full success also saves its end time to preferences.
     */
    private void getMemberServiceInfo(final SyvariaUCEngine myUC, final IUCService ucService,
            final ResultCallback<SyvariaUCMemberSerivceInfo> callback) {
        // The engine is still released when there is no callback.
        if (callback == null) {
            // 解绑
            if (myUC != null) {
                myUC.unbindService();
            }
            return;
        }

        final SyvariaUCMemberSerivceInfo r = new SyvariaUCMemberSerivceInfo();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        r.setResponseStatus(0);
        // No engine means there is nothing to unbind.
        if (myUC == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            return;
        }
        // A missing service object is reported, and the engine is released.
        if (ucService == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
            return;
        }
        try {
            // Asks for the "member_service" item, whose reply carries the status, message and the
            // start_time, end_time and now values.
            ucService.queryUserInfoItem("member_service",
                    new IUCAsyncResult.Stub() {

                        @Override
                        public void onResult(String result) throws RemoteException {
                            mLogger.debug(String.format("getMemberServiceInfo result=%s", result));
                            // An empty reply returns RESULT_IS_NULL, with all times left unset.
                            if (TextUtils.isEmpty(result)) {
                                r.setRequestStatus(UCRequestStatus.RESULT_IS_NULL);
                                callback.onResult(r);
                                // 解绑
                                myUC.unbindService();
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(result);
                                int status = JsonUtil.getInt(json, "status", 0);
                                String message = JsonUtil.getString(json, "message");
                                // A status other than 1 is reported as SUCCEED with response
                                // status still 0. In that case the message that was read is not
                                // copied into the result, and no end time is saved.
                                if (!isGetUserInfoOk(status)) {
                                    r.setRequestStatus(UCRequestStatus.SUCCEED);
                                    callback.onResult(r);
                                    // 解绑
                                    myUC.unbindService();
                                    return;
                                }
                                // The three times are read as longs with 0 as the fallback. They
                                // are stored exactly as given, and their units are not interpreted
                                // here.
                                long startTime = JsonUtil.getLong(json, "start_time", 0L);
                                long endTime = JsonUtil.getLong(json, "end_time", 0L);
                                long now = JsonUtil.getLong(json, "now", 0L);
                                r.setResponseStatus(status);
                                r.setErrorInfo(message);
                                r.setStartTime(startTime);
                                r.setEndTime(endTime);
                                r.setNow(now);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Bad JSON becomes PARSE_ERROR. Any fields already copied into the
                                // result stay in it.
                                r.setRequestStatus(UCRequestStatus.PARSE_ERROR);
                                callback.onResult(r);
                                // 解绑
                                myUC.unbindService();
                                return;
                            }
                            r.setRequestStatus(UCRequestStatus.SUCCEED);
                            // The end time is persisted only on this full-success path, so a
                            // status other than 1, an empty reply or a parse error leaves the
                            // previously saved value unchanged.
                            PreferenceUtil.setMemberServiceEndTime(r.getEndTime());
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    });
        } catch (RemoteException e) {
            // Failure of the outgoing call is reported as REMOTE_ERROR.
            e.printStackTrace();
            r.setRequestStatus(UCRequestStatus.REMOTE_ERROR);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
        }
    }

    /**
     * Fetches an authorization code using the same bind, connect and executor hand-off as the
     * other requests.
     */
    public void requestOAuthCode(final ResultCallback<SyvariaUCOAuthCodeInfo> callback) {
        if (callback == null) {
            return;
        }

        final SyvariaUCOAuthCodeInfo r = new SyvariaUCOAuthCodeInfo();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        r.setResponseStatus(0);
        // A fresh engine is built per call from the values init stored.
        final SyvariaUCEngine myUC = new SyvariaUCEngine(mAppID, mRedirectUrl, mAIDLVersion);
        SyvariaUCHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                myUC.bindSyvariaService(new SyvariaUCEngine.BindCallback() {

                    @Override
                    public void onBindEnd(boolean isBound) {
                        mLogger.debug(String.format("onBindEnd isBound=%s", isBound));
                        // Bind failure is reported as BIND_FAILED.
                        if (!isBound) {
                            // 绑定服务失败
                            r.setRequestStatus(UCRequestStatus.BIND_FAILED);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    }

                    @Override
                    public void onConnectEnd(int connectStatus, IUCService uc) {
                        mLogger.debug(String.format("onConnectEnd connectStatus=%s, uc=%s",
                                connectStatus, uc));
                        if (connectStatus != SyvariaUCEngine.ConnectStatus.SUCCEED) {
                            // Non-ready connect codes are translated and end the request.
                            int reqStatus = transToReqStatus(connectStatus);
                            r.setRequestStatus(reqStatus);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                            return;
                        }

                        // The code request runs on the executor with the bound engine.
                        SyvariaUCHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                requestOAuthCode(myUC, uc, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Issues requestCode. On status 1 it places the auth_code value from the reply into the
     * result.
     */
    private void requestOAuthCode(final SyvariaUCEngine myUC, final IUCService ucService,
            final ResultCallback<SyvariaUCOAuthCodeInfo> callback) {
        // The engine is released even though there is no callback.
        if (callback == null) {
            // 解绑
            if (myUC != null) {
                myUC.unbindService();
            }
            return;
        }

        final SyvariaUCOAuthCodeInfo r = new SyvariaUCOAuthCodeInfo();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        r.setResponseStatus(0);
        // There is no engine to unbind in this case.
        if (myUC == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            return;
        }
        // A missing service object is reported, and the engine is released.
        if (ucService == null) {
            r.setRequestStatus(UCRequestStatus.SERVICE_OBJECT_IS_NULL);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
            return;
        }
        try {
            // requestCode takes only the reply callback, with no item name or payload.
            ucService.requestCode(new IUCAsyncResult.Stub() {

                @Override
                public void onResult(String result) throws RemoteException {
                    // 结果中含授权码，不写入日志
                    mLogger.debug(String.format("requestCode resultEmpty=%s", TextUtils.isEmpty(result)));
                    // An empty reply is reported as RESULT_IS_NULL, with no code set.
                    if (TextUtils.isEmpty(result)) {
                        r.setRequestStatus(UCRequestStatus.RESULT_IS_NULL);
                        callback.onResult(r);
                        // 解绑
                        myUC.unbindService();
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(result);
                        int status = JsonUtil.getInt(json, "status", 0);
                        String message = JsonUtil.getString(json, "message");
                        // A status other than 1 is reported as SUCCEED with response status 0 and
                        // no code, so callers must check the code or the response status.
                        if (!isGetUserInfoOk(status)) {
                            r.setRequestStatus(UCRequestStatus.SUCCEED);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                            return;
                        }
                        // Only a status of 1 reaches here, so responseStatus is set to 1 on this
                        // path.
                        String code = JsonUtil.getString(json, "auth_code");
                        r.setResponseStatus(status);
                        r.setErrorInfo(message);
                        r.setOAuthCode(code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable JSON becomes PARSE_ERROR, and the engine is released.
                        r.setRequestStatus(UCRequestStatus.PARSE_ERROR);
                        callback.onResult(r);
                        // 解绑
                        myUC.unbindService();
                        return;
                    }
                    r.setRequestStatus(UCRequestStatus.SUCCEED);
                    callback.onResult(r);
                    // 解绑
                    myUC.unbindService();
                }
            });
        } catch (RemoteException e) {
            // Failure of the outgoing call is reported as REMOTE_ERROR.
            e.printStackTrace();
            r.setRequestStatus(UCRequestStatus.REMOTE_ERROR);
            callback.onResult(r);
            // 解绑
            myUC.unbindService();
        }
    }

    /**
     * 获取当前是否已登录
     * 
     * @param callback 回调函数，若为null则直接返回
     * 
     * @see SyvariaUCLoginStatus
     */
    public void isLoggedIn(final ResultCallback<SyvariaUCLoginStatus> callback) {
        // Without a callback, nothing is bound.
        if (callback == null) {
            return;
        }

        final SyvariaUCLoginStatus r = new SyvariaUCLoginStatus();
        r.setRequestStatus(UCRequestStatus.UNKNOWN);
        // A fresh engine is built per call from the values init stored.
        final SyvariaUCEngine myUC = new SyvariaUCEngine(mAppID, mRedirectUrl, mAIDLVersion);
        SyvariaUCHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                myUC.bindSyvariaService(new SyvariaUCEngine.BindCallback() {

                    @Override
                    public void onBindEnd(boolean isBound) {
                        mLogger.debug(String.format("onBindEnd isBound=%s", isBound));
                        // A bind failure ends the request as BIND_FAILED.
                        if (!isBound) {
                            // 绑定服务失败
                            r.setRequestStatus(UCRequestStatus.BIND_FAILED);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                        }
                    }

                    @Override
                    public void onConnectEnd(int connectStatus, IUCService uc) {
                        mLogger.debug(String.format("onConnectEnd connectStatus=%s, uc=%s",
                                connectStatus, uc));
                        if (connectStatus != SyvariaUCEngine.ConnectStatus.SUCCEED) {
                            // Non-ready connect codes are mapped and reported, and the login flag
                            // is left unset.
                            int reqStatus = transToReqStatus(connectStatus);
                            r.setRequestStatus(reqStatus);
                            callback.onResult(r);
                            // 解绑
                            myUC.unbindService();
                            return;
                        }

                        // Unlike the other requests, the remote query runs directly inside the
                        // connect callback instead of being re-dispatched to the executor, and it
                        // returns synchronously.
                        try {
                            boolean isLogin = uc.isLoggedIn();
                            r.setLogin(isLogin);
                            r.setRequestStatus(UCRequestStatus.SUCCEED);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // On a remote failure the login flag keeps whatever default
                            // SyvariaUCLoginStatus gives it, and the request status says
                            // REMOTE_ERROR.
                            r.setRequestStatus(UCRequestStatus.REMOTE_ERROR);
                        }
                        // Both the success and the remote-failure outcome reach the caller through
                        // this single callback, followed by the unbind.
                        callback.onResult(r);
                        // 解绑
                        myUC.unbindService();
                    }
                }, false);
            }
        });
    }

    /**
     * 保存登录的用户信息
     */
    public void onLogin(SyvariaUCUser user) {
        // A null user is ignored, and none of the three stores is changed.
        if (user == null) {
            return;
        }
        // 保存到数据库
        SyvariaUCUserDao.getInstance().replace(user);
        // 缓存用户信息
        SyvariaUCManager.getInstance().setLoggedUser(user);
        // 缓存OPEN_ID到SharedPreference
        PreferenceUtil.setSyvariaOpenId(user.getOpenId());
    }

    /**
     * 清除登录的用户信息
     */
    public void onLogout() {
        // 清除数据库中的用户信息
        SyvariaUCUserDao.getInstance().clear();
        // 清除缓存的用户信息
        setLoggedUser(null);
        // 清除缓存的用户OPEN_ID
        PreferenceUtil.setSyvariaOpenId(null);
    }

    /**
     * Only a status of exactly 1 counts as success, so 0, 2 and every other value take the not-ok
     * path in the user info, member service and auth code replies.
     */
    private boolean isGetUserInfoOk(int status) {
        return (1 == status);
    }
}
