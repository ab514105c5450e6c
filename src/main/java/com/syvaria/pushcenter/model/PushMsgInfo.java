package com.syvaria.pushcenter.model;

/** A pushed message as the push center stores and dispatches it. */
public class PushMsgInfo {
    public long mid;
    public String type;
    public String content;
    public int confirm;
}
