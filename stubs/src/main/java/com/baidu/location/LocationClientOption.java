// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves.
package com.baidu.location;

/**
 * How the client locates: with GPS or by network. The stand-in reports on request and in the
 * platform's coordinates, so the scan span and coordinate type change nothing.
 */
public class LocationClientOption {
    boolean openGps;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setCoorType(String coorType) {
    }
}
