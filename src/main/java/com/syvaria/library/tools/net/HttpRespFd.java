package com.syvaria.library.tools.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/** A received response and the client that holds its connection; close() releases both. */
public class HttpRespFd {
    private final HttpClient mClient;
    private final HttpResponse mResponse;

    public HttpRespFd(HttpClient client, HttpResponse response) {
        mClient = client;
        mResponse = response;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
