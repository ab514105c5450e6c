/*
 * Wraps the iFlytek cloud SpeechUnderstander behind the IAsr interface. The constructor configures
 * one understander, begin starts a session with a shared listener, and end or destroy stop it.
 * Each listener method turns an engine event (volume, begin, end, error or parsed result text)
 * into a post to the main thread, where it reaches whatever callback begin last stored. SDK
 * registration is guarded by a static flag shared by all instances, so later instances only create
 * their own understander.
 */
package com.syvaria.common.foundation.asr;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.UnderstanderResult;
import com.syvaria.home.SyvariaApplication;

import java.util.Locale;

public class IflytekAsr implements IAsr {
	private static final String LIB_NAME = "jeejenmsc";
	private static final String APP_ID = "YOUR_IFLYTEK_APP_ID";
	private Context mContext;
	private SpeechUnderstander mSpeechUnderstander;
	private IAsrCallback mCallback;
	/**
	 * Shared across instances so createUtility runs only on the first construction; it is set
	 * after the call and never reset.
	 */
	private static volatile boolean sIsLogined = false;
	private static final String TAG = "IflytekAsr";

	/**
	 * One listener object is reused for every session. Each method hops to the main thread and
	 * reads mCallback there, so the callback used is the one present when the post runs, which may
	 * have been replaced by begin or cleared by destroy.
	 */
	private SpeechUnderstanderListener mListener = new SpeechUnderstanderListener() {

		@Override
		public void onVolumeChanged(final int arg0, final byte[] arg1) {
			Log.d(TAG, "onVolumeChanaged");
			// Scales the engine volume into 0..5 by dividing by 5, rounding and capping at 5: 12
			// gives round(2.4)=2, 27 gives round(5.4)=5 and 30 gives 6, capped to 5.
			final int volume = Math.min(Math.round(arg0 / 5f), 5);
			SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
				public void run() {
					if (mCallback != null) {
						mCallback.onVolumeChanged(volume);
					}
				}
			});
		}

		@Override
		public void onError(SpeechError err) {
			Log.d(TAG, "onError err=" + err);
			final int errCode;
			// 20001 is reported to the callback as error 2
			if (err.getErrorCode() == 20001) {
				errCode = 2;
			} else {
				errCode = err.getErrorCode();
			}
			SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
				public void run() {
					if (mCallback != null) {
						mCallback.onFailed(errCode);
					}
				}

			});
		}

		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "onEndOfSpeech");
			SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
				public void run() {
					if (mCallback != null) {
						mCallback.onEnd();
					}
				}
			});
		}

		@Override
		public void onBeginOfSpeech() {
			Log.d(TAG, "onBeginOfSpeech");
			SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
				public void run() {
					if (mCallback != null) {
						mCallback.onBegin();
					}
				}
			});
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		}

		@Override
		public void onResult(final UnderstanderResult result) {
			Log.d(TAG, "onResult result=" + result);
			// A null result, an empty raw string or an empty parsed text is dropped silently, so
			// no onSucceed is delivered for it.
			if (null != result) {
				String text = result.getResultString();
				if (!TextUtils.isEmpty(text)) {
					// The raw result string is passed through JsonParser.parseIatResult, and only
					// its output is delivered.
					text = JsonParser.parseIatResult(text);
					if (!TextUtils.isEmpty(text)) {
						// Copied into a final local because the anonymous Runnable can only
						// capture final variables.
						final String text2 = text;
						SyvariaApplication.getInstance().runOnMainThread(
								new Runnable() {
									public void run() {
										if (mCallback != null) {
											mCallback.onSucceed(text2);
										}
									}
								});
					}
				}
			}
		};
	};

	public IflytekAsr(Context context) {
		mContext = context;
		init();
	}

	/**
	 * Runs from the constructor and creates mSpeechUnderstander, which begin, end and destroy use
	 * without a null check.
	 */
	private void init() {
		if (!sIsLogined) {
			SpeechUtility.createUtility(mContext, "appid="
					+ APP_ID + ",lib_name="
					+ LIB_NAME);
			sIsLogined = true;
		}
		mSpeechUnderstander = SpeechUnderstander.createUnderstander(mContext,
				null);

		mSpeechUnderstander.setParameter("cloud_grammar", null);
		// 设置口音
		mSpeechUnderstander.setParameter("accent", "mandarin");
		// 设置识别领域
		mSpeechUnderstander.setParameter("domain", "iat");
		// 设置音频采样率
		mSpeechUnderstander.setParameter("sample_rate", "16000");
		// 设置引擎
		mSpeechUnderstander.setParameter("engine_type", "cloud");

		/********************** 设置引擎模式 ********************************/
		mSpeechUnderstander.setParameter("engine_mode", "msc");

		// 设置语言
		mSpeechUnderstander.setParameter("language", "zh_cn");

		// Overrides the zh_cn set just above whenever the default locale's language is not
		// Chinese, so any non-zh locale asks for en_us, not only English ones.
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			mSpeechUnderstander.setParameter("language", "en_us");
		}
		// 设置静音超时
		mSpeechUnderstander.setParameter("vad_bos", "5000");

		mSpeechUnderstander.setParameter("asr_ptt", "1");

		// 设置音频格式和保存路径
		mSpeechUnderstander.setParameter("audio_format", "wav");
		// Audio of each session is written to msc/sud.wav under the external storage root, so
		// every session uses the same file path.
		mSpeechUnderstander.setParameter("asr_audio_path",
				Environment.getExternalStorageDirectory() + "/msc/sud.wav");
	}

	@Override
	public boolean isInited() {
		return true;
	}

	@Override
	public void begin(IAsrCallback callback) {
		// The callback is stored before starting because listener events read mCallback. A
		// non-zero start code is reported synchronously on the caller's thread rather than posted
		// to the main thread.
		mCallback = callback;
		int code = mSpeechUnderstander.startUnderstanding(mListener);
		if (code != 0) {
			mCallback.onFailed(code);
		}
	}

	@Override
	public void end() {
		mSpeechUnderstander.stopUnderstanding();
	}

	/**
	 * Stops any running session before releasing the understander; nothing in this class recreates
	 * the understander afterwards.
	 */
	@Override
	public void destroy() {
		mSpeechUnderstander.stopUnderstanding();
		mSpeechUnderstander.destroy();
		mCallback = null;
	}

	@Override
	public boolean isSupport() {
		String language = Locale.getDefault().getLanguage().toUpperCase();
		return language.equals("ZH") || language.equals("EN");
	}

}
