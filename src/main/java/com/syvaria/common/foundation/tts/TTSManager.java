/*
 * Serializes spoken text through one provider. speak queues a TTSTask, and speak0 starts the head
 * of the queue only when no task is current and the provider reports ready. The provider's speak
 * runs on a dedicated handler thread, and its listener callbacks clear the current task, release
 * audio focus, post the task's callback to the main handler and start the next task. A five-minute
 * watchdog on the main handler ends a task that never reports back, and taskLocker guards both
 * tasks and curTask.
 */
package com.syvaria.common.foundation.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.syvaria.common.AppEnv;
import com.syvaria.home.BuildInfo;

import java.util.ArrayList;
import java.util.List;

public class TTSManager {

	private Context mContext;
	private static final String TAG = "TTSManager";
	private static TTSManager instance = null;
	private static final Object instanceLocker = new Object();
	private final Object taskLocker = new Object();
	private BaseTTSProvider mTtsProvider;
	private List<TTSTask> tasks = new ArrayList<TTSTask>();
	private TTSTask curTask = null;
	private static final int speakTimeout = 300000;
	
	private Object enableLocker = new Object();
	private boolean enable = false;
	private AudioManager mAudioManager;
	
	private HandlerThread mWorkThread = null;
	private Handler mHandler = null;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			
		}
	};
	
	/**
	 * Fires speakTimeout (300000 ms) after a task starts: runs the task's callback directly on the
	 * main thread, drops the task and starts the next one, without stopping the provider.
	 */
	private Runnable monitorTask = new Runnable() {

		@Override
		public void run() {
			synchronized (taskLocker) {
				TTSTask task = curTask;
				if (task != null && task.callback != null) {
					task.callback.onCompleted();
				}
				curTask = null;
				speak0();
			}
		}
	};
	
	private ITTSListener listener = new ITTSListener() {

		@Override
		public void onFailed(int cause) {
			synchronized (taskLocker) {
				TTSManager.this.mAudioManager.abandonAudioFocus(TTSManager.this.mAudioFocusChangeListener);
				stopMonitor();
				if (curTask != null) {
					final TTSTask task = curTask;
					// On cause 600002 the task's callback still gets onCompleted; any other cause
					// ends the task with no callback. The queue advances either way.
					if (cause == 600002) {
						if (task.callback != null) {
							AppEnv.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									task.callback.onCompleted();
								}
							});
						}
					}
					curTask = null;
				}
				speak0();
			}
		}

		@Override
		public void onCompleted() {
			synchronized (taskLocker) {
				Log.d(TAG, "onCompleted");
				final TTSTask task;
				TTSManager.this.mAudioManager.abandonAudioFocus(TTSManager.this.mAudioFocusChangeListener);
				stopMonitor();
				task = curTask;
				curTask = null;
				// When no task was current, as after stop() or the watchdog, nothing is posted and
				// the queue is not advanced from here.
				if (task != null) {
					if (task.callback != null) {
						AppEnv.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								task.callback.onCompleted();
							}
						});
					}
					speak0();
				} 
			}
		}

		@Override
		public void onInited() {
			synchronized (taskLocker) {
				Log.d(TAG, "onInited");
				// Readiness drops any in-flight task without calling its callback, then starts the
				// queue.
				if (curTask != null) {
					curTask = null;
				}
				speak0();
			}
		}
	};

	private TTSManager(Context context) {
		this.mContext = context;
		this.mWorkThread = new HandlerThread("tts-thread");
		this.mWorkThread.start();
		this.mHandler = new Handler(this.mWorkThread.getLooper());
        this.mAudioManager = (AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void prepare() {
		TTSManager.getInstance().enable();
	}

	public static void unprepare() {
		TTSManager.getInstance().disable();
	}

	public static TTSManager getInstance() {
		if (instance == null) {
			synchronized (instanceLocker) {
				// The second check inside the lock keeps two racing first callers from each
				// building an instance.
				if (instance == null) {
					instance = new TTSManager(AppEnv.context);
				}
			}
		}
		return instance;
	}

	public TTSProviderType getProviderType() {
		return this.mTtsProvider == null ? TTSProviderType.UnKnown : this.mTtsProvider.providerType;
	}

	private void disable() {
		synchronized (this.enableLocker) {
			if (enable) {
				this.mAudioManager.abandonAudioFocus(this.mAudioFocusChangeListener);
				this.mTtsProvider = null;
				enable = false;
			}
		}
	}

	private void enable() {
		synchronized (this.enableLocker) {
			// Picks one provider from build flags, AiSound first, then TingTing, otherwise the
			// default TTSProvider, and registers the shared listener; calls made while already
			// enabled keep the existing provider.
			if (!enable) {
				if (BuildInfo.ENABLE_AISOUND_VOICE_HELPER) {
					this.mTtsProvider = new AiSoundTTSProvider(this.mContext);
				} else if (BuildInfo.ENABLE_TINGTING_VOICE_HELPER) {
					this.mTtsProvider = new SndaTTSProvider(this.mContext);
				} else {
					this.mTtsProvider = new TTSProvider(this.mContext);
				}
				this.mTtsProvider.registerListener(listener);
				enable = true;
			}
		}
	}

	public boolean speak(TTSTask task) {
		boolean result = false;
		// Tasks are accepted only while enabled, and the result is true only if this call started
		// a task, so a task queued behind another returns false.
		if (enable) {
			synchronized (taskLocker) {
				tasks.add(task);
				result = speak0();
			}
		}
		return result;
	}
	
	public boolean isSpeaking() {
		return curTask != null;
	}

	public boolean stop() {
		boolean result = false;
		synchronized (taskLocker) {
			TTSManager.this.mAudioManager.abandonAudioFocus(TTSManager.this.mAudioFocusChangeListener);
			stopMonitor();
			if (this.mTtsProvider != null) {
				result = this.mTtsProvider.stop();
				// curTask is cleared only when the provider confirms the stop; queued tasks stay
				// and wait for the next speak0.
				if (result) {
					synchronized (taskLocker) {
						curTask = null;
					}
				}
			}
		}
		return result;
	}

	public boolean shutdown() {
		boolean result = false;
		synchronized (taskLocker) {
			this.mAudioManager.abandonAudioFocus(this.mAudioFocusChangeListener);
			stopMonitor();
			// Unlike stop, this also empties the queue before the provider is shut down.
			synchronized (taskLocker) {
				curTask = null;				
				tasks.clear();
			}
			if (this.mTtsProvider != null) {
				result = this.mTtsProvider.shutdown();
			}
		}
		return result;
	}
	
	public void remount() {
		stopMonitor();
		if (this.mTtsProvider != null) {
			this.mTtsProvider.remount();
		}
	}

	public boolean checkTtsValid() {
		// True when disabled or without a provider, otherwise the provider's own answer.
		return (enable) && (this.mTtsProvider != null) ? this.mTtsProvider.checkTtsValid() : true;
	}

	private boolean speak0() {
		boolean result = false;
		synchronized (taskLocker) {
			if (this.mTtsProvider != null) {
				// An unready provider is remounted here, and a task starts only if the provider
				// then reports ready at once; otherwise the queue waits for a later callback or
				// speak call.
				if (!this.mTtsProvider.isInited()) {
					this.mTtsProvider.remount();
				}
				if (curTask == null && this.mTtsProvider.isInited() && tasks.size() > 0) {
					curTask = tasks.remove(0);
					startMonitor();
					final TTSTask task = curTask;
					// Focus is taken for a transient gain before the text goes to the work thread,
					// and is released by the listener callbacks, stop and shutdown.
					this.mAudioManager.requestAudioFocus(this.mAudioFocusChangeListener, 7, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The provider is read again on the work thread because disable may
							// have cleared it after the post.
							final BaseTTSProvider provider = TTSManager.this.mTtsProvider;
							if (provider == null || !provider.speak(task.content)) {
								synchronized (taskLocker) {
									// A refused task ends as a spoken one does, so the queue moves on.
									if (curTask == task) {
										listener.onCompleted();
									}
								}
							}
						}
					});
					result = true;
				}
			}
		}
		return result;
	}

	private void startMonitor() {
		// Cancels any earlier watchdog so that only the current task's deadline is pending.
		this.stopMonitor();
		AppEnv.mainHandler.postDelayed(monitorTask, speakTimeout);
	}

	private void stopMonitor() {
		AppEnv.mainHandler.removeCallbacks(monitorTask);
	}
}
