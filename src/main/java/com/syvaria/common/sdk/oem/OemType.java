package com.syvaria.common.sdk.oem;

/** The maker line the app runs on. */
public enum OemType {
    SYVARIA, REDMI, GENERAL
}
