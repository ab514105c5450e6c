package com.syvaria.model;

/** The push server's version reply: the channel to use ("getui" or "syvaria") and its domain. */
public class Version {
    public int status;
    public String version;
    public String domain;
}
