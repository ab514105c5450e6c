/*
 * Holds one multimedia message: the shared message fields of the base class plus subject, download
 * state, expiry time and byte size, with a constructor that copies another message field by field.
 */
package com.syvaria.contact.biz.model;

/**
 * mms 信息
 */
public class MmsInfo extends BaseXmsInfo {
    // "彩信主题"
    public String subject;
    // "下载状态: 0-已下载 128-未下载 129-下载中 130/135-下载失败"
    public int downloadSt;
    // "过期时间"
    public long expireTime;
    // "彩信大小(字节)"
    public int size;

    public MmsInfo() {
        super(XmsClassType.MMS);
    }

    public MmsInfo(MmsInfo other) {
        super(other);
        subject = other.subject;
        downloadSt = other.downloadSt;
        expireTime = other.expireTime;
        size = other.size;
    }
}
