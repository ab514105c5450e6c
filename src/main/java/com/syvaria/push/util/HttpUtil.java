/*
 * Sends push-service requests (version query, bind, unbind, unsubscribe, delivery confirmation and
 * client-id init) through one shared AsyncHttpClient. Each public async method posts a Runnable to
 * a single background HandlerThread, so requests run one at a time in posting order and block that
 * thread on execute().get() until a response arrives. URLs come from getRealUrl, which fills the
 * host placeholder from the saved current domain, the stored setting, or the default. Outcomes go
 * to ICallback: onError carries 1 for success or a failure code for that operation, and onResult
 * carries a response body or a cookie string.
 */
package com.syvaria.push.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.syvaria.library.tools.SystemUtil;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;
import com.ning.http.client.cookie.Cookie;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	private static final String TAG = "SyvariaPush_HttpUtil";
	/**
	 * Every message goes to the Android log under TAG.
	 */
	private static final CombinedLog jjlog = new CombinedLog(TAG);
	private static final String PUBLIC_PUSH_DOMAIN = "http://push.service.example";
	private static final String PUSH_VERSION_URL =    "%s/push/pushversion";
	
	private static final String PUSH_BIND_URL =       "%s/push/bind?v=1";
	private static final String PUSH_UNBIND_URL =     "%s/push/unBind?v=1";
	
	private static final String PUSH_CONFIRM_URL =    "%s/push/confirm?v=1";
	private static final String PUSH_UNSUBSCRIBE_URL ="%s/push/unsubscribe?v=1";
	private static final String PUSH_GET_SYVARIA_CLIENT_URL ="%s/init";
	
	/**
	 * 服务器操作的返回值状态
	 */
	private static final int STATUS_FAIL = 0;
	/**
	 * 操作成功
	 */
	private static final int STATUS_OK = 1;
	/**
	 * 操作成功，但是没有返回开放ID信息
	 */
	private static final int STATUS_OK_WITHOUT_OPENID = 2;
	
	/**
	 * Created once in the constructor and reused for every request; it is used only inside
	 * runnables that run on the http_biz thread.
	 */
	private AsyncHttpClient mHttpClient;
	/**
	 * volatile so that the double-checked lock in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile HttpUtil _instance;
	private static Object mLocker = new Object();
	/**
	 * Bound to the http_biz looper; every public async method posts its work here, which
	 * serializes the requests.
	 */
	private Handler mBizHandler;
	
	/**
	 * The outer null check skips locking once the instance exists; the second check inside mLocker
	 * stops two racing threads from both constructing one.
	 */
	public static HttpUtil getInstance(){
		if (_instance == null) {
			synchronized (mLocker) {
				if (_instance == null) {
					_instance = new HttpUtil();
				}
			}
		}
		return _instance;
	}
	
	private HttpUtil() {
		mHttpClient = new AsyncHttpClient();
		
		// The thread must be started first, because getLooper() waits until the running thread has
		// prepared its looper.
		final HandlerThread handlerThread = new HandlerThread("http_biz");
        handlerThread.start();
        mBizHandler = new Handler(handlerThread.getLooper());
	}
	
	
	/**
	 * Failure codes by operation: version 1002; bind 1004, or 1005 for an empty body; confirm
	 * 1006/1007; unsubscribe 1008/1009; unbind 1010/1011; client id 1102.
	 */
	public static interface ICallback {
		/**
		 * 操作结果的回掉
		 * @param errorCode 操作错误的信息，1 表示成功
		 */
		public void onError(int errorCode);
		/**
		 * 操作结果的回掉 包含结果信息
		 * @param result
		 * 获取服务器版本信息，为 版本的json串 形式
		 * 
		 */
		public void onResult(String result);
	}
	/**
	 * 向服务器请求版本信息
	 * @param context
	 * @param callback
	 */
	public void asyncGetPushVersion(final Context context, final ICallback callback) {
		mBizHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// The version JSON goes in the form field param, and the raw body is passed to
				// onResult without any status check.
				final AsyncHttpClient.BoundRequestBuilder builder = mHttpClient.preparePost(getRealUrl(PUSH_VERSION_URL));
				jjlog.debug("获取版本json JsonUtil.createPushVersionJson(context) = " + JsonUtil.createPushVersionJson(context));
				builder.addParameter("param", JsonUtil.createPushVersionJson(context));
				String data;
				try{
					Response response = builder.execute().get();
					data = response.getResponseBody();
					jjlog.debug("从服务器得到版本信息为 " + data);
				}catch (Throwable t) {
					jjlog.error("获取版本号异常, " + t.getMessage(), t);
					callback.onError(1002);
					t.printStackTrace();
					return;
				}
				// data may still be an error page or empty, because neither the HTTP status nor
				// the JSON content is examined.
				callback.onResult(data);
			}
		});
	}
	
	/**
	 * 绑定push服务
	 * @param openId
	 * @param callback
	 */
	public void asyncBindPushService(final Context context, final String openId, final String clientId, final List<String> subList, final ICallback callback) {
		jjlog.debug("个推 asyncBindPushService openId = " + openId + " 和clientId = " + clientId);
		mBizHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// When createBindJson returns an empty string, no request is sent and neither
				// callback method is called.
				String sub = JsonUtil.createBindJson(context, openId, clientId, subList);
				if (!TextUtils.isEmpty(sub)) {
					final AsyncHttpClient.BoundRequestBuilder builder = mHttpClient.preparePost(getRealUrl(PUSH_BIND_URL));
					jjlog.debug("个推 reportClient sub = " + sub);
					// Bind alone sends its JSON in the form field subscribe; the other POSTs use
					// param.
					builder.addParameter("subscribe", sub);
					
					try{
						Response response = builder.execute().get();
		                String body = response.getResponseBody();
		                jjlog.debug("个推 reportClient body = " + body);
		                
		                if (!TextUtils.isEmpty(body)) {
		                	JSONObject jo;
			                try {
								jo = new JSONObject(body);
								if (jo != null) {
									int status = jo.optInt("status");
									// Bind alone also accepts status 2, meaning OK without open-ID
									// information. A body without a status field reads as 0
									// through optInt and so reports 1004.
									if (STATUS_OK == status || STATUS_OK_WITHOUT_OPENID == status) {
										callback.onError(1);
									}else {
										callback.onError(1004);
									}
								}
							} catch (JSONException e) {
								callback.onError(1004);
								e.printStackTrace();
							}
		                }else {
		                	callback.onError(1005);
		                }
					}catch (InterruptedException e) {
						jjlog.error(e.getMessage(), e);
						callback.onError(1004);
						e.printStackTrace();
					} catch (ExecutionException e) {
						jjlog.error(e.getMessage(), e);
						callback.onError(1004);
						e.printStackTrace();
					} catch (IOException e) {
						jjlog.error(e.getMessage(), e);
						callback.onError(1004);
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * 解绑push服务
	 * @param clientId
	 * @param callback
	 */
	public void asyncUnbindPushService(final Context context, final String openId, final String clientId, final ICallback callback) {
		jjlog.debug("个推 退订 openId = " + openId + " 和 clientId = " + clientId);
		mBizHandler.post(new Runnable() {
					
			@Override
			public void run() {
				// Same flow as bind, but only status 1 counts as success; an empty unbind JSON
				// likewise sends nothing and calls nothing back.
				String sub = JsonUtil.createUnbindJson(context, openId, clientId);
				if (!TextUtils.isEmpty(sub)) {
					final AsyncHttpClient.BoundRequestBuilder builder = mHttpClient.preparePost(getRealUrl(PUSH_UNBIND_URL));
					jjlog.debug("个推 退订 sub = " + sub);
					builder.addParameter("param", sub);
					try{
						Response response = builder.execute().get();
						String body = response.getResponseBody();
						jjlog.debug("个推 退订 body = " + body);
						
		                if (!TextUtils.isEmpty(body)) {
		                	JSONObject jo;
			                try {
								jo = new JSONObject(body);
								if (jo != null) {
									int status = jo.optInt("status");
									if (STATUS_OK == status) {
										callback.onError(1);
									}else {
										callback.onError(1010);
									}
								}
							} catch (JSONException e) {
								callback.onError(1010);
								e.printStackTrace();
							}
		                }else {
		                	callback.onError(1011);
		                }
					}catch (InterruptedException e) {
						jjlog.error(e.getMessage(), e);
						callback.onError(1010);
						e.printStackTrace();
					} catch (ExecutionException e) {
						jjlog.error(e.getMessage(), e);
						callback.onError(1010);
						e.printStackTrace();
					} catch (IOException e) {
						jjlog.error(e.getMessage(), e);
						callback.onError(1010);
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * 退订 subList 中的订阅
	 * @param client_id
	 * @param subList 
	 * @param callback
	 */
	public void asyncUnsubscribe(final String client_id, final List<String> subList, final ICallback callback) {
		jjlog.debug("个推 退订 subList = " + subList);
		mBizHandler.post(new Runnable() {
			@Override
			public void run() {
				// No emptiness check here, so the request is sent whatever subList holds; the list
				// is converted to a JSON array inside the unsubscribe JSON.
				final AsyncHttpClient.BoundRequestBuilder builder = mHttpClient.preparePost(getRealUrl(PUSH_UNSUBSCRIBE_URL));
				builder.addParameter("param", JsonUtil.createUnsubscribeJson(client_id, JsonUtil.convertToJsonArray(subList)));
				try{
					Response response = builder.execute().get();
	                String body = response.getResponseBody();
	                jjlog.debug("个推 退订 body = " + body);
	                
	                if (!TextUtils.isEmpty(body)) {
	                	JSONObject jo;
		                try {
							jo = new JSONObject(body);
							if (jo != null) {
								int status = jo.optInt("status");
								// Only status 1 succeeds; any other status, unparsable JSON or
								// transport error reports 1008, while an empty body reports 1009.
								if (STATUS_OK == status) {
									callback.onError(1);
								}else {
									callback.onError(1008);
								}
							}
						} catch (JSONException e) {
							callback.onError(1008);
							e.printStackTrace();
						}
	                }else {
	                	callback.onError(1009);
	                }
	            
				}catch (InterruptedException e) {
					jjlog.error(e.getMessage(), e);
					callback.onError(1008);
					e.printStackTrace();
				} catch (ExecutionException e) {
					jjlog.error(e.getMessage(), e);
					callback.onError(1008);
					e.printStackTrace();
				} catch (IOException e) {
					jjlog.error(e.getMessage(), e);
					callback.onError(1008);
					e.printStackTrace();
				}
			}
		});
	}
	
	public void asyncReportConfirm(final String confirmJson, final ICallback callback) {
		jjlog.debug("个推 上报确认信息 confirmJson = " + confirmJson);
		mBizHandler.post(new Runnable() {
					
			@Override
			public void run() {
				final AsyncHttpClient.BoundRequestBuilder builder = mHttpClient.preparePost(getRealUrl(PUSH_CONFIRM_URL));
				// confirmJson is sent exactly as the caller built it.
				builder.addParameter("param", confirmJson);
				
				try{
					Response response = builder.execute().get();
	                String body = response.getResponseBody();
	                jjlog.debug("个推 reportConfirmInfo body = " + body);
	                
	                if (!TextUtils.isEmpty(body)) {
	                	JSONObject jo;
		                try {
							jo = new JSONObject(body);
							if (jo != null) {
								int status = jo.optInt("status");
								// Any status other than 1, bad JSON or a transport error reports
								// 1006; an empty body reports 1007.
								if (STATUS_OK == status) {
									callback.onError(1);
								}else {
									callback.onError(1006);
								}
							}
						} catch (JSONException e) {
							callback.onError(1006);
							e.printStackTrace();
						}
	                }else {
	                	callback.onError(1007);
	                }
	            
				}catch (InterruptedException e) {
					jjlog.error(e.getMessage(), e);
					callback.onError(1006);
					e.printStackTrace();
				} catch (ExecutionException e) {
					jjlog.error(e.getMessage(), e);
					callback.onError(1006);
					e.printStackTrace();
				} catch (IOException e) {
					jjlog.error(e.getMessage(), e);
					callback.onError(1006);
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 从服务器中请求得到一个Jeejen clientID,请求的同时需要声明好 SyvariaAppID, MobileID....
	 * @param context
	 * @param callback
	 */
	public void asyncGetSyvariaClientId(final Context context, final ICallback callback) {
		mBizHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Client-id init is a GET and carries identity in headers instead of a form
				// parameter: the device sign, the general app id and any saved client id.
				final AsyncHttpClient.BoundRequestBuilder builder = mHttpClient.prepareGet(getRealUrl(PUSH_GET_SYVARIA_CLIENT_URL));
				builder.addHeader("jj_mid", SystemUtil.getDeviceSign(context));
				builder.addHeader("jj_aid", SystemUtil.getGeneralAppId(context));
				builder.addHeader("Client-ID", SharepreferenceHelper.getClientId("syvaria_client_id"));
				try{
					Response response = builder.execute().get();
					List<Cookie> cookies = response.getCookies();
					if (cookies != null && !cookies.isEmpty()) {
						// Only the first cookie in the response is kept. It is persisted through
						// CookieUtil before onResult receives its toString(), so
						// CookieUtil.getSyvariaCookie can rebuild it afterwards.
						Cookie cookie = cookies.get(0);
						if (cookie != null) {
							jjlog.debug("从服务器得到Jeejen clientId Cookie " + cookie.getName());
							CookieUtil.saveSyvariaCookie(cookie);
							callback.onResult(cookie.toString());
						}else {
							callback.onError(1102);
						}
					}else {
						// A response with no cookies and a transport failure both report 1102.
						callback.onError(1102);
					}
				}catch (InterruptedException e) {
					jjlog.error("获取Jeejen clientId异常，InterruptedException, " + e.getMessage(), e);
					callback.onError(1102);
					e.printStackTrace();
				} catch (ExecutionException e) {
					jjlog.error("获取Jeejen clientId异常，ExecutionException, " + e.getMessage(), e);
					callback.onError(1102);
					e.printStackTrace();
				} catch (IOException e) {
					jjlog.error("获取Jeejen clientId异常，IOException, " + e.getMessage(), e);
					callback.onError(1102);
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 用当前保存的域名（没有时用设置 PREF_PUSH_DOMAIN，再没有时用默认推送域名）替换url中的域名占位
	 * 
	 * @param url
	 * @return realUrl
	 */
	private String getRealUrl(String url){
		String cur_domain = SharepreferenceHelper.getCurDomain();
		String realUrl = null;
		if (TextUtils.isEmpty(cur_domain)) {
			realUrl = String.format(url, SharepreferenceHelper.getPushServerSetting(SharepreferenceHelper.PREF_PUSH_DOMAIN, PUBLIC_PUSH_DOMAIN));
		}else {
			realUrl = String.format(url, cur_domain);
		}
		jjlog.debug("实际使用的realUrl = " + realUrl);
		return realUrl;
	}
}
