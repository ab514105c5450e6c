/*
 * Shows a notification and briefly wakes the screen when an MMS WAP push arrives while the app
 * runs in launcher mode. A single instance registers itself at runtime through prepareInstance and
 * is removed through unprepareInstance. The enable and disable methods share a lock and a flag, so
 * repeated calls neither register twice nor unregister a receiver that isn't registered. The
 * static screen wake lock is replaced on each push and released on the main thread three seconds
 * later.
 */
package com.syvaria.mms.transaction;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import com.syvaria.common.foundation.NotificationCenter;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.mms.ui.MmsListActivity;

import java.util.Calendar;

public class MmsReceiver extends BroadcastReceiver {

	
	private static final String TAG="SmsReceiver";
	
	
	private static Object ms_instanceLock=new Object();
	
	private static MmsReceiver ms_instance=null;
	 
	private static PowerManager _pm;
	
	private static PowerManager.WakeLock m_screenWakeLock=null;
	
	static {
		_pm = (PowerManager) SyvariaApplication.getInstance().getSystemService(Context.POWER_SERVICE);
	}
	
	public static void prepareInstance(){
		getInstance().enable();
	}
	
	public static void unprepareInstance(){
		getInstance().disable();
	}
	
	public static MmsReceiver getInstance(){
		if(ms_instance==null){
			synchronized (ms_instanceLock) {
				if(ms_instance==null)
					ms_instance = new MmsReceiver();
			}
		}
		return (ms_instance);
	}
	
	
	private Object enableLocker = new Object(); 
	private boolean enable=false;

	private Context mContext = SyvariaApplication.getInstance();
	
	private void enable(){
		synchronized (enableLocker) {
			if(!enable){
				// Matches only WAP pushes whose MIME type is the MMS message type. The maximum
				// priority puts this receiver ahead of other ordered-broadcast receivers for the
				// same action.
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
				try {
					filter.addDataType("application/vnd.wap.mms-message");
				} catch (IntentFilter.MalformedMimeTypeException e) {
				}
				filter.setPriority(Integer.MAX_VALUE);
				mContext.registerReceiver(this, filter);
				enable = true;
			}
		}
	}
	
	private void disable(){
		synchronized (enableLocker) {
			// Unregister only when registered, because unregistering a receiver that the context
			// doesn't hold throws IllegalArgumentException.
			if(enable){
				mContext.unregisterReceiver(this);
				enable = false;
			}
		}
	}
	 
	
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LauncherConfig.getInstance().isRunLauncherMode()) {
			try {
				// Release any lock left from an earlier push before the reference is replaced, so
				// a held lock is not lost.
				if (m_screenWakeLock != null) {
					m_screenWakeLock.release(); 
				}
				m_screenWakeLock = _pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "have some new msg");
				// Not reference counted, so a single release frees the lock however often acquire
				// ran.
				m_screenWakeLock.setReferenceCounted(false);
				m_screenWakeLock.acquire();
			} catch (Exception e) {
			}
			
			// Keeps the screen on for 3000 ms, then frees and clears the shared lock on the main
			// thread. Failures while acquiring are ignored, and the notification is still posted.
			SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					if (m_screenWakeLock != null) { 
						m_screenWakeLock.release();
						m_screenWakeLock = null;
					}
				}
			}, 3000);
			notify(context);
		}
	 
	}
	
	/**
	 * Posts the SMS-type notification with a fixed hint, with lights and vibration but no default
	 * sound. It opens the message list and is stamped with the current time.
	 */
	private void notify(Context context) {
		String unreadHint = null;
		String title = null;
		unreadHint = context.getString(R.string.mms_new_mms_hint);
		title = context.getString(R.string.mms_new_mms_hint);
		Intent pendIntent = new Intent(context, MmsListActivity.class);
		int flags = Notification.DEFAULT_LIGHTS;
		flags |= Notification.DEFAULT_VIBRATE;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_mms_logo);
		NotificationCenter.getInstance(NotificationCenter.NotificationType.SmsNotification).notify(title, R.drawable.ico_sms_notif, bitmap, unreadHint, pendIntent, flags,
				Calendar.getInstance().getTimeInMillis());
	}
 
}
