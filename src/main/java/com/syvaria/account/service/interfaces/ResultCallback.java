package com.syvaria.account.service.interfaces;

/** Receives the result of an account request, on a worker thread. */
public interface ResultCallback<T> {
    void onResult(T result);
}
