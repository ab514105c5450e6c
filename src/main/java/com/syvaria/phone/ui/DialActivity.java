/*
 * Runs a phone keypad screen: keypad buttons add characters to a number field that ignores touch,
 * and each text change updates the delete and save-contact controls and starts a background
 * contact lookup. The call buttons dial the number through a SIM slot, or through FreeCallManager
 * on devices where the weihui system property is set. Two text watchers see every later change,
 * including setText calls made by the keypad and by the contact-name shortcut. ContactFinder keeps
 * its match state between lookups, so longer input narrows the previous results, and its result
 * reaches mInputContactInfo on the main thread for the contact buttons to use. Certain exact input
 * sequences start test, settings, logging or bug report actions and then clear the field.
 */
package com.syvaria.phone.ui;

import android.app.ActivityManagerNative;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvaria.common.AppEnv;
import com.syvaria.common.foundation.SoundManager;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.platform.PlatformType;
import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.common.util.ApiEx;
import com.syvaria.common.util.FontUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.common.widget.AutoShrinkEditText;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.ui.EditContactActivity;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.foundation.report.UserEventReporter;
import com.syvaria.home.launcher.SettingsActivity;
import com.syvaria.home.test.TestActivity;
import com.syvaria.phone.FreeCall;
import com.syvaria.phone.FreeCallManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DialActivity extends BaseActivity {
    /**
     * Limit on field length, checked only when inputKey adds a character. Text set from the intent
     * or from the contact-name shortcut is not checked against it.
     */
    private static final int _MAX_KB_INPUTTING_LENGTH = 50;

    private View mLayoutTopbar;
    private AutoShrinkEditText mEditTextNum;
    private View mBtnRepeal;
    private View mLayoutSingleCall;
    private View mLayoutMultiCall;
    private View mLayoutFreeCall;
    private View mLayoutContact;
    private View mBtnSim1Call;
    private View mBtnSim2Call;
    private TextView mTextContact;
    /**
     * Enabled only while the field has text, together with mLayoutContact.
     */
    private View mSaveContactIco = null;

    private View mLayoutWeiHuiFreeCall;
    private View mLayoutWeiHuiOrdinaryCall;
    /**
     * Holds the most recently created dialog so its button listeners, which run later, dismiss
     * that one; replaced whenever a free call result or failure builds a new dialog.
     */
    private SyvariaAlertDialog mAlertDialog;
    /**
     * Single builder shared by every free call dialog; each path sets content and buttons on it
     * before create is called.
     */
    private SyvariaAlertDialog.Builder mBuilder;
    private View mLayoutFreeCallContact;

    /**
     * Created with the activity object, before onCreate runs, so the contact list starts loading
     * at once.
     */
    private ContactFinder mContactFinder = new ContactFinder();
    /**
     * Contact matched for the current text, written on the main thread by ContactFinder and reset
     * to null on every text change; both contact buttons read it.
     */
    private ContactInfo mInputContactInfo;

    private View mNum0;
    private View mNum1;
    private View mNum2;
    private View mNum3;
    private View mNum4;
    private View mNum5;
    private View mNum6;
    private View mNum7;
    private View mNum8;
    private View mNum9;
    private View mNumx;
    private View mNumj;

    /**
     * Event source the reporter had before this screen opened, put back in onDestroy.
     */
    private int mOldSource = 0;
    /**
     * True while a free call request is outstanding; taps in that time only show a wait toast.
     */
    private boolean mIsCalled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.act_dial);

        // The reporter's current source is saved before it is set to 5 for the life of this
        // screen; onDestroy restores the saved value, so the two calls must stay paired.
        mOldSource = UserEventReporter.getEventSource();
        UserEventReporter.setEventSource(5);

        // Order matters: setupView finds the views that initView configures, and bindEvent adds
        // the special-sequence watcher only after initView has loaded any intent number.
        setupView();
        initView();
        bindEvent();
    }

    @Override
    public void onDestroy() {
        UserEventReporter.setEventSource(mOldSource);
        super.onDestroy();
    }

    private void setupView() {
        mLayoutTopbar = findViewById(R.id.layout_dial_topbar);
        mEditTextNum = (AutoShrinkEditText) findViewById(R.id.editview_dial_num);
        mBtnRepeal = findViewById(R.id.btn_dial_repeal);
        mLayoutSingleCall = findViewById(R.id.layout_single_call);
        mLayoutMultiCall = findViewById(R.id.layout_multi_call);
        mLayoutContact = findViewById(R.id.layout_contact);
        mBtnSim1Call = findViewById(R.id.layout_multi_call_1);
        mBtnSim2Call = findViewById(R.id.layout_multi_call_2);
        mTextContact = (TextView) findViewById(R.id.text_contact);
        mSaveContactIco = findViewById(R.id.text_save_contact);

        mNum0 = findViewById(R.id.btn_dial_num_0);
        mNum1 = findViewById(R.id.btn_dial_num_1);
        mNum2 = findViewById(R.id.btn_dial_num_2);
        mNum3 = findViewById(R.id.btn_dial_num_3);
        mNum4 = findViewById(R.id.btn_dial_num_4);
        mNum5 = findViewById(R.id.btn_dial_num_5);
        mNum6 = findViewById(R.id.btn_dial_num_6);
        mNum7 = findViewById(R.id.btn_dial_num_7);
        mNum8 = findViewById(R.id.btn_dial_num_8);
        mNum9 = findViewById(R.id.btn_dial_num_9);
        mNumx = findViewById(R.id.btn_dial_num_x);
        mNumj = findViewById(R.id.btn_dial_num_j);

        mLayoutFreeCall = findViewById(R.id.layout_free_call);
        mLayoutWeiHuiFreeCall = findViewById(R.id.layout_weihui_free_call);
        mLayoutWeiHuiOrdinaryCall = findViewById(R.id.layout_weihui_ordinary_call);
        mLayoutFreeCallContact = findViewById(R.id.layout_freecall_contact);
    }

    private void initView() {
        // readBundleData runs before mEditTextWatcher is attached, so the intent number does not
        // fire it; the explicit onTextChanged call below brings the controls and the lookup in
        // line with that text.
        readBundleData();

        int statusBar = UiUtil.getStatusBarHeight(this);
        mLayoutTopbar.setPadding(0, statusBar, 0, 0);

        int len = mEditTextNum.getText().length();
        // Puts the caret after any intent number; the caret stays hidden because input comes from
        // the keypad.
        mEditTextNum.setSelection(len, len);
        mEditTextNum.setCursorVisible(false);
        mEditTextNum.addTextChangedListener(mEditTextWatcher);
        mEditTextNum.getPaint().setFakeBoldText(true);
        mTextContact.setVisibility(View.INVISIBLE);
        onTextChanged();

        setTextFace();

        // With zero or one SIM inserted, one call button (slot -1) is shown; with two or more, the
        // two slot buttons (slots 0 and 1) are shown instead.
        int phoneCount = Plaforms.getPlaformManager().getInsertedSimCount(this);
        if (phoneCount <= 1) {
            mLayoutSingleCall.setVisibility(View.VISIBLE);
            mLayoutMultiCall.setVisibility(View.GONE);
        } else {
            mLayoutSingleCall.setVisibility(View.GONE);
            mLayoutMultiCall.setVisibility(View.VISIBLE);
        }

        // Checked after the SIM layouts, so when the property is true both call layouts are hidden
        // whatever the SIM count, and the contact button is swapped for the free call one.
        boolean isWeiHui = SystemProperties.getBoolean("ro.product.weihui.support", false);
        if (isWeiHui) {
            mLayoutFreeCall.setVisibility(View.VISIBLE);
            mLayoutSingleCall.setVisibility(View.GONE);
            mLayoutMultiCall.setVisibility(View.GONE);
            mLayoutFreeCallContact.setVisibility(View.VISIBLE);
            mLayoutContact.setVisibility(View.GONE);
        }

        // Created once here and reused by every free call dialog.
        mBuilder = new SyvariaAlertDialog.Builder(this);
    }

    private void bindEvent() {
        bindNumClick();
        // Slot -1 is passed to ApiEx.sysMakeCallToForSlot for the single button; 0 and 1 go to the
        // two SIM buttons.
        mLayoutSingleCall.setOnClickListener(new CallClick(-1));
        mBtnSim1Call.setOnClickListener(new CallClick(0));
        mBtnSim2Call.setOnClickListener(new CallClick(1));
        mBtnRepeal.setOnLongClickListener(mRepealLongClick);
        mLayoutContact.setOnClickListener(mContactClick);
        mTextContact.setOnClickListener(mContactClickListener);
        // Consumes every touch on the field, so it never reacts to touch itself; its text changes
        // only through the keypad and code.
        mEditTextNum.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Second watcher, separate from mEditTextWatcher: after each change it compares the whole
        // text with the special sequences. Each matching branch starts its target and clears the
        // field, and clearing runs this method again with empty text.
        mEditTextNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable input) {
                try {
                    String num = input.toString();

                    // Platform-specific sequences are checked first; when the platform manager
                    // reports that it handled the text, the field is cleared.
                    if (Plaforms.getPlaformManager().handleSpecialCharSequence(DialActivity.this, num, mEditTextNum)) {
                        mEditTextNum.getText().clear();
                    } else if ("##79791779##".equals(num)) {
                        try {
                            Intent intent = new Intent(DialActivity.this, TestActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mEditTextNum.getText().clear();
                    } else if ("##79791789##".equals(num)) {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName("com.android.settings", "com.android.settings.Settings");
                            intent.putExtra("settings:syvaria_options", "true");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mEditTextNum.getText().clear();
                    } else if ("##79791799##".equals(num)) {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName("com.mediatek.mtklogger", "com.mediatek.mtklogger.MainActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mEditTextNum.getText().clear();
                    } else if ("##79791719##".equals(num)) {
                        takeBugReport();
                        mEditTextNum.getText().clear();
                    } else if (Plaforms.getCurPlatformType() == PlatformType.J1 && "*#99*##".equals(num)) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.factorytestmanual");
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mEditTextNum.getText().clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // On weihui devices the ordinary call button dials like the single button, with slot -1.
        mLayoutWeiHuiOrdinaryCall.setOnClickListener(new CallClick(-1));
        mLayoutWeiHuiFreeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mIsCalled blocks a second request until the first has answered or failed to
                // start.
                if (mIsCalled) {
                    Toast.makeText(DialActivity.this, getString(R.string.phone_weihui_call_wait_message), Toast.LENGTH_SHORT).show();
                } else {
                    final String phoneNumber = mEditTextNum.getText().toString();
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        mIsCalled = true;
                        // The callback's result code chooses the dialog text and buttons.
                        boolean result = FreeCallManager.getInstance().call(phoneNumber, new FreeCall.ICallback() {
                            @Override
                            public void onResult(int i) {
                                // If the screen is already finishing, the callback returns before
                                // building any dialog.
                                if (DialActivity.this.isFinishing()) {
                                    return;
                                }

                                // Only code 1 sets this to false; every other code leads to a
                                // dialog built from what the builder holds.
                                boolean dialogShow = true;
                                if (i == -10001) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_no_login));
                                    // The -10001 and -10006 results get two buttons: OK opens
                                    // another screen (the account action or SettingsActivity) and
                                    // cancel dismisses. The other listed codes get a single button
                                    // that dismisses.
                                    mBuilder.setButtonOK(getString(R.string.phone_weihui_call_dialog_login), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            Intent intent = new Intent("com.syvaria.account.intent.action.USE_ACCOUNT");
                                            startActivity(intent);
                                        }
                                    });
                                    mBuilder.setButtonCancel(getString(R.string.text_cancel), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10002) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_activity_failed));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10003) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_failed));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10004) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_invalid_number));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10005) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_error));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10006) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_no_intent));
                                    mBuilder.setButtonOK(getString(R.string.phone_weihui_call_dialog_setting), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            Intent intent = new Intent(DialActivity.this, SettingsActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                    mBuilder.setButtonCancel(getString(R.string.text_cancel), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10007) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_no_month_time));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10008) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_caller_phone_not_support));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10009) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_callee_phone_not_support));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -19999) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_error));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10010) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_telephone_no_area_code));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10011) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_no_sim));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == -10012) {
                                    mBuilder.setContent(getString(R.string.phone_weihui_call_fly_mode));
                                    mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            mAlertDialog.dismiss();
                                        }
                                    });
                                } else if (i == 1) {
                                    // Code 1 closes the dialer with no dialog.
                                    dialogShow = false;
                                    finish();
                                }

                                if (dialogShow) {
                                    // The dialog is created on the callback's thread and shown
                                    // through runOnMainThread; the runnable reads mAlertDialog
                                    // when it runs.
                                    mAlertDialog = mBuilder.create();
                                    SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAlertDialog.show();
                                        }
                                    });
                                }
                                // Reached on every path after the finishing check, so the next tap
                                // can send a new request.
                                mIsCalled = false;
                            }
                        });
                        // When call returns false, this branch builds the retry dialog and clears
                        // mIsCalled itself. It shows the dialog directly because onClick already
                        // runs on the main thread.
                        if (!result) {
                            mBuilder.setContent(getString(R.string.phone_weihui_call_error_try_again_text));
                            mBuilder.setButtonOK(getString(R.string.text_i_know), new SyvariaAlertDialog.IDialogClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    mAlertDialog.dismiss();
                                }
                            });
                            mAlertDialog = mBuilder.create();
                            mAlertDialog.show();
                            mIsCalled = false;
                        }
                    }
                }
            }
        });
        // On weihui devices the free call contact button opens the same editor as the normal
        // contact button.
        mLayoutFreeCallContact.setOnClickListener(mContactClick);
    }

    /**
     * The two arrays are paired by index and must keep the same length and order: index 10 pairs
     * '*' with mNumx, and index 12 pairs backspace with mBtnRepeal. Each click vibrates, plays a
     * tone and edits the text, in that order.
     */
    private void bindNumClick() {
        char[] keys = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', '\b'};
        View[] views = new View[]{mNum0, mNum1, mNum2, mNum3, mNum4, mNum5, mNum6, mNum7, mNum8, mNum9, mNumx, mNumj, mBtnRepeal};
        for (int i = 0; i < keys.length; i++) {
            final char key = keys[i];
            View v = views[i];
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    speakKey(key);
                    inputKey(key);
                }
            });
        }

        // A long press on 0 enters '+' with vibration but no tone, since getSoundResId has no
        // entry for '+'; returning true consumes the press.
        mNum0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrate();
                inputKey('+');
                return true;
            }
        });
    }

    /**
     * Everything after the first "tel:" in the intent data becomes the number; for example,
     * "tel:10086" gives "10086". With no data, or data without "tel:", the field keeps its layout
     * text.
     */
    private void readBundleData() {
        String tel = getIntent().getDataString();
        if (tel != null && tel.contains("tel:")) {
            int index = tel.indexOf("tel:");
            String phoneNumber = tel.substring(index + 4);
            mEditTextNum.setText(phoneNumber);
        }
    }

    /**
     * Vibration and the key tone are both switched by the same dial voice setting.
     */
    private void vibrate() {
        boolean enable = SettingBiz.getInstance().isEnableDialVoice();
        if (enable) {
            long[] pattern = new long[]{0L, 50L};   //震动50毫秒
            AndroidSystemUtil.vibrator(this, pattern);
        }
    }

    /**
     * Keys without a tone, '+' and backspace, get -1 from getSoundResId and stay silent.
     */
    private void speakKey(char key) {
        boolean enable = SettingBiz.getInstance().isEnableDialVoice();
        if (enable) {
            int resId = getSoundResId(key);
            if (resId > 0) {
                SoundManager.playSelfSound(this, resId);
            }
        }
    }

    /**
     * Rebuilds the string and sets it back, which fires both watchers. The split point is always
     * the full length, so characters are only added or removed at the end. For example, "138" with
     * '5' gives "1385", and backspace on "138" gives "13". Backspace on empty text returns without
     * touching the field.
     */
    private void inputKey(char key) {
        String inputting = mEditTextNum.getText().toString();
        int sEnd = inputting.length();
        if (key == '\b') {
            if (inputting.length() == 0) {
                return;
            }
            String strStart = "";
            if (sEnd > 0) {
                strStart = inputting.substring(0, sEnd - 1);
            }
            String strEnd = inputting.substring(sEnd);
            inputting = strStart + strEnd;
            if (sEnd > 0) {
                sEnd--;
            }
        } else {
            // At 50 characters a further digit, '*', '#' or '+' is dropped silently, while
            // backspace still removes one.
            if (mEditTextNum.getText().length() >= _MAX_KB_INPUTTING_LENGTH) {
                return;
            }
            String start = inputting.substring(0, sEnd);
            String end = inputting.substring(sEnd);
            inputting = start + key + end;
            sEnd++;
        }

        mEditTextNum.setText(inputting);
        // Keeps the caret after the last character once setText has replaced the text.
        mEditTextNum.setSelection(mEditTextNum.getText().length());
    }

    private void setTextFace() {
        FontUtil.setLetterTypeface(this, mEditTextNum);
    }

    /**
     * Runs on every text change through mEditTextWatcher and once from initView. Empty text
     * disables the save-contact icon and contact layout and hides delete; any text enables and
     * shows them.
     */
    private void onTextChanged() {
        String str = mEditTextNum.getText().toString();
        if (TextUtils.isEmpty(str)) {
            mSaveContactIco.setEnabled(false);
            mLayoutContact.setEnabled(false);
            mBtnRepeal.setVisibility(View.GONE);
        } else {
            mSaveContactIco.setEnabled(true);
            mLayoutContact.setEnabled(true);
            mBtnRepeal.setVisibility(View.VISIBLE);
        }

        // The lookup is queued before the stored match is cleared. Its result is applied on the
        // main thread only if it belongs to the current text, so the null set here is replaced
        // only by a match for the newest input.
        mContactFinder.find(str);
        mInputContactInfo = null;
    }

    /**
     * Rejects only null or empty text; any other text, including '*', '#' or '+', goes on to the
     * call API.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber);
    }

    /**
     * Requests the bug report through reflection on IActivityManager on the work thread. The toast
     * appears straight away, even if that request later fails and is only logged.
     */
    private void takeBugReport() {
        try {
            SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> c = Class.forName("android.app.IActivityManager");
                        Method method = c.getDeclaredMethod("requestBugReport");
                        method.invoke(ActivityManagerNative.getDefault());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ToastUtil.showTimeShort("Start bugreport");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a key to its tone by its position in the string. For example, '7' is index 7 and gives
     * R.raw.s_7, '#' is index 10 and gives s_j, and '*' is index 11 and gives s_x. Any other
     * character returns -1. The array must follow the string's order.
     */
    private int getSoundResId(char kChar) {
        int resId = -1;

        String all_btns_chars = "0123456789#*";
        int index = all_btns_chars.indexOf(kChar);
        if (index < 0) {
            return -1;
        }

        int[] resIds = new int[]{R.raw.s_0, R.raw.s_1, R.raw.s_2, R.raw.s_3, R.raw.s_4, R.raw.s_5, R.raw.s_6, R.raw.s_7, R.raw.s_8,
                R.raw.s_9, R.raw.s_j, R.raw.s_x};
        resId = resIds[index];

        return resId;
    }

    /**
     * Opens the contact editor for the typed number, passing the matched contact's id, or 0 when
     * no contact matched; does nothing when the text is empty.
     */
    private View.OnClickListener mContactClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phoneNumber = mEditTextNum.getText().toString();
            if (!TextUtils.isEmpty(phoneNumber)) {
                long id = 0;
                if (mInputContactInfo != null) {
                    id = mInputContactInfo.contactId;
                }
                EditContactActivity.startEditContactActivity(DialActivity.this, id, phoneNumber, 0, false);
            }
        }
    };

    /**
     * Tapping the shown name replaces the typed digits with the first of that contact's numbers
     * that contains them. For example, typing "1385" with a stored number "13851234567" fills the
     * field with "13851234567". That fires the watchers and a new lookup. Null items are skipped.
     */
    private View.OnClickListener mContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mInputContactInfo != null && mInputContactInfo.phoneList != null) {
                String number = mEditTextNum.getText().toString();
                for (ContactInfo.PhoneItem item : mInputContactInfo.phoneList) {
                    if (item != null) {
                        if (item.phoneNumberEx.number.contains(number)) {
                            mEditTextNum.setText(item.phoneNumberEx.number);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * A long press on delete empties the field; returning false reports the long click as not
     * consumed.
     */
    private View.OnLongClickListener mRepealLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mEditTextNum.setText("");
            return false;
        }
    };

    /**
     * Forwards every change to the activity's onTextChanged; it is attached in initView, before
     * bindEvent adds the special-sequence watcher.
     */
    private TextWatcher mEditTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            DialActivity.this.onTextChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * Finds the contact whose numbers contain the typed digits. find stores the text and queues
     * findTask on the work thread. findTask runs match and posts the result to the main thread.
     * reload fetches all contacts, and dataReady reruns the pending lookup against them.
     * mPhoneNumber is written by find and read on the work thread.
     */
    private class ContactFinder {
        /**
         * Latest text passed to find; findTask reads it when it runs, and a result is applied only
         * if its text still equals this value.
         */
        private String mPhoneNumber;
        /**
         * Null until the asynchronous load completes, so lookups before then find nothing.
         */
        private List<ContactInfo> mAllContactInfos;
        private List<ContactInfo> mMatchedContactList = new ArrayList<ContactInfo>();  //optimize search speed
        /**
         * Text of the previous match call; the next call narrows from mMatchedContactList only
         * when its text starts with this one.
         */
        private String mMatchText;
        /**
         * The contact list that mMatchedContactList was taken from.
         */
        private List<ContactInfo> mMatchSource;

        /**
         * Takes itself off the work queue when it starts, then reads the current mPhoneNumber.
         * Empty text hides the name; otherwise match runs here, off the main thread, and the name
         * is shown only if a contact was found and the text is unchanged.
         */
        private Runnable findTask = new Runnable() {
            @Override
            public void run() {
                SyvariaApplication.getInstance().removeFromWorkThread(this);
                final String phoneNumber = mPhoneNumber;
                if (TextUtils.isEmpty(phoneNumber)) {
                    SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mTextContact.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    final ContactInfo contactInfo = match(phoneNumber);
                    SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The equals check drops a result for text that has changed since; in
                            // that case the name is hidden.
                            if (contactInfo != null && phoneNumber.equals(mPhoneNumber)) {
                                mInputContactInfo = contactInfo;
                                mTextContact.setText(contactInfo.contactName);
                                mTextContact.setVisibility(View.VISIBLE);
                            } else {
                                mTextContact.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        };

        /**
         * Starts the contact load as soon as the finder is created.
         */
        public ContactFinder() {
            reload();
        }

        /**
         * The task is removed from the work queue and posted again. Because it reads mPhoneNumber
         * when it runs rather than when queued, it searches the newest text.
         */
        public void find(String phoneNumber) {
            mPhoneNumber = phoneNumber;
            SyvariaApplication.getInstance().removeFromWorkThread(findTask);
            SyvariaApplication.getInstance().runOnWorkThread(findTask);
        }

        /**
         * Fetches all contacts asynchronously and passes them to dataReady on completion.
         */
        private void reload() {
            ContactModel.getInstance().asyncGetAllContactInfo(new AsyncModelCallback<List<ContactInfo>>() {
                @Override
                public void onFailed(int errCode) {
                }

                @Override
                public void onCompleted(List<ContactInfo> result) {
                    dataReady(result);
                }
            });
        }

        /**
         * Replaces the contact list and reruns find with the stored text; when nothing has been
         * typed yet, findTask only hides the name.
         */
        private void dataReady(List<ContactInfo> result) {
            mAllContactInfos = result;
            // The number already waiting (one from the intent) is looked up again, in the whole list.
            mMatchText = null;
            find(mPhoneNumber);
        }

        /**
         * Returns a contact only for an unambiguous match: exactly one contact has a number
         * containing the text, or several do but every matched number is the same string. For
         * example, "138" matching one contact returns it even if two of its numbers match. Two
         * contacts both storing "10086" with text "100" return the first. "13800" and "13811" for
         * "138" return null. Null text returns null without touching state.
         */
        private ContactInfo match(String toMatchStr) {
            ContactInfo retContactInfo = null;

            if (toMatchStr != null) {
                List<String> matchNumList = new ArrayList<String>();

                List<ContactInfo> allContactInfos = mAllContactInfos;
                List<ContactInfo> matchSource = allContactInfos;
                if (!TextUtils.isEmpty(toMatchStr)) {
                    // Searches within the last results when the new text extends the previous
                    // text. Typing "13" and then "138" only scans the contacts that matched "13".
                    // Shorter or different text, or results taken from an older list (a match that
                    // was still running when the contacts loaded), scans the full list again.
                    if (!TextUtils.isEmpty(mMatchText) && toMatchStr.startsWith(mMatchText)
                            && mMatchSource == matchSource) {
                        //从结果查找
                        allContactInfos = new ArrayList<ContactInfo>(mMatchedContactList);
                    }

                    // The narrowing path iterates a copy, because this list is cleared here and
                    // refilled inside the loop.
                    mMatchedContactList.clear();
                    if (allContactInfos != null) {
                        for (ContactInfo info : allContactInfos) {
                            List<ContactInfo.PhoneItem> phoneList = info.phoneList;
                            if (phoneList != null) {
                                for (ContactInfo.PhoneItem item : phoneList) {
                                    if (item.phoneNumberEx.number.contains(toMatchStr)) {
                                        // A contact with several matching numbers is added once,
                                        // but each matching number goes into matchNumList, which
                                        // the ambiguity check reads.
                                        if (!mMatchedContactList.contains(info)) {
                                            mMatchedContactList.add(info);
                                        }

                                        matchNumList.add(item.phoneNumberEx.number);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    mMatchedContactList.clear();
                }

                // Recorded even when nothing matched. If "999" finds no contact, then "9991"
                // narrows from the empty list and also finds none.
                mMatchText = toMatchStr;
                mMatchSource = matchSource;

                if (mMatchedContactList.size() == 1) {
                    retContactInfo = mMatchedContactList.get(0);
                } else {
                    if (!mMatchedContactList.isEmpty()) {
                        //如果匹配的号码都一样，则显示
                        String lastNum = null;

                        boolean numSame = true;
                        // Compares each matched number with the first one; the loop stops at the
                        // first difference.
                        for (String nextNum : matchNumList) {
                            if (lastNum == null) {
                                lastNum = nextNum;
                            } else {
                                if (lastNum.equals(nextNum)) {
                                } else {
                                    //号码不同
                                    numSame = false;
                                    break;
                                }
                            }
                        }

                        if (numSame) {
                            retContactInfo = mMatchedContactList.get(0);
                        }
                    }
                }
            }

            return retContactInfo;
        }
    }

    /**
     * Dials the typed number on the slot given at construction (-1, 0 or 1, as bound in bindEvent)
     * through ApiEx.sysMakeCallToForSlot.
     */
    private class CallClick implements View.OnClickListener {
        private int mSlotId = -1;

        private CallClick(int slotId) {
            mSlotId = slotId;
        }

        @Override
        public void onClick(View v) {
            String phoneNumber = mEditTextNum.getText().toString();
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (isValidPhoneNumber(phoneNumber)) {
                    boolean isCallSucceed = ApiEx.sysMakeCallToForSlot(DialActivity.this, phoneNumber, mSlotId);
                    if (isCallSucceed) {
                        // When the call API reports success, the screen finishes 1500 ms later on
                        // the main handler; otherwise it stays open with the number intact.
                        AppEnv.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1500);
                    }
                }
            }
        }
    }
}
