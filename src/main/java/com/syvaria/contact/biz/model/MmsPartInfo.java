package com.syvaria.contact.biz.model;

/**
 * 彩信的一个部件 (文字, 图片, 声音, smil)
 */
public class MmsPartInfo {
    // "部件 id"
    public long partId;
    // "内容类型, 如 text/plain, image/jpeg, application/smil"
    public String contentType;
    // "_data 或 text 列"
    public String data;
    // "name 或 content-location"
    public String cl;
}
