/*
 * Public-field record of one call-log entry. type takes the TYPE_ constants, and callType
 * separates ordinary entries from FreeCall ones, which FreeCallInfo sets. The default constructor
 * uses -1 as "not set" for callId, type and securityLevel. The copy constructor shares the
 * source's PhoneNumberEx reference instead of building a new one.
 */
package com.syvaria.contact.biz.model;

/**
 * 呼叫记录的信息
 * 
 */
public class CallInfo {
    /**
     * TYPE_INCOME:来电，TYPE_OUTGO：去电, TYPE_MISS:未接 TYPE_REFUSED：拒接
     */
    public static final int TYPE_INCOME = 1;
    public static final int TYPE_OUTGO = 2;
    public static final int TYPE_MISS = 3;
    public static final int TYPE_REFUSED = 4;
    
    // 通话记录的 类型
    public static enum CallType {
        Call,
        /** 来自 普世专线的通话记录 **/
        FreeCall
    }
    
    // "通话记录 id=-1为未获得本地id"
    public long callId;
    // "对方PhoneNumberEx"
    public PhoneNumberEx phoneNumberEx;
    // "通话类型(对方<->我方)"
    public int type;
    // "通话开始时间"
    public long date;
    // "持续时长"
    public long duration;
    // "是否已读"
    public boolean read;
    // "呼叫来自哪张手机卡 :0-无效;1-SIM1;2-SIM2"
    public int phoneId;
    // "1-静态 2-动态"
    public int securityLevel;

    // 通话类型:默认 通话记录； freecall ： 普世专线的通话记录
    public CallType callType;

    public CallInfo() {
        callId = -1;
        phoneNumberEx = null;
        type = -1;
        date = 0;
        duration = 0;
        read = false;
        phoneId = 0;
        securityLevel = -1;

        // An ordinary call is the default; subclasses such as FreeCallInfo overwrite it after this
        // constructor runs.
        callType = CallType.Call;
    }
	
    public CallInfo(CallInfo src) {
        callId = src.callId;
        phoneNumberEx = src.phoneNumberEx;
        type = src.type;
        date = src.date;
        duration = src.duration;
        read = src.read;
        phoneId = 0;
        securityLevel = src.securityLevel;
        
        callType = src.callType;        
    }
}
