package com.syvaria.model;

/**
 * Events of the push client (com.syvaria.push.MessageCenter) for its user: payloads, errors (the
 * codes 1000-1011, 1100, 1102) and the channel's connection, bind and online state.
 */
public interface IMsgListener {
    void onResult(PushData result);

    void onError(int errCode);

    void onConnected();

    void onClosed();

    void onBind();

    void onUnbind();

    void onStateChanged(boolean isOnline);
}
