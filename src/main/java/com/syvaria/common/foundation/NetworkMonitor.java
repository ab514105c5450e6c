/*
 * Singleton that reports the active network type by mapping NetworkCenter's own enum onto NetType
 * by constant name.
 */
package com.syvaria.common.foundation;

import com.syvaria.home.SyvariaApplication;
import com.syvaria.library.tools.net.NetworkCenter;

/**
 * The kind of the active network link, as NetworkCenter tells it.
 */
public class NetworkMonitor {
    public enum NetType {
        NONE, G2, G3, G4, WIFI
    }

    private static final NetworkMonitor sInstance = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return sInstance;
    }

    public NetType getNetType() {
        // valueOf throws IllegalArgumentException for a name NetType lacks, so both enums must
        // keep matching constant names.
        return NetType.valueOf(NetworkCenter.getInstance(SyvariaApplication.getInstance()).getNetType().name());
    }
}
