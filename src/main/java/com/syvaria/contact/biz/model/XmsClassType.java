package com.syvaria.contact.biz.model;

/**
 * 短消息分类: 短信或彩信
 */
public enum XmsClassType {
    SMS,
    MMS
}
