/*
 * Watches the message table through a ContentObserver and queues each changed message for the
 * popup. On a change whose Uri carries a row id, a worker thread loads the message. If it should
 * stay silent while its app runs and that app is running, it is only marked read. Otherwise, after
 * its delayTime, it is pushed onto the task cache and the popup activity is started unless one is
 * already showing.
 */
package com.syvaria.message.center;

import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.syvaria.message.center.util.AppUtil;
import com.syvaria.message.center.util.CombinedLog;
import com.syvaria.message.center.util.MessageProviderUtil;
import com.syvaria.message.model.Message;
import com.syvaria.message.model.MessageCenterModel;

import java.util.ArrayList;
import java.util.List;

public class DaemonService extends Service {
	public static final String DAEMON_SERVICE_ACTION = "com.syvaria.message.center.ACTION_START_DAEMONSERVICE";
	private static final String TAG = "MC_DaemonService";
	private CombinedLog logger = new CombinedLog(TAG);
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange, final Uri uri) {
			AppEnv.app.runOnWorkThread(new Runnable() {

				@Override
				public void run() {
					logger.debug("数据变化, uri = " + String.valueOf(uri));
					
					// A Uri whose last segment is not a number makes parseId throw, and such
					// changes are skipped.
					try {
						logger.debug("数据变化, uri.id = " + ContentUris.parseId(uri));
					} catch (NumberFormatException e) {
						logger.debug("数据变化, uri不带id，直接返回");
						return;
					}
					
					final Message msg = MessageProviderUtil.getMessageByUri(((Application) AppEnv.app).getApplicationContext(), uri);
					
					if (null == msg) {
						return;
					} else {
						if (!msg.isShowDialogIfAppAliving && AppUtil.checkPkgAliving(msg.pkgName)) {
						    List<Message> msgList = new ArrayList<Message>();
						    msgList.add(msg);
						    MessageProviderUtil.setMessageListAsRead(((Application) AppEnv.app).getApplicationContext(), msgList);
						} else {
							AppEnv.app.runOnWorkThread(new Runnable() {
								
								@Override
								public void run() {
								    AppEnv.app.addTask(msg.pkgName, msg.title + "_" + msg.uuid, uri);
								    
								    if (!AppUtil.isPopActAlived()) {
								        AppUtil.startPopupActivity(uri);
								    } 
								}
							}, msg.delayTime);
						}						
					}
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// notifyForDescendants is true, so changes reported on per-row Uris under the table Uri
		// also reach the observer.
		getContentResolver().registerContentObserver(
				MessageCenterModel.TableMessage.MESSAGE_URI, true, mContentObserver);
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mContentObserver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {        
	    // START_REDELIVER_INTENT asks the system to restart the service and redeliver its last
	    // intent after the process is killed, which registers the observer again.
	    return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
