/*
 * Adapts the platform SpeechRecognizer to IAsr. init creates one recognizer whose listener turns
 * volume, speech begin and end, errors and the final result into IAsrCallback calls posted to the
 * main thread. begin checks that recognition is available, stores the callback and starts
 * listening with engine-specific intent extras, while end and destroy stop the recognizer. Partial
 * results, buffers, events and ready signals are only logged.
 */
package com.syvaria.common.foundation.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.syvaria.home.SyvariaApplication;
import com.miui.voicerecognizer.common.model.RecognitionResult;

public class MiuiAsr implements IAsr {
	private SpeechRecognizer mRecognizer;
	private IAsrCallback mCallback;
	private Context mContext;

	public MiuiAsr(Context context) {
		mContext = context;
		init();
	}

	private void init() {
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
		mRecognizer.setRecognitionListener(new RecognitionListener() {

			@Override
			public void onRmsChanged(float rmsdB) {
				// The rms value is rounded and capped at 5 with no scaling, so 3.4 gives 3 and 7.8
				// gives 8, then 5. Values below zero pass through as they are.
				final int volume = Math.min(Math.round(rmsdB), 5);
				Log.d("AsrProvider", "onRmsChanged " + volume);
				SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onVolumeChanged(volume);
						}
					}
				});
			}

			@Override
			public void onResults(Bundle results) {
				Log.d("AsrProvider", "onResults " + results);
				try {
					// Sets the app's class loader on the bundle so it can unmarshal the
					// RecognitionResult object from the extras.
					results.setClassLoader(mContext.getClassLoader());
					RecognitionResult rr = (RecognitionResult) results
							.getSerializable("android.speech.extra.RESULTS");
					// Only the raw text is delivered, and it is passed on without a null or empty
					// check.
					final String result = rr.mRawText;

					SyvariaApplication.getInstance().runOnMainThread(
							new Runnable() {

								@Override
								public void run() {
									if (mCallback != null) {
										mCallback.onSucceed(result);
									}
								}
							});
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure while reading the result, such as a missing or wrongly typed
					// entry, goes through this listener's onError, so the caller receives
					// onFailed(-1000001) on the main thread.
					onError(-1000001);
				}
			}

			@Override
			public void onReadyForSpeech(Bundle params) {
				Log.d("AsrProvider", "onReadyForSpeech " + params);
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
				Log.d("AsrProvider", "onPartialResults " + partialResults);
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
				Log.d("AsrProvider", "onEvent " + eventType);
			}

			@Override
			public void onError(final int errCode) {
				Log.d("AsrProvider", "onError " + errCode);
				SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onFailed(errCode);
						}
					}
				});
			}

			@Override
			public void onEndOfSpeech() {
				SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onEnd();
						}
					}
				});
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
			}

			@Override
			public void onBeginningOfSpeech() {
				SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onBegin();
						}
					}
				});
			}
		});
	}

	@Override
	public boolean isInited() {
		// Readiness is checked again on each call and depends on whether a recognition service is
		// available on the device.
		return SpeechRecognizer.isRecognitionAvailable(mContext);
	}
	
	@Override
	public void begin(IAsrCallback callback) {
		// When no recognition service is available, the failure is reported synchronously with
		// -1000000 and mCallback keeps its previous value.
		boolean available = SpeechRecognizer.isRecognitionAvailable(mContext);
		if (!available) {
			if (callback != null) {
				callback.onFailed(-1000000);
			}
			return;
		} else {
			mCallback = callback;

			// The intent carries only extras for the recognizer service; no action or language is
			// set here.
			Intent intent = new Intent();
			intent.putExtra("engine_type", "mix");
			String param = "asr_sch=1,plain_result=1";
			intent.putExtra("params", param);
			intent.putExtra("calling_package", mContext.getPackageName());
			mRecognizer.startListening(intent);
		}
	}

	@Override
	public void end() {
		mRecognizer.stopListening();
	}

	@Override
	public void destroy() {
		// Exceptions from cancel or destroy are caught and printed. If one is thrown, mCallback is
		// left set.
		try {
			mRecognizer.cancel();
			mRecognizer.destroy();
			mCallback = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSupport() {
		// Always supported, whatever the locale.
		return true;
	}
}
