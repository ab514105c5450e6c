package com.syvaria.home.launcher.util.http;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import com.syvaria.webengine.net.HttpContent;

@SuppressLint("DefaultLocale")
public class HttpFetcher {

    private HttpClient httpClient;

    public HttpFetcher()
    {
        httpClient = createNewHttpClient();
    }

    /**
     * Only status 200 reaches completed(); any other status or any thrown exception goes to
     * error(). completed() can get null content, because decode() catches its own failures.
     */
    public void request(HttpReq httpRequest, IHttpCallback callback)
    {
        HttpResponse httpResponse = null;
        try {
            HttpGet request = new HttpGet(httpRequest.resUrl);
            if (httpRequest.headers != null)
            {
                for (String key : httpRequest.headers.keySet())
                {
                    request.addHeader(key, httpRequest.headers.get(key));
                }
            }
            // Blocks for as long as the connect and read timeouts set in createNewHttpClient
            // allow.
            httpResponse = httpClient.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                HttpContent content = decode(callback, httpResponse);
                onCompleted(callback, content);
            }
            else
            {
                onError(callback, new Exception("the http response statuscode is not equal 200"));
            }
        } catch (Exception e) {
            onError(callback, e);
        } finally {
            releaseEntity(httpResponse);
        }
    }

    private void releaseEntity(HttpResponse httpResponse)
    {
        if (httpResponse != null && httpResponse.getEntity() != null)
        {
            try {
                httpResponse.getEntity().consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private HttpClient createNewHttpClient()
    {
        DefaultHttpClient resClient = null;
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Only plain http on port 80 is registered with this connection manager.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            // These replace the two timeouts set above, so the client is built with a 5 s connect
            // and a 20 s read timeout.
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 20000);
            resClient = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            resClient = new DefaultHttpClient();
        }

        return resClient;
    }

    /**
     * With no content-type header, getValue() throws before content is created, so null is
     * returned. If a later step throws, the partly filled content is returned. outStream is null
     * when reading failed.
     */
    private HttpContent decode(IHttpCallback callback, HttpResponse httpResponse)
    {
        HttpContent content = null;
        try {
            String contentType = httpResponse.getFirstHeader("content-type").getValue();
            content = new HttpContent();
            content.outStream = readResponseContent(callback, httpResponse);
            content.charset = getCharset(contentType);
            content.contentType = contentType;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Takes everything after "charset=" to the end of the header, e.g. "text/html; charset=GBK"
     * gives "GBK", which is mapped to "gb2312". A header that starts with "charset=" (index 0)
     * keeps UTF-8. The GBK match is case-sensitive.
     */
    private String getCharset(String contentType)
    {
        String charSet = "UTF-8";
        if (contentType != null)
        {
            int index = contentType.indexOf("charset=");
            if (index > 0)
            {
                charSet = contentType.substring(index + 8);
            }
        }

        if (charSet.equals("GBK"))
        {
            charSet = "gb2312";
        }
        return charSet;
    }

    /**
     * Without a Content-Length header contentSize is -1; if reading fails the exception is caught
     * and null is returned. For gzip bodies contentSize is the compressed length while downloadedSize counts
     * decompressed bytes, so progress can exceed contentSize.
     */
    private ByteArrayOutputStream readResponseContent(IHttpCallback callback, HttpResponse response)
    {
        ByteArrayOutputStream baos = null;
        try {
            int contentSize = (int) response.getEntity().getContentLength();
            HttpEntity entity = response.getEntity();
            InputStream input = entity.getContent();
            baos = new ByteArrayOutputStream();


            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if ((contentEncoding != null) && (contentEncoding.getValue().toUpperCase().indexOf("GZIP") > -1))
            {
                input = new GZIPInputStream(input);
            }

            int downloadedSize = 0;

            // Progress is reported once with 0 before reading, then after each chunk of up to 512
            // bytes.
            onProgress(callback, contentSize, downloadedSize);

            byte sBuffer[] = new byte[512];

            int readBytes;
            while ((readBytes = input.read(sBuffer)) != -1)
            {
                downloadedSize += readBytes;
                baos.write(sBuffer, 0, readBytes);
                onProgress(callback, contentSize, downloadedSize);
            }

            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            baos = null;
        }

        return baos;
    }

    private void onCompleted(IHttpCallback callback, HttpContent content)
    {
        if (callback != null)
        {
            callback.completed(content);
        }
    }

    private void onError(IHttpCallback callback, Exception e)
    {
        if (callback != null)
        {
            callback.error(e);
        }
    }

    private void onProgress(IHttpCallback callback, int contentSize, int readBytes)
    {
        if (callback != null)
        {
            callback.progress(contentSize, readBytes);
        }
    }
    /**
     * progress() receives the cumulative byte count, not the size of the last chunk.
     */
    public static interface IHttpCallback
    {
        public void completed(HttpContent content);
        public void progress(int contentSize, int readBytes);
        public void error(Exception e);
    }
}
