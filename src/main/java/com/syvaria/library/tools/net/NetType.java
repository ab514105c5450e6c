package com.syvaria.library.tools.net;

/** The kind of the active network link. */
public enum NetType {
    NONE, G2, G3, G4, WIFI
}
