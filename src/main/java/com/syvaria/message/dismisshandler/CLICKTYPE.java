package com.syvaria.message.dismisshandler;

/** How the popup let a message go: closed (or acknowledged), or answered. */
public enum CLICKTYPE {
    TYPE_CLOSE, TYPE_REPLY
}
