package com.syvaria.model;

/** The fields every frame of the own push channel carries. */
public class ProtPushBaseModel {
    public String type;
    public int confirm;
    public long mid;
}
