/*
 * Common message record whose protected constructors let only subclasses create it; each subclass
 * fixes an XmsClassType that stays final for the object's life. One constructor fills sentinel
 * defaults, and the other copies another record field by field, sharing its PhoneNumberEx
 * reference.
 */
package com.syvaria.contact.biz.model;

/**
 * 短消息记录信息
 * 
 */
public class BaseXmsInfo {
    // "短消息 xms id="-1为未获得本地id"
    public long xmsId;
    // "短消息类型(对方->我方)"
    public int type;
    // "对方PhoneNumberEx"
    public PhoneNumberEx phoneNumberEx;
    // "消息时间"
    public long date;
    // "是否已读"
    public boolean read;
    // "发送状态"
    public int status;
    // "是否锁定"
    public boolean locked;
    // "消息来自哪张手机卡 :0-无效;1-SIM1;2-SIM2"
    public int phoneId;
    // "消息来自产品或功能"
    public int blockType;

    // 短信分类
    public final XmsClassType classType;

    /** 短信分类 的 已收短信 1 */
    public static int TYPE_INCOMING = 1;
    /** 短信分类 的 已发短信 2 */
    public static int TYPE_OUTGOING = 2;

    /** 发送状态 */
    public static int STATUS_NONE = -1;
    public static int STATUS_SENT = 0;
    public static int STATUS_SEND_PENDING = 64;
    public static int STATUS_SEND_FAILED = 128;

    // 短消息类型
    protected BaseXmsInfo(XmsClassType classType) {
        this.classType = classType;
        xmsId = -1;
        type = -1;
        phoneNumberEx = null;
        date = 0;
        read = false;
        // -1 is the same value as STATUS_NONE, so a fresh record has no send status.
        status = -1;
        locked = false;
        phoneId = 0;
        blockType = -1;
    }

    /**
     * Keeps the source's classType, so a copy always has the same classification as its source.
     */
    protected BaseXmsInfo(BaseXmsInfo src) {
        this.classType = src.classType;
        xmsId = src.xmsId;
        type = src.type;
        phoneNumberEx = src.phoneNumberEx;
        date = src.date;
        read = src.read;
        status = src.status;
        locked = src.locked;
        phoneId = src.phoneId;
        blockType = src.blockType;
    }

}
