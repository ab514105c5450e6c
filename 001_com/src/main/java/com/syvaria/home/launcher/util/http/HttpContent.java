package com.syvaria.home.launcher.util.http;

import java.io.ByteArrayOutputStream;

/**
 * A response body as HttpFetcher read it, with its charset and content type.
 */
public class HttpContent {
    public ByteArrayOutputStream outStream;
    public String charset;
    public String contentType;
}
