package com.syvaria.pushcenter.model;

/** Result of a subscriber scan: 1 done, 0 failed. */
public interface IResultCallback {
    void onResult(int what);
}
