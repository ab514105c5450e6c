/*
 * Reacts to phone state broadcasts by updating launcher features and optionally announcing the
 * caller by text-to-speech. onReceive only queues the intent to a static worker HandlerThread. The
 * worker then updates Xiaomi repeated-call tracking, may hide the screen locker, and posts the
 * incoming-call cover to the main thread. On the first RINGING broadcast of a call it also decides
 * whether to speak. Speech goes through the shared TtsSpeak instance, which schedules, repeats and
 * cancels the announcement on the main thread until the phone stops ringing or a silence broadcast
 * arrives.
 */
package com.syvaria.home.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syvaria.common.AppEnv;
import com.syvaria.common.foundation.tts.ITTSCallback;
import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.foundation.tts.TTSTask;
import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.StringUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.foundation.IncomeCoverManager;
import com.syvaria.home.foundation.SyvariaYellowPageManager;
import com.syvaria.home.foundation.MiuiUtil;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.ScreenLocker;
import com.syvaria.library.log.JLogger;

public class PhoneStatusReceiver extends BroadcastReceiver {
    private static final JLogger logger = JLogger.getLogger(PhoneStatusReceiver.class.getSimpleName());

    public static final String ACTION_PHONE_STATE_CHANGED = "com.syvaria.family.phone_state_changed";
    public static final String ACTION_ANSWER_PHONE = "com.syvaria.family.answer_phone";
    public static final String ACTION_CANCEL_PHONE = "com.syvaria.family.cancel_phone";
    public static final String ACTION_MIUI_RING_STOP = "com.android.phone.action_ring_stop";

    public static final String ACTION_SILENCE_RING = "com.android.action.SLIENCE_RING";

    /**
     * Message code PhoneStatusWorkHandler dispatches to procIntentPhoneStateChange. Every other
     * code is ignored.
     */
    private static final int MSG_PHONE_STATE_CHANGE = 1;

    /**
     * Used both as the wait before speaking an unknown number and as the pause between repeated
     * announcements.
     */
    private static final long DELAY_SPEAK_MILLIS = 1500;

    /**
     * Set by the first RINGING state and cleared by any other state. Later RINGING broadcasts for
     * the same call therefore skip the speech decision.
     */
    private static volatile boolean sHasPhoneRinging = false;

    /**
     * One speaker for the whole process, so starting a new announcement replaces the previous
     * one's text and schedule.
     */
    private static final TtsSpeak ttsSpeak = new TtsSpeak();

    /**
     * Created lazily by prepareHandlerThread and shared by every receiver instance.
     */
    private static HandlerThread sPhoneHandlerThread;
    private static Handler sWorkHandler = null;

    /**
     * The pending delayed announcement for an unknown number, kept so it can be cancelled when the
     * call state moves on or a new announcement starts.
     */
    private static Runnable sYellowPageRunnable;

    /**
     * The handler thread is prepared even for outgoing-call broadcasts, which are then dropped.
     * Every other broadcast is handed over whole as the message object.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        prepareHandlerThread();
        final String action = intent.getAction();
        // Phone state changes are processed on the work thread
        if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_PHONE_STATE_CHANGE;
            msg.obj = intent;
            sWorkHandler.sendMessage(msg);
        }
    }

    /**
     * Starts a new thread and handler when none exists or the old thread has stopped. Messages are
     * therefore always sent to a live looper.
     */
    private static void prepareHandlerThread() {
        if (sPhoneHandlerThread == null || !sPhoneHandlerThread.isAlive()) {
            sPhoneHandlerThread = new HandlerThread("phone_status_receiver_work_handler");
            sPhoneHandlerThread.start();
            sWorkHandler = new PhoneStatusWorkHandler(sPhoneHandlerThread.getLooper());
        }
    }

    /**
     * Steps run in a fixed order: platform call tracking, screen locker, cover, the
     * once-per-ringing gate, then speech. Any Throwable, including one from speech lookup, is
     * logged and ends processing for that broadcast.
     */
    private static void procIntentPhoneStateChange(final Intent intent) {
        try {
            final String action = intent.getAction();

            final String state = StringUtil.getSafeString(intent
                    .getStringExtra(TelephonyManager.EXTRA_STATE));


            final String phoneNumber = PhoneStatusReceiver.getPhoneNumberInIntent(intent);
            logger.info("phone OnReceive action=" + action + " state=" + state + " phoneNumber=" + phoneNumber + " curPhoneNumber=" + phoneNumber);
            if (Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    MiuiUtil.updateRepeatedCall(phoneNumber);
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    MiuiUtil.resetRepeatedCall(phoneNumber);
                }
            }

            // Runs for every state, so any non-idle state can hide the lock view.
            checkAndHideScreenLocker(state);

            AppEnv.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doProcIncomeCover(action, state, phoneNumber);
                }
            });

            // Speak only once per ringing
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // The early return comes after the Xiaomi, screen-locker and cover steps, so those
                // still run for each repeated RINGING broadcast. Only the speech decision is
                // skipped.
                if (sHasPhoneRinging) {
                    return;
                } else {
                    sHasPhoneRinging = true;
                }
            } else {
                sHasPhoneRinging = false;
            }

            if (checkTtsCondition(action, state, phoneNumber)) {
                doSpeakContact(phoneNumber);
            } else {
                // Any state that fails the checks, for example IDLE or OFFHOOK after a ring,
                // cancels current speech and any delayed announcement still waiting.
                ttsSpeak.stop();
                if (sYellowPageRunnable != null) {
                    SyvariaApplication.getInstance().removeFromMainThread(sYellowPageRunnable);
                }
            }
        } catch (Throwable e) {
            logger.error("speak contact tts error.", e);
        }
    }


    /**
     * Prefers the incoming_number extra. If it is null or empty, falls back to the outgoing phone
     * number extra, which may also be null.
     */
    private static String getPhoneNumberInIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        final String phoneNumber;
        phoneNumber = intent.getStringExtra("incoming_number");
        if (TextUtils.isEmpty(phoneNumber)) {
            return intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
        }
        return phoneNumber;
    }


    /**
     * Every check must pass: build and user switches on, state RINGING, a usable TTS engine, a
     * known number, not one of this app's own answer or cancel actions, and on Xiaomi platforms
     * MiuiUtil's approval for this number.
     */
    private static boolean checkTtsCondition(String action, String state, String phoneNumber) {
        return BuildInfo.ENABLE_SPEAK_INCOME_PHONE
                && SettingBiz.getInstance().isEnableSpeakIncomePhone()
                && TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                && TTSManager.getInstance().checkTtsValid()
                && !TextUtils.isEmpty(phoneNumber)
                && !ACTION_ANSWER_PHONE.equals(action)
                && !ACTION_CANCEL_PHONE.equals(action)
                && (!Plaforms.getCurPlatformType().isXiaoMiPlatform() || MiuiUtil.canSpeakContact(AppEnv.context, phoneNumber));
    }

    /**
     * A saved contact name is spoken immediately. A yellow-page entry is spoken via
     * speakYellowPageName. An unknown number is spelled out digit by digit, and when spam
     * recognition is enabled it is delayed and flagged so the lookup is repeated at speaking time.
     */
    private static void doSpeakContact(String phoneNum) throws Throwable {

        final Context context = AppEnv.context;

        final String speakContactContent;

        boolean isDelaySpeak = false;

        final String phoneNumber = phoneNum;

        ContactInfo contact = ContactBiz.getInstance().findOneContactByPhoneNumber(
                PhoneNumberEx.valueOf(phoneNumber));

        if (contact != null) {
            speakContactContent = contact.contactName + UiUtil.getString(context, R.string.income_calling_comma)
                    + " " + UiUtil.getString(context, R.string.income_calling_hint);
        } else {
            if (BuildInfo.ENABLE_RECOGNITION_SPAM_PHONE) {
                SyvariaYellowPageManager.YellowPage yellowPage = SyvariaYellowPageManager.getInstance()
                        .queryYellowPage(context, phoneNumber);
                if (yellowPage != null) {
                    speakContactContent = speakYellowPageName(context, yellowPage);
                } else {
                    speakContactContent = jointSpeakStr(phoneNumber, context);
                    isDelaySpeak = true;
                }
            } else {
                speakContactContent = jointSpeakStr(phoneNumber, context);
            }

        }

        // Cancels any earlier delayed announcement before scheduling this one, so only one is
        // pending.
        if (isDelaySpeak) {
            if (sYellowPageRunnable != null) {
                SyvariaApplication.getInstance().removeFromMainThread(sYellowPageRunnable);
                sYellowPageRunnable = null;
            }
            final String s = speakContactContent;
            sYellowPageRunnable = new Runnable() {
                @Override
                public void run() {
                    ttsSpeak.start(context, phoneNumber, s, true);
                }
            };
            SyvariaApplication.getInstance().runOnMainThread(sYellowPageRunnable,
                    DELAY_SPEAK_MILLIS);
        } else {
            ttsSpeak.start(context, phoneNumber, speakContactContent, false);
        }
    }

    /**
     * For "110" the result is "1 1 0 ", then the comma string, a space and the hint string.
     */
    private static String jointSpeakStr(String phoneNumber, Context context) {
        String res = convertSpecialNumber(phoneNumber);
        String commaStr = UiUtil.getString(context, R.string.income_calling_comma);
        String hadStr = " " + UiUtil.getString(context, R.string.income_calling_hint);
        return res + commaStr + hadStr;
    }

    /**
     * Levels of -1 and levels below 260 both speak the entry's name. A level of 260 or more speaks
     * the fixed warning text instead of the name.
     */
    private static String speakYellowPageName(Context context, SyvariaYellowPageManager.YellowPage yellowPage) {

        final String speakContact;
        if (yellowPage.level == -1) {

            speakContact = yellowPage.name + UiUtil.getString(context, R.string.income_calling_comma)
                    + " " + UiUtil.getString(context, R.string.income_calling_hint);

        } else if (yellowPage.level >= 260) {

            speakContact = UiUtil.getString(context, R.string.warin_phone_title_speak);

        } else {
            speakContact = yellowPage.name + UiUtil.getString(context, R.string.income_calling_comma)
                    + " " + UiUtil.getString(context, R.string.income_calling_hint);
        }
        return speakContact;
    }

    /**
     * Holds the current announcement and replays it on the main thread while the phone rings.
     * start stores the text and schedules task after DELAY_MILLIS. task speaks once, and its
     * completion callback reschedules task DELAY_SPEAK_MILLIS later. stop, or a silence broadcast,
     * sets mInvalid, which ends the loop.
     */
    private static final class TtsSpeak {
        private static final Object mLocker = new Object();
        /**
         * Once true, neither task nor the completion callback speaks or reschedules, until start
         * clears it again.
         */
        private boolean mInvalid = false;
        private static final long DELAY_MILLIS = 2000;
        private String mSpeakContact;
        private String mPhoneNumber;
        private Context mContext;
        private boolean mIsYellowPage = false;

        /**
         * Receives the silence-ring and MIUI ring-stop actions registered by start and calls stop
         * on the main thread.
         */
        private BroadcastReceiver SILENCERING_TASK = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                });
            }
        };

        /**
         * Speaks only while still valid, still ringing and with non-empty text. A call that
         * arrives after stop or after ringing ends does nothing and schedules nothing further.
         */
        private Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mLocker) {
                    // Removes any other queued copy of itself so that only one run is pending.
                    SyvariaApplication.getInstance().removeFromMainThread(task);
                    if (!mInvalid && PhoneUtil.isRinging()
                            && !TextUtils.isEmpty(mSpeakContact)) {
                        logger.debug("task invalid=" + mInvalid + " speakContact=" + mSpeakContact
                                + " this=" + this + " TTSManager.getInstance()=" + TTSManager.getInstance());
                        TTSManager.getInstance().stop();
                        TTSTask taskObj = new TTSTask();
                        taskObj.content = mSpeakContact;
                        // Repeat the announcement while the phone keeps ringing
                        taskObj.callback = new ITTSCallback() {
                            @Override
                            public void onCompleted() {
                                synchronized (mLocker) {
                                    if (!mInvalid) {
                                        logger.debug("TtsSpeak onCompleted speakContact=" + mSpeakContact
                                                + " invalid=" + mInvalid);
                                        SyvariaApplication.getInstance().removeFromMainThread(task);
                                        SyvariaApplication.getInstance().runOnMainThread(task,
                                                DELAY_SPEAK_MILLIS);
                                    }
                                }
                            }
                        };
                        // For a number that was unknown when scheduled, the yellow-page lookup is
                        // retried on every run. A hit replaces the spelled-out digits with the
                        // entry's text.
                        if (mIsYellowPage) {
                            SyvariaYellowPageManager.YellowPage yellowPage = SyvariaYellowPageManager.getInstance()
                                    .queryYellowPage(mContext, mPhoneNumber);
                            if (yellowPage != null) {
                                taskObj.content = speakYellowPageName(mContext, yellowPage);
                            }
                        }
                        TTSManager.getInstance().speak(taskObj);
                    }
                }
            }
        };

        /**
         * Clears the text, stops the engine and unregisters the silence receiver, all under the
         * lock so no run of task can interleave.
         */
        public void stop() {
            synchronized (mLocker) {
                SyvariaApplication.getInstance().removeFromMainThread(task);
                logger.debug("TtsSpeak stop this=" + this);
                mInvalid = true;
                mSpeakContact = null;
                TTSManager.getInstance().stop();
                // Unregistering a receiver that is not currently registered throws. The exception
                // is swallowed so stop can be called any number of times.
                try {
                    SyvariaApplication.getInstance().unregisterReceiver(SILENCERING_TASK);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Overwrites any previous announcement and restarts the delay from now. The silence
         * receiver is registered on each call.
         */
        public void start(Context context, String phoneNumber, String speakContact,
                          boolean isYellowPage) {
            synchronized (mLocker) {
                logger.debug("TtsSpeak start=" + speakContact);
                mInvalid = false;
                mSpeakContact = speakContact;
                mContext = context;
                mPhoneNumber = phoneNumber;
                mIsYellowPage = isYellowPage;
                SyvariaApplication.getInstance().removeFromMainThread(task);
                SyvariaApplication.getInstance().runOnMainThread(task, DELAY_MILLIS);
                IntentFilter filter = new IntentFilter();
                filter.addAction(PhoneStatusReceiver.ACTION_SILENCE_RING);
                filter.addAction(PhoneStatusReceiver.ACTION_MIUI_RING_STOP);
                SyvariaApplication.getInstance().registerReceiver(SILENCERING_TASK, filter);
            }
        }
    }

    /**
     * Passes the call state to IncomeCoverManager only when the build flag and the launcher
     * setting both enable the cover. Otherwise the result is false.
     */
    private static boolean doProcIncomeCover(String action, String state, String phoneNumber) {
        boolean isCallingPhone = false;
        if (BuildInfo.ENABLE_INCOME_PHONE && LauncherConfig.getInstance().isEnableIncomeCover()) {
            isCallingPhone = IncomeCoverManager.getInstance(AppEnv.context).process(action, state, phoneNumber);
        }
        return isCallingPhone;
    }

    /**
     * Hides the lock view while the state is not IDLE, or while PhoneUtil still reports a call in
     * progress. Errors are printed and ignored so the rest of the processing continues.
     */
    private static void checkAndHideScreenLocker(String state) {
        try {
            if (BuildInfo.ENABLE_SCREEN_LOCKER && ScreenLocker.getInstance() != null && (!state.equals(TelephonyManager.EXTRA_STATE_IDLE) || PhoneUtil.isCalling())) {
                ScreenLocker.getInstance().hideLockView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a space after every character so the number is read digit by digit: "123" becomes "1 2
     * 3 ". A null or empty number gives "".
     */
    private static String convertSpecialNumber(String phoneNumber) {
        String result = "";
        if (!TextUtils.isEmpty(phoneNumber)) {
            StringBuilder phoneNumberB = new StringBuilder();
            for (int i = 0; i < phoneNumber.length(); i++) {
                phoneNumberB.append(phoneNumber.charAt(i)).append(' ');
            }
            result = phoneNumberB.toString();
        }
        return result;
    }

    /**
     * Runs on the worker HandlerThread's looper, so phone state intents are processed one at a
     * time, in arrival order.
     */
    private final static class PhoneStatusWorkHandler extends android.os.Handler {

        private PhoneStatusWorkHandler(android.os.Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_PHONE_STATE_CHANGE:
                    procIntentPhoneStateChange((Intent) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

}
