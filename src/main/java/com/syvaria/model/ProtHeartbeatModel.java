package com.syvaria.model;

/** The server's answer to a heartbeat, echoing its sequence number. */
public class ProtHeartbeatModel {
    public String seq_no;
}
