package com.syvaria.home.launcher.util.http;

import java.util.Map;

/**
 * A GET request for HttpFetcher: the address and the headers to send with it (may be null).
 */
public class HttpReq {
    public String resUrl;
    public Map<String, String> headers;
}
