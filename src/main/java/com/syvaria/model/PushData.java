package com.syvaria.model;

import com.syvaria.push.MessageCenter;

/** One payload of a push channel: the channel it came by and the message's JSON text. */
public class PushData {
    public MessageCenter.MsgAdapterVersion version;
    public String data;

    @Override
    public String toString() {
        return "PushData{version=" + version + ", data=" + data + "}";
    }
}
