package com.syvaria.library.tools.net;

/** Receives the outcome of HttpRequester.request: the response, or the error. */
public interface IHttpRespSink {
    void onHttpResp(HttpRespFd respFd);

    void onHttpError(Exception e);
}
