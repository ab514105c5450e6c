/*
 * Sends an SMS body that has already been split into parts, either through direct SmsManager calls
 * or through SmsManager methods found by reflection that take a phone type, plus two CDMA-only
 * send methods. The reflective lookups run once, lazily, on the first reflective send, and their
 * results are cached in static fields that every later call shares. Both send paths build per-part
 * PendingIntent lists with the same helper and report success as a boolean, catching exceptions
 * instead of throwing them. Callers decide in which order the two paths are tried.
 */
package com.syvaria.common.platform;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsUtil {
    /**
     * Set at the start of the first lookup, before anything can fail, so a failed or partial
     * lookup is never repeated and later calls reuse whatever was found then.
     */
    private static boolean m_attemptReflectDone = false;

    private static Class<?> smsManagerClass = null;
    /**
     * Result of SmsManager.getDefault obtained by reflection; while it is null the reflective send
     * path returns false without trying any method.
     */
    private static Object  smsManagerObject = null;

    /**
     * Each cached Method stays null when the running platform has no public method with that exact
     * signature.
     */
    private static Method sendTextMessageMethodWithPhoneType = null;
    private static Method sendMultipartTextMessageMethodWithPhoneType = null;
    private static Method sendCDMATextMessageMethod = null;
    private static Method sendCDMATextMessageMethodWithBundle = null;

    /**
     * Uses sendTextMessage for a single part and sendMultipartTextMessage otherwise; context and
     * phoneType are not read here. Returns true only if the call returned without throwing, so a
     * failure inside the platform call reads as false.
     */
    public static boolean _trySendSmsByStd(Context context, SmsManager smsManager, ArrayList<String> splitBodyList
            , String to, int phoneType,
                               PendingIntent pendingIntentSent, PendingIntent pendingIntentDelivery) {
        boolean result = false;
        try {
            if (splitBodyList.size() == 1) {
                smsManager.sendTextMessage(to, null, splitBodyList.get(0),
                        pendingIntentSent, pendingIntentDelivery);
            } else {
                ArrayList<PendingIntent> sentPendingIntents   = _wrapPendingIntentArrayList(pendingIntentSent,
                        splitBodyList.size());
                ArrayList<PendingIntent> deliveryPendingIntents = 
                        _wrapPendingIntentArrayList(pendingIntentDelivery,
                                splitBodyList.size());
                smsManager.sendMultipartTextMessage(to, null, splitBodyList,
                        sentPendingIntents, deliveryPendingIntents);
            }
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Builds a list of size entries in which only the last one holds pendingIntent, so a callback
     * fires once, for the final part; for size 3 the result is [null, null, pendingIntent]. A null
     * intent yields a null list rather than a list of nulls. With size 0 or less the loop adds
     * nothing and the list still holds the single intent.
     */
    public static ArrayList<PendingIntent> _wrapPendingIntentArrayList(PendingIntent pendingIntent, int size) {
        ArrayList<PendingIntent> ret;
        if (pendingIntent == null) {
            ret = null;
        } else {
            ret = new ArrayList<PendingIntent>(size);
            for (int i=0; i<size-1; i++) {
                ret.add(null);
            }
            ret.add(pendingIntent);
        }
        return ret;
    }

    /**
     * Tries, in order, the phone-type sendTextMessage, the plain CDMA method, the CDMA method with
     * a Bundle, then the phone-type multipart send. Each failed or missing method falls through to
     * the next, and the first invoke that returns without throwing gives true.
     */
    public static boolean _trySendSmsByReflect(Context context, ArrayList<String> splitBodyList, String to, int phoneType,
                               PendingIntent pendingIntentSent, PendingIntent pendingIntentDelivery) {
        boolean result = false;
        _tryReflect();
        if (smsManagerObject != null) {
            if (splitBodyList.size() == 1) {
                if (sendTextMessageMethodWithPhoneType != null) {
                    try {
                        sendTextMessageMethodWithPhoneType.invoke(smsManagerObject,
                                to, null, splitBodyList.get(0),
                                pendingIntentSent, pendingIntentDelivery, phoneType);
                        return true;
                    } catch (Exception e) {
                    }
                }
                // The CDMA methods are tried only when the caller's phoneType is PHONE_TYPE_CDMA.
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA && sendCDMATextMessageMethod != null) {
                    try {
                        sendCDMATextMessageMethod.invoke(smsManagerObject,
                                to, null, splitBodyList.get(0),
                                pendingIntentSent, pendingIntentDelivery);
                        return true;
                    } catch (Exception e) {
                    }
                }
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA && sendCDMATextMessageMethodWithBundle != null) {
                    try {
                        sendCDMATextMessageMethodWithBundle.invoke(smsManagerObject,
                                to, null, splitBodyList.get(0),
                                pendingIntentSent, pendingIntentDelivery, null);
                        return true;
                    } catch (Exception e) {
                    }
                }
            }
            // Reached for bodies of several parts, and also for a single part when every
            // single-part attempt is missing or has thrown.
            if (sendMultipartTextMessageMethodWithPhoneType != null) {
                try {
                    ArrayList<PendingIntent> sentPendingIntents   = _wrapPendingIntentArrayList(pendingIntentSent,
                            splitBodyList.size());
                    ArrayList<PendingIntent> deliveryPendingIntents = 
                            _wrapPendingIntentArrayList(pendingIntentDelivery,
                                    splitBodyList.size());
                    sendMultipartTextMessageMethodWithPhoneType.invoke(smsManagerObject, 
                            to, null, splitBodyList,
                            sentPendingIntents, deliveryPendingIntents, phoneType);
                    result = true;
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Exits early without caching any method when the class or its default instance cannot be
     * obtained, leaving smsManagerObject null.
     */
    private static void _tryReflect() {
        if (m_attemptReflectDone) {
            return;
        }
        m_attemptReflectDone = true;

        try {
            smsManagerClass = Class.forName("android.telephony.SmsManager");
            if (smsManagerClass == null) {
                return;
            }

            Method getDefaultMethod = smsManagerClass.getMethod("getDefault");
            // getDefault is static, so invoke ignores its target argument.
            smsManagerObject = getDefaultMethod.invoke(smsManagerClass);
            if (smsManagerObject == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Each lookup has its own try so that one missing method does not stop the lookups that
        // follow.
        try {
            sendTextMessageMethodWithPhoneType = smsManagerClass.getMethod(
                    "sendTextMessage",
                    String.class,
                    String.class,
                    String.class,
                    PendingIntent.class,
                    PendingIntent.class,
                    int.class);
        } catch (Exception e) {
        }

        try {
            sendMultipartTextMessageMethodWithPhoneType = smsManagerClass.getMethod(
                    "sendMultipartTextMessage",
                    String.class,
                    String.class,
                    ArrayList.class,
                    ArrayList.class,
                    ArrayList.class,
                    int.class);
        } catch (Exception e) {
        }

        try {
            sendCDMATextMessageMethod = smsManagerClass.getMethod(
                    "sendCDMATextMessage",
                    String.class,
                    String.class,
                    String.class,
                    PendingIntent.class,
                    PendingIntent.class);
        } catch (Exception e) {
        }

        try {
            // Differs from the previous lookup only by the trailing Bundle parameter; the
            // reflective send passes null for it.
            sendCDMATextMessageMethodWithBundle = smsManagerClass.getMethod(
                    "sendCDMATextMessage",
                    String.class,
                    String.class,
                    String.class,
                    PendingIntent.class,
                    PendingIntent.class,
                    Bundle.class);
        } catch (Exception e) {
        }
    }
}
