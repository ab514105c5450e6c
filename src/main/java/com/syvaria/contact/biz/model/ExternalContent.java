package com.syvaria.contact.biz.model;

/**
 * One media-store file row (ExternalProvider.queryById).
 */
public class ExternalContent {
    public long _id;
    public String _data;
    public long _size;
    public String _display_name;
    public String mime_type;
}
