/*
 * Stores two account values under fixed preference keys through the inherited setting helpers: an
 * open id string and a member service end time. Every call takes its context from SyvariaUCHelper.
 * Each value has a getter, a setter and a clear method, and clearing writes the getter's own
 * default: null for the id and 0 for the end time.
 */
package com.syvaria.account.service.utils;

import com.syvaria.account.service.helper.SyvariaUCHelper;

public class PreferenceUtil extends PreferenceBasicUtils {

    private final static String KEY_SYVARIA_OPENID = "syvaria_openid";
    private static final String KEY_MEMBER_SERVICE_END_TIME = "member_service_end_time";

    public static String getSyvariaOpenId() {
        return getSettingString(SyvariaUCHelper.getContext(), KEY_SYVARIA_OPENID, null);
    }

    public static void setSyvariaOpenId(String syvariaOpenId) {
        setSettingString(SyvariaUCHelper.getContext(), KEY_SYVARIA_OPENID,
                syvariaOpenId);
    }

    /**
     * Writes null, which is the same value getSyvariaOpenId returns when nothing was stored.
     */
    public static void clearSyvariaOpenId() {
        setSettingString(SyvariaUCHelper.getContext(), KEY_SYVARIA_OPENID,
                null);
    }

    /**
     * Returns 0 both when nothing was stored and after clearMemberServiceEndTime, so the two cases
     * cannot be told apart here.
     */
    public static long getMemberServiceEndTime() {
        return getSettingLong(SyvariaUCHelper.getContext(), KEY_MEMBER_SERVICE_END_TIME, 0);
    }

    public static void setMemberServiceEndTime(long time) {
        setSettingLong(SyvariaUCHelper.getContext(), KEY_MEMBER_SERVICE_END_TIME, time);
    }

    public static void clearMemberServiceEndTime() {
        setSettingLong(SyvariaUCHelper.getContext(), KEY_MEMBER_SERVICE_END_TIME, 0);
    }

}
