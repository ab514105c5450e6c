/*
 * Singleton speech engine bound directly to its own native library, which plays the synthesized
 * PCM itself through an AudioTrack. prepare creates the one instance; it builds the track, starts
 * a worker thread and, after copying the engine resource from assets if absent, creates the native
 * engine. speak runs synthesis on the worker. During synthesis the native side calls the static
 * onJniOutData and onJniWatchCB hooks, which route audio to play and progress to the main-thread
 * handler. Begin, progress and completion events reach the single registered listener on the
 * thread that called prepare.
 */
package com.syvaria.common.foundation.tts.aisound;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AiSound2 {
	public interface IAiSoundListener {
		void onCompleted(int code);

		void onSpeakBegin();

		void onSpeakProgress(int progress);
	}

	private AiSound2(Context context) {
		mContext = context;
		// The track is created once here and reused for each utterance; play writes native PCM
		// into it unchanged, so the format set here decides how that data is read.
		mAudio = new AudioTrack(STREAM_TYPE, SAMPLE_RATE, FORMAT_CONFIGURATION,
				AUDIO_ENCODING, BUFFER_SIZE, MODE);
		// Handler() binds to the calling thread's Looper, so listener callbacks arrive on the
		// thread that called prepare.
		mMainHandler = new Handler();
		mThread = new HandlerThread("aisound-thread");
		mThread.start();
		mWorkHandler = new Handler(mThread.getLooper());
		init();
	}

	/**
	 * Creation is double-checked under sInstanceLocker; getInstance, and with it each native
	 * callback, depends on this having run.
	 */
	public static void prepare(Context context) {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new AiSound2(context);
				}
			}
		}
	}

	public static AiSound2 getInstance() {
		return sInstance;
	}

	public void init() {
		String path = getResourcePath();
		if (checkResource(path)) {
			JniCreate(path);
			JniSetParam(0x100, 1);
			JniSetParam(0x500, 3);
		}
	}

	public void registerListener(IAiSoundListener listener) {
		mListener = listener;
	}

	/**
	 * Returns false without queuing when JniIsPlaying reports 0. Otherwise it posts the begin
	 * event, synthesizes on the worker thread and posts a completion runnable carrying JniSpeak's
	 * return code.
	 */
	public boolean speak(final String content) {
		if (JniIsPlaying() == 0) {
			return false;
		}

		mMainHandler.post(ON_SPEAK_BEGIN_TASK);

		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				int code;
				code = JniSpeak(content);
				// A new completion runnable per call keeps each utterance's code separate even
				// when completions queue up.
				AiSoundCompleted task = new AiSoundCompleted();
				task.setCode(code);
				mMainHandler.post(task);
			}
		});

		return true;
	}

	public boolean stop() {
		// True only when JniStop returns 0; the AudioTrack is not touched, while close stops both.
		int res = JniStop();
		if (res == 0) {
			return true;
		}
		return false;
	}

	public boolean destroy() {
		// True only when JniDestory returns 0.
		int res = JniDestory();
		if (res == 0) {
			return true;
		}
		return false;
	}

	public void close() {
		// Stops the track before the native engine; the track is not released, so a later play
		// call starts it again.
		if (mAudio != null) {
			mAudio.stop();
		}
		JniStop();
	}

	/**
	 * Drops the chunk when the track is missing or not initialised. In stream mode write blocks
	 * until the bytes are queued, so the calling thread is paced by playback; play follows each
	 * write.
	 */
	private void play(int len, byte[] data) {
		if (mAudio == null) {
			Log.e("AiSound", " mAudio null");
			return;
		}

		if (mAudio.getState() != AudioTrack.STATE_INITIALIZED) {
			Log.e("AiSound", " mAudio STATE_INITIALIZED");
			return;
		}

		try {
			mAudio.write(data, 0, len);
			mAudio.play();
		} catch (Exception e) {
			Log.e("AiSound", e.toString());
		}
	}

	/**
	 * Progress uses one shared runnable, so values posted faster than the main thread runs
	 * collapse to the latest: 10, 20, 30 give one onSpeakProgress(30).
	 */
	private void onProgressChanged(int progress) {
		Log.d("AiSound", "onJniWatchCB  process begin = " + progress);
		ON_SPEAK_PROGRESS_TASK.setProgress(progress);
		mMainHandler.post(ON_SPEAK_PROGRESS_TASK);
	}

	private Runnable ON_SPEAK_BEGIN_TASK = new Runnable() {
		@Override
		public void run() {
			// Removing this runnable drops its other queued posts, so several pending begin posts
			// produce a single callback.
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
		// Same copy scheme using the asr asset. The partial file is deleted only after the streams
		// are closed in finally, so the next init retries the copy.
		boolean ok = true;
		File f = new File(path);
		if (!f.exists()) {
			InputStream is = null;
			FileOutputStream fileOutputStream = null;
			try {
				is = mContext.getAssets().open("asr/Resource.irf");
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
				ok = false;
			} finally {
				closeQuietly(fileOutputStream);
				closeQuietly(is);
			}
			if (!ok) {
				f.delete();
			}
		}

		return ok;
	}

	private String getResourcePath() {
		// Fixed location under the app's private files directory, where checkResource places the
		// copy.
		return mContext.getFilesDir().getAbsolutePath() + "/asr/Resource.irf";
	}

	// 由native层回调
	public static void onJniOutData(int len, byte[] data) {
		// Called from native code with a PCM chunk and routed to the singleton, so prepare must
		// have run before any synthesis.
		getInstance().play(len, data);
	}

	// 由native层回调
	public static void onJniWatchCB(int nProcBegin) {
		// Native progress hook; nProcBegin is passed unchanged to the listener through the
		// main-thread handler.
		getInstance().onProgressChanged(nProcBegin);
	}

	private Context mContext;
	private IAiSoundListener mListener;
	private HandlerThread mThread;

	private Handler mMainHandler;
	private Handler mWorkHandler;

	private static final Object sInstanceLocker = new Object();
	private static AiSound2 sInstance;

	private static final String TAG = "AiSound";
	/**
	 * 16 kHz mono 16-bit PCM is 32,000 bytes a second, so the 8,000-byte track buffer holds 250 ms
	 * of audio.
	 */
	private static final int SAMPLE_RATE = 16000;
	private static final int FORMAT_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private static final int BUFFER_SIZE = 8000;
	private static final int MODE = AudioTrack.MODE_STREAM;
	/**
	 * Created in the constructor and used by play and close.
	 */
	AudioTrack mAudio = null;

	/**
	 * Native entry points resolved against the library loaded in the static block below.
	 */
	static native int JniCreate(String res);

	static native int JniIsPlaying();

	static native int JniSpeak(String text);

	static native int JniStop();

	static native int JniDestory();

	static native int JniSetParam(int key, int value);

	static native int JniGetParam(int key);

	static native int JniGetVersion();

	static native boolean JniIsCreated();

	static {
		// Loads the native library when the class is first initialised, before any Jni call or
		// native callback can run.
		System.loadLibrary("syvariaAisound");
	}
}
