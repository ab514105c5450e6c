package com.syvaria.model;

/** The server's first frame on the own push channel: heartbeat interval and client id. */
public class ProtPushInitModel extends ProtPushBaseModel {
    public Content content;

    public static class Content {
        public String heart_beat;
        public String client_id;
    }
}
