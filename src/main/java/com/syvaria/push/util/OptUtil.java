/*
 * Supplies time-based strings and a device identifier for push messages. The sequence number is
 * the local time formatted to the second, so two calls within the same second return the same
 * value. getIMEI caches the TelephonyManager in a static field obtained from the first Context
 * passed.
 */
package com.syvaria.push.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OptUtil {
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private static final String NOW_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    
    private static TelephonyManager sTelephonyMgr = null;

	public static String getRandomSeqNo() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(new Date());
	}
	
	public static String getNowFormatDate(){
	    SimpleDateFormat sdf = new SimpleDateFormat(NOW_DATE_FORMAT);
	    return sdf.format(new Date());
	}
    /**
     * 获取设备唯一标识
     */
    public static String getIMEI(Context ctx) {
        if (null == sTelephonyMgr) {
            sTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return sTelephonyMgr.getDeviceId();
    }
}
