/*
 * Adapts the shared AiSound engine to BaseTTSProvider. The constructor prepares the engine,
 * registers one completion listener and marks the provider ready, and engine completion statuses
 * become onCompleted or onFailed calls on the provider's listener.
 */
package com.syvaria.common.foundation.tts;

import android.content.Context;

import com.syvaria.common.foundation.tts.aisound.AiSound;
import com.syvaria.common.util.LocaleUtil;

public class AiSoundTTSProvider extends BaseTTSProvider {

	private Context mContext;
	private AiSound.IAiSoundListener mListener = new AiSound.IAiSoundListener() {

		@Override
		public void onCompleted(int status) {
			// Status 0 counts as success; any other value is passed on as the failure code.
			if (status == 0) {
				completed();
			} else {
				failed(status);
			}
		}

		@Override
		public void onSpeakProgress(int current) {

		}

		@Override
		public void onSpeakBegin() {
		}
	};

	public AiSoundTTSProvider(Context context) {
		this.mContext = context;
		this.providerType = TTSProviderType.AISOUND;
		AiSound.prepare(this.mContext);
		AiSound.getInstance().registerListener(this.mListener);
		setInited();
	}

	@Override
	public void remount() {
		// Stops, destroys and then re-inits the same engine instance, so the engine restarts
		// without a new provider object.
		AiSound.getInstance().stop();
		AiSound.getInstance().destroy();
		AiSound.getInstance().init();
	}

	@Override
	public boolean speak(String content) {
		return AiSound.getInstance().speak(content);
	}

	@Override
	public boolean stop() {
		return AiSound.getInstance().stop();
	}

	@Override
	public boolean shutdown() {
		return AiSound.getInstance().destroy();
	}

	@Override
	public boolean checkTtsValid() {
		return LocaleUtil.isSupportLocale();
	}

	private void completed() {
		if (this.listener != null) {
			this.listener.onCompleted();
		}
	}

	private void failed(int err) {
		if (this.listener != null) {
			this.listener.onFailed(err);
		}
	}

}
