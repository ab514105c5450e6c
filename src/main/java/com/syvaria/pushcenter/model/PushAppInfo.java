package com.syvaria.pushcenter.model;

/** A subscriber: its package, push sub type(s), extra info and the time it was first scanned. */
public class PushAppInfo {
    public String pkgName;
    public String subType;
    public String extraInfo;
    public long scanDate;
}
