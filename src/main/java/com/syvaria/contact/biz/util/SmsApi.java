/*
 * Sends SMS through the platform manager and reports each message's sent and delivery results to
 * registered listeners. A send that carries a non-zero message id attaches broadcast
 * PendingIntents whose data URI holds that id. A receiver, registered only while at least one
 * listener exists, parses the id back and posts the matching callback on AppEnv.coreExecutor. The
 * listener list is guarded by its own monitor, and all state lives in a lazily created singleton.
 * Standard and reflection-based SmsManager send paths, with one-time method lookup, are kept here
 * as well.
 */
package com.syvaria.contact.biz.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.syvaria.common.AppEnv;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.StringUtil;
import com.syvaria.contact.biz.model.WatcherList;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 支持多卡发送的短信API
 */
public class SmsApi {
    /**
     * Callbacks arrive on AppEnv.coreExecutor while the listener list's lock is held, and they
     * receive the same id that was passed to sendSms.
     */
    public interface ISmsNotify {
        public void onSmsSent(long xmsId);
        public void onSmsSendError(long xmsId, int errCode);
        public void onSmsDelivery(long xmsId);
        public void onSmsDeliveryError(long xmsId, int errStatus);
    }

    /**
     * 发送一条SMS并在有结果时通知
     */
    public static boolean sendSms(Context ctx,
                                  String body, String to, long xmsId, int slotId) {
        // slotId is passed on as the platform's phone id, and the boolean returned is the platform
        // manager's result. With an xmsId of 0 no result intents are attached, so no callback ever
        // fires for that send.
        return getInstance().doSendSms(ctx, body, to, xmsId, slotId);
    }

    public static void registerSmsNotify(ISmsNotify notify) {
        // The first registration also registers the broadcast receiver.
        getInstance().doRegisterSmsNotify(notify);
    }

    /**
     * Removing the last listener unregisters the receiver; results broadcast after that are not
     * received.
     */
    public static void unregisterSmsNotify(ISmsNotify notify) {
        getInstance().doUnregisterSmsNotify(notify);
    }

    //////////////////////////////////////////////////////////////////////
    private static final String _SCHEME = "jjsms";
    /**
     * These actions are built from the package name when the class loads, so AppEnv.context must
     * be set before the class is first used.
     */
    private static final String _ACTION_SMS_SENT = AppEnv.context.getPackageName() + ".action.sms.sent";
    private static final String _ACTION_SMS_DELIVERY = AppEnv.context.getPackageName() + ".action.sms.delivery";

    private static Object ms_instanceLock = new Object();
    /**
     * volatile is needed so that the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile SmsApi ms_instance = null;

    /**
     * Serializes doSendSms calls, covering both PendingIntent creation and the platform send.
     */
    private Object m_lock = new Object();

    private static SmsApi getInstance() {
        if (null == ms_instance) {
            synchronized (ms_instanceLock) {
                if (null == ms_instance) {
                    ms_instance = new SmsApi();
                }
            }
        }
        return ms_instance;
    }

    private SmsApi() {

    }

    /**
     * Guarded by its own monitor; whether it is empty also decides whether the receiver is
     * registered.
     */
    private WatcherList<ISmsNotify> m_smsNotifies = new WatcherList<ISmsNotify>();

    private void doRegisterSmsNotify(ISmsNotify notify) {
        synchronized (m_smsNotifies) {
            if (m_smsNotifies.isEmpty()) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(_ACTION_SMS_SENT);
                intentFilter.addAction(_ACTION_SMS_DELIVERY);
                // The data scheme is required: result intents carry a jjsms data URI, and a filter
                // without data would not match them.
                intentFilter.addDataScheme(_SCHEME);
                AppEnv.context.registerReceiver(_SENT_SMS_RECEIVER, intentFilter);
            }
            m_smsNotifies.register(notify);
        }
    }

    private void doUnregisterSmsNotify(ISmsNotify notify) {
        synchronized (m_smsNotifies) {
            m_smsNotifies.unregister(notify);
            if (m_smsNotifies.isEmpty()) {
                AppEnv.context.unregisterReceiver(_SENT_SMS_RECEIVER);
            }
        }
    }

    private void _fireOnSmsSent(final long xmsId) {
        // Posted to the executor so that listeners run off the receiver's thread; the three fire
        // methods below follow the same pattern.
        AppEnv.coreExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_smsNotifies) {
                    for (ISmsNotify notify : m_smsNotifies) {
                        notify.onSmsSent(xmsId);
                    }
                }
            }
        });
    }

    private void _fireOnSmsSendError(final long xmsId, final int errCode) {
        AppEnv.coreExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_smsNotifies) {
                    for (ISmsNotify notify : m_smsNotifies) {
                        notify.onSmsSendError(xmsId, errCode);
                    }
                }
            }
        });
    }

    private void _fireOnSmsDelivery(final long xmsId) {
        AppEnv.coreExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_smsNotifies) {
                    for (ISmsNotify notify : m_smsNotifies) {
                        notify.onSmsDelivery(xmsId);
                    }
                }
            }
        });
    }

    private void _fireOnSmsDeliveryError(final long xmsId, final int errStatus) {
        AppEnv.coreExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_smsNotifies) {
                    for (ISmsNotify notify : m_smsNotifies) {
                        notify.onSmsDeliveryError(xmsId, errStatus);
                    }
                }
            }
        });
    }

    /**
     * Handles both sent and delivery broadcasts for every message; the action decides which pair
     * of callbacks applies.
     */
    private final BroadcastReceiver _SENT_SMS_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action, without a data URI, or without a parsable non-zero id are
            // ignored.
            if (null == action || 0 == action.length()) {
                return;
            }

            Uri dataUri = intent.getData();
            if (null == dataUri) {
                return;
            }

            // The scheme-specific part is the decimal id written by doSendSms, so jjsms:42 yields
            // 42; unparsable text maps to 0 and is dropped.
            long xmsId = StringUtil.parseLong(dataUri.getSchemeSpecificPart(), 0);
            if (0 == xmsId) {
                return;
            }

            if (action.equals(_ACTION_SMS_SENT)) {
                boolean hasError;
                int errCode;

                if (intent.hasExtra("errorCode")) {
                    // intent携带了 error code 时，以它为准。
                    errCode = intent.getIntExtra("errorCode", 0);
                    // Any non-zero extra counts as a failure and is passed on unchanged as the
                    // error code.
                    hasError = errCode != 0;

                } else {
                    // 否则以 getResultCode 为准，RESULT_OK 和 RESULT_CANCELED 都视为成功
                    errCode = getResultCode();
                    // Any other result code, such as SmsManager's generic failure code 1, reaches
                    // listeners unchanged as errCode.
                    hasError = !(errCode == Activity.RESULT_OK || errCode == Activity.RESULT_CANCELED);
                }

                if (!hasError) {
                    _fireOnSmsSent(xmsId);
                } else {
                    _fireOnSmsSendError(xmsId, errCode);
                }

            } else if (action.equals(_ACTION_SMS_DELIVERY)) {
                try {
                    byte[] pdu = intent.getByteArrayExtra("pdu");
                    // The delivery report PDU carries the status: 0 means received, and any other
                    // value goes to onSmsDeliveryError.
                    SmsMessage message = SmsMessage.createFromPdu(pdu);
                    int status = message.getStatus();

                    // CDMA 制式下一律视为送达成功
                    boolean allOK = 2 == TelephonyManager.getDefault().getCurrentPhoneType();

                    // On a CDMA phone a delivery fires onSmsDelivery even when the status is
                    // non-zero.
                    if (status == 0 || allOK) {
                        _fireOnSmsDelivery(xmsId);
                    } else {
                        _fireOnSmsDeliveryError(xmsId, status);
                    }
                } catch (Exception e) {
                    // 出异常的情况下，默认为成功
                    _fireOnSmsDelivery(xmsId);
                }
            }
        }
    };

    private boolean doSendSms(Context ctx,
                              String body, String to, long xmsId, int phoneId) {
        synchronized (m_lock) {
            PendingIntent sentIntent = null;
            PendingIntent deliveryIntent = null;
            // Only a non-zero id gets result intents, which matches the receiver's rule of
            // ignoring id 0.
            if (0 != xmsId) {
                // Both intents use request code 0 and no flags, so different messages get
                // different PendingIntents only through their data URI, which Intent equality
                // includes; reusing the same id yields the same PendingIntent.
                sentIntent = PendingIntent.getBroadcast(AppEnv.context, 0, new Intent(_ACTION_SMS_SENT)
                                .setData(Uri.fromParts(_SCHEME, Long.toString(xmsId), null)),
                        0);
                deliveryIntent = PendingIntent.getBroadcast(AppEnv.context, 0, new Intent(_ACTION_SMS_DELIVERY)
                                .setData(Uri.fromParts(_SCHEME, Long.toString(xmsId), null)),
                        0);
            }
            // When xmsId is 0 both intents are null, and the platform sends without result
            // reporting.
            return Plaforms.getPlaformManager().sendSms(ctx, body, to, sentIntent, deliveryIntent, phoneId);
        }
    }

    private boolean _trySendSmsByStd(Context ctx, SmsManager mgr, ArrayList<String> smsList, String to, int simType, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Sends a single part with sendTextMessage and several parts with
        // sendMultipartTextMessage; any exception is swallowed and reported as false.
        boolean sendSuccess = false;
        try {
            if (smsList.size() == 1) {
                mgr.sendTextMessage(to, null, smsList.get(0), sentIntent, deliveryIntent);
            } else {
                ArrayList<PendingIntent> sentIntents = _wrapPendingIntentArrayList(sentIntent, smsList.size());
                ArrayList<PendingIntent> deliveryIntents = _wrapPendingIntentArrayList(deliveryIntent, smsList.size());
                mgr.sendMultipartTextMessage(to, null, smsList, sentIntents, deliveryIntents);
            }
            sendSuccess = true;
        } catch (Exception e) {
        }
        return sendSuccess;
    }

    private ArrayList<PendingIntent> _wrapPendingIntentArrayList(PendingIntent intent,int size){
        ArrayList<PendingIntent> intents=null;
        if(intent==null){
            intents=null;
        }else{
            // Only the last part gets the intent, so each message produces one sent result and one
            // delivery result; for example, size 3 gives [null, null, intent]. A null intent gives
            // a null list.
            intents=new ArrayList<PendingIntent>(size);
            for(int i=0;i<size-1;i++){
                intents.add(null);
            }
            intents.add(intent);
        }
        return intents;
    }

    private boolean _trySendSmsByReflect(Context ctx, ArrayList<String> smsList, String to, int simType, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Tries each reflected signature in turn and returns true at the first invoke that does
        // not throw. The order is the int-typed sendTextMessage, then, for simType 2, the two
        // sendCDMATextMessage forms, then the int-typed multipart send, which also covers single
        // parts when the earlier attempts fail.
        _tryReflect();

        if (null == smsManagerObject) {
            // 反射失败
            return false;
        }

        if (smsList.size() == 1) {
            if (null != sendTextMessageMethodWithPhoneType) {
                try {
                    sendTextMessageMethodWithPhoneType.invoke(
                            smsManagerObject, to, null, smsList.get(0), sentIntent, deliveryIntent, simType);
                    return true;
                } catch (Exception e) {
                }
            }

            if (simType == 2 && null != sendCDMATextMessageMethod) {
                // 只有在phoneType是2，即CDMA类型的卡，且存在 sendCDMATextMessage 方法的手机上，走CDMA方式来发送
                try {
                    sendCDMATextMessageMethod.invoke(
                            smsManagerObject, to, null, smsList.get(0), sentIntent, deliveryIntent);
                    return true;
                } catch (Exception e) {
                }
            }

            if (simType == 2 && null != sendCDMATextMessageMethodWithBundle) {
                // 只有在phoneType是2，即CDMA类型的卡，且存在 sendCDMATextMessage 方法的手机上，走CDMA方式来发送
                try {
                    sendCDMATextMessageMethodWithBundle.invoke(
                            smsManagerObject, to, null, smsList.get(0), sentIntent, deliveryIntent, null);
                    return true;
                } catch (Exception e) {
                }
            }
        }

        if (null != sendMultipartTextMessageMethodWithPhoneType) {
            try {
                ArrayList<PendingIntent> sentIntents = _wrapPendingIntentArrayList(sentIntent, smsList.size());
                ArrayList<PendingIntent> deliveryIntents = _wrapPendingIntentArrayList(deliveryIntent, smsList.size());
                sendMultipartTextMessageMethodWithPhoneType.invoke(
                        smsManagerObject, to, null, smsList, sentIntents, deliveryIntents, simType);
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    //////////////////////////////////////////////////////////////////////
    private boolean m_attemptReflectDone = false;
    /**
     * Filled once by _tryReflect. Each Method stays null when its signature is absent, and the
     * callers check for null before invoking.
     */
    private Class<?> smsManagerClass = null;
    private Object smsManagerObject = null;
    private Method sendTextMessageMethodWithPhoneType = null;
    private Method sendMultipartTextMessageMethodWithPhoneType = null;
    private Method sendCDMATextMessageMethod = null;
    private Method sendCDMATextMessageMethodWithBundle = null;

    private void _tryReflect() {
        if (m_attemptReflectDone) {
            return;
        }

        // Set before the lookups run, so a failed lookup is never retried.
        m_attemptReflectDone = true;

        try {
            smsManagerClass = Class.forName("android.telephony.SmsManager");
            if (null == smsManagerClass) {
                return;
            }

            Method getDefaultMethod = smsManagerClass.getMethod("getDefault");
            // getDefault is static, so invoke ignores the receiver argument.
            smsManagerObject = getDefaultMethod.invoke(smsManagerClass);
            if (null == smsManagerObject) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Each lookup is tried separately, so a missing signature leaves only its own field null.
        try {
            sendTextMessageMethodWithPhoneType = smsManagerClass.getMethod(
                    "sendTextMessage",
                    String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
        } catch (Exception e) {
        }

        try {
            sendMultipartTextMessageMethodWithPhoneType = smsManagerClass.getMethod(
                    "sendMultipartTextMessage",
                    String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, int.class);
        } catch (Exception e) {
        }

        try {
            sendCDMATextMessageMethod = smsManagerClass.getMethod(
                    "sendCDMATextMessage",
                    String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
        } catch (Exception e) {
        }

        try {
            sendCDMATextMessageMethodWithBundle = smsManagerClass.getMethod(
                    "sendCDMATextMessage",
                    String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, Bundle.class);
        } catch (Exception e) {
        }
    }
}
