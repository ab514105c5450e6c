/*
 * Static helpers that send HTTP requests through Apache HttpClient and return the reply body as a
 * String, or null when the request fails. The three POST methods each build a throwaway client
 * with 3 s timeouts, try up to retryTimes attempts, check the first two bytes for the gzip magic
 * number to decide whether to decompress, and shut the client down before returning. HttpGet
 * shares the static cookie store across calls, while HttpGet2 does not. executeHttpRequest instead
 * reuses one lazily built pooled client held in a static field.
 */
package com.miui.voicerecognizer.common.net;

import android.util.Log;

import com.miui.voicerecognizer.common.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HttpManager{
	
	/**
	 * Pool and timeout limits read only by initParams for the shared client; both timeouts are 20
	 * s, so their pairing in initParams gives the same result either way.
	 */
	private static final int CONNECTION_PER_ROUTE = 50;
	private static final int MAX_TOTAL_CONNECTION = 100;
	private static final int SOCKET_TIMEOUT = 20*1000;
	private static final int CONNECT_TIMEOUT = 20*1000;
	/**
	 * Per-call timeouts in milliseconds for the POST methods; retryTimes is the total number of
	 * attempts, so 3 means one try plus two repeats.
	 */
	private static int timeoutConnection = 3000;
	private static int timeoutSocket = 3000;
	private static int retryTimes = 3;
	
	/**
	 * Parallel arrays: entry i of the first is replaced by entry i of the second. Backslash comes
	 * first so the backslashes added for later entries are not doubled again; the single quote
	 * maps to itself and is left unchanged.
	 */
	public static String[] JSONConvertFrom = {"\\","\n","\r","\b","\t","\'", "\""};
	public static String[] JSONConvertTo = {"\\\\","\\n","\\r","\\b","\\t","\'", "\\\""};

	
	/**
	 * Applies the replacements in array order, so a tab followed by a newline becomes the four
	 * characters backslash, t, backslash, n.
	 */
	public static String encodeJSON(String s)
	{
		for (int i = 0; i < JSONConvertFrom.length; i++)
			s = s.replace(JSONConvertFrom[i], JSONConvertTo[i]);
		return s;
	}
	
	/**
	 * Mutable and shared by every HttpGet call, across threads, for the life of the process.
	 */
	public static BasicCookieStore cookies = new BasicCookieStore();
	public static int errCode = 0;
	private static HttpClient client = null;

	/**
	 * Synchronized so that concurrent first calls build only one client; later calls return the
	 * same instance. Only the plain http scheme on port 80 is registered.
	 */
	private static synchronized HttpClient getClient(){
		  if(client == null){
			   HttpParams params = new BasicHttpParams();
			   initParams(params);
			   SchemeRegistry registry = new SchemeRegistry();
			   registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			   ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);   
			   
			   client = new DefaultHttpClient(manager,params);
		  }
		  return client;
	 }
	 
	 /**
	  * Allows at most 50 pooled connections per route and 100 in total, with 20 s to connect, 20 s
	  * per socket read, and 20 s to wait for a free pooled connection.
	  */
	 private static void initParams(HttpParams params){
		  ConnPerRoute connPerRoute = new ConnPerRouteBean(CONNECTION_PER_ROUTE);
		  ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		  ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTION);
		  HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
		  HttpConnectionParams.setSoTimeout(params, CONNECT_TIMEOUT);
		  ConnManagerParams.setTimeout(params,20*1000);
	 }
	 
	 /**
	  * Sends data as a UTF-8 text/plain body and asks for a gzip-encoded reply.
	  */
	 public static String HttpPost(String url, String data){
		 String res = null;
		 HttpClient httpClient = null;
		 HttpParams httpParams = new BasicHttpParams();  
		 HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);    
		 HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);     
		   
		 HttpPost httpRequest = new HttpPost(url);
		 httpRequest.addHeader("Accept-Encoding", "gzip");
		 HttpResponse httpResponse = null;
		 int statusCode = 0;
		 
		 // Any status reply ends the loop at once, even a non-200 one. Only an exception, whether
		 // a timeout or any other kind, leads to another attempt.
		 for(int iRetry = 0; iRetry < retryTimes; iRetry++){
			 try{
			    httpRequest.setEntity(new StringEntity(data, "UTF-8"));
			    httpRequest.setHeader("Content-Type", "text/plain; charset=utf-8");
				// The client is created on the first attempt and reused by the later ones, so the
				// single shutdown at the end releases it.
				if(httpClient == null)
					httpClient = new DefaultHttpClient(httpParams);
			    httpResponse = httpClient.execute(httpRequest);
			    statusCode = httpResponse.getStatusLine().getStatusCode();
				if(HttpStatus.SC_OK == statusCode){
					Log.v("Http request OK", "");
					break;
				}else{
					Log.v("Http request error", String.format("%d", statusCode));
					break;
				}
			 } catch (ConnectTimeoutException e) {
				 Log.v("Http request retry", "Connect error");
			 } catch (InterruptedIOException e) {
				 Log.v("Http request retry", "Socket error");
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }			

		// statusCode is still 0 when every attempt threw, so that case also returns null.
		if(HttpStatus.SC_OK != statusCode)
			res = null;
		else{
		    try{
		    	HttpEntity httpEntity = httpResponse.getEntity();
		    	InputStream is = httpEntity.getContent();
		    	InputStream is2;
		    	BufferedInputStream bis = new BufferedInputStream(is, 8192);
		    	
		    	// mark(2) lets reset() rewind over the two sniffed bytes, so the decoder or the
		    	// plain reader still sees the whole body. If read returns only one byte, header[1]
		    	// stays 0 and the body is read as plain text.
		    	bis.mark(2);
		    	byte[] header = new byte[2]; 
		    	int result = bis.read(header); 
		    	bis.reset(); 
		    	
		    	// 0x1f 0x8b is the gzip magic number. The check uses the bytes themselves, not a
		    	// Content-Encoding header.
		    	if (result != -1 && header[0] == (byte)0x1f && header[1] == (byte)0x8b) { 
		    		is2 = new GZIPInputStream(bis);
		    	}else {
		    		is2 = bis;
		    	}

		    	res = Util.inputStreamToString(is2);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
		// Each call owns its client, so shutting it down here frees its connections and nothing is
		// pooled across calls.
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
		return res;	 
	 }
	 
	 /**
	  * Same flow as the String overload, but the body is the pairs form-encoded in UTF-8. The
	  * header comes from UrlEncodedFormEntity instead of an explicit Content-Type.
	  */
	 public static String HttpPost(String url, List<BasicNameValuePair> param){
		 String res = null;
		 HttpClient httpClient = null;
		 HttpParams httpParams = new BasicHttpParams();  
		 HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);    
		 HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);     
		   
		 HttpPost httpRequest = new HttpPost(url);
		 httpRequest.addHeader("Accept-Encoding", "gzip");
		 HttpResponse httpResponse = null;
		 int statusCode = 0;
		 
		 for(int iRetry = 0; iRetry < retryTimes; iRetry++){
			 try{
			    // The form entity is rebuilt from param on every attempt.
			    httpRequest.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));  
				if(httpClient == null)
					httpClient = new DefaultHttpClient(httpParams);
			    httpResponse = httpClient.execute(httpRequest);
			    statusCode = httpResponse.getStatusLine().getStatusCode();
				if(HttpStatus.SC_OK == statusCode){
					Log.v("Http request OK", "");
					break;
				}else{				
					Log.v("Http request error", String.format("%d", statusCode));
					break;
				}
			 } catch (ConnectTimeoutException e) {
				 Log.v("Http request retry", "Connect error");
			 } catch (InterruptedIOException e) {
				 Log.v("Http request retry", "Socket error");
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }		

		if(HttpStatus.SC_OK != statusCode)
			res = null;
		else{
		    try{
		    	HttpEntity httpEntity = httpResponse.getEntity();
		    	
		    	InputStream is = httpEntity.getContent();
		    	InputStream is2;
		    	BufferedInputStream bis = new BufferedInputStream(is, 8192);
		    	
		    	bis.mark(2);
		    	byte[] header = new byte[2]; 
		    	int result = bis.read(header); 
		    	bis.reset(); 
		    	
		    	if (result != -1 && header[0] == (byte)0x1f && header[1] == (byte)0x8b) { 
		    		is2 = new GZIPInputStream(bis);
		    	}else {
		    		is2 = bis;
		    	}

		    	res = Util.inputStreamToString(is2);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
		return res;
	 }
	 
	/**
	 * Same flow as HttpPost(String, String), except that no Content-Type header is set here beyond
	 * what StringEntity itself supplies.
	 */
	public static String getXml(String url, String param) 
	{
	    String res = null;
	    HttpClient httpClient = null;
	    HttpParams httpParams = new BasicHttpParams();  
	    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
	    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket); 
	    
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.addHeader("Accept-Encoding", "gzip");
		HttpResponse httpResponse = null;
		int statusCode = 0;
		
		for(int iRetry = 0; iRetry < retryTimes; iRetry++){
			try{		
				httpRequest.setEntity(new StringEntity(param, "UTF-8"));
				if(httpClient == null)
					httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpRequest);
				statusCode = httpResponse.getStatusLine().getStatusCode();
				if(HttpStatus.SC_OK == statusCode){
					Log.v("Http request OK", "");
					break;
				}else{
					Log.v("Http request error", String.format("%d", statusCode));
					break;
				}
			 } catch (ConnectTimeoutException e) {
				 Log.v("Http request retry", "Connect error");
			 } catch (InterruptedIOException e) {
				 Log.v("Http request retry", "Socket error");
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		}
		
		if(HttpStatus.SC_OK != statusCode)
			res = null;
		else{
			try{
				HttpEntity httpEntity = httpResponse.getEntity();
				
		    	InputStream is = httpEntity.getContent();
		    	InputStream is2;
		    	BufferedInputStream bis = new BufferedInputStream(is, 8192);
		    	
		    	bis.mark(2);
		    	byte[] header = new byte[2]; 
		    	int result = bis.read(header); 
		    	bis.reset(); 
		    	
		    	if (result != -1 && header[0] == (byte)0x1f && header[1] == (byte)0x8b) { 
		    		is2 = new GZIPInputStream(bis);
		    	}else {
		    		is2 = bis;
		    	}

		    	res = Util.inputStreamToString(is2);
				
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
		return res;
	}
	
	/**
	 * Makes one attempt on a default client, with none of the timeouts above. It returns null on a
	 * non-200 status or on any exception, and the finally block still shuts the client down after
	 * those early returns.
	 */
	public static String HttpGet(String uri){
		HttpGet httpRequest = new HttpGet(uri);
		// The client uses the shared store, so it sends the stored cookies that match the host, and
		// cookies set by the reply are saved back into it for later calls.
		
	    String strResult = "";
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    httpClient.setCookieStore(cookies);
	    try {	    	
	        HttpResponse httpResponse = httpClient.execute(httpRequest);
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	            strResult = EntityUtils.toString(httpResponse.getEntity());
	        }
	        else {
	        	return null;
	        }
	    }
	    catch (Exception e){
	    	e.printStackTrace();
	    	return null;
	    }
	    finally {
	    	httpClient.getConnectionManager().shutdown();
	    }
	    return strResult;
	}
	
	/**
	 * Same as HttpGet but without the shared store, so each call starts with the new client's own
	 * empty cookie store and keeps no cookies afterwards.
	 */
	public static String HttpGet2(String uri){
		HttpGet httpRequest = new HttpGet(uri);
		
	    String strResult = "";
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    try {	    	
	        HttpResponse httpResponse = httpClient.execute(httpRequest);
	        
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	            strResult = EntityUtils.toString(httpResponse.getEntity());
	        }
	        else {
	        	strResult = null;
	        }
	    }
	    catch (Exception e){
	    	e.printStackTrace();
	    	strResult = null;
	    }
	    finally {
	    	httpClient.getConnectionManager().shutdown();
	    }
	    return strResult;
	}
	
	/**
	 * Uses the shared pooled client. The header is added to the caller's request object itself, so
	 * passing the same request twice adds it twice.
	 */
	public static String executeHttpRequest(HttpUriRequest request)
			throws OutOfMemoryError {
		HttpClient httpClient = getClient();
		request.addHeader("Connection", "close");
		
		// Create a response handler
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			// Reads the body before checking the status, so an error reply is still read in full
			// first. A non-200 code becomes a SocketException, which the catch below turns into a
			// null return.
			public String handleResponse(HttpResponse response)
					throws ClientProtocolException, IOException {
				String responseStr = EntityUtils.toString(response.getEntity());
				int code = response.getStatusLine().getStatusCode();
				response.getEntity().consumeContent();
				
				if(code != 200){
					throw new SocketException("error code " + code);
				}
				return responseStr;
			}
		};
		
		try {
			// Any failure, whether an error status, a protocol error or an I/O error, is printed
			// and ends in the null return.
			return httpClient.execute(request, responseHandler);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes the text after the last dot anywhere in the path and matches it case-sensitively.
	 * "a.png" gives image/png, "photo.JPG" gives content/unknown, "a." has nothing after the dot,
	 * and "dir.v2/file" yields "v2/file"; both of those last two fall back to content/unknown.
	 */
	public static String getMimeType(File file){
		String file_path = file.getPath();
		String extension = null;
		int lastDot = file_path.lastIndexOf('.');
		
		if(lastDot  >= 0 && (lastDot + 1) < file_path.length())
			extension = file_path.substring(lastDot + 1);
		if(extension != null){
			if(extension.compareTo("jpg") == 0)
				return "image/jpeg";
			if(extension.compareTo("png") == 0)
				return "image/png";
			if(extension.compareTo("bmp") == 0)
				return "image/bmp";
		}		
		return "content/unknown";
	}
}
