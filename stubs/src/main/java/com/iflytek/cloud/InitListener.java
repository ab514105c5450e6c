// Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves.
package com.iflytek.cloud;

/** Told when an engine is ready; 0 means success. */
public interface InitListener {
    void onInit(int code);
}
