/*
 * SMS message record built on the shared message base with the SMS type tag, adding an error code
 * that the copy constructor carries over as well.
 */
package com.syvaria.contact.biz.model;

/**
 * sms 信息
 */
public class SmsInfo extends BaseXmsInfo {
    public SmsInfo() {
        super(XmsClassType.SMS);
    }

    public SmsInfo(SmsInfo other) {
        super(other);
        this.errorCode = other.errorCode;
    }

    public int errorCode;

    public static final int ERROR_CODE_NORMAL = 0;
    //可疑
    public static final int ERROR_CODE_SUSPECT = 0x7f;
    //有风险
    public static final int ERROR_CODE_WARNING = 0x80;
}
