/*
 * Shows one stored SMS, picked by the id extra, with its contact name, time and body, and lets the
 * user delete it, forward it, copy it or have it read aloud. onCreate loads the message through
 * initData and closes at once if none is found; otherwise setupView, initView and bindEvent run in
 * that order, because the later two use the views that setupView looks up. Taps on the text go to
 * mTtsClickListener, which toggles speech or offers a prompt that opens the SMS voice setting.
 * mReadSmsOnResume carries that trip across onResume, and onPause and onDestroy cancel any pending
 * read and stop speech.
 */
package com.syvaria.mms.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvaria.common.foundation.tts.ITTSCallback;
import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.foundation.tts.TTSTask;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.LocaleUtil;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.component.widget.SyvariaMenuDialog;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.SmsInfo;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.settings.SwitchSettingsActivity;

import java.util.Arrays;

public class SmsContentActivity extends BaseActivity {
    /**
     * Intent extra key that startSmsContentActivity writes and initData reads; a missing extra
     * reads back as -1.
     */
    private static final String EXTRA_SMS_ID = "extra_sms_id";
    
    private View mRootView;
    private View mScrollView;
    private TextView mTextContactName;
    private TextView mTextContactTime;
    private TextView mTextSmsContent;
    private Button mBtnDelete;
    private Button mBtnForward;
    private Button mBtnMore;
    /**
     * Set by initData; it is non-null whenever the views are set up, because onCreate finishes
     * instead when the lookup fails.
     */
    private SmsInfo mSmsInfo;
    /**
     * Body used for display, forwarding, copying and speech; initData replaces null with an empty
     * string, so those paths never see null.
     */
    private String mSmsBody;
    /**
     * Holds only the TTS prompt from showTtsDialog, so onDestroy can dismiss it; the delete
     * confirmations are not stored here.
     */
    private SyvariaAlertDialog mDialog;
    private boolean mReadSmsOnResume = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.disableSetWindowFlags();
        super.setContentView(R.layout.act_sms_content);
        super.setFullScreenInWindow();
        
        // initData must succeed before any view work, since initView dereferences mSmsInfo; on
        // failure finish() runs and no listeners are bound.
        if (!initData()) {
            finish();
        } else {
            setupView();
            initView();
            bindEvent();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The pending read is removed before stopping speech, so a delayed startTtsTask cannot
        // start reading after the activity is gone.
        SyvariaApplication.getInstance().removeFromMainThread(startTtsTask);
        TTSManager.getInstance().stop();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // This cancels a read that onResume scheduled 500 ms ahead. If the user leaves within that
        // window, the flag is still true, because only startTtsTask clears it, so the next resume
        // schedules the read again.
        SyvariaApplication.getInstance().removeFromMainThread(startTtsTask);
        if (TTSManager.getInstance().isSpeaking()) {
            TTSManager.getInstance().stop();
        }
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // This flag is set only when the user leaves for the SMS voice setting from the TTS
        // prompt. On return, reading starts 500 ms later if the setting is now on, and the flag
        // is cleared when reading starts, so the message is read once per trip to the setting.
        if (mReadSmsOnResume) {
            if (SettingBiz.getInstance().isEnableSmsVoice()) {
                SyvariaApplication.getInstance().runOnMainThread(
                        startTtsTask, 500);
            }
        }
        super.onResume();
    }
    
    /**
     * Returns true only when the id is positive and getSms finds a record. A missing extra gives
     * -1 and an id of 0 also fails, so onCreate closes the screen.
     */
    private boolean initData() {
        boolean result = false;
        long smsId = getIntent().getLongExtra(EXTRA_SMS_ID, -1);
        if (smsId > 0) {
            mSmsInfo = XmsBiz.getInstance().getSms(smsId);
            if (mSmsInfo != null) {
                mSmsBody = XmsBiz.getInstance().getSmsBodyOf(smsId);
                if (mSmsBody == null){
                    mSmsBody = "";
                }
                result = true;
            }
        }
        return result;
    }
    
    private void setupView() {
        mRootView = findViewById(R.id.layout_root);
        mTextContactName = (TextView) findViewById(R.id.text_contact_name);
        mTextContactTime = (TextView) findViewById(R.id.text_sms_time);
        mTextSmsContent = (TextView) findViewById(R.id.text_sms_content);
        mBtnDelete = (Button) findViewById(R.id.btn_delete);
        mBtnForward = (Button) findViewById(R.id.btn_forward);
        mScrollView = findViewById(R.id.scrollView);
        mBtnMore = (Button) findViewById(R.id.btn_more);
    }
    
    /**
     * The contact found for phoneNumberEx is passed, together with that number, to
     * ContactInfoHelper, which chooses the name shown; the date is formatted by TimeUtil.
     */
    private void initView() {
        mRootView.setBackgroundColor(0xFFFFFFFF);
        
        ContactInfo contactInfo = ContactBiz.getInstance()
                .findOneContactByPhoneNumber(mSmsInfo.phoneNumberEx);
        mTextContactName.setText(ContactInfoHelper.getDisplayName(this,
                contactInfo, mSmsInfo.phoneNumberEx));
        mTextContactTime.setText(TimeUtil.simpleFormat(
                SmsContentActivity.this, mSmsInfo.date));
        mTextSmsContent.setText(mSmsBody);
    }
    
    private void bindEvent() {
        mRootView.setOnClickListener(mTtsClickListener);
        mTextSmsContent.setOnClickListener(mTtsClickListener);
        // Touches on the scroll area are timed to tell taps from drags. For example, a down at
        // 1000 ms and an up at 1080 ms gives 80 ≤ 100 and toggles reading, while an up at 1150 ms
        // does not. Returning false leaves the event to the scroll view, so scrolling still works.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            // Uptime of the last ACTION_DOWN; it belongs to this one listener instance.
            private long pressedTime;
            
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    pressedTime = SystemClock
                            .uptimeMillis();
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // a short tap on the scroll area toggles reading
                    if (SystemClock.uptimeMillis()
                            - pressedTime <= 100) {
                        mTtsClickListener.onClick(v);
                    }
                }
                return false;
            }
        });
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Speech is stopped before the confirmation appears, so reading does not
                        // go on behind the dialog.
                        TTSManager.getInstance().stop();
                        
                        SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(
                                SmsContentActivity.this);
                        builder.setContent(getString(R.string.mms_sms_content_delete_sms_hint));
                        builder.setButtonOK(getString(R.string.text_delete),
                                new SyvariaAlertDialog.IDialogClickListener() {
                                    
                                    @Override
                                    public void onClick(Dialog dialog) {
                                        // Deletes this message by xmsId as a one-element list,
                                        // then closes the screen. The cancel button has no
                                        // listener of its own.
                                        XmsBiz.getInstance().deleteMultiXms(
                                                Arrays.asList(mSmsInfo.xmsId),
                                                null);
                                        finish();
                                    }
                                });
                        builder.setButtonCancel(
                                getString(R.string.text_cancel), null);
                        builder.create().show();
                    }
                });
        mBtnForward.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Only the body is handed on, not the sender. This screen then finishes,
                        // so Back from the new message does not return here.
                        MmsNewSmsActivity.startNewSmsActivity(
                                SmsContentActivity.this, mSmsBody);
                        SmsContentActivity.this.finish();
                    }
                });
        mBtnMore.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showMoreMenu();
                    }
                });
    }
    
    /**
     * Builds a three-item menu: delete (the same confirmation as the delete button, after which
     * the menu is hidden), copy to clipboard, and cancel.
     */
    private void showMoreMenu() {
        final SyvariaMenuDialog dialog = new SyvariaMenuDialog(this);
        dialog.addMenuItem(getString(R.string.text_sms_content_more_delete), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TTSManager.getInstance().stop();
                
                SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(
                        SmsContentActivity.this);
                builder.setContent(getString(R.string.mms_sms_content_delete_sms_hint));
                builder.setButtonOK(getString(R.string.text_delete),
                        new SyvariaAlertDialog.IDialogClickListener() {
                            
                            @Override
                            public void onClick(Dialog dialog) {
                                XmsBiz.getInstance().deleteMultiXms(
                                        Arrays.asList(mSmsInfo.xmsId),
                                        null);
                                finish();
                            }
                        });
                builder.setButtonCancel(
                        getString(R.string.text_cancel), null);
                builder.create().show();
                
                dialog.hide();
            }
        });
        
        dialog.addMenuItem(getString(R.string.text_sms_content_more_copy), new View.OnClickListener() {
            
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                // On API 11 and above the body goes in as ClipData with a null label; older
                // versions use the text ClipboardManager. Either way, the same toast follows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //api 11及以上
                    android.content.ClipboardManager cmb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText(null, mSmsBody));
                } else { //api 11以下
                    android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
                    cmb.setText(mSmsBody);
                }
                ToastUtil.showTimeShort(getString(R.string.text_sms_content_more_copy_msg));
            }
        });
        dialog.addMenuItem(getString(R.string.menu_dialog_cancel_title), new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Handles a tap in three cases: if speech is playing it stops; if the SMS voice setting is on
     * and TTS is valid, startTtsTask is posted with no delay; otherwise the prompt is shown, but
     * only when the user has not disabled it and LocaleUtil reports the locale as supported.
     */
    private View.OnClickListener mTtsClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (TTSManager.getInstance().isSpeaking()) {
                TTSManager.getInstance().stop();
            } else {
                if (SettingBiz.getInstance().isEnableSmsVoice() && TTSManager.getInstance().checkTtsValid()) {
                    SyvariaApplication.getInstance().runOnMainThread(
                            startTtsTask );
                } else {
                    if (!LauncherConfig.getInstance().isDisableTtsDialog() &&
                            LocaleUtil.isSupportLocale()) {
                        showTtsDialog();
                    }
                }
            }
        }
    };
    
    /**
     * Shared by the tap path and the delayed onResume path. Clearing the flag before speaking
     * means a return from settings leads to one read only.
     */
    private Runnable startTtsTask =  new Runnable(){

        @Override
        public void run() {
            mReadSmsOnResume = false;
            startTts();
        }};
    
    /**
     * The OK button sets mReadSmsOnResume before opening the SMS voice switch, so onResume can
     * start reading on return. The cancel button, labelled as disabling, stores a LauncherConfig
     * flag that makes mTtsClickListener skip this prompt from then on.
     */
    private void showTtsDialog() {
        SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(this);
        builder.setContent(getString(R.string.mms_not_enable_tts));
        builder.setButtonOK(getString(R.string.alert_go_text), new SyvariaAlertDialog.IDialogClickListener() {
            
            @Override
            public void onClick(Dialog dialog) {
                mReadSmsOnResume = true;
                SwitchSettingsActivity.startSwitchSettingsAct(
                        SmsContentActivity.this,
                        SwitchSettingsActivity.SettingType.SMS_VOICE);
            }
        });
        builder.setButtonCancel(getString(R.string.alert_disable_dialog_text),
                new SyvariaAlertDialog.IDialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        LauncherConfig.getInstance().disableTtsDialog(true);
                    }
                });
        mDialog = builder.create();
        mDialog.show();
    }
    
    /**
     * Checks TTS validity again, because the onResume path only checks the voice setting. If TTS
     * is not valid, a toast is shown instead of speaking; the callback calls stop once speaking
     * completes.
     */
    private void startTts() {
        if ( !TTSManager.getInstance().checkTtsValid() ) {
            ToastUtil.showTimeShort(getString(R.string.mms_new_sms_tts_not_install));
        } else {
            TTSTask task = new TTSTask();
            task.content = mSmsBody;
            task.callback = new ITTSCallback(){

                @Override
                public void onCompleted() {
                    TTSManager.getInstance().stop();
                }};
            TTSManager.getInstance().speak( task );
        }
    }
    
    /**
     * Starts the screen for one message; xmsId must be positive, or the new activity finishes as
     * soon as it is created.
     */
    public static void startSmsContentActivity(Context context, long xmsId){
        Intent intent = new Intent(context, SmsContentActivity.class);
        intent.putExtra(EXTRA_SMS_ID, xmsId);
        context.startActivity(intent);
    }
    


}
