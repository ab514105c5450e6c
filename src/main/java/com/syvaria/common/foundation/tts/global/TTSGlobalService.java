/*
 * Exposes the app's text-to-speech engine to other processes as a bound service. onCreate builds
 * one binder and onBind hands that same binder to every client. Each binder method forwards to the
 * TTSManager singleton. speak converts the IPC task into the local task type and wraps the remote
 * callback, so completion is reported back across the process boundary.
 */
package com.syvaria.common.foundation.tts.global;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.foundation.tts.TTSProviderType;

public class TTSGlobalService extends Service {

	private static final String TAG = "Global_TTSService";
	
	/**
	 * Created in onCreate and returned by every onBind, so all clients share one binder instance.
	 */
	private ITTSBinder mBinder;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate......");
		mBinder = new ITTSBinder();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind......");
		return mBinder;
	}

	private class ITTSBinder extends IGlobalTTS.Stub
	{
		@Override
		public boolean speak(TTSTask task, final ITTSCallback callback) throws RemoteException
		{
			Log.d(TAG, "speak......");
			// A null task returns false before anything is built, so the client's callback is
			// never invoked in that case.
			if ( null == task )
			{
				return false;
			}
			
			Log.d(TAG, "content = " + task.content);
			// The IPC task is copied field by field into the local task type; content and the
			// before and after resource ids are the values carried over.
			com.syvaria.common.foundation.tts.TTSTask newTask = new com.syvaria.common.foundation.tts.TTSTask();
			newTask.content = task.content;
			newTask.beforeSourceResId = task.beforeSourceResId;
			newTask.afterSourceResId = task.afterSourceResId;
			// Relays local completion to the remote callback. A null callback is allowed and
			// completion is then only logged. A RemoteException, such as when the client process
			// has died, is printed and swallowed so it never propagates back into TTSManager.
			com.syvaria.common.foundation.tts.ITTSCallback cb = new com.syvaria.common.foundation.tts.ITTSCallback()
			{
				@Override
				public void onCompleted()
				{
					Log.d(TAG, "onCompleted invoked~callback = " + callback);
					if ( null != callback )
					{
						try
						{
							Log.d(TAG, "onCompleted invoked----------------~");
							callback.onCompleted();
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			newTask.callback = cb;
			return TTSManager.getInstance().speak(newTask);
		}

		@Override
		public boolean stop() throws RemoteException
		{
			Log.d(TAG, "stop......");
			return TTSManager.getInstance().stop();
		}

		@Override
		public void remount() throws RemoteException
		{
			Log.d(TAG, "remount......");
			TTSManager.getInstance().remount();
		}

		@Override
		public boolean isSpeaking() throws RemoteException
		{
			Log.d(TAG, "isSpeaking......");
			return TTSManager.getInstance().isSpeaking();
		}

		@Override
		public int getTtsProviderType() throws RemoteException
		{
			Log.d(TAG, "getTtsProviderType......");
			TTSProviderType ttsType = TTSManager.getInstance().getProviderType();
			// The provider type crosses IPC as its enum ordinal, so clients decode it by position;
			// reordering the TTSProviderType constants changes the numbers they receive.
			return ttsType.ordinal();
		}

		@Override
		public boolean checkTtsValid() throws RemoteException
		{
			Log.d(TAG, "checkTtsValid......");
			return TTSManager.getInstance().checkTtsValid();
		}

		@Override
		public boolean shutdown() throws RemoteException
		{
			return TTSManager.getInstance().shutdown();
		}
	}
}
