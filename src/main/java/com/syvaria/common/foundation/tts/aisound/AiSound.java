/*
 * Singleton front end to a native speech engine. prepare builds the one instance, which copies the
 * engine resource from assets on first use and creates the native engine; speak then runs
 * synthesis on a dedicated worker thread. Begin, progress and completion events are posted to the
 * handler of the thread that called prepare and delivered to the single registered listener.
 * Progress comes from the native audio callback registered in init, and stop and destroy shut the
 * native engine down.
 */
package com.syvaria.common.foundation.tts.aisound;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.iflytek.tts.TtsService.AudioData;
import com.iflytek.tts.TtsService.Tts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AiSound {
	public interface IAiSoundListener {
		void onCompleted(int code);

		void onSpeakBegin();

		void onSpeakProgress(int progress);
	}

	/**
	 * Handler() binds to the calling thread's Looper, so prepare must run on a thread with a
	 * Looper, and every listener callback arrives on that thread.
	 */
	private AiSound(Context context) {
		mContext = context;
		mMainHandler = new Handler();
		mThread = new HandlerThread("aisound-thread");
		mThread.start();
		mWorkHandler = new Handler(mThread.getLooper());
		init();
	}

	/**
	 * Creation is double-checked under sInstanceLocker, and later calls with another context are
	 * ignored; getInstance returns null until this has run.
	 */
	public static void prepare(Context context) {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new AiSound(context);
				}
			}
		}
	}

	public static AiSound getInstance() {
		return sInstance;
	}

	public void init() {
		String path = getResourcePath();
		// Native setup happens only when the resource file exists or was just copied; after a
		// failed copy no engine is created.
		if (checkResource(path)) {
			AudioData.setAudioCallback(mAudioCallback);
			Tts.JniCreate(path);
			Tts.JniSetParam(0x100, 0);
			Tts.JniSetParam(0x500, 3);
		}
	}

	public void registerListener(IAiSoundListener listener) {
		mListener = listener;
	}

	/**
	 * Returns false without queuing anything when JniIsPlaying reports 0. Otherwise the begin
	 * event is posted first. The worker then sets parameter 0x100 for this call (1 for country CN
	 * or TW, else 2), runs JniSpeak synchronously and posts completion with its return code.
	 */
	public boolean speak(final String content) {
		if (Tts.JniIsPlaying() == 0) {
			return false;
		}

		mMainHandler.post(ON_SPEAK_BEGIN_TASK);

		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				int code;
				Tts.JniSetParam(0x100, isSupportChinese(mContext) ? 1 : 2);
				code = Tts.JniSpeak(content);
				// The completion task is one shared object, so a code set by a later speak before
				// this post runs replaces the earlier code.
				ON_SPEAK_COMPLETED_TASK.setCode(code);
				mMainHandler.post(ON_SPEAK_COMPLETED_TASK);
			}
		});

		return true;
	}

	public boolean stop() {
		// Audio output is closed before the native stop; returns true only when JniStop returns 0.
		AudioData.close();
		int res = Tts.JniStop();
		if (res == 0) {
			return true;
		}
		return false;
	}

	public boolean destroy() {
		// Stops first, then releases the native engine; the result reflects only JniDestory.
		stop();
		int res = Tts.JniDestory();
		if (res == 0) {
			return true;
		}
		return false;
	}

	private Runnable ON_SPEAK_BEGIN_TASK = new Runnable() {
		@Override
		public void run() {
			// Removing this runnable drops its other queued posts, so several posts pending at
			// once produce a single callback.
			mMainHandler.removeCallbacks(this);
			if (mListener != null) {
				mListener.onSpeakBegin();
			}
		}
	};

	private AiSoundCompleted ON_SPEAK_COMPLETED_TASK = new AiSoundCompleted();

	private class AiSoundCompleted implements Runnable {
		@Override
		public void run() {
			mMainHandler.removeCallbacks(this);
			if (mListener != null) {
				mListener.onCompleted(mCode);
			}
		}

		private void setCode(int code) {
			mCode = code;
		}

		int mCode;
	}

	/**
	 * Native progress goes through one shared runnable: values 10, 20 and 30 arriving before the
	 * main thread runs give one onSpeakProgress(30).
	 */
	private AudioData.IAudioCallback mAudioCallback = new AudioData.IAudioCallback() {
		@Override
		public void onJniWatchCB(int nProcBegin) {
			ON_SPEAK_PROGRESS_TASK.setProgress(nProcBegin);
			mMainHandler.post(ON_SPEAK_PROGRESS_TASK);
		}
	};

	private AiSoundProgress ON_SPEAK_PROGRESS_TASK = new AiSoundProgress();

	private class AiSoundProgress implements Runnable {
		@Override
		public void run() {
			mMainHandler.removeCallbacks(this);
			if (mListener != null) {
				mListener.onSpeakProgress(mProgress);
			}
		}

		private void setProgress(int progress) {
			mProgress = progress;
		}

		int mProgress = 0;
	}

	// 首次使用时把资源文件从assets复制到应用目录
	private boolean checkResource(String path) {
		// An existing file is used without checking its contents. Otherwise the asset is copied in
		// 512-byte chunks until read returns -1; on IOException the partial file is deleted so the
		// next init tries again, and false is returned.
		boolean ok = true;
		File f = new File(path);
		if (!f.exists()) {
			InputStream is = null;
			FileOutputStream fileOutputStream = null;
			try {
				is = mContext.getAssets().open(
						"aisound/Resource.irf");
				// Creates the aisound directory under the files dir on the first copy.
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}

				f.createNewFile();
				fileOutputStream = new FileOutputStream(
						f.getAbsolutePath(), false);
				byte[] bytes = new byte[512];
				int len = 0;
				while ((len = is.read(bytes)) > 0) {
					fileOutputStream.write(bytes, 0, len);
				}
				fileOutputStream.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				f.delete();
				ok = false;
			} finally {
				closeQuietly(fileOutputStream);
				closeQuietly(is);
			}
		}

		return ok;
	}

	private String getResourcePath() {
		// Fixed location under the app's private files directory, where checkResource places the
		// copy.
		return mContext.getFilesDir().getAbsolutePath() + "/aisound/Resource.irf";
	}
	
	private static boolean isSupportChinese(Context cnt){
		// Uses the country of the resource configuration locale, not its language.
		Locale l = cnt.getResources().getConfiguration().locale;
		boolean isChn = "CN".equalsIgnoreCase(l.getCountry())
				|| "TW".equalsIgnoreCase(l.getCountry());
		return isChn;
	}

	private Context mContext;
	private IAiSoundListener mListener;
	private HandlerThread mThread;
	private Handler mMainHandler;
	private Handler mWorkHandler;

	private static final Object sInstanceLocker = new Object();
	private static AiSound sInstance;
}
