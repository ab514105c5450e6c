package com.syvaria.common.ui.base;

/**
 * Result of a model's background load.
 */
public interface AsyncModelCallback<T> {
    void onCompleted(T result);

    void onFailed(int errorCode);
}
