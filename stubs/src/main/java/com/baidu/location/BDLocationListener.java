// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves.
package com.baidu.location;

public interface BDLocationListener {
    /** A fix, or null when none could be had. */
    void onReceiveLocation(BDLocation location);
}
