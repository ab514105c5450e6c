/*
 * Sends a multipart SMS on a chosen SIM by probing a series of SmsManager-like classes and method
 * signatures through reflection, until one invoke returns without throwing. The first route that
 * works is remembered in three pieces of instance state: the Method object, a numeric route type
 * and the manager instance keyed by subscription. Later sends switch on the route type and replay
 * the cached Method, and they fall back to the full probe when the replay throws. If a full probe
 * fails before any route has ever worked, the instance marks itself as not found and every later
 * send returns false at once. The state lives in plain fields and a HashMap with no locking.
 */
package com.syvaria.common.platform;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class MSimSmsSender {

    /**
     * Class and method names looked up by reflection. A class or method that does not exist on the
     * device only makes that route fail, and the probe moves on to the next one.
     */
    private static final String MSIMSMSMANAGER = "android.telephony.MSimSmsManager";
    private static final String GEMINISMSMANAGER = "android.telephony.gemini.GeminiSmsManager";
    private static final String CPSMSMANAGER = "com.yulong.android.telephony.CPSmsManager";
    private static final String GETDEFAULT = "getDefault";
    private static final String GETSMSMANAGERFORSUBSCRIBER = "getSmsManagerForSubscriber";
    private static final String SENDMULTIPARTTEXTMESSAGE = "sendMultipartTextMessage";
    private static final String SENDMULTIPARTTEXTMESSAGEGEMINI = "sendMultipartTextMessageGemini";
    private static final String SENDDUALMULTIPARTTEXTMESSAGE= "sendDualMultipartTextMessage";

    /**
     * Manager instances keyed by subscription, filled by whichever probe succeeded for that
     * subscription. The Gemini route stores null here because its send method is static.
     */
    private HashMap<Integer, Object> mSmsMgrs = new HashMap<Integer, Object>();
    /**
     * Method found by the last successful probe. It is read only by the replay helpers, which run
     * only when mSendSmsMethodType names a successful route, so it is always set before it is
     * used.
     */
    private Method mSendSmsMethod;
    /**
     * Holds one of the SMS_FLAG_ values below. It starts at SMS_FLAG_UNKNOWN, becomes a
     * SEND_METHOD value on each successful probe, and becomes SMS_FLAG_NOT_FOUND after a full
     * probe that failed while the type was still unknown.
     */
    private int mSendSmsMethodType = 0;//发送短信用的方法

    private static final int SMS_FLAG_UNKNOWN = 0;
    private static final int SMS_FLAG_SEND_METHOD1 = 1;// sendMultipartTextMessage(dest, scAddress, parts, sentIntents, deliveryIntents)
    private static final int SMS_FLAG_SEND_METHOD2 = 2;// sendMultipartTextMessage(dest, scAddress, parts, sentIntents, deliveryIntents, int)
    private static final int SMS_FLAG_SEND_METHOD3 = 3;// sendMultipartTextMessage(dest, scAddress, parts, sentIntents, deliveryIntents, boolean, int, int, int)
    private static final int SMS_FLAG_SEND_METHOD4 = 4;// static sendMultipartTextMessageGemini(dest, scAddress, parts, int, sentIntents, deliveryIntents)
    private static final int SMS_FLAG_SEND_METHOD5= 5;// sendDualMultipartTextMessage(dest, scAddress, parts, sentIntents, deliveryIntents, int)
    /**
     * Kept well apart from the route numbers so the switch can tell "never found" from any route.
     * Once set it is never changed again, because only a successful probe changes the type and the
     * switch now skips probing.
     */
    private static final int SMS_FLAG_NOT_FOUND = 0x1000;

    /**
     * Returns null for a subscription with no cached manager. For instance-method routes the
     * replay then invokes on a null receiver, which throws and sends the caller into the full
     * probe.
     */
    private Object getSmsMgrCacheBySimId(int simId) {
        return mSmsMgrs.get(simId);
    }

    private void setSmsMgrCache(int simId, Object obj) {
        mSmsMgrs.put(simId, obj);
    }

    /**
     * 根据slotId获取SmsManager
     * */
    private SmsManager getSmsManager(int select) {
        // Tries the static getDefault(int) first. If it is absent or returns null, it tries
        // getSmsManagerForSubscriber(long); Method.invoke widens the int argument to long.
        // Reflection failures are swallowed, so the result is null when neither method works.
        SmsManager smsManager = null;
        try {
            Class<?> smsManagerClass = SmsManager.class;

            Method getDefaultMethod = smsManagerClass.getMethod(GETDEFAULT, int.class);
            Object object = getDefaultMethod.invoke(null, select);
            smsManager = (SmsManager) object;
        } catch (Exception e) {
        }
        if (smsManager == null) {
            try {
                Class<?> smsManagerClass = SmsManager.class;

                Method getDefaultMethod = smsManagerClass.getMethod(GETSMSMANAGERFORSUBSCRIBER, long.class);
                Object object = getDefaultMethod.invoke(null, select);
                smsManager = (SmsManager) object;
            } catch (Exception e) {
            }
        }
        return smsManager;
    }

    /**
     * Returns true as soon as one reflective invoke returns normally, which means the platform
     * accepted the call. The outcome of sending and delivery arrives later through the caller's
     * PendingIntents.
     */
    public boolean sendMultipartTextMessage(Context context, String destination, String scAddress,
                                            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents,
                                            int subscription) {
        // reuse the method found by an earlier successful send
        switch (mSendSmsMethodType) {
            // A replay that throws breaks out of the switch instead of returning. The probe below
            // then runs again and may replace the cached route with a different one.
            case SMS_FLAG_SEND_METHOD1: {
                if (sendMultipartTextMessage1(destination, scAddress, parts,
                        sentIntents, deliveryIntents, subscription)) {
                    return true;
                }
                break;
            }
            case SMS_FLAG_SEND_METHOD2: {
                if (sendMultipartTextMessage2(destination, scAddress, parts,
                        sentIntents, deliveryIntents, subscription)) {
                    return true;
                }
                break;
            }
            case SMS_FLAG_SEND_METHOD3: {
                // Passes the subscription as phone id, slot id and the last int, the same way the
                // probe below does. This way the manager cached under the phone id is found again.
                if (sendMultipartTextMessage3(destination, scAddress, parts,
                        sentIntents, deliveryIntents, true, subscription,
                        subscription, subscription)) {
                    return true;
                }
                break;
            }
            case SMS_FLAG_SEND_METHOD4: {
                if (sendMultipartTextMessageGemini(destination, scAddress, parts,
                        subscription, sentIntents, deliveryIntents)) {
                    return true;
                }
                break;
            }
            case SMS_FLAG_SEND_METHOD5: {
                if (sendDualMultipartTextMessage(destination, scAddress, parts,
                        sentIntents, deliveryIntents, subscription)) {
                    return true;
                }
                break;
            }
            // Set only after a probe that failed, so no later call on this instance probes again.
            case SMS_FLAG_NOT_FOUND: {
                return false;
            }
            // This empty case drops out of the switch into the probe, and so does any value that
            // is not listed.
            case SMS_FLAG_UNKNOWN: {
            }
        }

        // Probe order is: the per-subscription SmsManager with signatures 1, 2 and 3; then the
        // default SmsManager with 2 and 3; then MSimSmsManager, GeminiSmsManager and CPSmsManager.
        // Each successful helper overwrites the cached route, and the first success returns.
        SmsManager smsMgr = getSmsManager(subscription);

        if (smsMgr != null) {
            if (sendMultipartTextMessage1(SmsManager.class, smsMgr, destination,
                    scAddress, parts, sentIntents, deliveryIntents, subscription)) {
                return true;
            }

            if (sendMultipartTextMessage2(SmsManager.class, smsMgr, destination,
                    scAddress, parts, sentIntents, deliveryIntents, subscription)) {
                return true;
            }

            if (sendMultipartTextMessage3(SmsManager.class, smsMgr, destination,
                    scAddress, parts, sentIntents, deliveryIntents, true,
                    subscription, subscription, subscription)) {
                return true;
            }
        }

        // Reached when no per-subscription manager could be obtained or none of its three
        // signatures worked. On the default manager, only the signatures that carry the
        // subscription as an argument are tried.
        smsMgr = SmsManager.getDefault();

        if (sendMultipartTextMessage2(SmsManager.class, smsMgr, destination,
                scAddress, parts, sentIntents, deliveryIntents, subscription)) {
            return true;
        }

        if (sendMultipartTextMessage3(SmsManager.class, smsMgr, destination,
                scAddress, parts, sentIntents, deliveryIntents, true,
                subscription, subscription, subscription)) {
            return true;
        }

        //尝试以MSimSmsManager发送短信
        Class<?> clsMSimSmsManager = null;
        {
            try {
                // Class.forName throws ClassNotFoundException on devices without this class. The
                // stack trace is printed and the whole MSim branch is skipped.
                clsMSimSmsManager = Class.forName(MSIMSMSMANAGER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (clsMSimSmsManager != null) {
            Object msimDefault = null;
            try {
                //获取到MSIMSMSMANAGER
                Method getDefaultMethod = clsMSimSmsManager.getMethod(GETDEFAULT, int.class);
                msimDefault = getDefaultMethod.invoke(null, subscription);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (msimDefault != null) {
                // Signature 1 carries no subscription, so here the subscription is chosen only by
                // the manager that getDefault(int) returned.
                if (sendMultipartTextMessage1(clsMSimSmsManager, msimDefault,
                  destination, scAddress, parts, sentIntents, deliveryIntents,
                  subscription)){
                      return true;
                }

                if (sendMultipartTextMessage2(clsMSimSmsManager, msimDefault,
                  destination, scAddress, parts, sentIntents, deliveryIntents,
                  subscription)) {
                    return true;
                }
            }

            // Cleared so that a failing no-argument getDefault leaves null, and signature 2 is not
            // retried on the manager obtained above.
            msimDefault = null;
            try {
                Method getDefaultMethod = clsMSimSmsManager.getMethod(GETDEFAULT);
                msimDefault = getDefaultMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (msimDefault != null && sendMultipartTextMessage2(
                    clsMSimSmsManager, msimDefault,
                    destination, scAddress, parts, sentIntents, deliveryIntents,
                    subscription)) {
                return true;
            }
        }

        Class<?> clsGeminiSmsManager = null;
        {
            try {
                clsGeminiSmsManager = Class.forName(GEMINISMSMANAGER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (clsGeminiSmsManager != null) {
            // The Gemini send method is static and takes the subscription as its fourth argument,
            // so no manager instance is needed.
            if (sendMultipartTextMessageGemini(
                    clsGeminiSmsManager, destination, scAddress, parts,
                    subscription, sentIntents, deliveryIntents)) {
                return true;
            }
        }

        // yulong
        Class<?> clsCPSmsManager = null;
        {
            try {
                clsCPSmsManager = Class.forName(CPSMSMANAGER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (clsCPSmsManager != null) {
            Object cpSmsManager = null;
            try {
                // Only the no-argument getDefault is tried for this class. The subscription
                // reaches the device only as the last argument of sendDualMultipartTextMessage.
                Method getDefaultMethod = clsCPSmsManager.getMethod(GETDEFAULT);
                cpSmsManager = getDefaultMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cpSmsManager != null
                    && sendDualMultipartTextMessage(clsCPSmsManager, cpSmsManager,
                        destination, scAddress, parts, sentIntents,
                        deliveryIntents, subscription)) {
                return true;
            }
        }

        // Reached only after every route failed. If no route has ever worked, the switch
        // short-circuits to false from now on.
        if (mSendSmsMethodType == SMS_FLAG_UNKNOWN) {
            mSendSmsMethodType = SMS_FLAG_NOT_FOUND;
        }
        return false;
    }

    /**
     * Looks up the five-argument send and invokes it. The manager, Method and route type are
     * cached only after the invoke returns, so a failed lookup or send leaves the cached state
     * untouched. An exception thrown inside the send arrives as InvocationTargetException and
     * counts as this route failing.
     */
    private boolean sendMultipartTextMessage1(Class<?> clsSmsManager,
                                              Object smsManager, String dest, String scAddress,
                                              ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                              ArrayList<PendingIntent> deliveryIntents, int subscription) {
        try {
            Method sendTextMsgMethod = clsSmsManager.getMethod(
                    SENDMULTIPARTTEXTMESSAGE, String.class, String.class,
                    ArrayList.class, ArrayList.class, ArrayList.class);

            sendTextMsgMethod.invoke(smsManager, dest, scAddress, parts,
                    sentIntents, deliveryIntents);

            // Cached under the subscription passed in. A replay for a different subscription finds
            // no manager and falls back to the probe.
            setSmsMgrCache(subscription, smsManager);
            mSendSmsMethod = sendTextMsgMethod;
            mSendSmsMethodType = SMS_FLAG_SEND_METHOD1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replays the cached Method on the manager cached for this subscription. It does not touch the
     * route state, and it returns false on any exception, including a missing cache entry.
     */
    private boolean sendMultipartTextMessage1(String dest, String scAddress,
                                              ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                              ArrayList<PendingIntent> deliveryIntents, int subscription) {
        try {
            mSendSmsMethod.invoke(getSmsMgrCacheBySimId(subscription), dest,
                    scAddress, parts, sentIntents, deliveryIntents);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Follows the same steps as signature 1, except that the subscription is also passed as a
     * trailing int argument to the send.
     */
    private boolean sendMultipartTextMessage2(Class<?> clsSmsManager,
                                              Object smsManager, String dest, String scAddress,
                                              ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                              ArrayList<PendingIntent> deliveryIntents, int subscription) {
        try {
            Method sendTextMsgMethod = clsSmsManager.getMethod(
                    SENDMULTIPARTTEXTMESSAGE, String.class, String.class,
                    ArrayList.class, ArrayList.class, ArrayList.class,
                    int.class);

            sendTextMsgMethod.invoke(smsManager, dest, scAddress, parts,
                    sentIntents, deliveryIntents, subscription);

            setSmsMgrCache(subscription, smsManager);
            mSendSmsMethod = sendTextMsgMethod;
            mSendSmsMethodType = SMS_FLAG_SEND_METHOD2;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replay of signature 2. The subscription is used both to find the cached manager and as the
     * trailing argument.
     */
    private boolean sendMultipartTextMessage2(String dest, String scAddress,
                                              ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                              ArrayList<PendingIntent> deliveryIntents, int subscription) {
        try {
            mSendSmsMethod.invoke(getSmsMgrCacheBySimId(subscription), dest, scAddress,
                    parts, sentIntents, deliveryIntents, subscription);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Caches the manager under phoneId, not under a subscription, so the replay finds it only when
     * it receives the same phoneId. The caller passes its subscription for phoneId, slotId and
     * raiseIntent alike.
     */
    private boolean sendMultipartTextMessage3(Class<?> clsSmsManager,
                                              Object smsManager, String dest, String scAddress,
                                              ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                              ArrayList<PendingIntent> deliveryIntents, boolean encrypt,
                                              int phoneId, int slotId, int raiseIntent) {
        try {
            Method sendTextMsgMethod = clsSmsManager.getMethod(
                    SENDMULTIPARTTEXTMESSAGE, String.class, String.class,
                    ArrayList.class, ArrayList.class, ArrayList.class, boolean.class,
                    int.class, int.class, int.class);

            sendTextMsgMethod.invoke(smsManager, dest, scAddress, parts,
                    sentIntents, deliveryIntents, true, phoneId, slotId,
                    raiseIntent);

            setSmsMgrCache(phoneId, smsManager);
            mSendSmsMethod = sendTextMsgMethod;
            mSendSmsMethodType = SMS_FLAG_SEND_METHOD3;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replay of signature 3, keyed by phoneId like the probe above.
     */
    private boolean sendMultipartTextMessage3(String dest, String scAddress,
                                              ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                              ArrayList<PendingIntent> deliveryIntents, boolean encrypt,
                                              int phoneId, int slotId, int raiseIntent) {
        try {
            mSendSmsMethod.invoke(getSmsMgrCacheBySimId(phoneId), dest, scAddress,
                    parts, sentIntents, deliveryIntents, true, phoneId, slotId,
                    raiseIntent);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the six-argument static send on the Gemini class and invokes it with a null
     * receiver, since a static method needs no instance.
     */
    private boolean sendMultipartTextMessageGemini(Class<?> clsSmsManager,
                                                   String dest, String scAddress, ArrayList<String> parts,
                                                   int subscription, ArrayList<PendingIntent> sentIntents,
                                                   ArrayList<PendingIntent> deliveryIntents) {
        try {
            Method sendTextMsgMethod = clsSmsManager.getMethod(
                    SENDMULTIPARTTEXTMESSAGEGEMINI, String.class, String.class,
                    ArrayList.class, int.class, ArrayList.class, ArrayList.class);

            sendTextMsgMethod.invoke(null, dest, scAddress, parts,
                    subscription, sentIntents, deliveryIntents);

            // Null is stored on purpose. The replay reads it back as the receiver, and a static
            // method ignores the receiver.
            setSmsMgrCache(subscription, null);
            mSendSmsMethod = sendTextMsgMethod;
            mSendSmsMethodType = SMS_FLAG_SEND_METHOD4;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works for any subscription, cached or not, because the cache lookup yields null either way
     * and the static invoke accepts a null receiver.
     */
    private boolean sendMultipartTextMessageGemini(String dest,
                                                   String scAddress, ArrayList<String> parts, int subscription,
                                                   ArrayList<PendingIntent> sentIntents,
                                                   ArrayList<PendingIntent> deliveryIntents) {
        try {
            mSendSmsMethod.invoke(getSmsMgrCacheBySimId(subscription), dest, scAddress,
                    parts, subscription, sentIntents, deliveryIntents);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fifth route, tried only on the CPSmsManager instance. The subscription serves both as the
     * trailing int argument and as the cache key.
     */
    private boolean sendDualMultipartTextMessage(Class<?> clsSmsManager,
                                                 Object smsManager, String dest, String scAddress,
                                                 ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                                 ArrayList<PendingIntent> deliveryIntents, int subscription) {
        try {
            Method sendTextMsgMethod = clsSmsManager.getMethod(SENDDUALMULTIPARTTEXTMESSAGE,
                    String.class, String.class, ArrayList.class, ArrayList.class,ArrayList.class, int.class);
            sendTextMsgMethod.invoke(smsManager, dest, scAddress, parts, sentIntents, deliveryIntents,subscription);
            setSmsMgrCache(subscription, smsManager);
            mSendSmsMethod = sendTextMsgMethod;
            mSendSmsMethodType = SMS_FLAG_SEND_METHOD5;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Replay of the fifth route on the manager cached for this subscription.
     */
    private boolean sendDualMultipartTextMessage(String dest, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                                 ArrayList<PendingIntent> deliveryIntents, int subscription) {
        try {
            mSendSmsMethod.invoke(getSmsMgrCacheBySimId(subscription), dest, scAddress, parts,
              sentIntents, deliveryIntents, subscription);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
