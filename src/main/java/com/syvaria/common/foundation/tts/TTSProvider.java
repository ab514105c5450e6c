/*
 * Wraps the platform TextToSpeech as an OEM_TTS provider. Construction picks an engine package and
 * builds the engine; the init callback then applies speech rate, the completion listener and
 * language; speak, stop and shutdown then drive the live instance. Engine choice scans installed
 * TTS services (or engine-start activities below SDK 14), prefers the first non-blacklisted
 * package that checkTtsEngine accepts, and falls back to a blacklisted package only when the
 * device language is not Chinese. remount tears the engine down and rebuilds it through the same
 * path.
 */
package com.syvaria.common.foundation.tts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.syvaria.common.AppEnv;
import com.syvaria.common.util.AndroidSystemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TTSProvider extends BaseTTSProvider {

	private static final String TAG = "TTSProvider";
	private TextToSpeech mTts;
	private Context mContext;
	private float mSpeechRate = 1.0f;
	/**
	 * Engine packages taken only as a fallback: the scans skip them when looking for a preferred
	 * engine but remember the last one seen, which canUseBlackEngine then allows only outside a
	 * Chinese-language locale.
	 */
	private static final String[] BLACK_ENGINE_LIST = new String[] {"com.svox.pico", "com.google.android.tts"};
	
	/**
	 * Engine applied by the last selectEngine run, and whether its setEngineByPackageName call
	 * succeeded; starting at true makes the first call apply the engine.
	 */
	private String mLastEngine = null;
	private boolean mLastInitStatus = true;
	
	TTSProvider(Context context) {
		mContext = context;
		providerType = TTSProviderType.OEM_TTS;
		init();
	}
	
	/**
	 * Builds a fresh TextToSpeech; readiness arrives later through initListener, not when this
	 * returns.
	 */
	private void init() {
		if(AndroidSystemUtil.getSdkVersion() >= 14) {
			// On first construction and after shutdown (as in remount) mTts is null here, so
			// checkTtsEngine accepts every package and the first non-blacklisted service wins.
			String engine = getDefEngine();
			mTts = null;
			// 带引擎参数的构造函数通过反射调用
			try {
				Constructor<TextToSpeech> construct = TextToSpeech.class
						.getConstructor(Context.class , TextToSpeech.OnInitListener.class , String.class);
				mTts = construct.newInstance(mContext, initListener, engine);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			// Below SDK 14 the platform default engine is used, and the engine is chosen later in
			// selectEngine.
			mTts = new TextToSpeech(mContext, initListener);
		}
	}
	
	/**
	 * Applies the default engine and the default-locale language to the live engine. The work is
	 * skipped only when the engine is unchanged and the previous attempt failed: last X succeeded
	 * and X again means it is reapplied; last X failed and X again means it is skipped. Exceptions
	 * are printed and swallowed.
	 */
	private void selectEngine() {
		try {
			// With mTts live, getDefEngine probes candidates through setEngineByPackageName, so
			// each probe switches the engine before the chosen one is set below.
			String engine = getDefEngine();
			if (null == mLastEngine || null == engine || !mLastEngine.equals(engine) || mLastInitStatus) {
				int result = mTts.setEngineByPackageName(engine);
				Locale locale = Locale.getDefault();
				int result2 = mTts.setLanguage(locale);
				Log.d(TAG, "engine=" + engine 
						+ " result=" + result 
						+ " result2=" + result2 
						+ " mTts.isLanguageAvailable=" + mTts.isLanguageAvailable(locale));
				mLastEngine = engine;
				mLastInitStatus = (result == TextToSpeech.SUCCESS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void remount() {
		shutdown();
		init();
	}
	
	/**
	 * Runs once the engine reports back; on any status other than SUCCESS nothing is configured
	 * and setInited is not reached.
	 */
	private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {
			Log.d("TTSProvider", "initListener onInit status=" + status);
			if (status == TextToSpeech.SUCCESS) {
				mTts.setSpeechRate(mSpeechRate);
				mTts.setOnUtteranceCompletedListener(completedListener);
				// Engine and language are applied after rate and listener, and setInited comes
				// last, so it is reached only once configuration is done.
				selectEngine();
				setInited();
			}
		}
	};

	/**
	 * Forwards each finished utterance to the base-class listener when one is set; the utterance
	 * id is ignored.
	 */
	private TextToSpeech.OnUtteranceCompletedListener completedListener = new TextToSpeech.OnUtteranceCompletedListener() {

		@Override
		public void onUtteranceCompleted(String utteranceId) {
			if(listener != null) {
				listener.onCompleted();
			}
		}

	};
	
	@Override
	public boolean speak(String content) {
		Log.d("TTSProvider", "curTask.speakContent="+content);
		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mContext.getPackageName());
		Locale locale = mTts.getLanguage();
		String defE = mTts.getDefaultEngine();
		Log.d("TTSProvider", "language result=" + locale + " defEngine="
				+ defE);
			int result1 = mTts.speak(content, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
			Log.d("TTSProvider", "result = " + result1);
			if(result1 == TextToSpeech.SUCCESS){
				return true;
			}
		return false;
	}
	
	@Override
	public boolean stop() {
		if(mTts.stop() == TextToSpeech.SUCCESS) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean shutdown() {
		try {
			if(mTts != null) {
				mTts.stop();
				mTts.shutdown();
				mTts = null;
			}
			inited = false;
			return true;
		} catch(Exception e) {
			Log.d("TTSProvider", "destroy error="+e);
		}
		return false;
	}
	
	/**
	 * 检测TTS是否有效
	 * */
	@Override
	public boolean checkTtsValid() {
		PackageManager pm = AppEnv.context.getPackageManager();
		
		boolean result = true;
		String defVoicePackage = null;
		String defVoiceClass = null;
		String priVoicePackage = null;
		String priVoiceClass = null;
		
		if(AndroidSystemUtil.getSdkVersion() >= 14) {
			Intent intent = new Intent("android.intent.action.TTS_SERVICE");
			List<ResolveInfo> listInfo = pm.queryIntentServices(intent, 0);
			
			// Entries without serviceInfo are skipped. A blacklisted entry only records its
			// package and class, and the loop stops at the first accepted non-blacklisted engine.
			for(ResolveInfo ri : listInfo){
				if(ri.serviceInfo == null){
					continue;
				}
				boolean isBlack = checkInBlackList(ri.serviceInfo.packageName);
				if (isBlack) {
					defVoicePackage = ri.serviceInfo.packageName;
					defVoiceClass = ri.serviceInfo.name;
					continue;
				}
				// 优先选用可用的非黑名单引擎
				String engine = ri.serviceInfo.packageName;
				// When mTts exists, checkTtsEngine switches the live engine to this package as a
				// side effect.
				if (!checkTtsEngine(engine)) continue;
				priVoicePackage = ri.serviceInfo.packageName;
				priVoiceClass = ri.serviceInfo.name;
				break;
			}
			
			// Stops the blacklisted service only when one was found and the Chinese locale forbids
			// it.
			if(!canUseBlackEngine(defVoicePackage) && !TextUtils.isEmpty(defVoicePackage)) {
				Intent tmpIntent = new Intent();
				tmpIntent.setClassName(defVoicePackage, defVoiceClass);
				AppEnv.context.stopService(tmpIntent);
			}
			
			if (!TextUtils.isEmpty(priVoicePackage)) {
				Intent tmpIntent = new Intent();
				tmpIntent.setClassName(priVoicePackage, priVoiceClass);
				AppEnv.context.startService(tmpIntent);
			}
		} else {
			// Below SDK 14 engines are found as activities, and no service is started or stopped.
			Intent intent = new Intent("android.intent.action.START_TTS_ENGINE");
			List<ResolveInfo> listInfo = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo ri : listInfo) {
				if(ri.activityInfo != null) {
					boolean isBlack = checkInBlackList(ri.activityInfo.packageName);
					if (isBlack) {
						defVoicePackage = ri.activityInfo.packageName;
						defVoiceClass = ri.activityInfo.name;
						continue;
					}
					String engine = ri.activityInfo.packageName;
					if (!checkTtsEngine(engine)) continue;
					priVoicePackage = ri.activityInfo.packageName;
					priVoiceClass = ri.activityInfo.name;
					break;
				}
			}
		}
		
		if (TextUtils.isEmpty(priVoicePackage) && !canUseBlackEngine(defVoicePackage)) {
			result = false;
		}

		return result;
	}
	
	/**
	 * Accepts the package when setEngineByPackageName reports SUCCESS; with no engine yet it
	 * accepts every package without probing.
	 */
	private boolean checkTtsEngine(String engine) {
		if (mTts != null) {
			int result = mTts.setEngineByPackageName(engine);
			Locale locale = Locale.getDefault();
			return (result == TextToSpeech.SUCCESS);
		}
		return true;
	}

	/**
	 * Returns the first accepted non-blacklisted engine package, else the last blacklisted one
	 * seen if the locale allows it, else an empty string. For services [blacklisted A, B] with B
	 * accepted, the result is B; with only A under a Chinese locale, it is empty.
	 */
	private String getDefEngine() {
		PackageManager pm = AppEnv.context.getPackageManager();
		String defEngine = "";
		String defVoicePackage = null;
		String priVoicePackage = null;
		
		if(AndroidSystemUtil.getSdkVersion() >= 14) {
			Intent intent = new Intent("android.intent.action.TTS_SERVICE");
			List<ResolveInfo> listInfo = pm.queryIntentServices(intent, 0);
			
			for(ResolveInfo ri : listInfo){
				if(ri.serviceInfo == null){
					continue;
				}
				boolean isBlack = checkInBlackList(ri.serviceInfo.packageName);
				if (isBlack) {
					defVoicePackage = ri.serviceInfo.packageName;
					continue;
				}
				// 优先选用可用的非黑名单引擎
				String engine = ri.serviceInfo.packageName;
				if (!checkTtsEngine(engine)) continue;
				priVoicePackage = ri.serviceInfo.packageName;
				break;
			}
		} else {
			Intent intent = new Intent("android.intent.action.START_TTS_ENGINE");
			List<ResolveInfo> listInfo = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo ri : listInfo) {
				if(ri.activityInfo != null) {
					boolean isBlack = checkInBlackList(ri.activityInfo.packageName);
					if (isBlack) {
						defVoicePackage = ri.activityInfo.packageName;
						continue;
					}
					String engine = ri.activityInfo.packageName;
					if (!checkTtsEngine(engine)) continue;
					priVoicePackage = ri.activityInfo.packageName;
					break;
				}
			}
		}
		
		if (!TextUtils.isEmpty(priVoicePackage)) {
			defEngine = priVoicePackage;
		} else if(canUseBlackEngine(defVoicePackage)) {
			defEngine = defVoicePackage;
		}

		return defEngine;
	}
	
	private boolean canUseBlackEngine(String packageName) {
		// Allowed only when a package was found and the default language is not Chinese.
		if(!TextUtils.isEmpty(packageName) && !isLocaleChina()) return true;
		return false;
	}
	
	private boolean checkInBlackList(String packageName) {
		boolean ret = false;
		for(int i = 0; i < BLACK_ENGINE_LIST.length; ++i) {
			if (BLACK_ENGINE_LIST[i].equals(packageName)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Compares language codes only, so any Chinese locale matches whatever its country.
	 */
	private static boolean isLocaleChina() {
		return (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()));
	}

	private static boolean isLocaleEnglish() {
		return (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()));
	}
}
