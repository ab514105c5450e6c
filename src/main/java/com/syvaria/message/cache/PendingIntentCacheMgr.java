/*
 * Holds PendingIntents keyed by package name plus message UUID, so that a callback can fire once a
 * broadcast message has been handled. Callers store an intent with putPendingIntent and may probe
 * it with checkPendingIntentValid. doCheck sends the intent and drops the entry, while
 * removePendingIntent drops it without sending.
 */
package com.syvaria.message.cache;

import android.app.PendingIntent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PendingIntent缓存，用于通知callback客户端广播消息已经处理。
 *
 */
public class PendingIntentCacheMgr {
    /**
     * Insertion-ordered map shared by every static method; each single get, put and remove is
     * synchronized on its own.
     */
    private static Map<String, PendingIntent> sPendingIntentMap = Collections.synchronizedMap(new LinkedHashMap<String, PendingIntent>());
    
    /**
     * 将PendingIntent放入map中以便之后取出执行
     * @param pkgNameAndUUID 包名+"_"+消息UUID
     * @param pendingIntent PendingIntent
     * @return 是否放入成功
     */
    public static boolean putPendingIntent(String pkgNameAndUUID, PendingIntent pendingIntent) {
        boolean ret = false;
        
        try {
            // A later put with the same key replaces the stored intent, so only the newest
            // callback per key is kept.
            sPendingIntentMap.put(pkgNameAndUUID, pendingIntent);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * 检测PendingIntent是否有效
     * @param pkgNameAndUUID
     * @return
     */
    public static boolean checkPendingIntentValid(String pkgNameAndUUID) {
        boolean ret = false;
        
        if (!TextUtils.isEmpty(pkgNameAndUUID)) {
            PendingIntent pIntent = sPendingIntentMap.get(pkgNameAndUUID);
            if (null != pIntent) {
                ret = true;
            }
        }

        return ret;
    }
    
    /**
     * 通知CallBack客户端广播已被处理。通知后从map中移除此PendingIntent。
     * @param pkgNameAndUUID
     */
    public static void doCheck(String pkgNameAndUUID) {
        if (!TextUtils.isEmpty(pkgNameAndUUID)) {
            PendingIntent pIntent = sPendingIntentMap.get(pkgNameAndUUID);
            if (null != pIntent) {
                try {
                    pIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                } finally {
                    // Removal runs in finally, so a cancelled intent is dropped as well and each
                    // entry fires at most once through doCheck.
                    sPendingIntentMap.remove(pkgNameAndUUID);
                }
            }
        }        
    }
    
    /**
     * 删除pendingIntent
     * @param pkgNameAndUUID
     */
    public static void removePendingIntent(String pkgNameAndUUID) {
        sPendingIntentMap.remove(pkgNameAndUUID);
    }
}
