/*
 * Binds to the remote account service by intent action, optionally initialises it with the app ID,
 * redirect URL and interface version, and reports the outcome through a BindCallback.
 * bindSyvariaService stores the callback and init flag, starts the bind and reports its immediate
 * result via onBindEnd. The service connection later receives the binder and either reports
 * success at once or runs initUC on the shared executor. initUC turns the service's JSON init
 * status into a ConnectStatus code and hands on the service object only on success. Callback, init
 * flag and service reference are shared fields, so the latest bind call decides where results go.
 */
package com.syvaria.account.service.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.syvaria.account.service.IUCAsyncResult;
import com.syvaria.account.service.IUCService;
import com.syvaria.account.service.helper.SyvariaUCHelper;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.tools.PlatformProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class SyvariaUCEngine {

    /**
     * Keys for JSON exchanged with the service; of these, only STATUS is read in this class.
     */
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String NAME = "name";
    public static final String ID_CARD = "id_card";
    public static final String AUTH_CODE = "auth_code";
    public static final String ACCOUNT = "account";
    public static final String JSON = "json";

    public static final String OPENID = "open_id";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String NOW = "now";
    public static final String ALL_FIELDS = "all_fields";

    /**
     * Intent action used to locate the account service when binding.
     */
    public static final String SYVARIA_ACCOUNT_SERVICE = "com.syvaria.account.service.IUCService";
    public static final String MEMBER_SERVICE = "member_service";


    private final JLogger mLogger = JLogger.getLogger(this.getClass().getSimpleName());

    private String mAppID;
    private String mRedirectUrl;
    private int mAIDLVersion;

    /**
     * Remote service proxy; set on connect, cleared on disconnect or unbind, and read by initUC.
     */
    private IUCService mUC;
    private BindCallback mCallback;
    /**
     * Set by each bind call; decides whether a new connection runs initUC or reports success
     * directly.
     */
    private boolean mNeedInitUC;

    /**
     * Codes passed to onConnectEnd; the INIT_ codes carry the init failures reported by the
     * service, but under different numbers.
     */
    public static class ConnectStatus {
        public static final int FAILED = 0;
        public static final int SUCCEED = 1;
        public static final int SIGN_ERROR = 2;
        public static final int VERSION_NOT_SUPPORT = 3;
        public static final int PARAM_ERROR = 4;
        public static final int REMOTE_ERROR = 5;
        public static final int SERVICE_OBJECT_IS_NULL = 6;
        public static final int INIT_FAILED = 7;
        public static final int INIT_NETWORK_ERROR = 8;
        public static final int INIT_PARSE_ERROR = 9;
        public static final int INIT_CONN_SERVER_FAILED = 10;
        public static final int INIT_BAD_REQUEST = 11;
    }

    /**
     * Status codes as sent in the service's init JSON; their numbers overlap ConnectStatus with
     * other meanings, e.g. 5 is NETWORK_ERROR here but REMOTE_ERROR there, so every value must
     * pass through the switch in initUC.
     */
    private static class InitStatus {
        private static final int FAILED = 0;
        private static final int SUCCEED = 1;
        private static final int SIGN_ERROR = 2;
        private static final int VERSION_NOT_SUPPORT = 3;
        private static final int PARAM_ERROR = 4;
        private static final int NETWORK_ERROR = 5;
        private static final int PARSE_ERROR = 6;
        private static final int CONN_SERVER_FAILED = 7;
        private static final int BAD_REQUEST = 8;
    }

    public static class ResultStatus {
        public static final int FAILED = 0;
        public static final int SUCCEED = 1;
        public static final int PARAM_ERROR = 2;
        public static final int NOT_INIT = 3;
        public static final int NOT_LOGIN = 4;
    }

    /**
     * Kept unchanged for initUC, which sends them to the service's init call.
     */
    public SyvariaUCEngine(String appID, String redirectUrl, int version) {
        mAppID = appID;
        mRedirectUrl = redirectUrl;
        mAIDLVersion = version;
    }

    private void initUC() {
        // Copied to a local because the connection callbacks can null mUC on another thread, and
        // the result callback needs a fixed reference to hand back on success.
        final IUCService uc = mUC;
        if (uc == null) {
            if (mCallback != null) {
                mCallback.onConnectEnd(ConnectStatus.SERVICE_OBJECT_IS_NULL, null);
            }
            return;
        }
        try {
            uc.init(mAppID, mRedirectUrl, mAIDLVersion, new IUCAsyncResult.Stub() {
                @Override
                public void onResult(String json) throws RemoteException {
                    if (mCallback != null) {
                        // Stays FAILED when the reply cannot be parsed or lacks a status, so such
                        // a reply is reported as INIT_FAILED.
                        int status = InitStatus.FAILED;
                        try {
                            status = new JSONObject(json).getInt(SyvariaUCEngine.STATUS);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        int connStatus = ConnectStatus.FAILED;
                        // Example: a reply {"status":5} maps to INIT_NETWORK_ERROR (8); a value
                        // outside 0 to 8, such as 9, hits default and leaves connStatus at FAILED.
                        switch (status) {
                            case InitStatus.FAILED: {
                                connStatus = ConnectStatus.INIT_FAILED;
                                break;
                            }
                            case InitStatus.SUCCEED: {
                                connStatus = ConnectStatus.SUCCEED;
                                break;
                            }
                            case InitStatus.SIGN_ERROR: {
                                connStatus = ConnectStatus.SIGN_ERROR;
                                break;
                            }
                            case InitStatus.VERSION_NOT_SUPPORT: {
                                connStatus = ConnectStatus.VERSION_NOT_SUPPORT;
                                break;
                            }
                            case InitStatus.PARAM_ERROR: {
                                connStatus = ConnectStatus.PARAM_ERROR;
                                break;
                            }
                            case InitStatus.NETWORK_ERROR: {
                                connStatus = ConnectStatus.INIT_NETWORK_ERROR;
                                break;
                            }
                            case InitStatus.PARSE_ERROR: {
                                connStatus = ConnectStatus.INIT_PARSE_ERROR;
                                break;
                            }
                            case InitStatus.CONN_SERVER_FAILED: {
                                connStatus = ConnectStatus.INIT_CONN_SERVER_FAILED;
                                break;
                            }
                            case InitStatus.BAD_REQUEST: {
                                connStatus = ConnectStatus.INIT_BAD_REQUEST;
                                break;
                            }
                            default:
                                break;
                        }
                        // Only a successful init hands the service object to the caller; every
                        // other code passes null.
                        if (connStatus == ConnectStatus.SUCCEED) {
                            mCallback.onConnectEnd(connStatus, uc);
                        } else {
                            mCallback.onConnectEnd(connStatus, null);
                        }
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            // The init call itself failed across the process boundary, reported as REMOTE_ERROR
            // with no service.
            if (mCallback != null) {
                mCallback.onConnectEnd(ConnectStatus.REMOTE_ERROR, null);
            }
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLogger.debug("onServiceDisconnected");
            // An initUC still queued on the executor will then see null and report
            // SERVICE_OBJECT_IS_NULL.
            mUC = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mLogger.debug("onServiceConnected service=" + binder);
            // asInterface returns null for a null binder, which is reported as
            // SERVICE_OBJECT_IS_NULL.
            mUC = IUCService.Stub.asInterface(binder);
            if (mUC == null) {
                if (mCallback != null) {
                    mCallback.onConnectEnd(ConnectStatus.SERVICE_OBJECT_IS_NULL, null);
                }
            } else {
                if (!mNeedInitUC) {
                    mCallback.onConnectEnd(ConnectStatus.SUCCEED, mUC);
                } else {
                    // Init is a remote call, so it runs on the helper's executor instead of the
                    // thread delivering connection callbacks; SyvariaUCHelper.init must already
                    // have created that executor.
                    SyvariaUCHelper.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            initUC();
                        }
                    });
                }
            }
        }
    };

    /**
     * onBindEnd tells only whether the bind request was accepted; onConnectEnd follows later with
     * a ConnectStatus code and, on success, the service.
     */
    public interface BindCallback {
        public void onBindEnd(boolean succeed);

        public void onConnectEnd(int status, IUCService service);
    }

    /**
     * 绑定账号服务（连接结束后回调onConnectEnd）
     */
    public void bindSyvariaService(BindCallback callback) {
        bindSyvariaService(callback, true);
    }

    /**
     * A null callback does nothing, not even bind. Calling again replaces the stored callback and
     * flag for any connection still pending.
     */
    public void bindSyvariaService(BindCallback callback, boolean needInit) {
        if (callback != null) {
            mCallback = callback;
            mNeedInitUC = needInit;
            // 绑定服务，服务启动完成，才能调用init
            Intent intent = new Intent(SyvariaUCEngine.SYVARIA_ACCOUNT_SERVICE);
            boolean succeed = PlatformProxy.bindService(SyvariaUCHelper.getContext(), intent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            mLogger.debug("bindSyvariaService status=" + succeed);
            // Reported synchronously, before any onConnectEnd, which arrives later through the
            // service connection.
            callback.onBindEnd(succeed);
        }
    }

    /**
     * Unbinding when not bound throws, which is caught and printed; the service reference is
     * cleared either way.
     */
    public void unbindService() {
        Context context = SyvariaUCHelper.getContext();
        try {
            context.unbindService(mServiceConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mUC = null;
    }
}
