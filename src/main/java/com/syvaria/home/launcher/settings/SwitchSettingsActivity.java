/*
 * Shows one on/off switch screen, picked by an integer extra in the starting intent. onCreate
 * turns the extra into a SettingType, and create() builds the matching BaseSwitchSetting subclass,
 * handing it mCallback. That object supplies the screen texts and the first checkbox state. Each
 * checkbox change calls set(), which stores the value, sometimes only after a confirmation dialog,
 * and reports the state to show through mCallback, which writes it back onto the checkbox. The two
 * TTS-based settings can copy a bundled voice engine package into the app's files directory on a
 * background task and open the system package installer.
 */
package com.syvaria.home.launcher.settings;

import static com.syvaria.common.util.FileUtil.closeQuietly;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.foundation.tts.TTSProviderType;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.FileUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.ScreenLocker;
import com.syvaria.home.launcher.widget.SyvariaCheckBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SwitchSettingsActivity extends BaseActivity {
    /**
     * Key of the int extra holding SettingType.toInt(). startSwitchSettingsAct writes it and
     * initData reads it back with a default of -1.
     */
    private static final String EXTRA_SETTING_TYPE = "extra_setting_type";

    public enum SettingType {
        UNKNOWN, HOME_LOCK, SMS_VOICE, DIAL_VOICE, SPEAK_INCOME,
        STATUS_BAR, MOBILE_INTERNET_LOCK, INCOME_PHPNE_COVER, LOCK_SCREEN, LAUNCHER_NOTIFICATION;

        /**
         * The intent carries the ordinal, so the order of the constants must match the cases in
         * valueOf(int): HOME_LOCK is 1 and LAUNCHER_NOTIFICATION is 9.
         */
        public int toInt() {
            return ordinal();
        }

        /**
         * Inverse of toInt(). 0, the -1 default used when the extra is missing, and any number
         * outside 1..9 all map to UNKNOWN, which makes the activity finish.
         */
        public static SettingType valueOf(int i) {
            SettingType settingType;
            switch (i) {
                case 1:
                    settingType = HOME_LOCK;
                    break;
                case 2:
                    settingType = SMS_VOICE;
                    break;
                case 3:
                    settingType = DIAL_VOICE;
                    break;
                case 4:
                    settingType = SPEAK_INCOME;
                    break;
                case 5:
                    settingType = STATUS_BAR;
                    break;
                case 6:
                    settingType = MOBILE_INTERNET_LOCK;
                    break;
                case 7:
                    settingType = INCOME_PHPNE_COVER;
                    break;
                case 8:
                    settingType = LOCK_SCREEN;
                    break;
                case 9:
                    settingType = LAUNCHER_NOTIFICATION;
                    break;
                default:
                    settingType = UNKNOWN;
                    break;
            }
            return settingType;
        }
    }

    /**
     * This view and the four below are looked up in setupView. They stay null when initData fails,
     * because setupView is then skipped.
     */
    private View mLayoutSetting;
    private TextView mTextTopbar;
    private TextView mTextTitle;
    private TextView mTextDesc;
    private SyvariaCheckBox mCheckBoxSetting;

    /**
     * Fixed once in initData. mSwitchSetting is built from it and is used for the rest of the
     * activity's life.
     */
    private SettingType mSettingType;
    private BaseSwitchSetting mSwitchSetting;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before the intent is checked, so it is inflated even when the
        // activity finishes at once.
        super.setContentView(R.layout.act_settings_switch);

        // initData must run before the views are looked up. When it fails, the activity finishes
        // without touching them.
        boolean ret = initData();
        if (!ret) {
            finish();
        } else {
            setupView();
            initView();
            bindEvent();
        }
    }

    /**
     * mSwitchSetting is null only when the type was UNKNOWN and the activity finished in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mSwitchSetting != null) {
            mSwitchSetting.destroy();
        }
    }

    /**
     * resume() does nothing in every subclass except LauncherNotificationSwitchSetting. That
     * subclass re-reads its state there, so the checkbox catches up after the user comes back from
     * the system accessibility screen.
     */
    public void onResume() {
        super.onResume();
        if (mSwitchSetting != null) {
            mSwitchSetting.resume();
        }
    }

    /**
     * Returns false for a missing extra, 0, or any out-of-range number. All of these map to
     * UNKNOWN, and create() then returns null.
     */
    private boolean initData() {
        mSettingType = SettingType.valueOf(getIntent().getIntExtra(EXTRA_SETTING_TYPE, -1));
        mSwitchSetting = create(this, mCallback, mSettingType);
        // create() returns null exactly for UNKNOWN, so each condition currently catches the same
        // case.
        boolean ret = (mSettingType != SettingType.UNKNOWN &&
                mSwitchSetting != null);
        return ret;
    }

    /**
     * The casts assume these ids point to a TextView and a SyvariaCheckBox in act_settings_switch.
     * Any other view type throws ClassCastException here.
     */
    private void setupView() {
        mLayoutSetting = findViewById(R.id.layout_setting);
        mTextTopbar = (TextView) findViewById(R.id.text_topbar);
        mTextTitle = (TextView) findViewById(R.id.layout_title);
        mTextDesc = (TextView) findViewById(R.id.text_switch_desc);
        mCheckBoxSetting = (SyvariaCheckBox) findViewById(R.id.checkbox_setting);
    }

    /**
     * The checkbox gets its first value before bindEvent attaches the change listener, so this
     * setChecked never reaches set().
     */
    private void initView() {
        mTextTopbar.setText(mSwitchSetting.getTopbarTitle());
        mTextTitle.setText(mSwitchSetting.getSettingName());
        mTextDesc.setText(mSwitchSetting.getSettingDesc());
        mCheckBoxSetting.setChecked(mSwitchSetting.isEnabled());
    }

    private void bindEvent() {
        // Tapping anywhere on the row toggles the checkbox, which then runs set() through the
        // change listener.
        mLayoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxSetting.setChecked(!mCheckBoxSetting.isChecked());
            }
        });
        mCheckBoxSetting.setOnCheckedChangeListener(new SyvariaCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View buttonView, boolean isChecked) {
                doAction(isChecked);
            }
        });
    }

    /**
     * The boolean from set() is ignored. Any correction of the checkbox arrives only through
     * mCallback.onSet.
     */
    private void doAction(boolean isChecked) {
        mSwitchSetting.set(isChecked);
    }

    /**
     * Passing UNKNOWN opens an activity that finishes at once.
     */
    public static void startSwitchSettingsAct(Context context, SettingType type) {
        // type must not be null, because toInt() is called on it.
        Intent i = new Intent(context, SwitchSettingsActivity.class);
        i.putExtra(EXTRA_SETTING_TYPE, type.toInt());
        context.startActivity(i);
    }

    /**
     * Field initializers run when the activity is constructed, so this callback exists before
     * onCreate passes it to create(). It puts the stored state back onto the checkbox. If that
     * programmatic change reaches onCheckedChanged again, set() finds the value already matches
     * and returns false, and that is what ends the loop.
     */
    private ISwitchCallback mCallback = new ISwitchCallback() {
        @Override
        public void onSet(boolean enabled, boolean finish) {
            // Only enabled is applied. The finish flag that the settings pass is not read here.
            // The checkbox already exists by now, because set() and resume() only run after
            // setupView.
            mCheckBoxSetting.setChecked(enabled);
        }
    };

    /**
     * Returns null for UNKNOWN. A new SettingType needs a case here as well as in valueOf(int), or
     * the activity finishes as soon as it opens.
     */
    public static BaseSwitchSetting create(Context context, ISwitchCallback callback, SettingType st) {
        // A null st throws NullPointerException at the switch. UNKNOWN has no case, so setting
        // stays null.
        BaseSwitchSetting setting = null;
        switch (st) {
            case HOME_LOCK:
                setting = new HomeLockSwitchSetting(context, callback);
                break;
            case SMS_VOICE:
                setting = new SmsVoiceSwitchSetting(context, callback);
                break;
            case DIAL_VOICE:
                setting = new DialVoiceSwitchSetting(context, callback);
                break;
            case SPEAK_INCOME:
                setting = new SpeakIncomeSwitchSetting(context, callback);
                break;
            case STATUS_BAR:
                setting = new StatusBarSwitchSetting(context, callback);
                break;
            case MOBILE_INTERNET_LOCK:
                setting = new MobileInternetLockSwitchSetting(context, callback);
                break;
            case INCOME_PHPNE_COVER:
                setting = new IncomePhoneSwitchSetting(context, callback);
                break;
            case LOCK_SCREEN:
                setting = new LockScreenSwitchSetting(context, callback);
                break;
            case LAUNCHER_NOTIFICATION:
                setting = new LauncherNotificationSwitchSetting(context, callback);
                break;
        }
        return setting;
    }

    /**
     * enabled is the state the checkbox should show. The settings pass finish as true after most
     * completed writes, and as false in most reports made while a dialog is still open.
     */
    private interface ISwitchCallback {
        public void onSet(boolean enabled, boolean finish);
    }

    /**
     * One subclass per SettingType. The getters supply the screen texts and the initial checkbox
     * state. set() receives the new checkbox value and reports the outcome through mCallback.
     * destroy() dismisses any dialog the setting still shows.
     */
    private static abstract class BaseSwitchSetting {
        /**
         * initData passes the activity itself. Dialogs built from it therefore belong to this
         * screen, and ProgressDialog.show in installVoice gets an activity context.
         */
        protected Context mContext;
        protected ISwitchCallback mCallback;

        /**
         * Private, so only the subclasses nested in this activity can call it.
         */
        private BaseSwitchSetting(Context context, ISwitchCallback callback) {
            this.mContext = context;
            this.mCallback = callback;
        }

        /**
         * Every subclass returns the same string here as from getSettingName().
         */
        abstract String getTopbarTitle();

        abstract String getSettingName();

        abstract String getSettingDesc();

        /**
         * Read fresh on each call. set() compares the request against it first, so it must reflect
         * the stored state and not the checkbox.
         */
        abstract boolean isEnabled();

        /**
        * return true:if isChecked not the same mSetting
        *           false:isChecked has the same mSetting
        */
        abstract boolean set(boolean isChecked);

        /**
         * Called from the activity's onDestroy. Subclasses that keep a dialog dismiss it here.
         */
        abstract void destroy();

        /**
         * Called from the activity's onResume, which on first start runs right after onCreate.
         */
        abstract void resume();
    }

    private static class HomeLockSwitchSetting extends BaseSwitchSetting {
        private HomeLockSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_lock_launcher_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_lock_launcher_title);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_home_lock_desc);
        }

        @Override
        boolean isEnabled() {
            return SettingBiz.getInstance().isEnableLockLauncher();
        }

        /**
         * No write happens until the user presses OK. Example: the stored value is off and the
         * user checks the box. A dialog opens and the checkbox is sent back to off. OK then stores
         * on and checks the box again, while Cancel re-sends the stored off value.
         */
        @Override
        boolean set(final boolean isChecked) {
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }

            SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
            // The dialog wording follows the requested direction: the lock hint for turning on,
            // the unlock hint for turning off.
            String content = (isChecked ?
                    mContext.getString(R.string.settings_lock_launcher_dialog_hint) :
                    mContext.getString(R.string.settings_unlock_launcher_dialog_hint));
            builder.setContent(content);
            builder.setButtonOK(mContext.getString(R.string.alert_btn_ok_text), new SyvariaAlertDialog.IDialogClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    SettingBiz.getInstance().enableLockLauncher(isChecked);
                    // The toast is chosen from the value read back after enableLockLauncher, not
                    // from isChecked.
                    if (SettingBiz.getInstance().isEnableLockLauncher()) {
                        ToastUtil.showTimeShort(mContext.getString(R.string.lock_launcher_hint));
                    } else {
                        ToastUtil.showTimeShort(mContext.getString(R.string.unlock_launcher_hint));
                    }
                    // Runs after every confirmed write, whichever way the lock was set.
                    SettingBiz.getInstance().checkAndCloseMobileInternet();
                    if (mCallback != null) {
                        mCallback.onSet(isChecked, true);
                    }
                }
            });
            builder.setButtonCancel(mContext.getString(R.string.alert_btn_cancel_text), new SyvariaAlertDialog.IDialogClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    if (mCallback != null) {
                        mCallback.onSet( isEnabled(), false);
                    }
                }
            });
            // The dialog is not kept in a field, so this class's destroy() has nothing to dismiss.
            builder.create().show();
            // Runs right after show() returns, before the user answers. It resets the checkbox to
            // the stored value while the dialog is open.
            if (mCallback != null) {
                mCallback.onSet(isEnabled(), false);
            }
            return true;
        }

        @Override
        void destroy() {

        }

        @Override
        void resume() {

        }
    }

    private static class SmsVoiceSwitchSetting extends BaseSwitchSetting {

        /**
         * Holds the progress dialog from the last install request, so destroy() can dismiss it.
         * Each install click replaces it.
         */
        private ProgressDialog mTtsDialog;

        private SmsVoiceSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_sms_voice_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_sms_voice_title);
        }

        @Override
        String getSettingDesc() {
            // The description depends only on the OEM type reported by OemManager.
            return OemManager.getInstance().getOemType() == OemType.SYVARIA ?
                    mContext.getString(R.string.settings_sms_syvaria_voice_desc) :
                    mContext.getString(R.string.settings_sms_voice_desc);
        }

        @Override
        boolean isEnabled() {
            // Shows on only when the flag is set and a TTS engine is valid. The switch therefore
            // reads off once the engine becomes invalid, even if the flag is still stored as on.
            boolean isValid = TTSManager.getInstance().checkTtsValid();
            return SettingBiz.getInstance().isEnableSmsVoice() && isValid;
        }

        @Override
        boolean set(boolean isChecked) {
            // isEnabled() includes the engine check, so with no valid engine this switch reads as
            // off. A request to turn it off is then a no-op.
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }

            // Turning this on with no valid TTS engine offers an install for the TingTing
            // provider, or a toast for any other provider. Off is stored either way. Only a valid
            // engine stores on.
            if(isChecked){
                // Checked again here because the engine state can change between calls.
                boolean isValid = TTSManager.getInstance().checkTtsValid();
                if (!isValid ) {
                    boolean isSyvariaProvider = TTSManager.getInstance().getProviderType() == TTSProviderType.TingTing;
                    if (isSyvariaProvider) {
                        SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
                        builder.setContent(mContext.getString(R.string.tts_invalid_hint));
                        builder.setButtonOK(mContext.getString(R.string.alert_install_text), new SyvariaAlertDialog.IDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                // installVoice returns at once with its progress dialog. The
                                // install itself runs in InstallTtsTask.
                                mTtsDialog = installVoice(mContext, mTtsDialog);
                            }
                        });
                        // Cancel has no listener, because the checkbox was already reported off
                        // below before the user answers.
                        builder.setButtonCancel(mContext.getString(R.string.alert_btn_cancel_text), null);
                        Dialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        ToastUtil.showTimeShort(mContext.getString(R.string.mms_new_sms_tts_not_install));
                    }
                    // Example: no valid engine and the user checks the box. The flag is stored off
                    // and the checkbox goes back to off, even if the install later succeeds. The
                    // user has to check the box again after installing.
                    SettingBiz.getInstance().enableSmsVoice(false);
                    if (mCallback != null) {
                        mCallback.onSet(false,false);
                    }
                }
                // isValid and !isValid are tested separately, but since they are exclusive exactly
                // one of the two branches runs.
                if(isValid){
                    SettingBiz.getInstance().enableSmsVoice(true);
                    if (mCallback != null){
                        mCallback.onSet(true,true);
                    }
                }
            }else{
                SettingBiz.getInstance().enableSmsVoice(false);
                if(mCallback != null){
                    mCallback.onSet(false,true);
                }
            }
            return true;
        }

        @Override
        void destroy() {
            // A dialog still showing is dismissed when the activity is destroyed.
            if (mTtsDialog != null && mTtsDialog.isShowing()) {
                mTtsDialog.dismiss();
                mTtsDialog = null;
            }
        }

        @Override
        void resume() {

        }
    }

    private static class DialVoiceSwitchSetting extends BaseSwitchSetting {
        private DialVoiceSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_dial_voice_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_dial_voice_title);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_dial_voice_desc);
        }

        @Override
        boolean isEnabled() {
            return SettingBiz.getInstance().isEnableDialVoice();
        }

        @Override
        boolean set(boolean isChecked) {
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }
            SettingBiz.getInstance().enableDialVoice(isChecked);
            if (mCallback != null){
                mCallback.onSet(isChecked,true);
            }
            return true;
        }

        @Override
        void destroy() {

        }

        @Override
        void resume() {

        }
    }

    private static class SpeakIncomeSwitchSetting extends BaseSwitchSetting {

        /**
         * Holds the progress dialog returned by installVoice, so destroy() can dismiss it.
         */
        private Dialog mTtsDialog;

        private SpeakIncomeSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_speak_phone_number);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_speak_phone_number);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_speak_income_desc);
        }

        @Override
        boolean isEnabled() {
            // Same rule as the SMS setting: on only when the stored flag is set and a TTS engine
            // is valid.
            boolean tts = TTSManager.getInstance().checkTtsValid();
            return SettingBiz.getInstance().isEnableSpeakIncomePhone() && tts;
        }

        @Override
        boolean set(boolean isChecked) {
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }

            if(isChecked) {
                boolean isValid = TTSManager.getInstance().checkTtsValid();
                // Same install dialog or toast as the SMS setting. Unlike there, the code carries
                // on below and calls setCustomRing(false).
                if (!isValid) {
                    boolean isSyvariaProvider = TTSManager.getInstance().getProviderType() == TTSProviderType.TingTing;
                    if (isSyvariaProvider) {
                        SyvariaAlertDialog.Builder builderVoice = new SyvariaAlertDialog.Builder(mContext);
                        builderVoice.setContent(mContext.getString(R.string.tts_invalid_hint));
                        builderVoice.setButtonOK(mContext.getString(R.string.alert_install_text), new SyvariaAlertDialog.IDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                mTtsDialog = installVoice(mContext, mTtsDialog);
                            }
                        });
                        builderVoice.setButtonCancel(mContext.getString(R.string.alert_btn_cancel_text), null);
                        Dialog ttsDialog  = builderVoice.create();
                        ttsDialog.show();

                    } else {
                        ToastUtil.showTimeShort( mContext.getString(R.string.mms_new_sms_tts_not_install));
                    }
                }

                // The request is setCustomRing(isValid), but the result is read back from
                // isEnableSpeakIncomePhone(), which may stay false. The checkbox follows the
                // read-back value, and a failure toast is shown when it is off.
                SettingBiz.getInstance().setCustomRing(isValid);
                boolean isEnableSpeakIncomePhone = SettingBiz.getInstance().isEnableSpeakIncomePhone();
                if (!isEnableSpeakIncomePhone){
                    ToastUtil.showTimeShort( mContext.getString(R.string.setting_set_ring_failed));
                }
                if (mCallback != null){
                    // finish is true only when an engine was valid, so a request made without an
                    // engine reports finish as false.
                    mCallback.onSet(isEnableSpeakIncomePhone,isValid);
                }
            } else {
                // Turning off goes through the same setCustomRing call, with false.
                SettingBiz.getInstance().setCustomRing(false);
                if (mCallback != null){
                    mCallback.onSet(false,true);
                }
            }

            return true;
        }

        @Override
        void destroy() {
            if (mTtsDialog != null && mTtsDialog.isShowing()) {
                mTtsDialog.dismiss();
                mTtsDialog = null;
            }
        }

        @Override
        void resume() {

        }
    }



    /**
     * The stored state lives in system settings under
     * _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND, read directly here and written through
     * SettingBiz.
     */
    private static class StatusBarSwitchSetting extends BaseSwitchSetting {
        private StatusBarSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_status_bar_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_status_bar_title);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_status_bar_desc);
        }

        @Override
        boolean isEnabled() {
            // A missing key reads as 0 and shows off, any non-zero value shows on, and an
            // exception while reading shows on.
            int openStatusBarVal = 0;
            try {
                openStatusBarVal = Settings.System.getInt(mContext.getContentResolver(),
                        _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND,
                        0
                );
                return (openStatusBarVal == 0) ? false : true;
            } catch (Exception e) {
                return true;
            }
        }

        @Override
        boolean set(boolean isChecked) {
            // isEnabled() returns true when reading the key throws, so in that case a request to
            // turn it on is a no-op.
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }
            try{
                // If setStatusBarEnable throws, the checkbox is flipped back to the opposite of
                // the request and set returns false. Example: checking the box with a failing
                // write sends onSet(false), and the checkbox returns to off.
                SettingBiz.getInstance().setStatusBarEnable(isChecked);
                if (mCallback != null){
                    mCallback.onSet(isChecked,true);
                }
                return true;
            }catch(Exception e){
                if(mCallback != null){
                    mCallback.onSet(!isChecked,true);
                }
                return false;
            }

        }



        @Override
        void destroy() {

        }

        @Override
        void resume() {

        }
    }

    /**
     * Changes in either direction take effect only after the user confirms. mDialog keeps the
     * confirmation so destroy() can close it.
     */
    private static class MobileInternetLockSwitchSetting extends BaseSwitchSetting {
        private Dialog mDialog;

        private MobileInternetLockSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_mobile_internet_lock_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_mobile_internet_lock_title);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_mobile_internet_lock_desc);
        }

        @Override
        boolean isEnabled() {
            return LauncherConfig.getInstance().isEnableMobileInternetLock();
        }

        @Override
        boolean set(final boolean isChecked) {
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }

            // The dialog text follows the requested direction: enable wording when turning on,
            // disable wording when turning off.
            int dialogContentId = isChecked ?
                    R.string.settings_mobile_internet_lock_enable_dialog_content:
                    R.string.settings_mobile_internet_lock_disable_dialog_content;
            SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
            builder.setContent(mContext.getString(dialogContentId));
            builder.setButtonOK(mContext.getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    // Writes and reports isChecked before looking at mobile data. A write that
                    // does not stick therefore still shows isChecked on the checkbox.
                    LauncherConfig.getInstance().enableMobileInternetLock(isChecked);
                    if (mCallback != null) {
                        mCallback.onSet(isChecked, true);
                    }

                    // Mobile data is closed only when the lock is enabled after the write.
                    if (LauncherConfig.getInstance().isEnableMobileInternetLock()) {
                        SettingBiz.getInstance().checkAndCloseMobileInternet();
                    }
                }
            });
            // Cancel has no listener. The checkbox already shows the stored value from the onSet
            // call below.
            builder.setButtonCancel(mContext.getString(R.string.text_cancel), null);
            mDialog = builder.create();
            mDialog.show();

            // Runs as soon as the dialog is shown. It resets the checkbox to the stored value
            // until OK is pressed.
            if (mCallback != null) {
                mCallback.onSet(isEnabled(), false);
            }

            return true;
        }

        @Override
        void destroy() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        @Override
        void resume() {

        }
    }

    /**
     * isEnabled() reads off whenever BuildInfo.ENABLE_INCOME_PHONE is false. In that case a
     * request to turn it off does nothing, and turning it on stores the config but still shows
     * off.
     */
    private static class IncomePhoneSwitchSetting extends BaseSwitchSetting {
        private Dialog mDialog;

        private IncomePhoneSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_income_phone_cover_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_income_phone_cover_title);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_income_phone_cover_desc);
        }

        @Override
        boolean isEnabled() {
            // When BuildInfo.ENABLE_INCOME_PHONE is false this is always false, whatever the
            // stored config says.
            return BuildInfo.ENABLE_INCOME_PHONE && LauncherConfig.getInstance().isEnableIncomeCover();
        }

        @Override
        boolean set(final boolean isChecked) {
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }

            // Only enabling asks for confirmation. Disabling is written at once.
            if (isChecked) {
                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
                builder.setContent(mContext.getString(R.string.settings_income_phone_enable_dialog_content));
                builder.setButtonOK(mContext.getString(R.string.text_ok), new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // Writes isChecked, which is always true in this branch, and checks the
                        // box again.
                        LauncherConfig.getInstance().enableIncomeCover(isChecked);
                        if (mCallback != null) {
                            mCallback.onSet(isChecked, true);
                        }
                    }
                });
                builder.setButtonCancel(mContext.getString(R.string.text_cancel), null);
                // Kept in mDialog so destroy() can dismiss it if the activity ends while it is
                // showing.
                mDialog = builder.create();
                mDialog.show();
            } else {
                LauncherConfig.getInstance().enableIncomeCover(isChecked);
            }

            // Reports the stored value. It is unchanged while the enable dialog is open, and
            // already false after a disable.
            if (mCallback != null) {
                mCallback.onSet(isEnabled(), false);
            }

            return true;
        }

        @Override
        void destroy() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        @Override
        void resume() {

        }
    }

    /**
     * Writes at once with no confirmation, and turns ScreenLocker on or off to match.
     */
    private static class LockScreenSwitchSetting extends BaseSwitchSetting {
        private LockScreenSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_lock_screen_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_lock_screen_title);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_lock_screen_desc);
        }

        @Override
        boolean isEnabled() {
            return LauncherConfig.getInstance().isEnableLockScreen();
        }

        @Override
        boolean set(final boolean isChecked) {
            // Prepared before the early return so that ScreenLocker.getInstance() is non-null
            // further down. It is built on the application context, not on this activity.
            if (ScreenLocker.getInstance() == null) {
                ScreenLocker.prepare(SyvariaApplication.getInstance());
            }
            boolean isSame = (isEnabled() == isChecked);
            if (isSame) {
                return false;
            }

            // The write happens first, and the ScreenLocker call below depends on reading the
            // value back.
            LauncherConfig.getInstance().enableLockScreen(isChecked);
            // enable() or disable() follows the value read back after the write, not isChecked.
            if (LauncherConfig.getInstance().isEnableLockScreen()) {
                ScreenLocker.getInstance().enable();
            } else {
                ScreenLocker.getInstance().disable();
            }

            if (mCallback != null) {
                // Reports isChecked even when the value read back differs, so the checkbox can
                // disagree with the locker state.
                mCallback.onSet(isChecked, true);
            }

            return true;
        }

        @Override
        void destroy() {

        }

        @Override
        void resume() {

        }
    }

    /**
     * Turning on needs both the SettingBiz flag and the launcher config. When the flag cannot be
     * set directly, the system accessibility settings are offered instead.
     */
    private static class LauncherNotificationSwitchSetting extends BaseSwitchSetting {
        private Dialog mDialog;

        private LauncherNotificationSwitchSetting(Context context, ISwitchCallback callback) {
            super(context, callback);
        }

        @Override
        String getTopbarTitle() {
            return mContext.getString(R.string.settings_launcher_notification_title);
        }

        @Override
        String getSettingName() {
            return mContext.getString(R.string.settings_launcher_notification_title);
        }

        @Override
        String getSettingDesc() {
            return mContext.getString(R.string.settings_launcher_notification_desc);
        }

        @Override
        boolean isEnabled() {
            // On only when both the launcher config and the SettingBiz flag are on.
            return LauncherConfig.getInstance().isEnableLauncherNotification() && SettingBiz.getInstance().isEnableLauncherNotification();
        }

        @Override
        boolean set(final boolean isChecked) {
            // Both flags must be on for isEnabled() to be true. With only one of them on, checking
            // the box is not treated as a no-op.
            boolean isSame = isEnabled() == isChecked;
            if (isSame) {
                return false;
            }

            // setEnableLauncherNotification is tried first. The launcher config is stored as on
            // only if SettingBiz then reports the flag as on. The condition below is the same as
            // !isChecked || isEnableLauncherNotification.
            if (isChecked) {
                // Attempted only when turning on. The result is not returned, so it is read back
                // on the next line.
                SettingBiz.getInstance().setEnableLauncherNotification();
            }
            boolean isEnableLauncherNotification = SettingBiz.getInstance().isEnableLauncherNotification();
            if (!isChecked || (isChecked && isEnableLauncherNotification)) {
                // Turning off writes only the launcher config. The SettingBiz flag is left as it
                // is, and isEnabled() still reads off because both must be on.
                LauncherConfig.getInstance().enableLauncherNotification(isChecked);
                if (mCallback != null) {
                    mCallback.onSet(isChecked, true);
                }
                return true;
            } else {
                // Otherwise the checkbox goes back to off and the user is offered the system
                // accessibility settings. The config is stored as on only if that screen actually
                // starts.
                if (mCallback != null) {
                    mCallback.onSet(!isChecked, false);
                }

                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
                String content = mContext.getString(R.string.settings_launcher_notification_enable_dialog_hint);
                builder.setContent(content);
                String ok = mContext.getString(R.string.settings_launcher_notification_now_setting);
                builder.setButtonOK(ok, new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            mContext.startActivity(intent);
                            // Runs only if startActivity did not throw. Example: the user enables
                            // the service in accessibility settings and returns. resume() then
                            // reads both flags and checks the box if both are on.
                            LauncherConfig.getInstance().enableLauncherNotification(isChecked);
                        } catch (Exception e) {
                            ToastUtil.showTimeShort(mContext.getString(R.string.settings_launcher_notification_accessibility_failed));
                        }
                    }
                });

                builder.setButtonCancel(mContext.getString(R.string.text_cancel), null);
                mDialog = builder.create();
                mDialog.show();
                // Returns true even though nothing was stored yet. The activity ignores this
                // value.
                return true;
            }
        }

        @Override
        void destroy() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        @Override
        void resume() {
            // Re-syncs the checkbox from stored state after every return to this screen, including
            // a return from the accessibility settings.
            if (mCallback != null) {
                mCallback.onSet(isEnabled(), false);
            }
        }
    }

    /**
     * Must be called on the main thread, since it builds and shows a dialog. The dialog click
     * handlers that call it run there. It returns the progress dialog at once while the copy runs
     * on the task's worker thread.
     */
    private static ProgressDialog installVoice(Context context, Dialog ttsdlg) {
        // Indeterminate and not cancelable. InstallTtsTask dismisses it in onPostExecute.
        ProgressDialog dlg = ProgressDialog.show(context,
                null, context.getString(R.string.processing), true, false);
        InstallTtsTask task = new InstallTtsTask(context, dlg);
        task.execute();
        return dlg;
    }

    /**
     * doInBackground copies and launches the installer on a worker thread. onPostExecute closes
     * the progress dialog on the main thread. The task's parameters and progress values are not
     * used.
     */
    private static class InstallTtsTask extends AsyncTask<Object, Object, Boolean> {
        private Context mContext;
        private Dialog mDialog;
        /**
         * The device path is tried first. The two asset names are fallbacks, copied byte for byte
         * into tts.apk whatever their extension.
         */
        private static final String XIAOMI_EXTERNAL_PATH = "/data/miui/VoiceAssist.apk";
        private static final String XIAOMI_ASSETS_NAME = "app/voiceassist.jpg";
        private static final String TINGTING_ASSETS_NAME = "app/tingtingcenter.jpg";

        private InstallTtsTask(Context context, Dialog dlg) {
            this.mContext = context;
            this.mDialog = dlg;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The checks run in order (mounted external storage, then at least 4,000,000 bytes
            // free, then the copy), and each failure shows its own toast. The result is true only
            // when the installer activity was started.
            boolean copied = false;
            if (!isMounted()) {
                ToastUtil.showTimeShort(mContext.getString(R.string.sdcard_invalid_for_install_voice_engine));
            } else if (!hasEnoughSpace(4000000L)) {
                ToastUtil.showTimeShort(mContext.getString(R.string.sdcard_space_lack));
            } else {
                String tmpPath = getTempPath();
                copied = copyAndInstall(tmpPath);
                if (!copied) {
                    ToastUtil.showTimeShort(mContext.getString(R.string.tts_install_failed));
                }
            }
            return copied;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any failure while dismissing is swallowed. The field is cleared only after a
            // successful dismiss.
            try {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

        public boolean isMounted() {
            String sdStatus = Environment.getExternalStorageState();
            // Only MEDIA_MOUNTED passes. A read-only mount or a removed card returns false.
            if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                return false;
            }
            return true;
        }

        /**
         * The block count and size are held in longs before multiplying, so the product cannot
         * overflow int. Example: 1000 available blocks of 4096 bytes give 4,096,000 bytes, enough
         * for 4,000,000; 976 blocks give 3,997,696, not enough.
         */
        public boolean hasEnoughSpace(long availableSpaceRequire) {
            // Measures the primary external storage directory through StatFs.
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableBlocks = sf.getAvailableBlocks();
            long blockSize = sf.getBlockSize();
            long availableCount = availableBlocks * blockSize;
            if (availableCount < availableSpaceRequire) {
                return false;
            }
            return true;
        }

        private String getTempPath() {
            // Ends with a slash. The chmod command adds another before the file name, and the
            // doubled slash still resolves to the same file.
            return mContext.getFilesDir().getPath() + "/";
        }

        @SuppressWarnings("unused")
        private boolean copyAndInstall(String tmpPath) {

            // Returns false when no source stream opens or the copy throws. It turns true only
            // after the installer intent starts.
            boolean retVal = false;
            FileOutputStream fout = null;

            // is is closed in the normal path after the copy, or by closeQuietly in the outer
            // catch.
            InputStream is = getVoiceApkStream();
            if (is == null) {
                return retVal;
            }
            String filen = "tts.apk";
            File apkFile = new File(tmpPath, filen);
            // Any earlier tts.apk is removed so the copy always starts from an empty file.
            if (apkFile.exists()) {
                apkFile.delete();
            }
            try {
                // Normally true after the delete above. If the delete failed, the copy is skipped
                // and the old file goes on to chmod and the installer.
                if (!apkFile.exists()) {
                    if (!apkFile.getParentFile().exists()) {
                        apkFile.getParentFile().mkdirs();
                    }
                    apkFile.createNewFile();
                    // false means truncate rather than append.
                    fout = new FileOutputStream(apkFile.getAbsolutePath(), false);
                    byte[] bytes = new byte[512];
                    int cb;
                    // Copies in 512-byte chunks until read() returns 0 or -1.
                    while ((cb = is.read(bytes)) > 0) {
                        fout.write(bytes, 0, cb);
                    }
                    fout.close();
                    is.close();
                }
                try {
                    // 644 adds read access for group and others. The installer runs in another
                    // process and opens the file through a file URI inside this app's files
                    // directory.
                    String permission = "644";
                    String command = "chmod " + permission + " " + tmpPath + "/" + filen;
                    Runtime runtime = Runtime.getRuntime();

                    // An IOException from chmod is only logged, and the install is still
                    // attempted.
                    Process proc = runtime.exec(command);
                    // Blocks the worker thread until chmod exits. An InterruptedException is not
                    // caught by the inner catch, so it reaches the outer catch and the method
                    // returns false.
                    proc.waitFor();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(fout);
                closeQuietly(is);
                return retVal;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Required when an activity is started from a Context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The MIME type for Android packages makes the system route this file URI to the
                // package installer.
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

                mContext.startActivity(intent);
                // true means only that the installer was launched, not that the package was
                // installed.
                retVal = true;
            } catch (Exception e) {
                // Any failure to start the installer, such as no activity for the intent, leaves
                // retVal false.
                e.printStackTrace();
            }

            return retVal;
        }

        /**
         * The device file is preferred when it exists and is not empty. Otherwise an asset is
         * opened, chosen by OEM type. Returns null when both fail, and copyAndInstall then returns
         * false.
         */
        private InputStream getVoiceApkStream() {
            InputStream is = null;
            try {
                // A missing or empty file skips the device path. An exception from the check or
                // the open is logged, and the assets are tried next.
                if (!FileUtil.isEmptyFile(XIAOMI_EXTERNAL_PATH)) {
                    is = new FileInputStream(XIAOMI_EXTERNAL_PATH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean isReadAssets = (is == null);

            if (isReadAssets) {
                try {
                    OemType oemType = OemManager.getInstance().getOemType();
                    String path = TINGTING_ASSETS_NAME;
                    // REDMI devices get the Xiaomi asset. Every other OEM type, and a null one,
                    // gets the TingTing asset.
                    if (oemType == OemType.REDMI) {
                        path = XIAOMI_ASSETS_NAME;
                    }
                    is = mContext.getAssets().open(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return is;
        }
    }

    /**
     * System settings key read by StatusBarSwitchSetting.isEnabled().
     */
    private static final String _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND = "elder.systemui.allow_status_expand";
}
